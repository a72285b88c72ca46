package org.apkplug.Bundle;

import org.osgi.framework.Bundle;

/**
 * Result of an install through BundleControl. Codes: 0 the file names no bundle or could not be
 * installed (bundle null), 1 the same version is installed, 2 a newer version is installed, 3 the
 * two versions can't be compared, 4 installed. For 1, 2 and 3 the bundle is the installed one.
 */
public interface installCallback {
	/**
	 * Only code 4 means this call installed a bundle; with code 0 the bundle is null.
	 */
	void callback(int code, Bundle bundle);
}
