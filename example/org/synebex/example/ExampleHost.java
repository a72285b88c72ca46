/*
 * Runs every part of the framework in one test, in an order each step relies on: the host activity
 * gives the framework its Context, then services are looked up through the system bundle's
 * context, then the jar and APK bundles are installed and started before their classes and
 * activities are used. Robolectric records Intents instead of launching them, so the test reads
 * each recorded Intent and builds the proxy activity or service itself. Results are only printed,
 * never asserted.
 */
package org.synebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.StartActivity;
import org.apkplug.app.PropertyInstance;
import org.apkplug.app.apkplugService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.synebex.BundleClassLoader;
import org.synebex.BundleImpl;
import org.synebex.FrameworkInstanceWrapper;
import org.synebex.ReflectUtil;
import org.synebex.StringResolver;

/**
 * A host app, run under Robolectric: it starts the framework from its activity with its
 * properties, installs and starts the sample bundles through BundleControl, plays Android's part
 * when an Intent names the proxy activity or the proxy service, and prints what happens. It runs
 * unlicensed, so the framework shuts itself down at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Every sample path is this prefix plus a file name; with bundles.dir set to build/bundles the
     * exporter is build/bundles/exporter.jar.
     */
    private static final String BUNDLES = System.getProperty("bundles.dir") + "/";

    /**
     * Takes the reference that the context returns for the class name and returns the object
     * registered under it.
     */
    private static Object service(BundleContext context, String name) {
        return context.getService(context.getServiceReference(name));
    }

    /**
     * Android's part: the activity class comes through the host's package, whose class loader
     * (LoadedApk.mClassLoader) the framework set; Robolectric's LoadedApk doesn't answer it.
     */
    @SuppressWarnings("unchecked")
    private static Activity createActivity(Activity host, Intent intent) throws Exception {
        // Reads the host's LoadedApk from its ContextImpl; the field name comes from
        // StringResolver entry 3.
        Object loadedApk = ReflectUtil.getFieldValue("android.app.ContextImpl", host.getBaseContext(),
                StringResolver.getInstance(null).getString(3));
        // The framework has already set this loader, so plug-in and proxy classes resolve through
        // it.
        ClassLoader loader = (ClassLoader) ReflectUtil.getFieldValue("android.app.LoadedApk", loadedApk, "mClassLoader");
        // setup() drives the new activity through create, start and resume, so its onCreate has
        // already run when it is returned.
        return Robolectric.buildActivity((Class<Activity>) loader.loadClass(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    @Test
    public void run() throws Exception {
        // Built first because framework.start needs an Activity as its Context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Backs getProperty and setProperty, so whatever the framework stores while it runs is
        // kept here.
        final Properties properties = new Properties();
        PropertyInstance hostProperties = new PropertyInstance() {
            public String getProperty(String key) {
                return properties.getProperty(key);
            }

            public void setProperty(String key, String value) {
                properties.setProperty(key, value);
            }

            public String[] AutoInstall() {
                return new String[]{BUNDLES + "exporter.jar"};
            }

            public String[] AutoStart() {
                return new String[]{BUNDLES + "hello.jar"};
            }
        };
        FrameworkInstanceWrapper framework = new FrameworkInstanceWrapper();
        // A null list passes no host BundleActivators.
        framework.start(null, host, hostProperties, host.getResources().getDisplayMetrics());
        BundleContext context = framework.getSystemBundleContext();
        System.out.println("framework status " + framework.getFrameworkStatus());
        // States are OSGi constants, for example 32 for ACTIVE and 4 for RESOLVED.
        for (Bundle bundle : context.getBundles()) {
            System.out.println("bundle " + bundle.getBundleId() + " " + bundle.getSymbolicName() + " state " + bundle.getState());
        }
        // Prints whatever a started bundle registered under java.lang.String's name.
        System.out.println("service: " + service(context, String.class.getName()));

        BundleControl control = (BundleControl) service(context, BundleControl.class.getName());
        // A first install reports code 4 with the new bundle; finding the same version already
        // installed would report 1 with that bundle.
        Bundle importer = control.install(context, BUNDLES + "importer.jar",
                (code, bundle) -> System.out.println("install importer.jar: code " + code + ", " + bundle));
        importer.start();
        Class<?> greeting = (Class<?>) service(context, "greeting");
        // The id belongs to the bundle whose BundleClassLoader defined the class, which shows
        // which bundle the importer got it from.
        System.out.println("importer sees " + greeting.getName() + " from bundle "
                + ((BundleClassLoader) greeting.getClassLoader()).getBundleInfo().getModule().getId());

        // Start level 1, autostart on, no replace, no force; the cast gives access to getRecord
        // and getPluginEnvironment.
        BundleImpl plugin = (BundleImpl) control.installAPK(context, BUNDLES + "plugin.apk",
                (code, bundle) -> System.out.println("install plugin.apk: code " + code + ", " + bundle), 1, true, false, false);
        plugin.start();
        System.out.println("APK bundle " + plugin.getSymbolicName() + " " + plugin.getVersion() + " \""
                + plugin.getRecord().getName() + "\"");

        StartActivity starter = (StartActivity) service(context, StartActivity.class.getName());
        // Passes the plug-in's own BundleContext, so the request is made in the plug-in's name.
        starter.StartActivity(plugin.getRecord().getBundleContext(), new Intent().setClassName("plugin.app", "plugin.app.MainActivity"));
        Intent intent = shadowOf(host).getNextStartedActivity();
        System.out.println("host starts " + intent.getComponent().getClassName());
        Activity proxy = createActivity(host, intent);
        // The first child of the content frame is the view that the plug-in's layout put there.
        TextView text = (TextView) ((ViewGroup) proxy.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("the proxy shows \"" + text.getText() + "\"");
        System.out.println("the plug-in's lifecycle callbacks heard " + service(context, List.class.getName()));

        Context pluginContext = plugin.getPluginEnvironment();
        // The start is made through the plug-in's Context, the same way the plug-in's own code
        // would make it.
        pluginContext.startService(new Intent().setClassName("plugin.app", "plugin.app.EchoService"));
        Intent serviceIntent = shadowOf(host.getApplication()).getNextStartedService();
        // The extra names the bundle's service, which the proxy service then runs.
        System.out.println("host starts " + serviceIntent.getComponent().getClassName() + " for "
                + serviceIntent.getStringExtra("apkplugservicename"));
        // create() runs onCreate, which fetches the ProxyService; startCommand passes flags 0 and
        // startId 1.
        Robolectric.buildService(apkplugService.class, serviceIntent).create().startCommand(0, 1);
        // The class is loaded through the plug-in, so the static field read is the one the service
        // changed.
        System.out.println("the plug-in service heard " + plugin.loadClass("plugin.app.EchoService").getField("calls").get(null));

        // Advancing the main looper by a second runs the tasks scheduled on it, the license check
        // among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("unlicensed, the scheduled check shows its message: " + (ShadowToast.getLatestToast() != null));
        System.out.println("framework status after the check " + framework.getFrameworkStatus());
    }
}
