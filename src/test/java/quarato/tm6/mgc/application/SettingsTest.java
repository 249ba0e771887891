/*
 * Checks that Settings written with save are read back by a new Settings, and that port values
 * outside the accepted range are ignored. It also checks that a stored record whose header does
 * not match is skipped in favour of the defaults.
 */
package quarato.tm6.mgc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import quarato.tm6.mgc.EmulatedPhone;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		EmulatedPhone.start();
	}

	@Test
	public void savedSettingsLoadBackAndForeignRecordsAreSkipped() throws Exception
	{
		Settings settings = new Settings();
		settings.setNetworkProxyAddress("127.0.0.1");
		settings.setNetworkProxyPort(1081);
		settings.setNetworkProxyPort(0);
		// Both 0 and 70000 are refused, which leaves 1081, as the loaded value shows.
		settings.setNetworkProxyPort(70000);
		settings.setDateFormat("yyyy-MM-dd");
		settings.setTime24h(false);
		settings.save();

		Settings loaded = new Settings();
		assertEquals("127.0.0.1", loaded.getNetworkProxyAddress());
		assertEquals(1081, loaded.getNetworkProxyPort());
		assertEquals("yyyy-MM-dd", loaded.getDateFormat());
		assertFalse(loaded.isTime24h());

		// a record with another header is not taken for the settings
		RecordStore store = RecordStore.openRecordStore("Settings", false);
		store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), new byte[] { 2, 0, 0, 0, 0, 0, 1 }, 0, 7);
		store.closeRecordStore();
		loaded = new Settings();
		// With the record skipped, every field takes its default: no proxy address, port 1080 and
		// date format d.MM.yyyy.
		assertNull(loaded.getNetworkProxyAddress());
		assertEquals(1080, loaded.getNetworkProxyPort());
		assertEquals("d.MM.yyyy", loaded.getDateFormat());
	}
}
