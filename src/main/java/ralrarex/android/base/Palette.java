/*
 * Carries drawing options for a frame: an int array of packed values, an optional preset colour
 * and an alpha, built through setup, pack or get.
 */
package ralrarex.android.base;

/**
 * Drawing options handed to Frames: packed values (a scroll bar's {count, visible rows, key}),
 * a colour preset, and the alpha the frame is drawn with (64 greys out a control).
 */
public final class Palette {

	/** Preset colours, indexed by get(n) modulo their count. */
	private static final int[] PRESETS = { 0xff203060, 0xff2060c0, 0xff20a040, 0xffc08020, 0xff304070,
			0xffc03030, 0xff8040c0, 0xff40a0a0 };

	public int alpha = 255;
	public int[] values = new int[0];
	/** The colour of a preset, 0 for none. */
	public int color;

	public Palette setup(int a, int b, int c, int d) {
		values = new int[] { a, b, c, d };
		return this;
	}

	public static Palette pack(int[] values) {
		Palette p = new Palette();
		// The given array is stored as is, not copied, so later changes to it show through.
		p.values = values;
		return p;
	}

	/** Preset n. */
	public static Palette get(int n) {
		Palette p = new Palette();
		p.values = new int[] { n };
		// Masking the sign bit keeps the index non-negative: get(-1) uses 0x7fffffff % 8 = 7.
		p.color = PRESETS[(n & 0x7fffffff) % PRESETS.length];
		return p;
	}
}
