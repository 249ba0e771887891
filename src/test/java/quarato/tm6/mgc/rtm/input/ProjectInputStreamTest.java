/*
 * Checks ProjectInputStream's little-endian reads and strings cut short by a zero. It also checks
 * skip and position moves over 10000 bytes, which may only go forward and fail at the end.
 */
package quarato.tm6.mgc.rtm.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ProjectInputStreamTest
{
	@Test
	public void littleEndianValuesAndStringsEndingEarly() throws Exception
	{
		byte[] data = {
			(byte) 0x85, 0x17,							// short 6021
			4, 0, 0, 0, 'a', 'b', 0, 'z',				// 8-bit string, zero after "ab"
			3, 0, 0, 0, 'x', 0, 0, 0, 'y', 0,			// UCS-2 string, zero after "x"
			0x33, 0x22, 0x11, 0x00 };					// COLORREF 0x00112233
		ProjectInputStream in = new ProjectInputStream(new ByteArrayInputStream(data), false);
		// 0x85 and 0x17, read low byte first, give 0x1785, which is 6021.
		assertEquals(6021, in.readShort());
		assertEquals("ab", in.readString8bit());
		// The 8-bit string still used up all four declared bytes, and this string uses three
		// two-byte characters.
		assertEquals("x", in.readStringUCS2());
		assertEquals(0x00112233, in.readInt());
	}

	@Test
	public void buffersSkipsAndPositionsAcrossTheBuffer() throws Exception
	{
		byte[] data = new byte[10000];
		data[5000] = 7;
		data[9998] = 9;
		ProjectInputStream in = new ProjectInputStream(new ByteArrayInputStream(data));
		in.skipBytes(4090);
		assertEquals(10, in.skip(10));
		in.setPosition(5000);
		assertEquals(7, in.readByte());
		in.setPosition(9998);
		assertEquals(9, in.readByte());
		try
		{
			// A position before the current one is refused with an IOException.
			in.setPosition(10);
			fail("moved back");
		}
		catch (IOException e)
		{
		}
		in.readByte();
		try
		{
			in.skipBytes(1);
			fail("skipped past the end");
		}
		catch (EOFException e)
		{
		}
	}
}
