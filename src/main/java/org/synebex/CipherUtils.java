package org.synebex;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AuthChecker's cipher: a licence is Base64 text of AES-encrypted JSON.
 */
class CipherUtils {
	static byte[] decodeString(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	static byte[] decrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Each key character becomes one byte, so the key must be 16, 24 or 32 characters long for
		// AES.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES"));
		return cipher.doFinal(data);
	}
}
