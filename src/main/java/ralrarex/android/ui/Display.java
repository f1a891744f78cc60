/*
 * Bridges Android's view, key and touch callbacks to the game loop. Keys, the back command and
 * taps are recorded under the view's lock on the UI thread. The loop's nextFrame moves them into
 * per-frame pressed and repeated masks and resolves a tap against the areas the top form painted.
 * Frames are double-buffered: the loop paints into frame between lockCanvas and
 * unlockCanvasAndPost, which swaps it with shown under frameLock, and onDraw copies shown to the
 * screen. One scale serves both drawing and mapping touch pixels to game units.
 */
package ralrarex.android.ui;

import java.util.Vector;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import ralrarex.android.form.Form;
import ralrarex.config.GameConfig;

/**
 * The view the game draws into. The loop paints each frame into a bitmap of the view's size,
 * scaled so the 240 x 240 layout fits the shorter side, and the view shows the last finished
 * frame. Keys and touches are collected on the UI thread and latched once a frame by the loop.
 */
public final class Display extends View {

	private static Display instance;

	/** Key masks: d-pad left, up, right, down and OK. */
	public static final int LEFT = 1 << 16, UP = 1 << 17, RIGHT = 1 << 18, DOWN = 1 << 19, OK = 1 << 20;

	/** Frames a key is held before it repeats, and the frames between repeats. */
	private static final int REPEAT_DELAY = 8, REPEAT_STEP = 2;

	/**
	 * Touch areas of the top form, {x, y, w, h, value[, value2]} in game coordinates in paint
	 * order; a tap takes the last one it hits (see touch).
	 */
	public final Vector<int[]> areas = new Vector<int[]>();

	/** The soft command given this frame (back key = 3), -1 for none. */
	public int command = -1;

	// Written on the UI thread, latched by nextFrame on the loop thread.
	private int down;
	/**
	 * Keys that went down since the last latch; a bit is set only on an up-to-down change.
	 */
	private int edges;
	private int pendingCommand = -1;
	private int tapX = -1, tapY = -1;

	// This frame's key state.
	private int pressed;
	private int repeated;
	/**
	 * The number of frames each of the 32 mask bits has been down, used for key repeat; only the
	 * loop thread touches it.
	 */
	private final int[] heldFrames = new int[32];
	private boolean enabled = true;
	private boolean shadow;
	/**
	 * This is volatile because other threads read it through getFrames.
	 */
	private volatile int frames;

	// The frame buffer and the percent scale of pixels per game unit.
	private final Object frameLock = new Object();
	/**
	 * The bitmap the loop is painting; shown is the one on screen, and the two are swapped under
	 * frameLock.
	 */
	private Bitmap frame;
	private Bitmap shown;
	/**
	 * Pixels per game unit in percent: 200 means one unit is two pixels.
	 */
	private volatile int scale = 100;

	public Display(Context context) {
		super(context);
		instance = this;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static Display getInstance() {
		return instance;
	}

	// ---- Keys ----------------------------------------------------------------------------

	/** Key pressed this frame, or auto-repeating while held (cursor moves). */
	public boolean isHeld(int mask) {
		return (repeated & mask) != 0;
	}

	/** Key pressed this frame (select, OK). */
	public boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	/** Key down right now. */
	public boolean isDown(int mask) {
		// Reads the live state from the UI thread, not the latched one, and is always false while
		// disabled.
		return (down & mask) != 0 && enabled;
	}

	/** The mask of keys pressed this frame. */
	public int getPressed() {
		return pressed;
	}

	/** Drops all key state, so a key pressed before cannot act on what comes next. */
	public synchronized void reset() {
		down = 0;
		edges = 0;
		pressed = 0;
		repeated = 0;
		command = -1;
		pendingCommand = -1;
		tapX = -1;
		java.util.Arrays.fill(heldFrames, 0);
	}

	/** While false, keys are ignored. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private static int maskOf(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return LEFT;
		case KeyEvent.KEYCODE_DPAD_UP:
			return UP;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return RIGHT;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return DOWN;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return OK;
		case KeyEvent.KEYCODE_STAR:
			// Star and pound get bits 10 and 11, just above the digit bits.
			return 1 << 10;
		case KeyEvent.KEYCODE_POUND:
			return 1 << 11;
		default:
			// Digit keys 0..9 are bits 0..9.
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return 1 << (keyCode - KeyEvent.KEYCODE_0);
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back becomes soft command 3 and is consumed, so the activity does not handle it
			// itself.
			giveCommand(3);
			return true;
		}
		int mask = maskOf(keyCode);
		if (mask == 0) return super.onKeyDown(keyCode, event);
		synchronized (this) {
			// Only an up-to-down change makes an edge, so the system's own key repeat adds no
			// presses; repeat comes from nextFrame instead.
			if ((down & mask) == 0) edges |= mask;
			down |= mask;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		int mask = maskOf(keyCode);
		if (mask == 0) return super.onKeyUp(keyCode, event);
		synchronized (this) {
			down &= ~mask;
		}
		return true;
	}

	/** Gives soft command n (3 back, 7 save, 8 menu, ...) to the next frame. */
	public synchronized void giveCommand(int n) {
		// A later command given before the next latch replaces this one.
		pendingCommand = n;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Only the release counts as a tap; down and move events are consumed without effect.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			synchronized (this) {
				// Pixels become game units through scale: at scale 200, a tap at (300, 600)
				// becomes (150, 300).
				tapX = Math.round(e.getX() * 100 / scale);
				tapY = Math.round(e.getY() * 100 / scale);
			}
			performClick();
		}
		return true;
	}

