/*
 * Stores numbered binary records as files in the application's storage, grouped by a one-digit
 * slot. Each file holds an 8-byte CRC header followed by the payload, and both are scrambled
 * together. A store is just a slot number, and each operation reaches storage through
 * IApplication.getInstance(). write and read mirror each other: write prepends the checksum and
 * scrambles, while read unscrambles, strips the header and checks the CRC. When setNames has been
 * given a non-null array, slot 1 becomes a read-only view of asset files named by that array, and
 * every write-side method on slot 1 returns early.
 */
package ralrarex.android.data;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import ralrarex.android.resource.CorruptDataException;
import ralrarex.android.resource.Crc32;
import ralrarex.android.resource.HeaderCodec;
import ralrarex.android.resource.Logger;
import ralrarex.android.resource.ScrambleCodec;
import ralrarex.android.resource.StringUtils;
import ralrarex.android.ui.IApplication;

public final class RecordStore {
	/**
	 * Slot digit that starts every file name of this store; nextIndex matches it against the first
	 * character of each name.
	 */
	private int slot;
	/**
	 * Shared by all stores; while non-null, slot 1 reads assets by cacheNames[index] and its
	 * write-side methods do nothing.
	 */
	private static String[] cacheNames;

	private RecordStore(int number) {
		slot = number;
	}

	public static void setNames(String[] names) {
		cacheNames = names;
	}

	public static byte[] readRecord(int number, int index) {
		RecordStore store = forSlot(number);
		return store.read(index);
	}

	/**
	 * The name is the slot number followed by the index from StringUtils.padLeft with width 3 and
	 * fill '0'. nextIndex reads the index back as the whole name parsed modulo 1000.
	 */
	private static String slotName(int number, int index) {
		return new StringBuilder(String.valueOf(number)).append(
			StringUtils.padLeft(String.valueOf(index), 3, '0')).toString();
	}

	/**
	 * Writes data as record 1 of slot 0.
	 */
	public static void save(byte[] data) {
		RecordStore store = forSlot(0);
		store.write(1, data);
	}

	public static RecordStore forSlot(int number) {
		return new RecordStore(number);
	}

	/**
	 * Reserves the next free index. A file of length zero-valued bytes is written under the new
	 * name, and then write(n, new byte[0]) stores an empty checked record under that same name.
	 * Returns -1 for the asset-backed slot 1.
	 */
	public final int allocate(int length) {
		if (slot == 1 && cacheNames != null) {
			return -1;
		}
		try {
			IApplication application = IApplication.getInstance();
			int n = nextIndex();
			String fileName = slotName(slot, n);
			FileOutputStream stream = null;
			try {
				stream = application.openFileOutput(fileName, 0);
				stream.write(new byte[length]);
				write(n, new byte[0]);
			} finally {
				if (stream != null) stream.close();
			}
			return n;
		} catch (Throwable t) {
			// Checked exceptions from file access leave unwrapped through sneakyThrow.
			throw sneakyThrow(t);
		}
	}

	public final int append(byte[] data) {
		if (slot == 1 && cacheNames != null) {
			return -1;
		}
		// The index comes from allocate, and the data is then written to that record; e.g. with
		// records 0 to 2 present, the new record gets index 3.
		int n = allocate(data.length);
		write(n, data);
		return n;
	}

	public final void removeLast() {
		if (slot == 1 && cacheNames != null) return;
		int n = nextIndex();
		// No file for this slot means there is nothing to remove.
		if (n == 0) return;
		// The newest record is the one just below nextIndex, which is the highest present index
		// plus one.
		String fileName = slotName(slot, n - 1);
		IApplication application = IApplication.getInstance();
		application.deleteFile(fileName);
	}

