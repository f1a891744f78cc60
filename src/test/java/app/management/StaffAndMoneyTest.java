/*
 * Exercises the management screens through real key presses on a Robolectric activity. Each test
 * sets game state directly, pushes a ManagementScreen of a given kind, then calls press, which
 * returns the form on top, and kind, which reports that form's kind. Setup starts a fresh game and
 * switches to the main form, so every screen is pushed onto the same base. The checks read the
 * shared Game state the screens change: industries, signed sponsors, driver stamina, squads, funds
 * and payroll.
 */
package app.management;

import static app.management.GameSteps.kind;
import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cup.Driver;
import app.game.Game;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/** Staff and money: signing a sponsor (27), training (41), hiring (61) through the squad picker (49), the half-year payout (66). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StaffAndMoneyTest {

	private Game game;

	@Before
	public void startGame() throws Exception {
		Robolectric.buildActivity(IApplication.class).setup().visible().windowFocusChanged(true);
		GameSteps.stopAfterHandOver();
		game = Game.getInstance();
		game.startGame(0, "TEAM", 0);
		Form.switchTo(game.mainForm);
	}

	/** Paints the top form, as the game loop does. */
	private static void paintTop() {
		// Painting through the real canvas makes any drawing error fail the test;
		// unlockCanvasAndPost has to follow every lockCanvas.
		Display display = Display.getInstance();
		Graphics g = display.lockCanvas();
		GameLoop.getInstance().top().paint(g);
		display.unlockCanvasAndPost(g);
	}

	@Test
	public void aSignedSponsorIsAnnouncedByAPerson() throws Exception {
		// The event queue is emptied so that the only event left afterwards is the one the signing
		// creates.
		game.progress.ints[34] = 2;
		game.eventQueue.removeAllElements();
		ManagementScreen list = new ManagementScreen(27);
		// The list holds a single entry, industry 0, so the first confirm selects it.
		list.ids = new int[] {0};
		Form.pushScreen(list);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// The empty press gives the screen a frame to apply the signing before its state is
		// checked.
		press(0);
		assertEquals(2, game.industries[0].state);
		assertTrue(game.signedSponsors.contains(Integer.valueOf(0)));
		// Back in the room, the sponsor's message opens as a conversation and draws its speaker.
		Form top = press(0);
		// Up to 200 empty frames are pumped until the top form has kind 0; the assertion after the
		// loop fails if it never arrives.
		for (int i = 0; i < 200 && kind(top) != 0; i++) {
			top = press(0);
		}
		assertEquals(0, kind(top));
		// Thirty frames of input and painting draw the conversation, so a failure while drawing
		// its speaker throws here.
		for (int i = 0; i < 30; i++) {
			press(0);
			paintTop();
		}
	}

	@Test
	public void aTrainingResultStaysForTheTimeItIsDrawn() throws Exception {
		Driver driver = game.drivers[game.squads[0].activeId];
		int stamina = driver.stamina;
		ManagementScreen training = new ManagementScreen(41);
		training.teamIndex = 0;
		Form.pushScreen(training);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// OK is pressed every frame; it is taken only once the result has been shown (stamina paid).
		int frames = 0;
		// The loop stops as soon as stamina drops, with 1000 frames as a cap; frames then counts
		// the presses that were swallowed before the result closed.
		while (driver.stamina == stamina && frames < 1000) {
			press(KeyEvent.KEYCODE_DPAD_CENTER);
			frames++;
		}
		assertTrue(driver.stamina < stamina);
		// More than 70 frames means the early presses were ignored while the result stayed on
		// screen.
		assertTrue("result closed after " + frames + " frames", frames > 70);
		// After the result closes the training screen, kind 41, is on top again, and BACK leaves
		// it, giving kind -1.
		assertEquals(41, kind(press(0)));
		assertEquals(-1, kind(press(KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void aHireIsRefusedWithoutMoneyAndJoinsTheSquadWithIt() throws Exception {
		int driverId = 2;
		Driver driver = game.drivers[driverId];
		driver.state = 1;
		ManagementScreen hire = new ManagementScreen(61);
		hire.ids = new int[] {driverId};
		// targetId and teamIndex are both 1, so the hire is aimed at squad 1.
		hire.targetId = 1;
		hire.teamIndex = 1;
		Form.pushScreen(hire);
		// With funds one short of monthlyPay, the confirm opens a kind 1 form instead of hiring;
		// the next confirm closes it.
		game.progress.funds[0] = driver.monthlyPay - 1;
		assertEquals(1, kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// With funds exactly equal to monthlyPay the hire goes through and spends all of it,
		// leaving 0, so the funds check is at least the pay, not more than it.
		game.progress.funds[0] = driver.monthlyPay;
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(driverId, game.squads[1].activeId);
		assertEquals(0L, game.progress.funds[0]);
	}

	@Test
	public void aMechanicHiredIntoTheLastSquadIsPaidTheListedSalary() throws Exception {
		int mechanicId = 6;
		Driver mechanic = game.drivers[mechanicId];
		mechanic.state = 1;
		// Payroll is read before the hire so the increase can be compared with the listed
		// monthlyPay.
		int payroll = game.computePayroll();
		ManagementScreen hire = new ManagementScreen(61);
		hire.ids = new int[] {mechanicId};
		Form.pushScreen(hire);
		// With two squads the squad picker (49) asks; LEFT from the first wraps to the last.
		assertEquals(49, kind(press(KeyEvent.KEYCODE_DPAD_CENTER)));
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// The empty press lets the picker close before squad membership is read.
		press(0);
		int last = game.squads.length - 1;
		assertTrue(game.squads[last].members.contains(Integer.valueOf(mechanicId)));
		// The payroll charges the 月薪 the staff lists show (monthlyPay).
		assertEquals(payroll + mechanic.monthlyPay, game.computePayroll());
	}

	@Test
	public void theHalfYearPayoutPaysTheSignedSponsors() throws Exception {
		// Industry 0 is applied first, so the payout has one sponsor to pay.
		game.applyIndustry(game.industries[0]);
		long funds = game.progress.funds[0];
		ManagementScreen payout = new ManagementScreen(66);
		Form.pushScreen(payout);
		Form top = payout;
		// Every fifth frame confirms to step through the payout's messages; the loop ends once the
		// payout screen is no longer on top, or after 1000 frames.
		for (int i = 0; i < 1000 && top == payout; i++) {
			top = press(i % 5 == 4 ? KeyEvent.KEYCODE_DPAD_CENTER : 0);
		}
		// Funds must rise by exactly industry 0's getTotal, no more and no less.
		assertEquals(funds + game.industries[0].getTotal(), game.progress.funds[0]);
	}
}
