/*
 * Opens packaged assets by name through the application instance's AssetManager. exists probes by
 * opening a stream and closing it, and variants gives the single name to try.
 */
package ralrarex.android.data;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;

/** Finds packaged assets (src/main/assets) through the Activity's AssetManager. */
public final class AssetLookup {
	private AssetLookup() {
	}

	/** The names to try for an asset path, in order. Assets are packaged under the names the code uses. */
	public static String[] variants(String path) {
		return new String[] {path};
	}

	/** Opens the asset; a missing asset throws IOException. */
	public static InputStream openStream(String name) throws IOException {
		return IApplication.getInstance().getAssets().open(name);
	}

	public static boolean exists(String name) {
		try {
			// The stream is closed at once, because only whether open succeeds matters.
			openStream(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
