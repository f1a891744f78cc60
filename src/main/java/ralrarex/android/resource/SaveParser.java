/*
 * Decodes a game save record far enough for a list entry. parse reads the three count-prefixed
 * sections with StreamUtils, then keeps only the entries at the indices given to the constructor.
 * The results land in public arrays, which stay null until parse has run.
 */
package ralrarex.android.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the summary of a game save (slot 0 records 1-4) for the save list: its date, money and
 * team name. The record starts with the game's values as the game writes them: an int32 count
 * and that many int32 values, an int32 count and that many int64 amounts, an int32 count and
 * that many strings (StreamUtils.readString). The constructor takes where the summary stands:
 * the value indices of year, month and week, the amount index of the money and the string index
 * of the team name (Game.yearIndex..nameIndex).
 */
public final class SaveParser {
	private final int year, month, week, money, title;

	/** Year, month and week of the save. */
	public int[] dateParts;
	/** [0] the money. */
	public long[] funds;
	/** [0] the team name. */
	public String[] titles;

	public SaveParser(int year, int month, int week, int money, int title) {
		this.year = year;
		this.month = month;
		this.week = week;
		this.money = money;
		this.title = title;
	}

	public void parse(byte[] record) {
		InputStream in = new ByteArrayInputStream(record);
		// Every section is read in full, even though only one or three entries are kept, because
		// the later sections start only after the earlier ones end.
		int[] values = new int[StreamUtils.readInt(in)];
		for (int i = 0; i < values.length; i++) values[i] = StreamUtils.readInt(in);
		long[] amounts = new long[StreamUtils.readInt(in)];
		for (int i = 0; i < amounts.length; i++) {
			// The high half is read first, and the low half is masked to unsigned so its sign does
			// not fill the top: halves 0 and -1 give 4294967295, not -1.
			amounts[i] = ((long) StreamUtils.readInt(in) << 32) | (StreamUtils.readInt(in) & 0xffffffffL);
		}
		String[] strings = new String[StreamUtils.readInt(in)];
		for (int i = 0; i < strings.length; i++) strings[i] = StreamUtils.readString(in);
		// An index past a section's count throws ArrayIndexOutOfBoundsException, and a record that
		// is cut short throws EOFException from StreamUtils.
		dateParts = new int[] {values[year], values[month], values[week]};
		funds = new long[] {amounts[money]};
		titles = new String[] {strings[title]};
	}
}
