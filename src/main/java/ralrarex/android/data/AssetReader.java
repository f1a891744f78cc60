/*
 * Loads an asset fully into memory, giving null when it cannot be opened.
 */
package ralrarex.android.data;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.resource.StreamUtils;

/** Reads a whole packaged asset. */
public final class AssetReader {
	private AssetReader() {
	}

	/** The asset's bytes, or null when there is no such asset. */
	public static byte[] load(String name) {
		InputStream in;
		try {
			in = AssetLookup.openStream(name);
		} catch (IOException e) {
			return null;
		}
		// The second try closes the stream even when readAll throws; an error on close is dropped,
		// so the bytes already read are still returned.
		try {
			return StreamUtils.readAll(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
