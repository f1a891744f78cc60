/*
 * Runs a cup round from the race entry to its settlement in the room, and checks giving the race
 * up from the race menu. enterFirstRound boots, starts a game, sets the cup's season and the race
 * entry fields, and returns the race form that enterRace leaves in nextScreen. The tests then
 * drive frames with GameSteps.press: OK comes only late in each bounded loop, so the timed screens
 * can run on their own first. Progress ints 17 and 23 and the cup's index show how far the round
 * has gone.
 */
package app.management;

import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cup.Cup;
import app.cup.Driver;
import app.game.Game;
import app.race.Racer;
import ralrarex.android.form.Form;
import ralrarex.android.ui.IApplication;

/** A round of a cup from the race entry on: practice run, race, result and the room's settlement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RaceFormTest {

	/**
	 * Boots (every table and sheet), stops the loop once the boot has handed over, starts a game,
	 * enters cup 0 (kind 40) and its first round with squad 0 and car 0 (kind 20): the race screen.
	 */
	private static Form enterFirstRound(Game game) throws Exception {
		Robolectric.buildActivity(IApplication.class).create().get();
		GameSteps.stopAfterHandOver();
		game.startGame(0, "TEAM", 0);
		Form.switchTo(game.mainForm);
		Cup cup = game.cups[0];
		cup.beginSeason();
		int[] v = game.progress.ints;
		v[26] = 0;
		v[27] = 0;
		// The entry fields are set before enterRace, which reads them as it builds the race.
		v[28] = -1;
		v[29] = -1;
		game.enterRace(cup, cup.currentTeam(), game.creatures[0], game.squads[0]);
		return game.nextScreen;
	}

	@Test
	public void aRaceEndsInTheResultAndTheRoomSettlesIt() throws Exception {
		Game game = Game.getInstance();
		// enterRace leaves the next screen in game.nextScreen instead of switching to it.
		assertTrue(enterFirstRound(game) instanceof RaceForm);
		Cup cup = game.cups[0];
		int[] v = game.progress.ints;
		// The race intro hands over to the race; its first frame opens the practice run (kind 65).
		Form.switchTo(game.nextScreen);
		Form top = press(0);
		assertEquals(65, ((ManagementScreen) top).kind);
		// Up to 200 frames, with OK only from frame 151: the practice run plays first, then OK
		// closes whatever screens remain.
		for (int i = 0; i < 200 && top instanceof ManagementScreen; i++) {
			top = press(i > 150 ? KeyEvent.KEYCODE_DPAD_CENTER : 0);
		}
		assertSame(game.nextScreen, top);
		// The entered car and a rival for each other match row (cup 0 has one row of team 0).
		assertEquals(cup.matches.length, game.racerLists[1].size());
		long money = game.progress.funds[0];
		// ints[17] stays -1 until the round is resolved. The 20000-frame cap bounds a race that
		// never ends.
		for (int i = 0; i < 20000 && v[17] == -1; i++) {
			press(0);
		}
		// The round is resolved: the player's row takes the place its car finished in the race,
		// that place is paid and recorded.
		assertTrue(v[17] != -1);
		int place = cup.rankOf(0);
		Racer car = (Racer) game.racerLists[1].elementAt(0);
		assertSame(game.creatures[0], car.stats);
		assertTrue(car.completed);
		// The finished car's distance holds the place it came in, which rankOf also reports.
		assertEquals(car.distance, place);
		int prize = cup.roundValue(0, place);
		assertTrue(prize > 0);
		// The prize for that place is paid once, added to the funds and to records[0][0][0] and
		// the driver's totals.
		assertEquals(money + prize, game.progress.funds[0]);
		assertEquals(prize, game.records[0][0][0]);
		Driver driver = game.drivers[game.squads[0].activeId];
		assertEquals(1, driver.races);
		assertEquals(prize, driver.prizeMoney);
		// OK goes back to the room, which settles the round and moves the cup to its next round.
		for (int i = 0; i < 40 && !(top instanceof RoomForm); i++) {
			// OK is sent only from frame 36, after the result has shown.
			top = press(i > 35 ? KeyEvent.KEYCODE_DPAD_CENTER : 0);
		}
		assertSame(game.mainForm, top);
		assertEquals(null, game.track);
		// The settlement runs on the room's own frames. After it, ints[17] is -1 again and the cup
		// has moved to round 1.
		for (int i = 0; i < 10; i++) {
			press(0);
		}
		assertEquals(-1, v[17]);
		assertEquals(1, cup.index);
	}

	@Test
	public void theRaceMenuGivesTheRaceUp() throws Exception {
		Game game = Game.getInstance();
		Form race = enterFirstRound(game);
		Cup cup = game.cups[0];
		int[] v = game.progress.ints;
		Form.switchTo(race);
		Form top = press(0);
		// The race is on top once the practice screens have closed.
		for (int i = 0; i < 200 && top != race; i++) {
			top = press(i > 150 ? KeyEvent.KEYCODE_DPAD_CENTER : 0);
		}
		// The menu command opens the race's menu (kind 5); its third row asks to give up, and
		// the confirm (cursor on cancel) is answered OK.
		assertEquals(5, GameSteps.kind(press(0, 8)));
		// Two presses down reach the third row. OK asks with a confirm that starts on cancel, and
		// left moves it to OK.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, GameSteps.kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(5, GameSteps.kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		// Kind 5 closes on the confirm; the race gives the cup up and hands back to the room.
		top = press(0);
		// Two frames pass: the first closes the menu, and on the second the race gives the cup up
		// and hands back to the room. The cup stays at round 0.
		top = press(0);
		assertSame(game.mainForm, top);
		assertEquals(-1, v[23]);
		assertEquals(-1, v[17]);
		assertEquals(0, cup.index);
	}
}
