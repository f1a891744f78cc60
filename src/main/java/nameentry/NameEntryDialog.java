/*
 * Asks the user for one line of text from a game thread. show posts an AlertDialog with a
 * single-line field to the UI thread and blocks the caller on a latch until the dialog is
 * dismissed. The OK listener copies the field's text into a shared one-element array, which the
 * caller returns; cancel or the back key leave it null. After the wait, the display's key state is
 * cleared.
 */
package nameentry;

import java.util.concurrent.CountDownLatch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;

/** Android text input for a name: a dialog with a text field; show() waits for the answer. */
public final class NameEntryDialog {

	private final String title;
	private final String text;

	public NameEntryDialog() {
		this("", "");
	}

	public NameEntryDialog(String title, String text) {
		this.title = title;
		// A null text starts the field empty; the title goes to the builder as given.
		this.text = text == null ? "" : text;
	}

	/** The name entered, or null when cancelled. Blocks the calling (loop) thread. */
	public String show(final Display display) {
		final IApplication app = IApplication.getInstance();
		// On the main thread the posted Runnable could never run while this thread waits, so the
		// call gives null at once instead of blocking forever.
		if (app == null || Looper.myLooper() == Looper.getMainLooper()) return null;
		// A one-element array is used because the anonymous listener can only capture final locals
		// but must hand the text back.
		final String[] answer = { null };
		final CountDownLatch done = new CountDownLatch(1);
		app.runOnUiThread(new Runnable() {
			public void run() {
				final EditText field = new EditText(app);
				field.setSingleLine(true);
				field.setText(text);
				AlertDialog dialog = new AlertDialog.Builder(app).setTitle(title).setView(field).setCancelable(true)
						.setPositiveButton("\u597d", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {
								answer[0] = field.getText().toString();
							}
						}).setNegativeButton("\u53d6\u6d88", null).create();
				// Dismiss follows both buttons and the back key alike, so this is the single place
				// where the latch is released.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						done.countDown();
					}
				});
				dialog.show();
			}
		});
		try {
			// countDown happens-before await returns, so the text written on the UI thread is
			// visible here.
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// This drops key state latched while the dialog was up, so it does not act on the form
		// that resumes.
		if (display != null) display.reset();
		return answer[0];
	}
}
