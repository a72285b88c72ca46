/*
 * Removes all of a bundle's style entries from the ThemeManager when that bundle is uninstalled,
 * stopped or updated; other event types are ignored. As a plain BundleListener it is notified
 * after the change rather than during it.
 */
package org.synebex;

import java.util.List;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

class ThemeBundleListener implements BundleListener {

	final ThemeManager owner;

	ThemeBundleListener(ThemeManager owner) {
		this.owner = owner;
	}

	public void bundleChanged(BundleEvent event) {
		if (BundleEvent.UNINSTALLED == event.getType()) {
			// getStylesByBundleId returns a copy, so removeStyleEntry can change the manager's
			// list while this loop runs; each entry is removed by its bundle id and service name.
			List<ServiceEntry> entries = this.owner.getStylesByBundleId(event
					.getBundle().getBundleId());

				for (int i = 0; i < entries.size(); i++) {
					ServiceEntry entry = entries.get(i);
					if(entry!=null){
						this.owner.removeStyleEntry(entry.bundleId,
							entry.serviceName);
					}
				}

		} else if (BundleEvent.STOPPED == event.getType()) {
			List<ServiceEntry> entries = this.owner.getStylesByBundleId(event
					.getBundle().getBundleId());

				for (int i = 0; i < entries.size(); i++) {
					ServiceEntry entry = entries.get(i);
					if(entry!=null){
						this.owner.removeStyleEntry(entry.bundleId,
							entry.serviceName);
					}
				}

		} else if (BundleEvent.UPDATED == event.getType()) {
			List<ServiceEntry> entries = this.owner.getStylesByBundleId(event
					.getBundle().getBundleId());

				for (int i = 0; i < entries.size(); i++) {
					ServiceEntry entry = entries.get(i);
					if(entry!=null){
						this.owner.removeStyleEntry(entry.bundleId,
							entry.serviceName);
					}
				}

		}
	}
}
