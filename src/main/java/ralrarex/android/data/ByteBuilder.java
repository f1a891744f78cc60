/*
 * Extends ByteArrayOutputStream with a copy of any range of what was written.
 */
package ralrarex.android.data;

import java.io.ByteArrayOutputStream;

/** A growing byte buffer written as an OutputStream. */
public final class ByteBuilder extends ByteArrayOutputStream {
	/** A copy of len bytes from off. */
	public byte[] slice(int off, int len) {
		byte[] b = new byte[len];
		// Copies straight from the inner buffer; off + len must not pass size().
		System.arraycopy(buf, off, b, 0, len);
		return b;
	}
}
