package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.application.interfaces.RtmListener;
import quarato.tm6.mgc.application.interfaces.UserManager;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Application runtime object.
 */
public class RTM implements Runnable
{
	/**
	 * Single state object shared by this class, the loader, the I/O engines and the Bluetooth
	 * locator; its events and counters coordinate all of those threads.
	 */
	private RtmInfo info_ = new RtmInfo();

	private Vector	io_engine_table_;

	private Thread	rtm_thread_;


	public RTM(ResourceManager resource_manager)
	{
		info_.resource_manager_ = resource_manager;
	}


	/**
	 * Node table accessor.
	 */
	public Hashtable getNodeTable()
	{
		return info_.node_table_;
	}


	/**
	 * Channel table accessor.
	 */
	public Hashtable getChannelTable()
	{
		return info_.channel_table_;
	}


	/**
	 * Resource table accessor.
	 */
	public Hashtable getResourceTable()
	{
		return info_.resource_table_;
	}


	/**
	 * Method clears RTM resource table and
	 * releases the reference to it.
	 */
	public void clearResourceTable()
	{
		info_.resource_table_.clear();
		info_.resource_table_ = null;
	}


	/**
	 * Returns the ProjectCode.
	 */
	public int getProjectCode()
	{
		return info_.project_code_;
	}


	/**
	 * Returns the ID of this instance RTM node.
	 */
	public short getSelfNodeID()
	{
		return info_.self_node_id_;
	}


	/**
	 * Alarm message table accessor.
	 */
	public String[] getAlarmMessageTable()
	{
		return info_.alarm_msg_table_;
	}


	/**
	 * Returns the BaseFrequence.
	 */
	public float getBaseFrequence()
	{
		return info_.base_frequence_;
	}


	/**
	 * Initializes RTM from input stream.
	 */
	public void init(ProjectInputStream in) throws Exception
	{
		RtmProjectLoader.load_project(info_, in);
	}


	/**
	 * Execution state accessor. RTM becomes active
	 * by invocation of <code>start</code> method,
	 * and remains active till the <code>stop</code>
	 * method call finished.
	 * @see #start
	 * @see #stop
	 */
	public synchronized boolean isActive()
	{
		if (rtm_thread_ != null)
			return true;
		/* else */
		return false;
	}


	/**
	 * Begins RTM execution, immediately
	 * returns control to the caller.
	 * @see #stop
	 */
	public synchronized void start(RtmListener listener, UserManager user_manager)
	{
		// A second start while running is ignored. rtm_thread_ stays non-null until stop has
		// joined the thread, which is what isActive reports.
		if (rtm_thread_ != null)
			return;
		/* else */
		info_.listener_ = listener;
		info_.user_manager_ = user_manager;
		// A new Settings is created on every start, and run reads the connection class from it
		// before anything else.
		info_.settings_ = new Settings();
		// The stop event keeps its state until reset. Without this reset, a run after an earlier
		// stop would exit at its first check.
		info_.event_stop_.reset();
		rtm_thread_ = new Thread(this);
		rtm_thread_.start();
	}


	/**
	 * Stops RTM execution, blocks caller 
	 * till execution flow been completely terminated.
	 * @see #start
	 */
	public synchronized void stop()
	{
		if (rtm_thread_ == null)
			return;
		/* else */
		info_.event_stop_.signal();
		// Every event the run loop may block on is signalled, so no wait is left pending and the
		// join below can return.
		info_.event_io_force_.signal();
		info_.event_io_start_.signal();
		info_.event_io_complete_.signal();
		// Wakes the locator from its rescan wait so it sees the stop signal and ends.
		if (info_.bluetooth_proxy_locator_ != null)
			info_.bluetooth_proxy_locator_.rescan();
		try {
			// The RTM monitor is held during the join. run never takes that monitor, so the run
			// thread can still finish.
			rtm_thread_.join();
		} catch (InterruptedException e) {}
		rtm_thread_ = null;
		/* clear references */
		info_.settings_ = null;
		info_.user_manager_ = null;
		info_.listener_ = null;
	}


	/**
	 * Forces RTM to perform data flow immediately.
	 */
	public synchronized void forceIo()
	{
		if (rtm_thread_ == null)
			return;
		/* else */
		info_.event_io_force_.signal();
	}


	/**
	 * Asks the node of the argument's channel for the history of the argument's attribute between
	 * t_from and t_to (see OxpRTM.getHistory), through the I/O engine connected to that node. False
	 * when RTM is not running or no engine is connected to the node.
	 */
	public boolean getHistory(ChannelArgument arg, long t_from, long t_to, Vector times, Vector values)
		throws OxpException
	{
		Vector engines = io_engine_table_;
		ChannelBase channel = (ChannelBase) info_.channel_table_.get(new Integer(arg.getChannelID()));
		if (engines == null || channel == null)
			return false;
		/* else */
		Object node = info_.node_table_.get(new Short(channel.getChannelNode()));
		for (int i = 0; i < engines.size(); i++)
		{
			RtmRealtimeIoEngine engine = (RtmRealtimeIoEngine) engines.elementAt(i);
			if (engine.io_node_table_.contains(node))
				return engine.getHistory(channel, arg, t_from, t_to, times, values);
		}
		return false;
	}


