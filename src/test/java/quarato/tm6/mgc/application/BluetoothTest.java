/*
 * Runs a project end to end over an emulated Bluetooth radio, with the radio server and the proxy
 * each in its own JVM. The BeforeClass step starts both, then calls RunProjectTest.start and saves
 * Bluetooth as the connection class. AfterClass stops everything in reverse order.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import quarato.tm6.mgc.EmulatedPhone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.microedition.lcdui.Ticker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A run through the Bluetooth proxy stand-in on BlueCove's emulated radio, which relays to the
 * SOCKS5 proxy (dante on 127.0.0.1:1080, as .ci/run starts it) and on to the runtime node.
 */
public class BluetoothTest
{
	static Process radio_, proxy_;

	static Process java(String main) throws Exception
	{
		// The child JVM gets this JVM's class path and the BlueCove emulator settings; its error
		// output is merged into the output read below.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", main).redirectErrorStream(true).start();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		radio_ = java("com.intel.bluetooth.emu.EmuServer");
		// Tries port 8090 up to 100 times, 100 ms apart, and goes on even if it never answers.
		for (int i = 0; i < 100; i++)
			try { new Socket("127.0.0.1", 8090).close(); break; } catch (java.io.IOException e) { Thread.sleep(100); }
		proxy_ = java("stubs.bluetooth.BluetoothProxy");
		BufferedReader out = new BufferedReader(new InputStreamReader(proxy_.getInputStream()));
		// Blocks until the proxy prints its ready line, or its output ends.
		for (String line; (line = out.readLine()) != null && !line.startsWith("Bluetooth proxy on");)
			;
		// Points this JVM's own BlueCove at the same emulated radio as the two child processes.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		RunProjectTest.start();
		Settings settings = new Settings();
		settings.setConnectionClass(Settings.CONNECTION_CLASS_BLUETOOTH);
		settings.save();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		RunProjectTest.stop();
		proxy_.destroy();
		radio_.destroy();
	}

	@Test
	public void theTickerShowsTheSearchThenValuesArriveThroughTheProxy() throws Exception
	{
		RunProjectTest.login("operator", "1234");
		Ticker ticker = null;
		// Waits up to 5 s for a ticker to appear.
		for (int i = 0; i < 100 && (ticker = RunProjectTest.main().getTicker()) == null; i++)
			Thread.sleep(50);
		assertEquals("Searching for the Bluetooth proxy", ticker.getString());
		// Waits up to 60 s for the relayed value to reach the level label.
		for (int i = 0; i < 600 && !"42.5".equals(RunProjectTest.levelText()); i++)
			Thread.sleep(100);
		assertEquals("42.5", RunProjectTest.levelText());
		assertNull(RunProjectTest.main().getTicker());
		EmulatedPhone.press("Stop");
		assertNull(RunProjectTest.main().getTicker());
	}
}
