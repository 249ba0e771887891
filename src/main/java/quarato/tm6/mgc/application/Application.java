/*
 * Runs the MIDlet as a state machine over service screens and one loaded project. init builds the
 * commands and the splash screen. commandAction routes each command, by identity and by state_, to
 * an on* handler that changes the current screen and sets the next state. A ProjectLoader fills a
 * fresh ProjectInfo; when the OK command then arrives in STATE_PROJECT_OPEN, the panels are wired
 * up. Starting runs each panel and the RTM, whose callbacks rtmStatusChanged and rtmUpdateData,
 * like switchPanel, take lock_ before touching the panel table.
 */
package quarato.tm6.mgc.application;

import quarato.tm6.mgc.application.interfaces.PanelSwitcher;
import quarato.tm6.mgc.application.interfaces.RtmListener;
import quarato.tm6.mgc.application.resources.GlobalResourceLibrary;
import quarato.tm6.mgc.application.resources.ResourceException;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.screen.panel.Panel;
import quarato.tm6.mgc.screen.service.LoginDialog;
import quarato.tm6.mgc.screen.service.OpenFileDialog;
import quarato.tm6.mgc.screen.service.ScreenLoadProject;
import quarato.tm6.mgc.screen.service.ScreenSplash;
import quarato.tm6.mgc.screen.service.SettingsDialog;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet implements CommandListener, RtmListener, PanelSwitcher
{
	/**
	 * The value of state_ decides which handler an OK or Cancel command reaches; STATE_FINI means
	 * the UI has not been built.
	 */
	private static final int STATE_INIT                = 0;
	private static final int STATE_PROJECT_CHOOSE      = 1;
	private static final int STATE_PROJECT_OPEN        = 2;
	private static final int STATE_PROJECT_OPEN_LOG    = 3;
	private static final int STATE_PROJECT_STOP        = 4;
	private static final int STATE_PROJECT_LOGIN       = 5;
	private static final int STATE_PROJECT_RUN         = 6;
	private static final int STATE_SETTINGS            = 7;
	private static final int STATE_FINI                = 8;

	/**
	 * These are indexes into service_commands_; SERVICE_CMD_NUMBER sizes that array, so it must
	 * stay one above the highest index.
	 */
	private static final int SERVICE_CMD_EXIT          = 0;
	private static final int SERVICE_CMD_OK            = 1;
	private static final int SERVICE_CMD_CANCEL        = 2;
	private static final int SERVICE_CMD_OPEN          = 3;
	private static final int SERVICE_CMD_START         = 4;
	private static final int SERVICE_CMD_STOP          = 5;
	private static final int SERVICE_CMD_SETTINGS      = 6;

	private static final int SERVICE_CMD_NUMBER        = 7;

	/**
	 * These are indexes into service_screens_; SERVICE_SCREEN_NUMBER sizes the array, so it must
	 * stay one above the highest index.
	 */
	private static final int SERVICE_SCREEN_SPLASH     = 0;
	private static final int SERVICE_SCREEN_OPEN       = 1;
	private static final int SERVICE_SCREEN_LOADING    = 2;
	private static final int SERVICE_SCREEN_LOGIN      = 3;
	private static final int SERVICE_SCREEN_SETTINGS   = 4;

	private static final int SERVICE_SCREEN_NUMBER     = 5;

	/**
	 * Starting at STATE_FINI makes the first startApp call run init; a resume after pauseApp finds
	 * another state and does not rebuild.
	 */
	private	int state_ = STATE_FINI;

	private ResourceManager resource_manager_;

	/**
	 * commandAction tells commands apart by reference, so screens must be given these same
	 * instances.
	 */
	private Command[] service_commands_;
	private Displayable[] service_screens_;

	/**
	 * Holds the last RTM status, or null; switchPanel moves it onto whichever panel becomes
	 * current.
	 */
	private Ticker rtm_status_ticker_;
	private ProjectLoader project_loader_;
	/**
	 * Exists only between init and fini; the RTM callbacks and switchPanel synchronise on it.
	 */
	private Object lock_;
	/**
	 * Null while no project is loaded; it is replaced on each open and cleared in onProjectClose.
	 */
	private ProjectInfo info_;
	
	protected void startApp() throws MIDletStateChangeException
	{
		if (state_ == STATE_FINI)
			init();
	}

	protected void pauseApp() { }

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		fini();
	}              
	
	/**
	 * The status only has an effect while running. A null or empty status removes the ticker, and
	 * any other text replaces it. Only the active panel is updated here; switchPanel hands the
	 * ticker to other panels when they become current.
	 */
	public synchronized void rtmStatusChanged(String status)
	{
		synchronized (lock_)
		{
			if (state_ == STATE_PROJECT_RUN)
			{
				if (status != null && status.length() != 0)
					rtm_status_ticker_ = new Ticker(status);
				else
					rtm_status_ticker_ = null;

				if (info_ != null && info_.panels_ != null && info_.active_panel_key_ != null)
				{
					Panel panel = (Panel) info_.panels_.get(info_.active_panel_key_);

					if (panel != null)
						panel.setTicker(rtm_status_ticker_);  
				}
			}
		}
	}   
	
    /**
     * Every panel refreshes, not just the visible one, so that a panel shows current data when it
     * is switched to.
     */
    public void rtmUpdateData()
    {
        synchronized(lock_) {
            if(state_ == STATE_PROJECT_RUN) {
                if(info_ != null && info_.panels_ != null) {
                    Enumeration panel_enum = info_.panels_.elements();
                    
                    while(panel_enum.hasMoreElements()) {
                        ((Panel)panel_enum.nextElement()).updateData();
                    }       
                }
            }
        }
    }	

	/**
	 * An unknown id, or the id of the panel already active, changes nothing. Otherwise the ticker
	 * moves from the old panel to the new one, so only the current panel shows it. For example,
	 * switchPanel(3) looks up Integer 3 and then stores that key as active_panel_key_.
	 */
	public void switchPanel(int panel_id)
	{
		synchronized (lock_)
		{
			if (info_ != null && info_.panels_ != null)
			{
				Panel c_panel = getActivePanel();
				Panel n_panel = (Panel) info_.panels_.get(new Integer(panel_id));

				if (n_panel != null)
				{
					if (n_panel != c_panel)
					{
						if (c_panel != null)
							c_panel.setTicker(null);

						Display.getDisplay(this).setCurrent(n_panel);

						n_panel.setTicker(rtm_status_ticker_);

						info_.active_panel_key_ = new Integer(panel_id);
					}
				}
			}
		}
	}

	/**
	 * OK and Cancel mean different things in each state and are ignored in any state not listed.
	 * Open, Start, Stop, Settings and Exit act whatever the state.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == service_commands_[SERVICE_CMD_EXIT])   
			onExit();                                        
		else if (command == service_commands_[SERVICE_CMD_OK])
		{
			if (state_ == STATE_PROJECT_CHOOSE)
				onProjectOpen();
			else if (state_ == STATE_PROJECT_OPEN)
				onProjectOpened();
			else if (state_ == STATE_PROJECT_OPEN_LOG)
				onProjectOpenLog();
			else if (state_ == STATE_PROJECT_LOGIN)
				onProjectLoginOk();
			else if (state_ == STATE_SETTINGS)
				onSettingsOk();
		}
		else if (command == service_commands_[SERVICE_CMD_CANCEL])
		{
			if (state_ == STATE_PROJECT_CHOOSE)
				onProjectChooseCancel();
			else if (state_ == STATE_PROJECT_LOGIN)
				onProjectLoginCancel();
			else if (state_ == STATE_SETTINGS)
				onSettingsCancel();
		}
		else if (command == service_commands_[SERVICE_CMD_OPEN])
			onProjectChoose();
		else if (command == service_commands_[SERVICE_CMD_START])   
			onProjectLogin();
		else if (command == service_commands_[SERVICE_CMD_STOP])   
			onProjectStop();
		else if (command == service_commands_[SERVICE_CMD_SETTINGS])
			onSettings();
	}
	
	/**
	 * Resource failures and running out of memory both become MIDletStateChangeException. In those
	 * cases state_ stays STATE_FINI.
	 */
	private void init() throws MIDletStateChangeException
	{
		try
		{
			lock_ = new Object();

			resource_manager_ = new ResourceManager();

			service_commands_ = new Command[SERVICE_CMD_NUMBER];

			// Labels come from resource ids. Under MIDP, type and priority decide where each
			// command appears in the device menu; a lower priority value ranks higher.
			service_commands_[SERVICE_CMD_EXIT]     = new Command(resource_manager_.getString(1100),     Command.EXIT,     1);
			service_commands_[SERVICE_CMD_OK]       = new Command(resource_manager_.getString(1101),     Command.OK,       1);
			service_commands_[SERVICE_CMD_CANCEL]   = new Command(resource_manager_.getString(1102),     Command.CANCEL,   1);
			service_commands_[SERVICE_CMD_OPEN]     = new Command(resource_manager_.getString(1110),     Command.SCREEN,   2);
			service_commands_[SERVICE_CMD_START]    = new Command(resource_manager_.getString(1111),     Command.SCREEN,   2);
			service_commands_[SERVICE_CMD_STOP]     = new Command(resource_manager_.getString(1112),     Command.EXIT,     1);
			service_commands_[SERVICE_CMD_SETTINGS] = new Command(resource_manager_.getString(1113),     Command.SCREEN,   2);
			
			service_screens_ = new Displayable[SERVICE_SCREEN_NUMBER];

			service_screens_[SERVICE_SCREEN_SPLASH]   = new ScreenSplash(resource_manager_);        

			service_screens_[SERVICE_SCREEN_SPLASH].setCommandListener(this);
			// The splash screen offers Open, Settings and Exit; this is the idle menu of the
			// application before any project is loaded.
			service_screens_[SERVICE_SCREEN_SPLASH].addCommand(service_commands_[SERVICE_CMD_OPEN]    );  
			service_screens_[SERVICE_SCREEN_SPLASH].addCommand(service_commands_[SERVICE_CMD_SETTINGS] );
			service_screens_[SERVICE_SCREEN_SPLASH].addCommand(service_commands_[SERVICE_CMD_EXIT]    );
		              	
			Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_SPLASH]);
			
			// state_ is set only after the splash screen is current, so a failure above leaves
			// state_ at STATE_FINI.
			state_ = STATE_INIT;
		}
		catch(ResourceException rex)
		{
			throw new MIDletStateChangeException();
		}
		catch(OutOfMemoryError ome)
		{
			throw new MIDletStateChangeException();
		}
	}

	/**
	 * A load still in progress is aborted, and a running project is stopped first. onProjectClose
	 * then runs in every state.
	 */
	private void fini()
	{                  
		switch (state_)
		{
			case STATE_PROJECT_OPEN:
			{
				if (project_loader_ != null)
				{
					project_loader_.abort();
					project_loader_ = null;
				}
				break;
			}
			case STATE_PROJECT_RUN: 
			{
				onProjectStop();
			}
		}
		
		onProjectClose();

		// This must come after onProjectClose, which reads the splash screen from
		// service_screens_.
		service_screens_ = null;
		service_commands_ = null;

		resource_manager_ = null;

		lock_ = null;

		Display.getDisplay(this).setCurrent(null);

		state_ = STATE_FINI;
	}

	/**
	 * destroyApp(false) runs fini, and notifyDestroyed then tells the platform the MIDlet has
	 * ended. The catch exists only because destroyApp declares the exception.
	 */
	private void onExit()
	{
		try
		{
			destroyApp(false);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException mscex) {} // Should not get thrown
	}

	/**
	 * A fresh dialog is built on each call. Because OK is its select command, picking a file
	 * arrives as OK in STATE_PROJECT_CHOOSE. Any loaded project stays loaded until a file is
	 * picked.
	 */
	private void onProjectChoose()
	{                                
		String title = resource_manager_.getStringSafe(1200);    

		service_screens_[SERVICE_SCREEN_OPEN] = new OpenFileDialog(title, resource_manager_, Display.getDisplay(this));
		service_screens_[SERVICE_SCREEN_OPEN].setCommandListener(this);       
		service_screens_[SERVICE_SCREEN_OPEN].addCommand(service_commands_[SERVICE_CMD_CANCEL]);

		((OpenFileDialog) service_screens_[SERVICE_SCREEN_OPEN]).setSelectCommand(service_commands_[SERVICE_CMD_OK]);

		Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_OPEN]);

		state_ = STATE_PROJECT_CHOOSE;
	}

	private void onProjectOpen()
	{                            
		// The chosen name is read before anything is closed, because the dialog reference is
		// dropped further down.
		String project_fname = ((OpenFileDialog) service_screens_[SERVICE_SCREEN_OPEN]).getProjectName();  

		// Finalises the previous project's panels and shows the splash screen; the loading screen
		// replaces it on the next lines.
		onProjectClose();
		
		service_screens_[SERVICE_SCREEN_LOADING] = new ScreenLoadProject(project_fname, resource_manager_, Display.getDisplay(this));

		Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_LOADING]);

		service_screens_[SERVICE_SCREEN_OPEN] = null; // не удаляем в onProjectClose потому что он вызывается как из STATE_PROJECT_CHOOSE так и из STATE_PROJECT_RUN

		// A fresh ProjectInfo carries the shared resource manager, display and panel switcher into
		// the loader. onProjectOpened later reads rtm_, panels_ and main_panel_key_ from it.
		info_ = new ProjectInfo();

		info_.resource_manager_ = resource_manager_;
		info_.resource_library_ = new GlobalResourceLibrary(resource_manager_);
		info_.display_          = Display.getDisplay(this);
		info_.panel_switcher_   = this;                                          

		// The loader receives this object and the OK command. project_loader_ is kept so that fini
		// can abort a load that is still running.
		project_loader_ = new ProjectLoader(info_, (ScreenLoadProject) service_screens_[SERVICE_SCREEN_LOADING], project_fname, this, service_commands_[SERVICE_CMD_OK]);

		state_ = STATE_PROJECT_OPEN;
	}

	/**
	 * A load succeeds when rtm_ is set and the loading screen reported no error or warning. On
	 * success, the main panel gets the idle commands, every panel reports to this listener, and
	 * the state becomes STATE_PROJECT_STOP. Otherwise the loading screen stays up with an OK
	 * command so its log can be read.
	 */
	private void onProjectOpened()
	{
		project_loader_ = null;

	 // если успешно загрузили проект и ошибок/предупреждений во время загрузки не было...
		if (info_.rtm_ != null && !((ScreenLoadProject) service_screens_[SERVICE_SCREEN_LOADING]).error_or_warning_present_)
		{
			service_screens_[SERVICE_SCREEN_LOADING] = null;

			// main_panel_key_ must name an entry in panels_; otherwise panel is null on the next
			// line.
			Panel panel = (Panel) info_.panels_.get(info_.main_panel_key_);

			panel.addCommand(service_commands_[SERVICE_CMD_START]);
	        panel.addCommand(service_commands_[SERVICE_CMD_OPEN] );
	        panel.addCommand(service_commands_[SERVICE_CMD_SETTINGS] );
			panel.addCommand(service_commands_[SERVICE_CMD_EXIT] );

			Enumeration panel_enum = info_.panels_.elements();
			
			while (panel_enum.hasMoreElements())
				((Panel) panel_enum.nextElement()).setCommandListener(this);		            

			Display.getDisplay(this).setCurrent(panel);

			// Setting the active key here lets getActivePanel, Cancel handlers and
			// rtmStatusChanged find the panel now on screen.
			info_.active_panel_key_ = info_.main_panel_key_;

			state_ = STATE_PROJECT_STOP;                     
		}
		else // если проект загрузился с ошибками/предупреждениями
		{
			service_screens_[SERVICE_SCREEN_LOADING].setCommandListener(this);
	        service_screens_[SERVICE_SCREEN_LOADING].addCommand(service_commands_[SERVICE_CMD_OK]);

			state_ = STATE_PROJECT_OPEN_LOG;
		}
	}            

	/**
	 * Clearing the flag lets a second pass through onProjectOpened take the success branch. A
	 * project that loaded with only warnings but has an RTM therefore still opens; without an RTM
	 * the project is closed and the splash screen returns.
	 */
	private void onProjectOpenLog()
	{
		((ScreenLoadProject) service_screens_[SERVICE_SCREEN_LOADING]).error_or_warning_present_ = false;

		if (info_.rtm_ == null)
			onProjectClose();
		else
			onProjectOpened();
	}

	/**
	 * With a project loaded, its active panel is shown again; otherwise the splash screen returns
	 * and state_ goes back to STATE_INIT.
	 */
	private void onProjectChooseCancel()
	{
		service_screens_[SERVICE_SCREEN_OPEN] = null;

		if (getActivePanel() != null)
		{
			Panel active_panel = getActivePanel();
			info_.display_.setCurrent(active_panel);
		}
		else
		{
			Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_SPLASH]);

			state_ = STATE_INIT;
		 }
	}
	
	
	private void onSettings()
	{
		// A new Settings object is given to the dialog on each call; OK saves it, and Cancel
		// discards it.
		Settings settings = new Settings();

		service_screens_[SERVICE_SCREEN_SETTINGS] = new SettingsDialog(settings, resource_manager_, Display.getDisplay(this));
		service_screens_[SERVICE_SCREEN_SETTINGS].setCommandListener(this);       
		service_screens_[SERVICE_SCREEN_SETTINGS].addCommand(service_commands_[SERVICE_CMD_OK]    );
		service_screens_[SERVICE_SCREEN_SETTINGS].addCommand(service_commands_[SERVICE_CMD_CANCEL]);

		Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_SETTINGS]);

		state_ = STATE_SETTINGS;
	}

	private void onSettingsOk()
	{
		Settings settings = ((SettingsDialog) service_screens_[SERVICE_SCREEN_SETTINGS]).getSettings();

		settings.save();                                                 

		// Saving is followed by the same exit path as Cancel.
		onSettingsCancel();
	}

	private void onSettingsCancel()
	{
		service_screens_[SERVICE_SCREEN_SETTINGS] = null;

		if (getActivePanel() != null)
		{
			Panel active_panel = getActivePanel();
			info_.display_.setCurrent(active_panel);
		}
		else
		{
			Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_SPLASH]);

			state_ = STATE_INIT;
		 }
	}
	
	/**
	 * Nothing happens unless a loaded project has a user manager. When no login is required, as
	 * with AnonymousUserManager, the project starts at once.
	 */
	private void onProjectLogin()
	{                         	
		if ( info_ != null && info_.user_manager_ != null)
		{
            if ( info_.user_manager_.isLoginRequired())
            {
				service_screens_[SERVICE_SCREEN_LOGIN] = new LoginDialog(resource_manager_.getStringSafe(1400), resource_manager_);  

				service_screens_[SERVICE_SCREEN_LOGIN].setCommandListener(this);       
				service_screens_[SERVICE_SCREEN_LOGIN].addCommand(service_commands_[SERVICE_CMD_CANCEL]);
				service_screens_[SERVICE_SCREEN_LOGIN].addCommand(service_commands_[SERVICE_CMD_OK]);

				Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_LOGIN]);

				state_ = STATE_PROJECT_LOGIN;
            }
            else
				onProjectStart();
		}
	}                                    

	private void onProjectLoginOk()
	{
		String login    = ((LoginDialog) service_screens_[SERVICE_SCREEN_LOGIN]).getLogin();
		String password = ((LoginDialog) service_screens_[SERVICE_SCREEN_LOGIN]).getPassword();
		// Credentials and the panel to return to are read before the dialog reference is dropped.
		Panel active_panel = getActivePanel();

		service_screens_[SERVICE_SCREEN_LOGIN] = null;

 		// An empty or null login is rejected without asking the user manager.
 		if (login != null && login.length() != 0 && info_.user_manager_.login(login, password))
		{
			info_.display_.setCurrent(active_panel);

			onProjectStart();
		}
		else
		{
			// MIDP shows the error Alert and then switches to active_panel once the Alert is
			// dismissed.
			Display.getDisplay(this).setCurrent(new Alert(resource_manager_.getStringSafe(1000), resource_manager_.getStringSafe(1403), null, AlertType.ERROR), active_panel);

			state_ = STATE_PROJECT_STOP;
		}
	}

	private void onProjectLoginCancel()
	{
		Panel active_panel = getActivePanel();

		service_screens_[SERVICE_SCREEN_LOGIN] = null;

		Display.getDisplay(this).setCurrent(active_panel);

		state_ = STATE_PROJECT_STOP;
	}

	/**
	 * The main panel's idle commands are swapped for Stop on every panel, and each panel is
	 * started before the RTM.
	 */
	private void onProjectStart()
	{
		Panel panel = getMainPanel();

		panel.removeCommand(service_commands_[SERVICE_CMD_START]);
        panel.removeCommand(service_commands_[SERVICE_CMD_OPEN] );
        panel.removeCommand(service_commands_[SERVICE_CMD_SETTINGS]);
        panel.removeCommand(service_commands_[SERVICE_CMD_EXIT] );

		Enumeration panel_enum = info_.panels_.elements();
		
		while (panel_enum.hasMoreElements())
		{
			panel = ((Panel) panel_enum.nextElement());

			panel.addCommand(service_commands_[SERVICE_CMD_STOP]);

			panel.start();
		}

		// state_ becomes STATE_PROJECT_RUN only after this call, so rtmStatusChanged and
		// rtmUpdateData calls made while the RTM is starting are ignored by their state check.
		info_.rtm_.start(this, info_.user_manager_);

		state_ = STATE_PROJECT_RUN;
	}

	/**
	 * The RTM stops first. Then every panel loses its ticker and the Stop command and is stopped.
	 * The main panel regains its idle commands and becomes current through switchPanel, which also
	 * resets active_panel_key_.
	 */
	private void onProjectStop()
	{
		info_.rtm_.stop();

		// Cleared before switchPanel runs, so the main panel receives a null ticker.
		rtm_status_ticker_ = null;

		Enumeration panel_enum = info_.panels_.elements();

		while (panel_enum.hasMoreElements())
		{
			Panel panel = ((Panel) panel_enum.nextElement());

			panel.setTicker(null);

			panel.removeCommand(service_commands_[SERVICE_CMD_STOP]);

			panel.stop();
		}

		Panel panel = getMainPanel();

		panel.addCommand(service_commands_[SERVICE_CMD_START]);
        panel.addCommand(service_commands_[SERVICE_CMD_OPEN] );
        panel.addCommand(service_commands_[SERVICE_CMD_SETTINGS]);
        panel.addCommand(service_commands_[SERVICE_CMD_EXIT] );

		switchPanel(info_.main_panel_key_);

		state_ = STATE_PROJECT_STOP;
	}

	/**
	 * Each panel is finalised, the table emptied and the project references dropped. The splash
	 * screen is shown and STATE_INIT set even when no project was loaded.
	 */
	private void onProjectClose()
	{
		if (info_ != null)
		{                                
			if (info_.panels_ != null)
			{
				Enumeration panel_enum = info_.panels_.elements();
				
				while (panel_enum.hasMoreElements())
					((Panel) panel_enum.nextElement()).fini();
				
				info_.panels_.clear();
				info_.panels_ = null;
			}                       

			info_.rtm_ = null;
			info_.resource_library_ = null;
			info_.panel_switcher_ = null;

			info_ = null;
		}

		Display.getDisplay(this).setCurrent(service_screens_[SERVICE_SCREEN_SPLASH]);

		state_ = STATE_INIT;
	}

	/**
	 * Returns null when there is no project, no panel table or no active key.
	 */
	private Panel getActivePanel()
	{
		if (info_ != null && info_.panels_ != null && info_.active_panel_key_ != null)
			return (Panel) info_.panels_.get(info_.active_panel_key_);

		return null;
	}

	/**
	 * Returns null when there is no project, no panel table or no main key.
	 */
	private Panel getMainPanel()
	{
		if (info_ != null && info_.panels_ != null && info_.main_panel_key_ != null)
			return (Panel) info_.panels_.get(info_.main_panel_key_);

		return null;
	}
}
