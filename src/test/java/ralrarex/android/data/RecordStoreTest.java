/*
 * Appends a multibyte UTF-8 record to slot 2 while the Activity exists and reads it back. It then
 * flips one bit of the record's file and expects CorruptDataException. The @After step stops the
 * GameLoop that the Activity started.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import app.management.GameLoop;
import ralrarex.android.resource.CorruptDataException;
import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
	/** The Activity started the boot: let its loader finish and stop the loop, so no later test shares them. */
	@After
	public void stopTheGame() throws InterruptedException {
		// Up to 600 polls of 50 ms, about 30 s, while form 0 prints as BootForm:0 to BootForm:3; a
		// null form prints as "null" and ends the wait at once.
		for (int i = 0; i < 600 && String.valueOf(GameLoop.getInstance().getForm(0)).matches("BootForm:[0-3]"); i++) {
			Thread.sleep(50);
		}
		GameLoop.getInstance().stop();
	}

	@Test
	public void recordRoundTripAndDamagedRecordRefused() throws Exception {
		IApplication app = Robolectric.buildActivity(IApplication.class).create().get();
		// Slot 2 is not used by the game, so the boot running alongside does not touch it.
		RecordStore store = RecordStore.forSlot(2);
		byte[] data = "team\u00e9 1234".getBytes("UTF-8");
		int index = store.append(data);
		assertArrayEquals(data, store.read(index));

		// Index 7 would be file 2007: the slot digit, then the index padded to three digits.
		File file = app.getFileStreamPath(String.format("2%03d", index));
		byte[] stored = Files.readAllBytes(file.toPath());
		stored[stored.length - 1] ^= 0x10;
		Files.write(file.toPath(), stored);
		try {
			store.read(index);
			// fail throws an AssertionError, which the catch of Exception below does not swallow.
			fail("a damaged record must be refused");
		} catch (Exception e) {
			assertTrue(e instanceof CorruptDataException);
		}
	}
}
