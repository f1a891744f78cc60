// Generates the placeholder sheet archives and pictures in src/main/assets (plain shapes and labels).
// Run from the project's root: java tools/GenSheets.java src/main/assets
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * main turns each Sheet into a name-to-bytes map through build, which writes an atlas PNG, an
 * img.inf list and a seb.inf sequence table. dat then packs the map into a .dat file in the folder
 * given as the first argument; lineupFile fills its map by hand. A sequence's index is its
 * creation order, so the order of seq and simple calls fixes the numbers the game looks up.
 */
public class GenSheets {

	// ---- DatArchive writer (the layout DatArchive reads) ----
	static byte[] dat(LinkedHashMap<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream dd = new DataOutputStream(data);
		List<Integer> offs = new ArrayList<>();
		for (byte[] b : entries.values()) {
			offs.add(data.size());
			dd.writeInt(b.length);
			dd.write(b);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.writeInt(0);
		o.writeInt(data.size());
		o.writeInt(entries.size());
		for (String n : entries.keySet()) {
			byte[] nb = n.getBytes(StandardCharsets.UTF_8);
			o.writeInt(nb.length);
			o.write(nb);
		}
		for (int off : offs) o.writeInt(off);
		for (byte[] b : entries.values()) o.writeInt(b.length);
		for (int i = 0; i < entries.size(); i++) o.writeByte(0);
		o.write(data.toByteArray());
		return out.toByteArray();
	}

	// ---- sheet model ----
	static class Part { int img, sx, sy, w, h, dx, dy; }
	/**
	 * One rectangle to paint into the atlas: shape 0 is a labelled box, 1 a plain diamond, 2 a
	 * checkered diamond; part receives its atlas position in build.
	 */
	static class Cell { int w, h, color, shape; String label, font; Part part; int img; }

	static class Sheet {
		/**
		 * Sequences, each a list of frames, each frame a list of parts drawn together.
		 */
		List<List<List<Part>>> seqs = new ArrayList<>();
		List<Cell> cells = new ArrayList<>();
		List<BufferedImage> images = new ArrayList<>(); // extra whole images after the atlas

		/** A part drawn from a new atlas cell. */
		Part cell(int w, int h, int color, String label, int dx, int dy) {
			Cell c = new Cell();
			c.w = w; c.h = h; c.color = color; c.label = label;
			c.part = new Part();
			// sx and sy stay 0 until build packs the cell, so a Part is complete only after build.
			c.part.w = w; c.part.h = h; c.part.dx = dx; c.part.dy = dy;
			cells.add(c);
			return c.part;
		}

		List<List<Part>> seq() {
			List<List<Part>> s = new ArrayList<>();
			seqs.add(s);
			return s;
		}

		/** A sequence of n frames, one w x h cell each, labelled by frame number. */
		void simple(int n, int w, int h, int color) {
			simple(n, w, h, color, null);
		}

		void simple(int n, int w, int h, int color, String name) {
			int s = seqs.size();
			List<List<Part>> q = seq();
			for (int f = 0; f < n; f++) {
				// With name null, cells 28 or wider read sequence.frame (e.g. 3.7) and narrower
				// ones the frame number. An empty name leaves them blank, and any other name reads
				// name plus frame.
				String label = name != null ? (name.isEmpty() ? "" : name + " " + f) : w >= 28 ? s + "." + f : String.valueOf(f);
				q.add(new ArrayList<>(List.of(cell(w, h, shade(color, f), label, 0, 0))));
			}
		}

		void fillGeneric(int upTo, int frames, int w, int h, float hueBase) {
			while (seqs.size() < upTo) simple(frames, w, h, hue(seqs.size(), hueBase));
		}

		/** Packs the cells into an atlas (image 0) and writes the archive. */
		byte[] build(String inf, String seb, String prefix, LinkedHashMap<String, byte[]> into) throws IOException {
			// Packs shelf by shelf into a 512-wide atlas: a cell that would pass the edge starts a
			// new row below the tallest cell of the last. In splash, the two 240-wide cells share
			// row 0 and the 288 strip wraps to y 144. The 64-wide plates follow the strip, so the
			// atlas is 168 high.
			int width = 512, x = 0, y = 0, rowH = 0;
			for (Cell c : cells) {
				if (x + c.w > width) { x = 0; y += rowH; rowH = 0; }
				c.part.sx = x; c.part.sy = y;
				x += c.w;
				rowH = Math.max(rowH, c.h);
			}
			// At least 1 high, since an image of height 0 cannot be created.
			int height = Math.max(1, y + rowH);
			BufferedImage atlas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = atlas.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			for (Cell c : cells) {
				if (c.shape == 0) drawCell(g, c.part.sx, c.part.sy, c.w, c.h, c.color, c.label, c.font);
				else drawDiamond(g, c.part.sx, c.part.sy, c.color, c.shape == 2);
			}
			g.dispose();
			// img.inf lists index, tab and file name per line: the atlas is image 0 and the extra
			// images are 1 to n. The prefix keeps names apart when several sheets share one map.
			StringBuilder list = new StringBuilder("0\t" + prefix + "atlas.png");
			into.put(prefix + "atlas.png", png(atlas));
			for (int i = 0; i < images.size(); i++) {
				list.append("\n").append(i + 1).append('\t').append(prefix).append("pic").append(i + 1).append(".png");
				into.put(prefix + "pic" + (i + 1) + ".png", png(images.get(i)));
			}
			into.put(inf, list.toString().getBytes(StandardCharsets.UTF_8));
			// seb.inf is written last because it reads the sx and sy the packing set.
			into.put(seb, sebBytes());
			return null;
		}

		byte[] sebBytes() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			// A fixed marker int, then the sequence count. Each sequence gives its frame count,
			// each frame its part count, and each part the int 8 followed by eight ints. Part.img
			// is never assigned in this tool, so every part points at image 0, the atlas.
			o.writeInt(0x53454231);
			o.writeInt(seqs.size());
			for (List<List<Part>> s : seqs) {
				o.writeInt(s.size());
				for (List<Part> f : s) {
					o.writeInt(f.size());
					for (Part p : f) {
						o.writeInt(8);
						for (int v : new int[] { 0, p.img, p.sx, p.sy, p.w, p.h, p.dx, p.dy }) o.writeInt(v);
					}
				}
			}
			return b.toByteArray();
		}
	}

