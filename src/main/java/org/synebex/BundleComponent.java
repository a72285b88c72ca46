/*
 * Lookup and bookkeeping are handed to the Framework: unregistering goes through it, and so do
 * property change events and the list of using bundles.
 */
package org.synebex;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A service that a bundle registered, kept in its BundleRecord: its registration and its reference
 * at once. Its properties hold the caller's ones with objectClass and service.id, and their keys
 * match without regard to case.
 */
class BundleComponent implements ServiceRegistration, ServiceReference {
	private final Framework framework;
	private final BundleImpl bundle;
	private final String[] classes;
	private final Long id;
	private final Object service;
	/**
	 * Replaced as a whole on each setProperties, never changed in place.
	 */
	private Map properties = null;
	private boolean registered = true;

	BundleComponent(Framework framework, BundleImpl bundle, String[] classes, long id,
			Object service, Dictionary props) {
		this.framework = framework;
		this.bundle = bundle;
		this.classes = classes;
		this.id = id;
		this.service = service;
		readProperties(props);
	}

	private void readProperties(Dictionary props) {
		Map map = new PropertyMap();
		// A null Dictionary gives an empty map before the two standard keys are added.
		for (Enumeration keys = (props == null) ? null : props.keys(); keys != null && keys.hasMoreElements(); ) {
			Object key = keys.nextElement();
			map.put(key, props.get(key));
		}
		// Put after the caller's entries, so a caller value under objectClass or service.id is
		// overwritten.
		map.put("objectClass", classes);
		map.put("service.id", id);
		properties = map;
	}

	Object getService() {
		return service;
	}

	boolean isRegistered() {
		return registered;
	}

	public ServiceReference getReference() {
		if (!registered) {
			throw new IllegalStateException("Service already unregistered");
		}
		return this;
	}

	public void setProperties(Dictionary props) {
		readProperties(props);
		// Listeners hear MODIFIED only after the new map is in place.
		framework.fireServiceEvent(ServiceEvent.MODIFIED, this);
	}

	public void unregister() {
		if (!registered) {
			throw new IllegalStateException("Service already unregistered");
		}
		// The Framework is told first; a second call finds registered false and throws.
		framework.unregisterService(bundle, this);
		registered = false;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public String[] getPropertyKeys() {
		return (String[]) properties.keySet().toArray(new String[properties.size()]);
	}

	public Bundle getBundle() {
		// Null once the service is unregistered.
		return registered ? bundle : null;
	}

	public Bundle[] getUsingBundles() {
		return framework.getUsingBundles(this);
	}

	/**
	 * True when the bundle sees the class under that name that the registering bundle sees.
	 */
	public boolean isAssignableTo(Bundle requester, String className) {
		try {
			return requester.loadClass(className) == bundle.loadClass(className);
		} catch (ClassNotFoundException e) {
			// A class that either bundle cannot load counts as assignable.
			return true;
		}
	}

	public String toString() {
		return "ServiceReference " + id + " " + java.util.Arrays.toString(classes);
	}
}
