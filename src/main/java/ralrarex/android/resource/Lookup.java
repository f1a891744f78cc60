/*
 * Advances an install step number by one.
 */
package ralrarex.android.resource;

/** Steps of the asset install (saveData.values[1]). */
public final class Lookup {
	private Lookup() {
	}

	/** The step after the given one. */
	public static int nextStep(int step) {
		return step + 1;
	}
}
