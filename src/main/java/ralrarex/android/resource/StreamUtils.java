/*
 * Gives big-endian reads and writes of bytes, shorts, ints, floats, strings and byte arrays over
 * plain streams. The methods come in matching pairs, so a record written with the write methods
 * reads back with the same read calls in the same order. Every checked IOException is rethrown
 * through sneakyThrow, so it still reaches callers as an IOException that no signature declares.
 */
package ralrarex.android.resource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes big-endian values on plain streams. I/O errors are passed on unchecked, so
 * callers declare no exceptions. A stream that ends early throws EOFException.
 */
public final class StreamUtils {
	private StreamUtils() {
	}

	private static int next(InputStream in) {
		try {
			int b = in.read();
			// read returns -1 at the end of the stream, and that becomes an EOFException instead
			// of a byte value.
			if (b < 0) throw new EOFException();
			return b;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public static byte readByte(InputStream in) {
		return (byte) next(in);
	}

	public static boolean readBoolean(InputStream in) {
		return next(in) != 0;
	}

	public static short readShort(InputStream in) {
		// The cast keeps the sign, so bytes FF FE give -2; readString masks it back.
		return (short) ((next(in) << 8) | next(in));
	}

	public static int readInt(InputStream in) {
		// Java evaluates operands left to right, so the first byte read lands in the top bits:
		// bytes 00 00 01 02 give 258.
		return (next(in) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
	}

	public static float readFloat(InputStream in) {
		return Float.intBitsToFloat(readInt(in));
	}

	/** Reads exactly n bytes. */
	public static byte[] readBytes(InputStream in, int n) {
		byte[] b = new byte[n];
		try {
			int off = 0;
			// read may return fewer bytes than asked, so the loop continues until all n are in.
			while (off < n) {
				int r = in.read(b, off, n - off);
				if (r < 0) throw new EOFException();
				off += r;
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return b;
	}

	/** Reads an int32 length and that many bytes, as writeBytes(out, b, true) writes them; -1 gives null. */
	public static byte[] readBytes(InputStream in) {
		int n = readInt(in);
		// Any negative length gives null, matching the -1 that writeBytes writes for a null array.
		if (n < 0) return null;
		return readBytes(in, n);
	}

	/** Reads a string as writeString writes it: an unsigned 16-bit byte count and UTF-8 bytes. */
	public static String readString(InputStream in) {
		// The mask reads the count as unsigned, allowing up to 65535 bytes; readShort alone would
		// make counts of 0x8000 and above negative.
		int n = readShort(in) & 0xffff;
		try {
			return new String(readBytes(in, n), "UTF-8");
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Reads the rest of the stream. */
	public static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			// Reads in 4096-byte chunks until read reports the end of the stream.
			for (int n; (n = in.read(buf)) >= 0;) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return out.toByteArray();
	}

	private static void put(OutputStream out, byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public static void writeByte(OutputStream out, byte v) {
		put(out, new byte[] {v}, 0, 1);
	}

	public static void writeBoolean(OutputStream out, boolean v) {
		writeByte(out, (byte) (v ? 1 : 0));
	}

	public static void writeShort(OutputStream out, short v) {
		// The high byte goes first, matching readShort.
		put(out, new byte[] {(byte) (v >> 8), (byte) v}, 0, 2);
	}

	public static void writeInt(OutputStream out, int v) {
		put(out, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
	}

	public static void writeFloat(OutputStream out, float v) {
		writeInt(out, Float.floatToIntBits(v));
	}

	public static void writeString(OutputStream out, String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		// The length is cast to short, and readString masks it back to unsigned.
		writeShort(out, (short) b.length);
		put(out, b, 0, b.length);
	}

	/** Writes the bytes as they are; null writes nothing. */
	public static void writeBytes(OutputStream out, byte[] b) {
		writeBytes(out, b, false);
	}

	/** With lengthPrefix, an int32 length goes first (-1 for null), as readBytes(in) reads it. */
	public static void writeBytes(OutputStream out, byte[] b, boolean lengthPrefix) {
		if (lengthPrefix) writeInt(out, b == null ? -1 : b.length);
		if (b != null) put(out, b, 0, b.length);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
