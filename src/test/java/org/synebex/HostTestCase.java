package org.synebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Properties;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.app.PropertyInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A host activity that starts the framework with the properties a test sets, and the sample
 * bundles that the build makes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
    /**
     * The PropertyInstance reads these fields when they are asked for, so a test must set them
     * before calling start.
     */
    protected final Properties properties = new Properties();
    /**
     * Both arrays are handed to the framework as they are.
     */
    protected String[] autoInstall = null;
    protected String[] autoStart = null;
    protected Activity host;
    /** The Context the framework starts from: the host activity, unless a test sets another. */
    protected Context hostContext;
    protected FrameworkInstanceWrapper framework;
    protected BundleContext system;

    @Before
    public void createHost() {
        // Each test gets a fresh host activity, which is also the default start context.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        hostContext = host;
    }

    @After
    public void shutdown() {
        // This also runs after a test has already shut the framework down, so a second shutdown
        // must be harmless.
        if (framework != null) {
            framework.shutdown();
        }
    }

    /**
     * Each call builds a new wrapper and replaces framework and system; the given activators run
     * for the system bundle.
     */
    protected BundleContext start(Object... activators) {
        framework = new FrameworkInstanceWrapper();
        framework.start(Arrays.asList(activators), hostContext, new PropertyInstance() {
            public String getProperty(String key) {
                return properties.getProperty(key);
            }

            public void setProperty(String key, String value) {
                properties.setProperty(key, value);
            }

            public String[] AutoInstall() {
                return autoInstall;
            }

            public String[] AutoStart() {
                return autoStart;
            }
        }, host.getResources().getDisplayMetrics());
        system = framework.getSystemBundleContext();
        return system;
    }

    /** The framework that was started last. */
    protected Framework oscar() {
        return PluginManager.getInstance(null).oscar;
    }

    protected <T> T service(Class<T> type) {
        return type.cast(system.getService(system.getServiceReference(type.getName())));
    }

    protected static String bundleFile(String name) {
        // The bundles.dir system property must be set; without it the path starts with "null".
        return System.getProperty("bundles.dir") + "/" + name;
    }

    protected BundleImpl installApk() {
        return (BundleImpl) service(BundleControl.class).installAPK(system, bundleFile("plugin.apk"), null, 1, true, false, false);
    }

    /**
     * The host's part for an Intent the host received: Android loads the activity's class through
     * the host's package (LoadedApk.getClassLoader answers its mClassLoader) and creates it.
     */
    @SuppressWarnings("unchecked")
    protected ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded through the host package's class loader, so plug-in classes resolve
        // the same way they do when Android launches them.
        return Robolectric.buildActivity((Class<Activity>) hostClassLoader().loadClass(intent.getComponent().getClassName()), intent);
    }

    protected ClassLoader hostClassLoader() {
        // mClassLoader is read by reflection from the LoadedApk the package manager resolves for
        // the host.
        Object loadedApk = new BundlePackageManager(host).resolvePackage(host);
        return (ClassLoader) ReflectUtil.getFieldValue("android.app.LoadedApk", loadedApk, "mClassLoader");
    }

    protected BundleImpl install(String name) {
        return (BundleImpl) service(BundleControl.class).install(system, bundleFile(name), null);
    }
}
