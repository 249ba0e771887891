/*
 * Drives the example project end to end on the emulated phone. The class setup writes example.dbb,
 * starts a RuntimeNode that holds the level and pump values, starts the application and opens the
 * project. Tests then press Start, fill in the login dialog and watch the main panel's bound label
 * and bar chart follow the node's values. They poll because the updates arrive on other threads.
 * The node and application are static, and the other test classes reuse start, stop, login and
 * waitForText from here.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.screen.panel.Panel;
import quarato.tm6.mgc.screen.panel.component.chart.bar.ChartBar;
import quarato.tm6.mgc.screen.panel.component.label.LabelText;
import quarato.tm6.mgc.screen.service.LoginDialog;
import quarato.tm6.mgc.screen.service.ScreenSplash;

import java.io.StringReader;

import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.project.ExampleProject;
import stubs.runtime.RuntimeNode;

/**
 * Start, login, live values and Stop, against the runtime node stand-in.
 */
public class RunProjectTest
{
	/**
	 * Public so that other test classes can set channel values on the node the application reads
	 * from.
	 */
	public static RuntimeNode node_;
	static Application application_;

	@BeforeClass
	public static void start() throws Exception
	{
		OpenProjectTest.write("example.dbb", ExampleProject.build("127.0.0.1", ExampleProject.VERSION_6021, true));
		node_ = new RuntimeNode(RuntimeNode.DEFAULT_PORT);
		// Each line names a channel, an attribute and a value, the same three things set takes;
		// the level starts at 42.5 and the pump at 1.
		node_.load(new StringReader(ExampleProject.LEVEL + " 0 42.5\n" + ExampleProject.PUMP + " 0 1\n"));
		node_.start();
		application_ = (Application) EmulatedPhone.start();
		EmulatedPhone.waitFor(ScreenSplash.class);
		OpenProjectTest.open("example.dbb");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		node_.close();
	}

	static Panel main() throws Exception
	{
		ProjectInfo info = OpenProjectTest.info(application_);
		return (Panel) info.panels_.get(info.main_panel_key_);
	}

	/** The bound label showing the level, the second text label of the main panel. */
	static String levelText() throws Exception
	{
		return ((MwtLabel) EmulatedPhone.component(main(), LabelText.class, 1)).getText();
	}

	/** The bar chart's bar in a content area h high: it shows the level between 0 and 100. */
	static int barHeight(int h) throws Exception
	{
		Object bar = EmulatedPhone.component(main(), ChartBar.class, 0);
		// getBarHeight is called through reflection, with setAccessible so that access checks do
		// not stop it, and the content height is passed boxed as an Integer.
		java.lang.reflect.Method height = ChartBar.class.getDeclaredMethod("getBarHeight", new Class[] { int.class });
		height.setAccessible(true);
		return ((Integer) height.invoke(bar, new Object[] { new Integer(h) })).intValue();
	}

	public static void login(String user, String password) throws Exception
	{
		EmulatedPhone.press("Start");
		assertTrue(EmulatedPhone.current() instanceof LoginDialog);
		EmulatedPhone.type(0, user);
		EmulatedPhone.type(1, password);
		EmulatedPhone.press("OK");
	}

	static void waitForText(String text) throws Exception
	{
		// Polls up to 100 times at 50 ms, about five seconds, then asserts so that a timeout
		// reports the last text seen.
		for (int i = 0; i < 100 && !text.equals(levelText()); i++)
			Thread.sleep(50);
		assertEquals(text, levelText());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndLeavesTheProjectStopped() throws Exception
	{
		login("operator", "4321");
		assertTrue(EmulatedPhone.current() instanceof Alert);
		assertFalse(OpenProjectTest.info(application_).rtm_.isActive());
	}

	@Test
	public void loginStartsValuesArriveStopResetsAndStartWorksAgain() throws Exception
	{
		login("operator", "1234");
		assertTrue(OpenProjectTest.info(application_).rtm_.isActive());
		assertEquals("Stop", EmulatedPhone.labels());
		waitForText("42.5");
		assertEquals(42.5, main().getArgumentValue(0).getDouble(), 0);
		// A level of 42.5 in a 100-pixel area gives a 42-pixel bar.
		for (int i = 0; i < 100 && barHeight(100) != 42; i++)
			Thread.sleep(50);
		assertEquals(42, barHeight(100));

		node_.set(ExampleProject.LEVEL, 0, new OxpVariant(50.25));
		// 50.25 is shown with one decimal as 50.2.
		waitForText("50.2");

		EmulatedPhone.press("Stop");
		assertFalse(OpenProjectTest.info(application_).rtm_.isActive());
		assertEquals("0", levelText());
		assertEquals(0, barHeight(100));
		assertEquals("Exit,Open,Settings,Start", EmulatedPhone.labels());

		login("operator", "1234");
		waitForText("50.2");
		EmulatedPhone.press("Stop");
	}
}
