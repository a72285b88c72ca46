package org.synebex;

import org.apkplug.app.PropertyInstance;

/**
 * The framework's switches. init reads them from the host's properties, each under its own name
 * ("true" or "false"); one the properties leave unset keeps its default.
 */
public class ApkSettings {
	/**
	 * Stays null until the host's properties are set; until then init changes nothing.
	 */
	static PropertyInstance properties = null;

	/** APK bundles are installed as APKs; off, installAPK takes the jar path. */
	public static boolean supportApk = true;
	/** A bundle's services run inside the host's proxy service apkplugService. */
	public static boolean useApkPlugService = true;
	/** A bundle's Context answers the bundle's own package name. */
	public static boolean usePluginPackage = false;
	/** A bundle's Context answers a PackageManager that knows the bundle's package. */
	public static boolean wrapPackageManager = false;
	/** StringResolver asks the native side, which has no library here: it stays off. */
	public static boolean useNative = false;

	/**
	 * useNative is never read from the properties and keeps its value.
	 */
	public static void init() {
		if (properties != null) {
			supportApk = read("supportApk", true);
			useApkPlugService = read("useApkPlugService", true);
			usePluginPackage = read("usePluginPackage", false);
			wrapPackageManager = read("wrapPackageManager", false);
		}
	}

	private static boolean read(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// Any value other than "true", in any case, reads as false; "yes" gives false.
		return (value == null) ? defaultValue : Boolean.parseBoolean(value);
	}
}
