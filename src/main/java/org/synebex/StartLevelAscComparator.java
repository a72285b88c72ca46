/*
 * Orders bundles by ascending start level. Each level is read from the bundle's record, with the
 * framework's initial bundle start level passed in.
 */
package org.synebex;

import java.util.Comparator;

class StartLevelAscComparator implements Comparator
{   

	final Framework framework;
	StartLevelAscComparator(Framework framework){
		this.framework = framework;
	}
	
    public int compare(Object o1, Object o2)
    {
        int startLevel1 = ((BundleImpl) o1).
                getRecord().readStartLevel(this.framework.getInitialBundleStartLevel());
        int startLevel2 = ((BundleImpl) o2).
        		getRecord().readStartLevel(this.framework.getInitialBundleStartLevel());
        // For levels 1 and 5 this returns -1, so lower levels sort first.
        return (startLevel1 > startLevel2)
            ? 1
            : (startLevel1 < startLevel2)
            ? -1
            : 0;
    }
}
