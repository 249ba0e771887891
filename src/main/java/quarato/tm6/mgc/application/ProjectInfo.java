/*
 * Holds the state of one loaded project, shared between Application and the project loader. It
 * carries the runtime, the user manager, the resources, the display and switcher, and a panel
 * table keyed by Integer id, together with the main and active keys.
 */
package quarato.tm6.mgc.application;

import quarato.tm6.mgc.application.interfaces.PanelSwitcher;
import quarato.tm6.mgc.application.interfaces.ResourceLibrary;
import quarato.tm6.mgc.application.interfaces.UserManager;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.rtm.RTM;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

public class ProjectInfo
{
	public RTM rtm_;
	public UserManager user_manager_;
	public ResourceLibrary resource_library_;
	public ResourceManager resource_manager_;
	public Display display_;
	public PanelSwitcher panel_switcher_;
	public Hashtable panels_;
    public Integer main_panel_key_;  
	public Integer active_panel_key_;
}
