import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads numbered entries from a pack: the resource "/" + name, opened through
 * GameCanvas.openResource. A pack of count entries is stored as
 * <pre>
 *   count ints (4 bytes each, big-endian): the length in bytes of entry 0, 1, ..., count-1
 *   the entries' bytes, entry 0 first, with nothing between them
 * </pre>
 * One pack is open at a time. No stream is held between calls: open reads the length table, and
 * each read opens the pack again and takes its entry. close() keeps the table, so a read after a
 * close, or with no pack open, takes the entry from the pack last opened.
 */
public final class ResourceLoader {
	/** The pack last opened, null before the first open. */
	private static String packName;
	/** Where each entry starts in the pack file; starts[count] is the end of the last entry. */
	private static int[] starts;

	/**
	 * Opens pack name, which holds count entries. The third argument is accepted as the callers
	 * pass it and is not used. A pack that cannot be read leaves no table: reads then return null.
	 */
	public static void open(String name, int count, Object unused) {
		if (name.equals(packName) && starts != null && starts.length == count + 1) {
			return;
		}
		packName = name;
		starts = null;
		DataInputStream in = null;
		try {
			in = stream(name);
			int[] table = new int[count + 1];
			table[0] = count * 4;
			for (int i = 0; i < count; i++) {
				table[i + 1] = table[i] + in.readInt();
			}
			starts = table;
		} catch (Exception e) {
		} finally {
			closeQuietly(in);
		}
	}

	/** The whole of entry index of the pack last opened, or null if it cannot be read. */
	public static byte[] read(int index) {
		int[] table = starts;
		if (table == null || index < 0 || index >= table.length - 1) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = stream(packName);
			int skip = table[index];
			while (skip > 0) {
				int n = in.skipBytes(skip);
				if (n <= 0) {
					return null;
				}
				skip -= n;
			}
			byte[] data = new byte[table[index + 1] - table[index]];
			in.readFully(data);
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Ends the open. Nothing is held, and the length table stays for later reads. */
	public static void close() {
	}

	private static DataInputStream stream(String name) throws Exception {
		InputStream in = GameCanvas.openResource(name);
		return new DataInputStream(in);
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
