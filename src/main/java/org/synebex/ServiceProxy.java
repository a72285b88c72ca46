/*
 * Runs plugin Service classes inside the host's proxy service. Each lifecycle call reads the
 * target class name and owning bundle id from the intent extras, finds or creates the matching
 * plugin Service and forwards the call to it. A plugin service is built by reflection: the class
 * is instantiated, Service.attach is invoked with a base context, the host's activity thread and
 * an Application, and onCreate follows. Live instances are kept as ServiceRecords in the services
 * list, with a bind count that onBind and onRebind raise and onUnbind lowers. start must run
 * before any lifecycle call, because it fills in the context and activity thread that
 * createService needs.
 */
package org.synebex;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apkplug.app.ProxyService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;


public class ServiceProxy implements ProxyService, BundleActivator {

    private ServiceRegistration registration = null;
    private  ServiceClassLookupService classLoaderHelper = null;
    /**
     * Host base context, read by reflection in start; used when a plugin class has no bundle
     * context of its own.
     */
    private Context context = null;
    /**
     * Host activity thread, passed to attach and also used to match attach's parameter type.
     */
    private Object activityThread = null;
    private FrameworkHost oscar = null;

    /**
     * Every method that reads or changes this list does so inside synchronized(services).
     */
    private  ArrayList<ServiceRecord> services = new ArrayList<ServiceRecord>();

    public ServiceProxy(FrameworkHost oscar, ServiceClassLookupService classLoaderHelper) {
        this.classLoaderHelper = classLoaderHelper;
        this.oscar = oscar;
    }

