package app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import ralrarex.android.ui.IApplication;

/**
 * The room's clock and economy and the save of a whole game, through the boot, Game.startGame and
 * the room's own logic pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RoomFormTest {

	/** Boots (every table and sheet), stops the loop when the boot has handed over, starts a game. */
	private static Game newGame() throws Exception {
		Robolectric.buildActivity(IApplication.class).create().get();
		Game game = Game.getInstance();
		// The boot ends in the save-slot menu (or, with no save yet, the new-game screen).
		for (int i = 0; i < 600 && !(GameLoop.getInstance().top() instanceof ManagementScreen); i++) {
			Thread.sleep(50);
		}
		GameLoop.getInstance().stop();
		assertTrue(GameLoop.getInstance().top() instanceof ManagementScreen);
		game.startGame(0, "TEAM", 0);
		return game;
	}

	/** One logic pass of the room, as its update runs it. */
	private static void pass(RoomForm room) throws Exception {
		Method m = RoomForm.class.getDeclaredMethod("updateLogic", int.class);
		m.setAccessible(true);
		m.invoke(room, 0);
	}

	@Test
	public void clockRollsOverAndPayrollComesOnTheFirstWeek() throws Exception {
		Game game = newGame();
		RoomForm room = game.mainForm;
		room.init();
		int[] v = game.udfEmbed.ints;
		// The first pass only posts the welcome (100); then 200 passes of 432 s make one day, a week.
		pass(room);
		assertTrue(game.hasFlag(100));
		for (int i = 0; i < 200; i++) {
			pass(room);
		}
		assertEquals(1, v[2]);
		assertEquals(0, v[3]);
		// The last week of December rolls over into year 2, January, week 1.
		v[1] = 11;
		v[2] = 3;
		v[3] = 86400 - 432;
		pass(room);
		assertEquals(1, v[0]);
		assertEquals(0, v[1]);
		assertEquals(0, v[2]);
		// When week 1 passes 7:00 the salaries go out (staff expenses) and a driver who brings a
		// sponsor (negative contract fee) brings its money in (driver income).
		int salary = game.computePayroll();
		assertTrue(salary > 0);
		game.drivers[game.squads[0].activeId].maxStamina = -200;
		long money = game.udfEmbed.funds[0];
		v[3] = 25200 - 432;
		pass(room);
		assertEquals(money - salary + 200, game.udfEmbed.funds[0]);
		assertEquals(salary, game.records[0][1][3]);
		assertEquals(salary, game.records[1][1][3]);
		assertEquals(200L, game.records[0][0][2]);
		// An hour later nothing more is paid.
		money = game.udfEmbed.funds[0];
		for (int i = 0; i < 9; i++) {
			pass(room);
		}
		assertEquals(money, game.udfEmbed.funds[0]);
	}

	@Test
	public void savedGameContinuesWithDateMoneyNameAndFlags() throws Exception {
		Game game = newGame();
		game.udfEmbed.ints[0] = 2;
		game.udfEmbed.ints[1] = 5;
		game.udfEmbed.ints[2] = 3;
		game.udfEmbed.funds[0] = 1234L;
		game.post(104, null, new int[] {3000});
		game.recordBalance(1, 4, 77);
		game.addNews(0, "news");
		game.save(false);
		assertEquals(2 * 10000 + 5 * 100 + 3, game.saveData.values[6]);
		assertEquals("TEAM", game.saveData.texts[2]);

		game.startGame(1, "OTHER", 0);
		game.loadGame(0, false);
		assertEquals(2, game.udfEmbed.ints[0]);
		assertEquals(5, game.udfEmbed.ints[1]);
		assertEquals(3, game.udfEmbed.ints[2]);
		assertEquals(1234L, game.udfEmbed.funds[0]);
		assertEquals("TEAM", game.udfEmbed.strings[0]);
		assertTrue(game.hasFlag(104));
		assertEquals(77L, game.records[0][1][4]);
		assertEquals(1, game.newsLog.size());
		assertTrue(game.squads[0].activeId != -1);
		assertSame(game.creatures[0], game.squads[0].target);
	}
}
