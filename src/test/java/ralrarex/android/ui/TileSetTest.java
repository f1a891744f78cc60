package ralrarex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import org.robolectric.RuntimeEnvironment;

import ralrarex.android.resource.StreamUtils;

/** The sheet files: the splash loads as BootForm draws it; a second load appends. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TileSetTest {

	private static byte[] asset(String name) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return StreamUtils.readAll(in);
		}
	}

	@Test
	public void splashHasTheSequencesTheBootDraws() throws IOException {
		TileSet splash = new TileSet();
		splash.load(asset("load.dat"));
		assertEquals(3, splash.frames[2].frameCount());
		assertNotNull(splash.image[splash.frames[1].getFrame(0, 0)[1]]);
		assertTrue(splash.frames[0].getFrames(0)[0].length >= 8);
	}

	@Test
	public void secondLoadAppendsWithItsOwnPictures() throws IOException {
		byte[] file = asset("load.dat");
		TileSet set = new TileSet();
		set.load(file);
		int sequences = set.frames.length, pictures = set.image.length;
		set.load(file);
		assertEquals(2 * sequences, set.frames.length);
		assertEquals(2 * pictures, set.image.length);
		assertEquals(pictures, set.frames[sequences].getFrame(0, 0)[1]);
	}

	@Test
	public void frameNumbersWrap() throws IOException {
		TileSet set = new TileSet();
		set.load(asset("load.dat"));
		SpriteFrame seq = set.frames[2];
		assertArrayEquals(seq.getFrame(2, 0), seq.getFrame(5, 0));
		assertArrayEquals(seq.getFrame(2, 0), seq.getFrame(-1, 0));
	}
}
