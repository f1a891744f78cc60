/*
 * Reports a sign-in check that finishes as soon as it starts and never succeeds: after
 * startRegistration the phase is 1, and the result and the error code are both 0.
 */
package ralrarex.android.auth;

import ralrarex.android.ui.IApplication;

/**
 * Stand-in for the sign-in (licence) check that ServerRequest runs for "regist.php". It always
 * refuses: it finishes at once with result 0 (not registered) and error code 0, which
 * ServerRequest reports as "authentication failed". Nothing passes around it.
 */
public final class RegistrationTask {
	/**
	 * The phase is 0 until startRegistration and 1 after it; the application passed to the
	 * constructor is not kept.
	 */
	private int phase;

	public RegistrationTask(IApplication application) {
	}

	/** Starts the check; the stand-in finishes at once. */
	public void startRegistration() {
		phase = 1;
	}

	/** 1 once the check has finished. */
	public int getPhase() {
		return phase;
	}

	/** 1 means signed in; the stand-in never gives 1. */
	public int getResult() {
		return 0;
	}

	public int getErrorCode() {
		return 0;
	}
}
