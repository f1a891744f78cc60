/*
 * Builds a drawable sprite sheet from archive bytes. load(int) fetches a slot-1 record, and
 * load(byte[]) opens it as a DatArchive. readPictures turns the image list into a picture array
 * indexed by id, and readSequences parses the big-endian sequence table into SpriteFrame objects.
 * Each load appends to the held image and frames arrays and shifts the new parts' picture numbers
 * past the pictures already held, so one shared image array serves every sequence. The draw
 * methods pick a sequence by number and pass it that shared array, and dispose releases every
 * picture and empties both arrays.
 */
package ralrarex.android.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ralrarex.android.data.RecordStore;
import ralrarex.android.resource.DatArchive;

/**
 * A sprite sheet: pictures and the sequences drawn from them.
 *
 * A sheet file is a DatArchive holding an image list (by default "img.inf": lines
 * "id TAB file.png", LF-separated), the pictures it names, and a sequence table (by default
 * "seb.inf", big-endian ints: magic 0x53454231 "SEB1", the sequence count, then per sequence its
 * frame count, per frame its part count, per part its length n (at least 8) and n values; a part
 * is described in SpriteFrame). The seven-name constructor names other lists in the archive,
 * e.g. ("img2.inf", "seb2.inf", null, ...); an empty or null name keeps the default. Its five
 * further names are always null or empty at the callers and name nothing.
 */
public final class TileSet {

	/**
	 * The first int of a sequence table must equal this; any other value is rejected before a
	 * single count is read.
	 */
	private static final int MAGIC = 0x53454231;

	/** The sequences, in load order. */
	public SpriteFrame[] frames = new SpriteFrame[0];
	/** The pictures, indexed by the image number of a part. */
	public Image[] image = new Image[0];

	/**
	 * Resolved once in the constructor, so every later load reads these same two entries.
	 */
	private final String infName;
	private final String sebName;

	public TileSet() {
		this(null, null, null, null, null, null, null);
	}

	public TileSet(String inf, String seb, String a, String b, String c, String d, String e) {
		// An empty string counts as absent, so ("", "", ...) gives the same entries as the
		// no-argument constructor.
		infName = inf == null || inf.length() == 0 ? "img.inf" : inf;
		sebName = seb == null || seb.length() == 0 ? "seb.inf" : seb;
	}

	/** Loads slot-1 record `record` (a sheet file) and adds its sequences and pictures. */
	public void load(int record) {
		byte[] file = RecordStore.readRecord(1, record);
		// A missing record becomes an exception, never an empty sheet.
		if (file == null) throw new IllegalArgumentException("no sheet in slot-1 record " + record);
		load(file);
	}

	/**
	 * Adds the sequences and pictures of a sheet file. A second call appends: its sequences
	 * follow the ones held, and its parts point at its own pictures.
	 */
	public void load(byte[] sheetFile) {
		if (sheetFile == null) throw new IllegalArgumentException("no sheet data");
		DatArchive archive = new DatArchive(sheetFile);
		try {
			// Taken before anything is read: readSequences adds this count of pictures already
			// held to each part's picture number. Example: after a first sheet with 3 pictures, a
			// second sheet's part naming picture 1 is stored as picture 4.
			int base = image.length;
			// Both entries are parsed before the held arrays change, so a parse failure leaves the
			// sheet as it was, and finally still releases the archive.
			Image[] pictures = readPictures(archive);
			SpriteFrame[] sequences = readSequences(archive.readBytes(sebName), base);

			// New arrays keep the old pictures at 0..base-1 and place the new ones after them,
			// which is what the shifted part numbers expect.
			Image[] allImages = new Image[base + pictures.length];
			System.arraycopy(image, 0, allImages, 0, base);
			System.arraycopy(pictures, 0, allImages, base, pictures.length);
			SpriteFrame[] all = new SpriteFrame[frames.length + sequences.length];
			System.arraycopy(frames, 0, all, 0, frames.length);
			System.arraycopy(sequences, 0, all, frames.length, sequences.length);
			// Both fields are replaced only after both copies are complete.
			image = allImages;
			frames = all;
		} finally {
			archive.release();
		}
	}

