/*
 * Base class for game screens kept on one shared stack. Subclasses override the life-cycle hooks,
 * while pushScreen, popScreen and switchTo keep init and dispose paired with entry to and removal
 * from the stack. getSetting and setSetting let Display turn a tap on a touch area into a
 * selection or an OK press.
 */
package ralrarex.android.form;

import java.util.Vector;

import ralrarex.android.ui.Graphics;

/**
 * A screen of the game. Forms lie on one stack: the top form is updated each frame and every form
 * is painted, bottom first, so dialogs show over the screen below them. Life cycle: init when
 * pushed, update each frame (false ends the loop), paint each frame, pause when the app goes to
 * the background, dispose when popped.
 */
public abstract class Form {

	/** The stack of forms, bottom first. FrameLoop updates the top one and paints them all. */
	public static final Vector<Form> stack = new Vector<Form>();

	/** 0 boot, 1 lineup, 2 room, 3 race, 4 save data and rank, 5 management screens. */
	public final int screenId;

	protected Form(int id) {
		this.screenId = id;
	}

	public boolean init() {
		return true;
	}

	/** Runs once a frame while this form is on top; false ends the loop. */
	public boolean update() throws InterruptedException {
		return true;
	}

	public void paint(Graphics g) {
	}

	public boolean pause() {
		return true;
	}

	public boolean dispose() {
		return true;
	}

	/** A value of this form under key (property << 16 | index); touches read the selection here. */
	public int getSetting(int key, int value) {
		return 0;
	}

	/** Sets a value of this form under key; a touch on an area sets its index here. */
	public void setSetting(int key, int value) {
	}

	/** Puts f on top of the stack and starts it. */
	public static boolean pushScreen(Form f) {
		// A null form is ignored. init runs before the add, so during init the previous form is
		// still on top.
		if (f != null) {
			f.init();
			stack.add(f);
		}
		return true;
	}

	/** Takes this form off the stack and disposes it. */
	public boolean popScreen() {
		// dispose runs only when the form was on the stack, so popping twice disposes once.
		if (stack.remove(this)) dispose();
		return true;
	}

	/** Disposes every form on the stack and makes f the only one. */
	public static boolean switchTo(Form f) {
		while (!stack.isEmpty()) {
			// Forms are removed and disposed top first.
			stack.remove(stack.size() - 1).dispose();
		}
		return pushScreen(f);
	}
}
