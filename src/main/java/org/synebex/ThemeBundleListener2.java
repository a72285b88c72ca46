/*
 * Synchronous bundle listener for PluginManager. When the uninstalled bundle is the one stored as
 * current, it switches back to bundle 0. On uninstall or stop, it drops every theme listener
 * recorded for that bundle.
 */
package org.synebex;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class ThemeBundleListener2 implements SynchronousBundleListener{
	final PluginManager manager;
	ThemeBundleListener2(PluginManager _manager){
		this.manager=_manager;
	}
	@Override
	public void bundleChanged(BundleEvent event) {
		if (BundleEvent.UNINSTALLED == event.getType()) {
			String bundleIdStr = manager.oscar.getProperties().getProperty(
					PluginManager.bundleIdKey);
			long bundleId = 0;
			if (bundleIdStr != null) {
				bundleId = Long.parseLong(bundleIdStr);
			}
			// A missing property reads as 0, so uninstalling bundle 0 would also trigger the
			// switch.
			if (bundleId == event.getBundle().getBundleId()) {
				Bundle bundle = manager.oscar.getBundle(0);
				manager.switchToBundle(bundle);
			}
			manager.themeListener.unregisterOnThemeListener(event.getBundle());
		} else if (BundleEvent.STOPPED == event.getType()) {
			manager.themeListener.unregisterOnThemeListener(event.getBundle());
		}
	}

}
