/*
 * Tests and clears bits in int masks; isSet(5, 6) is true because bit 2 is in both values.
 */
package ralrarex.android.resource;

/** Bit tests on int flag sets. */
public final class Bits {
	private Bits() {
	}

	/** True when value has any of the given bits. */
	public static boolean isSet(int value, int bits) {
		return (value & bits) != 0;
	}

	/** value with the given bits cleared. */
	public static int clear(int value, int bits) {
		return value & ~bits;
	}
}
