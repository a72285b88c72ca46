/*
 * Builds six strings from fixed byte arrays in the constructor, decoding them with the platform
 * default charset, and returns each through a getter. The StyleEngine owner is stored and not
 * otherwise used here.
 */
package org.synebex;

class StringConstants {
	final StyleEngine owner;

	/**
	 * Assigned once in the constructor and never changed afterwards.
	 */
	private String stringConstant1;
	private String stringConstant2;
	private String stringConstant3;
	private String stringConstant4;
	private String stringConstant5;
	private String stringConstant6;

	/**
	 * All six are decoded at construction, so every getter returns a non-null string as soon as
	 * the object exists.
	 */
	StringConstants(StyleEngine owner) {
		this.owner = owner;
		stringConstant1 = new String(new byte[] { (byte) (0x73), (byte) (0x4D),
				(byte) (0x61), (byte) (0x69), (byte) (0x6E), (byte) (0x4C),
				(byte) (0x6F), (byte) (0x6F), (byte) (0x70), (byte) (0x65),
				(byte) (0x72) });
		stringConstant2 = new String(new byte[] { (byte) (0x73), (byte) (0x48),
				(byte) (0x61), (byte) (0x6E), (byte) (0x64), (byte) (0x6C),
				(byte) (0x65), (byte) (0x72) });
		stringConstant3 = new String(new byte[] { (byte) (0x6D), (byte) (0x48) });
		stringConstant4 = new String(new byte[] { (byte) (0x6D), (byte) (0x4C),
				(byte) (0x6F), (byte) (0x6F), (byte) (0x70), (byte) (0x65),
				(byte) (0x72) });
		stringConstant5 = new String(new byte[] { (byte) (0x6D), (byte) (0x51),
				(byte) (0x75), (byte) (0x65), (byte) (0x75), (byte) (0x65) });
		stringConstant6 = new String(new byte[] { (byte) (0x6D), (byte) (0x4D),
				(byte) (0x65), (byte) (0x73), (byte) (0x73), (byte) (0x61),
				(byte) (0x67), (byte) (0x65), (byte) (0x73) });
	}

	public String getStringConstant1() {
		return stringConstant1;
	}

	public String getStringConstant3() {
		return stringConstant3;
	}

	public String getStringConstant4() {
		return stringConstant4;
	}

	public String getStringConstant5() {
		return stringConstant5;
	}

	public String getStringConstant6() {
		return stringConstant6;
	}

	public String getStringConstant2() {
		return stringConstant2;
	}
}
