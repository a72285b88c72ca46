/*
 * Gives one bundle its OSGi BundleContext by forwarding each call to the shared Framework.
 * Listener registration, service lookups, data files and service registration are tagged with the
 * owning BundleImpl. getServiceReference narrows the array from getServiceReferences to one entry
 * through selectHighestRanked. Both Android-context getters return the context held by the
 * bundle's record.
 */
package org.synebex;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

class BundleContextImpl implements BundleContext {
	private Framework framework = null;
	private BundleImpl bundleImpl = null;

	protected BundleContextImpl(Framework framework, BundleImpl bundleImpl) {
		this.framework = framework;
		this.bundleImpl = bundleImpl;
	}

	// Picks the highest ranking; on equal ranking the lower service id wins.
	private ServiceReference selectHighestRanked(ServiceReference[] references) {
		// A missing service.ranking counts as 0. Example: references with (ranking 5, id 7), (5,
		// 3) and (2, 9). The first seeds the selection. The second ties on ranking with a smaller
		// id, so it replaces the first. The third ranks lower, so the result is the id 3
		// reference. A null array returns null, and an empty array returns null because the loop
		// never runs.
		ServiceReference selectedRef = null;
		Long selectedId = null;

		if (references != null) {
			if (references.length == 1) {
				selectedRef = references[0];
			} else {
				Integer selectedRanking = null;
				for (int i = 0; i < references.length; i++) {
					ServiceReference ref = references[i];

					// The first element seeds the selection and is then compared with itself
					// below, which changes nothing.
					if (selectedRef == null) {
						selectedRef = ref;
						selectedRanking = (Integer) ref
								.getProperty("service.ranking");
						if (selectedRanking == null) {
							selectedRanking = new Integer(0);
						}
						selectedId = (Long) ref.getProperty("service.id");
					}

					Integer currentRanking = (Integer) ref
							.getProperty("service.ranking");
					if (currentRanking == null) {
						currentRanking = new Integer(0);
					}

					if (selectedRanking.compareTo(currentRanking) < 0) {
						selectedRef = ref;
						selectedId = (Long) ref.getProperty("service.id");
						selectedRanking = currentRanking;
					} else if (selectedRanking.compareTo(currentRanking) == 0) {
						Long currentId = (Long) ref.getProperty("service.id");
						// When the candidate lacks an id but the selected one has one, the current
						// selection is kept.
						if (selectedId != null && currentId != null) {
							if (selectedId.compareTo(currentId) > 0) {
								selectedRef = ref;
								selectedId = (Long) ref.getProperty("service.id");
							}
						} else if (selectedId == null) {
							// The selected reference has no id, so this one is taken.
							selectedRef = ref;
							selectedId = (Long) ref.getProperty("service.id");
						}
					}
				}
			}
		}

		return selectedRef;
	}

	@Override
	public void addBundleListener(BundleListener listener) {

		// Registration passes the owning bundle, while removal passes only the listener.
		framework.addBundleListener((Bundle) bundleImpl, listener);
	}

	public void addFrameworkListener(FrameworkListener listener) {
		framework.addFrameworkListener((Bundle) bundleImpl, listener);
	}

	public void addServiceListener(ServiceListener listener) {
		try {
			// Uses a null filter and discards any InvalidSyntaxException, so this overload
			// declares none.
			addServiceListener(listener, null);
		} catch (InvalidSyntaxException ex) {
		}
	}

	public void addServiceListener(ServiceListener listener, String filter)
			throws InvalidSyntaxException {
		Framework.debug("BundleContext.addServiceListener(l, \"" + filter + "\")");
		framework.addServiceListener(bundleImpl, listener, filter);
	}

	public Filter createFilter(String filter) {
		return new ServiceFilter(filter);
	}

	public Context getAndroidContext() {
		return bundleImpl.getRecord().getAndroidContext();
	}

	@Override
	public Bundle getBundle() {
		return bundleImpl;
	}

	public Bundle getBundle(long id) {
		return framework.getBundle(id);
	}

	/**
	 * Returns the same object as getAndroidContext.
	 */
	public Context getBundleContext() {
		return bundleImpl.getRecord().getAndroidContext();
	}

	public Bundle[] getBundles() {
		return framework.getBundles();
	}

	public File getDataFile(String filename) {
		Framework.debug("BundleContext.getDataFile()");
		return framework.getDataFile(bundleImpl, filename);
	}

	public String getProperty(String key) {
		return framework.getProperty(key);
	}

	@Override
	public Object getService(ServiceReference ref) {
		// Both getService and ungetService reject a null reference with a NullPointerException
		// before the framework is reached.
		if (ref == null) {
			throw new NullPointerException(
					"Specified service reference cannot be null.");
		}
		return framework.getService(bundleImpl, ref);
	}

	@Override
	public ServiceReference getServiceReference(String clazz) {
		Framework.debug("BundleContext.getServiceReference()");
		ServiceReference service = null;
		try {
			// A null filter matches by class name only. The result is null when nothing matches or
			// when the framework reports a syntax error, which is logged as a warning.
			service = selectHighestRanked(getServiceReferences(
					clazz, null));
		} catch (InvalidSyntaxException e) {
			Framework.warn("BundleContextImpl: " + e);
			return service;
		}
		return service;
	}

	public ServiceReference[] getServiceReferences(String clazz, String filter)
			throws InvalidSyntaxException {
		Framework.debug("BundleContext.getServiceReferences()");
		return framework.getServiceReferences(clazz, filter);
	}

	/**
	 * The same references as getServiceReferences: every bundle here sees every service class.
	 */
	public ServiceReference[] getAllServiceReferences(String clazz, String filter)
			throws InvalidSyntaxException {
		return getServiceReferences(clazz, filter);
	}

	public Bundle installBundle(String location) {
		return installBundle(location, null);
	}

	public Bundle installBundle(String location, InputStream is) {
		return null;
	}

	@Override
	public ServiceRegistration registerService(String clazz,
			Object service, Dictionary properties) {
		// Wrapping the single name in a one-element array lets both overloads share one
		// registration path.
		return registerService(new String[] { clazz }, service, properties);
	}

	public ServiceRegistration registerService(String[] clazzes,
			Object service, Dictionary properties) {
		return framework.registerService(bundleImpl, clazzes, service,
				properties);
	}

	public void removeBundleListener(BundleListener listener) {
		framework.removeBundleListener(listener);
	}

	public void removeFrameworkListener(FrameworkListener listener) {
		framework.removeFrameworkListener(listener);
	}

	public void removeServiceListener(ServiceListener listener) {
		framework.removeServiceListener(listener);
	}

	@Override
	public boolean ungetService(ServiceReference ref) {
		if (ref == null) {
			throw new NullPointerException(
					"Specified service reference cannot be null.");
		}
		// Reports true only when the framework returns a non-null result for the release.
		return framework.ungetService(bundleImpl, ref) != null;
	}

}
