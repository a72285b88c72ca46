/*
 * Holds one fixed text, built once in the constructor from a byte array with the platform default
 * charset and returned unchanged by getMessage.
 */
package org.synebex;

class UnauthorizedMessage {
	private String message;

	UnauthorizedMessage() {
		byte[] msgByte = new byte[] {
				78, 111, 116, 32, 97, 117, 116, 104, 111, 114, 105, 122, 101, 100, 32,
				98, 121, 32, 97, 112, 107, 112, 108, 117, 103, 32, 33, 32, 10, 80, 108, 101, 97,
				115, 101, 32, 103, 111, 32, 116, 111, 32, 116, 104, 101, 32, 97, 112, 107, 112,
				108, 117, 103, 32, 119, 101, 98, 115, 105, 116, 101, 32, 116, 111, 32, 111, 98,
				116, 97, 105, 110, 32, 97, 112, 112, 97, 117, 116, 104, 32, 10, 119, 101,
				98, 115, 105, 116, 101, 58, 119, 119, 119, 46, 97, 112, 107, 112, 108, 117, 103,
				46, 99, 111, 109, 32, 46 };
		message = new String(msgByte);
	}

	public String getMessage() {
		return message;
	}
}
