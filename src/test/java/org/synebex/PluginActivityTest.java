/*
 * Robolectric tests, run on the HostTestCase fixture, of how a bundle's activities and contexts
 * reach the host. Each test starts the framework, installs a plug-in APK and uses the
 * StartActivity service. That service records an intent on the host activity, which started reads
 * back; launch builds the proxy activity from that intent, and delegate reaches the plug-in
 * activity inside it. The last test sets host properties before start and clears them afterwards,
 * then re-runs ApkSettings.init so later tests begin from default settings.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.StartActivity;
import org.apkplug.app.apkplugActivity;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.robolectric.android.controller.ActivityController;

public class PluginActivityTest extends HostTestCase {
    private static final String MAIN = "plugin.app.MainActivity";

    /**
     * Reads the private delegate field declared on android.app.myActivity from the proxy instance;
     * the tests treat that value as the plug-in activity the proxy forwards to.
     */
    private static Activity delegate(ActivityController<Activity> proxy) {
        return (Activity) ReflectUtil.getFieldValue("android.app.myActivity", proxy.get(), "delegate");
    }

    /**
     * Pops the next intent the host activity was asked to start, as recorded by Robolectric's
     * shadow; a null result is how the tests check that nothing was started.
     */
    private Intent started() {
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void aBundleActivityRunsInsideTheProxyWithTheBundlesContext() throws Exception {
        start();
        BundleImpl apk = installApk();
        apk.start();
        // The plug-in class is asked for by name, but the assertion below shows that the intent
        // actually started targets the apkplugActivity proxy.
        service(StartActivity.class).StartActivity(apk.getRecord().getBundleContext(), new Intent().setClassName("plugin.app", MAIN));
        Intent intent = started();
        assertEquals(apkplugActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<Activity> proxy = launch(intent).create().start();
        // Clears Activity.mCalled by reflection so that the next check proves onPostCreate itself
        // reached the superclass method, rather than seeing a flag left set by an earlier
        // callback.
        ReflectUtil.setFieldValue(Activity.class.getName(), "mCalled", proxy.get(), false);
        assertEquals("Android checks the super call after onPostCreate", true,
                ReflectUtil.getFieldValue(Activity.class.getName(), proxy.postCreate(null).get(), "mCalled"));
        proxy.resume().visible();
        assertTrue(proxy.get() instanceof apkplugActivity);
        Activity plugin = delegate(proxy);
        assertEquals(MAIN, plugin.getClass().getName());
        // The plug-in activity's base context must be the bundle's plugin environment, the same
        // instance, and not the host.
        assertSame(apk.getPluginEnvironment(), plugin.getBaseContext());
        // Takes the first child of the content frame to check that the layout the plug-in set
        // shows in the proxy's window.
        TextView text = (TextView) ((ViewGroup) proxy.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Hello from the plug-in", text.getText().toString());
    }

    @Test
    public void theOtherFormsQueueOneTargetPerProxy() throws Exception {
        start();
        BundleImpl apk = installApk();
        BundleContext context = apk.getRecord().getBundleContext();
        StartActivity starter = service(StartActivity.class);
        Class<?> main = apk.loadClass(MAIN);

        // Class form: the target is a class loaded from the bundle, so the delegate must be
        // exactly that Class object.
        starter.StartActivity(context, new Intent(), main);
        assertSame(main, delegate(launch(started()).create()).getClass());
        // Two name-form starts queue two targets; each proxy that is created takes one of them.
        starter.StartActivity(context, apk, MAIN);
        starter.StartActivity(context, apk, MAIN);
        ActivityController<Activity> first = launch(started()).create();
        Intent second = started();
        assertSame(main, delegate(first).getClass());
        // The second proxy's class is only loaded, not created; after that the registry's class
        // stack must be empty.
        hostClassLoader().loadClass(second.getComponent().getClassName());
        assertTrue("one target per proxy, and an empty queue hands nothing on",
                ClassRegistry.getRegistry().getClassStack().isEmpty());

        // A class name that the bundle lacks starts nothing, so the shadow's queue stays empty.
        starter.StartActivity(context, apk, "plugin.app.Missing");
        assertNull(started());

        // getIntentActivity only builds the proxy intent: nothing is started, yet launching that
        // intent still yields the named plug-in class.
        Intent intent = starter.getIntentActivity(host, context, new Intent().setClassName("plugin.app", MAIN));
        assertNull(started());
        assertEquals(apkplugActivity.class.getName(), intent.getComponent().getClassName());
        assertSame("a name target", main, delegate(launch(intent).create()).getClass());
    }

    @Test
    public void aBundlesContextAnswersForTheBundle() throws Exception {
        start();
        BundleImpl apk = installApk();
        // An APK bundle's context reports the APK's package and shares, by identity, its record's
        // resources and its current revision's class loader.
        Context plugin = apk.getPluginEnvironment();
        assertEquals("plugin.app", plugin.getPackageName());
        assertSame(apk.getRecord().getResources(), plugin.getResources());
        assertSame(apk.getRecord().getCurrentRevision().getClassLoader(), plugin.getClassLoader());

        // A plain jar bundle falls back to the host's package name and the host's resources.
        Context hello = install("hello.jar").getPluginEnvironment();
        assertEquals(host.getPackageName(), hello.getPackageName());
        assertSame(host.getResources(), hello.getResources());
    }

    @Test
    public void theHostsSwitchesGiveABundlesContextItsOwnPackage() throws Exception {
        // Both switches are set before start() so the framework starts with them.
        properties.setProperty("usePluginPackage", "true");
        properties.setProperty("wrapPackageManager", "true");
        try {
            start();
            // Installs plugin-plain.apk directly through BundleControl instead of using the
            // installApk helper.
            Context plugin = ((BundleImpl) service(BundleControl.class).installAPK(system,
                    bundleFile("plugin-plain.apk"), null, 1, true, false, false)).getPluginEnvironment();
            assertEquals("plugin.app", plugin.getPackageName());
            // With the package manager wrapped, getPackageInfo answers for the plug-in's package.
            assertEquals("plugin.app", plugin.getPackageManager().getPackageInfo("plugin.app", 0).packageName);
        } finally {
            properties.clear();
            ApkSettings.init();
        }
    }
}
