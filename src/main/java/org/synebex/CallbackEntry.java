/*
 * Pairs registered callbacks with the id of the bundle that defined them; bundleId stays 0 when
 * that bundle can't be found.
 */
package org.synebex;

import org.apkplug.Bundle.Activity.BundleActivityLifecycleCallbacks;

class CallbackEntry {

	final ActivityLifecycleTracker owner;

	long bundleId;
	BundleActivityLifecycleCallbacks callbacks;

	CallbackEntry(ActivityLifecycleTracker owner) {
		this.owner = owner;

		this.bundleId = 0;
		this.callbacks = null;
	}
}
