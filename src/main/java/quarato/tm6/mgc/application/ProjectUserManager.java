/*
 * Checks a login and password against the project's local user channels and keeps the matched
 * user's rights until logout. login walks the RTM channel table, takes non-remote user channels,
 * compares the login exactly and then the password, and stores that channel's rights. Rights stay
 * 0 before any successful login and after logout.
 */
package quarato.tm6.mgc.application;

import quarato.tm6.mgc.application.interfaces.UserManager;
import quarato.tm6.mgc.rtm.RTM;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.channel.ChannelUser;

import java.util.Enumeration;

public class ProjectUserManager implements UserManager
{
	private RTM rtm_;
	private int user_rights_;
	
	public ProjectUserManager(RTM rtm)
	{
		rtm_ = rtm; user_rights_ = 0;
	}
	
	public boolean isLoginRequired()
	{
		return true;
	}
	
	public boolean login(String login, String password)
	{
		// A missing RTM or a null or empty login fails at once, before any channel is checked.
		if (rtm_ != null && login != null && login.length() > 0){
			Enumeration keys = rtm_.getChannelTable().keys();
			while (keys.hasMoreElements()){
				Integer key = (Integer)keys.nextElement();
				ChannelBase channel = (ChannelBase)rtm_.getChannelTable().get(key);
				if (channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_USER && !channel.isRemote()){
					ChannelUser user = (ChannelUser)channel;
					// A login match with the wrong password does not end the search, so a later
					// channel with the same login can still succeed.
					if (user.login_.compareTo(login) == 0) {
						// this user channel represents our login
						if (user.password_ == null || user.password_.length() == 0) {
							// user channel holds no password; accept only an empty/null password
							if (password == null || password.length() == 0) {
								user_rights_ = user.rights_;
								return true;
							}
						}else{
							// user channel holds password, so we will check password against it
							if (password != null && password.length() != 0) {
								if (user.password_.compareTo(password) == 0){
									user_rights_ = user.rights_;
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	public void logout()
	{
		// Resets to the same value the constructor sets, so getUserRights reports 0 until the next
		// successful login.
		user_rights_ = 0;
	}
	
	public int getUserRights()
	{
		return user_rights_;
	}
}
