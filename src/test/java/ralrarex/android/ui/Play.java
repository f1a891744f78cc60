/*
 * Launches IApplication under Robolectric with native graphics and plays the -Dplay script step by
 * step. Keys and taps go to the Display and BACK goes to the Activity. Dialogs are answered
 * through ShadowDialog, and shots save the Display's snapshot. After each input, settle idles the
 * main looper until the game has drawn two more frames or a dialog shows, and then the top form is
 * printed. The GameLoop is stopped in finally so it does not outlive the run.
 */
package ralrarex.android.ui;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.management.GameLoop;

/**
 * The start command: launches the game's Activity under Robolectric and plays a script, e.g.
 * mvn -q test -Dtest=Play -Dplay="OK; wait 500; shot boot". Steps (separated by ';' or new lines):
 * LEFT RIGHT UP DOWN OK (keys), BACK, cmd N (soft command N), tap X Y (240 x 240 game
 * coordinates), text WORDS (answers a text input), yes / no (answers a system dialog), wait MS,
 * shot NAME (saves the screen as play/NAME.png in the build directory), restart (closes the app
 * and starts it again; its saved records stay). After each step it prints the current form.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	private ActivityController<IApplication> controller;
	private IApplication app;
	private Display display;

	@Test
	public void play() throws Exception {
		String script = System.getProperty("play", "");
		// Without a script the test is skipped rather than failed, so plain test runs pass it.
		Assume.assumeTrue("no -Dplay script", script.trim().length() > 0);
		start();
		try {
			settle();
			System.out.println("start -> " + GameLoop.getInstance().top());
			for (String step : script.split("[;\n]")) {
				step = step.trim();
				if (step.length() == 0) continue;
				run(step);
				System.out.println(step + " -> " + GameLoop.getInstance().top());
			}
		} finally {
			GameLoop.getInstance().stop();
		}
	}

	private void run(String step) throws Exception {
		// Splitting in two keeps the spaces inside text WORDS.
		String[] w = step.split("\\s+", 2);
		String word = w[0];
		String arg = w.length > 1 ? w[1].trim() : "";
		if (word.equals("LEFT")) key(KeyEvent.KEYCODE_DPAD_LEFT);
		else if (word.equals("RIGHT")) key(KeyEvent.KEYCODE_DPAD_RIGHT);
		else if (word.equals("UP")) key(KeyEvent.KEYCODE_DPAD_UP);
		else if (word.equals("DOWN")) key(KeyEvent.KEYCODE_DPAD_DOWN);
		else if (word.equals("OK")) key(KeyEvent.KEYCODE_DPAD_CENTER);
		else if (word.equals("BACK")) {
			// BACK goes through the Activity's dispatchKeyEvent, unlike the direction keys, which
			// go straight to the Display.
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			settle();
		} else if (word.equals("cmd")) {
			display.giveCommand(Integer.parseInt(arg));
			settle();
		} else if (word.equals("tap")) {
			String[] xy = arg.split("\\s+");
			tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
		} else if (word.equals("text")) {
			answer(arg, DialogInterface.BUTTON_POSITIVE);
		} else if (word.equals("yes")) {
			answer(null, DialogInterface.BUTTON_POSITIVE);
		} else if (word.equals("no")) {
			answer(null, DialogInterface.BUTTON_NEGATIVE);
		} else if (word.equals("wait")) {
			idle(Long.parseLong(arg));
		} else if (word.equals("shot")) {
			shot(arg);
		} else if (word.equals("restart")) {
			// The app is closed and started again; its saved records (files) stay.
			controller.pause().stop().destroy();
			start();
			settle();
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
		// getNextStartedActivity takes the Intent off Robolectric's queue, so each one the app
		// started is printed once.
		Intent opened = shadowOf(app).getNextStartedActivity();
		if (opened != null) System.out.println("  opened " + opened.getAction() + " " + opened.getData());
	}

	/** Starts the Activity: the game boots. */
	private void start() {
		// restart also calls start, so controller, app and display always refer to the newest
		// Activity.
		controller = Robolectric.buildActivity(IApplication.class).setup().visible();
		controller.windowFocusChanged(true);
		app = controller.get();
		display = Display.getInstance();
	}

	private void key(int code) {
		display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** A tap at (x, y) of the 240 x 240 layout, which the view shows centred and scaled. */
	private void tap(int x, int y) {
		// getScale is taken as a percentage. With a 480 x 600 view at scale 200, s is 2, and the
		// 240 x 240 layout has 0 side margin and 30 top margin in game units. Tap 10 10 then lands
		// at pixel 21, 81, and the 0.5 aims at the middle of the game pixel.
		float s = app.getScale() / 100f;
		float px = (x + (display.getWidth() / s - 240) / 2 + 0.5f) * s;
		float py = (y + (display.getHeight() / s - 240) / 2 + 0.5f) * s;
		long t = SystemClock.uptimeMillis();
		display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		// The up follows the down at the same point, 50 ms later by event time.
		display.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
		settle();
	}

	/** Answers the dialog on screen: types text into its field if given, then presses button. */
	private void answer(String text, int button) {
		Dialog d = null;
		// Waits up to 5 s, idling 20 ms at a time, for the latest dialog to be showing; earlier
		// dialogs are not looked at.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) break;
			d = null;
			idle(20);
		}
		if (d == null) throw new IllegalStateException("no dialog on screen");
		if (text != null) {
			EditText field = findField(d.getWindow().getDecorView());
			if (field == null) throw new IllegalStateException("the dialog takes no text");
			field.setText(text);
		}
		((AlertDialog) d).getButton(button).performClick();
		idle(50);
		settle();
	}

	/**
	 * Searches the view tree depth-first, and the first EditText found wins.
	 */
	private static EditText findField(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findField(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	private void shot(String name) throws Exception {
		settle();
		Bitmap b = display.snapshot();
		if (b == null) throw new IllegalStateException("nothing drawn yet");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			// A system dialog is on screen too: draw it centred over the game.
			b = b.copy(Bitmap.Config.ARGB_8888, true);
			View v = d.getWindow().getDecorView();
			v.measure(View.MeasureSpec.makeMeasureSpec(b.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(b.getHeight(), View.MeasureSpec.AT_MOST));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			Canvas c = new Canvas(b);
			c.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
		}
		// play.dir defaults to target/play, relative to the working directory.
		File dir = new File(System.getProperty("play.dir", "target/play"));
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + f);
	}

	/** Runs the UI thread until the loop has run two more frames or a dialog waits for an answer. */
	private void settle() {
		int start = display.getFrames();
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
			idle(10);
			// Returns after two frames past the count at entry, or as soon as a dialog shows;
			// after 3 s it returns silently, so a stalled game does not stop the script.
			if (display.getFrames() >= start + 2) return;
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) return;
		}
	}

	/** Lets ms pass while the UI thread handles what the game posts to it. */
	private void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so even idle(0) runs the looper once; an interrupt ends the wait early.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
