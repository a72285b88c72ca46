/*
 * Tests of the theme services. ThemeControl keeps styles per bundle and key, PluginManager records
 * theme listeners by bundle, and setTheme is refused while AppState is not enabled. Bundles are
 * stopped or uninstalled to show that this drops what they registered. The last test writes the
 * stored selection properties directly and checks that the current theme still reports the host.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apkplug.Bundle.Theme.ApkplugTheme;
import org.apkplug.Bundle.Theme.OnThemeChengeListener;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.apkplug.Bundle.Theme.ThemeControl;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ThemeTest extends HostTestCase {

    /**
     * An empty ApkplugTheme implementation, enough to register default styles with.
     */
    private static final ApkplugTheme THEME = new ApkplugTheme() {
    };

    @Test
    public void stylesAreKeptPerBundleAndKeyUntilRemovedStoppedOrUninstalled() throws Exception {
        start();
        ThemeControl themes = service(ThemeControl.class);
        ThemeManager manager = (ThemeManager) themes;
        BundleImpl hello = install("hello.jar");
        hello.start();
        BundleContext context = hello.getRecord().getBundleContext();
        // A key can be added once per bundle; a second add under the same key returns false.
        assertTrue(themes.addStyles(context, "colors", "red"));
        assertFalse(themes.addStyles(context, "colors", "blue"));
        assertTrue(themes.addDefaultStyles(context, THEME));
        // Two entries: the colors key and the default styles.
        assertEquals(2, manager.getStylesByBundleId(hello.getBundleId()).size());
        // Styles of a bundle that is not the current theme bundle are not published as services.
        assertNull("only the theme bundle's styles are services", system.getServiceReference("colors"));
        assertTrue(themes.removeStyles(context, "colors"));
        assertEquals(1, manager.getStylesByBundleId(hello.getBundleId()).size());
        // Stopping the bundle clears everything it stored, and so does uninstalling it below.
        hello.stop();
        assertTrue(manager.getStylesByBundleId(hello.getBundleId()).isEmpty());

        hello.start();
        themes.addStyles(hello.getRecord().getBundleContext(), "colors", "red");
        hello.uninstall();
        assertTrue(manager.getStylesByBundleId(hello.getBundleId()).isEmpty());

        // The system bundle is the current theme bundle, so its style is registered as a service
        // under the key.
        assertTrue(themes.addStyles(system, "colors", "green"));
        assertEquals("green", system.getService(system.getServiceReference("colors")));
        assertSame(system.getBundle(), themes.currentTheme(system));
    }

    @Test
    public void aBundlesThemeListenersGoWithIt() throws Exception {
        start();
        PluginManager manager = PluginManager.getInstance(null);
        BundleImpl apk = installApk();
        apk.start();
        // The APK's activator is also its theme listener; it is registered on start and recorded
        // under the bundle id.
        OnThemeChengeListener listener = (OnThemeChengeListener) apk.getRecord().getActivator();
        assertEquals(apk.getBundleId(), manager.findListener(listener).bundleId);
        service(RegThemeChengeListener.class).unregisterOnThemeListener(listener);
        assertNull(manager.findListener(listener));
        // A stop and start registers the new activator's listener; the final stop leaves no
        // listener under the bundle id.
        apk.stop();
        apk.start();
        assertNotNull(manager.findListener((OnThemeChengeListener) apk.getRecord().getActivator()));
        apk.stop();
        assertTrue(manager.getListenersByBundleId(apk.getBundleId()).isEmpty());
    }

    @Test
    public void unauthorizedTheThemeStaysTheHostsWhateverIsStored() throws Exception {
        start();
        // The app is not enabled, so each setTheme overload returns false.
        assertFalse(AppState.getInstance().isEnabled());
        BundleImpl apk = installApk();
        ThemeControl themes = service(ThemeControl.class);
        assertFalse(themes.setTheme(system, apk));
        assertFalse(themes.setTheme(system, apk.getBundleId()));
        assertFalse(themes.setTheme(system, apk, 7));
        PluginManager manager = PluginManager.getInstance(null);
        // Even with the selection written directly into the properties, the current theme stays
        // bundle 0 and the host's application theme.
        properties.setProperty(PluginManager.bundleIdKey, Long.toString(apk.getBundleId()));
        properties.setProperty("FFSEXSFFESEEFF", "7");
        assertEquals(0, themes.currentTheme(system).getBundleId());
        assertEquals(host.getApplicationInfo().theme, manager.getCurrentTheme());
        // Uninstalling the stored bundle would switch the selection back to the system bundle;
        // that write is refused as well, so the property keeps the uninstalled id.
        apk.uninstall();
        assertEquals("the switch back to the system bundle is refused too", Long.toString(apk.getBundleId()),
                properties.getProperty(PluginManager.bundleIdKey));
    }
}
