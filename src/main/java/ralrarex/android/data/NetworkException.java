/*
 * An IOException type for failures in talking to the server.
 */
package ralrarex.android.data;

import java.io.IOException;

/** A failed exchange with the game's server. */
public class NetworkException extends IOException {
	public NetworkException(String message) {
		super(message);
	}
}
