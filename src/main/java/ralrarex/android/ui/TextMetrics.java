/*
 * Wraps an antialiased Paint sized in game units. Graphics draws text with this Paint under its
 * canvas scale, and stringWidth measures with it, so widths come out in game units. load builds a
 * font from a comma-separated spec.
 */
package ralrarex.android.ui;

import android.graphics.Paint;

/** A font: its size in game units and the width of a text drawn with it. */
public final class TextMetrics {

	/** The size setSize(0) and the Graphics default give. */
	private static final int DEFAULT_SIZE = 12;

	private final Paint paint = new Paint();
	private int size;

	TextMetrics(int size) {
		paint.setAntiAlias(true);
		setSize(size);
	}

	/**
	 * A font from a spec "size,face,adjust" (empty parts take the default): "10,,+2" is size 12.
	 */
	public static TextMetrics load(String spec) {
		// The -1 limit keeps trailing empty parts, so "10,," still has three.
		String[] parts = spec.split(",", -1);
		int size = 0;
		try {
			if (parts[0].trim().length() > 0) size = Integer.parseInt(parts[0].trim());
			// "+" is removed so "+2" parses, while "-2" parses as it is. Any bad number sets the
			// whole size to 0, which setSize turns into the default.
			if (parts.length > 2 && parts[2].trim().length() > 0) size += Integer.parseInt(parts[2].trim().replace("+", ""));
		} catch (NumberFormatException e) {
			size = 0;
		}
		return new TextMetrics(size);
	}

	public int getSize() {
		return size;
	}

	/** 0 sets the default size. */
	public void setSize(int size) {
		// Zero or negative sizes become 12.
		this.size = size <= 0 ? DEFAULT_SIZE : size;
		paint.setTextSize(this.size);
	}

	public int stringWidth(String s) {
		// Measured in float and rounded to a whole unit.
		return s == null ? 0 : Math.round(paint.measureText(s));
	}

	Paint paint() {
		return paint;
	}
}