	public final void write(int index, byte[] data) {
		if (slot == 1 && cacheNames != null) return;
		try {
			IApplication application = IApplication.getInstance();
			String fileName = slotName(slot, index);
			FileOutputStream stream = null;
			try {
				// The buffer is 8 header bytes plus the payload, so a 10-byte record is stored as
				// 18 bytes.
				byte[] buffer = new byte[2 * 4 + data.length];
				// 先頭8バイトはチェックサム
				System.arraycopy(HeaderCodec.encode(
					Crc32.checksum(data), new byte[2 * 4]), 0, buffer, 0, 2 * 4);
				System.arraycopy(data, 0, buffer, 2 * 4, data.length);
				// Scrambling covers header and payload together, so read must unscramble before it
				// can decode the checksum.
				ScrambleCodec.scramble(buffer);
				stream = application.openFileOutput(fileName, 0);
				stream.write(buffer);
			} finally {
				if (stream != null) stream.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Deletes every name returned by fileList, not only this slot's files.
	 */
	public final void clear() {
		if (slot == 1 && cacheNames != null) return;
		IApplication application = IApplication.getInstance();
		String[] fileNames = application.fileList();
		for (int j = 0;j < fileNames.length;j++) {
			application.deleteFile(fileNames[j]);
		}
	}

	public final byte[] read(int index) {
		try {
			byte[] data;
			// For asset slot 1, ".dat" is added unless the name already ends in it, e.g. "stage"
			// loads "stage.dat". These bytes are returned without unscrambling or a CRC check.
			if (slot == 1 && cacheNames != null) {
				data = AssetReader.load(new StringBuilder(
					String.valueOf(cacheNames[index])).append((cacheNames[index]
					.endsWith(".dat")) ? "" : ".dat").toString());
			} else {
				long checksum;
				IApplication application = IApplication.getInstance();
				String fileName = slotName(slot, index);
				FileInputStream stream = null;
				try {
					stream = application.openFileInput(fileName);
					// The buffer is sized from stream.available() and filled by a single read
					// call.
					byte[] availableBytes = new byte[stream.available()];
					stream.read(availableBytes);
					ScrambleCodec.unscramble(availableBytes);
					checksum = HeaderCodec.decode(availableBytes);
					// The payload is everything after the 8-byte header, so an 18-byte file yields
					// 10 bytes.
					data = new byte[availableBytes.length - 2 * 4];
					System.arraycopy(availableBytes, 2 * 4, data, 0, data.length);
					// If the recomputed CRC differs from the stored one, the payload length and
					// stored value are logged and CorruptDataException is thrown.
					if (Crc32.checksum(data) != checksum) {
						Logger.log("data=" + data.length + ",crc=" + checksum);
						throw new CorruptDataException();
					}
				} finally {
					if (stream != null) stream.close();
				}
			}
			return data;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns one more than the highest index among this slot's files, or 0 if there are none.
	 * E.g. names "0000", "0001" and "0004" give 5, because gaps are not reused.
	 */
	public final int nextIndex() {
		if (slot == 1 && cacheNames != null) {
			return 0;
		}
		IApplication application = IApplication.getInstance();
		String[] fileNames = application.fileList();
		int next = 0;
		int number;
		for (int j = 0;j < fileNames.length;j++) {
			String name = fileNames[j];
			// The slot is matched by comparing the first character with the digit character slot +
			// '0'.
			if (name.charAt(0) != slot + '0') continue;
			number = Integer.parseInt(name) % 1000;
			if (next <= number) next = number + 1;
		}
		return next;
	}

	/**
	 * Returns the stored size reported by available(), which includes the 8 header bytes, so a
	 * 10-byte record reports 18. Asset-backed slot 1 reports 0.
	 */
	public final int available(int index) {
		if (slot == 1 && cacheNames != null) {
			return 0;
		}
		try {
			IApplication application = IApplication.getInstance();
			String fileName = slotName(slot, index);
			FileInputStream stream = null;
			try {
				stream = application.openFileInput(fileName);
				return stream.available();
			} finally {
				if (stream != null) stream.close();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 検査例外を宣言せずにそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable leaves as it is. The
		// RuntimeException return type is never produced, but it lets callers write throw
		// sneakyThrow(t) so the compiler treats that path as ending.
		throw (T) thrown;
	}
}
