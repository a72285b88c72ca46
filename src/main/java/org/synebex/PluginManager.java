/*
 * Theme-switching manager kept as a process-wide singleton. The current bundle id and theme id are
 * stored as string properties of the framework and parsed again on every read. switchTheme
 * notifies the registered listeners before and after it rewrites those properties. The listener
 * list is shared with ThemeListenerRegistrar, which changes it under the list's own lock. When the
 * AppState flag is off, bundle 0 and the host application theme are used instead. start publishes
 * the registrar and a ThemeManager as services and adds a bundle listener.
 */
package org.synebex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apkplug.Bundle.Theme.OnThemeChengeListener;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.apkplug.Bundle.Theme.ThemeControl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class PluginManager implements OnThemeChengeListener,BundleActivator {
	/**
	 * Property key that holds the decimal id of the chosen bundle; ThemeBundleListener2 reads it
	 * too.
	 */
	static String bundleIdKey = "DFWWEDZDFSEFDSD";

	/**
	 * Property key that holds the chosen theme id as text; a missing value or "null" means no
	 * override.
	 */
	private static String themeKey = "FFSEXSFFESEEFF";

	private static PluginManager instance = null;

	private Context context = null;

	Framework oscar = null;

	private ThemeManager themeControl = null;

	ThemeListenerRegistrar themeListener = null;

	private ServiceRegistration themeControlRegistration = null;

	private ServiceRegistration themeListenerRegistration = null;

	ArrayList<ThemeListenerEntry> listeners = new ArrayList<ThemeListenerEntry>();

	public PluginManager(Framework _oscar) {
		this.oscar = _oscar;
		// Each construction replaces the shared instance, so the most recently built manager is
		// the one getInstance returns.
		instance = this;
	}

	List<ThemeListenerEntry> getListenersByBundleId(long bundleId) {
		List<ThemeListenerEntry> returnList = new ArrayList<ThemeListenerEntry>();
		// Locks the list itself, the same monitor ThemeListenerRegistrar holds while it adds or
		// removes entries.
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				ThemeListenerEntry entry = listeners.get(i);
				if (entry.bundleId == bundleId) {
					returnList.add(entry);
				}
			}
		}
		return returnList;
	}

	ThemeListenerEntry findListener(OnThemeChengeListener l) {
		ThemeListenerEntry returnListener = null;
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				ThemeListenerEntry entry = listeners.get(i);
				if (entry.listener.equals(l)) {
					returnListener = entry;
					break;
				}
			}
		}
		return returnListener;
	}

	/**
	 * Copies the list under the lock so that callbacks run without it held. This lets a listener
	 * register or unregister during a callback. An empty list yields null.
	 */
	private Object[] snapshotListeners() {
		Object[] snapshot = null;
		synchronized (listeners) {
			if (listeners.size() > 0) {
				snapshot = listeners.toArray();
			}
		}
		return snapshot;
	}

	public static synchronized PluginManager getInstance(Framework _oscar) {
		if (instance == null) {
			instance = new PluginManager(_oscar);
		}
		return instance;
	}

	public boolean switchTheme(Bundle bd, String styleType) {
		boolean switched = false;
		if (bd == null || !AppState.getInstance().isEnabled()) {

		} else {
			int type = 0;
			// A null or "null" style leaves type at 0. Any other text must parse as an int, for
			// example "5" gives 5; otherwise NumberFormatException escapes before anything
			// changes.
			if (styleType != null && !styleType.equals("null")) {
				type = Integer.parseInt(styleType);
			}
			// Listeners see the old bundle and theme here and the new ones in afterChenged,
			// because the properties are rewritten between the two calls.
			beforeChenge(getCurrentBundle(), getCurrentTheme(), bd, type);
			// 切换主题开始
			oscar.getProperties().setProperty(bundleIdKey, bd.getBundleId() + "");
			oscar.getProperties().setProperty(themeKey, styleType);
			context = null;

			afterChenged(getCurrentBundle(), getCurrentTheme());

			switched = true;
		}
		return switched;
	}

	@Override
	public void afterChenged(Bundle bundle, int type) {
		Object[] snapshot = snapshotListeners();
		if (snapshot != null) {
			for (int i = 0; i < snapshot.length; i++) {
				((ThemeListenerEntry) snapshot[i]).listener.afterChenged(bundle, type);
			}
		}
	}

	@Override
	public void beforeChenge(Bundle bundle, int type, Bundle newbundle,
			int newType) {
		Object[] snapshot = snapshotListeners();
		if (snapshot != null) {
			for (int i = 0; i < snapshot.length; i++) {
				((ThemeListenerEntry) snapshot[i]).listener.beforeChenge(bundle,
						type, newbundle, newType);
			}
		}
	}

	public boolean isThemeBundleActive() {
		// Bundle 0 counts as no theme bundle, and it is also what getCurrentBundle returns while
		// the flag is off.
		if (getCurrentBundle().getBundleId() == 0) {
			return false;
		} else {
			return true;
		}
	}

	public int getCurrentTheme() {
		int theme = 0;

		// While disabled, the host theme is returned. While enabled, the current bundle's
		// application theme is used, or the host theme if it has no PackageInfo. A stored theme id
		// overrides either one.
		if (!AppState.getInstance().isEnabled()) {
			theme = oscar.getApplicationInfo().theme;
		} else {
			InstalledBundle current = getCurrentBundle();
			String themeId = oscar.getProperties().getProperty(
					themeKey);
			if (current.getRecord().getPackageInfo() != null) {
				theme = current.getRecord().getPackageInfo().applicationInfo.theme;
			} else {
				theme = oscar.getApplicationInfo().theme;
			}
			if (themeId != null && !themeId.equals("null")) {
				theme = Integer.parseInt(themeId);
			}
		}
		return theme;
	}

	public InstalledBundle getCurrentBundle() {
		long bundleId = 0;
		String bundleIdStr = oscar.getProperties().getProperty(
				bundleIdKey);

		if (bundleIdStr != null) {
			bundleId = Long.parseLong(bundleIdStr);
		}

		// While disabled, the stored id is ignored and bundle 0 is used.
		if (!AppState.getInstance().isEnabled()) {
			bundleId = 0;
		}
		Bundle bundle = oscar.getBundle(bundleId);
		InstalledBundle current = null;
		if (bundle != null) {
			// A bundle that is neither active, starting, stopping nor uninstalled is started here.
			// A start failure is swallowed and the bundle is still returned.
			if (bundle.getState() != Bundle.ACTIVE
					&& bundle.getState() != Bundle.STARTING
					&& bundle.getState() != Bundle.STOPPING
					&& bundle.getState() != Bundle.UNINSTALLED) {
				try {
					bundle.start();
				} catch (BundleException e) {

				}
			}
			current = (InstalledBundle) bundle;
		} else {
			// An id the framework does not know falls back to bundle 0.
			current = (InstalledBundle) oscar.getBundle(0);
		}
		return current;
	}

	public boolean switchToBundle(Bundle bundle) {
		return switchTheme(bundle, null);
	}

	@Override
	public void start(BundleContext bundleContext) {
		themeListener = new ThemeListenerRegistrar(this);
		themeListenerRegistration = bundleContext.registerService(
				RegThemeChengeListener.class.getName(), themeListener, null);

		themeControl = new ThemeManager(this, oscar, bundleContext,
				themeListener);

		themeControlRegistration = bundleContext.registerService(
				ThemeControl.class.getName(), themeControl, null);

		// 添加主题包监听事件
		ThemeBundleListener2 listener = new ThemeBundleListener2(this);
		bundleContext.addBundleListener(listener);
	}

	@Override
	public void stop(BundleContext bundleContext) {
		themeControlRegistration.unregister();
		themeListenerRegistration.unregister();
	}
}
