/*
 * Sets up plugin activity support inside the host app. The constructor finds the host's
 * Application, reads an object from the host context by reflection and adds a PluginLoaderHook.
 * start registers an ActivityStarter as the StartActivity service and hands that object, with the
 * system bundle's class loader, to BundlePackageManager. activityStack is the shared state: the
 * starter pushes targets onto it, and the hook takes them off when the proxy activity class is
 * resolved.
 */
package org.synebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apkplug.Bundle.StartActivity;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PluginActivityBundle implements BundleActivator {

    private ServiceRegistration registration = null;
    private ActivityStarter starter = null;
    FrameworkHost oscar = null;

    private CompositeLoaderHook hookRegistry = null;
    /**
     * Written by ActivityStarter and read by PluginLoaderHook, which removes entries from the end.
     */
    List<ActivityEntry> activityStack = new ArrayList<ActivityEntry>();
    /**
     * Stays null if the reflective lookup in the constructor fails, and start then passes that
     * null to loadPackage.
     */
    private Object contextObject = null;

    ClassLookupService dispatcher = null;
    private Application application = null;
    private ApplicationInfo applicationInfo = null;
    ActivityLifecycleTracker lifecycleTracker = null;

    public PluginActivityBundle(FrameworkHost oscar, CompositeLoaderHook hookRegistry, ClassLookupService dispatcher, ActivityLifecycleTracker lifecycleTracker) {
        this.oscar = oscar;
        this.hookRegistry = hookRegistry;
        this.lifecycleTracker = lifecycleTracker;
        this.dispatcher = dispatcher;

        // An Activity or an Application gives its Application directly; any other Context, such
        // as a Service, gives it as its application Context.
        if (Activity.class.isAssignableFrom(oscar.getHostContext().getClass())) {
            //如果是activity的话看看Application
            this.application = ((Activity) oscar.getHostContext()).getApplication();
        } else if (Application.class.isAssignableFrom(oscar.getHostContext().getClass())) {
            //如果是Application的话，直接用Application
            this.application = (Application) oscar.getHostContext();
        } else {
            //其它类型的Context（如Service），取其ApplicationContext
            this.application = (Application) oscar.getHostContext().getApplicationContext();
        }

        this.applicationInfo = oscar.getHostContext().getApplicationInfo();
        try {
            // Field names come from StringResolver by index; any of the three caught exceptions is
            // printed, and construction continues.
            Context newBase = (Context) new FieldGetter<>(oscar.getHostContext(), StringResolver.getInstance(null).getString(2)).get();
            this.contextObject = new FieldGetter<>(newBase, StringResolver.getInstance(null).getString(3)).get();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }

        // The hook holds this object, so it reads the same activityStack that the starter writes.
        hookRegistry.addHook(new PluginLoaderHook(this));
    }

    /**
     * Removes every matching entry, not just the first; i-- rewinds after each removal so the
     * element shifted into slot i is checked too. For example, with [A, A, B] and entry A, index 0
     * is removed twice and B remains.
     */
    final void removeEntry(ActivityEntry entry) {
        for (int i = 0; i < activityStack.size(); ++i) {
            if (activityStack.get(i).matchesEntry(entry)) {
                activityStack.remove(i);
                i--;
            }
        }
    }

    @Override
    public void start(BundleContext context) {
        starter = new ActivityStarter(this);
        registration = context.registerService(StartActivity.class.getName(), starter, null);
        // The host's package loads its classes through the system bundle's module class loader, which
        // hands the queued target on when the proxy activity's class is asked for.
        new BundlePackageManager(oscar.getHostContext()).loadPackage(contextObject,
                ((BundleImpl) oscar.getBundle(0)).getRecord().getCurrentRevision().getClassLoader());

    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }
}
