/*
 * Provides the shared steps for the form tests: a bounded wait for the boot's hand-over, and one
 * frame of key or command input followed by the top form's update.
 */
package app.management;

import android.view.KeyEvent;

import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;

/** The steps the form tests share: the wait for the boot's hand-over, and one frame of input. */
final class GameSteps {

	private GameSteps() {
	}

	/** Waits until the boot has handed over (a ManagementScreen on top), then stops the game loop. */
	static void stopAfterHandOver() throws InterruptedException {
		// 600 waits of 50 ms bound this to about 30 seconds. On timeout it still stops the loop
		// and leaves the check to the caller.
		for (int i = 0; i < 600 && !(GameLoop.getInstance().top() instanceof ManagementScreen); i++) {
			Thread.sleep(50);
		}
		GameLoop.getInstance().stop();
	}

	/** One frame: key code (0 none) or soft command cmd (0 none), then the top form's update. */
	static Form press(int code, int cmd) throws Exception {
		Display display = Display.getInstance();
		if (code != 0) {
			// A key is sent as both down and up, so no key stays held into the next frame.
			display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		if (cmd != 0) {
			display.giveCommand(cmd);
		}
		Form top = GameLoop.getInstance().top();
		display.nextFrame(top);
		top.update();
		// The top is read again after update, because the update may push or pop a form.
		return GameLoop.getInstance().top();
	}

	/** One frame with key code pressed and released (0 = no key), then the top form's update. */
	static Form press(int code) throws Exception {
		return press(code, 0);
	}

	/** The kind of a menu screen on top, -1 for any other form (the room). */
	static int kind(Form f) {
		return f instanceof ManagementScreen ? ((ManagementScreen) f).kind : -1;
	}
}
