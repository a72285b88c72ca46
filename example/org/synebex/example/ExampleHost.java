package org.synebex.example;

import android.app.Activity;

import java.util.Properties;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.app.PropertyInstance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.synebex.FrameworkInstanceWrapper;

/**
 * A host app, run under Robolectric: it starts the framework from its activity with its
 * properties, installs and starts the sample bundles through BundleControl, and prints what
 * happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final String BUNDLES = System.getProperty("bundles.dir") + "/";

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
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
        framework.start(null, host, hostProperties, host.getResources().getDisplayMetrics());
        BundleContext context = framework.getSystemBundleContext();
        System.out.println("framework status " + framework.getFrameworkStatus());
        for (Bundle bundle : context.getBundles()) {
            System.out.println("bundle " + bundle.getBundleId() + " " + bundle.getSymbolicName() + " state " + bundle.getState());
        }
        System.out.println("service: " + context.getService(context.getServiceReference(String.class.getName())));

        BundleControl control = (BundleControl) context.getService(context.getServiceReference(BundleControl.class.getName()));
        Bundle importer = control.install(context, BUNDLES + "importer.jar",
                (code, bundle) -> System.out.println("install importer.jar: code " + code + ", " + bundle));
        importer.start();
        Class<?> greeting = (Class<?>) context.getService(context.getServiceReference("greeting"));
        System.out.println("importer sees " + greeting.getName() + " from bundle "
                + ((org.synebex.BundleClassLoader) greeting.getClassLoader()).getBundleInfo().getModule().getId());

        framework.shutdown();
        System.out.println("framework status after shutdown " + framework.getFrameworkStatus());
    }
}
