/*
 * Record of one service held by a ThemeManager for a bundle. registration is null while the
 * service is not published, and bundleId is -1 until it is assigned.
 */
package org.synebex;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class ServiceEntry {
	final ThemeManager owner;
	ServiceRegistration registration;
	BundleContext bundleContext;
	Object service;
	Dictionary properties;
	String serviceName;
	long bundleId;

	ServiceEntry(ThemeManager _owner) {
		owner = _owner;
		bundleId = -1;
		registration = null;
	}
}
