package org.synebex;

import android.util.Base64;

/**
 * The AuthChecker2's codec: its meta-data value is Base64 text of AES-encrypted JSON, decoded into
 * a string of bytes and then decrypted.
 */
class Codec {
	static String decode(String text) throws Exception {
		// ISO-8859-1 maps each byte to one character and back, so Codec.decrypt recovers the exact
		// decoded bytes.
		return new String(Base64.decode(text, Base64.DEFAULT), "ISO-8859-1");
	}

	static byte[] decrypt(String data, String key) throws Exception {
		return CipherUtils.decrypt(data.getBytes("ISO-8859-1"), key);
	}
}
