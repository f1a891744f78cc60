/*
 * Reversibly alters record bytes in place by adding a value that depends on position, modulo 256,
 * and subtracting it again.
 */
package ralrarex.android.resource;

/**
 * Scrambles a stored record in place so that it is not plain text on disk; unscramble undoes
 * scramble exactly. Each byte is shifted by a value that depends on its position.
 */
public final class ScrambleCodec {
	private ScrambleCodec() {
	}

	private static int key(int i) {
		return (i * 73 + 41) & 0xff;
	}

	public static void scramble(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// The byte cast wraps the sum, so the matching subtraction in unscramble restores each
			// byte; both must start at offset 0 of the same record.
			data[i] = (byte) (data[i] + key(i));
		}
	}

	public static void unscramble(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] - key(i));
		}
	}
}
