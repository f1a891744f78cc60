/*
 * Paints the forms' frames and, when a frame is given a key, appends its touch rectangle to the
 * Display's area list in screen pixels. Every drawFrame variant first calls paint for the look,
 * then addArea. The rectangle may be widened by touch padding, or split into one slice per scroll
 * row or slider step. setPhase puts a screen-wide catch-all at the front of the list. The list
 * grows with every frame drawn until MemoryManager.release clears it.
 */
package app.graphics;

import ralrarex.android.base.Palette;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteFrame;
import ralrarex.android.widget.TouchParams;

/**
 * Windows, boxes and controls of the forms, and the touch areas they register while painting.
 *
 * A frame drawn with a key registers a touch area {x, y, w, h, key, tag} in game units with the
 * Display. A key below 0x20000 is a key code (16 left, 17 up, 18 right, 19 down, 20 select, 21/22
 * soft keys) that a tap presses; a larger key is a form setting (property | index) that a tap
 * hands to the form's setSetting.
 *
 * Styles drawn: 2 button box, 4 dimmed panel, 12 and 15 scroll bars (packed {count, visible
 * rows, ...}; the thumb follows the form's setting of the key, and a tap on the bar sets it to the
 * row there). Other styles (3, 6, 8 main-menu row, 9 popup row, 11, 19, 20, 21, ...) only register
 * their area: menu rows are the UI bank's row plates, drawn under the text before the area.
 */
public final class Frames {

	/**
	 * Package-private: every method is static, and Resources holds the instance the forms share.
	 */
	Frames() {
	}

	/** Touch areas of the form being painted: the Display's list. */
	private static void addArea(Graphics g, int x, int y, int w, int h, int key, int tag) {
		Display display = Display.getInstance();
		// Nothing is registered when no Display exists yet, or when the width or height is zero or
		// negative.
		if (display == null || w <= 0 || h <= 0) return;
		// Game units become pixels: add the Graphics offset, then scale by getScale as a
		// percentage with truncating division; x=10, offset 20, scale 150 gives 30*150/100 = 45.
		int s = g.getScale();
		display.areas.add(new int[] { (x + g.getX()) * s / 100, (y + g.getY()) * s / 100, w * s / 100, h * s / 100, key,
				tag });
	}

	/**
	 * Without a key the frame is only painted and no touch area is added.
	 */
	public static void drawFrame(Graphics g, int style, int x, int y, int w, int h) {
		paint(g, style, x, y, w, h, 0, null);
	}

	public static void drawFrame(Graphics g, int style, int x, int y, int w, int h, int key) {
		paint(g, style, x, y, w, h, key, null);
		addArea(g, x, y, w, h, key, 0);
	}

	public static void drawFrame(Graphics g, int style, int x, int y, int w, int h, int key, Palette options) {
		paint(g, style, x, y, w, h, key, options);
		int[] v = options == null ? null : options.values;
		// Slices are made only when there are more rows than fit and at least one row shows;
		// otherwise the whole frame is one area.
		if ((style == 12 || style == 15) && v != null && v.length >= 2 && v[0] > v[1] && v[1] > 0) {
			// A scroll bar: one area per first row, so a tap scrolls there.
			int positions = v[0] - v[1] + 1;
			for (int p = 0; p < positions; p++) {
				int top = y + h * p / positions;
				// Each slice's height is the next slice's top minus this top, so slices tile the
				// bar exactly despite rounding; slices are 4 wider on each side. The key's low 16
				// bits are replaced by the row.
				addArea(g, x - 4, top, w + 8, y + h * (p + 1) / positions - top, (key & 0xffff0000) | p, 0);
			}
		} else {
			addArea(g, x, y, w, h, key, 0);
		}
	}

	public static void drawFrame(Graphics g, int style, int x, int y, int w, int h, int key, TouchParams touch) {
		paint(g, style, x, y, w, h, key, null);
		int[] b = touch == null ? null : touch.bounds;
		int tag = touch == null ? 0 : touch.tag;
		// Slider bounds are {left, ?, width, ?, steps}; b[0]=10, b[2]=100, b[4]=4 give slices at
		// 10, 35, 60 and 85, each 25 wide and as tall as the frame.
		if (b != null && (touch.flags & TouchParams.SLIDER) != 0 && b.length >= 5 && b[4] > 0) {
			// One area per step, each handing its step number to the key's setting.
			for (int v = 0; v < b[4]; v++) {
				int left = b[0] + b[2] * v / b[4];
				addArea(g, left, y, b[0] + b[2] * (v + 1) / b[4] - left, h, (key & 0xffff0000) | v, tag);
			}
		} else if (b != null && b.length >= 4) {
			// Otherwise the bounds are left, top, right and bottom margins added around the frame.
			addArea(g, x - b[0], y - b[1], w + b[0] + b[2], h + b[1] + b[3], key, tag);
		} else {
			addArea(g, x, y, w, h, key, tag);
		}
	}