	/**
	 * RTM execution flow.
	 */
	public void run()
	{
		/* Determine whereas BT proxy locator should be invoked. */
		if (info_.settings_.getConnectionClass() == Settings.CONNECTION_CLASS_BLUETOOTH)
		{
			/* Give it chance to initialize itself. */
			synchronized (info_.bluetooth_proxy_table_)
			{
				/* Run BT proxy locator thread. */
				info_.bluetooth_proxy_locator_ = new RtmBluetoothProxyLocator(info_);
				try {
					// Blocks until the locator's first notifyAll on the proxy table. The locator
					// issues one at the end of every scan pass, including failed ones; it needs
					// the table's monitor for that, so its first one comes after this wait began.
					info_.bluetooth_proxy_table_.wait();
				} catch (InterruptedException e) {}
			}
		}
		// On stop or when no engine could be created, the loop is skipped and only the locator
		// shutdown runs.
		if (info_.event_stop_.isSignaled() ||
		    !initializeIoEngines())
			;		/* if some error occurred, just go to shutdown */
		else {
			// Starting from 0 makes the first I/O cycle run without any wait.
			long io_timestamp = 0;
			/* Start the engines */
			startIoEngines();
			/* RTM data exchange thread body */
			for (;;)
			{
				long c_timestamp;
				/* Leave loop if stop signaled */
				if (info_.event_stop_.isSignaled())
					break;
				/* Apply RTM core I/O frequence setting. */
				if ((c_timestamp = new Date().getTime()) - io_timestamp < info_.io_frequence_) {
					// Sleeps out the rest of the period, and forceIo cuts it short. Example: with
					// a 1000 ms period and 300 ms elapsed, it waits up to 700 ms.
					info_.event_io_force_.waitEvent((int) (info_.io_frequence_ - (c_timestamp - io_timestamp)));
					/* Break loop if stop signaled */
					if (info_.event_stop_.isSignaled())
						break;
				}
				// The period is measured from the start of this cycle, not from the end of the
				// previous one.
				io_timestamp = new Date().getTime();
				/* Perform RTM core I/O cycle. */
				do {
					info_.event_io_start_.signal();
					Thread.yield();
					// stop also signals this event, so a pending wait returns. The stop check that
					// follows keeps the listener from being called after shutdown.
					info_.event_io_complete_.waitEvent();
					if (info_.event_stop_.isSignaled())
						break;
					/* Signal panel layout something must be rendered there. */
					info_.listener_.rtmUpdateData();
				} while (false);	/* do - while(false) structure is used only */
									/* give a convenient way of error processing . */
			}
			/* Signal engines to stop and wait for engines termination. */
			stopIoEngines();
		}
		/* Shutdown the BT proxy locator. */
		if (info_.bluetooth_proxy_locator_ != null)
		{
			// Wakes the locator from its rescan wait so its loop sees the stop and returns before
			// the join.
			info_.bluetooth_proxy_locator_.rescan();
			try {
				info_.bluetooth_proxy_locator_.join();
			} catch (InterruptedException e) {}
			/* clear reference */
			info_.bluetooth_proxy_locator_ = null;
		}
		/* Empty proxy table*/
		info_.bluetooth_proxy_table_.removeAllElements();
		return;
	}


	/**
	 * Method initializes IO engine threads.
	 */
	private boolean initializeIoEngines()
	{
		try {
			final Vector	exclude_node_table = new Vector();
			io_engine_table_ = new Vector();

			// A node is skipped only if a node visited earlier listed it as hot redundancy.
			// Hashtable order is unspecified, so which member of a redundancy pair gets an engine
			// is not fixed.
			Enumeration	node_ids = info_.node_table_.keys();
			while (node_ids.hasMoreElements())
			{
				Short	node_id = (Short) node_ids.nextElement();
				RtmNodeInfo	node = (RtmNodeInfo) info_.node_table_.get(node_id);
				/* Exclude RTM self-running node, and redundancy nodes */
				if (node_id.shortValue() == info_.self_node_id_ ||
					exclude_node_table.contains(node_id))
					continue;
				/* Build redundancy exclusion list */
				if (node.hot_redundancy_[0] != -1)
					exclude_node_table.addElement(new Short(node.hot_redundancy_[0]));
				if (node.hot_redundancy_[1] != -1)
					exclude_node_table.addElement(new Short(node.hot_redundancy_[1]));
				/* Try to create engine. */
				io_engine_table_.addElement(new RtmRealtimeIoEngine(info_, node_id));
			}
		} catch (OutOfMemoryError e) {
			// No engine has been started yet, so the partial list can just be dropped.
			io_engine_table_.removeAllElements();
			io_engine_table_ = null;
		}

		// Having no engine counts as failure, and run then goes straight to shutdown.
		if (io_engine_table_ == null || io_engine_table_.isEmpty())
			return false;
		/* else */
		return true;
	}


	/**
	 * Method launches the IO engine threads.
	 */
	private void startIoEngines()
	{
		Enumeration	engines = io_engine_table_.elements();
		while (engines.hasMoreElements())
			((RtmRealtimeIoEngine) engines.nextElement()).start();
	}


	/**
	 * Method stops the IO engine threads.
	 */
	private void stopIoEngines()
	{
		/*
		 * In order to stop I/O engines, dummy I/O cycles are issued
		 * until none of engines remains active. It is tracked by the
		 * active engine counter. This is done before waiting for the
		 * engines termination.
		 */
		for (;;)
		{
			// The counter is read under the event_stop_ monitor, as RtmInfo requires. Cycles keep
			// being issued so each engine blocked on io_start wakes, sees the stop and leaves.
			synchronized (info_.event_stop_)
			{
				/* Check out threads */
				if (info_.active_engine_counter_ != 0)
					info_.event_io_start_.signal();
				else
					break;
			}
			Thread.yield();
		}

		/* No more activity, so engines will die, just wait for them. */
		Enumeration	engines = io_engine_table_.elements();
		// Only reached once the active engine counter is 0.
		while (engines.hasMoreElements())
		{
			try {
				((RtmRealtimeIoEngine) engines.nextElement()).join();
			} catch (InterruptedException e) {}
		}
		/* clear reference */
		io_engine_table_.removeAllElements();
		io_engine_table_ = null;
	}
}
