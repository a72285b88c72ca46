/*
 * Activator that registers a BundleControlService and holds the version-checked install logic that
 * service delegates to. installBundle and installApkBundle read the package manifest and look up
 * an installed bundle with the same symbolic name. If one exists and compareVersion returns 0, -1
 * or 2, the existing bundle is kept and the callback gets code 1, 2 or 3. Otherwise the location
 * goes to the framework's installer. startAutoBundles runs the settings' auto-install and
 * auto-start lists through installBundle, assigns start levels and starts the auto-start entries.
 */
package org.synebex;

import java.util.Map;

import org.apkplug.Bundle.BundleControl;
import org.apkplug.Bundle.installCallback;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ControlActivator implements BundleActivator {
	/**
	 * Package-visible so BundleControlService can reach the framework's unchecked installers
	 * directly.
	 */
	Framework framework = null;
	private BundleControlService controlService = null;
	private ServiceRegistration registration = null;

	ControlActivator(Framework framework) {
		this.framework = framework;
	}

	/**
	 * Any throwable, checked or not, leaves through sneakyThrow undeclared. A null location fails
	 * at indexOf and is rethrown the same way.
	 */
	public BundleImpl installBundle(String location,
			installCallback mInstallCallback, boolean replace,
			boolean force) {
		try {
			BundleImpl result = null;
			// A location with a colon is passed to the framework unchanged, while its manifest is
			// read from the text after the first colon. For example, "file:/data/p.jar" reads
			// "/data/p.jar".
			if (location.indexOf(":") != -1) {
				String filepath = location.substring(location.indexOf(":") + 1,
						location.length());
				Map manifest = ManifestReader.readManifest(filepath);
				String symbolicName = (String) manifest.get("Bundle-SymbolicName");
				String version = (String) manifest.get("Bundle-Version");
				// A manifest lacking either header installs nothing: the callback gets code 0 with
				// no bundle, and the result is null.
				if (symbolicName != null && version != null) {
					// Only the symbolic name is looked up; the version comparison below decides
					// whether a new install happens.
					BundleImpl old = framework.findBundle(symbolicName);
					if (old == null) {
						result = framework.installBundle(location,
								mInstallCallback, replace, force);
					} else if (0 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(1, old);
						}
						result = old;
					} else if (-1 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(2, old);
						}
						result = old;
					} else if (2 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(3, old);
						}
						result = old;
					} else {
						// Any compareVersion result other than 0, -1 or 2 falls through to a real
						// install with the caller's replace and force flags.
						result = framework.installBundle(location,
								mInstallCallback, replace, force);
					}
				} else {
					if (mInstallCallback != null) {
						mInstallCallback.callback(0, null);
					}
					result = null;
				}
			} else {
				// A location without a colon is treated as a plain path, e.g. "/data/p.jar" is
				// installed as "file:/data/p.jar"; the decision chain below matches the colon
				// case.
				String filepath = location;
				// The manifest is read from the raw path, so only the framework install sees the
				// "file:" form.
				Map manifest = ManifestReader.readManifest(filepath);
				location = "file:" + location;
				String symbolicName = (String) manifest.get("Bundle-SymbolicName");
				String version = (String) manifest.get("Bundle-Version");
				if (symbolicName != null && version != null) {
					BundleImpl old = framework.findBundle(symbolicName);
					if (old == null) {
						result = framework.installBundle(location,
								mInstallCallback, replace, force);
					} else if (0 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(1, old);
						}
						result = old;
					} else if (-1 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(2, old);
						}
						result = old;
					} else if (2 == framework.compareVersion(version,
							old.getVersion())) {
						if (mInstallCallback != null) {
							mInstallCallback.callback(3, old);
						}
						result = old;
					} else {
						result = framework.installBundle(location,
								mInstallCallback, replace, force);
					}
				} else {
					if (mInstallCallback != null) {
						mInstallCallback.callback(0, null);
					}
					result = null;
				}
			}
			return result;
		} catch (Throwable e) {
			// The throw is never completed with a value, because sneakyThrow throws itself; it
			// only lets the method end without a return.
			throw sneakyThrow(e);
		}
	}

	public void startAutoBundles() {
		// Auto-install bundles get the initial bundle start level, stored as 1 when it is 0.
		int l = framework.getInitialBundleStartLevel();

		// Get list of bundles to be installed.
		String[] auto = framework.getSettings().AutoInstall();
		if (auto != null) {
			for (int i = 0; i < auto.length; i++) {
				if (auto[i] != null) {
					try {
						BundleImpl impl = installBundle(auto[i], null, false,
								false);
						// A null result from installBundle makes this call throw. The catch prints
						// it, and the loop moves on to the next entry.
						impl.getRecord().setStartLevel(
								(0 == l) ? 1 : l);
					} catch (Exception ex) {
						System.err.println("Apkplug: Auto-properties install.");
						ex.printStackTrace();
					}
				}
			}
		}
		auto = framework.getSettings().AutoStart();
		// Auto-start bundles sit one level below the initial level. An initial level of 3 stores
		// 2, and an initial level of 1 gives 0, which is stored as 1.
		l = framework.getInitialBundleStartLevel() - 1;
		if (auto != null) {
			for (int i = 0; i < auto.length; i++) {
				if (auto[i] != null) {
					try {
						BundleImpl impl = installBundle(auto[i], null, false,
								false);
						impl.getRecord().setStartLevel(
								(0 == l) ? 1 : l);
					} catch (Exception ex) {
						System.err.println("Apkplug: Auto-properties install.");
						ex.printStackTrace();
					}
				}
			}
			// Starting happens in a second pass, after every auto-start entry has its level.
			// installBundle is called again to get each BundleImpl, going through the same
			// symbolic-name lookup.
			for (int i = 0; i < auto.length; i++) {
				if (auto[i] != null) {
					try {
						BundleImpl impl = installBundle(auto[i], null, false,
								false);
						DebugLog.debug(getClass(), auto[i] + " id="
								+ impl.getBundleId());
						framework.startBundle(impl);
					} catch (Exception ex) {
						System.err.println("Apkplug: Auto-properties start.");
						ex.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * Follows installBundle's decision chain with three differences. Name and version come from
	 * ManifestParser's package name and version name, installs go to the framework's APK
	 * installer, and exceptions are not wrapped here.
	 */
	public BundleImpl installApkBundle(String location,
			installCallback mInstallCallback, boolean replace,
			boolean force) {
		BundleImpl result = null;
		if (location.indexOf(":") != -1) {
			String filepath = location.substring(location.indexOf(":") + 1,
					location.length());
			ManifestInfo manifest = new ManifestInfo();
			ManifestParser.readManifestFile(framework.getContext(), filepath,
					manifest);
			String symbolicName = manifest.getPackageName();
			String version = manifest.getVersionName();

			if (symbolicName != null && version != null) {
				BundleImpl old = framework.findBundle(symbolicName);
				if (old == null) {
					result = framework.installApkBundle(location,
							mInstallCallback, replace, force);
				} else if (0 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(1, old);
					}
					result = old;
				} else if (-1 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(2, old);
					}
					result = old;
				} else if (2 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(3, old);
					}
					result = old;
				} else {
					result = framework.installApkBundle(location,
							mInstallCallback, replace, force);
				}
			} else {
				if (mInstallCallback != null) {
					mInstallCallback.callback(0, null);
				}
				result = null;
			}
		} else {
			String filepath = location;
			// As in installBundle, the manifest is parsed from the raw path and only the framework
			// install sees the "file:" form.
			location = "file:" + location;
			ManifestInfo manifest = new ManifestInfo();
			ManifestParser.readManifestFile(framework.getContext(), filepath,
					manifest);
			String symbolicName = manifest.getPackageName();
			String version = manifest.getVersionName();
			if (symbolicName != null && version != null) {
				BundleImpl old = framework.findBundle(symbolicName);
				if (old == null) {
					result = framework.installApkBundle(location,
							mInstallCallback, replace, force);
				} else if (0 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(1, old);
					}
					result = old;
				} else if (-1 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(2, old);
					}
					result = old;
				} else if (2 == framework.compareVersion(version,
						old.getVersion())) {
					if (mInstallCallback != null) {
						mInstallCallback.callback(3, old);
					}
					result = old;
				} else {
					result = framework.installApkBundle(location,
							mInstallCallback, replace, force);
				}
			} else {
				if (mInstallCallback != null) {
					mInstallCallback.callback(0, null);
				}
				result = null;
			}
		}
		return result;
	}

	@Override
	public void start(BundleContext context) {
		// A new service is created on each start and registered under the BundleControl interface
		// name with no properties.
		controlService = new BundleControlService(this);
		registration = context.registerService(BundleControl.class.getName(),
				controlService, null);
	}

	@Override
	public void stop(BundleContext context) {
		// Relies on the registration stored by start.
		registration.unregister();

	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown as is, and the
		// declared RuntimeException is never returned.
		throw (T) thrown;
	}

}
