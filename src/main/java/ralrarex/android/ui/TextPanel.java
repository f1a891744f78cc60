/*
 * wrap turns marked-up text into lines of (text, colour) runs that fit a width, measuring
 * character by character with TextMetrics, and drawLines draws the runs left to right, stopping
 * after a given number of characters. A panel stores its wrapped lines and a reveal counter that
 * each draw advances by REVEAL_STEP. The static draw wraps and draws a whole string on every call
 * with the Graphics font. setSize does not rewrap the text until layout or setText is called.
 */
package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * Wrapped text in a box. The text may hold line breaks ("\n" or "<br>") and colour runs
 * ("<co=0066cc>text</co>"). A panel reveals its text a few characters per draw, like a message
 * window: isVisible() tells when all of it shows, show() shows it at once, reset() starts over.
 */
public final class TextPanel {

	/** Characters revealed per draw. */
	private static final int REVEAL_STEP = 2;

	/**
	 * An empty spec gives size 0, so the font takes the default size.
	 */
	private final TextMetrics font = TextMetrics.load("");
	private float width = 240, height = 240;
	private int color = 0xff000000;
	private int margin;
	private String text = "";
	/** Lines of runs: each run is {String text, Integer colour (0 = the panel colour)}. */
	private ArrayList<ArrayList<Object[]>> lines = new ArrayList<ArrayList<Object[]>>();
	/**
	 * Counts only run characters, without tags or line breaks, so the reveal and isVisible skip
	 * markup.
	 */
	private int length;
	private int revealed;

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Extra space between lines. */
	public void setMargin(int margin) {
		this.margin = margin;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		// layout runs before the reset because it only caps revealed.
		layout();
		revealed = 0;
	}

	/** Wraps the text to the panel width. */
	public void layout() {
		lines = wrap(font, text, width);
		length = 0;
		for (int i = 0; i < lines.size(); i++) {
			for (Object[] run : lines.get(i)) length += ((String) run[0]).length();
		}
		// Re-laying the text keeps the reveal, capped to the new length.
		revealed = Math.min(revealed, length);
	}

	/** Starts the reveal again. */
	public void reset() {
		revealed = 0;
	}

	/** Shows all the text. */
	public void show() {
		revealed = length;
	}

	/** True once all the text shows. */
	public boolean isVisible() {
		return revealed >= length;
	}

	public int getTextHeight() {
		// Every line has the same height: 3 lines of size 12 with margin 2 give 42.
		return lines.size() * lineHeight(font, margin);
	}

	public void draw(Graphics g, float x, float y) {
		draw(g, x, y, 0);
	}

	/** Draws the text scrolled up by scrollY, clipped to the panel, and reveals a little more. */
	public void draw(Graphics g, float x, float y, int scrollY) {
		g.save();
		// save/restore undoes this clip after drawing.
		g.clipRect(x, y, width, height);
		drawLines(g, font, lines, x, y - scrollY, width, margin, color, 0, revealed);
		g.restore();
		// The reveal grows after drawing, so a 5-character text draws 0, 2, 4 and then 5
		// characters over four draws.
		if (revealed < length) revealed = Math.min(length, revealed + REVEAL_STEP);
	}

	/**
	 * Draws text wrapped to w at once. lineGap is the space between lines; anchor 2 centres the
	 * lines on the box, 4 ends them at its right edge, 32 centres the block vertically.
	 */
	public static void draw(Graphics g, String text, float x, float y, float w, float h, int color, int lineGap) {
		draw(g, text, x, y, w, h, color, lineGap, 0);
	}

	public static void draw(Graphics g, String text, float x, float y, float w, float h, int color, int lineGap,
			int anchor) {
		TextMetrics font = g.getFont();
		ArrayList<ArrayList<Object[]>> lines = wrap(font, text == null ? "" : text, w);
		float top = y;
		// The block height is lines * (size + gap) less one gap: 2 lines of size 12 with gap 4 in
		// h 60 give top = y + (60 - 32 + 4) / 2 = y + 16.
		if ((anchor & 32) != 0) top = y + (h - lines.size() * lineHeight(font, lineGap) + lineGap) / 2;
		// Integer.MAX_VALUE characters, so all the text draws.
		drawLines(g, font, lines, x, top, w, lineGap, color, anchor, Integer.MAX_VALUE);
	}

