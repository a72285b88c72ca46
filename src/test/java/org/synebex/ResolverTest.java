/*
 * Tests of package wiring between bundles: where an importer's classes and resources come from,
 * how one exporter is chosen among several, and what uninstall, update and failed resolves do to
 * existing wires. Bundles come from test jars installed through HostTestCase. greetingOf starts a
 * bundle and takes its first registered service as a Class; definer maps that class back to the
 * bundle that defined it. Assertions on wires use ModuleResolver.getExporter on a bundle's current
 * revision, which returns null when the package is not wired.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.osgi.framework.BundleException;

public class ResolverTest extends HostTestCase {

    /**
     * Starting the bundle is what makes it register its service; the cast assumes that each test
     * jar registers a Class as its first service.
     */
    private Class<?> greetingOf(BundleImpl bundle) throws BundleException {
        bundle.start();
        return (Class<?>) system.getService(bundle.getRegisteredServices()[0]);
    }

    /**
     * Goes from a class to its defining bundle: the loader's BundleInfo gives the module id,
     * parseBundleId turns that into a bundle id, and the framework looks the bundle up.
     */
    private static BundleImpl definer(Class<?> cls) {
        BundleInfo info = ((BundleClassLoader) cls.getClassLoader()).getBundleInfo();
        return (BundleImpl) PluginManager.getInstance(null).oscar.getBundle(BundleRecord.parseBundleId(info.getModule().getId()));
    }

    /**
     * Returns only the first line; each resource checked here holds a single line.
     */
    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.nextLine();
        }
    }

    @Test
    public void anImportedPackageComesFromItsExporterAndGoesWithIt() throws Exception {
        start();
        BundleImpl exporter = install("exporter.jar");
        BundleImpl importer = install("importer.jar");
        Class<?> greeting = greetingOf(importer);
        assertSame(exporter, definer(greeting));
        BundleRevision revision = importer.getRecord().getCurrentRevision();
        // The importer's revision is wired for lib.a to the exporter's current revision.
        assertSame(exporter.getRecord().getCurrentRevision(), ModuleResolver.getExporter(revision, "lib.a"));

        // Uninstalling the exporter removes the wire and leaves the importer's revision invalid.
        exporter.uninstall();
        assertNull(ModuleResolver.getExporter(revision, "lib.a"));
        assertFalse(ModuleResolver.isValid(revision));

        // importer-floor.jar imports lib.a, which no installed bundle now exports, so start must
        // fail with a message ending in that package name.
        BundleImpl floor = install("importer-floor.jar");
        try {
            floor.start();
            fail();
        } catch (BundleException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(": lib.a"));
        }
        // Finding no wire for org.osgi.framework either shows that wires made before the failure
        // were undone.
        assertNull("a failed resolve rolls its wires back",
                ModuleResolver.getExporter(floor.getRecord().getCurrentRevision(), "org.osgi.framework"));
    }

    @Test
    public void aPassThatFailsUncheckedLeavesTheNextPassWhole() throws Exception {
        start();
        install("exporter.jar");
        BundleImpl importer = install("importer.jar");
        // Replaces the resolver hook by reflection with one that throws an unchecked exception on
        // every call; the start must then surface as a BundleException.
        Object resolver = ReflectUtil.getFieldValue(Framework.class.getName(), oscar(), "resolver");
        Object hook = ((ModuleResolver) resolver).getResolverHook();
        ReflectUtil.setFieldValue(ModuleResolver.class.getName(), "m_resolverHook", resolver,
                (ResolverHook) (requestor, key, value, candidates, policy) -> {
                    throw new IllegalStateException("hook");
                });
        try {
            importer.start();
            fail();
        } catch (BundleException expected) {
        }
        // Once the original hook is restored, the same importer must resolve and start, so the
        // failed pass left no partial state behind.
        ReflectUtil.setFieldValue(ModuleResolver.class.getName(), "m_resolverHook", resolver, hook);
        assertEquals("lib.a.Greeting", greetingOf(importer).getName());
    }

    @Test
    public void theHighestVersionThenTheLowestBundleIdExportsAPackage() throws Exception {
        start();
        // A byte-for-byte copy of exporter.jar, installed from a temp path, adds a second exporter
        // of the same version with a higher bundle id than first.
        File copy = File.createTempFile("exporter", ".jar");
        Files.copy(new File(bundleFile("exporter.jar")).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        BundleImpl first = install("exporter.jar");
        oscar().installBundle(copy.getPath(), null, false, false);
        // exporter2.jar is taken to export lib.a at a higher version, so it wins over both older
        // exporters despite having the highest bundle id.
        BundleImpl highest = install("exporter2.jar");
        assertSame(highest, definer(greetingOf(install("importer.jar"))));

        // Updating the winner to the old jar leaves three exporters at one version. The importer
        // loses its wire, and after a restart the lowest bundle id, first, is chosen.
        highest.update(new FileInputStream(bundleFile("exporter.jar")));
        BundleImpl importer = (BundleImpl) oscar().findBundle("importer");
        assertNull("an update unwires the importers", ModuleResolver.getExporter(importer.getRecord().getCurrentRevision(), "lib.a"));
        importer.stop();
        importer.start();
        assertSame(first.getRecord().getCurrentRevision(),
                ModuleResolver.getExporter(importer.getRecord().getCurrentRevision(), "lib.a"));
    }

    @Test
    public void dynamicImportsResolveWhenTheClassIsFirstLoaded() throws Exception {
        start();
        BundleImpl exporter = install("exporter.jar");
        // Three jars that import lib.a dynamically, by wildcard, by prefix and by exact name, must
        // each get the greeting from exporter.jar.
        for (String name : new String[]{"dynamic-all.jar", "dynamic-prefix.jar", "dynamic-exact.jar"}) {
            assertSame(name, exporter, definer(greetingOf(install(name))));
        }
        try {
            // This bundle's dynamic import pattern does not match lib.a, so start throws.
            install("dynamic-near.jar").start();
            fail("li.* is no prefix of lib.a");
        } catch (BundleException expected) {
        }
    }

    @Test
    public void propagatedPackagesMustComeFromOneExporter() throws Exception {
        start();
        install("uses-q.jar");
        install("uses-x.jar");
        install("uses-y.jar");
        try {
            // uses-b.jar would see package q through two different exporters; the resolver
            // refuses, and its ResolutionException names q as the key.
            install("uses-b.jar").start();
            fail();
        } catch (BundleException e) {
            assertEquals("q", ((ResolutionException) e.getCause()).getKey());
        }
    }

    @Test
    public void bundleUrlsReadEntriesAndImportedResourcesComeFromTheExporter() throws Exception {
        start();
        BundleImpl hello = install("hello.jar");
        // getEntry reads from the bundle's own archive and returns a bundle: URL; a missing entry
        // gives null, and getResource reaches the same content.
        URL entry = hello.getEntry("hello/data.txt");
        assertEquals("bundle", entry.getProtocol());
        assertEquals("hello entry", read(entry));
        assertEquals("hello entry", read(hello.getResource("hello/data.txt")));
        assertNull(hello.getEntry("hello/missing.txt"));

        BundleImpl exporter = install("exporter.jar");
        BundleImpl importer = install("importer.jar");
        // A resource in an imported package is served by the exporter: the URL host is the
        // exporter revision's id, and getResources returns that one URL only.
        URL resource = importer.getResource("lib/a/greeting.txt");
        assertEquals(exporter.getRecord().getCurrentRevision().getId(), resource.getHost());
        assertEquals("greeting resource", read(resource));
        assertEquals(Collections.singletonList(resource), Collections.list(importer.getResources("lib/a/greeting.txt")));

        // After the update to hello-1.1.jar, findLibrary on the new revision's content loader
        // returns a file path for the native library named hello.
        hello.update(new FileInputStream(bundleFile("hello-1.1.jar")));
        String library = hello.getRecord().getCurrentRevision().getContentLoader().findLibrary("hello");
        assertEquals("native hello", new String(Files.readAllBytes(new File(library).toPath()), "UTF-8").trim());
    }
}
