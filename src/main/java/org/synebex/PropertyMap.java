package org.synebex;

import java.util.TreeMap;

/**
 * Service properties, whose keys match without regard to case.
 */
class PropertyMap extends TreeMap {
	PropertyMap() {
		// "objectClass" and "OBJECTCLASS" find the same entry. Keys must be Strings for this
		// comparator.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
