/*
 * Orders bundles by descending start level. Levels are read the same way as in the ascending
 * comparator.
 */
package org.synebex;

import java.util.Comparator;

class StartLevelDescComparator implements Comparator
{   
	final Framework framework;
	StartLevelDescComparator(Framework framework){
		this.framework = framework;
	}
	
    public int compare(Object o1, Object o2)
    {
        int startLevel1 = ((BundleImpl) o1).
                getRecord().readStartLevel(this.framework.getInitialBundleStartLevel());
        int startLevel2 = ((BundleImpl) o2).
        		getRecord().readStartLevel(this.framework.getInitialBundleStartLevel());
        // The tests are reversed, so for levels 1 and 5 this returns 1 and higher levels sort
        // first.
        return (startLevel1 < startLevel2)
            ? 1
            : (startLevel1 > startLevel2)
            ? -1
            : 0;
    }
}