    private Service createService(String bundleId, String classname) {
        // Lookup by bundle and name comes first, then by name alone across bundles.
        Class cls = classLoaderHelper.loadServiceClass(bundleId, classname);
        if (cls == null) {
            cls = classLoaderHelper.loadServiceClassByName(classname);
        }

        try {
            if (cls != null) {
                ClassLoader classLoader = cls.getClassLoader();
                Application ownerApplication = null;
                BundleContextWrapper ownerContext = null;

                // A plugin class loader of either kind leads to the owning bundle, whose
                // Application and Android context replace the host's; a class from any other
                // loader runs with the host's context.
                if (classLoader instanceof BundleClassLoader) {
                    BundleInfo bundleinfo = ((BundleClassLoader)classLoader).getBundleInfo();
                    BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleRecord.parseBundleId(bundleinfo.getModule().getId()));
                    ownerApplication = bundle.getRecord().getApplication();
                    ownerContext = bundle.getRecord().getAndroidContext();
                }

                else if (classLoader instanceof BundleInfo) {
                    BundleInfo bundleinfo = (BundleInfo)classLoader;
                    BundleImpl bundle = (BundleImpl) oscar.getBundle(BundleRecord.parseBundleId(bundleinfo.getModule().getId()));
                    ownerApplication = bundle.getRecord().getApplication();
                    ownerContext = bundle.getRecord().getAndroidContext();
                }

                Context appContext = ownerApplication == null ? context.getApplicationContext() : ownerApplication;
                Context baseContext = ownerContext == null ? context : ownerContext;

                Service service = (Service) cls.newInstance();
                // attach is matched on six parameter types; if no such declared method exists, the
                // instance is dropped without onCreate and null is returned.
                Method attachMethod = ReflectUtils.findDeclaredMethod(service, "attach", Context.class, activityThread.getClass(), String.class, IBinder.class, Application.class, Object.class);
                if (attachMethod != null) {
                    attachMethod.setAccessible(true);
                    try {
                        // Arguments follow attach's parameter order, with the string "service" as
                        // the class name and null for the binder and for the last parameter.
                        attachMethod.invoke(service, baseContext, activityThread, "service", null, appContext, null);
                        service.onCreate();
                        return service;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        // Failing to find, instantiate or attach the class ends here with null; the exceptions are
        // only printed.
        return null;
    }

    /**
     * Matches on bundle id and class name together, so onUnbind only ever touches the record of
     * the named bundle.
     */
    private ServiceRecord findExactService(String bundleId, String classname) {
        synchronized (services) {
            ServiceRecord record;
            for (int i = 0; i < services.size(); ++i) {
                record = services.get(i);
                if (record.bundleId.equals(bundleId)) {
                    if (record.serviceName.equals(classname)) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    private ServiceRecord findService(String bundleId, String classname) {
        synchronized (services) {
            ServiceRecord record;
            for (int i = 0; i < services.size(); ++i) {
                record = services.get(i);
                if (record.bundleId.equals(bundleId)) {
                    if (record.serviceName.equals(classname)) {
                        return record;
                    }
                }
            }
        }

        // If no record of this bundle has the name, the first record of any bundle with the same
        // class name is reused. Example: with a record (1, S), a request for (2, S) returns bundle
        // 1's record.
        synchronized (services) {
            ServiceRecord record;
            for (int i = 0; i < services.size(); ++i) {
                record = services.get(i);
                if (record.serviceName.equals(classname)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Each matching service gets onDestroy before its record is dropped from the list.
     */
    final void destroyServicesOf(String bundleId) {
        synchronized (services) {
            for (int i = 0; i < services.size(); ++i) {
                ServiceRecord record = services.get(i);
                if (record.bundleId.equals(bundleId)) {
                    if (record.getService() != null) {
                        record.getService().onDestroy();
                    }
                    // remove then i-- keeps the index on the element that moved into slot i, so
                    // adjacent matches are not skipped.
                    services.remove(record);
                    i--;
                }
            }
        }
    }

    /**
     * A null for either argument returns null before any lookup.
     */
    public ServiceRecord getOrCreateService(String bundleId, String classname) {
        ServiceRecord record = null;
        if (classname == null || bundleId == null) {
            return null;
        }

        record = findService(bundleId, classname);
        if (record != null) {
            // A record kept after onDestroy or onUnbind has no service. Here it gets a new
            // instance and its bind count is reset to zero; if creation fails again, the caller
            // gets null but the record stays listed.
            if (record.getService() == null) {
                android.util.Log.e("ApkplugServiceManager", "缓存的为null:  " + classname);
                record.connectionNum = 0;
                record.setService(createService(bundleId, classname));
            }
            return record.getService() == null ? null : record;
        }

        // A new record is added only after creation succeeds, so failed creations leave nothing in
        // services.
        Service service = createService(bundleId, classname);
        if (service == null) {
            return null;
        }

        record = new ServiceRecord(this);
        record.bundleId = bundleId;
        record.serviceName = classname;
        record.setService(service);
        synchronized (services) {
            services.add(record);
        }
        return record;
    }

    public IBinder onBind(Intent intent) {
        String classname = intent.getExtras().getString("apkplugservicename"); //class name of service
        String bundleId = intent.getExtras().getString("apkplugservicebundleid"); //ID of bundle, that has the service

        ServiceRecord record;
        // The bind count rises only when a live service is found. The intent's extras are set to
        // unparcel with the plugin's class loader before the call is forwarded.
        record = getOrCreateService(bundleId, classname);

        if (record == null || record.getService() == null) {
            return null;
        }

        intent.setExtrasClassLoader(record.getService().getClassLoader());
        record.connectionNum += 1;
        return record.getService().onBind(intent);
    }

    public void onCreate() {

    }

    /**
     * Destroys the services and leaves their records without one, so that a later call creates
     * the service again.
     */
    public void onDestroy() {
        synchronized (services) {
            for (int i = 0; i < services.size(); ++i) {
                ServiceRecord record = services.get(i);
                if (record.getService() != null) {
                    record.getService().onDestroy();
                    record.setService(null);
                }
            }
        }
    }

    public void onRebind(Intent intent) {
        String classname = intent.getExtras().getString("apkplugservicename");
        String bundleId = intent.getExtras().getString("apkplugservicebundleid");
        ServiceRecord record;

        record = getOrCreateService(bundleId, classname);
        if (record == null || record.getService() == null) {
            return;
        }

        intent.setExtrasClassLoader(record.getService().getClassLoader());
        record.connectionNum += 1;
        record.getService().onRebind(intent);
    }

    public void onStart(Intent intent, int startId) {
        String classname = intent.getExtras().getString("apkplugservicename");
        String bundleId = intent.getExtras().getString("apkplugservicebundleid");

        ServiceRecord record;
        record = getOrCreateService(bundleId, classname);

        if (record == null || record.getService() == null) {
            return;
        }

        // Forwards without changing the bind count.
        record.getService().onStart(intent, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String classname = intent.getExtras().getString("apkplugservicename");
        String bundleId = intent.getExtras().getString("apkplugservicebundleid");

        ServiceRecord record;
        record = getOrCreateService(bundleId, classname);
        if (record == null || record.getService() == null) {
            return Service.START_NOT_STICKY;
        }

        record.getService().onStartCommand(intent, flags, startId);
        // The plugin's own return value is ignored; the proxy always answers START_NOT_STICKY,
        // even when no service was found.
        return Service.START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {

    }

    public boolean onUnbind(Intent intent) {
        String classname = intent.getExtras().getString("apkplugservicename");
        String bundleId = intent.getExtras().getString("apkplugservicebundleid");

        ServiceRecord record;
        // Unbinding never creates a service; an unknown or already destroyed service returns
        // false.
        record = findExactService(bundleId, classname);
        if (record == null || record.getService() == null) {
            return false;
        }

        intent.setExtrasClassLoader(record.getService().getClassLoader());
        // Example: two binds give a count of 2; the first unbind gives 1 and keeps the service,
        // and the second gives 0 and destroys it.
        record.connectionNum -= 1;
        boolean ret = record.getService().onUnbind(intent);
        // At zero bindings the service is destroyed and leaves its record, and a later request
        // creates it again.
        if (record.connectionNum <= 0)
        {
            record.getService().onDestroy();
            record.setService(null);
        }

        return ret;
    }


    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(ProxyService.class.getName(), this, null);
        // The listener ties bundle uninstall and update to destroyServicesOf.
        context.addBundleListener(new ServiceBundleListener(this));

        // Field names come from StringResolver by index, and the object read second supplies
        // mActivityThread; reflection failures propagate out of start.
        Context newBase = (Context) new FieldGetter<>(oscar.getHostContext(), StringResolver.getInstance(null).getString(2)).get();

        this.context = newBase;
        Object contextObject = new FieldGetter<>(newBase, StringResolver.getInstance(null).getString(3)).get();

        this.activityThread = new FieldGetter(contextObject, "mActivityThread").get();
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }

}
