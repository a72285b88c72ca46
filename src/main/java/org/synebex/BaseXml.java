package org.synebex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the plugin-features readers: the attributes read from a tag, in document order, and
 * whether the reader has passed its closing tag.
 */
public class BaseXml {
	/**
	 * Keeps first-seen order; a repeated name keeps its first position but takes the last value.
	 */
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();

	protected boolean isEnd = false;

	protected void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * The tag a reader collects; a document has none of its own.
	 */
	public String getTagName() {
		return null;
	}
}
