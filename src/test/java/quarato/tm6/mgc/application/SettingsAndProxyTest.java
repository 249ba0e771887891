/*
 * Exercises the Settings dialog pages and runs the example project through a SOCKS5 proxy. The
 * class setup writes a second project, localhost.dbb, that names the node by host name, then
 * reuses RunProjectTest's setup. Each test edits fields by index and leaves the page with Back. It
 * then confirms with OK or drops the changes with Cancel, and checks the result through a fresh
 * Settings that reads the stored record.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.screen.panel.component.label.LabelDateTime;
import quarato.tm6.mgc.screen.service.ScreenSplash;
import quarato.tm6.mgc.screen.service.SettingsDialog;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.project.ExampleProject;

/**
 * The settings dialog, and runs through the SOCKS5 proxy (dante, as .ci/run starts it on
 * 127.0.0.1:1080) against the runtime node stand-in.
 */
public class SettingsAndProxyTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		OpenProjectTest.write("localhost.dbb", ExampleProject.build("localhost", ExampleProject.VERSION_6021, true));
		RunProjectTest.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		RunProjectTest.stop();
	}

	/**
	 * Returns the page's form so that callers can read the fields the dialog filled in.
	 */
	static Form openSettings(String page) throws Exception
	{
		EmulatedPhone.press("Settings");
		assertTrue(EmulatedPhone.current() instanceof SettingsDialog);
		EmulatedPhone.select(page);
		return (Form) EmulatedPhone.waitFor(Form.class);
	}

	@Test
	public void connectionsAreKeptOnOkDroppedOnCancelAndABadPortIsRefused() throws Exception
	{
		openSettings("Connections");
		EmulatedPhone.type(1, "127.0.0.1");
		EmulatedPhone.type(2, "1081");
		// Back leaves the page, and OK on the dialog stores what was typed.
		EmulatedPhone.press("Back");
		EmulatedPhone.press("OK");

		Form form = openSettings("Connections");
		assertEquals("127.0.0.1", ((TextField) form.get(1)).getString());
		assertEquals("1081", ((TextField) form.get(2)).getString());
		EmulatedPhone.type(2, "99999");
		EmulatedPhone.press("Back");
		EmulatedPhone.press("OK");
		// 99999 is outside the port range and is refused, so the stored port stays 1081.
		assertEquals(1081, new Settings().getNetworkProxyPort());

		openSettings("Connections");
		EmulatedPhone.type(1, "proxy.invalid");
		EmulatedPhone.press("Back");
		EmulatedPhone.press("Cancel");
		// Cancel discards the typed name, so the address saved before remains.
		assertEquals("127.0.0.1", new Settings().getNetworkProxyAddress());
	}

	@Test
	public void dateFormFindsTheFieldsOfTheSavedFormat() throws Exception
	{
		Settings settings = new Settings();
		settings.setDateFormat("yyyy-MM-dd");
		settings.setTime24h(false);
		settings.save();
		Form form = openSettings("Date and time");
		// With yyyy-MM-dd saved, the separator field shows the dash and the three order choices
		// find year, month and day.
		assertEquals("-", ((TextField) form.get(2)).getString());
		assertEquals("Year (yyyy)", selected(form, 4));
		assertEquals("Month (MM)", selected(form, 5));
		assertEquals("Day (dd)", selected(form, 6));
		assertEquals("12-hour", selected(form, 7));
		((ChoiceGroup) form.get(6)).setSelectedIndex(0, true);
		EmulatedPhone.press("Back");
		EmulatedPhone.press("OK");
		assertEquals("yyyy-MM-d", new Settings().getDateFormat());
	}

	private static String selected(Form form, int item)
	{
		ChoiceGroup choice = (ChoiceGroup) form.get(item);
		return choice.getString(choice.getSelectedIndex());
	}

	@Test
	public void valuesArriveThroughTheProxyByAddressAndByName() throws Exception
	{
		Settings settings = new Settings();
		settings.setNetworkProxyAddress("127.0.0.1");
		settings.setNetworkProxyPort(1080);
		settings.setDateFormat("yyyy-MM-dd");
		settings.setTime24h(false);
		settings.save();
		// Gives the clock channel a value so that the date-and-time label has something to format.
		RunProjectTest.node_.set(ExampleProject.CLOCK, 0, new OxpVariant(1796000000.0));

		OpenProjectTest.open("example.dbb");
		RunProjectTest.login("operator", "1234");
		RunProjectTest.waitForText("42.5");
		MwtLabel label = (MwtLabel) EmulatedPhone.component(RunProjectTest.main(), LabelDateTime.class, 0);
		for (int i = 0; i < 100 && label.getText() == null; i++)
			Thread.sleep(50);
		String date = label.getText();
		// With time24h off, the time ends in AM or PM and the hour may have one digit.
		assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}:\\d{2} [AP]M"));
		EmulatedPhone.press("Stop");

		// The second run reaches the node by host name rather than by address.
		OpenProjectTest.open("localhost.dbb");
		RunProjectTest.login("operator", "1234");
		RunProjectTest.waitForText("42.5");
		EmulatedPhone.press("Stop");
		assertFalse(OpenProjectTest.info(RunProjectTest.application_).rtm_.isActive());
	}
}
