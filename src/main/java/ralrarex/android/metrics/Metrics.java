package ralrarex.android.metrics;

/** Transition settings handed to Frames.setTiming. */
public final class Metrics {
	private Metrics() {
	}

	/** The transition of the given kind (2 = the opening transition of a form). */
	public static int timing(int kind) {
		return kind;
	}
}
