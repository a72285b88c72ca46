/*
 * Every call names its bundle by BundleContext and reports success as a boolean. Styles are kept
 * under a key or a service class name, optionally with properties. The theme is chosen by bundle
 * id or by Bundle, optionally with a mode.
 */
package org.apkplug.Bundle.Theme;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Keeps the theme styles of bundles and switches the theme between bundles.
 */
public interface ThemeControl {
	boolean addDefaultStyles(BundleContext context, ApkplugTheme theme);

	boolean addStyles(BundleContext context, String key, Object themestyles);

	boolean addStyles(BundleContext context, String serviceClass, Object themestyles,
			Dictionary props);

	boolean removeStyles(BundleContext context, String serviceClass);

	Bundle currentTheme(BundleContext context);

	boolean setTheme(BundleContext context, long bundleID);

	boolean setTheme(BundleContext context, Bundle bundle);

	boolean setTheme(BundleContext context, Bundle bundle, int mode);
}
