/*
 * Holds the frame table and wraps frame and part numbers into range. Drawing goes through
 * drawParts, which draws each part as a piece of one image, using Graphics.drawImage at the part's
 * offset. A static clip, shared by every sequence, is applied around each draw through Graphics
 * save, clipRect and restore. current is read only by the draw that takes an image array and no
 * frame.
 */
package ralrarex.android.ui;

/**
 * One sequence of a sprite sheet (TileSet.frames[i]): a list of frames, each frame a list of
 * parts. A part is an int row of at least 8 values: {0 flags, 1 image index (-1 = none),
 * 2 source x, 3 source y, 4 width, 5 height, 6 x offset, 7 y offset}. Frame and part numbers
 * wrap around, so an animation counter can be passed as it is.
 */
public final class SpriteFrame {

	/**
	 * Returned only as a clone, so a caller that changes it cannot alter the shared default.
	 */
	private static final int[] EMPTY_PART = new int[] { 0, -1, 0, 0, 0, 0, 0, 0 };

	/** [frame][part][value]. */
	private final int[][][] data;
	private int current;
	/** The sheet whose pictures draw(g, x, y, frame) uses. */
	TileSet sheet;

	/** The clip set by setClip, relative to the graphics origin, or null. */
	private static float[] clip;

	public SpriteFrame(int[][][] data) {
		this.data = data;
	}

	public int frameCount() {
		return data.length;
	}

	private int wrap(int frame) {
		int n = data.length;
		if (n == 0) return 0;
		frame %= n;
		// Java's % keeps the sign, so frame -1 with 4 frames gives -1 and then 3.
		return frame < 0 ? frame + n : frame;
	}

	/** The parts of a frame. */
	public int[][] getFrames(int frame) {
		if (data.length == 0) return new int[0][];
		return data[wrap(frame)];
	}

	/** One part of a frame. */
	public int[] getFrame(int frame, int part) {
		int[][] parts = getFrames(frame);
		// A frame without parts yields a fresh empty part, which has image index -1.
		if (parts.length == 0) return EMPTY_PART.clone();
		part %= parts.length;
		// Part numbers wrap the same way as frames: part -1 of 3 parts is part 2.
		return parts[part < 0 ? part + parts.length : part];
	}

	/** Sets the frame drawn when no frame is given. */
	public void setFrame(int frame) {
		current = wrap(frame);
	}

	/** Back to frame 0. */
	public void reset() {
		current = 0;
	}

	/** Frees what the sequence holds besides its table: it only goes back to frame 0. */
	public void release() {
		current = 0;
	}

	public static void setClip(float x, float y, float w, float h) {
		clip = new float[] { x, y, w, h };
	}

	public static void resetClip() {
		clip = null;
	}

	/** Draws a frame with the pictures of the sheet this sequence belongs to. */
	public void draw(Graphics g, float x, float y, int frame) {
		// With no sheet the image array is null and drawParts draws nothing.
		drawParts(g, x, y, sheet == null ? null : sheet.image, getFrames(frame), -1);
	}

	public void draw(Graphics g, float x, float y, Image[] image) {
		draw(g, x, y, image, current);
	}

	public void draw(Graphics g, float x, float y, Image[] image, int frame) {
		drawParts(g, x, y, image, getFrames(frame), -1);
	}

	/** Draws only the given part of the frame. */
	public void draw(Graphics g, float x, float y, Image[] image, int frame, int part) {
		drawParts(g, x, y, image, getFrames(frame), part);
	}

	private static void drawParts(Graphics g, float x, float y, Image[] image, int[][] parts, int only) {
		if (parts.length == 0 || image == null) return;
		float[] c = clip;
		if (c != null) {
			g.save();
			// clipRect narrows any clip already set on g and is measured from g's current origin;
			// save and restore bring the earlier clip back.
			g.clipRect(c[0], c[1], c[2], c[3]);
		}
		for (int i = 0; i < parts.length; i++) {
			// A negative only draws every part, while a non-negative one wraps: only 5 with 3
			// parts draws part 2.
			if (only >= 0 && i != only % parts.length) continue;
			int[] p = parts[i];
			// Parts whose image index is out of range or points at a null image are skipped.
			if (p[1] < 0 || p[1] >= image.length || image[p[1]] == null) continue;
			// Unscaled: the source rectangle p[2..5] is drawn at x + p[6], y + p[7].
			g.drawImage(image[p[1]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
		}
		if (c != null) g.restore();
	}
}
