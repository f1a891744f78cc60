/*
 * A plain holder for one round's two tables, whose only lookup is a linear search of rows by team
 * id.
 */
package scoring;

/**
 * One round of a cup. finishOrder holds {teamId, driver index, finish value} in finishing order; rows
 * holds {teamId, points, place or -1} for every entered team, most points first.
 */
public final class RecordGroup {
	public int[][] finishOrder;
	public int[][] rows;

	public RecordGroup() {
	}

	/** The row of that team, or null when the team is not in this round's table. */
	public final int[] getRow(int teamId) {
		// Rows read back as null (stored as count -1) find nothing; on a duplicate team id the
		// first row wins.
		if (rows == null) {
			return null;
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0] == teamId) {
				return rows[i];
			}
		}
		return null;
	}
}
