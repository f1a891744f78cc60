package scoring;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.resource.StreamUtils;

/**
 * A cup's standings: the overall table plus one group per round. weights holds {teamId,
 * totalPoints} rows, highest total first; groups[i] is round i, filled once count > i.
 */
public final class RecordTable {
	public int[][] weights;
	public RecordGroup[] groups;
	public int count;

	public RecordTable() {
		weights = new int[0][2];
		groups = new RecordGroup[0];
	}

	/**
	 * Stores the round's group at the next index and adds its points to the overall rows. The
	 * sort is stable, so teams on equal points keep their previous order.
	 */
	public final void addGroup(RecordGroup group) {
		groups[count++] = group;
		for (int i = 0; i < weights.length; i++) {
			int[] row = group.getRow(weights[i][0]);
			if (row != null) {
				weights[i][1] += row[1];
			}
		}
		for (int i = 1; i < weights.length; i++) {
			int[] cur = weights[i];
			int j = i - 1;
			while (j >= 0 && weights[j][1] < cur[1]) {
				weights[j + 1] = weights[j];
				j--;
			}
			weights[j + 1] = cur;
		}
	}

	public final void read(InputStream in) {
		count = StreamUtils.readInt(in);
		weights = readRows(in);
		groups = new RecordGroup[StreamUtils.readInt(in)];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new RecordGroup();
			groups[i].links = readRows(in);
			groups[i].rows = readRows(in);
		}
	}

	public final void write(OutputStream out) throws IOException {
		StreamUtils.writeInt(out, count);
		writeRows(out, weights);
		StreamUtils.writeInt(out, groups.length);
		for (int i = 0; i < groups.length; i++) {
			writeRows(out, groups[i].links);
			writeRows(out, groups[i].rows);
		}
	}

	/** Rows are written as a count, then per row its length and its ints; null is count -1. */
	private static int[][] readRows(InputStream in) {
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
