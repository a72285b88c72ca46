/*
 * Implements ThemeControl by keeping a list of style entries, one per bundle id and service name,
 * and by passing theme switches to PluginManager. addStyles registers the style object as an OSGi
 * service only when the adding bundle is PluginManager's current bundle; other entries are only
 * kept in the list. The constructor attaches a ThemeBundleListener that drops a bundle's entries
 * when it stops, updates or is uninstalled, and registers a ServiceRegistrationRefresher with the
 * theme-change registrar. Every access to the list is synchronized on it.
 */
package org.synebex;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.apkplug.Bundle.Theme.ApkplugTheme;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.apkplug.Bundle.Theme.ThemeControl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class ThemeManager implements ThemeControl {
	private Framework oscar = null;
	private PluginManager themeHost = null;
	private BundleContext context = null;

	/**
	 * Guarded by synchronizing on itself; holds at most one entry per bundle id and service name,
	 * because addStyles checks findStyle first.
	 */
	private ArrayList<ServiceEntry> styles = new ArrayList<ServiceEntry>();

	public ThemeManager(PluginManager themeHost, Framework oscar,BundleContext context,RegThemeChengeListener regt) {
		this.oscar = oscar;
		this.themeHost = themeHost;
		this.context = context;
		context.addBundleListener(new ThemeBundleListener(this));
		regt.registerOnThemeListener(new ServiceRegistrationRefresher(this));
	}

	/**
	 * Returns a new list, so callers can remove entries while iterating it.
	 */
	final List<ServiceEntry> getStylesByBundleId(long id) {
		List<ServiceEntry> result = new ArrayList<ServiceEntry>();

		synchronized (styles) {
			for (int i = 0; i < styles.size(); i++) {
				ServiceEntry l = styles.get(i);
				if (l.bundleId == id) {
					result.add(l);
				}
			}
		}

		return result;
	}

	private ServiceEntry findStyle(long bundleId, String key) {
		ServiceEntry result = null;

		synchronized (styles) {
			for (int i = 0; i < styles.size(); i++) {
				ServiceEntry l = styles.get(i);
				if (l.bundleId == bundleId && l.serviceName.equals(key)) {
					result = l;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes by bundle id and service name under the lock; when nothing matches, the list is
	 * unchanged.
	 */
	final void removeStyleEntry(long bundleId, String key) {
		synchronized (styles) {
			for (int i = 0; i < styles.size(); i++) {
				ServiceEntry l = styles.get(i);
				if (l.bundleId == bundleId && l.serviceName.equals(key)) {
					styles.remove(l);
				}
			}
		}
	}

	@Override
	public boolean addDefaultStyles(BundleContext context, ApkplugTheme theme) {
		// Keys the default styles by the theme interface's canonical class name.
		return addStyles(context, ApkplugTheme.class.getCanonicalName(), theme, null);
	}

	@Override
	public boolean addStyles(BundleContext context, String key,
			Object themestyles) {
		return addStyles(context, key, themestyles, null);
	}

	@Override
	public boolean addStyles(BundleContext context, String serviceClass,
			Object themestyles, Dictionary props) {

		// True only when all three arguments are non-null and the bundle had no entry under this
		// name; adding again keeps the existing entry and returns false.
		boolean result = false;
		if (context != null && serviceClass != null && themestyles != null) {
			ServiceEntry l = findStyle(context.getBundle().getBundleId(),
					serviceClass);

			if (l == null) {
				l = new ServiceEntry(this);
				l.bundleId = context.getBundle().getBundleId();
				l.bundleContext = context;
				l.service = themestyles;
				l.serviceName = serviceClass;
				l.properties = props;
				// E.g. bundle 5 adding while the current bundle is 5 gets a registration; if the
				// current bundle is 7 the entry is stored with registration null.
				if(PluginManager.getInstance(null).getCurrentBundle().getBundleId()==context.getBundle().getBundleId())//如果是当前
				    l.registration = context.registerService(
						serviceClass, themestyles, props);

				synchronized (styles) {
					styles.add(l); // 交给应用引用，方便管理
				}
				result = true;
			}
		}
		return result;
	}


	@Override
	public Bundle currentTheme(BundleContext context) {
		// Ignores the context and returns PluginManager's current bundle.
		return this.themeHost.getCurrentBundle();
	}

	@Override
	public boolean removeStyles(BundleContext context, String serviceClass) {
		// Returns true whenever context and serviceClass are non-null, whether or not an entry
		// existed; a held registration is unregistered and cleared before the entry is removed.
		boolean result = false;
		if (context != null && serviceClass != null) {
			ServiceEntry l = findStyle(context.getBundle().getBundleId(),
					serviceClass);
			if (l != null) {
				if (l.registration != null) {
					l.registration.unregister();
					l.registration = null;
				}

				removeStyleEntry(l.bundleId, l.serviceName);
			}
			result = true;

		}
		return result;
	}

	@Override
	public boolean setTheme(BundleContext context, long bundleID) {
       // Resolves the id to a bundle, then switches exactly as the Bundle overload does.
       Bundle bundle = this.oscar.getBundle(bundleID);
       return this.themeHost.switchToBundle(bundle);
	}

	@Override
	public boolean setTheme(BundleContext context, Bundle bundle) {
       return this.themeHost.switchToBundle(bundle);
	}

	@Override
	public boolean setTheme(BundleContext context, Bundle bundle, int mode) {
       // The mode is passed as its decimal string, e.g. 2 becomes "2".
       return this.themeHost.switchTheme(bundle,""+mode);
	}

}
