package quarato.tm6.mgc.rtm;

import quarato.tm6.mgc.util.event.EventManual;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Class implements Bluetooth proxy locator thread behavior.
 */
class RtmBluetoothProxyLocator extends Thread
{
	/**
	 * Poll interval for the inquiry waits; a stop is noticed within about this many milliseconds.
	 */
	static final int	WAIT_TIMEOUT	=	100;	/* ms */
	private RtmInfo		info_;

	/**
	 * Service UUID searched for on each discovered device. false selects the 128-bit form.
	 */
	private UUID[]		uuid_ = {
					  new UUID("68529B8BC4224395944A3374C70AE5DF", false)};
	private EventManual	event_rescan_ = new EventManual();


	RtmBluetoothProxyLocator(RtmInfo info)
	{
		info_ = info;
		// The thread starts here, and RTM.run waits on the proxy table right after construction.
		start();
	}


	/**
	 * Triggers the BT proxy locator thread 
	 * to re-scan for RTCore proxy resources.
	 */
	public synchronized void rescan()
	{
		event_rescan_.signal();
	}


	/**
	 * BT proxy locator execution flow goes there.
	 */
	public void run()
	{
		/*
		 * Infinite loop executing proxy locations. Shuts down only
		 * in response to the RTM permanent stop signal.
		 */
scan_loop:
		while (!info_.event_stop_.isSignaled())
		{
			boolean	self_rescan = false;

			/* Report to RTM listener. */
			info_.listener_.rtmStatusChanged(info_.resource_manager_.getStringSafe(3000));
			/* Empty proxy table */
			synchronized (info_.bluetooth_proxy_table_)
			{
				// Emptied at the start of each pass, so the table holds only the current pass's
				// results.
				info_.bluetooth_proxy_table_.removeAllElements();
			}
			try {
				LocalDevice	bth_local;
				DiscoveryAgent	bth_agent;
				BthDeviceExplorer	device_explorer;
				BthServiceExplorer	service_explorer;
				/* Obtain local device */
				bth_local = LocalDevice.getLocalDevice();
				bth_agent = bth_local.getDiscoveryAgent();
				/* Create explorers. */
				device_explorer = new BthDeviceExplorer();
				service_explorer = new BthServiceExplorer();
				do {
					// If the inquiry cannot start, waiters are notified and a new pass begins at
					// once, skipping the rescan wait.
					if (!bth_agent.startInquiry(DiscoveryAgent.GIAC, device_explorer))
					{
						/* Notify about possible proxy table change and scan again. */
						synchronized (info_.bluetooth_proxy_table_)
						{
							info_.bluetooth_proxy_table_.notifyAll();
						}
						continue scan_loop;
					}
					/* Wait for the inquiry completion or RTM shutdown. */
					do {
						// waitEvent returns true once stop is signalled.
						if (info_.event_stop_.waitEvent(WAIT_TIMEOUT))
							break;
					} while (!device_explorer.inquiry_complete_);
					if (info_.event_stop_.isSignaled())
					{
						bth_agent.cancelInquiry(device_explorer);
						// The throw only exists to reach the catch. The catch notifies waiters,
						// and the stop check after it then returns.
						throw new Exception();
					}
					/* If no device discovered, notify and scan again. */
					if (device_explorer.bth_device_table_.isEmpty())
					{
						synchronized (info_.bluetooth_proxy_table_)
						{
							info_.bluetooth_proxy_table_.notifyAll();
						}
						continue scan_loop;
					}
					/* Service discovery pass */
					Enumeration	devices = device_explorer.bth_device_table_.elements();
device_loop:			while (!info_.event_stop_.isSignaled() && devices.hasMoreElements())
					{
						int	inquiry_id;
						
						// The explorer is reused across devices, so its completion flag is reset
						// before each search.
						service_explorer.inquiry_complete_ = false;
						RemoteDevice	bth_device = (RemoteDevice) devices.nextElement();
						// A negative transaction id is treated as failure, and that device is
						// skipped.
						if ((inquiry_id = bth_agent.searchServices(null, uuid_, bth_device, service_explorer)) < 0)
							continue device_loop;
						/* Wait for the service discovery completion or RTM shutdown. */
						do {
							if (info_.event_stop_.waitEvent(WAIT_TIMEOUT))
								break;
						} while (!service_explorer.inquiry_complete_);
						if (info_.event_stop_.isSignaled())
						{
							bth_agent.cancelServiceSearch(inquiry_id);
							throw new Exception();
						}
					}
					/* If none of discovered devices does not provide an RtCore proxy, */
					/* We'll need to rescan the surroundings. */
					synchronized (info_.bluetooth_proxy_table_)
					{
						/* Determine whereas self-rescan is required. */
						self_rescan = info_.bluetooth_proxy_table_.isEmpty();
						/* Notify about possible proxy table change. */
						info_.bluetooth_proxy_table_.notifyAll();
					}
				} while (false);
			} catch (Exception e) {
				/* Notify about possible proxy table change. */
				synchronized (info_.bluetooth_proxy_table_)
				{
					info_.bluetooth_proxy_table_.notifyAll();
					/* Self-rescan is required anyway. */
					self_rescan = true;
				}
			} catch (Error e) {
				/* Notify about possible proxy table change. */
				synchronized (info_.bluetooth_proxy_table_)
				{
					info_.bluetooth_proxy_table_.notifyAll();
					/* Self-rescan is required anyway. */
					self_rescan = true;
				}
			}
			/* Clear the reported status */
			if (info_.listener_ != null)
				info_.listener_.rtmStatusChanged(null);
			/* Go to sleep only if no exceptional condition occurred */
			synchronized (this)
			{ 
				// Runs under the same monitor as rescan(). A rescan requested during the pass is
				// dropped by the reset, but one arriving after it is kept for the wait below.
				if (info_.event_stop_.isSignaled())
					return;
				/*
				 * In order to avoid self-rescanning collision,
				 * we'll have to clear the event here only if it is not set.
				 */
				else if (self_rescan)
					event_rescan_.signal();
				else
					event_rescan_.reset();
			}
			// Waits outside the monitor so rescan() can still signal.
			event_rescan_.waitEvent();
		}
	}



