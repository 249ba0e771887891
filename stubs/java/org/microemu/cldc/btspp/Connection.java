/*
 * Adapter for MicroEmulator, which has no btspp: scheme: its Connector looks for
 * org.microemu.cldc.<scheme>.Connection, and this one hands btspp: URLs on to BlueCove's connector.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation
{
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		return MicroeditionConnector.open(name, mode, timeouts);
	}
}
