/*
 * Service that adds and removes theme-change listeners in PluginManager's shared list, always
 * changing the list under that list's lock. Registration skips a listener already present, matched
 * by equals, and records which bundle loaded the listener's class. Removal works either by
 * listener or by bundle.
 */
package org.synebex;

import java.util.List;

import org.apkplug.Bundle.Theme.OnThemeChengeListener;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.osgi.framework.Bundle;

class ThemeListenerRegistrar  implements RegThemeChengeListener{
	final PluginManager manager;
	ThemeListenerRegistrar(PluginManager _manager){
		this.manager=_manager;
	}
	@Override
	public void registerOnThemeListener(final OnThemeChengeListener l) {
		ThemeListenerEntry entry = manager.findListener(l);
		if (entry == null) {
			synchronized (manager.listeners) {
				entry = new ThemeListenerEntry(manager);
				ClassLoader loader = l.getClass().getClassLoader();
				// Only listeners whose class comes from a BundleClassLoader get a bundle id.
				// Others keep 0, so removal by bundle 0 also drops them.
				if (loader instanceof BundleClassLoader) {
					BundleClassLoader bundleLoader = (BundleClassLoader) loader;
					BundleInfo info = bundleLoader.getBundleInfo();
					long id = BundleRecord.parseBundleId(info.getModule().getId());
					InstalledBundle ib = (InstalledBundle) manager.oscar.getBundle(id);
					// If the framework does not know the parsed id, the entry keeps 0.
					if (ib != null) {
						entry.bundleId = ib.getBundleId();
					}
				}

				entry.listener = l;
				manager.listeners.add(entry);
			}
		}
	}

	public void unregisterOnThemeListener(OnThemeChengeListener l) {
		ThemeListenerEntry themeListener = manager.findListener(l);
		if (themeListener != null) {
			synchronized (manager.listeners) {
				manager.listeners.remove(themeListener);
			}
		}

	}

	public void unregisterOnThemeListener(Bundle bundle) {
		// Matching entries are collected first and then removed in a single pass under the lock.
		List<ThemeListenerEntry> listeners=manager.getListenersByBundleId(bundle.getBundleId());
		synchronized (manager.listeners) {
			for(int i=0;i<listeners.size();i++){
				manager.listeners.remove(listeners.get(i));
			}
		}
	}
}
