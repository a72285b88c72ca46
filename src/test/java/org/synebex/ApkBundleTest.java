/*
 * Tests installing an APK as a bundle and the parsers behind that. Installs go through the
 * BundleControl service of a started framework, and each test collects the install callback's
 * result codes in a list. Other tests drive XmlDocument, BinaryXmlDecoder and ManifestParser
 * directly, on the plugin.apk file or on inline XML. The lookup-service test checks that a
 * bundle's classes can be found by name only while the bundle is installed.
 */
package org.synebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apkplug.Bundle.BundleControl;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ApkBundleTest extends HostTestCase {

    /**
     * Installs plugin.apk and appends each code the install callback reports to the given list;
     * the remaining arguments are 1, true, false, false in every call here.
     */
    private Bundle installApk(List<Integer> codes) {
        return service(BundleControl.class).installAPK(system, bundleFile("plugin.apk"),
                (code, bundle) -> codes.add(code), 1, true, false, false);
    }

    @Test
    public void installsAnApkWithItsManifestResourcesAndActivator() throws Exception {
        start();
        List<Integer> codes = new ArrayList<Integer>();
        BundleImpl apk = (BundleImpl) installApk(codes);
        assertSame(apk, installApk(codes));
        // The first install reports 4 and the repeat reports 1 while returning the same bundle
        // object, so installing the same APK twice makes no second bundle.
        assertEquals(Arrays.asList(4, 1), codes);
        assertEquals("plugin.app", apk.getSymbolicName());
        assertEquals("1.0", apk.getVersion());
        assertEquals("Plugin", apk.getRecord().getName());
        assertEquals("plugin.app", apk.getPackageInfo().packageName);
        assertEquals("plugin.app.MainActivity", apk.getRecord().getManifest().getLauncherInfo().activityInfo.name);
        Resources resources = apk.getRecord().getResources();
        // Looks the string up by name in the plug-in's package, which shows that the record's
        // Resources read the APK's own resource table.
        assertEquals("Hello from the plug-in", resources.getString(resources.getIdentifier("hello", "string", "plugin.app")));
        apk.start();
        // Starting the APK runs its activator, whose first step publishes a List service; finding
        // that reference shows the activator was loaded from the APK.
        assertNotNull(system.getServiceReference(List.class.getName()));
    }

    @Test
    public void withoutApkSupportAnApkTakesTheJarPath() {
        properties.setProperty("supportApk", "false");
        start();
        List<Integer> codes = new ArrayList<Integer>();
        // With APK support turned off, the install returns no bundle and the callback reports a
        // single 0.
        assertNull(installApk(codes));
        assertEquals(Arrays.asList(0), codes);
    }

    @Test
    public void lookupServicesFindABundlesComponentsUntilItIsUninstalled() throws Exception {
        start();
        Bundle apk = installApk(new ArrayList<Integer>());
        ClassLookupService activities = service(ClassLookupService.class);
        ServiceClassLookupService services = service(ServiceClassLookupService.class);
        String id = Long.toString(apk.getBundleId());
        // Lookup by fully qualified name needs no bundle id; the id-based call must return the
        // identical Class object, so both paths share one class loader.
        Class<?> activity = activities.loadClassByPackage("plugin.app.MainActivity");
        assertSame(activity, activities.loadImportedClass(id, "plugin.app.MainActivity"));
        assertTrue(activity.getClassLoader() instanceof BundleClassLoader);
        assertEquals("plugin.app.EchoService", services.loadServiceClass(id, "plugin.app.EchoService").getName());
        // Receivers are resolved through the same name lookup as services.
        assertEquals("plugin.app.PingReceiver", services.loadServiceClassByName("plugin.app.PingReceiver").getName());
        // Id 0 is the system bundle, which does not own EchoService, so the answer is null rather
        // than the plug-in's class.
        assertNull(services.loadServiceClass("0", "plugin.app.EchoService"));
        apk.uninstall();
        // After uninstall, both name-only lookups return null, so the lookup services must forget
        // a bundle's classes once it is gone.
        assertNull(activities.loadClassByPackage("plugin.app.MainActivity"));
        assertNull(services.loadServiceClassByName("plugin.app.EchoService"));
    }

    @Test
    public void aPluginFeaturesDocumentGivesItsTagsAttributes() {
        XmlDocument document = new XmlDocument("<plugin-features name=\"demo\" version=\"1.0\">"
                + "<description text=\"A demo\" author=\"me\"/>"
                + "<Export><Export-Package name=\"lib.a\" version=\"1.2\"/></Export></plugin-features>");
        XmlNode root = document.getRootNode();
        // The expected strings require each tag's attributes to keep the order in which they
        // appear in the document.
        assertEquals("{name=demo, version=1.0}", root.attributes.toString());
        // Description and Export-Package attributes are reached through parser fields on the root
        // node; Export-Package is found even though it is nested inside Export.
        assertEquals("{text=A demo, author=me}", root.descriptionParser.attributes.toString());
        assertEquals("{name=lib.a, version=1.2}", root.exportParser.attributes.toString());
    }

    @Test
    public void binaryXmlDecodesEachValueTypeAndNamespace() throws Exception {
        try (ZipFile apk = new ZipFile(bundleFile("plugin.apk"))) {
            // Decodes a compiled XML resource straight from its zip entry back into text.
            String xml = BinaryXmlDecoder.decode(apk, apk.getEntry("res/xml/types.xml"));
            // Expected fragments: a namespace is declared on the element that first uses it, an
            // ampersand is escaped, a resource reference comes out as a decimal number and an
            // integer keeps its plain value.
            for (String expected : new String[]{"<types xmlns:android=\"http://schemas.android.com/apk/res/android\"",
                    "android:tag=\"a &amp; b\"", "android:text=\"2130968577\"", "android:maxLines=\"3\"",
                    "<inner xmlns:app=\"http://example.org/app\" app:size=\"one\">text</inner></types>"}) {
                assertTrue(expected, xml.contains(expected));
            }
            byte[] binary = new ModuleWire(new File(bundleFile("plugin.apk"))).getBytes("AndroidManifest.xml");
            // A 16-byte buffer makes reads return fewer bytes than requested, so the decoder must
            // keep reading until each value is complete.
            assertTrue("a stream that skips short", BinaryXmlDecoder.decode(new IntStreamReader(
                    new BufferedInputStream(new ByteArrayInputStream(binary), 16), false)).contains("package=\"plugin.app\""));
            try {
                // Only half of the manifest bytes must end in EOFException rather than a partial
                // document or some other error.
                BinaryXmlDecoder.decode(new IntStreamReader(new ByteArrayInputStream(binary, 0, binary.length / 2), false));
                fail();
            } catch (EOFException expected) {
            }
        }
    }

    @Test
    public void manifestNamesResolveAgainstThePackage() throws Exception {
        ManifestInfo info = new ManifestInfo();
        // Three name forms: a leading dot and a bare name are both prefixed with the package,
        // while a name that already has a package part is kept as written.
        ManifestParser.parseManifest(info, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"p.q\" android:versionName=\"2.0\"><application>"
                + "<activity android:name=\".A\"/><activity android:name=\"B\"/><activity android:name=\"x.y.C\"/>"
                + "<service android:name=\".S\"/><receiver android:name=\"R\"/></application></manifest>");
        List<String> names = new ArrayList<String>();
        for (ResolveInfo activity : info.getAllInfos()) {
            names.add(activity.activityInfo.name);
        }
        assertEquals(Arrays.asList("p.q.A", "p.q.B", "x.y.C"), names);
        assertEquals("p.q.S", info.getServices().get(0).serviceInfo.name);
        assertEquals("p.q.R", info.getReceivers().get(0).activityInfo.name);
        assertEquals("2.0", info.getVersionName());
        // No activity declares a launcher intent filter, so there is no launcher info.
        assertNull(info.getLauncherInfo());
    }
}
