/*
 * Implements a user manager that never asks for a login, accepts any credentials, ignores logout
 * and reports user rights as -1.
 */
package quarato.tm6.mgc.application;

import quarato.tm6.mgc.application.interfaces.UserManager;

public class AnonymousUserManager implements UserManager {

	public boolean isLoginRequired()
	{
		return false;
	}

	public boolean login(String login, String password)
	{
		return true;
	}

	public void logout()
	{
	}

	public int getUserRights()
	{
		return -1;
	}
}
