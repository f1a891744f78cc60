/*
 * Computes the standard CRC-32 of a whole array; the value fills the low 32 bits of the long, so
 * it is never negative.
 */
package ralrarex.android.resource;

import java.util.zip.CRC32;

/** CRC-32 of a byte array, as stored in the record header. */
public final class Crc32 {
	private Crc32() {
	}

	public static long checksum(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		return crc.getValue();
	}
}
