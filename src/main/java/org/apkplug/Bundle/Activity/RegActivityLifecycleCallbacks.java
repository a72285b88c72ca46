package org.apkplug.Bundle.Activity;

/**
 * Registers a bundle's activity lifecycle callbacks.
 */
public interface RegActivityLifecycleCallbacks {
	/**
	 * The callbacks hear every activity, the plug-in activities included.
	 */
	void registerActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callbacks);

	void unregisterActivityLifecycleCallbacks(BundleActivityLifecycleCallbacks callbacks);
}