	/** Draws a frame of a sheet sequence (e.g. a page arrow) that presses `key` when tapped. */
	public static void drawFrame(Graphics g, int x, int y, SpriteFrame sprite, int frame, int key) {
		// Style 18 has no case in paint, so only the sprite is drawn.
		drawFrame(g, 18, x, y, sprite, frame, key, null);
	}

	public static void drawFrame(Graphics g, int style, int x, int y, SpriteFrame sprite, int frame, int key,
			TouchParams touch) {
		if (sprite == null) return;
		sprite.draw(g, x, y, frame);
		int[][] parts = sprite.getFrames(frame);
		// The area is the union of the frame's parts; each part has its offset in columns 6 and 7
		// and its size in columns 4 and 5.
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < parts.length; i++) {
			left = Math.min(left, parts[i][6]);
			top = Math.min(top, parts[i][7]);
			right = Math.max(right, parts[i][6] + parts[i][4]);
			bottom = Math.max(bottom, parts[i][7] + parts[i][5]);
		}
		// The sprite is already drawn, but an empty frame must not register an area built from the
		// MIN/MAX starting values.
		if (parts.length == 0) return;
		if (touch != null && touch.bounds != null && touch.bounds.length >= 4) {
			left -= touch.bounds[0];
			top -= touch.bounds[1];
			right += touch.bounds[2];
			bottom += touch.bounds[3];
		}
		addArea(g, x + left, y + top, right - left, bottom - top, key, touch == null ? 0 : touch.tag);
	}

	/**
	 * Ends the areas of this paint: with a mode other than 0, a tap that hits none of them
	 * presses select.
	 */
	public static void setPhase(int mode) {
		Display display = Display.getInstance();
		if (display == null || mode == 0) return;
		// Inserted at index 0, ahead of the areas this paint added; it spans -10000..10000 on both
		// axes, so every tap falls inside it.
		display.areas.add(0, new int[] { -10000, -10000, 20000, 20000, 20, 0 });
	}

	private static void paint(Graphics g, int style, int x, int y, int w, int h, int key, Palette options) {
		// Alpha is 255 when no palette is given.
		int alpha = options == null ? 255 : options.alpha;
		switch (style) {
		case 2:
			box(g, x, y, w, h, 0xdde6f0, 0x4060a0, alpha);
			break;
		case 4:
			// Dimmed panel: alpha 0xc0 over the palette colour when one is set, otherwise 0x80
			// over black.
			g.setColor(((options != null && options.color != 0 ? 0xc0 : 0x80) << 24)
					| (options == null ? 0 : options.color & 0xffffff));
			g.fillRect(x, y, w, h);
			break;
		case 12:
		case 15:
			scrollBar(g, x, y, w, h, key, options, alpha);
			break;
		default:
			break;
		}
	}

	private static void box(Graphics g, int x, int y, int w, int h, int fill, int border, int alpha) {
		g.setColor(alpha << 24 | fill);
		g.fillRect(x, y, w, h);
		g.setColor(alpha << 24 | border);
		// The outline is drawn at w-1 and h-1 so the border stays inside the filled w×h box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A track with a thumb: packed values {count, visible rows, ...}; the key's setting is the top row. */
	private static void scrollBar(Graphics g, int x, int y, int w, int h, int key, Palette options, int alpha) {
		g.setColor(alpha << 24 | 0xc0c0c8);
		g.fillRect(x, y, w, h);
		if (options == null || options.values.length < 2) return;
		int count = options.values[0], visible = options.values[1];
		// Only a list longer than the visible rows gets a thumb; this also keeps count-visible
		// above zero for the division below.
		if (count <= visible || count <= 0) return;
		int first = 0;
		// With no form on the stack, the bar shows the first row.
		if (!Form.stack.isEmpty()) first = Form.stack.lastElement().getSetting(key, 0);
		first = Math.max(0, Math.min(first, count - visible));
		// The thumb height is proportional to visible/count, with a minimum of 4; h=100, count 10,
		// visible 4 give 40, and first row 3 gives top = y + 60*3/6 = y+30.
		int thumb = Math.max(4, h * visible / count);
		int top = y + (h - thumb) * first / (count - visible);
		g.setColor(alpha << 24 | 0x4060a0);
		g.fillRect(x, top, w, thumb);
	}
}
