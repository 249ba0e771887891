/*
 * Starts the MIDlet in the headless emulator and checks that the splash screen appears with its
 * title and exactly these three commands, joined in sorted order.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.screen.service.ScreenSplash;

import org.junit.Test;

public class ApplicationStartTest
{
	@Test
	public void startShowsSplashWithItsCommands() throws Exception
	{
		assertTrue(EmulatedPhone.start() instanceof Application);
		assertTrue(EmulatedPhone.waitFor(ScreenSplash.class) instanceof ScreenSplash);
		assertEquals("Mobile Console", EmulatedPhone.current().getTitle());
		assertEquals("Exit,Open,Settings", EmulatedPhone.labels());
	}
}
