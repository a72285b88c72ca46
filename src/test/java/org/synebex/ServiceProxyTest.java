/*
 * Tests of how bundle services run inside the host's apkplugService proxy. A plug-in context's
 * startService or bindService produces an intent for the proxy that carries the bundle id and
 * class name as extras; proxied builds the same intent by hand. Each test then drives the proxy's
 * lifecycle with Robolectric. EchoService in the test APK appends each lifecycle call to its
 * static calls list, and the tests compare that list to check the order and count of the plug-in's
 * callbacks.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;

import org.apkplug.app.apkplugService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServiceProxyTest extends HostTestCase {
    /**
     * Does nothing on either callback; bindService just needs a connection object to accept.
     */
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private static Intent echo() {
        return new Intent().setClassName("plugin.app", "plugin.app.EchoService");
    }

    /**
     * Builds the proxy intent directly from the two extras the proxy reads, so a test can name any
     * bundle id and class.
     */
    private static Intent proxied(String bundleId, String className) {
        return new Intent().putExtra("apkplugservicename", className).putExtra("apkplugservicebundleid", bundleId);
    }

    /**
     * calls is a public static field, read with a null target through the bundle's own class, so
     * it is the list that the plug-in instance writes to.
     */
    private static List<?> calls(BundleImpl apk) throws Exception {
        return (List<?>) apk.loadClass("plugin.app.EchoService").getField("calls").get(null);
    }

    @Test
    public void aBundleServiceRunsInsideTheProxyService() throws Exception {
        start();
        BundleImpl apk = installApk();
        apk.getPluginEnvironment().startService(echo());
        Intent intent = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(apkplugService.class.getName(), intent.getComponent().getClassName());

        // Creating the proxy and delivering one start command must create the plug-in once and
        // forward the command.
        Robolectric.buildService(apkplugService.class, intent).create().startCommand(0, 1);
        assertEquals(Arrays.asList("onCreate plugin.app", "onStartCommand"), calls(apk));
        // getOrCreateService returns the record already made for this bundle and class, which
        // gives the test the plug-in Service instance.
        ServiceRecord record = ((ServiceProxy) service(org.apkplug.app.ProxyService.class))
                .getOrCreateService(Long.toString(apk.getBundleId()), "plugin.app.EchoService");
        Service plugin = record.getService();
        assertTrue(plugin.getClass().getClassLoader() instanceof BundleClassLoader);
        assertEquals(apk.getPluginEnvironment(), plugin.getBaseContext());
        assertEquals(apk.getRecord().getApplication(), plugin.getApplication());
    }

    @Test
    public void bindingsAreCountedAndTheServiceGoesWithItsBundle() throws Exception {
        start();
        BundleImpl apk = installApk();
        Context plugin = apk.getPluginEnvironment();
        // With BIND_AUTO_CREATE, the bind shows up as a started service on the host application's
        // shadow.
        plugin.bindService(echo(), CONNECTION, Context.BIND_AUTO_CREATE);
        Intent intent = shadowOf(host.getApplication()).getNextStartedService();
        assertEquals(Long.toString(apk.getBundleId()), intent.getStringExtra("apkplugservicebundleid"));
        ServiceController<apkplugService> proxy = Robolectric.buildService(apkplugService.class, intent).create();
        assertNotNull(proxy.get().onBind(intent));
        proxy.get().onBind(intent);
        assertTrue(proxy.get().onUnbind(intent));
        assertEquals(Arrays.asList("onCreate plugin.app", "onBind", "onBind", "onUnbind"), calls(apk));
        // The second onUnbind matches the second onBind and the plug-in is destroyed; startCommand
        // on the same proxy then creates a fresh instance, which destroy ends.
        proxy.get().onUnbind(intent);
        proxy.startCommand(0, 2).destroy();
        // A third life, ended by uninstalling the bundle; calls is read beforehand, while the
        // bundle can still load its class.
        Robolectric.buildService(apkplugService.class, intent).create().startCommand(0, 3);
        List<?> calls = calls(apk);
        apk.uninstall();
        assertEquals("each life has its onCreate and one onDestroy", Arrays.asList("onCreate plugin.app", "onBind",
                "onBind", "onUnbind", "onUnbind", "onDestroy", "onCreate plugin.app", "onStartCommand", "onDestroy",
                "onCreate plugin.app", "onStartCommand", "onDestroy"), calls);
    }

    @Test
    public void aServiceIsLookedUpInItsBundleFirstThenByName() throws Exception {
        start();
        BundleImpl apk = installApk();
        apkplugService proxy = Robolectric.buildService(apkplugService.class).create().get();
        String id = Long.toString(apk.getBundleId());
        // Bundle id 0, the system bundle, has no EchoService, so the lookup falls back to the
        // class name; both commands land on one instance, created once.
        proxy.onStartCommand(proxied("0", "plugin.app.EchoService"), 0, 1);
        proxy.onStartCommand(proxied(id, "plugin.app.EchoService"), 0, 2);
        assertEquals(Arrays.asList("onCreate plugin.app", "onStartCommand", "onStartCommand"), calls(apk));
        // onUnbind returns false for this service, which was reached only through start commands
        // and never bound.
        assertFalse("unbinding needs the exact bundle", proxy.onUnbind(proxied(id, "plugin.app.EchoService")));

        // For a class that no bundle has, bind gives null, unbind gives false and a start command
        // returns START_NOT_STICKY.
        assertNull(proxy.onBind(proxied(id, "plugin.app.Missing")));
        assertFalse(proxy.onUnbind(proxied(id, "plugin.app.Missing")));
        assertEquals(Service.START_NOT_STICKY, proxy.onStartCommand(proxied(id, "plugin.app.Missing"), 0, 3));
    }
}
