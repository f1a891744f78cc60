/*
 * Builds an archive image in memory and checks that DatArchive finds entries by name, ignoring
 * case and surrounding spaces, and gives false and null for an absent name.
 */
package ralrarex.android.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class DatArchiveTest {
	/** An archive in DatArchive's layout holding the given entries. */
	static byte[] archive(String[] names, byte[][] entries) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// Offsets count from the start of the data block, not the start of the archive.
			offsets[i] = data.size();
			StreamUtils.writeBytes(data, entries[i], true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.writeInt(out, 0);
		StreamUtils.writeInt(out, data.size());
		StreamUtils.writeInt(out, names.length);
		for (String name : names) StreamUtils.writeBytes(out, name.getBytes(), true);
		for (int offset : offsets) StreamUtils.writeInt(out, offset);
		for (byte[] entry : entries) StreamUtils.writeInt(out, entry.length);
		for (int i = 0; i < names.length; i++) StreamUtils.writeByte(out, (byte) 0);
		StreamUtils.writeBytes(out, data.toByteArray());
		return out.toByteArray();
	}

	@Test
	public void findsEntriesByNameIgnoringCase() {
		DatArchive arc = new DatArchive(archive(new String[] {"a.txt", "img.inf"},
			new byte[][] {"first".getBytes(), "1\tx.png".getBytes()}));
		assertArrayEquals("1\tx.png".getBytes(), arc.readBytes("IMG.inf"));
		assertArrayEquals("first".getBytes(), arc.readBytes(" a.txt "));
		assertTrue(arc.hasEntry("a.txt"));
		assertFalse(arc.hasEntry("b.txt"));
		assertNull(arc.readBytes("b.txt"));
	}
}
