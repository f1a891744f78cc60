/*
 * Wraps an Android Canvas so callers draw in game units. Every drawing call goes through begin,
 * which saves the canvas, applies the stored pixel clip, scales by unit() and moves to the origin,
 * and then end restores the canvas, so no canvas state carries over from one call to the next.
 * Origin, scale and clip are kept in fields, and save/restore push and pop them on a stack of
 * their own, apart from the canvas stack. For each call the colour's alpha is multiplied by the
 * blend alpha into a shared Paint, while text is drawn with the TextMetrics paint instead.
 */
package ralrarex.android.ui;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing in game units on an Android Canvas. translate sets an absolute origin (forms end with
 * translate(0, 0)); the clip is kept here and applied to each drawing call, so setClip replaces it
 * and clipRect narrows it. Colours are 0xAARRGGBB; an int without alpha is taken as opaque.
 */
public final class Graphics {

	private final Canvas canvas;
	private final Display display;
	/**
	 * One Paint is reused by every shape and image call. begin resets its colour and alpha each
	 * time, but style and stroke width carry over, so each method sets the ones it relies on.
	 */
	private final Paint paint = new Paint();
	/** Pixels per game unit of the surface, in percent. */
	private final int baseScale;
	/** The callers' scale in percent (100 = 1:1). */
	private int scale = 100;
	private int originX, originY;
	/** The clip in pixels, or null. */
	private RectF clip;
	private int color = 0xff000000;
	private int alpha = 255;
	/**
	 * TextMetrics(0) is turned into the default size by setSize.
	 */
	private TextMetrics font = new TextMetrics(0);
	/**
	 * Stack of {originX, originY, scale, clip copy} arrays that save pushes and restore pops.
	 */
	private final ArrayList<Object[]> saved = new ArrayList<Object[]>();

	Graphics(Canvas canvas, int baseScale, Display display) {
		this.canvas = canvas;
		this.baseScale = baseScale;
		this.display = display;
		// Antialiasing and bitmap filtering are off, so shapes and images keep hard pixel edges
		// when scaled.
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
	}

	public static int rgb(int r, int g, int b) {
		// Each channel is masked to 8 bits and alpha is forced to 255, e.g. rgb(255, 102, 0) gives
		// 0xffff6600.
		return 0xff000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}

	// ---- State ---------------------------------------------------------------------------

	public void setColor(int c) {
		// A top byte of 0 counts as no alpha, so 0x00336699 becomes 0xff336699 and a fully
		// transparent colour cannot be set here.
		color = (c >>> 24) == 0 ? c | 0xff000000 : c;
	}

	public void setColor(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	/** mode 0 draws opaque; mode 1 blends with source alpha srcA (dstA is 255 - srcA). */
	public void setBlend(int mode, int srcA, int dstA) {
		// dstA is never read. In mode 1, srcA is clamped, so 300 becomes 255 and -5 becomes 0.
		alpha = mode == 0 ? 255 : Math.max(0, Math.min(255, srcA));
	}

	/** Sets the origin of the following calls to (x, y) of the screen, not relative to the last. */
	public void translate(int x, int y) {
		originX = x;
		originY = y;
	}

	public int getX() {
		return originX;
	}

	public int getY() {
		return originY;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int percent) {
		scale = percent;
	}

	private float unit() {
		// The two percentages are multiplied and divided by 10000: baseScale 300 with scale 50
		// gives 1.5 pixels per unit.
		return baseScale * scale / 10000f;
	}

	private RectF toPixels(float x, float y, float w, float h) {
		float s = unit();
		// The origin is added before scaling, so the rectangle ends up in surface pixels, the same
		// space begin clips in before it applies the scale.
		return new RectF((x + originX) * s, (y + originY) * s, (x + originX + w) * s, (y + originY + h) * s);
	}

	/** Replaces the clip. */
	public void setClip(float x, float y, float w, float h) {
		clip = toPixels(x, y, w, h);
	}

	/** Narrows the clip to its overlap with the rectangle. */
	public void clipRect(float x, float y, float w, float h) {
		RectF r = toPixels(x, y, w, h);
		// intersect narrows clip in place. When the rectangles do not overlap it leaves clip as it
		// was, so an empty rectangle is put in its place and nothing draws.
		if (clip == null) clip = r;
		else if (!clip.intersect(r)) clip = new RectF(0, 0, 0, 0);
	}

	public void resetClip() {
		clip = null;
	}

	/** Saves origin, scale and clip; restore brings them back. */
	public void save() {
		// The clip is copied because clipRect changes it in place; without the copy, restore would
		// bring back the narrowed rectangle.
		saved.add(new Object[] { originX, originY, scale, clip == null ? null : new RectF(clip) });
	}

	public void restore() {
		// A restore with nothing saved leaves all state as it is.
		if (saved.isEmpty()) return;
		Object[] s = saved.remove(saved.size() - 1);
		originX = (Integer) s[0];
		originY = (Integer) s[1];
		scale = (Integer) s[2];
		clip = (RectF) s[3];
	}

	public TextMetrics getFont() {
		return font;
	}

	// ---- Drawing -------------------------------------------------------------------------

	/** Saves the canvas, applies clip and scale and moves to the origin; end() undoes it. */
	private Paint begin(int c) {
		canvas.save();
		// The clip is applied before the scale because it is already in pixels.
		if (clip != null) canvas.clipRect(clip);
		float s = unit();
		canvas.scale(s, s);
		canvas.translate(originX, originY);
		paint.setColor(c);
		// The colour's own alpha is multiplied by the blend alpha: colour alpha 0x80 with blend
		// 128 gives 128 * 128 / 255 = 64.
		paint.setAlpha(Math.min(255, (c >>> 24) * alpha / 255));
		return paint;
	}

	private void end() {
		canvas.restore();
	}

	public void fillRect(float x, float y, float w, float h) {
		Paint p = begin(color);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, p);
		end();
	}

