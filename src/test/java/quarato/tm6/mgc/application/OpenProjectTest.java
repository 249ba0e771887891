/*
 * Opens projects through the phone's file dialog and checks the outcome: a good project becomes
 * panels keyed by channel id, while an old version or a project without panels ends in the loading
 * log. BeforeClass empties c/projects, writes three projects built by ExampleProject and starts
 * the MIDlet once. All tests share that one application and whatever screen it was left on.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.screen.panel.Panel;
import quarato.tm6.mgc.screen.service.OpenFileDialog;
import quarato.tm6.mgc.screen.service.ScreenLoadProject;
import quarato.tm6.mgc.screen.service.ScreenSplash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.project.ExampleProject;

public class OpenProjectTest
{
	private static Application application_;

	@BeforeClass
	public static void start() throws Exception
	{
		// Removes files left by an earlier run, so the dialog lists only the three written below.
		File[] left = EmulatedPhone.folder("c/projects").listFiles();
		for (int i = 0; i < left.length; i++)
			left[i].delete();
		write("example.dbb", ExampleProject.build("127.0.0.1", ExampleProject.VERSION_6021, true));
		// The same project at version 6000, then a version-6021 one built with false, which is the
		// one that ends in "No panel loaded".
		write("old.dbb", ExampleProject.build("127.0.0.1", (short) 6000, true));
		write("empty.dbb", ExampleProject.build("127.0.0.1", ExampleProject.VERSION_6021, false));
		application_ = (Application) EmulatedPhone.start();
		EmulatedPhone.waitFor(ScreenSplash.class);
	}

	static void write(String name, byte[] project) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(EmulatedPhone.folder("c/projects"), name));
		out.write(project);
		out.close();
	}

	static ProjectInfo info(Application application) throws Exception
	{
		// Reads the private info_ by reflection; after a failed load it is expected to be null.
		java.lang.reflect.Field info = Application.class.getDeclaredField("info_");
		info.setAccessible(true);
		return (ProjectInfo) info.get(application);
	}

	/** Open, then c, projects and the file: the loading log, or the main panel on success. */
	static void open(String name) throws Exception
	{
		EmulatedPhone.press("Open");
		EmulatedPhone.select("c");
		EmulatedPhone.select("projects");
		EmulatedPhone.select(name);
		// Polls up to 10 s until either a Panel shows or the current screen's only command is OK,
		// as on the loading log.
		for (int i = 0; i < 200 && !(EmulatedPhone.current() instanceof Panel) && !EmulatedPhone.labels().equals("OK"); i++)
			Thread.sleep(50);
	}

	@Test
	public void fileDialogBrowsesGoesUpAndCancels() throws Exception
	{
		EmulatedPhone.press("Open");
		assertTrue(String.valueOf(EmulatedPhone.current()), EmulatedPhone.current() instanceof OpenFileDialog);
		EmulatedPhone.select("c");
		assertEquals("..,projects", EmulatedPhone.entries());
		EmulatedPhone.select("projects");
		// Sorted because the listing order is not fixed; ".." comes first since '.' sorts before
		// letters.
		assertEquals("..,empty.dbb,example.dbb,old.dbb", sorted(EmulatedPhone.entries()));
		EmulatedPhone.select("..");
		assertEquals("..,projects", EmulatedPhone.entries());
		EmulatedPhone.select("..");
		// Two levels up is the list of roots.
		assertTrue(EmulatedPhone.entries().startsWith("c"));
		EmulatedPhone.press("Cancel");
		assertTrue(EmulatedPhone.current() instanceof ScreenSplash);
	}

	@Test
	public void exampleLoadsIntoPanelsKeyedByChannelWithTheForceActiveMain() throws Exception
	{
		open("example.dbb");
		ProjectInfo info = info(application_);
		assertTrue(EmulatedPhone.current() instanceof Panel);
		// One Panel per channel; the main panel is the one shown.
		assertEquals(2, info.panels_.size());
		assertTrue(info.panels_.get(new Integer(ExampleProject.PANEL_DETAILS)) instanceof Panel);
		assertEquals(new Integer(ExampleProject.PANEL_MAIN), info.main_panel_key_);
		assertSame(info.panels_.get(info.main_panel_key_), EmulatedPhone.current());
		assertTrue(info.user_manager_ instanceof ProjectUserManager);
		assertEquals("Exit,Open,Settings,Start", EmulatedPhone.labels());
	}

	@Test
	public void unsupportedVersionAndNoPanelEndInTheErrorLog() throws Exception
	{
		open("old.dbb");
		assertTrue(EmulatedPhone.current() instanceof ScreenLoadProject);
		// The log is a list, so its entries hold the error text.
		assertTrue(EmulatedPhone.entries().indexOf("Invalid version number: 6000") >= 0);
		EmulatedPhone.press("OK");
		assertTrue(EmulatedPhone.current() instanceof ScreenSplash);
		assertNull(info(application_));

		open("empty.dbb");
		assertTrue(EmulatedPhone.entries().endsWith("No panel loaded"));
		EmulatedPhone.press("OK");
		assertTrue(EmulatedPhone.current() instanceof ScreenSplash);
	}

	private static String sorted(String entries)
	{
		// Arrays.asList is backed by the array, so sorting in place works.
		java.util.List list = java.util.Arrays.asList(entries.split(","));
		java.util.Collections.sort(list);
		return String.join(",", list);
	}
}
