/*
 * Checks OxpRTM.getHistory against a RuntimeNode on port 18029 that holds timed changes. Channel
 * 10 changes at 1000, 2000, 3000 and 4000, and channel 11 changes once at 2500. A range returns
 * the value in effect at its start, with that value's own time, followed by every change inside
 * the range.
 */
package quarato.tm6.mgc.oxp.proxy.rtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.oxp.multiplexer.OxpStreamMultiplexer;
import quarato.tm6.mgc.oxp.variant.OxpVariant;

import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import stubs.runtime.RuntimeNode;

public class OxpRTMTest
{
	@Test
	public void historyBringsTheValueInEffectAndTheChangesInTheRange() throws Exception
	{
		RuntimeNode node = new RuntimeNode(18029);
		node.start();
		node.set(10, 0, new OxpVariant(1.5), 1000);
		node.set(10, 0, new OxpVariant(2.5), 2000);
		node.set(10, 0, new OxpVariant(3.5), 3000);
		node.set(10, 0, new OxpVariant(4.5), 4000);
		node.set(11, 0, new OxpVariant(9.0), 2500);

		Socket socket = new Socket("127.0.0.1", 18029);
		OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer();
		OxpRTM rtm = new OxpRTM(multiplexer, 0);
		multiplexer.setupConnection(null, socket.getInputStream(), socket.getOutputStream());

		OXP_RTM_GET_ATTR_V_PARAM request = new OXP_RTM_GET_ATTR_V_PARAM();
		request.channel_gid_ = 10;
		request.channel_attr_ = 0;
		// VT_R4 asks for floats, so values that were set as doubles come back with that type.
		request.format_ = OxpVariant.VT_R4;
		Vector times = new Vector(), values = new Vector();
		// For 2200 to 4000, the value in effect is the one from 2000, then come 3000 and 4000; the
		// change at 1000 is left out.
		assertTrue(rtm.getHistory(request, 2200, 4000, times, values));
		assertEquals(3, times.size());
		assertEquals(new Long(2000), times.elementAt(0));
		assertEquals(new Long(3000), times.elementAt(1));
		assertEquals(new Long(4000), times.elementAt(2));
		assertEquals(OxpVariant.VT_R4, ((OxpVariant) values.elementAt(0)).getType());
		assertEquals(2.5f, ((OxpVariant) values.elementAt(0)).getFloat(), 0);
		assertEquals(4.5f, ((OxpVariant) values.elementAt(2)).getFloat(), 0);

		// nothing set before the range, nothing in it
		times.removeAllElements();
		// Channel 10 has nothing before 1000, so the range 0 to 500 yields an empty result, yet
		// the call still succeeds.
		assertTrue(rtm.getHistory(request, 0, 500, times, values = new Vector()));
		assertEquals(0, times.size());
		request.channel_gid_ = 11;
		assertTrue(rtm.getHistory(request, 0, 3000, times, values));
		assertEquals(1, values.size());
		assertEquals(9.0f, ((OxpVariant) values.elementAt(0)).getFloat(), 0);
		socket.close();
		node.close();
	}
}
