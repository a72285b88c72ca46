package org.synebex;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the comma-separated class lists of bundle headers.
 */
class StringLists {
	/**
	 * "a.B, c.D" gives {"a.B", "c.D"}; blanks are trimmed and empty items dropped.
	 */
	static String[] split(String list) {
		List<String> items = new ArrayList<String>();
		// A null list throws NullPointerException. A list of only commas gives an empty array.
		for (String item : list.split(",")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items.toArray(new String[items.size()]);
	}
}
