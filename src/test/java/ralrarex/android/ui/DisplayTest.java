/*
 * Events reach Display at dispatch but take effect at nextFrame, so each check follows one.
 * DPAD_LEFT maps to 1 << 16 and DPAD_CENTER to 1 << 20. BACK becomes command 3 for one frame. A
 * tap on an area first moves the form's cursor, and a second tap presses OK.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrarex.android.form.Form;

/** The host's input rules: key masks, repeat, the back command and touches on form areas. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

	/** A form that keeps the index a touch sets under property 2 (the cursor). */
	static class Menu extends Form {
		/**
		 * Keeps the last value given to setSetting, whatever the key, and returns it for any key.
		 */
		int cursor;

		Menu() {
			super(5);
		}

		@Override
		public int getSetting(int key, int value) {
			return cursor;
		}

		@Override
		public void setSetting(int key, int value) {
			cursor = value;
		}
	}

	private final Display display = new Display(RuntimeEnvironment.getApplication());

	private void key(int action, int code) {
		display.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void keysGiveMasksOncePerPressAndRepeatWhileHeld() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		display.nextFrame(null);
		assertTrue(display.isPressed(1 << 16) && display.isHeld(1 << 16) && display.isDown(1 << 16));
		int repeats = 0;
		for (int i = 0; i < 20; i++) {
			display.nextFrame(null);
			assertFalse(display.isPressed(1 << 16));
			if (display.isHeld(1 << 16)) repeats++;
		}
		// Held is true on some but not all of the next 20 frames, so it repeats rather than
		// staying on.
		assertTrue(repeats > 0 && repeats < 20);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		display.nextFrame(null);
		// A press and release inside one frame still counts, and LEFT's bit is gone after its
		// release.
		assertEquals(1 << 20, display.getPressed());
	}

	@Test
	public void backKeyIsSoftCommandThreeForOneFrame() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		display.nextFrame(null);
		assertEquals(3, display.command);
		display.nextFrame(null);
		assertEquals(-1, display.command);
	}

	@Test
	public void tapSelectsTheAreaThenPressesOk() {
		Menu menu = new Menu();
		// Each area is x, y, width, height and a value whose low bits hold the row index; the tap
		// at y 25 falls in the second area and sets the cursor to 1.
		display.areas.add(new int[] { 0, 0, 240, 20, 131072 | 0 });
		display.areas.add(new int[] { 0, 20, 240, 20, 131072 | 1 });
		long t = SystemClock.uptimeMillis();
		// The view is not laid out, so one pixel is one game unit.
		display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 25, 0));
		display.nextFrame(menu);
		assertEquals(1, menu.cursor);
		assertFalse(display.isPressed(1 << 20));
		display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 25, 0));
		display.nextFrame(menu);
		assertTrue(display.isPressed(1 << 20));
	}
}
