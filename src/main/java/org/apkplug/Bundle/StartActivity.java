/*
 * Declares the service that runs a bundle's activities in the host. Each method takes the calling
 * bundle's BundleContext; an activity class is named by a Class, by a class name, or by a Bundle
 * together with a class name.
 */
package org.apkplug.Bundle;

import android.app.Activity;
import android.content.Intent;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts a bundle's activities inside the host's proxy activity.
 */
public interface StartActivity {
	void AddActivity(BundleContext bundleContext, Class myClass);

	void AddActivity(BundleContext bundleContext, String myClass);

	void DestroyActivity(BundleContext bundleContext, Class myClass);

	void StartActivity(BundleContext context, Intent intent);

	void StartActivity(BundleContext context, Intent intent, Class myClass);

	void StartActivity(BundleContext context, Bundle bundle, String className);

	/**
	 * Returns an Intent built from the host activity and the bundle's Intent.
	 */
	Intent getIntentActivity(Activity hostActivity, BundleContext context, Intent intent);
}
