/*
 * Converts a long to and from its first 8 bytes, most significant byte first.
 */
package ralrarex.android.resource;

/** The 8-byte record header: a long, big-endian. */
public final class HeaderCodec {
	private HeaderCodec() {
	}

	/** Writes value into the first 8 bytes of out and returns out. */
	public static byte[] encode(long value, byte[] out) {
		for (int i = 0; i < 8; i++) {
			// For example, 0x0102030405060708L is written as the bytes 01 through 08 in that
			// order.
			out[i] = (byte) (value >>> (56 - 8 * i));
		}
		return out;
	}

	/** Reads the long from the first 8 bytes. */
	public static long decode(byte[] in) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			// The mask stops a byte such as 0x80 from sign-extending into the higher bits already
			// shifted in.
			value = (value << 8) | (in[i] & 0xff);
		}
		return value;
	}
}
