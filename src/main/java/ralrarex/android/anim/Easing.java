/*
 * Computes a value between from and to at step t of steps, with t clamped to the ends. A quadratic
 * ease is blended in by curve percent. The int version uses integer math for linear motion and the
 * float path otherwise.
 */
package ralrarex.android.anim;

/**
 * Interpolation between two values over a number of steps. t runs from 0 (gives from) to steps
 * (gives to) and is clamped to that range. curve shapes the motion in percent: 0 is linear,
 * a positive curve eases out (fast start, slow end), a negative one eases in (slow start).
 */
public final class Easing {
	private Easing() {
	}

	/** Linear steps use integer arithmetic: from + (to - from) * t / steps, rounded toward zero. */
	public static int interpolate(int from, int to, int steps, int t, int curve) {
		if (steps <= 0 || t >= steps) return to;
		if (t <= 0) return from;
		// For example, 0 to 100 over 3 steps at t 1 gives 33.
		if (curve == 0) return from + (to - from) * t / steps;
		// The cast truncates toward zero: 0 to 100 over 4 steps at t 1 gives 43 with curve 100, 6
		// with curve -100 and 34 with curve 50.
		return (int) interpolateFloat(from, to, steps, t, curve);
	}

	public static float interpolateFloat(float from, float to, float steps, float t, float curve) {
		if (steps <= 0 || t >= steps) return to;
		if (t <= 0) return from;
		float p = t / steps;
		float eased = curve > 0 ? 1 - (1 - p) * (1 - p) : p * p;
		float c = Math.min(Math.abs(curve), 100) / 100f;
		p += (eased - p) * c;
		return from + (to - from) * p;
	}
}
