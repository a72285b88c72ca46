package org.synebex;

import android.content.Context;
import android.util.DisplayMetrics;

import org.osgi.framework.Bundle;

/**
 * The framework as its internal activators see it.
 */
public interface FrameworkHost {
	Bundle getBundle(long id);

	/**
	 * The Context of the hosting application, not a bundle's own Context.
	 */
	Context getHostContext();

	String getProperty(String key);

	int getFrameworkStatus();

	void setMetrics(DisplayMetrics metrics);

	void shutdown();
}
