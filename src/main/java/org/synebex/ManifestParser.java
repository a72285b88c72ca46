/*
 * Turns an APK's manifest into a ManifestInfo. readManifestFile takes the manifest entry from the
 * zip, has BinaryXmlDecoder produce XML text and passes it to parseManifest, which walks it with a
 * pull parser and hands each manifest, application, activity, service and receiver start tag to a
 * reader. The component readers consume the parser up to their element's end tag, so the outer
 * loop resumes after it. The android namespace and package name come from the manifest root, so
 * they are set before any component name is resolved.
 */
package org.synebex;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ManifestParser {

    /**
     * Expands a component name against the package: with package com.x, .Main gives com.x.Main,
     * a.b.C stays as it is, Main gives com.x.Main, and null stays null.
     */
    private static String resolveName(String name, String packageName) {
        String cls = null;
        if (name != null) {
            if (name.startsWith(".")) {
                cls = packageName + name;
            } else if (name.contains(".")) {
                cls = name;
            } else {
                cls = packageName + '.' + name;
            }
        }
        return cls;
    }

    public static void readManifestFile(Context context, String apkPath,
                                        ManifestInfo manifestInfo) {
        // Read the file manifest
        ZipFile zipFile = null;
        // The zip is closed in the finally block before parsing, so it is released even when
        // decoding fails.
        try {
            zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);

            String manifestXmlText;
            try {
                manifestXmlText = BinaryXmlDecoder.decode(zipFile, zipFile.getEntry("AndroidManifest.xml"));
            } finally {
                zipFile.close();
            }
            ManifestParser.parseManifest(manifestInfo, manifestXmlText);
        } catch (Throwable e) {
            // Any failure, checked or not, leaves as the original throwable; putting throw before
            // the call lets the compiler treat this path as ending.
            throw ManifestParser.<RuntimeException>sneakyThrow(e);
        }
    }

    public static void parseManifest(ManifestInfo manifestInfo, String manifestXml)
            throws IOException, XmlPullParserException {
        // Namespace awareness lets attributes be looked up by the android namespace URI.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(manifestXml));
        String namespace = null;
        int event = parser.getEventType();
        // A do-while, so the first event is handled too; the loop stops at END_DOCUMENT.
        do {
            switch (event) {
                case XmlPullParser.START_TAG:
                    // The URI bound to the android prefix is taken from the root tag; namespace
                    // stays null until a manifest tag is seen.
                    if(parser.getName().equals("manifest")){
                        namespace = parser.getNamespace("android");
                        readManifestAttrs(manifestInfo,namespace,parser);
                    }else if ("activity".equals(parser.getName())) {
                        readActivity(manifestInfo, namespace, parser);
                    } else if ("receiver".equals(parser.getName())) {
                        readReceiver(manifestInfo, namespace, parser);
                    } else if ("service".equals(parser.getName())) {
                        readService(manifestInfo, namespace, parser);
                    } else if ("application".equals(parser.getName())) {
                        readApplication(manifestInfo, namespace, parser);
                    }
                    break;
            }

            // After a component reader returns, the parser sits on that component's end tag, so
            // this moves past it.
            event = parser.next();
        } while (event != XmlPullParser.END_DOCUMENT);
    }

    private static void readManifestAttrs(ManifestInfo manifestInfo, String namespace,
                                          XmlPullParser parser) throws XmlPullParserException {

        int event = parser.getEventType();
        String xmlns = parser.getNamespace();
        // package is unprefixed, so it is read with the manifest element's own namespace, while
        // the version attributes use the android namespace.
        String packageName = parser.getAttributeValue(xmlns, "package");
        String versionName =  parser.getAttributeValue(namespace, "versionName");
        String versionCode =  parser.getAttributeValue(namespace, "versionCode");

        manifestInfo.setPackageName(packageName);
        manifestInfo.setVersionName(versionName);
        manifestInfo.setVersionCode(versionCode);
    }

    //获取application标签的名字和icon和label
    private static void readApplication(ManifestInfo manifestInfo,
                                        String namespace, XmlPullParser parser) throws XmlPullParserException {

        int event = parser.getEventType();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        String allowBackup = parser.getAttributeValue(namespace, "allowBackup");
        String icon = parser.getAttributeValue(namespace, "icon");
        String label = parser.getAttributeValue(namespace, "label");
        String name = parser.getAttributeValue(namespace, "name");
        String theme = parser.getAttributeValue(namespace, "theme");
        String des = parser.getAttributeValue(namespace, "description");

        applicationInfo.name = name;

        // A non-numeric icon sets icon to 0; a null or empty one leaves the field untouched.
        if(icon!=null && !icon.equals("")){
            try{
            applicationInfo.icon = Integer.parseInt(icon);
            }catch(NumberFormatException e) {
                applicationInfo.icon = 0;
            }
        }

        // A numeric label such as 2131165184 becomes labelRes; any other text, such as My App, is
        // kept literally in nonLocalizedLabel.
        if(label!=null){
            try{
                applicationInfo.labelRes = Integer.parseInt(label);
            }catch(NumberFormatException e) {
                //出现exception说明label可能是字符串
                applicationInfo.nonLocalizedLabel = label;            }
        }

        // The name attribute goes into both name and className without being resolved against the
        // package.
        applicationInfo.className = name;

        manifestInfo.setApplicationInfo(applicationInfo);
    }

    /**
     * Builds one ResolveInfo for the activity at the current start tag, with its resolved name and
     * package. The loop begins on the activity tag itself, collects action and category names from
     * nested tags, and stops once the parser reaches a tag named activity again, normally its end
     * tag; all intent-filters of the activity merge into one IntentFilter created at the first.
     */
    static private void readActivity(ManifestInfo manifestInfo,
                                     String namespace, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int event = parser.getEventType();
        String activityName = parser.getAttributeValue(namespace, "name");
        String packageName = manifestInfo.getPackageName();
        activityName = resolveName(activityName, packageName);
        ResolveInfo info = new ResolveInfo();
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.name = activityName;
        activityInfo.packageName = packageName;
        info.activityInfo = activityInfo;
        do {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("intent-filter".equals(name)) {
                        if (info.filter == null) {
                            info.filter = new IntentFilter();
                        }
                    } else if ("action".equals(name)) {
                        String action = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addAction(action);
                    } else if ("category".equals(name)) {
                        String category = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addCategory(category);
                    } else if ("data".equals(name)) {
                    }
                    break;
            }
            event = parser.next();
        } while (!"activity".equals(parser.getName()));
        manifestInfo.addInfo(info);
    }

    /**
     * Same walk as readActivity, but the entry carries a ServiceInfo in serviceInfo, stops at the
     * service end tag and goes to the service list.
     */
    static private void readService(ManifestInfo manifestInfo,
                                    String namespace, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int event = parser.getEventType();
        String activityName = parser.getAttributeValue(namespace, "name");
        String packageName = manifestInfo.getPackageName();
        activityName = resolveName(activityName, packageName);
        ResolveInfo info = new ResolveInfo();
        ServiceInfo activityInfo = new ServiceInfo();
        activityInfo.name = activityName;
        activityInfo.packageName = packageName;
        info.serviceInfo = activityInfo;
        do {
            switch (event) {
                case XmlPullParser.START_TAG:

                    String name = parser.getName();
                    if ("intent-filter".equals(name)) {
                        if (info.filter == null) {
                            info.filter = new IntentFilter();
                        }
                    } else if ("action".equals(name)) {
                        String action = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addAction(action);
                    } else if ("category".equals(name)) {
                        String category = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addCategory(category);
                    } else if ("data".equals(name)) {
                    }
                    break;
            }
            event = parser.next();
        } while (!"service".equals(parser.getName()));
        manifestInfo.addService(info);
    }

    /**
     * Same walk as readActivity; receivers carry an ActivityInfo like activities but are stored
     * through addReceiver, so they never count as launcher entries.
     */
    static private void readReceiver(ManifestInfo manifestInfo,
                                     String namespace, XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int intValue = parser.getEventType();
        String attrValue = parser.getAttributeValue(namespace, "name");
        String packageName = manifestInfo.getPackageName();
        attrValue = resolveName(attrValue, packageName);
        ResolveInfo info = new ResolveInfo();
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.name = attrValue;
        activityInfo.packageName = packageName;
        info.activityInfo = activityInfo;
        do {
            switch (intValue) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("intent-filter".equals(tagName)) {
                        if (info.filter == null) {
                            info.filter = new IntentFilter();
                        }
                    } else if ("action".equals(tagName)) {
                        String attrName = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addAction(attrName);
                    } else if ("category".equals(tagName)) {
                        String categoryName = parser.getAttributeValue(namespace,
                                "name");
                        info.filter.addCategory(categoryName);
                    } else if ("data".equals(tagName)) {
                    }
                    break;
            }
            intValue = parser.next();
        } while (!"receiver".equals(parser.getName()));
        manifestInfo.addReceiver(info);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is.
        throw (T) thrown;
    }

}
