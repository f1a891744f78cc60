package app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import ralrarex.android.form.Form;
import ralrarex.android.ui.IApplication;
import ralrarex.config.GameConfig;

/**
 * The start job through the Activity: the boot loads every table and hands over to the save-slot
 * menu; a boot whose countdown reaches zero asks the server stand-in and goes on, and without the
 * server ends in its error state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BootFormTest {
	private Process server;

	@After
	public void stopServer() {
		if (server != null) server.destroy();
	}

	/** Waits until the form on top shows the given text (its toString), or the Game's next form. */
	private static Form waitForTop(String prefix) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Form top = GameLoop.getInstance().top();
			if (top != null && String.valueOf(top).startsWith(prefix)) return top;
			if (prefix == null && top != null && top == Game.getInstance().nextRace) return top;
			Thread.sleep(50);
		}
		throw new AssertionError("top form is " + GameLoop.getInstance().top());
	}

	private void startServer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
			"" + port, "107", System.getProperty("java.io.tmpdir") + "/boot-form-test")
			.directory(new File(System.getProperty("basedir", "."))).inheritIO().start();
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		GameConfig.serverUrl = "http://127.0.0.1:" + port + "/";
	}

	@Test
	public void bootLoadsTheTablesAndHandsOverAndChecksTheServer() throws Exception {
		Robolectric.buildActivity(IApplication.class).setup();
		Game game = Game.getInstance();

		// First start: fresh system data, every table loaded, hand-over to the save-slot menu.
		Form menu = waitForTop(null);
		assertSame(game.nextRace, menu);
		assertTrue(game.drivers.length > 0 && game.cups.length > 0 && game.parts.length > 0);
		assertTrue(game.cars.length > 0 && game.items.length > 0 && game.teams.length > 0);
		assertNotNull(game.icons);
		assertEquals(29, game.saveData.values[5]);
		// eventsActive holds the events with no rewards or whose first reward is not type 0.
		int active = 0;
		for (app.cup.Sponsor e : game.events) {
			if (e.rewardSets.length == 0 || e.rewardSets[0][0] != 0) active++;
		}
		assertEquals(active, game.eventsActive.length);
		assertTrue(game.isLoaded());

		// The countdown reaches zero: the server is asked, and the count starts again.
		startServer();
		game.saveData.values[5] = 1;
		game.save();
		Form.switchTo(new BootForm());
		waitForTop(null);
		assertEquals(30, game.saveData.values[5]);

		// The same check without the server ends in the error state.
		server.destroy();
		server.waitFor();
		game.saveData.values[5] = 1;
		game.save();
		BootForm boot = new BootForm();
		Form.switchTo(boot);
		for (int i = 0; i < 600 && !"BootForm:4".equals(boot.toString()); i++) {
			Thread.sleep(50);
		}
		assertEquals("BootForm:4", boot.toString());
	}
}
