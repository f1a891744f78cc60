/*
 * Checks the ManagementScreen menus and dialogs, starting from the boot's hand-over: the save-slot
 * menu, new-game setup, confirm dialogs, conversations, titled pages and cursor rules. Each test
 * boots, stops the loop, then drives single frames through GameSteps.press. Keys reach the top
 * form, and a following press(0) lets the forms it pushed or popped take effect. Private fields
 * (choices, pageCount, pages) are read through reflection to check internal state that input alone
 * does not show.
 */
package app.management;

import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.Game;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.config.GameConfig;

/**
 * The menus and dialogs of ManagementScreen from the boot's hand-over on: the save-slot menu, the
 * new-game setup, conversations and the confirm dialog, and the menu input rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ManagementScreenTest {

	/**
	 * Boots (every table and sheet) and stops the loop once the boot has handed over: the base form
	 * is the save-slot menu (kind 17), under the new-game setup (kind 18) it opens at once with no save.
	 */
	private static Game boot() throws Exception {
		Robolectric.buildActivity(IApplication.class).create().get();
		for (int i = 0; i < 600 && !handedOver(); i++) {
			Thread.sleep(50);
		}
		GameLoop.getInstance().stop();
		// The failure message includes the form stack, so a boot that never hands over shows where
		// it stopped.
		assertTrue("forms: " + Form.stack, handedOver());
		return Game.getInstance();
	}

	private static boolean handedOver() {
		Form base = GameLoop.getInstance().getForm(0);
		// The boot counts as handed over only with the save-slot menu (kind 17) at the base and
		// either it or the new-game setup (kind 18) on top.
		return base instanceof ManagementScreen && ((ManagementScreen) base).kind == 17
				&& GameLoop.getInstance().top() instanceof ManagementScreen && (top().kind == 17 || top().kind == 18);
	}

	private static ManagementScreen top() {
		return (ManagementScreen) GameLoop.getInstance().top();
	}

	@Test
	public void withoutASaveTheNewGameSetupStartsTheGame() throws Exception {
		Game game = boot();
		assertFalse(game.hasGame(0));
		// With no save, the setup is already open over the menu. Command 3 acts as BACK, and the
		// next frame lets the menu reopen the setup.
		press(0);
		// BACK on the setup returns to the save-slot menu below it, which opens the setup again.
		press(0, 3);
		press(0);
		ManagementScreen setup = top();
		assertEquals(18, setup.kind);
		// The name comes from the text-input dialog; the colour row takes left and right.
		setup.teamName = "RED TEAM";
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		// The colour row starts at 0, so two presses of right leave teamIndex at 2. The asserts
		// below show it ends in progress.ints[15].
		assertEquals(2, setup.teamIndex);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		Form room = press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game.mainForm, room);
		assertEquals("RED TEAM", game.progress.strings[0]);
		assertEquals(2, game.progress.ints[15]);
	}

	@Test
	public void saveSlotMenuDeletesOnlyWhenConfirmed() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		game.save(false);
		assertTrue(game.hasGame(0));
		ManagementScreen menu = new ManagementScreen(17);
		menu.switchTo(menu);
		// Continue, new game, delete: the cursor goes to delete and OK asks first.
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// Delete is the third row, two presses down from continue. OK there opens a confirm (kind
		// 1) instead of deleting.
		ManagementScreen confirm = (ManagementScreen) press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, confirm.kind);
		// The confirm dialog starts on cancel: OK there keeps the save.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// The frame after the answer closes the dialog and shows the menu again.
		assertSame(menu, press(0));
		assertTrue(game.hasGame(0));
		// Again, now on OK: the save goes and the new-game setup follows.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Left moves the confirm's cursor from cancel to OK. The frame after the second OK removes
		// the save and opens the setup.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(0);
		assertFalse(game.hasGame(0));
		assertEquals(18, top().kind);
	}

	@Test
	public void menuCursorWrapsAndBackLeavesWithMinusOne() throws Exception {
		boot();
		ManagementScreen base = top();
		ManagementScreen menu = new ManagementScreen(4);
		base.pushScreen(menu);
		press(KeyEvent.KEYCODE_DPAD_UP);
		// getSetting(0x20000, 0) is read here as the cursor row. Up from row 0 wraps to 4, so this
		// menu has five rows, and down from 4 wraps back to 0.
		assertEquals(4, menu.getSetting(0x20000, 0));
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, menu.getSetting(0x20000, 0));
		menu.selectedIndex = 3;
		press(KeyEvent.KEYCODE_BACK);
		// BACK always leaves -1, whatever row was chosen before, and pops the menu.
		assertEquals(-1, menu.selectedIndex);
		assertSame(base, GameLoop.getInstance().top());
	}

	@Test
	public void disabledMenuEntryOnlyTellsWhy() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		game.progress.ints[6] |= 8;
		ManagementScreen menu = new ManagementScreen(2);
		menu.switchTo(menu);
		// Research (command 11) is disabled while no topic can be researched.
		java.lang.reflect.Field f = ManagementScreen.class.getDeclaredField("choices");
		f.setAccessible(true);
		int[][] choices = (int[][]) f.get(menu);
		int row = 0;
		while (choices[row][0] != 11) {
			row++;
		}
		assertEquals(0, choices[row][1]);
		for (int i = 0; i < row; i++) {
			press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		ManagementScreen shown = (ManagementScreen) press(KeyEvent.KEYCODE_DPAD_CENTER);
		// Pressing the disabled entry only pushes a kind-1 message directly over the menu, at
		// stack index 1.
		assertEquals(1, shown.kind);
		assertEquals(1, GameLoop.getInstance().indexOf(shown));
	}

	@Test
	public void aCupEnteredFromTheCupMenuLeavesItAndItsStandingsShow() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		Form.switchTo(game.mainForm);
		game.progress.ints[6] |= 1;
		// The three-argument constructor builds the cup menu (kind 63). It needs bit 1 of ints[6],
		// which is set above.
		ManagementScreen menu = new ManagementScreen(63, 0, 0);
		game.mainForm.pushScreen(menu);
		// The first row lists the open league cups (kind 40); OK on the first asks, OK enters it.
		assertEquals(40, GameSteps.kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		assertEquals(1, GameSteps.kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(0);
		// The entered cup fills its slot, which the cup menu no longer offers: the menu closes.
		assertSame(game.mainForm, press(0));
		// ints[24] holds the index of the cup just entered, and mode 1 marks it as entered.
		int cup = game.progress.ints[24];
		assertEquals(1, game.cups[cup].mode);
		// Its standings (kind 21) name the rival teams of its rows.
		ManagementScreen standings = new ManagementScreen(21);
		game.mainForm.pushScreen(standings);
		// The standings are painted before the check, so the totals are filled while painting.
		standings.paint(ralrarex.android.ui.Image.create(240, 240, false).getGraphics());
		assertEquals(game.cups[cup].matches.length, game.cups[cup].standings.totals.length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roundDetailsFromTheCupListShowEveryRoundWithItsText() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		Form.switchTo(game.mainForm);
		// 比赛 in the main menu lists the cups (39); its command 14 opens the cup's rounds (19).
		press(0, 8);
		assertEquals(39, GameSteps.kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		ManagementScreen rounds = (ManagementScreen) press(0, 14);
		assertEquals(19, rounds.kind);
		assertTrue(rounds.ids.length > 1);
		Display display = Display.getInstance();
		for (int page = 0; page < rounds.ids.length; page++) {
			// cursor2 is the shown page: each right press turns it by one and wraps to 0 after the
			// last page.
			assertEquals(page, rounds.cursor2);
			// A few frames for the window to open, each painted as the game loop does.
			for (int i = 0; i < 20; i++) {
				// The canvas is locked, painted and posted as the loop would do it, so snapshot()
				// reads the frame just drawn.
				ralrarex.android.ui.Graphics g = display.lockCanvas();
				press(0).paint(g);
				display.unlockCanvasAndPost(g);
			}
			// The labels below the circuit's photo (获胜奖金, 路面状况, ...) are drawn in their blue.
			android.graphics.Bitmap shown = display.snapshot();
			int labels = 0;
			for (int y = shown.getHeight() / 2; y < shown.getHeight(); y++) {
				for (int x = 0; x < shown.getWidth(); x++) {
					// Only exact matches of this colour in the lower half count, so any label
					// drawn there makes the count positive.
					labels += shown.getPixel(x, y) == android.graphics.Color.rgb(60, 100, 200) ? 1 : 0;
				}
			}
			assertTrue("page " + page, labels > 0);
			press(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertEquals(0, rounds.cursor2);
	}

	@Test
	public void conversationPagesToItsEnd() throws Exception {
		Game game = boot();
		// MESSAGES may be unset after the boot. Row 250 is written as tab-separated fields, with
		// the two last fields as the two pages.
		if (Game.MESSAGES == null) {
			Game.MESSAGES = new String[512];
		}
		Game.MESSAGES[250] = "0\t-1\tFirst page\tSecond page";
		ManagementScreen base = top();
		ManagementScreen talk = ManagementScreen.fromResource(250, null);
		base.pushScreen(talk);
		// OK first shows the whole page, then turns it; after the last page the box closes.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(talk, GameLoop.getInstance().top());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(talk, GameLoop.getInstance().top());
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(base, GameLoop.getInstance().top());
	}

	@Test
	public void confirmDialogOpensTheWebPageOnlyOnOk() throws Exception {
		boot();
		IApplication app = IApplication.getInstance();
		ManagementScreen base = top();
		base.pushScreen(ManagementScreen.createConfirm("x"));
		// On this dialog, right followed by OK closes it without starting any activity. A plain OK
		// opens the view intent instead.
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(base, GameLoop.getInstance().top());
		assertNull(shadowOf(app).getNextStartedActivity());
		base.pushScreen(ManagementScreen.createConfirm("x"));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The opened page is exactly GameConfig.fromGameUrl.
		assertEquals(GameConfig.fromGameUrl, opened.getDataString());
	}

	@Test
	public void titleAndDialogScreensPaint() throws Exception {
		Game game = boot();
		if (Game.MESSAGES == null) {
			Game.MESSAGES = new String[512];
		}
		Game.MESSAGES[250] = "0\t-1\tA page";
		ManagementScreen base = top();
		ralrarex.android.ui.Graphics g = ralrarex.android.ui.Image.create(240, 240, false).getGraphics();
		ManagementScreen[] screens = {base, ManagementScreen.newGameSetup(0), ManagementScreen.fromResource(250, null),
				ManagementScreen.fromName("x"), ManagementScreen.createConfirm("x"), ManagementScreen.createTitled(0, "")};
		for (ManagementScreen screen : screens) {
			// The base is already on top, so only the other screens are pushed and popped around
			// their paints.
			if (screen != base) {
				base.pushScreen(screen);
			}
			// Each screen is painted three times, so work done on the frames after the first one
			// also runs.
			for (int i = 0; i < 3; i++) {
				screen.paint(g);
			}
			if (screen != base) {
				screen.popScreen();
			}
		}
		// Every pop restores the base, so after the loop the base must be on top again.
		assertSame(base, GameLoop.getInstance().top());
	}

	@Test
	public void titledPagesTurnOnOkAndCloseAfterTheLast() throws Exception {
		Game game = boot();
		// The body's many lines force the titled screen to split into at least two pages.
		game.newsBodies[0] = "<0>\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13";
		ManagementScreen base = top();
		ManagementScreen paper = ManagementScreen.createTitled(0, "GP");
		base.pushScreen(paper);
		assertTrue(paper.teamName.startsWith("GP"));
		java.lang.reflect.Field count = ManagementScreen.class.getDeclaredField("pageCount");
		count.setAccessible(true);
		int pages = count.getInt(paper);
		assertTrue(pages >= 2);
		// Each OK before the last page turns one page, and cursor2 follows it. The OK on the last
		// page closes the screen.
		for (int i = 1; i < pages; i++) {
			press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(i, paper.cursor2);
		}
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(base, GameLoop.getInstance().top());
	}

	@Test
	public void theTeamNameComesFromTheTextInputDialog() throws Exception {
		boot();
		// The dialog blocks the loop thread until answered, so the loop runs here.
		GameLoop.getInstance().start();
		try {
			android.app.Dialog dialog = null;
			for (int i = 0; i < 300 && (dialog == null || !dialog.isShowing()); i++) {
				// OK is sent every 20th wait, about every 400 ms, while the setup is on top, until
				// the dialog shows.
				if (GameLoop.getInstance().top() instanceof ManagementScreen && top().kind == 18 && i % 20 == 0) {
					Display.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
					Display.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
				}
				Thread.sleep(20);
				// The dialog is shown on the main looper, which Robolectric advances only when it
				// is idled.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			}
			android.app.AlertDialog input = (android.app.AlertDialog) dialog;
			((android.widget.EditText) shadowOf(input).getView()).setText("BLUE TEAM");
			input.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The name reaches teamName on the loop thread, so this waits up to 2 seconds for it.
			for (int i = 0; i < 100 && !"BLUE TEAM".equals(top().teamName); i++) {
				Thread.sleep(20);
			}
			assertEquals("BLUE TEAM", top().teamName);
		} finally {
			// The loop is stopped even when an assertion fails, so its thread does not keep
			// driving forms.
			GameLoop.getInstance().stop();
		}
	}

	@Test
	public void continueAfterTheNextBootLoadsTheSave() throws Exception {
		Game game = boot();
		game.startGame(0, "SAVED TEAM", 1);
		game.save(false);
		// The next start loads the tables afresh and the save-slot menu stays: continue is row 0.
		boot();
		assertEquals(17, top().kind);
		Form room = press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(game.mainForm, room);
		assertEquals("SAVED TEAM", game.progress.strings[0]);
		// The third startGame argument ends in ints[15], as the colour row did above.
		assertEquals(1, game.progress.ints[15]);
	}

	@Test
	public void newGameOverASaveAsksToOverwrite() throws Exception {
		Game game = boot();
		game.startGame(0, "TEAM", 0);
		game.save(false);
		ManagementScreen menu = new ManagementScreen(17);
		menu.switchTo(menu);
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// New game is row 1. With a save present it asks first, with a confirm titled by the text
		// checked below.
		ManagementScreen confirm = (ManagementScreen) press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, confirm.kind);
		assertTrue(confirm.teamName.startsWith("\u8986\u76d6"));
		// Cancel (the first choice shown) keeps the menu; OK opens the setup, the save still there.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertSame(menu, press(0));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(0);
		assertEquals(18, top().kind);
		// Opening the setup does not remove the save yet.
		assertTrue(game.hasGame(0));
		// BACK on the setup returns to the menu, which stays.
		press(0, 3);
		assertSame(menu, press(0));
	}
}
