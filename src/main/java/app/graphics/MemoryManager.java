/*
 * Singleton whose release empties the Display's touch-area list, dropping every area Frames
 * registered so far; it does nothing while no Display exists.
 */
package app.graphics;

import ralrarex.android.ui.Display;

/** Frees what a form's drawing left behind when forms change. */
public final class MemoryManager {

	private static final MemoryManager instance = new MemoryManager();

	private MemoryManager() {
	}

	public static MemoryManager getInstance() {
		return instance;
	}

	/** Drops the touch areas the frames registered for the form before. */
	public void release(Frames frames) {
		Display display = Display.getInstance();
		if (display != null) display.areas.clear();
	}
}
