/*
 * Delivers a framework event to a listener by casting both to the framework-specific OSGi types. A
 * mismatched pair raises ClassCastException.
 */
package org.synebex;

import java.util.EventListener;
import java.util.EventObject;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

class FrameworkEventDispatcher implements EventDelivery
{
	final Framework framework;
	FrameworkEventDispatcher(Framework framework){
		this.framework = framework;
	}
	public void deliver(EventListener l, EventObject ev) {
		 ((FrameworkListener) l).frameworkEvent((FrameworkEvent) ev);
	}

}
