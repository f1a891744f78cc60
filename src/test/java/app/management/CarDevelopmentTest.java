/*
 * Plays the garage flows one frame at a time through a Robolectric Activity. openGarage boots,
 * stops the loop after the hand-over and starts a new game; from then on press and until step the
 * top form by hand, so the test alone decides when time passes. press hands a key or soft command
 * to GameSteps and also paints a ManagementScreen onto a locked canvas, because messages reveal
 * their text only while painting. until steps until the wanted kind is on top, pressing OK on
 * every tenth frame except in the room, and answerResult waits out a result screen the same way.
 * Each test then checks the cars, squads and funds of the Game singleton.
 */
package app.management;

import static app.management.GameSteps.kind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import app.race.Creature;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;

/** Developing a new car: garage (54), empty slot, model (31), drive, squad (47), the work, its result (68). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarDevelopmentTest {

	/**
	 * One frame: key code (0 none) or soft command cmd (0 none), the top form's update, then its
	 * paint when it is a screen over the room (messages reveal their text while painting).
	 */
	private static Form press(int code, int cmd) throws Exception {
		Form top = GameSteps.press(code, cmd);
		Display display = Display.getInstance();
		// Only ManagementScreen forms are painted; other forms get just the update GameSteps
		// performs.
		if (top instanceof ManagementScreen) {
			ralrarex.android.ui.Graphics g = display.lockCanvas();
			top.paint(g);
			display.unlockCanvasAndPost(g);
		}
		return top;
	}

	/** Frames go by (messages that pop up answered with OK) until screen kind k (-1 = the room) is on top. */
	private static Form until(int k) throws Exception {
		Form top = press(0, 0);
		// At most 20000 frames. Kind -1 is the room, where no OK is ever pressed, so the room's
		// own clock runs without input.
		for (int i = 0; i < 20000 && kind(top) != k; i++) {
			top = press(kind(top) != -1 && i % 10 == 0 ? KeyEvent.KEYCODE_DPAD_CENTER : 0, 0);
		}
		assertEquals(k, kind(top));
		return top;
	}

	/**
	 * Boot (every table and sheet), stop the loop once the boot has handed over, start a game and
	 * open the garage (54) from the menu. Shown and focused, as on a device: the room's clock runs
	 * only in the foreground.
	 */
	private static Game openGarage() throws Exception {
		Robolectric.buildActivity(IApplication.class).setup().visible().windowFocusChanged(true);
		GameSteps.stopAfterHandOver();
		Game game = Game.getInstance();
		// Switching to mainForm and waiting for kind -1 puts the room on top before the menu is
		// opened.
		game.startGame(0, "TEAM", 0);
		Form.switchTo(game.mainForm);
		until(-1);
		garageFromTheMenu();
		return game;
	}

	/** From the room: the menu command, its 车库 row (row 1), then the garage (54). */
	private static void garageFromTheMenu() throws Exception {
		// Soft command 8 opens the menu, which is kind 2.
		press(0, 8);
		ManagementScreen menu = (ManagementScreen) until(2);
		// DOWN is pressed until the menu's setting 0x20000 reads 1, the selected row.
		while (menu.getSetting(0x20000, 0) != 1) {
			press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(54);
	}

	/** Result screen k shows over the room; OK now and then closes it, back to the room. */
	private static void answerResult(int k) throws Exception {
		until(k);
		// Up to 300 frames, with OK on every twentieth, while kind k stays on top; until(-1) then
		// checks that the room came back.
		for (int i = 0; i < 300 && kind(GameLoop.getInstance().top()) == k; i++) {
			press(i % 20 == 19 ? KeyEvent.KEYCODE_DPAD_CENTER : 0, 0);
		}
		until(-1);
	}

	@Test
	public void aDevelopedCarEndsInTheGarageWithItsDurability() throws Exception {
		Game game = openGarage();
		// The empty second slot -> model -> drive -> squad 0 starts the work.
		press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(31);
		// Two OKs pick the model on 31 and then the drive; until(47) confirms the squad choice is
		// showing.
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(47);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(2);
		// The menu is back after the squad is chosen, and BACK closes it, leaving the room to run
		// the work.
		press(KeyEvent.KEYCODE_BACK, 0);
		Creature car = game.creatures[1];
		// Car state 1 and squad mode 1 mark the work as under way; both must be 0 again after the
		// result.
		assertEquals(1, car.state);
		assertEquals(1, game.squads[0].mode);
		// In the garage, the sell row chosen on the idle car does not sell the car in development:
		// that car shows only its first page, and OK there does nothing.
		garageFromTheMenu();
		press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		// OK on the sell row keeps the garage on top, and the object in slot 1 stays the same car.
		assertEquals(54, kind(press(KeyEvent.KEYCODE_DPAD_CENTER, 0)));
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertSame(car, game.creatures[1]);
		press(KeyEvent.KEYCODE_BACK, 0);
		// Two BACKs close the garage and the menu and return to the room.
		press(KeyEvent.KEYCODE_BACK, 0);
		// The work runs in the room to its result screen; OK there leaves the car in the garage.
		answerResult(68);
		assertEquals(0, car.state);
		assertEquals(0, game.squads[0].mode);
		assertTrue(car.computeStat(3, true, true) > 0);
		// The finished car's tier, its durability, must equal stat 3 computed with both flags
		// true.
		assertEquals(car.computeStat(3, true, true), car.tier);
		// The gains of the work are the car's own (saved) stats, above the 20% the work starts from.
		for (int s = 0; s < 3; s++) {
			// A fifth of the model's value is the 20% start; each of the first three stats must
			// end above it, with no separate bonus left over.
			assertTrue(car.baseStat[s] > car.getModel().computeValue(car.team, s) / 5);
			assertEquals(0, car.bonus[s]);
		}
	}

	@Test
	public void fittedPartsRaiseTheCarsStatsByTheirPerformanceRate() throws Exception {
		Game game = openGarage();
		Creature car = game.creatures[0];
		// Speed, stat 0, is kept to compare with after the fitting.
		int speed = car.getStat(0);
		// The starting parts are rated easy for the starting squad (the 67 column, not 魔鬼).
		assertTrue(game.squads[0].getTier(game.cars[0].rating, false) > 1);
		// 部件组装 (67): slot 0 and slot 1 each get the first part offered (32), then the pay row.
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(67);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		// Two UPs return to the pay row; its OK opens dialog kind 1, and accepting it brings the
		// garage (54) back.
		press(KeyEvent.KEYCODE_DPAD_UP, 0);
		press(KeyEvent.KEYCODE_DPAD_UP, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(1);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(54);
		// Squad mode 2 marks the fitting as under way.
		assertEquals(2, game.squads[0].mode);
		press(KeyEvent.KEYCODE_BACK, 0);
		press(KeyEvent.KEYCODE_BACK, 0);
		// The fitting hands out its planned gains, then its result (69) shows.
		answerResult(69);
		assertEquals(0, car.state);
		// Index 3 of both fitted slots must be positive once the fitting is done.
		assertTrue(car.equipment[0][3] > 0 && car.equipment[1][3] > 0);
		assertTrue(car.getStat(0) > speed);
	}

	@Test
	public void aCarOfAPaintableModelIsPaintedFromTheGarage() throws Exception {
		Game game = openGarage();
		// Kept so the painting's price can be checked afterwards.
		long funds = game.progress.funds[0];
		// The story's unlock of painting (bit 32 of ints[6]).
		game.progress.ints[6] |= 32;
		// The third row of the garage's second page is 涂漆; 76 offers the next colour.
		for (int i = 0; i < 3; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(76);
		// RIGHT offers the colour after 0, which is why the car ends with color 1.
		press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(1);
		press(KeyEvent.KEYCODE_DPAD_CENTER, 0);
		until(54);
		assertEquals(1, game.creatures[0].color);
		// The painting costs Game.prices[1], taken only once.
		assertEquals(funds - Game.prices[1], game.progress.funds[0]);
	}

	@Test
	public void theIdleSquadRepairsADamagedCarWithinWeeks() throws Exception {
		Game game = openGarage();
		press(KeyEvent.KEYCODE_BACK, 0);
		press(KeyEvent.KEYCODE_BACK, 0);
		until(-1);
		Creature car = game.creatures[0];
		int full = car.getStat(3);
		// Durability is cut to a quarter of stat 3. Example: a full value of 80 gives 20.
		car.tier = full / 4;
		// The room's automatic repair takes the car (squad mode 4) and brings it back to full.
		for (int i = 0; i < 1500 && car.tier < full; i++) {
			until(-1);
		}
		assertEquals(full, car.tier);
	}
}
