/*
 * Public fields filled through chained setters: tag and bounds each return the same object, so one
 * expression can set both; flags has no setter and is assigned directly.
 */
package ralrarex.android.widget;

/**
 * Extras of a touch area that Frames registers: a second value applied after the area's key
 * (tag), and bounds. Without flag 4, bounds are margins {left, top, right, bottom} that widen
 * the area beyond what is drawn. With flag 4 the area is a slider: bounds {x, y, width, height,
 * steps}; a tap at step v (0 .. steps-1 from the left) hands v to the key's setting.
 */
public final class TouchParams {

	/** Slider flag. */
	public static final int SLIDER = 4;

	public int tag;
	public int[] bounds;
	public int flags;

	public TouchParams tag(int value) {
		tag = value;
		return this;
	}

	/**
	 * Always builds a four-value margin array; a slider's five values are assigned to bounds
	 * directly.
	 */
	public TouchParams bounds(int left, int top, int right, int bottom) {
		bounds = new int[] { left, top, right, bottom };
		return this;
	}
}