	public void drawRect(float x, float y, float w, float h) {
		Paint p = begin(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		// The half-unit shift puts the one-unit stroke over whole unit cells, so for x 0 and w 10
		// the outline covers units 0 to 11.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, p);
		// Style goes back to FILL because the Paint is shared with the other calls.
		p.setStyle(Paint.Style.FILL);
		end();
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		Paint p = begin(color);
		p.setStrokeWidth(1);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, p);
		end();
	}

	public void drawString(String s, float x, float y) {
		drawString(s, x, y, 0);
	}

	/** Text with its top at y; anchor 2 centres it on x, 4 ends it at x, else it starts at x. */
	public void drawString(String s, float x, float y, int anchor) {
		// Only this path draws the display's drop shadow; drawStringWithFont and drawOutlined
		// never do.
		drawText(font, s, x, y, anchor, color, display != null && display.textShadow());
	}

	public void drawStringWithFont(TextMetrics f, String s, float x, float y) {
		drawText(f, s, x, y, 0, color, false);
	}

	/** Text in the current colour with a one-unit outline in outline. */
	public void drawOutlined(String s, float x, float y, int outline, int anchor) {
		int c = (outline >>> 24) == 0 ? outline | 0xff000000 : outline;
		// The outline is the text drawn eight times, shifted one unit in every direction, with the
		// text in the current colour drawn last on top.
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx != 0 || dy != 0) drawText(font, s, x + dx, y + dy, anchor, c, false);
			}
		}
		drawText(font, s, x, y, anchor, color, false);
	}

	private void drawText(TextMetrics f, String s, float x, float y, int anchor, int c, boolean shadow) {
		if (s == null) return;
		Paint fp = f.paint();
		float w = fp.measureText(s);
		// The anchor is tested as bits, and 2 is checked first, so anchor 6 centres. A text 40
		// wide with anchor 2 at x 100 starts at 80.
		if ((anchor & 2) != 0) x -= w / 2;
		else if ((anchor & 4) != 0) x -= w;
		// Ascent is negative, so subtracting it moves the baseline down until the top of the text
		// lies at y.
		float base = y - fp.getFontMetrics().ascent;
		if (shadow) {
			// begin gives the shadow the same clip, scale, origin and blended alpha; its colour is
			// copied into the font paint because the text is drawn with that paint, not with the
			// shared one.
			Paint p = begin(0xff202020);
			fp.setColor(p.getColor());
			fp.setAlpha(p.getAlpha());
			canvas.drawText(s, x + 1, base + 1, fp);
			end();
		}
		Paint p = begin(c);
		fp.setColor(p.getColor());
		fp.setAlpha(p.getAlpha());
		canvas.drawText(s, x, base, fp);
		end();
	}

	public void drawImage(Image img, float x, float y) {
		if (img == null || img.bitmap == null) return;
		// The whole image at its own size.
		drawImage(img, x, y, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight());
	}

	/** Draws the part (sx, sy, sw, sh) of img at (dx, dy), unscaled. */
	public void drawImage(Image img, float dx, float dy, float sx, float sy, float sw, float sh) {
		drawImage(img, dx, dy, sw, sh, sx, sy, sw, sh);
	}

	/** Draws the part (sx, sy, sw, sh) of img stretched onto (dx, dy, dw, dh). */
	public void drawImage(Image img, float dx, float dy, float dw, float dh, float sx, float sy, float sw, float sh) {
		// Missing or disposed images and zero or negative source sizes draw nothing.
		if (img == null || img.bitmap == null || sw <= 0 || sh <= 0) return;
		Bitmap b = img.bitmap;
		// The colour is opaque black, so only the blend alpha from setBlend changes the bitmap's
		// opacity.
		Paint p = begin(0xff000000);
		// The source is rounded to whole bitmap pixels, while the destination stays in game units
		// and is scaled by begin.
		canvas.drawBitmap(b, new Rect(Math.round(sx), Math.round(sy), Math.round(sx + sw), Math.round(sy + sh)),
				new RectF(dx, dy, dx + dw, dy + dh), p);
		end();
	}
}
