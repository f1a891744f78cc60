/*
 * split with true keeps empty fields, leading and trailing, and the two-argument form keeps a
 * leading one; with false, the empty field between doubled separators drops; format puts the n-th
 * tab field at <n>.
 */
package ralrarex.android.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {
	@Test
	public void splitKeepsEmptyFields() {
		assertArrayEquals(new String[] {"3", "", "name", ""}, StringUtils.split("3\t\tname\t", "\t", true));
		assertArrayEquals(new String[] {"", "a"}, StringUtils.split("|a", "|"));
		assertArrayEquals(new String[] {"1", "2"}, StringUtils.split("1&&2", "&", false));
	}

	@Test
	public void formatFillsNumberedFields() {
		assertEquals("3年12月", StringUtils.format("<0>年<1>月", "3\t12"));
	}
}
