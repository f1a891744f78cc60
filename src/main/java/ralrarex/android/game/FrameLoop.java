/*
 * Runs the game on one background thread. Each pass latches input into Display, handles a pending
 * pause, updates the top form of Form.stack and paints every form into a fresh frame. start, stop
 * and quit coordinate with run through the volatile thread and running fields, and requestPause
 * hands a flag to the next update. A Throwable from a frame goes to the application's showError,
 * and the loop ends when it is not taken.
 */
package ralrarex.android.game;

import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/**
 * The game's frame loop: a thread that latches the input, updates the top form and paints the
 * stack of forms (Form.stack), bottom first, into the Display, frame after frame.
 */
public abstract class FrameLoop implements Runnable {

	/** The loop's thread; a thread that is no longer this one stops at its next frame. */
	private volatile Thread thread;
	/**
	 * This is cleared by stop, by quit, by an interrupted form update, or by an error that
	 * showError does not take.
	 */
	private volatile boolean running;
	private volatile boolean pauseRequested;

	protected FrameLoop() {
	}

	public void start() {
		// A second start while the loop runs does nothing.
		if (thread != null && running) return;
		running = true;
		thread = new Thread(this, "FrameLoop");
		thread.start();
	}

	/** Ends the loop and waits (up to 2 s) for its thread to finish the frame it is in. */
	public void stop() {
		Thread t = thread;
		running = false;
		// Clearing thread ends run at its next check, even before the interrupt lands.
		thread = null;
		// When called from the loop's own thread, for example from a form's update, stop cannot
		// wait for itself; it only clears the fields, and the loop ends after this frame.
		if (t == null || t == Thread.currentThread()) return;
		// The interrupt wakes a form blocked in a wait, and the resulting InterruptedException
		// ends the loop in update.
		t.interrupt();
		try {
			t.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public final void run() {
		Thread me = Thread.currentThread();
		while (running && thread == me && !me.isInterrupted()) {
			try {
				update();
				// Drawing is skipped when the update just ended the loop, so nothing is painted
				// after quit.
				if (running) draw();
			} catch (Throwable t) {
				t.printStackTrace();
				IApplication app = IApplication.getInstance();
				if (app == null || !app.showError(t)) running = false;
			}
		}
	}

	/** Latches the input and updates the top form; a form whose update returns false ends the loop. */
	protected void update() {
		Form top = top();
		Display display = Display.getInstance();
		// Input is latched every frame, even with no form, so stale key edges and taps do not
		// carry over.
		if (display != null) display.nextFrame(top);
		if (pauseRequested) {
			pauseRequested = false;
			// Pausing runs over a snapshot of the stack, bottom first, before the top form
			// updates.
			for (Form f : Form.stack.toArray(new Form[0])) {
				f.pause();
			}
		}
		if (top == null) return;
		try {
			// quit returns false and also handles a form returning false, so both paths end the
			// loop and close the activity.
			if (!top.update()) quit();
		} catch (InterruptedException e) {
			running = false;
		}
	}

	/** Paints every form into the display; only the top form's touch areas are kept. */
	protected void draw() {
		Display display = Display.getInstance();
		if (display == null) return;
		Graphics g = display.lockCanvas();
		Form[] forms = Form.stack.toArray(new Form[0]);
		for (int i = 0; i < forms.length; i++) {
			// areas is cleared just before the top form paints, so touch areas added by lower
			// forms are dropped and only the top form's remain for nextFrame.
			if (i == forms.length - 1) display.areas.clear();
			forms[i].paint(g);
			g.translate(0, 0);
			g.resetClip();
		}
		display.unlockCanvasAndPost(g);
	}

	/** The i-th form from the bottom, or null. */
	public Form getForm(int i) {
		// toArray takes a snapshot, so a push or pop from another thread cannot shift the index
		// between the bounds check and the read.
		Form[] forms = Form.stack.toArray(new Form[0]);
		return i >= 0 && i < forms.length ? forms[i] : null;
	}

	public int indexOf(Form f) {
		return Form.stack.indexOf(f);
	}

	/** The form on top (the one updated), or null. */
	public Form top() {
		Form[] forms = Form.stack.toArray(new Form[0]);
		return forms.length == 0 ? null : forms[forms.length - 1];
	}

	/** Asks for the screen to be shown again now (every frame repaints all forms anyway). */
	public void refresh() {
		Display display = Display.getInstance();
		if (display != null) display.postInvalidate();
	}

	public boolean isRunning() {
		return running;
	}

	/** Ends the loop and closes the app; returns false, the value an update ends with. */
	public boolean quit() {
		running = false;
		IApplication app = IApplication.getInstance();
		// finish is posted to the UI thread; running is already false, so the loop ends on its
		// own.
		if (app != null) app.runOnUiThread(new Runnable() {
			public void run() {
				IApplication.getInstance().finish();
			}
		});
		return false;
	}

	/** Makes the loop call pause() on every form before its next update (app going to background). */
	public void requestPause() {
		pauseRequested = true;
	}
}
