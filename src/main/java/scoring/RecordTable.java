/*
 * Keeps a cup's running standings: addGroup folds one round's points into totals and re-sorts
 * them, and read and write move the whole table through StreamUtils ints. The order is the same in
 * both directions: count, totals, the group count, then each group's finishOrder and rows, so a
 * written table reads back whole. addGroup only stores at index count and never grows the array,
 * so groups must be sized beforehand.
 */
package scoring;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.resource.StreamUtils;

/**
 * A cup's standings: the overall table plus one group per round. totals holds {teamId,
 * totalPoints} rows, highest total first; groups[i] is round i, filled once count > i.
 */
public final class RecordTable {
	public int[][] totals;
	public RecordGroup[] groups;
	public int count;

	public RecordTable() {
		totals = new int[0][2];
		groups = new RecordGroup[0];
	}

	/**
	 * Stores the round's group at the next index and adds its points to the overall rows. The
	 * sort is stable, so teams on equal points keep their previous order.
	 */
	public final void addGroup(RecordGroup group) {
		// Once count reaches groups.length, the next call throws.
		groups[count++] = group;
		for (int i = 0; i < totals.length; i++) {
			// Only teams already in totals gain points; a team that raced in the round but has no
			// totals row is ignored.
			int[] row = group.getRow(totals[i][0]);
			if (row != null) {
				totals[i][1] += row[1];
			}
		}
		// Insertion sort, highest total first. Example: {A,10},{B,12},{C,10} becomes
		// {B,12},{A,10},{C,10}.
		for (int i = 1; i < totals.length; i++) {
			int[] cur = totals[i];
			int j = i - 1;
			while (j >= 0 && totals[j][1] < cur[1]) {
				totals[j + 1] = totals[j];
				j--;
			}
			totals[j + 1] = cur;
		}
	}

	public final void read(InputStream in) {
		// count is restored as stored, not recomputed from the groups.
		count = StreamUtils.readInt(in);
		totals = readRows(in);
		groups = new RecordGroup[StreamUtils.readInt(in)];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new RecordGroup();
			groups[i].finishOrder = readRows(in);
			groups[i].rows = readRows(in);
		}
	}

	public final void write(OutputStream out) throws IOException {
		StreamUtils.writeInt(out, count);
		writeRows(out, totals);
		StreamUtils.writeInt(out, groups.length);
		for (int i = 0; i < groups.length; i++) {
			writeRows(out, groups[i].finishOrder);
			writeRows(out, groups[i].rows);
		}
	}

	/** Rows are written as a count, then per row its length and its ints; null is count -1. */
	private static int[][] readRows(InputStream in) {
		// A negative count restores null, matching the -1 of writeRows; each row carries its own
		// length, so rows may differ in size.
		int n = StreamUtils.readInt(in);
		if (n < 0) {
			return null;
		}
		int[][] rows = new int[n][];
		for (int i = 0; i < n; i++) {
			rows[i] = new int[StreamUtils.readInt(in)];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = StreamUtils.readInt(in);
			}
		}
		return rows;
	}

	private static void writeRows(OutputStream out, int[][] rows) throws IOException {
		if (rows == null) {
			StreamUtils.writeInt(out, -1);
			return;
		}
		StreamUtils.writeInt(out, rows.length);
		for (int i = 0; i < rows.length; i++) {
			StreamUtils.writeInt(out, rows[i].length);
			for (int j = 0; j < rows[i].length; j++) {
				StreamUtils.writeInt(out, rows[i][j]);
			}
		}
	}
}