	// ---- drawing ----
	static int hue(int s, float base) {
		// Steps the hue by 0.618034 per sequence so neighbours differ widely (base 0.05: 0.05,
		// then 0.668); the mask drops the alpha byte.
		return Color.HSBtoRGB((base + s * 0.618034f) % 1f, 0.55f, 0.85f) & 0xffffff;
	}

	static int shade(int rgb, int f) {
		// Darkens by 12 percent per frame in a cycle of four: factors 1, 0.88, 0.76, 0.64, then 1
		// again. 0xff4040 at frame 1 becomes 0xe03838.
		float k = 1f - (f % 4) * 0.12f;
		int r = (int) (((rgb >> 16) & 255) * k), g = (int) (((rgb >> 8) & 255) * k), b = (int) ((rgb & 255) * k);
		return r << 16 | g << 8 | b;
	}

	static void drawCell(Graphics2D g, int x, int y, int w, int h, int rgb, String label) {
		drawCell(g, x, y, w, h, rgb, label, null);
	}

	/** A filled, outlined box with its label centred; font null = DejaVu Sans (narrow marks use DejaVu Sans Mono). */
	static void drawCell(Graphics2D g, int x, int y, int w, int h, int rgb, String label, String font) {
		String face = font != null ? font : "DejaVu Sans";
		Color c = new Color(rgb);
		g.setColor(c);
		g.fillRect(x, y, w, h);
		// Cells under 4 pixels on either side get no outline, so they stay one solid colour.
		if (w >= 4 && h >= 4) {
			g.setColor(c.darker().darker());
			g.drawRect(x, y, w - 1, h - 1);
		}
		if (label == null || label.isEmpty() || h < 8) return;
		// Starts at the height minus 3, kept within 7..14 (a 12-high cell gets 9). It then shrinks
		// one point at a time, down to 6, until the label fits within the width minus 2.
		int size = Math.max(7, Math.min(h - 3, 14));
		Font f = new Font(face, Font.BOLD, size);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		while (fm.stringWidth(label) > w - 2 && size > 6) {
			size--;
			g.setFont(f = new Font(face, Font.BOLD, size));
			fm = g.getFontMetrics();
		}
		// Black text on light fills and white on dark: 0xe4e8f0 rates about 232 and gets black,
		// 0x203c90 about 61 and gets white.
		float lum = (0.3f * c.getRed() + 0.59f * c.getGreen() + 0.11f * c.getBlue());
		g.setColor(lum > 140 ? Color.BLACK : Color.WHITE);
		Shape old = g.getClip();
		// The clip keeps a label that still does not fit from spilling into neighbouring cells;
		// the old clip is put back after.
		g.clipRect(x, y, w, h);
		// Centred across; vertically the font height is centred and the baseline placed at its
		// ascent.
		g.drawString(label, x + (w - fm.stringWidth(label)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
		g.setClip(old);
	}

	/**
	 * A 60 x 30 isometric tile: row y (and its mirror 29 - y) covers x 29 - 2y .. 30 + 2y, so tiles
	 * toScreen apart (30, 15) fill the ground without gaps or overlaps. Checkered: squares of 10
	 * grid units along the isometric axes (u = x + 2y, v = 2y - x), white and black.
	 */
	static void drawDiamond(Graphics2D g, int x, int y, int rgb, boolean checkered) {
		for (int r = 0; r < 30; r++) {
			// k mirrors the lower half onto the upper: rows 0 and 29 span x 29..30, and rows 14
			// and 15 span 1..58.
			int k = r < 15 ? r : 29 - r;
			for (int c = 29 - 2 * k; c <= 30 + 2 * k; c++) {
				int col = rgb;
				if (checkered) {
					// Adding 60 keeps v positive, since c never exceeds 58, so the division by 15
					// steps the same way everywhere.
					int u = c + 2 * r, v = 2 * r - c + 60;
					col = (u / 15 + v / 15) % 2 == 0 ? 0xf4f4f4 : 0x202020;
				}
				g.setColor(new Color(col));
				g.fillRect(x + c, y + r, 1, 1);
			}
		}
	}

	static BufferedImage picture(int w, int h, int rgb, String label) {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		drawCell(g, 0, 0, w, h, rgb, label);
		g.dispose();
		return im;
	}

	static byte[] png(BufferedImage im) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	static void write(File dir, String name, byte[] b) throws IOException {
		try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
			o.write(b);
		}
		System.out.println(name + " " + b.length);
	}

	/**
	 * A one-sheet archive with no prefix, so its entries are img.inf, seb.inf and atlas.png.
	 */
	static byte[] sheetFile(Sheet s) throws IOException {
		LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
		s.build("img.inf", "seb.inf", "", m);
		return dat(m);
	}

	// ---- the sheets ----
	static Sheet generic(float hueBase, int seqs) {
		Sheet s = new Sheet();
		s.fillGeneric(seqs, 10, 16, 16, hueBase);
		return s;
	}

	/**
	 * Course tiles (record 7, Game.tileSets[0]; chips.txt groupId 0..4): seqs 0 road, 1 gravel, 2 snow,
	 * 3 grass, 4 start line, 10 frames each (the cell subtype), one 60 x 30 diamond at dx 0, dy 0: the
	 * box's top-left is the cell's Game.toScreen point (RaceForm.paint, TrackMap.tilesAt). The rest generic.
	 */
	static Sheet courseTiles() {
		Sheet s = new Sheet();
		int[] colors = { 0x505058, 0x9a6a3c, 0xdce8f8, 0x6cb04a, 0 };
		for (int q = 0; q < colors.length; q++) {
			// All ten frames of a sequence reuse this one Part, so one atlas cell serves them. The
			// last colour is 0 because the start line is drawn checkered, which ignores the
			// colour.
			Part p = s.cell(60, 30, colors[q], "", 0, 0);
			// cell leaves shape 0, so the shape is set afterwards on the cell just added.
			s.cells.get(s.cells.size() - 1).shape = q == 4 ? 2 : 1;
			List<List<Part>> seq = s.seq();
			for (int f = 0; f < 10; f++) seq.add(new ArrayList<>(List.of(p)));
		}
		s.fillGeneric(80, 10, 16, 16, 0f);
		return s;
	}

	/**
	 * Record 21 (Game.tileSets[1]): seq 0 = the ground of the practice view (ManagementScreen kind 65 draws
	 * frames 0 and 8 30/15 apart under tiles0's road), one grass-coloured 60 x 30 diamond at dx 0, dy 0 for
	 * all 10 frames, as in courseTiles. The rest generic, as before.
	 */
	static Sheet groundTiles(float hueBase) {
		Sheet s = new Sheet();
		Part p = s.cell(60, 30, 0x6cb04a, "", 0, 0);
		s.cells.get(s.cells.size() - 1).shape = 1;
		List<List<Part>> seq = s.seq();
		for (int f = 0; f < 10; f++) seq.add(new ArrayList<>(List.of(p)));
		s.fillGeneric(80, 10, 16, 16, hueBase);
		return s;
	}

	/** Labelled UI bank sequences: {label, colour}. */
	static final Map<Integer, String[]> GLYPHS = Map.of(0, new String[] { "\u25b6", "ffe040" }, 1, new String[] { "\u25c0", "ffe040" },
			4, new String[] { "\u25bc", "40e0ff" }, 7, new String[] { "\u25bc", "40e0ff" },
			22, new String[] { "\u2605", "ffd020" }, 24, new String[] { "\u25b2", "40ff60" }, 25, new String[] { "\u25bc", "ff6040" });

	/** The UI bank (record 1): pointers, arrows, icons, digits; most sequences 10 frames of 16 x 16. */
	static Sheet uiBank() {
		Sheet s = new Sheet();
		// Each branch adds exactly one sequence, so q is always the index of the sequence it
		// builds.
		for (int q = 0; q < 80; q++) {
			int color = hue(q, 0.05f);
			if (q == 5) { // page arrows: frame 0 up, 1 right, 2 down, 3 left
				List<List<Part>> seq = s.seq();
				String[] a = { "^", ">", "v", "<" };
				for (int f = 0; f < 4; f++) seq.add(new ArrayList<>(List.of(s.cell(12, 12, 0xffd040, a[f], 0, 0))));
			} else if (q == 16) { // NEW mark: drawn at (textX - 18, rowY - 1) left of a menu row's label (MS drawItems),
				// which starts at textX (textX - 4 in kind 17): 18 wide at dx -4 it ends at textX - 5
				List<List<Part>> seq = s.seq();
				for (int f = 0; f < 4; f++) {
					seq.add(new ArrayList<>(List.of(s.cell(18, 11, shade(0xff4040, f), "NEW", -4, 0))));
					s.cells.get(s.cells.size() - 1).font = "DejaVu Sans Mono";
				}
			} else if (GLYPHS.containsKey(q)) {
				String[] g = GLYPHS.get(q);
				List<List<Part>> seq = s.seq();
				// At least 12 wide, 9 pixels per character of the label.
				int w = Math.max(12, g[0].length() * 9);
				for (int f = 0; f < 4; f++) seq.add(new ArrayList<>(List.of(s.cell(w, 12, shade(Integer.parseInt(g[1], 16), f), g[0], 0, 0))));
			} else if (q == 9) { // newspaper corner marks (frames 0, 1): narrow, clear of the text beside them
				s.simple(10, 6, 10, 0x705040, "");
			} else if (q == 12) { // menu row plates: frame style*2 plain (light, black text), style*2+1 cursor (dark, white text)
				List<List<Part>> seq = s.seq();
				int[] widths = { 74, 80, 45 };
				// Frames 0 and 1 are 72 wide, 2 and 3 are 78, and 4 and 5 are 43: widths[f / 2]
				// minus 2. Even frames are light and odd ones dark.
				for (int f = 0; f < 6; f++) seq.add(new ArrayList<>(List.of(s.cell(widths[f / 2] - 2, 22, f % 2 == 0 ? 0xe4e8f0 : 0x203c90, "", 0, 0))));
			} else if (q == 19) { // squad panel slot plates, drawn at (x + 4, feet y) under each figure (MS kinds 43, 46-51):
				// flat and centred under the figure, clear of its face and of the record row below
				List<List<Part>> seq = s.seq();
				for (int f = 0; f < 10; f++) seq.add(new ArrayList<>(List.of(s.cell(16, 3, shade(0x8090b0, f), "", -12, -1))));
			} else if (q == 8) {
				s.simple(32, 16, 16, color);
			} else if (q == 33 || q == 37) {
				s.simple(4, 48, 16, color);
			} else if (q == 46 || q == 67 || q == 6) {
				s.simple(6, 40, 6, color);
			} else {
				s.simple(10, 16, 16, color);
			}
		}
		return s;
	}

	/** The room and menu UI (record 18): plates and strips at sizes RoomForm lays out. */
	static Sheet uiSheet() {
		Sheet s = new Sheet();
		for (int q = 0; q < 80; q++) {
			int color = hue(q, 0.8f);
			// As in uiBank, every case adds one sequence, keeping q equal to the sequence index.
			switch (q) {
			case 0: s.simple(2, 240, 40, 0x404858, ""); break;
			case 1: {
				List<List<Part>> seq = s.seq();
				for (String l : new String[] { "Y", "M", "W" }) seq.add(new ArrayList<>(List.of(s.cell(10, 12, 0x506090, l, 0, 1))));
				break;
			}
			case 4: s.simple(2, 240, 22, 0x283860, ""); break;
			case 26: s.simple(2, 80, 16, 0x8070a0, ""); break;
			case 27: s.simple(2, 120, 40, 0x607080, ""); break;
			case 28: case 36: s.simple(2, 24, 24, color); break;
			case 29: s.simple(2, 20, 20, color); break;
			case 31: s.simple(4, 54, 24, 0x705090, ""); break;
			case 37: {
				List<List<Part>> seq = s.seq();
				seq.add(new ArrayList<>(List.of(s.cell(240, 22, 0x203050, "", 0, 0))));
				seq.add(new ArrayList<>(List.of(s.cell(90, 16, 0x305030, "", 0, 0))));
				break;
			}
			case 6: { // gauges 40 x 6, even frame = empty trough, odd = its fill (RoomForm: 2/3 stamina, 8/9 squad work)
				List<List<Part>> seq = s.seq();
				// Odd frame f takes shade step f / 2, so frames 1, 3, 5, 7 and 9 get factors 1,
				// 0.88, 0.76, 0.64 and 1.
				for (int f = 0; f < 10; f++) seq.add(new ArrayList<>(List.of(s.cell(40, 6, f % 2 == 0 ? 0x283038 : shade(color, f / 2), "", 0, 0))));
				break;
			}
			default: s.simple(10, 16, 16, color);
			}
		}
		return s;
	}

	/** Record 6: sequence 15's frame count is the wait after a finished job. */
	static Sheet status() {
		Sheet s = new Sheet();
		s.fillGeneric(15, 10, 16, 16, 0.9f);
		s.simple(20, 16, 16, 0x40c040);
		s.fillGeneric(40, 10, 16, 16, 0.9f);
		return s;
	}

	static Sheet splash() {
		Sheet s = new Sheet();
		List<List<Part>> seq0 = s.seq();
		// Sequence 0 is one frame of two parts: a 240 x 72 title at the top and a 240 x 144 panel
		// from y 96.
		seq0.add(new ArrayList<>(List.of(
				s.cell(240, 72, 0x203c8c, "RACING TEAM", 0, 0),
				s.cell(240, 144, 0x101840, "", 0, 96))));
		// seq 1: a stripe strip scrolled by 0..23 px; period 24 so the scroll is seamless
		List<List<Part>> seq1 = s.seq();
		// 288 = 240 + 2 x 24, drawn from -24, so the strip still covers the screen width when
		// shifted by up to 23 pixels.
		Part strip = s.cell(288, 24, 0x3060c0, "", -24, 0);
		seq1.add(new ArrayList<>(List.of(strip)));
		List<List<Part>> seq2 = s.seq();
		seq2.add(new ArrayList<>(List.of(s.cell(64, 16, 0x506080, "LOAD", 170, 210))));
		seq2.add(new ArrayList<>(List.of(s.cell(64, 16, 0x80a0ff, "LOAD", 170, 210))));
		seq2.add(new ArrayList<>(List.of(s.cell(64, 16, 0x40c060, "READY", 170, 210))));
		return s;
	}

	static byte[] splashFile() throws IOException {
		Sheet s = splash();
		LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
		s.build("img.inf", "seb.inf", "", m);
		// paint stripes onto the strip cell of the atlas
		BufferedImage atlas = ImageIO.read(new ByteArrayInputStream(m.get("atlas.png")));
		Part strip = s.seqs.get(1).get(0).get(0);
		Graphics2D g = atlas.createGraphics();
		// A parallelogram every 24 pixels from -24 to the strip's width plus 24, each 12 wide and
		// slanting 12 pixels over the 24-pixel height, so partial stripes reach both ends.
		for (int x = -24; x < strip.w + 24; x += 24) {
			g.setColor(new Color(0x3060c0));
			g.fillRect(strip.sx, strip.sy, 0, 0);
			g.setColor(new Color(0x90b8ff));
			Polygon p = new Polygon();
			p.addPoint(strip.sx + x, strip.sy + strip.h);
			p.addPoint(strip.sx + x + 12, strip.sy + strip.h);
			p.addPoint(strip.sx + x + 24, strip.sy);
			p.addPoint(strip.sx + x + 12, strip.sy);
			// Clipped to the strip's rectangle so stripes crossing its ends stay out of the
			// neighbouring atlas cells.
			g.setClip(strip.sx, strip.sy, strip.w, strip.h);
			g.fillPolygon(p);
		}
		g.dispose();
		m.put("atlas.png", png(atlas));
		return dat(m);
	}

	/**
	 * A room view (records 8..14): seq 0 frame 0 parts 0, 1 = the two squads' anchor points (1 x 1, hidden
	 * under the bays): Game.placeSlot stands the people at (dx - 20 + i * 14, dy + 6) and the car at
	 * (dx + 10, dy - 4); RoomForm draws the squad's progress bar at (person - 25, person - 40) and its task
	 * icon at person + 25, so the anchors sit mid-bay, at least 45 px in from the left edge. Then the
	 * bay plates with their name tags, the wall and the floor; seq 1 = ground pairs (between the bays).
	 */
	static Sheet room() {
		Sheet s = new Sheet();
		List<List<Part>> seq0 = s.seq();
		// Parts 0 and 1 are the anchors. Each bay is 104 wide from x 6 and 130, so 58 and 182 are
		// the bay centres (6 + 52, 130 + 52).
		seq0.add(new ArrayList<>(List.of(
				s.cell(1, 1, 0x909098, "", 58, 125),
				s.cell(1, 1, 0x989090, "", 182, 125),
				s.cell(240, 60, 0x6070a0, "GARAGE", 0, 0),
				s.cell(104, 106, 0x909098, "", 6, 70),
				s.cell(104, 106, 0x989090, "", 130, 70),
				s.cell(40, 12, 0x606068, "BAY 1", 38, 162),
				s.cell(40, 12, 0x686060, "BAY 2", 162, 162),
				s.cell(240, 80, 0x505860, "", 0, 176))));
		List<List<Part>> seq1 = s.seq();
		// A 16 x 20 block with a 16 x 4 strip right under it: 150 + 20 = 170.
		seq1.add(new ArrayList<>(List.of(
				s.cell(16, 20, 0x30a040, "", 112, 150),
				s.cell(16, 4, 0x604020, "", 112, 170))));
		s.fillGeneric(40, 4, 16, 16, 0.3f);
		return s;
	}

	/** The match map sheets (record 19, img1/img2). */
	static Sheet match(int n) {
		Sheet s = new Sheet();
		int base = n == 1 ? 0x4a7a3a : 0x3a5a8a;
		List<List<Part>> map = s.seq();
		Part mapBase = s.cell(176, 156, base, "MAP " + n, 4, 0);
		// Every frame reuses the same map Part plus a numbered marker at x 20 + 18f, on one of
		// three rows 35 apart; frame 4 puts it at 92, 65.
		for (int f = 0; f < 8; f++) {
			map.add(new ArrayList<>(List.of(mapBase,
					s.cell(16, 16, 0xffe040, String.valueOf(f), 20 + f * 18, 30 + (f % 3) * 35))));
		}
		s.seq().add(new ArrayList<>(List.of(s.cell(240, 240, 0x202830, "", 0, 0))));
		s.simple(2, 56, 18, 0x8090c0, "ROUND"); // 2: row plate
		s.simple(8, 12, 12, 0xff8040); // 3: marker
		s.simple(2, 16, 10, 0xc040c0); // 4: badge
		s.simple(4, 12, 12, 0x40c0c0); // 5: round mark
		s.fillGeneric(40, 4, 16, 16, 0.6f);
		return s;
	}

	/**
	 * Picture set n (record 3, img<n>): 0 picture, 1 jumping figures, 2 side animation. The figures
	 * and the animation stand on the point they are drawn at (ManagementScreen kind 8 draws them at
	 * y 138 + lift and 136, under the picture's clip ending at 137), centred on its x.
	 */
	static Sheet pictures(int n) {
		Sheet s = new Sheet();
		// Three colours, so n must be 0, 1 or 2.
		int[] colors = { 0x6a4a9a, 0x9a6a3a, 0x3a8a7a };
		s.simple(2, 178, 78, colors[n], "PICTURE " + n + " /");
		for (List<Part> f : s.seqs.get(0)) f.get(0).dx = 1;
		s.simple(4, 20, 24, 0xe06060);
		s.simple(4, 24, 24, 0x60a0e0);
		// Shifts each figure left by half its width and up by its 24-pixel height, so its bottom
		// centre sits on the draw point: dx -10 for the 20-wide figure, -12 for the 24-wide one.
		for (int q = 1; q <= 2; q++) for (List<Part> f : s.seqs.get(q)) { f.get(0).dx = -f.get(0).w / 2; f.get(0).dy = -24; }
		s.fillGeneric(10, 4, 16, 16, 0.2f + n * 0.1f);
		return s;
	}

	static byte[] multi(Sheet[] sheets, int first) throws IOException {
		LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
		for (int i = 0; i < sheets.length; i++) {
			int n = first + i;
			// The sheets share one map. With first 1, match gets img1.inf, seb1.inf and
			// s1_atlas.png, then img2.inf, seb2.inf and s2_atlas.png.
			sheets[i].build("img" + n + ".inf", "seb" + n + ".inf", "s" + n + "_", m);
		}
		return dat(m);
	}

	/** Record 5: a sheet whose img.inf also lists pictures 1..9 (Game.sprites by id). */
	static byte[] spritesFile() throws IOException {
		Sheet s = generic(0.45f, 80);
		for (int i = 1; i <= 9; i++) s.images.add(picture(64, 48, hue(i, 0.12f), "PIC " + i));
		return sheetFile(s);
	}

	static byte[] lineupFile() throws IOException {
		// Not a sheet: raw PNGs and a tab-separated lineup.txt go straight into the archive map.
		LinkedHashMap<String, byte[]> m = new LinkedHashMap<>();
		m.put("lineup_window.png", png(picture(320, 320, 0x1c2c5c, "")));
		BufferedImage parts = new BufferedImage(512, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = parts.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		int[][] rects = { { 1, 1, 254, 70, 0xc07020 }, { 1, 74, 254, 70, 0x3a4a7a }, { 299, 26, 20, 22, 0xff6040 },
				{ 320, 26, 20, 22, 0xffa080 }, { 280, 1, 29, 24, 0x40c0ff }, { 310, 1, 29, 24, 0x80e0ff },
				{ 1, 145, 12, 45, 0x6080c0 }, { 1, 191, 12, 45, 0x80a0e0 }, { 258, 2, 20, 128, 0x305090 },
				{ 147, 175, 127, 28, 0x40a060 }, { 341, 1, 38, 30, 0xc06060 }, { 381, 1, 38, 30, 0xc08060 },
				{ 420, 1, 35, 30, 0x6060c0 }, { 456, 1, 35, 30, 0x6080c0 } };
		String[] labels = { "", "", ">", ">", "GO", "GO", "", "", "", "OPEN", "<", "<", ">", ">" };
		for (int i = 0; i < rects.length; i++) drawCell(g, rects[i][0], rects[i][1], rects[i][2], rects[i][3], rects[i][4], labels[i]);
		for (int i = 0; i < 4; i++) {
			drawCell(g, 280 + i * 32, 49, 31, 32, 0xe0c040, "*");
		}
		g.dispose();
		m.put("lineup_parts.png", png(parts));
		String[] names = { "Racing News", "Team Park", "Garage Tips", "Cup Results" };
		int[] levels = { 2, 1, 0, 1 };
		StringBuilder txt = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Each line holds the index twice, the level, the name and a link carrying a <pid>
			// marker; lines are joined without a trailing newline.
			if (i > 0) txt.append('\n');
			txt.append(i).append('\t').append(i).append('\t').append(levels[i]).append('\t').append(names[i]).append('\t')
					.append("http://localhost:8080/lineup/").append(i).append("?pid=<pid>");
			m.put(i + ".png", png(picture(54, 54, hue(i, 0.7f), "N" + i)));
		}
		m.put("lineup.txt", txt.toString().getBytes(StandardCharsets.UTF_8));
		return dat(m);
	}

	public static void main(String[] a) throws Exception {
		// Headless mode lets the AWT drawing run without a display.
		System.setProperty("java.awt.headless", "true");
		File dir = new File(a[0]);
		write(dir, "load.dat", splashFile());
		write(dir, "main.dat", sheetFile(uiBank()));
		write(dir, "sprites.dat", spritesFile());
		String[] generics = { "tiles0", "tiles0b", "tiles1", "tiles2", "matrix", "grid", "frame", "infox", "board", "effects" };
		// tiles0 gets courseTiles and tiles1 (index 2) gets groundTiles with hue base 0.2; the
		// others are generic with base i x 0.1.
		for (int i = 0; i < generics.length; i++) write(dir, generics[i] + ".dat", sheetFile(i == 0 ? courseTiles() : i == 2 ? groundTiles(i * 0.1f) : generic(i * 0.1f, 80)));
		write(dir, "secondary.dat", sheetFile(uiSheet()));
		write(dir, "status.dat", sheetFile(status()));
		write(dir, "room.dat", sheetFile(room()));
		write(dir, "match.dat", multi(new Sheet[] { match(1), match(2) }, 1));
		write(dir, "pictures.dat", multi(new Sheet[] { pictures(0), pictures(1), pictures(2) }, 0));
		write(dir, "lineup.dat", lineupFile());
	}
}
