/*
 * Converts the Display's size to game units, scaling so the shorter side equals
 * GameConfig.baseWidth. Before the view has been laid out, it falls back to GameConfig's size.
 */
package ralrarex.android.resource;

import ralrarex.android.ui.Display;
import ralrarex.config.GameConfig;

/**
 * The size of the view in game units (the game lays out on 240 x 240, centred and scaled to the
 * view, so the shorter side is 240 and the longer one is wider).
 */
public final class ScreenMetrics {
	private ScreenMetrics() {
	}

	/** Top and height of the game area in game coordinates. */
	public static int offsetY = 0;
	public static int viewY = GameConfig.height;

	/** The view's width or height in game units: its shorter side is GameConfig.baseWidth. */
	private static int units(boolean horizontal) {
		Display display = Display.getInstance();
		int w = display == null ? 0 : display.getWidth();
		int h = display == null ? 0 : display.getHeight();
		if (w <= 0 || h <= 0) return horizontal ? GameConfig.width : GameConfig.height;
		// With a baseWidth of 240, a 480 x 800 view is 240 x 400 units and an 800 x 480 view is
		// 400 x 240 units.
		return (horizontal ? w : h) * GameConfig.baseWidth / Math.min(w, h);
	}

	public static int width() {
		return units(true);
	}

	public static int height() {
		return units(false);
	}

	/** The margin left and right of the 240-wide game area. */
	public static int inset() {
		// With a 400-unit width and a GameConfig.width of 240, the inset is 80; it is 0 when the
		// width equals GameConfig.width.
		return (width() - GameConfig.width) / 2;
	}
}
