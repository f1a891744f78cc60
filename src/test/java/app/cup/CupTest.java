/*
 * Exercises Cup on the real data tables. setUp puts TablesTest's parsed teams, rivals and cups
 * into the shared Game singleton, and each test resets a cup before using it. The first test
 * checks points and ordering after buildSchedule's round. The second writes a cup's state and
 * reads it into a freshly parsed Cup. The third compares two drivers' fees after only one of them
 * records a win.
 */
package app.cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.Game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;

/** Cup rules: a season's standings after a round, prizes, and a driver's fee after a win. */
public class CupTest {
	private Game game;

	@Before
	public void setUp() throws Exception {
		// Game is a singleton, so anything set here or by an earlier test carries over between
		// tests.
		game = Game.getInstance();
		game.teams = TablesTest.circuits();
		game.teamRecords = TablesTest.rivals();
		game.cups = TablesTest.cups();
	}

	@Test
	public void aRoundGivesPointsByPlaceAndSortsTheStandings() {
		Cup cup = game.cups[0];
		cup.reset();
		cup.beginSeason();
		// beginSeason stores the cup id in progress slot 23, and resetSlot at the end puts -1
		// back.
		assertEquals(cup.id, game.progress.ints[23]);
		cup.buildSchedule();

		assertEquals(1, cup.standings.count);
		int[][] finishOrder = cup.standings.groups[0].finishOrder;
		assertEquals(cup.matches.length, finishOrder.length);
		int total = 0;
		for (int i = 0; i < finishOrder.length; i++) {
			// Finishing order: ascending finish value; the winner gets 13 points.
			if (i > 0) assertTrue(finishOrder[i - 1][2] <= finishOrder[i][2]);
			int[] row = cup.standings.groups[0].getRow(finishOrder[i][0]);
			assertEquals(i, row[2]);
			// Points depend only on the 0-based place i, and row[2] holds that place.
			assertEquals(Cup.rankPoints(i), row[1]);
			total += Cup.rankPoints(i);
		}
		assertEquals(13, cup.standings.groups[0].getRow(finishOrder[0][0])[1]);
		int sum = 0;
		for (int i = 0; i < cup.standings.totals.length; i++) {
			if (i > 0) assertTrue(cup.standings.totals[i - 1][1] >= cup.standings.totals[i][1]);
			sum += cup.standings.totals[i][1];
		}
		// Every point handed out in the round lands in the totals, so the two sums are equal.
		assertEquals(total, sum);
		// A series (mode 0) stores the player's (team 0's) place in the round.
		assertEquals(0, finishOrder[game.progress.ints[17]][0]);
		assertEquals(cup.roundValue(0, 0), cup.maxRating());
		assertEquals(150, cup.roundValue(0, 1));

		cup.resetSlot();
		assertEquals(-1, game.progress.ints[23]);
	}

	@Test
	public void standingsSurviveASave() throws Exception {
		Cup cup = game.cups[0];
		cup.reset();
		cup.beginSeason();
		cup.buildSchedule();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cup.writeState(out);
		Cup copy = new Cup(0, TablesTest.lines("entries.txt")[0]);
		copy.readState(new ByteArrayInputStream(out.toByteArray()));
		// The copy starts from the same parsed entry line, so only what readState restores can
		// make these match.
		assertEquals(cup.seasons, copy.seasons);
		assertEquals(cup.standings.count, copy.standings.count);
		assertEquals(cup.standings.totals[0][1], copy.standings.totals[0][1]);
		assertEquals(cup.standings.groups[0].finishOrder[0][0], copy.standings.groups[0].finishOrder[0][0]);
		assertEquals(cup.standings.groups.length, copy.standings.groups.length);
	}

	@Test
	public void aWinRaisesADriversFee() throws Exception {
		Driver winner = TablesTest.drivers()[1];
		// A second, separate parse of the same line, so both drivers start equal and only the
		// recorded win separates them.
		Driver other = TablesTest.drivers()[1];
		game.saveData.flagMap[0] = new byte[16];
		winner.reset();
		other.reset();
		// Places are 0-based: place 0 is a win and counts (+100 and +1000 per weight).
		winner.addRecord(0, 0, 0);
		assertTrue(winner.getCost() > other.getCost());
	}
}