	private static int lineHeight(TextMetrics font, int margin) {
		return font.getSize() + margin;
	}

	private static void drawLines(Graphics g, TextMetrics font, ArrayList<ArrayList<Object[]>> lines, float x, float y,
			float w, int margin, int color, int anchor, int chars) {
		int left = chars;
		// left counts down across lines, and drawing stops when it runs out.
		for (int i = 0; i < lines.size() && left > 0; i++) {
			ArrayList<Object[]> line = lines.get(i);
			float lineWidth = 0;
			for (Object[] run : line) lineWidth += font.stringWidth((String) run[0]);
			float cx = x;
			if ((anchor & 2) != 0) cx = x + (w - lineWidth) / 2;
			else if ((anchor & 4) != 0) cx = x + w - lineWidth;
			float cy = y + i * lineHeight(font, margin);
			for (Object[] run : line) {
				String s = (String) run[0];
				if (s.length() > left) s = s.substring(0, left);
				left -= s.length();
				int c = (Integer) run[1];
				// Colour 0 means the panel colour; g keeps the last colour set here.
				g.setColor(c == 0 ? color : c);
				// drawStringWithFont draws with the panel's font and without the shadow.
				g.drawStringWithFont(font, s, cx, cy);
				cx += font.stringWidth(s);
				if (left <= 0) break;
			}
		}
	}

	/** Splits text into lines of colour runs no wider than w. */
	private static ArrayList<ArrayList<Object[]>> wrap(TextMetrics font, String text, float w) {
		ArrayList<ArrayList<Object[]>> lines = new ArrayList<ArrayList<Object[]>>();
		ArrayList<Object[]> line = new ArrayList<Object[]>();
		StringBuilder run = new StringBuilder();
		int runColor = 0;
		float lineWidth = 0;
		// Removing "\r" makes "\r\n" a single break.
		String t = text.replace("<br>", "\n").replace("\r", "");
		int i = 0;
		while (i < t.length()) {
			char ch = t.charAt(i);
			// Only "<co=" and "</co>" start tags; any other '<', or a tag with no later '>', is
			// kept as text.
			if (ch == '<' && (t.startsWith("<co=", i) || t.startsWith("</co>", i))) {
				int end = t.indexOf('>', i);
				if (end > 0) {
					if (run.length() > 0) line.add(new Object[] { run.toString(), runColor });
					run.setLength(0);
					// "</co>" goes back to 0, and "<co=0066cc>" gives 0xff0066cc.
					runColor = t.startsWith("</", i) ? 0 : parseColor(t.substring(i + 4, end));
					i = end + 1;
					continue;
				}
			}
			if (ch == '\n') {
				if (run.length() > 0) line.add(new Object[] { run.toString(), runColor });
				run.setLength(0);
				// Every newline ends a line, even an empty one, so blank lines keep their height.
				lines.add(line);
				line = new ArrayList<Object[]>();
				lineWidth = 0;
				i++;
				continue;
			}
			float cw = font.stringWidth(String.valueOf(ch));
			// lineWidth > 0 keeps at least one character on each line, even when that character is
			// wider than w.
			if (lineWidth + cw > w && lineWidth > 0) {
				// A word of the current run moves down whole when the run has a space before it.
				int space = ch == ' ' ? -1 : run.lastIndexOf(" ");
				String carry = space >= 0 ? run.substring(space + 1) : "";
				if (space >= 0) run.setLength(space);
				if (run.length() > 0) line.add(new Object[] { run.toString(), runColor });
				run.setLength(0);
				run.append(carry);
				lines.add(line);
				line = new ArrayList<Object[]>();
				// The new line starts with the carried text's width.
				lineWidth = font.stringWidth(carry);
				if (ch == ' ') {
					i++;
					continue;
				}
			}
			run.append(ch);
			lineWidth += cw;
			i++;
		}
		if (run.length() > 0) line.add(new Object[] { run.toString(), runColor });
		// The last line is added only when it has runs, or when there are no lines at all, so
		// empty text gives one empty line and "a\n" gives one line.
		if (!line.isEmpty() || lines.isEmpty()) lines.add(line);
		return lines;
	}

	private static int parseColor(String hex) {
		try {
			// Alpha is forced on. Bad hex gives 0, which drawLines treats as the panel colour.
			return 0xff000000 | Integer.parseInt(hex.trim(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