	private Image[] readPictures(DatArchive archive) {
		byte[] list = archive.readBytes(infName);
		// With no image list there are no pictures, but the sequence table is still read.
		if (list == null) return new Image[0];
		// Decoded with the platform default charset; trim below also strips the CR of CRLF lines.
		String[] lines = new String(list).split("\n");
		int max = -1;
		int[] ids = new int[lines.length];
		String[] names = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Blank lines get id -1, so the second pass skips them.
			if (line.length() == 0) {
				ids[i] = -1;
				continue;
			}
			// A non-blank line without a tab makes substring throw, and the whole load fails.
			int tab = line.indexOf('\t');
			ids[i] = Integer.parseInt(line.substring(0, tab).trim());
			names[i] = line.substring(tab + 1).trim();
			// The array is sized by the highest id, not by line count. Example: ids 0 and 5 give a
			// length-6 array whose slots 1 to 4 stay null.
			max = Math.max(max, ids[i]);
		}
		Image[] result = new Image[max + 1];
		for (int i = 0; i < lines.length; i++) {
			// When an id repeats, the later line's picture overwrites the earlier one.
			if (ids[i] >= 0) result[ids[i]] = Image.load(archive, names[i]);
		}
		return result;
	}

	private SpriteFrame[] readSequences(byte[] table, int imageBase) {
		if (table == null) return new SpriteFrame[0];
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
			if (in.readInt() != MAGIC) throw new IllegalArgumentException("not a sequence table");
			// A truncated table ends in an EOFException, which is reported below as a broken
			// table.
			SpriteFrame[] result = new SpriteFrame[in.readInt()];
			for (int s = 0; s < result.length; s++) {
				int[][][] data = new int[in.readInt()][][];
				for (int f = 0; f < data.length; f++) {
					data[f] = new int[in.readInt()][];
					for (int p = 0; p < data[f].length; p++) {
						int n = in.readInt();
						// A part is never shorter than 8 values; slots beyond n stay 0, and when n
						// is larger all n values are kept.
						int[] part = new int[Math.max(8, n)];
						for (int v = 0; v < n; v++) part[v] = in.readInt();
						// Index 1 is the picture number; negative values stay unshifted. Example:
						// with base 3, value 0 becomes 3 and -1 stays -1.
						if (part[1] >= 0) part[1] += imageBase;
						data[f][p] = part;
					}
				}
				result[s] = new SpriteFrame(data);
				result[s].sheet = this;
			}
			return result;
		} catch (IOException e) {
			throw new IllegalArgumentException("broken sequence table", e);
		}
	}

	public void draw(Graphics g, float x, float y, int seq) {
		// An out-of-range sequence number draws nothing instead of throwing.
		if (seq >= 0 && seq < frames.length) frames[seq].draw(g, x, y, image);
	}

	public void draw(Graphics g, float x, float y, int seq, int frame) {
		if (seq >= 0 && seq < frames.length) frames[seq].draw(g, x, y, image, frame);
	}

	/** Draws one part of a frame. */
	public void draw(Graphics g, float x, float y, int seq, int frame, int part) {
		if (seq >= 0 && seq < frames.length) frames[seq].draw(g, x, y, image, frame, part);
	}

	/** Drops the pictures and sequences. */
	public void dispose() {
		for (int i = 0; i < image.length; i++) {
			// Null slots, the ids missing from a list, are skipped.
			if (image[i] != null) image[i].dispose();
		}
		// Empty arrays rather than null, so draw and load still work afterwards; the next load
		// numbers its pictures from 0 again.
		image = new Image[0];
		frames = new SpriteFrame[0];
	}
}
