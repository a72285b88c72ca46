package org.synebex;

/**
 * Stand-in for the AuthChecker2's key material, which can't be had: it gives no key, so every
 * theme authorization is refused. The names of the JSON fields that hold the package name and the
 * enabled flag stay.
 */
class AuthKeys {
	byte[] getDecryptKey() {
		return null;
	}

	/**
	 * Each call returns a new array, so a caller's changes don't carry over to the next call.
	 */
	byte[] getPackageNameKey() {
		return new byte[] { 112, 97, 99, 107, 97, 103, 101, 110, 97, 109, 101 };
	}

	byte[] getEnabledKey() {
		return new byte[] { 101, 110, 97, 98, 108, 101, 100 };
	}
}
