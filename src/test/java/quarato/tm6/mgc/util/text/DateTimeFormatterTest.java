/*
 * Checks that DateTimeFormatter's twelve-hour patterns show hour 12 as 12 PM, hour 0 as 12 AM, and
 * hour 13 under "hh" and "ap" as 01 pm.
 */
package quarato.tm6.mgc.util.text;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class DateTimeFormatterTest
{
	@Test
	public void twelveHourClockShowsNoonAndMidnightAsTwelve()
	{
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 17, 12, 5, 9);
		assertEquals("12:05:09 PM", DateTimeFormatter.toString(c, "h:mm:ss AP"));
		// Only the hour changes, so minute 5 and second 9 stay from the first set and hour 0 is
		// just past midnight.
		c.set(Calendar.HOUR_OF_DAY, 0);
		assertEquals("12:05:09 AM", DateTimeFormatter.toString(c, "h:mm:ss AP"));
		c.set(Calendar.HOUR_OF_DAY, 13);
		assertEquals("01:05 pm", DateTimeFormatter.toString(c, "hh:mm ap"));
	}
}
