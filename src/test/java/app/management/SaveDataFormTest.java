/*
 * Drives the crash path end to end: showError puts a SaveDataForm on top of the game loop and
 * stores the exception text in the save data. Key presses then pick the send-all row and confirm.
 * The test pumps frames and the main looper until the activity is finishing, then checks that
 * exactly one info upload reached the ServerStandIn directory carrying the exception line.
 */
package app.management;

import static app.management.GameSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.Game;
import ralrarex.android.data.ServerStandIn;
import ralrarex.android.ui.IApplication;
import ralrarex.config.GameConfig;

/** The error report: a crash opens SaveDataForm, whose upload to the server stand-in carries it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SaveDataFormTest {
	private ServerStandIn server;

	@After
	public void stopServer() {
		// The field is still null if the test failed before starting the server; otherwise its
		// process is destroyed so it does not outlive the test.
		if (server != null) server.process.destroy();
	}

	@Test
	public void theErrorReportSendsTheCrashAndClosesTheApp() throws Exception {
		IApplication app = Robolectric.buildActivity(IApplication.class).create().get();
		GameSteps.stopAfterHandOver();
		File uploads = Files.createTempDirectory("uploads").toFile();
		server = new ServerStandIn(uploads);
		// Points the save upload at the running ServerStandIn, so uploaded files land in the
		// temporary directory created above.
		GameConfig.saveUrl = server.url + "save.php?uid=NULLGWDOCOMO";

		app.showError(new IllegalStateException("boom"));
		assertTrue(GameLoop.getInstance().top() instanceof SaveDataForm);
		// The form must be on top at once, and the last line of texts[6] must end with the
		// exception's class name and message.
		assertTrue(Game.getInstance().saveData.texts[6].endsWith("IllegalStateException: boom"));
		// Row 4 sends all data; the question's first answer (好) starts the upload.
		for (int i = 0; i < 4; i++) press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		// The app does not finish within one frame, so each round feeds an empty key, sleeps 50 ms
		// and drains the main looper; 100 rounds cap the sleeping at about five seconds.
		for (int i = 0; i < 100 && !app.isFinishing(); i++) {
			press(0);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(app.isFinishing());
		// Only the info file is checked: the filter keeps names ending in _info_0.bin, and exactly
		// one must exist.
		File[] info = uploads.listFiles((d, name) -> name.endsWith("_info_0.bin"));
		assertEquals(1, info.length);
		assertTrue(new String(Files.readAllBytes(info[0].toPath()), StandardCharsets.UTF_8)
			.contains("IllegalStateException: boom\n"));
	}
}
