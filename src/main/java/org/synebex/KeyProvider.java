package org.synebex;

/**
 * Stand-in for the AuthChecker's key material, which can't be had: it gives no key, so every
 * licence value is refused. The name of the licence field compared with the host's
 * apkplugstartrun property stays.
 */
class KeyProvider {
	byte[] getKey() {
		return null;
	}

	/**
	 * A new array is built on each call, so a caller may change it without affecting later calls.
	 */
	byte[] getFieldName() {
		return new byte[] { 115, 116, 97, 114, 116, 114, 117, 110 };
	}
}
