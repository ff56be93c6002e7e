/*
 * Checks the big-endian readers of Bytes on one six-byte array, signed and unsigned.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BytesTest {
	@Test
	public void readsSignedAndUnsignedBigEndian() {
		byte[] data = {(byte) 0xff, (byte) 0xfe, 0x01, 0x02, 0x03, 0x04};
		assertEquals(-1, Bytes.readByte(data, 0));
		assertEquals(255, Bytes.readUByte(data, 0));
		assertEquals(-2, Bytes.readShort(data, 0));
		assertEquals(0xfffe, Bytes.readUShort(data, 0));
		// From offset 1 the bytes fe 01 02 03 give 0xfe010203.
		assertEquals(0xfe010203, Bytes.readInt(data, 1));
	}
}
