/*
 * Delivers a bundle event to a listener by casting both to the bundle-specific OSGi types. A
 * mismatched pair raises ClassCastException.
 */
package org.synebex;

import java.util.EventListener;
import java.util.EventObject;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

class BundleEventDispatcher implements EventDelivery
{
	final Framework framework;
	BundleEventDispatcher(Framework framework){
		this.framework = framework;
	}
	public void deliver(EventListener l, EventObject ev) {
		((BundleListener) l).bundleChanged((BundleEvent) ev);
	}

}
