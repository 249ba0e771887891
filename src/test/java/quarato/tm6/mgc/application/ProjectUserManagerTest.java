/*
 * Checks ProjectUserManager against the user table of the example project. An RTM is initialised
 * from the project's bytes, and only a known user with the exact password logs in. Failed attempts
 * leave the rights at zero, and logout clears the rights that a login set.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.rtm.RTM;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import stubs.project.ExampleProject;

public class ProjectUserManagerTest
{
	@Test
	public void loginNeedsAKnownUserAndTheExactPassword() throws Exception
	{
		RTM rtm = new RTM(new ResourceManager());
		rtm.init(new ProjectInputStream(new ByteArrayInputStream(ExampleProject.build("127.0.0.1", ExampleProject.VERSION_6021, true))));
		ProjectUserManager users = new ProjectUserManager(rtm);

		assertFalse(users.login("operator", ""));
		assertFalse(users.login("operator", null));
		assertFalse(users.login("operator", "4321"));
		assertFalse(users.login("nobody", "1234"));
		assertEquals(0, users.getUserRights());

		assertTrue(users.login("operator", "1234"));
		// These are the operator's rights as the example project defines them.
		assertEquals(0x000F0000, users.getUserRights());
		users.logout();
		assertEquals(0, users.getUserRights());
	}
}
