/*
 * Shared state of one runtime: the project loader fills the tables and timing, RTM sets listener,
 * users and settings on start, and the locator and I/O engines coordinate through the events.
 */
package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.application.interfaces.RtmListener;
import quarato.tm6.mgc.application.interfaces.UserManager;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.util.event.EventAuto;
import quarato.tm6.mgc.util.event.EventManual;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class encapsulates RTM project data.
 */
class RtmInfo
{
	ResourceManager	resource_manager_;
	RtmListener		listener_;
	UserManager		user_manager_;
	/**
	 * Keyed by Short node ID; holds entries only for nodes with an IP address or DNS name.
	 */
	Hashtable		node_table_ = new Hashtable();
	Hashtable		channel_table_ = new Hashtable();
	Hashtable		resource_table_ = new Hashtable();
	int				project_code_ = 0;
	short			self_node_id_ = -1;
	String[]		alarm_msg_table_;
	float			base_frequence_;
	/**
	 * The loader replaces this with the shortest local panel period in milliseconds, or
	 * Long.MAX_VALUE if no panel qualifies.
	 */
	long			io_frequence_ = RtmConst.MIN_IO_FREQUENCE;

	EventManual		event_stop_ = new EventManual();
	EventAuto		event_io_start_ = new EventAuto();
	EventAuto		event_io_complete_ = new EventAuto();
	EventAuto		event_io_force_ = new EventAuto();

	volatile int	active_io_counter_ = 0;		/* Must be synced by event_stop_ */
	/**
	 * stopIoEngines keeps signalling event_io_start_ until this reaches zero.
	 */
	volatile int	active_engine_counter_ = 0;	/* Must be synced by event_stop_ */

	/**
	 * Holds Bluetooth service connection URL strings; waiters are notified after each scan pass.
	 */
	Vector				bluetooth_proxy_table_ = new Vector();	/* Should be synced by itself. */
	RtmBluetoothProxyLocator		bluetooth_proxy_locator_ = null;

	Settings	settings_;


	RtmInfo()
	{}
}
