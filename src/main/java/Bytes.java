/**
 * Reads numbers from a byte array at a byte offset. All data is big-endian (high byte first), the
 * order DataInputStream uses.
 */
public final class Bytes {
	/** Signed byte, -128..127. */
	public static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	/** Unsigned byte, 0..255. */
	public static short readUByte(byte[] data, int offset) {
		return (short) (data[offset] & 0xFF);
	}

	/** Signed 16-bit value, -32768..32767. */
	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
	}

	/** Unsigned 16-bit value, 0..65535. */
	public static int readUShort(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/** Signed 32-bit value. */
	public static int readInt(byte[] data, int offset) {
		return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}
}
