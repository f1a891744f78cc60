/*
 * Activity that hosts the game. onCreate records the static instance, sets the layout size and
 * record names, puts the Display on screen, then stops and restarts the GameLoop with BootForm as
 * its first form. The lifecycle methods track whether the Activity is in the foreground and ask
 * the loop to pause or stop, and the back key is routed to the Display as command 3. Other classes
 * reach the Activity through getInstance, for dialogs, browser intents and the error form.
 */
package ralrarex.android.ui;

import java.util.Locale;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import app.game.Game;
import app.management.BootForm;
import app.management.GameLoop;
import app.management.SaveDataForm;
import ralrarex.android.data.RecordStore;
import ralrarex.android.form.Form;
import ralrarex.config.GameConfig;

/**
 * The start of the game, its Activity. It sets the layout and language, registers the packaged
 * records, puts the Display on screen and starts the GameLoop with the boot form.
 */
public class IApplication extends Activity {

	/**
	 * Set in onCreate, so it points at the most recently created Activity.
	 */
	private static IApplication instance;

	private Display display;
	private boolean active;

	public static IApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		GameConfig.width = GameConfig.baseWidth;
		GameConfig.height = GameConfig.baseWidth;
		RecordStore.setNames(Game.assetNames);
		display = new Display(this);
		setContentView(display);
		display.requestFocus();
		GameLoop loop = GameLoop.getInstance();
		// The loop is stopped before the boot form is installed and is started only afterwards, so
		// it begins on BootForm.
		loop.stop();
		Form.switchTo(new BootForm());
		loop.start();
	}

	@Override
	protected void onDestroy() {
		// Only the current instance stops the loop, so an older Activity destroyed after a newer
		// one was created leaves the newer loop running.
		if (instance == this) GameLoop.getInstance().stop();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		GameLoop.getInstance().requestPause();
		super.onPause();
	}

	/** The back key is the game's soft command 3, not the end of the Activity. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			display.giveCommand(3);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Same command as onKeyDown, for back presses that arrive through this callback.
		display.giveCommand(3);
	}

	/** True between onResume and onPause. */
	public boolean isActive() {
		return active;
	}

	/** Pixels per game unit, in percent (the 240 x 240 layout scaled to the view's shorter side). */
	public int getScale() {
		return display == null ? 100 : display.getScalePercent();
	}

	/** The device's language: 0 Japanese, 1 any other. */
	public int getSystemLanguage() {
		Locale l = getResources().getConfiguration().getLocales().get(0);
		// Whole Locales are compared, so only ja_JP or bare ja give 0; Japanese with any other
		// region gives 1.
		return Locale.JAPAN.equals(l) || Locale.JAPANESE.equals(l) ? 0 : 1;
	}

	/** Sets the game's language: 0 Japanese, 1 English, -1 the device's. */
	public void setLanguage(int language) {
		// Any other value, such as 5, gives null, the same as -1.
		GameConfig.locale = language == 0 ? Locale.JAPAN : language == 1 ? Locale.ENGLISH : null;
	}

	/**
	 * Shows the error report form for an error the loop could not go on from; false when that is
	 * the form that failed, so the loop stops.
	 */
	public boolean showError(Throwable error) {
		Form top = GameLoop.getInstance().top();
		// Returning false when the error form itself is on top keeps a failing error form from
		// being replaced by another one over and over.
		if (top instanceof SaveDataForm) return false;
		return Form.switchTo(new SaveDataForm(error));
	}
}