	/**
	 * Latches the input of the frame that starts (loop thread). A tap goes to the top form: on an
	 * area whose index the form already holds it presses OK, else it sets that index.
	 */
	public void nextFrame(Form top) {
		int d, e, x, y;
		synchronized (this) {
			d = down;
			e = edges;
			edges = 0;
			command = pendingCommand;
			pendingCommand = -1;
			x = tapX;
			y = tapY;
			// Only tapX is cleared, because an x below zero alone marks that there is no tap.
			tapX = -1;
		}
		if (!enabled) {
			// Disabling clears this frame's keys, which also zeroes heldFrames below; a tap is
			// still handled.
			d = 0;
			e = 0;
		}
		int rep = e;
		for (int i = 0; i < 32; i++) {
			if ((d & (1 << i)) == 0) {
				heldFrames[i] = 0;
			} else if (++heldFrames[i] > REPEAT_DELAY && (heldFrames[i] - REPEAT_DELAY) % REPEAT_STEP == 0) {
				rep |= 1 << i;
			}
		}
		if (x >= 0 && top != null) {
			int[] hit = null;
			// Areas are searched last to first, so the one painted latest wins where areas
			// overlap; the right and bottom edges lie outside an area.
			for (int i = areas.size() - 1; i >= 0 && hit == null; i--) {
				int[] a = areas.get(i);
				if (x >= a[0] && y >= a[1] && x < a[0] + a[2] && y < a[1] + a[3]) hit = a;
			}
			if (hit != null) {
				e |= touch(top, hit[4]);
				if (hit.length > 5 && hit[5] != 0) e |= touch(top, hit[5]);
				// Touch presses also count as repeated, so both isHeld and isPressed see them.
				rep |= e;
			}
		}
		pressed = e;
		repeated = rep;
		frames++;
	}

	/**
	 * What a touch on an area with value v does: a key code (v < 0x20000; 16 left .. 20 OK)
	 * presses that key, returned as a mask; else v is a form setting (property << 16 | index): if
	 * the form already holds that index the touch presses OK, else it sets the index.
	 */
	private static int touch(Form top, int v) {
		// Values below 0x20000 press a key: 20 gives 1 << 20, which is OK, and 16 gives LEFT.
		if ((v >>> 16) <= 1) return 1 << (v & 31);
		// For 0x30005 the property is 3 and the index is 5. A first tap sets 5; a second tap, with
		// 5 already held, presses OK.
		int index = (short) (v & 0xffff);
		if (top.getSetting(v, index) == index) return OK;
		top.setSetting(v, index);
		return 0;
	}

	/** Frames latched so far. */
	public int getFrames() {
		return frames;
	}

	// ---- Settings ------------------------------------------------------------------------

	/** Orientation: 1 portrait, 2 landscape, anything else follows the sensor. */
	public void setMode(int mode) {
		final int o = mode == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		final IApplication app = IApplication.getInstance();
		// The request is posted to the UI thread, so this can be called from the loop.
		if (app != null) app.runOnUiThread(new Runnable() {
			public void run() {
				app.setRequestedOrientation(o);
			}
		});
	}

	/** Text is drawn with a dark shadow while on. */
	public void setShadow(boolean on) {
		shadow = on;
	}

	boolean textShadow() {
		return shadow;
	}

	/** Shows an error report line and writes it to the log. */
	public void setInfo(final String info) {
		Log.i("Display", info);
		final IApplication app = IApplication.getInstance();
		if (app != null) app.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(app, info, Toast.LENGTH_LONG).show();
			}
		});
	}

	// ---- Frames --------------------------------------------------------------------------

	int getScalePercent() {
		return scale;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The scale is kept at least 1 so the division in onTouchEvent never divides by zero. A
		// 480-pixel shorter side with a baseWidth of 240 gives 200.
		if (w > 0 && h > 0) scale = Math.max(1, Math.min(w, h) * 100 / GameConfig.baseWidth);
	}

	/**
	 * The graphics of the next frame (loop thread): a bitmap of the view's size, cleared to
	 * black, scaled to game units with the origin at the top left.
	 */
	public Graphics lockCanvas() {
		int w = getWidth(), h = getHeight();
		// Before layout, the bitmap takes GameConfig's size and the graphics below use scale 100.
		if (w <= 0 || h <= 0) {
			w = GameConfig.width;
			h = GameConfig.height;
		}
		synchronized (frameLock) {
			// A new bitmap is made only when none is there or the size changed; otherwise the one
			// swapped back from shown is reused.
			if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
				frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			// The bitmap is cleared each time, because a reused one still holds the frame painted
			// two passes ago.
			frame.eraseColor(Color.BLACK);
			return new Graphics(new Canvas(frame), getWidth() > 0 ? scale : 100, this);
		}
	}

	/** Shows the frame painted since lockCanvas. */
	public void unlockCanvasAndPost(Graphics g) {
		synchronized (frameLock) {
			Bitmap b = shown;
			// Swapping under frameLock means onDraw never draws the bitmap being painted. The
			// previous shown becomes the next frame to paint; on the first swap it is null, and
			// lockCanvas makes a new one.
			shown = frame;
			frame = b;
		}
		postInvalidate();
	}

	/** A copy of what the screen shows now (the last finished frame), or null before the first. */
	public Bitmap snapshot() {
		synchronized (frameLock) {
			// The copy lets the caller keep the image after the next swap reuses shown for
			// painting.
			return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (frameLock) {
			// The bitmap is drawn at pixel scale, since it already has the view's size.
			if (shown != null) canvas.drawBitmap(shown, 0, 0, null);
		}
	}
}
