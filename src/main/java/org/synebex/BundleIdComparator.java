/*
 * Orders bundles by ascending bundle id.
 */
package org.synebex;

import java.util.Comparator;

import org.osgi.framework.Bundle;

class BundleIdComparator implements Comparator {
	
	final Framework framework;
	BundleIdComparator(Framework framework){
		this.framework = framework;
	}

	public int compare(Object o1, Object o2) {
             long id1 = ((Bundle)o1).getBundleId();
             long id2 = ((Bundle)o2).getBundleId();
             // Uses explicit comparisons rather than subtracting longs, so a large id difference
             // cannot overflow into an int. For ids 3 and 7 the result is -1.
             return (id1 > id2) ? 1 : (id1 < id2) ? -1 : 0;
	}
}
