/*
 * Drives the whole boot through a Robolectric Activity, three starts in a row within one test.
 * Each start is awaited by polling form 0 of the GameLoop and ended by quit(), so the next
 * buildActivity begins afresh. The Game singleton keeps its save data between starts, which lets
 * the test set the countdown in saveData.values[5] to 1 and carry it into the next boot.
 * startServer launches a ServerStandIn process and points GameConfig.serverUrl at it, and stop()
 * destroys that process after the test.
 */
package app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import ralrarex.android.data.ServerStandIn;
import ralrarex.android.form.Form;
import ralrarex.android.ui.IApplication;
import ralrarex.config.GameConfig;

/**
 * The start through the Activity: the boot loads every table and hands over to the save-slot
 * menu; a boot whose countdown reaches zero asks the server stand-in and goes on, and without the
 * server ends in its error state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootFormTest {
	private ServerStandIn server;

	@After
	public void stop() throws InterruptedException {
		// Runs even when the test fails, so no server process outlives it.
		if (server != null) server.process.destroy();
		quit();
	}

	/**
	 * Waits until the boot has handed over: the base form is the save-slot menu (kind 17), or
	 * the new-game setup (kind 18) it opens at once when no game is saved.
	 */
	private static ManagementScreen waitForHandOver() throws InterruptedException {
		// 600 polls of 50 ms give the boot about 30 seconds; on timeout, the failure shows the
		// form stack.
		for (int i = 0; i < 600; i++) {
			Form base = GameLoop.getInstance().getForm(0);
			if (base instanceof ManagementScreen) {
				int kind = ((ManagementScreen) base).kind;
				if (kind == 17 || kind == 18) return (ManagementScreen) base;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("forms: " + Form.stack);
	}

	private void startServer() throws Exception {
		server = new ServerStandIn(new File(System.getProperty("java.io.tmpdir") + "/boot-form-test"));
		// Only serverUrl changes; the page addresses that GameConfig derived when it loaded keep
		// the earlier server.
		GameConfig.serverUrl = server.url;
	}

	/** Ends the running game loop and its Activity, so the next Activity starts afresh. */
	private static void quit() throws InterruptedException {
		GameLoop.getInstance().quit();
		// The sleep gives the loop time to stop, and idling the main looper runs the Activity's
		// pending work.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootLoadsTheTablesAndHandsOverAndChecksTheServer() throws Exception {
		Robolectric.buildActivity(IApplication.class).setup();
		Game game = Game.getInstance();

		// First start: fresh system data, every table loaded, hand-over to the save-slot menu.
		waitForHandOver();
		assertTrue(game.drivers.length > 0 && game.cups.length > 0 && game.parts.length > 0);
		assertTrue(game.cars.length > 0 && game.items.length > 0 && game.teams.length > 0);
		assertNotNull(game.icons);
		// The first boot leaves 29 here; a boot that asks the server leaves 30, which is how the
		// restart of the count is seen below.
		assertEquals(29, game.saveData.values[5]);
		// eventsActive holds the events with no trigger conditions or whose first one is not type 0.
		int active = 0;
		for (app.cup.Sponsor e : game.events) {
			if (e.triggerConditions.length == 0 || e.triggerConditions[0][0] != 0) active++;
		}
		assertEquals(active, game.eventsActive.length);
		assertTrue(game.load());
		// An archive opened by its name serves what it holds: room.dat has no loose files beside it.
		assertTrue(new ralrarex.android.resource.DatArchive("room").hasEntry("atlas.png"));

		// A start whose countdown reaches zero asks the server, and the count starts again.
		game.saveData.values[5] = 1;
		// With the countdown at 1, the next boot's count reaches zero and asks the server.
		game.save();
		quit();
		startServer();
		Robolectric.buildActivity(IApplication.class).setup();
		waitForHandOver();
		assertEquals(30, game.saveData.values[5]);

		// The same check without the server ends in the error state.
		server.process.destroy();
		// Waiting for the exit makes sure the server is gone before the third boot starts.
		server.process.waitFor();
		game.saveData.values[5] = 1;
		game.save();
		quit();
		Robolectric.buildActivity(IApplication.class).setup();
		Form boot = GameLoop.getInstance().getForm(0);
		// The same form object is polled through its string form until it reports state 4, for at
		// most about 30 seconds.
		for (int i = 0; i < 600 && !"BootForm:4".equals(String.valueOf(boot)); i++) {
			Thread.sleep(50);
		}
		assertEquals("BootForm:4", String.valueOf(boot));
	}
}
