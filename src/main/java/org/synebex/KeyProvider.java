package org.synebex;

/**
 * The key material of the AuthChecker: the key a licence is decrypted with, and the name of the
 * licence field compared with the host's apkplugstartrun property.
 */
class KeyProvider {
	byte[] getKey() {
		return new byte[] { 0x51, 0x37, 0x6b, 0x2d, 0x76, 0x39, 0x52, 0x64, 0x48, 0x32, 0x7a, 0x23,
				0x4c, 0x70, 0x38, 0x57 };
	}

	byte[] getFieldName() {
		return new byte[] { 115, 116, 97, 114, 116, 114, 117, 110 };
	}
}
