/*
 * Exposes the framework's bundle installation as a BundleControl service backed by a
 * ControlActivator. Each install variant returns null for a null location. Otherwise autostart
 * picks the installer. When it is true, the activator's installBundle or installApkBundle is used;
 * these first compare the manifest's symbolic name and version with an installed bundle. When it
 * is false, the framework's own installer is used without that comparison. The start-level
 * variants then store a start level on the new bundle and start it at once when the requested
 * level is below the framework's initial bundle start level.
 */
package org.synebex;

import java.io.IOException;
import java.util.Map;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.installCallback;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

class BundleControlService implements BundleControl {
	/**
	 * Supplies the version-checked installers, and through its framework field the direct ones.
	 */
	final ControlActivator owner;

	BundleControlService(ControlActivator controlActivator) {
		owner = controlActivator;
	}

	public Map BundleManifest(BundleContext context, String location) {
		Map manifest = null;
		if (location != null) {
			try {
				String filepath = location;
				// Everything up to and including the first colon is dropped, so "file:/data/p.jar"
				// is read from "/data/p.jar". Any exception while reading leaves the result null.
				if (location.indexOf(":") != -1) {
					filepath = location.substring(location.indexOf(":") + 1,
							location.length());
				}
				manifest = ManifestReader.readManifest(filepath);
			} catch (IOException ex) {

			} catch (Exception ex) {

			}
		}
		return manifest;
	}

	public Bundle install(BundleContext context, String location,
			installCallback callback) {
		Bundle result = null;
		if (location == null) {
			result = null;
		} else {
			result = owner.installBundle(location, callback, false, false);
		}
		return result;
	}

	public Bundle install(BundleContext context, String location,
			installCallback callback, int startlevel, boolean autostart) {
		BundleImpl result = null;
		if (location == null) {
			result = null;
		} else {
			// A true autostart routes through the activator's symbolic-name and version check;
			// false hands the location straight to the framework.
			if (autostart) {
				result = owner.installBundle(location, callback, false, false);
			} else {
				result = owner.framework.installBundle(location, callback,
						false, false);
			}
			if (result != null) {
				// A level of 0 is stored as 1, but the check below uses the raw value. With an
				// initial level of 3, a request of 0 stores 1 and starts the bundle, while a
				// request of 3 stores 3 and leaves it stopped.
				result.getRecord().setStartLevel(
						(0 == startlevel) ? 1 : startlevel);
				if (startlevel < owner.framework.getInitialBundleStartLevel()) {
					try {
						result.start();
					} catch (BundleException e) {
						Framework.error("Unable to start bundle " + result.getBundleId(), e);
					}
				}
			}
		}
		return result;
	}

	/**
	 * replace and force are passed on to the framework's install.
	 */
	public Bundle install(BundleContext context, String location,
			installCallback callback, int startlevel, boolean autostart,
			boolean replace, boolean force) {
		BundleImpl result = null;
		if (location == null) {
			result = null;
		} else {
			if (autostart) {
				result = owner.installBundle(location, callback, replace, force);
			} else {
				result = owner.framework.installBundle(location, callback,
						replace, force);
			}
			if (result != null) {
				// Same start-level rule as the shorter variant: 0 is stored as 1, and the
				// unadjusted value is compared with the initial level.
				result.getRecord().setStartLevel(
						(0 == startlevel) ? 1 : startlevel);
				if (startlevel < owner.framework.getInitialBundleStartLevel()) {
					try {
						result.start();
					} catch (BundleException e) {
						Framework.error("Unable to start bundle " + result.getBundleId(), e);
					}
				}
			}
		}
		return result;
	}

	public Bundle installAPK(BundleContext context, String location,
			installCallback callback, int startlevel, boolean autostart,
			boolean replace, boolean force) {
		Bundle result = null;
		if (location == null) {
			result = null;
		} else if (ApkSettings.supportApk) {
			if (autostart) {
				result = owner.installApkBundle(location, callback, replace,
						force);
			} else {
				result = owner.framework.installApkBundle(location, callback,
						replace, force);
			}
		} else {
			if (autostart) {
				result = owner.installBundle(location, callback, replace, force);
			} else {
				result = owner.framework.installBundle(location, callback,
						replace, force);
			}
		}
		return result;
	}

}
