/*
 * Opens web pages for the game through the running IApplication.
 */
package ralrarex.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** What the game asks of the phone outside its own screen: opening web pages. */
public final class Platform {
	private Platform() {
	}

	/** Opens url in the browser (an ACTION_VIEW intent). */
	public static void openUrl(String url) {
		IApplication app = IApplication.getInstance();
		if (app == null || url == null) return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the browser start outside the game's own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			app.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("Platform", "no browser for " + url);
		}
	}
}
