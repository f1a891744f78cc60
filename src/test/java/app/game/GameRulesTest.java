/*
 * Checks Game's condition and reward rules by calling them on the singleton directly. game()
 * clears what these rules touch (progress, unlocks, the money records, both queues and the cups),
 * so each test starts with zero funds and no flags set.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The condition and reward rows of the tables, and the money they move. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameRulesTest {

	private static Game game() {
		Game game = Game.getInstance();
		game.progress = new Game.Record();
		game.unlocks = new int[512];
		game.records = new long[2][2][6];
		game.eventQueue.removeAllElements();
		game.pendingGrants.removeAllElements();
		game.cups = new app.cup.Cup[0];
		return game;
	}

	@Test
	public void everyConditionRowMustHold() {
		Game game = game();
		game.progress.ints[0] = 1;
		game.progress.ints[1] = 2;
		game.progress.ints[2] = 3;
		game.progress.funds[0] = 100;
		// Year 2, March, week 4 is week 48 + 8 + 3 = 59 of the game.
		assertTrue(game.checkConditions(new int[][] {{1, 59}, {2, 100}}));
		// Week 60 fails where 59 passes, so a type-1 row holds once the game week reaches its
		// value. Type 2 compares funds the same way and fails at 101 with 100 held.
		assertFalse(game.checkConditions(new int[][] {{1, 60}}));
		assertFalse(game.checkConditions(new int[][] {{2, 59}, {2, 101}}));
		// Every row must hold, so a single type-0 row is enough to fail the check.
		assertFalse(game.checkConditions(new int[][] {{0}}));
		assertFalse(game.checkConditions(new int[][] {{3, 120}}));
		// post(120, ...) is what makes the type-3 row for 120 hold.
		game.post(120, null, null);
		assertTrue(game.checkConditions(new int[][] {{3, 120}}));
		// With no rows, the check holds.
		assertTrue(game.checkConditions(new int[0][]));
	}

	@Test
	public void rewardsWaitForTheirMessageAndBookTheMoney() {
		Game game = game();
		// The flag is set at once, but the 500 waits in pendingGrants beside a queued message
		// until grantItems is called with it.
		game.applyRewards(new int[][] {{1, 150}, {2, 500}}, "X", null, 0);
		assertTrue(game.hasFlag(150));
		assertEquals(1, game.eventQueue.size());
		assertEquals(1, game.pendingGrants.size());
		assertEquals(0L, game.progress.funds[0]);
		game.grantItems((int[]) ((Object[]) game.pendingGrants.firstElement())[0]);
		assertEquals(500L, game.progress.funds[0]);
		// The grant books 500 into records[0][0][5] and records[1][0][5] as well as into the
		// funds.
		assertEquals(500L, game.records[0][0][5]);
		assertEquals(500L, game.records[1][0][5]);
		// spend can take funds below zero: 0 + 500 - 700 = -200. recordBalance(1, 3, 700) books
		// the 700 at records[1][1][3].
		game.spend(700);
		game.recordBalance(1, 3, 700);
		assertEquals(-200L, game.progress.funds[0]);
		assertEquals(700L, game.records[1][1][3]);
	}
}
