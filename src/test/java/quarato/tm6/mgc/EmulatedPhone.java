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
	/**
	 * The emulator keeps its settings and its file system (file:///c/, file:///e/) under the home
	 * folder, which the tests point at target/phone.
	 */
	public static final java.io.File HOME = new java.io.File("target/phone").getAbsoluteFile();

	/** A folder of the phone's file system, made on demand: root "c" is file:///c/. */
	public static java.io.File folder(String path)
	{
		java.io.File folder = new java.io.File(HOME, ".microemulator/filesystem/" + path);
		folder.mkdirs();
		return folder;
	}

	public static MIDlet start() throws Exception
	{
		System.setProperty("user.home", HOME.getPath());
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
	public static void press(String label) throws InterruptedException
	{
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
		{
			Command command = ((CommandUI) e.nextElement()).getCommand();
			if (command.getLabel().equals(label))
			{
				command(command, current());
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current() + " (" + labels() + ")");
	}

	/**
	 * Hands the command to the display's event thread, where the phone calls the command listener
	 * and runs what the program gives to callSerially, and waits until it and the screen change
	 * that it asks for have run. What the listener throws is thrown here.
	 */
	private static void command(final Command command, final Displayable screen) throws InterruptedException
	{
		final Throwable[] thrown = new Throwable[1];
		serially(new Runnable() {
			public void run()
			{
				try { display().commandAction(command, screen); }
				catch (Throwable e) { thrown[0] = e; }
			}
		}, 0);
		// The screen change was queued behind the command, and settle waits for it.
		settle();
		if (thrown[0] instanceof RuntimeException)
			throw (RuntimeException) thrown[0];
		if (thrown[0] != null)
			throw (Error) thrown[0];
	}

	/** Waits until the display has handled what was asked of it so far, a screen change too. */
	public static void settle() throws InterruptedException
	{
		serially(new Runnable() {
			public void run() {}
		}, 5000);
	}

	/**
	 * Runs the task on the display's event thread, after what was asked of it so far, and waits up
	 * to timeout milliseconds (0: no limit) until it has run.
	 */
	private static void serially(final Runnable task, long timeout) throws InterruptedException
	{
		final Object done = new Object();
		synchronized (done)
		{
			display().getDisplay().callSerially(new Runnable() {
				public void run()
				{
					task.run();
					synchronized (done) { done.notify(); }
				}
			});
			done.wait(timeout);
		}
	}

	/** Selects the entry of the current list with this text, as FIRE on it does. */
	public static void select(String entry) throws InterruptedException
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry))
			{
				list.setSelectedIndex(i, true);
				command(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no entry " + entry + " in " + entries());
	}

	/** The entries of the current list, comma separated. */
	public static String entries()
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		StringBuffer entries = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			entries.append(i == 0 ? "" : ",").append(list.getString(i));
		return entries.toString();
	}

	/** Types text into the item-th field of the current form. */
	public static void type(int item, String text)
	{
		((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) current()).get(item)).setString(text);
	}

	/** A component of a panel: the index-th of its class, in file order. */
	public static Object component(Object panel, Class type, int index) throws Exception
	{
		java.lang.reflect.Field root = panel.getClass().getDeclaredField("root_container_");
		root.setAccessible(true);
		java.lang.reflect.Field components = quarato.tm6.mgc.mwt.MwtContainer.class.getDeclaredField("components_");
		components.setAccessible(true);
		for (Enumeration e = ((java.util.Vector) components.get(root.get(panel))).elements(); e.hasMoreElements();)
		{
			Object component = e.nextElement();
			if (type.isInstance(component) && index-- == 0)
				return component;
		}
		throw new AssertionError("no " + type.getName());
	}

	/** Presses and releases the key of a game action (Canvas.RIGHT, Canvas.FIRE, ...) on the current canvas. */
	public static void key(int game_action) throws InterruptedException
	{
		int code = ((javax.microedition.lcdui.Canvas) current()).getKeyCode(game_action);
		display().keyPressed(code);
		display().keyReleased(code);
		settle();
	}

	/** Moves the focus to the right until the component has it. */
	public static void focus(Object component) throws InterruptedException
	{
		for (int i = 0; i < 40 && !((quarato.tm6.mgc.mwt.MwtComponent) component).isFocusOwner(); i++)
			key(javax.microedition.lcdui.Canvas.RIGHT);
		if (!((quarato.tm6.mgc.mwt.MwtComponent) component).isFocusOwner())
			throw new AssertionError("cannot focus " + component);
	}

	/** Waits up to ten seconds for the current screen to become an instance of the class. */
	public static Displayable waitFor(Class screen) throws InterruptedException
	{
		for (int i = 0; i < 200 && !screen.isInstance(current()); i++)
			Thread.sleep(50);
		return current();
	}
}
