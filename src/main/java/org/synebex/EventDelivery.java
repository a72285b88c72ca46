package org.synebex;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Hands one event to one listener of the matching kind.
 */
interface EventDelivery {
	/**
	 * Framework pairs each listener list with its own delivery, so l and ev are of that kind.
	 */
	void deliver(EventListener l, EventObject ev);
}
