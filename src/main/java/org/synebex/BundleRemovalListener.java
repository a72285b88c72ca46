/*
 * Removes all of a bundle's callback entries from the tracker when that bundle is uninstalled,
 * stopped or updated, so later lifecycle events no longer reach its callbacks. Being a
 * SynchronousBundleListener, it is called while the bundle's state changes. Other event types are
 * ignored.
 */
package org.synebex;

import java.util.List;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class BundleRemovalListener
	implements SynchronousBundleListener {

	final ActivityLifecycleTracker owner;

	BundleRemovalListener(ActivityLifecycleTracker owner) {
		this.owner = owner;
	}

	public void bundleChanged(BundleEvent event) {
		if (BundleEvent.UNINSTALLED == event.getType()) {
			// The matches are collected first, then removed under the owner's lock; all three
			// branches do the same work.
			List<CallbackEntry> entries
				= this.owner.getEntriesByBundleId(event.getBundle().getBundleId());

			synchronized (this.owner.callbackEntries) {
				for (int i = 0; i < entries.size(); i++) {
					CallbackEntry entry = entries.get(i);
					this.owner.callbackEntries.remove(entry);
				}
			}
		} else if (BundleEvent.STOPPED == event.getType()) {
			List<CallbackEntry> entries
				= this.owner.getEntriesByBundleId(event.getBundle().getBundleId());

			synchronized (this.owner.callbackEntries) {
				for (int i = 0; i < entries.size(); i++) {
					CallbackEntry entry = entries.get(i);
					this.owner.callbackEntries.remove(entry);
				}
			}
		} else if (BundleEvent.UPDATED == event.getType()) {
			List<CallbackEntry> entries
				= this.owner.getEntriesByBundleId(event.getBundle().getBundleId());

			synchronized (this.owner.callbackEntries) {
				for (int i = 0; i < entries.size(); i++) {
					CallbackEntry entry = entries.get(i);
					this.owner.callbackEntries.remove(entry);
				}
			}
		}
	}
}
