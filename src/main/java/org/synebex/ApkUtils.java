/*
 * Reads package metadata and builds resources for APK files that are not installed, using
 * reflection into Android's hidden PackageParser and AssetManager internals. Package information
 * comes first from PackageManager.getPackageArchiveInfo. When that yields nothing, it comes from a
 * reflective parse whose generatePackageInfo call is chosen by its parameter count. Plugin loading
 * parses the APK, rewrites its ApplicationInfo to the host's package name and data directory, and
 * fills a new AssetManager with the plugin path, optionally preceded by the active theme bundle's
 * data file. loadPluginWithResources builds on loadPlugin by wrapping that AssetManager in a
 * Resources object, and each reflective step tries several member signatures in turn before giving
 * up with null.
 */
package org.synebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

@SuppressLint("NewApi")
public class ApkUtils {


    /**
     * 通过PackageManager读取APK文件的包信息，失败时返回null。
     */
    public static PackageInfo getArchivePackageInfo(Context context, String path, int flag) {
        PackageInfo pinfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            // Returns null both when PackageManager cannot parse the archive and when the call
            // throws; a thrown exception is only logged through DebugLog.error, so callers see a
            // single null case.
            pinfo = pm.getPackageArchiveInfo(path, flag);
        } catch (Exception ex) {
            DebugLog.error(ApkUtils.class, ex.toString());
        }
        return pinfo;
    }


    /**
     * 通过反射解析插件APK，并为其创建包含插件路径的AssetManager。
     */
    public static ResourceHolder loadPlugin(Context context, DisplayMetrics metrics, String location, String packageName) {
        try {
            DebugLog.debug(ApkUtils.class, location);
            File file = new File(location);
            // Both checks fail fast with null; the extension test lowercases the path, so "a.APK"
            // passes, but a file without the .apk suffix is rejected even if it is a valid
            // package.
            if (!file.exists()) {
                System.err.println("file path is not correct");
                return null;
            }
            if (!location.toLowerCase().endsWith(".apk")) {
                System.err.println("file path is not correct");
                return null;
            }

            ResourceHolder holder = new ResourceHolder();
            // The class name is taken from the host's own asset manager at runtime, so the new
            // instance has the same concrete class as the context's, which may be a subclass of
            // AssetManager.
            String assetsClassName = context.getAssets().getClass().getCanonicalName();

            Class<?> PackageParser = Class.forName("android.content.pm.PackageParser");

            Class<?>[] constructorParams = new Class[1];
            constructorParams[0] = String.class;

            Object packageParser = null;
            // PackageParser's constructor differs between platform versions: the form taking the
            // archive path is tried first, and the no-argument form is used only when that
            // constructor does not exist.
            try {
                Constructor constructor = PackageParser.getConstructor(constructorParams);
                packageParser = constructor.newInstance(location);
            } catch (NoSuchMethodException e) {
                Constructor constructor = PackageParser.getConstructor();
                packageParser = constructor.newInstance();
            }

            Class<?>[] parsePackageParams = new Class[4];
            parsePackageParams[0] = File.class;
            parsePackageParams[1] = String.class;
            parsePackageParams[2] = DisplayMetrics.class;
            parsePackageParams[3] = int.class;
            Object packageWithMetaData = null;
            // parsePackage is looked up in the four-argument form (file, path, metrics, flags) and
            // falls back to the two-argument form (file, flags), both called with flags 0.
            try {
                Method parsePackageMethod = PackageParser.getDeclaredMethod("parsePackage", parsePackageParams);
                Object[] parsePackageValues = new Object[4];
                parsePackageValues[0] = new File(location);
                parsePackageValues[1] = location;
                parsePackageValues[2] = metrics;
                parsePackageValues[3] = 0;
                packageWithMetaData = parsePackageMethod.invoke(packageParser, parsePackageValues);
            } catch (NoSuchMethodException e) {
                Method parsePackageMethod = PackageParser.getDeclaredMethod("parsePackage", new Class[]{File.class, int.class});
                Object[] parsePackageValues = new Object[2];
                parsePackageValues[0] = new File(location);
                parsePackageValues[1] = 0;
                packageWithMetaData = parsePackageMethod.invoke(packageParser, parsePackageValues);
            }

            if (packageWithMetaData == null) {
                return null;
            }
            // A parsed package without an applicationInfo field throws NoSuchFieldException, which
            // the outer catch turns into a null result.
            Field applicationInfoField = packageWithMetaData.getClass().getDeclaredField("applicationInfo");
            if (applicationInfoField.get(packageWithMetaData) == null) {
                return null;
            }
            ApplicationInfo app = (ApplicationInfo) applicationInfoField.get(packageWithMetaData);
            // Overwriting dataDir and packageName makes the plugin's ApplicationInfo report the
            // host application's data directory and package name instead of the plugin's own.
            app.dataDir = context.getApplicationInfo().dataDir;
            app.packageName = context.getApplicationInfo().packageName;
            holder.applicationInfo = app;
            Class<?> assetManagerClass = Class.forName(assetsClassName);
            // newInstance needs an accessible no-argument constructor on that class; if there is
            // none, the outer catch returns null.
            Object assetManager = assetManagerClass.newInstance();

            // Four attempts follow, each nested in the previous one's catch: declared
            // addAssetPath(String), public addAssetPath(String), declared addAssetPaths(String[]),
            // public addAssetPaths(String[]). The first attempt that completes returns the holder.
            // If all four throw, only the last exception is printed and the method returns null.
            // The same assetManager instance is reused across attempts.
            try {
                Method assetPathAdder = assetManagerClass.getDeclaredMethod(
                        "addAssetPath", new Class[]{String.class});
                Object[] objs = new Object[1];


                // When the app state is enabled and a theme bundle is active, that bundle's data
                // file is added before the plugin path, except when packageName equals the current
                // bundle's location, so a bundle is not layered onto itself.
                if (AppState.getInstance().isEnabled() && PluginManager.getInstance(null).isThemeBundleActive()) {
                    String dataPath = PluginManager.getInstance(null)
                            .getCurrentBundle().getDataFile().getPath();
                    if (dataPath != null && !packageName
                            .equals(PluginManager.getInstance(null)
                                    .getCurrentBundle().getLocation())) {
                        objs[0] = dataPath;
                        assetPathAdder.invoke(assetManager, objs);
                    }
                }
                // The plugin APK's own path is always added last, whether or not a theme path was
                // added before it.
                objs[0] = location;
                assetPathAdder.invoke(assetManager, objs);
                holder.assetManager = (AssetManager) assetManager;
                return holder;
            } catch (Exception e) {
                try {
                    // Same steps, but resolved with getMethod, which finds public methods
                    // including inherited ones, whereas getDeclaredMethod sees only members
                    // declared on the concrete class.
                    Method assetPathAdder = assetManagerClass.getMethod(
                            "addAssetPath", new Class[]{String.class});
                    Object[] objs = new Object[1];
                    if (AppState.getInstance().isEnabled() && PluginManager
                            .getInstance(null).isThemeBundleActive()) {
                        String dataPath = PluginManager.getInstance(null)
                                .getCurrentBundle().getDataFile().getPath();
                        if (dataPath != null && !packageName
                                .equals(PluginManager.getInstance(null)
                                        .getCurrentBundle().getLocation())) {
                            objs[0] = dataPath;
                            assetPathAdder.invoke(assetManager, objs);
                        }
                    }
                    objs[0] = location;
                    assetPathAdder.invoke(assetManager, objs);
                    holder.assetManager = (AssetManager) assetManager;
                    return holder;
                } catch (Exception ex) {
                    try {
// 参数是个数组
                        Method assetPathAdder = assetManagerClass.getDeclaredMethod(
                                "addAssetPaths", new Class[]{String[].class});
                        // In the array form the single argument is a one-element String array, so
                        // objs[0] holds the array itself rather than a path string.
                        Object[] objs = new Object[1];
                        if (AppState.getInstance().isEnabled() &&
                                PluginManager.getInstance(null).isThemeBundleActive()) {
                            String dataPath = PluginManager.getInstance(null)
                                    .getCurrentBundle().getDataFile().getPath();
                            if (dataPath != null && !packageName
                                    .equals(PluginManager.getInstance(null)
                                            .getCurrentBundle().getLocation())) {
                                objs[0] = new String[]{dataPath};
                                assetPathAdder.invoke(assetManager, objs);
                            }
                        }
                        objs[0] = new String[]{location};
                        assetPathAdder.invoke(assetManager, objs);
                        holder.assetManager = (AssetManager) assetManager;
                        return holder;
                    } catch (Exception ignored) {
                        try {
// 参数是个数组
                            Method assetPathAdder = assetManagerClass.getMethod(
                                    "addAssetPaths", new Class[]{String[].class});
                            Object[] objs = new Object[1];
                            if (AppState.getInstance().isEnabled() && PluginManager
                                    .getInstance(null).isThemeBundleActive()) {
                                String dataPath = PluginManager.getInstance(null)
                                        .getCurrentBundle().getDataFile().getPath();
                                if (dataPath != null && !packageName
                                        .equals(PluginManager.getInstance(null)
                                                .getCurrentBundle().getLocation())) {
                                    objs[0] = new String[]{dataPath};
                                    assetPathAdder.invoke(assetManager, objs);
                                }
                            }
                            objs[0] = new String[]{location};
                            assetPathAdder.invoke(assetManager, objs);
                            holder.assetManager = (AssetManager) assetManager;
                            return holder;
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception exe) {
            // Any failure during the file checks, parsing or ApplicationInfo setup prints the
            // trace and falls through to null.
            exe.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the plugin with loadPlugin and wraps its AssetManager in a new Resources built from
     * the given metrics and the host's current Configuration. It then stores a PluginResources for
     * bundleName in the holder. Returns null if loadPlugin fails or any reflective step throws, in
     * which case the loaded assets are discarded.
     */
    public static ResourceHolder loadPluginWithResources(Context context, DisplayMetrics metrics, String path, String packageName, String bundleName)
    {
        ResourceHolder holder = null;
        try{
            holder = ApkUtils.loadPlugin(context, metrics, path, packageName);
            if(holder == null) return null;
            Resources res = context.getResources();
            // The constructor signature comes from the runtime classes of the host's asset
            // manager, display metrics and configuration, so a host using subclasses looks for a
            // constructor taking exactly those subclasses.
            Class<?>[] classTypes=new Class[3];
            classTypes[0]=res.getAssets().getClass();
            classTypes[1]=res.getDisplayMetrics().getClass();
            classTypes[2]=res.getConfiguration().getClass();
            if(!context.getResources().getClass().getCanonicalName().equals(Resources.class.getCanonicalName())){

            }
            if(!res.getAssets().getClass().getCanonicalName().equals(AssetManager.class.getCanonicalName())){
            }
            Constructor<?> constructor = null;
            // 依次尝试当前Resources类与系统Resources类的构造函数
            try{
                constructor = context.getResources().getClass().getConstructor(classTypes);
            }catch(Exception e1){
                try{
                    // Loading "android.content.res.Resources" through the host class's loader
                    // reaches the framework Resources class, used when the host's runtime
                    // Resources subclass lacks that constructor.
                    constructor = context.getResources().getClass().getClassLoader().loadClass("android.content.res.Resources").getConstructor(classTypes);
                }catch(Exception e2)
                {
                    // If neither class accepts the runtime AssetManager subclass, the first
                    // parameter is relaxed to AssetManager itself and both classes are tried
                    // again; the last failure propagates to the outer catch.
                    classTypes[0]=AssetManager.class;
                    try{
                        constructor=context.getResources().getClass().getConstructor(classTypes);
                    }
                    catch(Exception e3){
                        constructor =context.getResources().getClass().getClassLoader().loadClass("android.content.res.Resources").getConstructor(classTypes);
                    }
                }
            }
            // The metrics passed in by the caller are used here, not the host's display metrics.
            Resources newResources = (Resources)constructor.newInstance(holder.assetManager, metrics, res.getConfiguration());
            holder.resources = new PluginResources(newResources, context, bundleName);
            return holder;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 系统接口无法获取时，通过PackageParser反射解析APK的包信息（可含签名）。
     */
    public static PackageInfo getPackageInfoCompat(Context context, String srcPath, int flag) {
        // Reflection runs only when PackageManager returns null, and pinfo stays null through to
        // the final return, so a failed reflective path also yields null.
        PackageInfo pinfo = getArchivePackageInfo(context, srcPath, flag);
        if (pinfo != null)
            return pinfo;
        try {
            Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            Class<?> packageClass = null;
            // PackageParser$Package is found by exact name among the declared nested classes; it
            // is the first parameter type of both collectCertificates and generatePackageInfo.
            for (Class<?> cls : packageParserClass.getDeclaredClasses()) {
                if (cls.getName().compareTo("android.content.pm.PackageParser$Package") != 0) {
                    continue;
                }

                packageClass = cls;
                break;
            }

            Object packageParser = null;
            Constructor<?> constructor = null;
            try {
                constructor = packageParserClass.getConstructor(String.class);
                packageParser = constructor.newInstance(srcPath);
            } catch (NoSuchMethodException e) {
                constructor = packageParserClass.getConstructor();
                packageParser = constructor.newInstance();
            }
            java.lang.reflect.Method collectCertificates = packageParserClass
                    .getDeclaredMethod("collectCertificates",
                            packageClass, int.class);
            // generatePackageInfo的参数个数随系统版本不同
            int count = 5;
            // The scan does not break, so the parameter count of the last public
            // generatePackageInfo in getMethods order wins. If none is public, count stays 5 and
            // the five-parameter form is requested.
            for (int i = 0; i < packageParser
                    .getClass().getMethods().length; i++) {
                if ("generatePackageInfo"
                        .equals(packageParser
                                .getClass().getMethods()[i].getName())) {
                    count = packageParser
                            .getClass().getMethods()[i]
                            .getParameterTypes().length;
                }
            }

            Method generatePackageInfoMtd = null;
            // Each count selects one signature: 3 is (Package, int[], int); 5 adds two longs; 6
            // adds a HashSet; 7 adds a PackageUserState; 8 adds a trailing int. Any other count
            // uses the six-parameter form.
            if (count == 3) {
                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class);
            } else if (count == 5) {
                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class, long.class, long.class);
            } else if (count == 6) {
                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class, long.class, long.class, HashSet.class);
            } else if (count == 8) {

                final Class<?> packageUserStateClass = Class
                        .forName("android.content.pm.PackageUserState");
                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class, long.class, long.class, HashSet.class,
                        packageUserStateClass, int.class);

            } else if (count == 7) {

                final Class<?> packageUserStateClass = Class
                        .forName("android.content.pm.PackageUserState");

                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class, long.class, long.class, HashSet.class,
                        packageUserStateClass);
            } else {
                generatePackageInfoMtd = packageParserClass.getDeclaredMethod(
                        "generatePackageInfo", packageClass, int[].class,
                        int.class, long.class, long.class, HashSet.class);
            }
            constructor.setAccessible(true);
            collectCertificates.setAccessible(true);
            generatePackageInfoMtd.setAccessible(true);

            // No display is available here, so parsing uses default metrics.
            DisplayMetrics defaultMetrics = new DisplayMetrics();
            defaultMetrics.setToDefaults();
            final File sourceFile = new File(srcPath);
            Object pkg = null;
            java.lang.reflect.Method parsePackageMtd = null;
            try {
                parsePackageMtd = packageParserClass.getDeclaredMethod(
                        "parsePackage", File.class, String.class,
                        DisplayMetrics.class, int.class);
                parsePackageMtd.setAccessible(true);
                pkg = parsePackageMtd.invoke(packageParser, sourceFile,
                        srcPath, defaultMetrics, 0);
            } catch (NoSuchMethodException e) {
                parsePackageMtd = packageParserClass.getDeclaredMethod(
                        "parsePackage", File.class, int.class);
                parsePackageMtd.setAccessible(true);
                pkg = parsePackageMtd.invoke(packageParser, sourceFile,
                        0);
            }


            if (pkg == null) {
                return null;
            }

            // Certificates are collected into pkg only when GET_SIGNATURES is in flag, and this
            // has to happen before generatePackageInfo, which builds the result from pkg.
            if ((flag & PackageManager.GET_SIGNATURES) != 0) {
                Object[] args = new Object[2];
                args[0] = pkg;
                args[1] = Integer.valueOf(0);
                collectCertificates.invoke(packageParser, args);
            }

            // generatePackageInfo is invoked with a null receiver, so it is called as a static
            // method; the int[] and HashSet arguments are null and both longs are 0. For example,
            // count 8 calls (pkg, null, flag, 0, 0, null, new PackageUserState, 0), and count 6
            // takes the else branch with six arguments.
            if (count == 3) {
                return (PackageInfo) generatePackageInfoMtd
                        .invoke(null, pkg, null, flag);
            } else if (count == 5) {
                return (PackageInfo) generatePackageInfoMtd
                        .invoke(null, pkg, null, flag, 0, 0);
            } else if (count == 7) {
                final Class<?> packageUserStateClass = Class
                        .forName("android.content.pm.PackageUserState");
                Object userState = packageUserStateClass.newInstance();
                return (PackageInfo) generatePackageInfoMtd.invoke(null, pkg,
                        null, flag, 0, 0, null, userState);
            } else if (count == 8) {
                final Class<?> packageUserStateClass = Class
                        .forName("android.content.pm.PackageUserState");
                Object userState = packageUserStateClass.newInstance();
                return (PackageInfo) generatePackageInfoMtd.invoke(null, pkg,
                        null, flag, 0, 0, null, userState, 0);
            } else {
                return (PackageInfo) generatePackageInfoMtd.invoke(null, pkg,
                        null, flag, 0, 0, null);
            }
        } catch (Exception e) {
            // DebugLog.ignore discards its message, so reflective failures here leave no log.
            DebugLog.ignore("android.content.pm.PackageParser reflection failed: "
                    + e.toString());
        }
        return pinfo;
    }

    /**
     * Scans every installed package with signatures and returns the first signature of the package
     * named pkgName, or null when no installed package matches; APK files on disk are not seen.
     */
    public static android.content.pm.Signature getSignatureByPackage(
            Context context, String pkgName) {
        List<PackageInfo> lsPackages = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo info : lsPackages) {
            if (info.packageName.equals(pkgName)) {
                return info.signatures[0];
            }
        }
        return null;
    }

  /**
   * aPackage is passed as the source path to getPackageInfoCompat, so it is read as an APK file
   * path. Returns the first signature, or null when the info is missing or its signatures array is
   * null or empty.
   */
  public static   Signature getPackageSignature(Context context, String aPackage)
    {
        PackageInfo packageInfo = getPackageInfoCompat(context, aPackage, PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);
        if (packageInfo != null)
        {
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0)
            {
                return packageInfo.signatures[0];
            }
        }
        return null;
    }

    /**
     * Builds the certificate from its encoded bytes with
     * javax.security.cert.X509Certificate.getInstance; malformed input surfaces as
     * CertificateException.
     */
    public static X509Certificate parseCertificate(byte[] bytes) throws CertificateException{

         return X509Certificate.getInstance(bytes);

    }
}
