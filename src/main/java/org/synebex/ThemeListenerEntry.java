/*
 * Listener-list entry that pairs a theme-change listener with the id of its bundle; the id stays 0
 * when no bundle is found.
 */
package org.synebex;

import org.apkplug.Bundle.Theme.OnThemeChengeListener;

class ThemeListenerEntry {
	final PluginManager manager;
	long bundleId;

	OnThemeChengeListener listener;

	ThemeListenerEntry(PluginManager _manager) {
		this.manager = _manager;
		bundleId = 0;
		listener = null;
	}
}
