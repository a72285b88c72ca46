package org.apkplug.Bundle.Activity;

import android.app.Application;

/**
 * A bundle's listener for the lifecycle of every activity, the plug-in activities included; it is
 * an Application callback, so the host's Application can deliver to it.
 */
public interface BundleActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
}
