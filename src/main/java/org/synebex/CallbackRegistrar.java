/*
 * Service other bundles use to add or remove lifecycle callbacks in the tracker's callbackEntries,
 * holding that list's lock for each call.
 */
package org.synebex;

import org.apkplug.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.apkplug.Bundle.Activity.RegActivityLifecycleCallbacks;

class CallbackRegistrar implements RegActivityLifecycleCallbacks {

	final ActivityLifecycleTracker owner;

	CallbackRegistrar(ActivityLifecycleTracker owner) {
		this.owner = owner;
	}

	public void registerActivityLifecycleCallbacks(
			BundleActivityLifecycleCallbacks callbacks) {

		// The lock covers both lookup and insert, so registering the same callbacks twice, even
		// from two threads at once, yields one entry; the repeat is ignored.
		synchronized (this.owner.callbackEntries) {

			CallbackEntry entry = this.owner.findEntry(callbacks);
			if (entry == null) {
				entry = new CallbackEntry(owner);
				entry.callbacks = callbacks;

				ClassLoader loader = callbacks.getClass().getClassLoader();

				// Attribute the callbacks to the bundle whose class loader defined them.
				if (loader instanceof BundleClassLoader) {

					BundleClassLoader bcl = (BundleClassLoader) loader;
					BundleInfo info = bcl.getBundleInfo();
					BundleImpl bundle = (BundleImpl) this.owner.oscar.getBundle(
							BundleRecord.parseBundleId(info.getModule().getId()));
					if (bundle != null) {
						// Recorded so BundleRemovalListener can drop this entry when its bundle
						// changes state; without a bundle it stays 0.
						entry.bundleId = bundle.getBundleId();
					}
				}

				this.owner.callbackEntries.add(entry);
			}
		}
	}

	public void unregisterActivityLifecycleCallbacks(
			BundleActivityLifecycleCallbacks callbacks) {

		synchronized (this.owner.callbackEntries) {

			CallbackEntry entry = this.owner.findEntry(callbacks);
			if (entry != null) {
				this.owner.callbackEntries.remove(entry);

			} else {
				this.owner.callbackEntries.remove(callbacks);

			}
		}
	}
}
