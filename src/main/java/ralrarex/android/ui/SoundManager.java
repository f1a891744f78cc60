/*
 * Singleton that keeps the volume and mute of two channels. setVolume and setMute change pending
 * values, which apply copies into applied. play and playBgm act only after start and while their
 * channel's applied volume is above 0.
 */
package ralrarex.android.ui;

import android.util.Log;

/**
 * The game's sound: channel 0 is the music (BGM), channel 1 the effects. The game ships no sound
 * files (placeholder): this keeps the volumes and mutes and logs what would play.
 */
public final class SoundManager {

	private static SoundManager instance;

	private final int[] volumes = { 255, 255 };
	private final boolean[] mutes = new boolean[2];
	/** The volumes in effect since the last apply. */
	private final int[] applied = { 255, 255 };
	private boolean started;

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null) instance = new SoundManager();
		return instance;
	}

	/** Starts the sound system (called once at boot). */
	public static void start() {
		getInstance().started = true;
	}

	/** Volume of channel ch, 0..255; takes effect at apply. */
	public void setVolume(int ch, int volume) {
		// Clamped, so 300 is stored as 255 and -1 as 0; a channel outside 0..1 throws.
		volumes[ch] = Math.max(0, Math.min(255, volume));
	}

	public void setMute(int ch, boolean mute) {
		mutes[ch] = mute;
	}

	public void apply() {
		for (int i = 0; i < applied.length; i++) {
			// A muted channel applies 0 but keeps its volume, which comes back on unmute.
			applied[i] = mutes[i] ? 0 : volumes[i];
		}
	}

	/** Plays sound effect id on channel 1. */
	public void play(int id) {
		// The check reads applied, not volumes, so a volume change counts only after apply.
		if (started && applied[1] > 0) Log.d("SoundManager", "effect " + id);
	}

	/** Plays music first once, then repeats loop; -1 for none (loop -1 is silence). */
	public void playBgm(int first, int loop) {
		if (started && applied[0] > 0) Log.d("SoundManager", "bgm " + first + "," + loop);
	}

	/** Called while the loop waits for the next frame; streams would be refilled here. */
	public void poll() {
	}
}
