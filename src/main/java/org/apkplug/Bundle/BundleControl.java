package org.apkplug.Bundle;

import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Installs jar and APK bundles, checking the version of an installed bundle of the same symbolic
 * name first.
 */
public interface BundleControl {
	Map BundleManifest(BundleContext context, String location);

	/**
	 * The callback gets an installCallback code; for 1 to 3 nothing new is installed and the
	 * installed bundle is passed.
	 */
	Bundle install(BundleContext context, String location, installCallback callback);

	Bundle install(BundleContext context, String location, installCallback callback,
			int startlevel, boolean autostart);

	Bundle install(BundleContext context, String location, installCallback callback,
			int startlevel, boolean autostart, boolean replace, boolean force);

	/**
	 * With ApkSettings.supportApk off, the jar path is taken instead.
	 */
	Bundle installAPK(BundleContext context, String location, installCallback callback,
			int startlevel, boolean autostart, boolean replace, boolean force);
}
