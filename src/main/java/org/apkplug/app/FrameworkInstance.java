package org.apkplug.app;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The framework as a host app sees it. start takes the host's own BundleActivators, its Context (an
 * Activity, whose theme every bundle theme starts from), its properties and its display metrics.
 */
public interface FrameworkInstance {
	/**
	 * The context must be an Activity, because every bundle theme starts from its theme.
	 * activators are the host's own BundleActivators.
	 */
	void start(List activators, Context context, PropertyInstance properties, DisplayMetrics metrics);

	int getFrameworkStatus();

	Bundle getSystemBundle();

	BundleContext getSystemBundleContext();

	/**
	 * Changes the display metrics that were given to start.
	 */
	void setMetrics(DisplayMetrics metrics);

	void shutdown();
}
