/*
 * Runs the room's clock, payroll, sponsor payout, development and messages through its private
 * logic pass, and checks save and load, settings and the menus opened from the room. newGame
 * boots, waits for the hand-over, stops the loop and starts a game, so the tests move time only
 * through pass or GameSteps.press. A pass advances the clock by 432 seconds, which the asserts
 * below bear out: 200 passes make one day. The tests set progress ints (year, month, week,
 * seconds) directly to reach a chosen moment in one pass.
 */
package app.management;

import static app.management.GameSteps.kind;
import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import app.race.Squad;
import ralrarex.android.form.Form;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;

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
		GameSteps.stopAfterHandOver();
		// The boot leaves the save-slot menu or the new-game setup on top. Either way it is a
		// ManagementScreen.
		assertTrue(GameLoop.getInstance().top() instanceof ManagementScreen);
		game.startGame(0, "TEAM", 0);
		return game;
	}

	/** The new game's room on top, as the new-game setup leaves it. */
	private static RoomForm room(Game game) {
		Form.switchTo(game.mainForm);
		return game.mainForm;
	}

	/** One logic pass of the room, as its update runs it. */
	private static void pass(RoomForm room) throws Exception {
		// updateLogic is private, so it is reached through reflection, always with 0.
		Method m = RoomForm.class.getDeclaredMethod("updateLogic", int.class);
		m.setAccessible(true);
		m.invoke(room, 0);
	}

	@Test
	public void clockRollsOverAndPayrollComesOnTheFirstWeek() throws Exception {
		Game game = newGame();
		RoomForm room = game.mainForm;
		room.init();
		int[] v = game.progress.ints;
		// The first pass only posts the welcome (100); then 200 passes of 432 s make one day, a week.
		pass(room);
		assertTrue(game.hasFlag(100));
		// 200 passes of 432 seconds make 86400 seconds, one day, which moves the week from 0 to 1
		// and the clock back to 0.
		for (int i = 0; i < 200; i++) {
			pass(room);
		}
		assertEquals(1, v[2]);
		assertEquals(0, v[3]);
		// The last week of December rolls over into year 2, January, week 1.
		v[1] = 11;
		v[2] = 3;
		// One pass before midnight of December's last week rolls the month, the week and the year:
		// v[0] goes from 0 to 1.
		v[3] = 86400 - 432;
		pass(room);
		assertEquals(1, v[0]);
		assertEquals(0, v[1]);
		assertEquals(0, v[2]);
		// When week 1 passes 7:00 the salaries go out (staff expenses) and a driver who brings a
		// sponsor (negative contract fee) brings its money in (driver income).
		int salary = game.computePayroll();
		assertTrue(salary > 0);
		// A negative monthly pay counts as income. Here 200 comes in while the salary goes out.
		game.drivers[game.squads[0].activeId].monthlyPay = -200;
		long money = game.progress.funds[0];
		// 25200 seconds is 7:00, and starting one pass short makes this pass cross it. Funds then
		// end at money minus salary plus 200.
		v[3] = 25200 - 432;
		pass(room);
		assertEquals(money - salary + 200, game.progress.funds[0]);
		assertEquals(salary, game.records[0][1][3]);
		assertEquals(salary, game.records[1][1][3]);
		assertEquals(200L, game.records[0][0][2]);
		// An hour later nothing more is paid.
		money = game.progress.funds[0];
		// Nine passes are 3888 seconds, just over an hour past the payout, and they must not pay
		// again.
		for (int i = 0; i < 9; i++) {
			pass(room);
		}
		assertEquals(money, game.progress.funds[0]);
	}

	@Test
	public void savedGameContinuesWithDateMoneyNameAndFlags() throws Exception {
		Game game = newGame();
		game.progress.ints[0] = 2;
		game.progress.ints[1] = 5;
		game.progress.ints[2] = 3;
		game.progress.funds[0] = 1234L;
		game.post(104, null, new int[] {3000});
		game.recordBalance(1, 4, 77);
		game.addNews(0, "news");
		game.save(false);
		// The date is packed as year·10000 + month·100 + week: 2, 5 and 3 give 20503.
		assertEquals(2 * 10000 + 5 * 100 + 3, game.saveData.values[6]);
		assertEquals("TEAM", game.saveData.texts[2]);

		// Starting a game in slot 1 overwrites the in-memory state, so every value read below must
		// come from the slot-0 save.
		game.startGame(1, "OTHER", 0);
		game.loadGame(0, false);
		assertEquals(2, game.progress.ints[0]);
		assertEquals(5, game.progress.ints[1]);
		assertEquals(3, game.progress.ints[2]);
		assertEquals(1234L, game.progress.funds[0]);
		assertEquals("TEAM", game.progress.strings[0]);
		assertTrue(game.hasFlag(104));
		assertEquals(77L, game.records[0][1][4]);
		assertEquals(1, game.newsLog.size());
		assertTrue(game.squads[0].activeId != -1);
		assertSame(game.creatures[0], game.squads[0].target);
	}

	@Test
	public void roomWelcomesTheTeamAndASquadAtWorkProgresses() throws Exception {
		Game game = newGame();
		RoomForm room = room(game);
		// The first pass posts the welcome; the next shows it, with the team's name, under the
		// founding's newspaper (news.txt row 100).
		pass(room);
		pass(room);
		// The second pass shows kind 12 over the welcome (kind 0), so kind 12 is popped to reach
		// the welcome.
		assertEquals(12, kind(GameLoop.getInstance().top()));
		GameLoop.getInstance().top().popScreen();
		ManagementScreen welcome = (ManagementScreen) GameLoop.getInstance().top();
		assertEquals(0, welcome.kind);
		Field pages = ManagementScreen.class.getDeclaredField("pages");
		pages.setAccessible(true);
		assertTrue(((String[]) pages.get(welcome))[0].contains("TEAM"));
		welcome.popScreen();
		// A new car in development: the squad's work grows pass by pass, and so do its gains.
		game.startDevelopment(1, 0, 0, 0);
		Squad squad = game.squads[0];
		assertTrue(squad.limit > 200);
		int start = developed(game.creatures[1]);
		// Each pass adds 1 to the squad's progress: 300 passes leave it at 300.
		for (int i = 0; i < 300; i++) {
			pass(room);
		}
		assertEquals(1, squad.mode);
		assertEquals(300, squad.progress);
		assertTrue(developed(game.creatures[1]) > start);
	}

	@Test
	public void aStoryMessageOpensItsEventPicturesOverItsConversation() throws Exception {
		Game game = newGame();
		RoomForm room = room(game);
		game.unlocks[100] = 1;
		game.post(242, "CUP", null);
		pass(room);
		// The story message opens kind 8 over its conversation (kind 0), which shows once kind 8
		// is popped.
		assertEquals(8, kind(GameLoop.getInstance().top()));
		GameLoop.getInstance().top().popScreen();
		assertEquals(0, kind(GameLoop.getInstance().top()));
	}

	/** The car's stats 0 to 2 (speed, acceleration, cornering) without its parts. */
	private static int developed(app.race.Creature car) {
		return car.computeStat(0, false, true) + car.computeStat(1, false, true) + car.computeStat(2, false, true);
	}

	@Test
	public void menuCommandOpensTheMainMenuAndEachSubmenu() throws Exception {
		Game game = newGame();
		// Bits 1 and 8 of ints[6] make the rows checked below available.
		game.progress.ints[6] |= 1 | 8;
		RoomForm room = room(game);
		game.unlocks[100] = 1;
		ManagementScreen menu = (ManagementScreen) press(0, 8);
		assertEquals(2, menu.kind);
		// Rows: race (type menu 63), garage, research, improve (7), staff (45), HQ (6), system (4).
		int[][] opens = {{0, 63}, {3, 7}, {4, 45}, {5, 6}, {6, 4}};
		for (int[] row : opens) {
			while (menu.getSetting(0x20000, 0) != row[0]) {
				press(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			Form sub = press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(row[1], kind(sub));
			// BACK closes the submenu, and the next frame shows the main menu again.
			press(KeyEvent.KEYCODE_BACK);
			assertSame(menu, press(0));
		}
		press(KeyEvent.KEYCODE_BACK);
		assertSame(room, GameLoop.getInstance().top());
	}

	@Test
	public void savedFromTheSystemMenuTheGameContinuesWithDateMoneyAndName() throws Exception {
		Game game = newGame();
		room(game);
		game.progress.ints[1] = 4;
		game.progress.ints[2] = 2;
		game.progress.funds[0] = 4321L;
		ManagementScreen system = new ManagementScreen(4);
		Form.pushScreen(system);
		// System menu row 0 is save (kind 11): it saves on its second frame.
		assertEquals(11, kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(0);
		press(0);
		assertTrue(game.hasGame(0));
		// Start again: the save-slot menu's continue loads the save and opens the room.
		game.startGame(0, "OTHER", 0);
		Form.switchTo(new ManagementScreen(17));
		Form top = press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game.mainForm, top);
		assertEquals(4, game.progress.ints[1]);
		assertEquals(2, game.progress.ints[2]);
		assertEquals(4321L, game.progress.funds[0]);
		assertEquals("TEAM", game.progress.strings[0]);
	}

	@Test
	public void settingsSwitchTheCurrencyAndSetTheMusicVolume() throws Exception {
		Game game = newGame();
		room(game);
		Form.pushScreen(new ManagementScreen(9));
		// Row 5 is the currency: right switches the header's money to dollars.
		String yen = GameScreen.formatMoney("\u4e07\u5186", 5000L);
		// Up from row 0 wraps to row 5, the currency. Right sets saveData.values[17] to 1, and
		// formatted money starts with "$" afterwards.
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, game.saveData.values[17]);
		assertTrue(GameScreen.formatMoney("\u4e07\u5186", 5000L).startsWith("$"));
		assertFalse(yen.startsWith("$"));
		// Row 2 is the music: at 0 SoundManager plays no music, at 1 it does again.
		press(KeyEvent.KEYCODE_DPAD_UP);
		// Three more presses up reach row 2, the music, and left lowers values[3] to 0.
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_UP);
		while (game.saveData.values[3] != 0) {
			press(KeyEvent.KEYCODE_DPAD_LEFT);
		}
		SoundManager.start();
		org.robolectric.shadows.ShadowLog.clear();
		SoundManager.getInstance().playBgm(1, 2);
		// The log under the SoundManager tag is empty at volume 0 and has one entry after raising
		// it to 1.
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("SoundManager").isEmpty());
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, game.saveData.values[3]);
		SoundManager.getInstance().playBgm(1, 2);
		assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("SoundManager").size());
	}

	@Test
	public void helpPagesTurnBothWaysAndQuitLeavesTheGame() throws Exception {
		Game game = newGame();
		room(game);
		ManagementScreen help = new ManagementScreen(10);
		Form.pushScreen(help);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, help.cursor2);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		// Two presses right and one left leave the help on page 1.
		assertEquals(1, help.cursor2);
		press(KeyEvent.KEYCODE_BACK);
		// System menu row 4 asks first (on cancel); OK on OK quits: the Activity finishes.
		ManagementScreen system = new ManagementScreen(4);
		Form.pushScreen(system);
		// Up from row 0 wraps to row 4, which asks before quitting. Left moves the confirm from
		// cancel to OK.
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Quitting takes effect only on the next frame and after the main looper runs.
		assertFalse(IApplication.getInstance().isFinishing());
		press(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IApplication.getInstance().isFinishing());
	}

	@Test
	public void signedSponsorsPayAtTheHalfYear() throws Exception {
		Game game = newGame();
		RoomForm room = room(game);
		game.unlocks[100] = 1;
		game.applyIndustry(game.industries[0]);
		int[] v = game.progress.ints;
		// May ends: no payout. June ends into July (month 6): the payout report (kind 66) opens.
		v[1] = 4;
		v[2] = 3;
		v[3] = 86400 - 432;
		pass(room);
		assertFalse(opened(66));
		v[2] = 3;
		v[3] = 86400 - 432;
		pass(room);
		assertEquals(6, v[1]);
		assertTrue(opened(66));
	}

	/** True when a ManagementScreen of kind k lies on the form stack. */
	private static boolean opened(int k) {
		// The whole stack is searched, because the report may lie under another screen.
		for (Form f : Form.stack) {
			if (kind(f) == k) {
				return true;
			}
		}
		return false;
	}
}
