package ralrarex.android.widget;

/**
 * Extras of a touch area that Frames registers: a second value applied after the area's key
 * (tag), and margins that widen the area beyond what is drawn (bounds).
 */
public final class TouchParams {

	public int tag;
	public int left, top, right, bottom;

	public TouchParams tag(int value) {
		tag = value;
		return this;
	}

	public TouchParams bounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		return this;
	}
}
