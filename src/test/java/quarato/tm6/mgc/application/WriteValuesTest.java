package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.mwt.MwtButton;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.border.MwtBevelBorder;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.screen.panel.Panel;
import quarato.tm6.mgc.screen.panel.component.button.ButtonImage;
import quarato.tm6.mgc.screen.panel.component.button.ButtonText;
import quarato.tm6.mgc.screen.panel.component.input.InputText;
import quarato.tm6.mgc.screen.panel.component.label.LabelText;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.project.ExampleProject;

/**
 * Writing values and switching panels while the example runs against the runtime node stand-in.
 */
public class WriteValuesTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		RunProjectTest.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		RunProjectTest.stop();
	}

	static Panel main() throws Exception
	{
		return RunProjectTest.main();
	}

	static double nodeValue(int channel) throws Exception
	{
		for (int i = 0; i < 100 && RunProjectTest.node_.get(channel, 0) == null; i++)
			Thread.sleep(50);
		return RunProjectTest.node_.get(channel, 0).getDouble();
	}

	/** Waits until the panel's argument has read the value back from the node. */
	static void waitForArgument(int argument, double value) throws Exception
	{
		for (int i = 0; i < 100 && main().getArgumentValue(argument).getDouble() != value; i++)
			Thread.sleep(50);
		assertEquals(value, main().getArgumentValue(argument).getDouble(), 0);
	}

	static Object waitForOther(Object screen) throws Exception
	{
		for (int i = 0; i < 100 && EmulatedPhone.current() == screen; i++)
			Thread.sleep(50);
		return EmulatedPhone.current();
	}

	/**
	 * The button shows the bound value's state after the same update that brought the value, and
	 * looks pushed in (its inner bevel lowered) while toggled.
	 */
	static void waitForToggled(MwtButton button, boolean toggled) throws Exception
	{
		for (int i = 0; i < 100 && button.isToggled() != toggled; i++)
			Thread.sleep(50);
		assertEquals(Boolean.valueOf(toggled), Boolean.valueOf(button.isToggled()));
		MwtBevelBorder bevel = (MwtBevelBorder) ((MwtCompoundBorder) button.getBorder()).getInsideBorder();
		assertEquals(toggled ? MwtBevelBorder.LOWERED : MwtBevelBorder.RAISED, bevel.getBevelType());
	}

	static void press(MwtComponent button) throws Exception
	{
		EmulatedPhone.focus(button);
		EmulatedPhone.key(Canvas.FIRE);
	}

	@Test
	public void writingNeedsTheWriteRight() throws Exception
	{
		RunProjectTest.login("viewer", "view");
		assertFalse(((MwtComponent) EmulatedPhone.component(main(), InputText.class, 0)).isTraversable());
		assertFalse(((MwtComponent) EmulatedPhone.component(main(), ButtonText.class, 1)).isEnabled());
		assertFalse(((MwtComponent) EmulatedPhone.component(main(), ButtonImage.class, 0)).isEnabled());
		assertTrue(((MwtComponent) EmulatedPhone.component(main(), ButtonText.class, 2)).isEnabled());
		EmulatedPhone.press("Stop");
	}

	@Test
	public void inputButtonsAndGotoWriteAndSwitch() throws Exception
	{
		RunProjectTest.login("operator", "1234");

		// input field: FIRE, 42, OK reaches the node and comes back in the bound label
		InputText input = (InputText) EmulatedPhone.component(main(), InputText.class, 0);
		press(input);
		assertTrue(EmulatedPhone.waitFor(Form.class) instanceof Form);
		EmulatedPhone.type(0, "42");
		EmulatedPhone.press("OK");
		assertEquals(42.0, nodeValue(ExampleProject.SETPOINT), 0);
		waitForArgument(2, 42.0);
		MwtLabel setpoint = (MwtLabel) EmulatedPhone.component(main(), LabelText.class, 2);
		for (int i = 0; i < 100 && !"42.0".equals(setpoint.getText()); i++)
			Thread.sleep(50);
		assertEquals("42.0", setpoint.getText());

		// the direct button writes its constant, the toggle flips its bit on each press
		press((MwtComponent) EmulatedPhone.component(main(), ButtonText.class, 0));
		assertEquals(1.0, nodeValue(ExampleProject.MODE), 0);
		waitForArgument(3, 1.0);
		MwtButton toggle = (MwtButton) EmulatedPhone.component(main(), ButtonText.class, 1);
		press(toggle);
		waitForArgument(3, 3.0);
		assertEquals(3.0, nodeValue(ExampleProject.MODE), 0);
		waitForToggled(toggle, true);
		press(toggle);
		waitForArgument(3, 1.0);
		waitForToggled(toggle, false);

		// an image button shows its pressed image while held
		MwtButton image = (MwtButton) EmulatedPhone.component(main(), ButtonImage.class, 0);
		EmulatedPhone.focus(image);
		javax.microedition.lcdui.Image released = image.getImage();
		EmulatedPhone.display().keyPressed(main().getKeyCode(Canvas.FIRE));
		EmulatedPhone.settle();
		assertTrue(image.getImage() != released);
		EmulatedPhone.display().keyReleased(main().getKeyCode(Canvas.FIRE));
		EmulatedPhone.settle();
		assertSame(released, image.getImage());
		waitForArgument(3, 0.0);

		// the GE image button writes 1 to the pump, pushed in while the pump is at least 1
		MwtButton pump = (MwtButton) EmulatedPhone.component(main(), ButtonImage.class, 3);
		waitForToggled(pump, true);
		RunProjectTest.node_.set(ExampleProject.PUMP, 0, new OxpVariant(0));
		waitForToggled(pump, false);
		press(pump);
		for (int i = 0; i < 100 && nodeValue(ExampleProject.PUMP) != 1.0; i++)
			Thread.sleep(50);
		assertEquals(1.0, nodeValue(ExampleProject.PUMP), 0);
		waitForToggled(pump, true);

		// GOTO shows the other panel, and its own GOTO comes back
		Panel main = main();
		press((MwtComponent) EmulatedPhone.component(main, ButtonText.class, 2));
		Panel details = (Panel) OpenProjectTest.info(RunProjectTest.application_).panels_.get(new Integer(ExampleProject.PANEL_DETAILS));
		assertSame(details, EmulatedPhone.waitFor(Panel.class) == main ? waitForOther(main) : EmulatedPhone.current());
		press((MwtComponent) EmulatedPhone.component(details, ButtonText.class, 0));
		assertSame(main, waitForOther(details));
		EmulatedPhone.press("Stop");
	}
}