	/**
	 * Implements bluetooth device (BTH member node) discovery behavior.
	 */
	private class BthDeviceExplorer implements DiscoveryListener
	{
		/**
		 * Set on the Bluetooth callback thread and polled by the locator thread.
		 */
		volatile boolean	inquiry_complete_ = false;
		/**
		 * A new explorer is made each pass, so this list holds only the current inquiry's devices.
		 */
		Vector				bth_device_table_ = new Vector();

		public void deviceDiscovered(RemoteDevice device, DeviceClass cod)
		{
			bth_device_table_.addElement(device);
		}


		public void inquiryCompleted(int discType)
		{
			inquiry_complete_ = true;
		}


		public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
		{
			/* Intentionally left blank. */
		}


		public void serviceSearchCompleted(int transID, int respCode)
		{
			/* Intentionally left blank. */
		}
	};



	/**
	 * Implements bluetooth service (RtCore proxy) discovery behavior.
	 */
	private class BthServiceExplorer implements DiscoveryListener
	{
		volatile boolean inquiry_complete_ = false;

		public void deviceDiscovered(RemoteDevice device, DeviceClass cod)
		{
			/* Intentionally left blank. */
		}


		public void inquiryCompleted(int discType)
		{
			/* Intentionally left blank. */
		}


		public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
		{
			if (servRecord != null)
			{
				try {
					synchronized (info_.bluetooth_proxy_table_)
					{
						for (int i = 0; i < servRecord.length; i++)
							info_.bluetooth_proxy_table_.addElement(servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
					}
				} catch (OutOfMemoryError e) {}	/* ignore incompleted proxy */
			}
		}


		public void serviceSearchCompleted(int transID, int respCode)
		{
			synchronized (info_.bluetooth_proxy_table_)
			{
				// Runs before the completion flag is set, so the locator sees the trimmed table.
				info_.bluetooth_proxy_table_.trimToSize();
			}
			inquiry_complete_ = true;
		}

	};
}
