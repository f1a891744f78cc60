/*
 * Plays a game to its year end and checks what the year end leaves behind: the score tally and
 * records screens, the best score, and the inheritance rows that outlive a restart and feed the
 * next new game. Each test boots the activity afresh and stops the game loop, so frames advance
 * only through GameSteps.press. Game state (progress ints, history arrays, saveData) is written
 * directly to put the game at a chosen moment. The room's logic pass is private, so it is called
 * through reflection.
 */
package app.management;

import static app.management.GameSteps.kind;
import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import ralrarex.android.form.Form;
import ralrarex.android.ui.IApplication;

/**
 * The end of a game: the score tally and the year-end records, the carry-over kept in the system
 * record, and the inheritance a new game offers after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EndOfGameTest {

	/**
	 * Returns the Game singleton only after the boot has handed over and the loop has stopped.
	 * From then on, nothing moves except the frames a test drives.
	 */
	private static Game boot() throws Exception {
		Robolectric.buildActivity(IApplication.class).create().get();
		GameSteps.stopAfterHandOver();
		return Game.getInstance();
	}

	@Test
	public void tallyEndsInTheRecordsAndKeepsTheBestScore() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		RoomForm room = game.mainForm;
		Form.switchTo(room);
		room.init();
		// The int argument is always 0 in these tests.
		Method pass = RoomForm.class.getDeclaredMethod("updateLogic", int.class);
		pass.setAccessible(true);
		// The first pass posts the welcome; then the last tick of year 14, March, week 4.
		pass.invoke(room, 0);
		// Dropping the welcome event and putting the room back on top leaves the next pass to meet
		// only the year end.
		game.eventQueue.removeAllElements();
		Form.switchTo(room);
		int[] v = game.progress.ints;
		v[0] = 13;
		v[1] = 2;
		v[2] = 3;
		// The clock sits 864 seconds before the end of day 86400. The single pass that follows
		// must cross the year end and open the tally (kind 14).
		v[3] = 86400 - 864;
		pass.invoke(room, 0);
		assertEquals(14, kind(GameLoop.getInstance().top()));
		// OK skips each line's count-up and turns both pages; the records follow.
		for (int i = 0; i < 40 && kind(GameLoop.getInstance().top()) == 14; i++) {
			press(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertEquals(80, kind(GameLoop.getInstance().top()));
		assertEquals(1, game.partHistory[0][0]);
		long best = game.getHighScore();
		assertTrue(best > 0);
		// Zeroing the in-memory best score before load() proves the value was written to the save,
		// not only kept in memory.
		game.saveData.best[0] = 0;
		assertTrue(game.load());
		assertEquals(best, game.getHighScore());
		assertEquals("TEAM", game.saveData.texts[0]);
		// The records close back to the room, which tells of the end; the speed setting is open now.
		assertEquals(0, kind(press(KeyEvent.KEYCODE_BACK)));
		assertSame(room, GameLoop.getInstance().getForm(0));
		assertEquals(1, v[11]);
		assertEquals(1, game.saveData.values[11]);
	}

	@Test
	public void carryOverOutlivesARestart() throws Exception {
		Game game = boot();
		// partHistory keeps one row per entry of parts, and it is indexed the same way.
		assertEquals(game.parts.length, game.partHistory.length);
		game.partHistory[1][0] = 1;
		game.partDataHistory[2][0] = 1;
		game.driverHistory[0][3] = 4;
		game.save();
		// Emptying the in-memory arrays means that after the reboot these values can only have
		// come from the saved record.
		game.partHistory = new int[0][10];
		game.partDataHistory = new int[0][8];
		game.driverHistory = new int[0][7];
		game = boot();
		assertEquals(1, game.partHistory[1][0]);
		assertEquals(1, game.partDataHistory[2][0]);
		assertEquals(4, game.driverHistory[0][3]);
		// partDataHistory rows follow cars, not parts.
		assertEquals(game.cars.length, game.partDataHistory.length);
	}

	@Test
	public void newGameDeliversTheInheritedModelAndPart() throws Exception {
		Game game = boot();
		// The indices are crossed on purpose to match the arrays: a model indexes parts and
		// partHistory, and a part indexes cars and partDataHistory.
		int model = game.parts.length - 1;
		int part = game.cars.length - 1;
		// What one cleared game left: a model at levels 2 and 3, a part at progress 1.
		game.partHistory = new int[game.parts.length][10];
		game.partDataHistory = new int[game.cars.length][8];
		game.partHistory[model] = new int[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 0};
		game.partDataHistory[part] = new int[] {1, 0, 0, 0, 0, 0, 1, 0};
		ManagementScreen setup = ManagementScreen.newGameSetup(0);
		Form.switchTo(setup);
		// Setting the name directly skips the text-input dialog, which would block the
		// single-frame driving.
		setup.teamName = "HEIR";
		// Rows: name, colour, model, part, start. The model picker offers what the last game kept.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// The third row opens the model picker (kind 78). The next OK takes its entry, and
		// press(0) gives the picker a frame to close.
		assertEquals(78, kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(0);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// The part picker is kind 79 and is answered the same way.
		assertEquals(79, kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(0);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		Form started = press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game.mainForm, started);
		// The setup copies the kept row into the new game: row values 1, 2, 3 become state 1 with
		// progress 2 and 3. The part row with 1s at positions 0 and 6 becomes state 2, progress 1.
		assertEquals(1, game.parts[model].state);
		assertEquals(2, game.parts[model].progress[0]);
		assertEquals(3, game.parts[model].progress[1]);
		assertEquals(2, game.cars[part].state);
		assertEquals(1, game.cars[part].progress);
	}
}
