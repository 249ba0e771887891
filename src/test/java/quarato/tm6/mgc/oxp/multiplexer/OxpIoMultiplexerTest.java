/*
 * Checks that OxpStreamMultiplexer.close returns while a worker is still inside a request handler.
 * A loopback socket pair carries the connection. An anonymous OxpProxy on the multiplexer spins in
 * processRequest until the proxy table is cleared, and the peer writes one request that expects a
 * reply. close is called only after the handler signals that it is running; if close waited for
 * that worker, the 10-second timeout would fail the test.
 */
package quarato.tm6.mgc.oxp.multiplexer;

import quarato.tm6.mgc.oxp.protocol.OxpProtocolMessageHeader;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolRequestHeader;
import quarato.tm6.mgc.oxp.proxy.OxpProxy;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.util.event.EventManual;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class OxpIoMultiplexerTest
{
	/** A request that asks for a reply is still being served when the multiplexer closes. */
	@Test(timeout = 10000)
	public void closeReturnsWhileAWorkerStillServesARequest() throws Exception
	{
		// Port 0 lets the system pick a free port on 127.0.0.1.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket peer = new Socket("127.0.0.1", server.getLocalPort());
		Socket socket = server.accept();
		final OxpStreamMultiplexer multiplexer = new OxpStreamMultiplexer();
		final EventManual serving = new EventManual();
		new OxpProxy(multiplexer) {
			public void processRequest(OxpProtocolRequestHeader header, OxpCdrIStream in, OxpCdrOStream out)
			{
				serving.signal();
				// the answer is ready only once close() has let the proxies go
				while (multiplexer.proxy_table_ != null)
					Thread.yield();
			}
		};
		multiplexer.setupConnection(null, socket.getInputStream(), socket.getOutputStream());

		OxpProtocolRequestHeader request = new OxpProtocolRequestHeader();
		request.receiver_object_key_ = 0;
		request.flags_ = OxpProtocolRequestHeader.FLAG_REPLY_EXPECTED;
		OxpCdrOStream body = new OxpCdrOStream();
		body.put(request);
		OxpProtocolMessageHeader header = new OxpProtocolMessageHeader();
		header.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_REQUEST;
		// The message header carries the body size and is written before the body.
		header.message_size_ = body.size();
		OutputStream out = peer.getOutputStream();
		out.write(new OxpCdrOStream().put(header).storage().toByteArray());
		out.write(body.storage().toByteArray());
		out.flush();

		serving.waitEvent();
		multiplexer.close();
		peer.close();
		server.close();
	}
}
