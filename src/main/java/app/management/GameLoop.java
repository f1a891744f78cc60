/*
 * Drives per-frame timing as a lazily created singleton: draw busy-waits until the frame period
 * set through setTargetFps has passed, measures elapsed time and frames per second, advances a
 * phase countdown and a wrapping frame counter, then lets FrameLoop draw. update runs FrameLoop's
 * update, then compares the top form with the one seen last frame to set a delay on screen 5 when
 * its speaker changes.
 */
package app.management;

import app.game.Game;
import ralrarex.android.form.Form;
import ralrarex.android.game.FrameLoop;
import ralrarex.android.ui.SoundManager;

/**
 * 游戏帧循环
 */
public final class GameLoop extends FrameLoop {

	private static GameLoop instance = null;

	/**
	 * 游戏已经过的帧数
	 */
	public int frameCounter;

	/**
	 * 上次游戏帧时刻的系统时间(毫秒)
	 */
	private long frameStart;

	/**
	 * 每秒的fps
	 */
	private int fps;

	/**
	 * 当前一秒内已计数的帧数
	 */
	private int framesThisSecond;

	private int phase;

	/**
	 * paused(bool) 游戏暂停
	 */
	private boolean paused;

	/**
	 * 当前计数秒开始时的系统时间(毫秒)
	 */
	private long secondStart;

	private int countdown;

	// 目标帧率加一
	private int targetFps;


	// CHECKSTYLE:OFF
	// 上一帧的窗口类型和管理窗口的状态
	private int lastScreenId = -1;

	private int     lastKind = -1;
	private int lastSpeakerId;
	// CHECKSTYLE:ON

	/**
	 * 设置帧率，每帧等待 1000 / (p_fps + 1) 毫秒
	 *
	 * @param p_fps int 帧率减一
	 */
	public final void setTargetFps(int p_fps) {
		// Stored plus one so draw's divisor is never zero for a non-negative argument; the
		// constructor's 21 gives 1000 / 21 = 47 ms per frame.
		targetFps = p_fps + 1;
	}

	/**
	 * 帧循环开始
	 */
	@Override
	public final void start() {
		super.start();
	}

	/**
	 * 帧循环刷新
	 */
	@Override
	protected final void update() {

		super.update();

		Form v_currentScreen = top();
		// The stack is empty only between two forms (a switch in progress).
		if (v_currentScreen == null) {
			return;
		}
		if (v_currentScreen.screenId == 5) {
			ManagementScreen v_mgmtScreen = (ManagementScreen) v_currentScreen;
			// The previous frame's values count only when the previous top form was also screen 5,
			// because lastKind and lastSpeakerId are updated only on screen 5 frames.
			if (v_currentScreen.screenId == lastScreenId) {
				if (v_mgmtScreen.kind == 0) {
					if (v_mgmtScreen.kind == lastKind) {
						// The delay is set only when screen 5 stays in kind 0 across frames and
						// its speaker changed.
						if (v_mgmtScreen.speakerId != lastSpeakerId) {
							v_mgmtScreen.delay = 5;
						}
					}
				}
			}
			//CHECKSTYLE:OFF
			this.lastKind = v_mgmtScreen.kind;
			this.lastSpeakerId = v_mgmtScreen.speakerId;
			//CHECKSTYLE:ON
		}
		//CHECKSTYLE:OFF
		this.lastScreenId = v_currentScreen.screenId;
		//CHECKSTYLE:ON
	}

	/**
	 * 帧循环绘制
	 */
	@Override
	protected final void draw() {

		Game.getInstance();

		int v_frameMs = 1000 / targetFps;

		if (!paused) {
			try {
				SoundManager v_soundManager = SoundManager.getInstance();
				// Polls sound while waiting; any exception, including an interrupt from sleep,
				// ends the wait early.
				for (; ; ) {
					if (System.currentTimeMillis() - frameStart >= v_frameMs) {
						break;
					}
					Thread.sleep(0);
					v_soundManager.poll();
				}
			} catch (Exception v_e) {
			}
		}

		long v_timeSinceLastFrame = System.currentTimeMillis() - frameStart;
		frameStart = System.currentTimeMillis();
		// A negative gap, from the system clock moving back, counts as one full frame.
		if (v_timeSinceLastFrame < 0) {
			v_timeSinceLastFrame = v_frameMs;
		}
		if (System.currentTimeMillis() - secondStart >= 1000) {
			fps = framesThisSecond;
			// Kept at least 1 so a second with no counted frames never reports zero.
			if (fps <= 0) {
				fps = 1;
			}
			framesThisSecond = 0;
			secondStart = System.currentTimeMillis();
		} else {
			framesThisSecond++;
		}

		// Phase 1 lasts one frame; phase 2 then subtracts each frame's elapsed milliseconds from
		// countdown until it reaches zero and returns to phase 0.
		if (phase == 1) {
			phase = 2;
		} else if (this.phase == 2) {
			countdown = (int) (countdown - v_timeSinceLastFrame);
			if (countdown <= 0) {
				phase = 0;
				countdown = 0;
			}
		}
		// Wraps to 0 after Integer.MAX_VALUE - 1 instead of turning negative.
		frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;

		super.draw();
	}

	/**
	 * 获取setTargetFps设定的值
	 *
	 * @return 帧率减一
	 */
	public final int getTargetFps() {
		return targetFps - 1;
	}

	public static GameLoop getInstance() {
		if (instance == null) {
			instance = new GameLoop();
		}
		return instance;
	}

	/**
	 * constructor
	 */
	protected GameLoop() {

		frameStart = System.currentTimeMillis();

		targetFps = 20 + 1;

		fps = 1;
	}

}
