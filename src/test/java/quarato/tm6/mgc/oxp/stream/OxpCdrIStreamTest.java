/*
 * Round-trips strings and ints through OxpCdrOStream and OxpCdrIStream in the writer's byte order,
 * and checks that each int after a string is read at its alignment.
 */
package quarato.tm6.mgc.oxp.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OxpCdrIStreamTest
{
	@Test
	public void valuesAfterAStringStayAligned() throws Exception
	{
		OxpCdrOStream out = new OxpCdrOStream();
		out.put("abcde").put(7).putLocal8Bit("xy").put(-3);
		OxpCdrIStream in = new OxpCdrIStream(out.byte_order(), out.storage().toByteArray());
		assertEquals("abcde", in.getString());
		assertEquals(7, in.getInt());
		assertEquals("xy", in.getLocal8BitString());
		assertEquals(-3, in.getInt());
	}
}
