/*
 * Tests the framework core through the host that HostTestCase starts. Areas covered are startup
 * and ordered shutdown, jar installs through BundleControl, the bundle lifecycle with its events,
 * persistence across restarts, the service registry, auto-install properties, the
 * uncaught-exception toast and LDAP filter parsing. Most tests call start and then work through
 * the system bundle context it returns. Some call shutdown and start again within one test, which
 * shows what the bundle store keeps between runs. Listeners are lambdas that append to lists, and
 * each list is compared with an exact expected order.
 */
package org.synebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.StartActivity;
import org.apkplug.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.apkplug.Bundle.Theme.ThemeControl;
import org.apkplug.Bundle.installCallback;
import org.apkplug.app.FrameworkInstance;
import org.apkplug.app.ProxyService;
import org.apkplug.app.apkplugService;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FrameworkTest extends HostTestCase {

    @Test
    public void startsFromTheHostAndShutsDownInStartLevelOrder() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // The host activator runs as part of the system bundle, so its context reports bundle id
        // 0, and its start has run by the time start returns.
        start(new BundleActivator() {
            public void start(BundleContext context) {
                calls.add("start " + context.getBundle().getBundleId());
            }

            public void stop(BundleContext context) {
                calls.add("stop");
            }
        });
        assertEquals(Arrays.asList("start 0"), calls);
        assertEquals(0, framework.getSystemBundle().getBundleId());
        assertEquals(Bundle.ACTIVE, framework.getFrameworkStatus());
        // Each of these service interfaces must be registered by the time start returns.
        for (Class<?> type : new Class<?>[]{BundleControl.class, StartActivity.class, ProxyService.class,
                ThemeControl.class, RegThemeChengeListener.class, RegActivityLifecycleCallbacks.class,
                ClassLookupService.class, ServiceClassLookupService.class, FrameworkInstance.class,
                AuthChecker.class, AuthChecker2.class, ShutdownScheduler.class}) {
            assertNotNull(type.getName(), system.getServiceReference(type.getName()));
        }
        BundleImpl low = install("hello.jar");
        BundleImpl high = install("exporter.jar");
        // Start levels 1 and 5 set the shutdown order checked below: the higher level stops first.
        low.getRecord().setStartLevel(1);
        high.getRecord().setStartLevel(5);
        low.start();
        high.start();
        final List<Long> stopped = new ArrayList<Long>();
        // Keeps only STOPPED events and records which bundle stopped.
        system.addBundleListener(event -> {
            if (event.getType() == BundleEvent.STOPPED) {
                stopped.add(event.getBundle().getBundleId());
            }
        });
        framework.shutdown();
        // The level 5 bundle stopped before the level 1 bundle; after that the host activator's
        // stop ran and the framework dropped back to RESOLVED.
        assertEquals(Arrays.asList(high.getBundleId(), low.getBundleId()), stopped);
        assertEquals(Arrays.asList("start 0", "stop"), calls);
        assertEquals(Bundle.RESOLVED, framework.getFrameworkStatus());
    }

    @Test
    public void startsFromAHostContextThatIsNoActivity() {
        // A Service serves as the host context here, showing that the framework starts without an
        // Activity.
        hostContext = Robolectric.buildService(apkplugService.class).get();
        assertEquals(Bundle.ACTIVE, start().getBundle().getState());
    }

    @Test
    public void installsJarBundlesThroughBundleControlWithVersionChecks() throws Exception {
        start();
        BundleControl control = service(BundleControl.class);
        final List<Integer> codes = new ArrayList<Integer>();
        installCallback callback = (code, bundle) -> codes.add(code);
        Bundle hello = control.install(system, bundleFile("hello.jar"), callback);
        assertSame(hello, control.install(system, bundleFile("hello.jar"), callback));
        assertSame(hello, control.install(system, bundleFile("hello-beta.jar"), callback));
        assertNull(control.install(system, bundleFile("plain.jar"), callback));
        // This overload's extra arguments let a newer version replace the installed one, and the
        // old hello bundle ends up UNINSTALLED.
        Bundle newer = control.install(system, bundleFile("hello-1.1.jar"), callback, 1, true, true, false);
        assertEquals(Bundle.UNINSTALLED, hello.getState());
        assertSame(newer, control.install(system, bundleFile("hello.jar"), callback));
        // Codes in call order: hello.jar gives 4; the same file again gives 1; hello-beta.jar
        // gives 3 and returns the existing bundle; plain.jar gives 0 and null; hello-1.1.jar gives
        // 4 and replaces hello; hello.jar after that gives 2 and returns the newer bundle.
        assertEquals(Arrays.asList(4, 1, 3, 0, 4, 2), codes);

        // BundleManifest reads the headers of a file: URL without installing anything.
        assertEquals("1.1.0", control.BundleManifest(system, "file:" + bundleFile("hello-1.1.jar")).get("Bundle-Version"));
        // Passing true here starts the bundle, so it comes back ACTIVE.
        Bundle started = control.install(system, bundleFile("exporter.jar"), null, 0, true);
        assertEquals(Bundle.ACTIVE, started.getState());
        // The last flag forces an update of the exporter that is already installed: the same
        // bundle object comes back, now with a second revision.
        assertSame(started, control.install(system, bundleFile("exporter.jar"), null, 1, false, false, true));
        assertEquals("force updates the installed bundle", 2, ((BundleImpl) started).getRecord().getRevisions().length);
        // Start level 3 with false leaves the bundle INSTALLED but stores the level, which
        // readStartLevel(0) returns.
        BundleImpl waiting = (BundleImpl) control.install(system, bundleFile("importer.jar"), null, 3, false);
        assertEquals(Bundle.INSTALLED, waiting.getState());
        assertEquals(3, waiting.getRecord().readStartLevel(0));

        File store = new File(host.getFilesDir(), "apkplug");
        // Counts the entries in the bundle store so the failing installs below can be checked for
        // leftovers.
        int stored = store.list().length;
        File notZip = new File(host.getFilesDir(), "not.jar");
        Files.write(notZip.toPath(), "not a zip".getBytes("UTF-8"));
        // One file is not a zip at all and the other is the bad-version jar; each install must
        // return null.
        for (String failing : new String[]{notZip.getPath(), bundleFile("bad-version.jar")}) {
            assertNull(control.install(system, failing, null, 1, false));
            assertEquals("a failed install leaves nothing in the store", stored, store.list().length);
        }
    }

    @Test
    public void runsTheBundleLifecycleWithEventsAndKeepsItAcrossARestart() throws Exception {
        final List<String> events = new ArrayList<String>();
        start(new BundleActivator() {
            public void start(BundleContext context) {
                // One framework listener plus one asynchronous and one synchronous bundle
                // listener; under OSGi only synchronous listeners get STARTING (128) and STOPPING
                // (256).
                context.addFrameworkListener(event -> events.add("framework " + event.getType()));
                context.addBundleListener(event -> events.add("async " + event.getType()));
                context.addBundleListener((SynchronousBundleListener) event -> events.add("sync " + event.getType()));
            }

            public void stop(BundleContext context) {
            }
        });
        // The listeners are added inside the host activator, so they hear the framework STARTED
        // event (1) fired at the end of startup.
        assertEquals(Arrays.asList("framework " + FrameworkEvent.STARTED), events);
        events.clear();

        BundleImpl hello = install("hello.jar");
        hello.start();
        // The hello activator registers a String service with this value, and stopping the bundle
        // must unregister it.
        assertEquals("hello from hello", system.getService(system.getServiceReference(String.class.getName())));
        // The activator instance comes from the bundle's own class loader.
        assertTrue(hello.getRecord().getActivator().getClass().getClassLoader() instanceof BundleClassLoader);
        hello.stop();
        assertNull(system.getServiceReference(String.class.getName()));
        hello.update(new FileInputStream(bundleFile("hello-1.1.jar")));
        assertEquals("1.1.0", hello.getVersion());
        // Start level 4 is stored on the record and must survive the restart below.
        hello.getRecord().setStartLevel(4);
        hello.start();
        // Trace: install gives INSTALLED 1; start gives STARTING 128 (sync only), then STARTED 2;
        // stop gives STOPPING 256 (sync only), then STOPPED 4; update gives UPDATED 8; the second
        // start repeats 128 and 2. The synchronous listener hears each event before the
        // asynchronous one.
        assertEquals(Arrays.asList("sync 1", "async 1", "sync 128", "sync 2", "async 2", "sync 256", "sync 4",
                "async 4", "sync 8", "async 8", "sync 128", "sync 2", "async 2"), events);

        // After shutdown, a fresh start must restore the bundle from the store, still ACTIVE, with
        // its updated version and start level.
        framework.shutdown();
        start();
        BundleImpl restored = (BundleImpl) system.getBundle(hello.getBundleId());
        assertEquals(Bundle.ACTIVE, restored.getState());
        assertEquals("1.1.0", restored.getVersion());
        assertEquals(4, restored.getRecord().readStartLevel(0));
        final List<String> uninstalled = new ArrayList<String>();
        // Headers are read inside the listener, so they must still answer while the bundle is
        // being uninstalled.
        system.addBundleListener(event -> uninstalled.add(event.getType() + " " + event.getBundle().getSymbolicName()
                + " " + event.getBundle().getHeaders().get("Bundle-Version")));
        restored.uninstall();
        // Uninstalling an active bundle first stops it (STOPPED 4), then reports UNINSTALLED 16.
        assertEquals(Arrays.asList("4 hello 1.1.0", "16 hello 1.1.0"), uninstalled);
        framework.shutdown();
        start();
        assertNull(system.getBundle(hello.getBundleId()));
        // The uninstall also survives a restart, leaving only the system bundle.
        assertEquals(1, system.getBundles().length);
    }

    @Test
    public void registersFindsAndReleasesServices() throws Exception {
        start();
        // Four services under one class name, with rankings 1, 5, 5 and none.
        ServiceRegistration one = system.registerService("svc", "one", properties("service.ranking", 1));
        ServiceRegistration two = system.registerService("svc", "two", properties("service.ranking", 5));
        system.registerService("svc", "three", properties("service.ranking", 5));
        system.registerService("svc", "four", null);
        // The highest ranking wins; on the tie between two and three, the earlier registration
        // (lower service id) is returned, as OSGi ranking requires.
        assertEquals("two", system.getService(system.getServiceReference("svc")));
        // Only "one" matches: two and three are ranked 5, and four has no service.ranking, so a
        // comparison cannot match it.
        assertEquals(1, system.getServiceReferences("svc", "(service.ranking<=1)").length);
        // No match gives null, not an empty array.
        assertNull(system.getServiceReferences("svc", "(service.ranking>=9)"));
        try {
            // An unterminated filter string must throw InvalidSyntaxException.
            system.getServiceReferences("svc", "(service.ranking>=");
            fail();
        } catch (InvalidSyntaxException expected) {
        }

        ServiceReference ref = one.getReference();
        assertEquals("one", system.getService(ref));
        // A second getService raises this bundle's use count to two, so two ungets return true and
        // the third returns false.
        system.getService(ref);
        // The system bundle is listed once, although it got the service twice.
        assertArrayEquals(new Bundle[]{system.getBundle()}, ref.getUsingBundles());
        assertTrue(system.ungetService(ref));
        assertTrue(system.ungetService(ref));
        assertFalse(system.ungetService(ref));

        final List<String> heard = new ArrayList<String>();
        // The filter says COLOR while the services set color, so attribute names must match
        // regardless of case.
        system.addServiceListener(event -> heard.add(event.getType() + " " + event.getServiceReference().getProperty("color")),
                "(&(objectClass=svc)(COLOR=r*))");
        ServiceRegistration red = system.registerService("svc", "five", properties("color", "red"));
        ServiceReference redRef = red.getReference();
        // Blue does not match r*, so nothing is heard for six.
        system.registerService("svc", "six", properties("color", "blue"));
        red.setProperties(properties("color", "rose"));
        // two goes from no color to blue and matches neither before nor after, so nothing is
        // heard.
        two.setProperties(properties("color", "blue"));
        red.unregister();
        // REGISTERED, MODIFIED and UNREGISTERING for the red service only, each with the color the
        // event carried.
        assertEquals(Arrays.asList(ServiceEvent.REGISTERED + " red", ServiceEvent.MODIFIED + " rose",
                ServiceEvent.UNREGISTERING + " rose"), heard);
        // Once the service is unregistered, its old reference yields null.
        assertNull(system.getService(redRef));
    }

    @Test
    public void autoInstallsAndAutoStartsTheBundlesThePropertiesName() {
        // autoInstall entries are only installed, while autoStart entries are installed and also
        // started.
        autoInstall = new String[]{bundleFile("exporter.jar")};
        autoStart = new String[]{bundleFile("hello.jar")};
        start();
        BundleImpl exporter = oscar().findBundle("exporter");
        BundleImpl hello = oscar().findBundle("hello");
        assertEquals(Bundle.INSTALLED, exporter.getState());
        assertEquals(Bundle.ACTIVE, hello.getState());
    }

    @Test
    public void anErrorNoCodeCatchesInAnyThreadIsShownAsAToast() throws Exception {
        start();
        // The exception is thrown in a plain thread and nothing catches it, so it reaches whatever
        // handler the framework set up.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("a plug-in broke");
            }
        });
        thread.start();
        thread.join();
        // The toast may appear after join returns, so this polls up to 100 times at 50 ms, five
        // seconds at most.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("a plug-in broke"));
    }

    @Test
    public void filtersParseAndMatchAsLdapFilters() throws Exception {
        start();
        Hashtable<String, Object> props = properties("name", "Synebex Framework");
        props.put("port", 8080);
        props.put("tags", new String[]{"osgi", "android"});
        // Each must match: prefix wildcard, approximate match ignoring case and spaces, presence
        // with an upper-case key, numeric comparisons on an Integer, an array that matches when
        // any element does, and nested or, not and and.
        String[] matching = {"(name=Synebex*)", "(name~=synebexframework)", "(NAME=*)", "(port>=80)",
                "(port<=8080)", "(tags=android)", "(|(port=1)(!(tags=ios)))", "(&(port=8080)(name=* Framework))"};
        for (String filter : matching) {
            assertTrue(filter, system.createFilter(filter).match(props));
        }
        // Each must fail: a pattern that must end in Frame, a bound above 8080, an absent key, and
        // an and with one false term.
        String[] failing = {"(name=*Frame)", "(port>=9000)", "(missing=*)", "(&(port=8080)(port=1))"};
        for (String filter : failing) {
            assertFalse(filter, system.createFilter(filter).match(props));
        }
        Hashtable<String, Object> escaped = properties("text", "a*(b)");
        // Backslash escapes make *, ( and ) literal characters in the value.
        assertTrue(system.createFilter("(text=a\\*\\(b\\))").match(escaped));
        // matchCase compares keys case-sensitively, so TEXT does not find text.
        assertFalse(system.createFilter("(TEXT=a\\*\\(b\\))").matchCase(escaped));
        // Syntax errors: no parentheses, an unclosed filter, an empty and, the unsupported <
        // operator, and an extra closing parenthesis.
        for (String bad : new String[]{"name=x", "(name=x", "(&)", "(a<1)", "(a=1))"}) {
            try {
                system.createFilter(bad);
                fail(bad);
            } catch (Exception expected) {
                assertTrue(bad, expected instanceof InvalidSyntaxException);
            }
        }
        try {
            system.createFilter("(&(a=1)\n(b=2)");
            fail();
        } catch (InvalidSyntaxException e) {
            assertEquals("Missing ')' at line 2", e.getMessage());
        }
    }

    /**
     * Builds a one-entry Hashtable for service properties and filter matching.
     */
    private static Hashtable<String, Object> properties(String key, Object value) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(key, value);
        return props;
    }
}
