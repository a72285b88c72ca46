/*
 * Licence-check tests, run with no valid licence on the host. Before each test, the shared
 * StatusHolder singleton is reset to UNCHECKED. Each test then drives the main looper by hand
 * through one helper: the first idle runs the check, which marks the status EXPIRED, and advancing
 * the clock one second lets the scheduled shutdown run. Between those two steps the framework
 * still works; after the second, it refuses starts and installs.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.Hashtable;

import org.apkplug.Bundle.BundleControl;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.robolectric.shadows.ShadowToast;

/**
 * Every run here is unlicensed: the status starts unchecked, and the check marks it expired.
 */
public class LicenceTest extends HostTestCase {

    @Before
    public void uncheck() {
        // The status lives in a singleton that outlives each test, so it is reset by reflection
        // before every run.
        ReflectUtil.setFieldValue(StatusHolder.class.getName(), "status", StatusHolder.getInstance(), StatusHolder.UNCHECKED);
    }

    private void expiresAndShutsDownWhenTheScheduledCheckComes() throws Exception {
        // Runs the tasks already posted to the main looper, including the licence check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StatusHolder.EXPIRED, StatusHolder.getInstance().getStatus());
        BundleImpl hello = install("hello.jar");
        hello.start();
        assertEquals("the framework works until the check comes", org.osgi.framework.Bundle.ACTIVE, hello.getState());
        BundleControl control = service(BundleControl.class);

        // Advancing the looper clock by one second lets the delayed shutdown run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new UnauthorizedMessage().getMessage(), ShadowToast.getTextOfLatestToast());
        assertEquals(org.osgi.framework.Bundle.RESOLVED, framework.getFrameworkStatus());
        assertEquals(org.osgi.framework.Bundle.RESOLVED, hello.getState());
        try {
            // Starting a bundle after the shutdown must throw BundleException.
            hello.start();
            fail("a bundle starts after the shutdown");
        } catch (BundleException expected) {
        }
        // Installs are refused as well: the call returns null.
        assertNull(control.install(system, bundleFile("exporter.jar"), null));
    }

    /** A host's own checkers, ranked above the framework's, stand in for none of them. */
    @Test
    public void withoutLicenceMetaData() throws Exception {
        start(new BundleActivator() {
            public void start(BundleContext context) {
                Hashtable<String, Object> ranking = new Hashtable<String, Object>();
                ranking.put(Constants.SERVICE_RANKING, 100);
                // The replacement verify and shutdown do nothing, so if the framework used them,
                // the expiry and shutdown that the helper checks could not happen.
                context.registerService(AuthChecker.class.getName(), new AuthChecker() {
                    public void verify() {
                    }
                }, ranking);
                context.registerService(ShutdownScheduler.class.getName(), new ShutdownScheduler() {
                    public void shutdown() {
                    }
                }, ranking);
            }

            public void stop(BundleContext context) {
            }
        });
        expiresAndShutsDownWhenTheScheduledCheckComes();
    }

    @Test
    public void withMetaDataThatIsNotALicence() throws Exception {
        start();
        // Reads the meta-data key from the framework checker's private metaKey field.
        String key = (String) ReflectUtil.getFieldValue(AuthCheckerImpl.class.getName(), service(AuthChecker.class), "metaKey");
        Bundle metaData = new Bundle();
        // Stores a string under that key that the test still expects to end in expiry.
        metaData.putString(key, "bm90IGEgbGljZW5jZQ==");
        // Puts that Bundle on the host package's application info before the looper runs the
        // check.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;
        expiresAndShutsDownWhenTheScheduledCheckComes();
    }
}
