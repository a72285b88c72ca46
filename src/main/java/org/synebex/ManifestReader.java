package org.synebex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads a bundle's manifest headers, and turns the package headers into the attribute table of its
 * module.
 */
class ManifestReader {

	/**
	 * The main headers of the jar at that path; the jar is closed again whether or not they read.
	 */
	static Map readManifest(String path) throws IOException {
		JarFile jar = new JarFile(path);
		try {
			return readManifest(jar);
		} finally {
			jar.close();
		}
	}

	/**
	 * The main headers of the jar's manifest by name; empty when it has none.
	 */
	static Map readManifest(JarFile jar) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		Manifest manifest = jar.getManifest();
		if (manifest != null) {
			for (Map.Entry<Object, Object> header : manifest.getMainAttributes().entrySet()) {
				// Manifest attribute values are Strings, so the cast holds.
				headers.put(((Attributes.Name) header.getKey()).toString(), (String) header.getValue());
			}
		}
		return headers;
	}

	/**
	 * The name of a Bundle-SymbolicName header, without its directives; null for none.
	 */
	static String symbolicName(String header) {
		// "com.x;singleton:=true" gives "com.x".
		return header == null ? null : header.split(";")[0].trim();
	}

	/**
	 * Import-Package and Export-Package give rows {package, version, wire}, the uses directives of
	 * the exports the propagated packages, and DynamicImport-Package its patterns.
	 */
	static Object[][] readAttributes(Map headers) {
		List<Object[]> imports = new ArrayList<Object[]>();
		List<Object[]> exports = new ArrayList<Object[]>();
		List<String> propagates = new ArrayList<String>();
		List<String> dynamicImports = new ArrayList<String>();
		readClauses((String) headers.get("Import-Package"), imports, null);
		readClauses((String) headers.get("Export-Package"), exports, propagates);
		List<Object[]> dynamic = new ArrayList<Object[]>();
		readClauses((String) headers.get("DynamicImport-Package"), dynamic, null);
		// Only the patterns of dynamic imports are kept; their versions are dropped.
		for (Object[] row : dynamic) {
			dynamicImports.add((String) row[0]);
		}
		return new Object[][]{
				{"imports", imports.toArray(new Object[imports.size()][])},
				{"exports", exports.toArray(new Object[exports.size()][])},
				{"propagates", propagates.toArray()},
				{"dynamic-imports", dynamicImports.toArray(new String[dynamicImports.size()])},
				{"valid", Boolean.FALSE}};
	}

	private static void readClauses(String header, List<Object[]> rows, List<String> uses) {
		for (String clause : split(header, ',')) {
			List<String> names = new ArrayList<String>();
			// A clause with no version attribute gets {0, 0, 0}.
			int[] version = new int[3];
			for (String part : split(clause, ';')) {
				int equals = part.indexOf('=');
				String key = (equals < 0) ? part : part.substring(0, equals).trim();
				// Quotes are stripped, so version="1.2" reads as 1.2.
				String value = (equals < 0) ? null : part.substring(equals + 1).trim().replace("\"", "");
				// A part without '=' is a package name. One clause may list several names that
				// share its attributes, so "a;b;version=1" gives rows for a and b, both at {1, 0,
				// 0}.
				if (equals < 0) {
					names.add(part);
				} else if (key.equals("version") || key.equals("specification-version")) {
					version = parseVersion(value);
				} else if (key.equals("uses:") && uses != null) {
					for (String used : split(value, ',')) {
						if (!uses.contains(used)) {
							uses.add(used);
						}
					}
				}
			}
			for (String name : names) {
				// The third column, the wire, starts null.
				rows.add(new Object[]{name, version, null});
			}
		}
	}

	/**
	 * "1.2.3" gives {1, 2, 3}, missing parts are 0, and a range "[1.0,2.0)" gives its floor.
	 */
	static int[] parseVersion(String text) {
		int[] version = new int[3];
		// The leading bracket is dropped and only the text before a comma is read, so "(1.5,2)"
		// gives {1, 5, 0}. Parts past the third are ignored, but a non-numeric part among the
		// first three throws NumberFormatException.
		String[] parts = text.replaceAll("^[\\[(]", "").split(",")[0].trim().split("\\.");
		for (int i = 0; i < 3 && i < parts.length; i++) {
			version[i] = Integer.parseInt(parts[i].trim());
		}
		return version;
	}

	/**
	 * Splits at the separator outside double quotes, trimming and dropping empty parts.
	 */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		// A null header gives no parts, so an absent header yields an empty table.
		if (text != null) {
			boolean quoted = false;
			int start = 0;
			// The loop runs one past the end so the last part is taken without a trailing
			// separator.
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || (text.charAt(i) == separator && !quoted)) {
					if (text.substring(start, i).trim().length() > 0) {
						parts.add(text.substring(start, i).trim());
					}
					start = i + 1;
				} else if (text.charAt(i) == '"') {
					// Separators inside quotes, such as the commas of uses:="a,b", do not split.
					quoted = !quoted;
				}
			}
		}
		return parts;
	}
}
