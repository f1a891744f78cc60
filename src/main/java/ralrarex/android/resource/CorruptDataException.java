/*
 * Signals a stored record whose checksum fails to match its data.
 */
package ralrarex.android.resource;

import java.io.IOException;

/** A stored record whose checksum does not match its data. */
public class CorruptDataException extends IOException {
	public CorruptDataException() {
	}
}
