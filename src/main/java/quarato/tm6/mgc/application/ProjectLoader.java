package quarato.tm6.mgc.application;

import quarato.tm6.mgc.application.interfaces.Logger;
import quarato.tm6.mgc.rtm.RTM;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.Panel;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * This class implements short-time process of loading a project, decoding it and
 * initializing RTM instance. 
 */
class ProjectLoader extends Thread
{
	private ProjectInfo info_;
	private CommandListener listener_;
	private String project_fname_;
	private Command cmd_;
	private Logger logger_;
	
	/**
	 * Constructor.
	 * @param info information on opening project. 
	 * @param logger logger, used for updating GUI with information on loading progress.
	 * @param project_fname name of file including the project. 
	 * @param listener CommandListener instance, invoked on finishing loading operation.
	 * @param cmd cmd, which is used while calling commandAction() CommandListener method.
	 */
	public ProjectLoader(ProjectInfo info, Logger logger, String project_fname, CommandListener listener, Command cmd)
	{
		info_ = info; logger_= logger; project_fname_ = project_fname; listener_ = listener; cmd_ = cmd;
		// Loading starts at once on this separate thread; the caller learns of completion only
		// through the listener.
		start();
	}
	
	public void abort()
	{
		interrupt();
	}
	
	// log levels: 0 - normal, 1 - warning, 2 - error
	public void run()
	{	
		// Outer try: every failure after the project file is parsed is signalled by throwing an
		// empty Exception, so cleanup below resets all fields of info_ this run filled in. The
		// listener then sees either a complete project or rtm_ == null.
		try {
			try {
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2000));
				FileConnection fc = (FileConnection)Connector.open("file:///" + project_fname_, Connector.READ);
				ProjectInputStream in = new ProjectInputStream(fc.openInputStream());
				info_.rtm_ = new RTM(info_.resource_manager_);
				info_.rtm_.init(in);
				in = null; fc.close(); fc = null;
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2001));
			}catch(Exception e) {
				// Any failure while reading or parsing leaves rtm_ null, which the check after
				// these handlers turns into the outer cleanup.
				info_.rtm_ = null;
				if (e.getMessage() == null || e.getMessage().length() == 0) logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2003));
				else logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, e.getMessage());
			}catch(OutOfMemoryError e) {
				// This must stay ahead of the general Error handler, since OutOfMemoryError is a
				// subclass of Error; it gets its own message instead of the exception text.
				info_.rtm_ = null;
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2002));
			}catch(Error e) {
				// the VM may throw java.lang.Error (ie. NoClassDefFoundError); convert it to error msg
				info_.rtm_ = null;
				if (e.getMessage() == null || e.getMessage().length() == 0) logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2003));
				else logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, e.getMessage());
			}
			// The error was already logged; the empty Exception only carries control to the outer
			// cleanup.
			if (info_.rtm_ == null) throw new Exception(); // error in previous block, cleanup will be done later
			logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2004));
			// detect if login is needed; this will be done simply by looking for non-remote user channels; if at least one non-remote user channel is found, then login is needed
			boolean login_required = false;
			// One non-remote user channel is enough to require login; remote user channels
			// never do.
			Enumeration channel_keys = info_.rtm_.getChannelTable().keys();
			while (channel_keys.hasMoreElements()){
				Integer key = (Integer)channel_keys.nextElement();
				ChannelBase channel = (ChannelBase)info_.rtm_.getChannelTable().get(key);
				if (channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_USER && !channel.isRemote()) {
					// non-remote user channel; login required
					login_required = true; break;
				}
			}
			if (login_required) {
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2005));
				info_.user_manager_ = new ProjectUserManager(info_.rtm_);
			}else {
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2006));
				info_.user_manager_ = new AnonymousUserManager();
			}
			logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2007));
			// count how many non-remote panel channels refer to each resource;
			// resources not referred to by any such channel are removed
			boolean force_active_panel = false;
			// Maps resource ID to the number of non-remote call channels using it, e.g. three
			// panels sharing resource 5 give 5 -> 3.
			Hashtable resource_ref_map = new Hashtable();
			info_.panels_ = new Hashtable();
			Enumeration ref_channel_keys = info_.rtm_.getChannelTable().keys();
			while (ref_channel_keys.hasMoreElements()){
				Integer key = (Integer)ref_channel_keys.nextElement();
				ChannelBase channel = (ChannelBase)info_.rtm_.getChannelTable().get(key);
				if (channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_CALL && !channel.isRemote()) {
					Integer resource_id = new Integer(channel.getResourceID());
					Integer resource_ref = (Integer)resource_ref_map.get(resource_id);
					if (resource_ref != null) {
						resource_ref_map.put(resource_id, new Integer(resource_ref.intValue() + 1));
					}else {
						resource_ref_map.put(resource_id, new Integer(1));
					}
				}
			}
			Enumeration resource_keys = info_.rtm_.getResourceTable().keys();
			while (resource_keys.hasMoreElements()){
				Integer key = (Integer)resource_keys.nextElement();
				// Unreferenced resources are dropped before any panel is built, so their memory is
				// freed early.
				if (!resource_ref_map.containsKey(key)) info_.rtm_.getResourceTable().remove(key);
			}
			// initialize non-remote panel channels, create panels
			Enumeration panel_channel_keys = info_.rtm_.getChannelTable().keys();
			while (panel_channel_keys.hasMoreElements()){
				Integer key = (Integer)panel_channel_keys.nextElement();
				ChannelBase channel = (ChannelBase)info_.rtm_.getChannelTable().get(key);
				if (channel.getChannelClass() == ChannelBase.CHANNEL_CLASS_CALL && !channel.isRemote()) {
					logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2008) + channel.getName());
					try {
						Integer resource_key = new Integer(channel.getResourceID());
						byte[] resource_data;
						// Missing resource data is handled like a failed panel init.
						if ((resource_data = (byte[])info_.rtm_.getResourceTable().get(resource_key)) != null) {
							Panel panel = null;
							ProjectInputStream in = null;
							// remove data from resource-table once its last user is being processed
							Integer resource_ref = (Integer)resource_ref_map.get(resource_key);
							// The count drops by one per panel and the entry is removed with its
							// last user, e.g. 3 -> 2 -> 1 -> removed. This panel still reads
							// resource_data through the local reference.
							if (resource_ref.intValue() == 1) {
								info_.rtm_.getResourceTable().remove(resource_key);
							}else{
								resource_ref_map.put(resource_key, new Integer(resource_ref.intValue() - 1));
							}
							panel = new Panel(channel, info_);
							in = new ProjectInputStream(new ByteArrayInputStream(resource_data), false);
							if (panel.init(in, logger_)) {
								info_.panels_.put(key, panel);
								// sample in existing panels and set main panel key
								if (info_.main_panel_key_ == null){
									info_.main_panel_key_ = key;
									if ((channel.getWorkflag() & 0x100) != 0) 
										force_active_panel = true;
								}else{
									// there is already main panel key set
									if (!force_active_panel){
										if ((channel.getWorkflag() & 0x100) != 0) {
											// force-active panel
											info_.main_panel_key_ = key;
											force_active_panel = true;
										}else{
											// otherwise the panel with the lowest key becomes the main one
											if (info_.main_panel_key_.intValue() > key.intValue()) 
												info_.main_panel_key_ = key;
										}
									}
								}
							}else{
								logger_.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.resource_manager_.getStringSafe(2010) + channel.getName());
								// A force-active panel that fails aborts the whole load, unless a
								// force-active panel is already loaded.
								if (!force_active_panel && (channel.getWorkflag() & 0x100) != 0) {
									logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2009));
									throw new Exception();
								}
							}
							panel = null; in = null;
						}else{
							logger_.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.resource_manager_.getStringSafe(2010) + channel.getName());
							if (!force_active_panel && (channel.getWorkflag() & 0x100) != 0) {
								logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2009));
								throw new Exception();
							}
						}
						resource_data = null;
					}catch(OutOfMemoryError e){
						// Out of memory on one panel only skips that panel, with the same
						// force-active rule as above.
						logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2002));
						logger_.appendMessage(Logger.MESSAGE_SEVERITY_WARNING, info_.resource_manager_.getStringSafe(2010) + channel.getName());
						if (!force_active_panel && (channel.getWorkflag() & 0x100) != 0) {
							logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2009));
							throw new Exception();
						}
					}
				}
			}
			logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2011));
			// release all memory used to hold unprocessed data; only important is to keep RTM channel table
			info_.rtm_.clearResourceTable();
			// If no panel loaded there is nothing to show, so the load fails.
			if (info_.main_panel_key_ == null) {
				logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2012));
				throw new Exception();
			}
			logger_.appendMessage(Logger.MESSAGE_SEVERITY_INFO, info_.resource_manager_.getStringSafe(2013));
		}catch(Exception e){
			// Clear every field this run may have set, so a partial project is never visible.
			info_.rtm_ = null; info_.main_panel_key_ = null; info_.panels_ = null; info_.user_manager_ = null;
		}catch(OutOfMemoryError e){
			logger_.appendMessage(Logger.MESSAGE_SEVERITY_ERROR, info_.resource_manager_.getStringSafe(2002));
			info_.rtm_ = null; info_.main_panel_key_ = null; info_.panels_ = null; info_.user_manager_ = null;
		}
		// Unless the load was aborted, the listener is called, on success or failure, through
		// callSerially so it runs on the display's event thread. Success is signalled by
		// info_.rtm_ being non-null.
		if (isInterrupted()) return;
		info_.display_.callSerially(new Runnable() {
			public void run()
			{
				listener_.commandAction(cmd_, null);
			}
		});
	}
}
