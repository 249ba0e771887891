package quarato.tm6.mgc;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator as the README's start command does, without a window, and
 * works its screens as a user would: reads the current screen and its commands, and picks a
 * command by its label.
 */
public class EmulatedPhone
{
	public static MIDlet start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
			"quarato.tm6.mgc.application.Application"});
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current()
	{
		return display().getCurrent();
	}

	/** The labels of the current screen's commands, sorted. */
	public static String labels()
	{
		java.util.TreeSet labels = new java.util.TreeSet();
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
			labels.add(((CommandUI) e.nextElement()).getCommand().getLabel());
		return String.join(",", labels);
	}

	/** Picks the current screen's command with this label, as the phone's soft keys do. */
	public static void press(String label)
	{
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
		{
			Command command = ((CommandUI) e.nextElement()).getCommand();
			if (command.getLabel().equals(label))
			{
				display().commandAction(command, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current() + " (" + labels() + ")");
	}

	/** Waits up to ten seconds for the current screen to become an instance of the class. */
	public static Displayable waitFor(Class screen) throws InterruptedException
	{
		for (int i = 0; i < 200 && !screen.isInstance(current()); i++)
			Thread.sleep(50);
		return current();
	}
}
