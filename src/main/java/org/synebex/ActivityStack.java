/*
 * Serializable together with the records it holds.
 */
package org.synebex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved ActivityRecords, oldest first.
 */
class ActivityStack implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<ActivityRecord> records = new ArrayList<ActivityRecord>();

	List<ActivityRecord> getRecords() {
		// Returns the live list, so callers change the stack in place.
		return records;
	}
}
