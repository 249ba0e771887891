/*
 * Stand-in for the proxy that a PC offers over Bluetooth (not to be had here). On BlueCove's
 * emulated radio it registers the RFCOMM service the console searches for (UUID
 * 68529B8BC4224395944A3374C70AE5DF) and relays every connection to a SOCKS5 proxy, dante by
 * default on 127.0.0.1:1080, which then connects to the node the console asks for.
 *
 * java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
 *      stubs.bluetooth.BluetoothProxy [SOCKS_HOST [SOCKS_PORT]]
 */
package stubs.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class BluetoothProxy
{
	public static final String SERVICE_URL = "btspp://localhost:68529B8BC4224395944A3374C70AE5DF;name=proxy";

	public static void main(String[] args) throws IOException
	{
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 1080;
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(SERVICE_URL);
		System.out.println("Bluetooth proxy on " + LocalDevice.getLocalDevice().getBluetoothAddress() + ", relaying to " + host + ":" + port);
		for (;;)
		{
			StreamConnection connection = notifier.acceptAndOpen();
			Socket socket = new Socket(host, port);
			pump(connection.openInputStream(), socket.getOutputStream(), connection, socket);
			pump(socket.getInputStream(), connection.openOutputStream(), connection, socket);
		}
	}

	/** Copies one direction until it ends, then closes both sides. */
	private static void pump(final InputStream in, final OutputStream out, final StreamConnection connection, final Socket socket)
	{
		Thread thread = new Thread() {
			public void run()
			{
				byte[] buffer = new byte[4096];
				try
				{
					for (int n; (n = in.read(buffer)) > 0;)
					{
						out.write(buffer, 0, n);
						out.flush();
					}
				}
				catch (IOException e)
				{
					// the other side went away
				}
				try
				{
					socket.close();
					connection.close();
				}
				catch (IOException e)
				{
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
