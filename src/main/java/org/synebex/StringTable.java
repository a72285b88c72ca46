package org.synebex;

/**
 * StringResolver's table. The strings that callers read are built from bytes, as StringConstants
 * builds its own; an id that no caller reads has no string.
 */
class StringTable {
	final StringResolver owner;

	StringTable(StringResolver owner) {
		this.owner = owner;
	}

	String string0() {
		// Callers must expect null from every id that has no string.
		return null;
	}

	String string1() {
		return null;
	}

	String string2() {
		// Each call builds a new String from these bytes with the platform default charset.
		return new String(new byte[] { (byte) (0x6D), (byte) (0x42), (byte) (0x61), (byte) (0x73),
				(byte) (0x65) });
	}

	String string3() {
		return new String(new byte[] { (byte) (0x6D), (byte) (0x50), (byte) (0x61), (byte) (0x63),
				(byte) (0x6B), (byte) (0x61), (byte) (0x67), (byte) (0x65), (byte) (0x49),
				(byte) (0x6E), (byte) (0x66), (byte) (0x6F) });
	}

	String string4() {
		return null;
	}

	String string5() {
		return null;
	}

	String string6() {
		return null;
	}

	String string7() {
		return null;
	}

	String string8() {
		return null;
	}

	String string9() {
		return null;
	}

	String string10() {
		return null;
	}

	String string11() {
		return null;
	}

	String string12() {
		return null;
	}

	String string13() {
		return null;
	}
}
