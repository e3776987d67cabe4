/*
 * Maps buffer choices to byte sizes via a power-of-two exponent, with NONE meaning zero.
 */
package de.lanlenix.firecapture.common;

public enum Buffer {NONE, BUFFER_4KB, BUFFER_8KB, BUFFER_16KB, BUFFER_32KB, BUFFER_64KB, BUFFER_128KB;

	@Override
	public String toString() {
		return this == NONE ? "NONE" : (ordinal() < 3 ? "  " : "") + name().substring(7); 
	}
	
	public int getBufferSize() {
		return this == NONE ? 0 : (1 << getBufferMask());
	}
	
	public static Buffer get(String s) {
		try {
			return valueOf(s);
		} catch (Exception e) {
			return NONE;
		}
	}

	public int getBufferMask() {
		// Exponent is ordinal plus 11, so BUFFER_4KB (ordinal 1) gives 12, and 1 << 12 = 4096.
		return this == NONE ? 0 : ordinal() + 11;
	}
}
