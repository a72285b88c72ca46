package org.synebex;

/**
 * The key material of the AuthChecker2: the key its meta-data value is decrypted with, and the
 * names of the JSON fields that hold the package name and the enabled flag.
 */
class AuthKeys {
	byte[] getDecryptKey() {
		return new byte[] { 0x74, 0x5a, 0x33, 0x71, 0x2b, 0x4e, 0x38, 0x66, 0x57, 0x31, 0x63, 0x58,
				0x6a, 0x36, 0x50, 0x79 };
	}

	byte[] getPackageNameKey() {
		return new byte[] { 112, 97, 99, 107, 97, 103, 101, 110, 97, 109, 101 };
	}

	byte[] getEnabledKey() {
		return new byte[] { 101, 110, 97, 98, 108, 101, 100 };
	}
}
