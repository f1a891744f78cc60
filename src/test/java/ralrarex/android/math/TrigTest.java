/*
 * Checks that Trig.asin answers in degrees and that Geometry.angleBetween measures one way round:
 * the reversed quarter turn gives 270, not -90.
 */
package ralrarex.android.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import ralrarex.android.geometry.Geometry;

public class TrigTest {
	@Test
	public void arcSineInDegreesAndTheAngleBetweenTwoDirections() {
		assertEquals(90f, Trig.asin(1f), 0.01f);
		assertEquals(0f, Trig.asin(0f), 0.01f);
		assertEquals(-30f, Trig.asin(-0.5f), 0.1f);
		// The course's turn angles: parallel directions give 0, a quarter turn 90 or 270 by its side.
		assertEquals(0f, Geometry.angleBetween(0f, 1f, 0f, 2f), 0.01f);
		assertEquals(90f, Geometry.angleBetween(1f, 0f, 0f, 1f), 0.01f);
		assertEquals(270f, Geometry.angleBetween(0f, 1f, 1f, 0f), 0.01f);
	}
}
