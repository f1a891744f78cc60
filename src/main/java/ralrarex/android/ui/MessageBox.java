/*
 * show posts the building of an AlertDialog to the UI thread and waits on a CountDownLatch that
 * the dialog's dismiss listener counts down. The answer comes back through a one-element array
 * written on the UI thread, which starts at the default answer.
 */
package ralrarex.android.ui;

import java.util.concurrent.CountDownLatch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

/**
 * A system dialog: type 0 information and 2 error (one OK button), 3 a yes/no question. show()
 * blocks the calling (loop) thread until the player answers on the UI thread.
 */
public final class MessageBox {

	/** show() results. */
	public static final int OK = 1, YES = 4, NO = 8;

	private final int type;
	private final String title;
	private String message = "";

	public MessageBox(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Shows the dialog and waits for the answer: YES or NO for type 3, else OK. */
	public int show() {
		final IApplication app = IApplication.getInstance();
		// With no Activity, or when called on the UI thread, where waiting would keep the dialog
		// from ever showing, the default answer is returned at once.
		if (app == null || Looper.myLooper() == Looper.getMainLooper()) return type == 3 ? NO : OK;
		// An array lets the listener write the answer. It stays NO unless the positive button is
		// pressed, so the negative button needs no listener.
		final int[] answer = { type == 3 ? NO : OK };
		final CountDownLatch done = new CountDownLatch(1);
		app.runOnUiThread(new Runnable() {
			public void run() {
				// Not cancelable, so the dialog closes only through its buttons.
				AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(message).setCancelable(false);
				if (type == 3) {
					b.setPositiveButton("\u597d", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							answer[0] = YES;
						}
					});
					b.setNegativeButton("\u4e0d", null);
				} else {
					b.setPositiveButton("OK", null);
				}
				AlertDialog dialog = b.create();
				// The dismiss comes after the button's click listener has run, so the answer is
				// already set when the latch opens.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						done.countDown();
					}
				});
				dialog.show();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupted wait keeps the interrupt flag and returns whatever the answer holds
			// at that moment.
			Thread.currentThread().interrupt();
		}
		return answer[0];
	}
}
