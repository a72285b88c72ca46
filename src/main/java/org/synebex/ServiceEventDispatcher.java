/*
 * Delivers a service event to a listener by casting both to the service-specific OSGi types. A
 * mismatched pair raises ClassCastException.
 */
package org.synebex;

import java.util.EventListener;
import java.util.EventObject;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

class ServiceEventDispatcher implements EventDelivery
{
	final Framework framework;
	ServiceEventDispatcher(Framework framework){
		this.framework = framework;
	}
	public void deliver(EventListener l, EventObject ev) {
		((ServiceListener) l).serviceChanged((ServiceEvent) ev);
	}

}
