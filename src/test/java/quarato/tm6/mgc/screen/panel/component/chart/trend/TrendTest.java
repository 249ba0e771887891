/*
 * Tests the trend chart on the Details panel of the example project. The class setup reuses
 * RunProjectTest's start, logs in and presses the main panel's third text button to reach the
 * Details panel. It keeps the panel and its ChartTrend in statics that the tests share. Tests
 * press the trend's buttons by calling actionPerformed directly, fill its realtime or archive data
 * by hand under the data object's lock, and read panel fields by reflection. Tests that need a
 * running or stopped project check the soft key label first.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import quarato.tm6.mgc.EmulatedPhone;
import quarato.tm6.mgc.application.RunProjectTest;
import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.tools.MwtRectangle;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.screen.panel.Panel;
import quarato.tm6.mgc.screen.panel.component.button.ButtonText;
import quarato.tm6.mgc.util.text.DateTimeFormatter;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.project.ExampleProject;

/**
 * The Details panel's trend (10 seconds in 1-second steps, labelled every 5 seconds, with its
 * samples kept): live curves, the legend, the scroll buttons, Go to time and Edit.
 */
public class TrendTest
{
	/**
	 * Base time in milliseconds for the samples the tests build by hand.
	 */
	static final long T0 = 1800000000000L;

	static Panel details_;
	static ChartTrend trend_;

	@BeforeClass
	public static void start() throws Exception
	{
		RunProjectTest.start();
		RunProjectTest.login("operator", "1234");
		Panel main = (Panel) EmulatedPhone.current();
		// The third text button is the GOTO to the Details panel.
		EmulatedPhone.focus(EmulatedPhone.component(main, ButtonText.class, 2));
		EmulatedPhone.key(Canvas.FIRE);
		// Polls for up to about five seconds for the panel switch.
		for (int i = 0; i < 100 && EmulatedPhone.current() == main; i++)
			Thread.sleep(50);
		details_ = (Panel) EmulatedPhone.current();
		trend_ = (ChartTrend) EmulatedPhone.component(details_, ChartTrend.class, 0);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		RunProjectTest.stop();
	}

	static TrendRealtimeData data()
	{
		return trend_.info_.trend_def_.realtime_trend_data_;
	}

	static Object field(Object object, String name) throws Exception
	{
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static String time(long t)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(t));
		// Formats the time as the time-axis labels do, with the saved time format, so the expected
		// texts match whatever Settings hold.
		return DateTimeFormatter.toString(c, new Settings().getTimeFormat());
	}

	static void press(int action)
	{
		// Calls the handler with the button itself, which skips focus and key handling.
		trend_.actionPerformed(trend_.buttons_[action]);
	}

	static void assertFrame(long t_min)
	{
		assertEquals(t_min, data().t_frame_min_);
		// The trend's frame is 10 seconds wide.
		assertEquals(t_min + 10000, data().t_frame_max_);
	}

	@Test
	public void samplesFollowTheValuesAndTheTimeLabelsStepByTheGrid() throws Exception
	{
		// Stop as the only soft key label means the project is running.
		if (!"Stop".equals(EmulatedPhone.labels()))
			RunProjectTest.login("operator", "1234");
		RunProjectTest.node_.set(ExampleProject.LEVEL, 0, new OxpVariant(60.0));
		RunProjectTest.node_.set(ExampleProject.MODE, 0, new OxpVariant(2.0));
		TrendRealtimeDataSnapshot last = null;
		// Waits until the newest snapshot carries both values set above, and reads it under the
		// data object's lock.
		for (int i = 0; i < 100 && (last == null || last.snapshot_[0].getFloat() != 60.0f || last.snapshot_[2].getInt() != 2); i++)
		{
			Thread.sleep(50);
			synchronized (data())
			{
				last = data().snapshot_table_.isEmpty() ? null : (TrendRealtimeDataSnapshot) data().snapshot_table_.lastElement();
			}
		}
		// lines: level (analog), pump (digital), mode (state)
		assertEquals(60.0f, last.snapshot_[0].getFloat(), 0);
		// The pump was set to 1 at setup, which reads as true on its digital line.
		assertTrue(last.snapshot_[1].getBoolean());
		assertEquals(2, last.snapshot_[2].getInt());
		assertTrue(last.validity_[0] && last.validity_[1] && last.validity_[2]);

		for (int i = 0; i < 100 && data().snapshot_table_.size() < 3; i++)
			Thread.sleep(50);
		synchronized (data())
		{
			// A 10-second frame labelled every 5 seconds gives three labels: its start, middle and
			// end.
			MwtLabel[] labels = (MwtLabel[]) field(trend_.panel_, "time_axe_labels_");
			assertEquals(3, labels.length);
			assertEquals(10000, data().t_frame_max_ - data().t_frame_min_);
			assertEquals(time(data().t_frame_min_), labels[0].getText());
			assertEquals(time(data().t_frame_min_ + 5000), labels[1].getText());
			assertEquals(time(data().t_frame_max_), labels[2].getText());
		}
	}

	@Test
	public void legendHidesAndShowsTheSelectedCurve() throws Exception
	{
		press(TrendConst.ACTION_LEGEND);
		assertEquals(TrendConst.VIEW_LEGEND, trend_.info_.view_);
		// RIGHT then DOWN moves the legend's selection to the pump's line, index 1, which the
		// release then hides.
		trend_.legend_.traverse(Canvas.RIGHT);
		trend_.legend_.traverse(Canvas.DOWN);
		trend_.legend_.actionKeyReleased();
		assertFalse(trend_.info_.trend_def_.trend_lines_[1].visible_);
		// Of the two lines in the digital band, pump and mode, one is left visible.
		assertEquals(new Integer(1), field(trend_.panel_, "visible_digital_curve_number_"));
		trend_.legend_.actionKeyReleased();
		assertTrue(trend_.info_.trend_def_.trend_lines_[1].visible_);
		assertEquals(new Integer(2), field(trend_.panel_, "visible_digital_curve_number_"));
		trend_.legend_.traverse(Canvas.RIGHT);
		press(TrendConst.ACTION_LEGEND);
		// A second legend press returns to the trend view.
		assertEquals(TrendConst.VIEW_TREND, trend_.info_.view_);
	}

	@Test
	public void stepsAndGoToMoveTheFrameOverTheSamples() throws Exception
	{
		if ("Stop".equals(EmulatedPhone.labels()))
			EmulatedPhone.press("Stop");
		// samples every second from T0 + 500 to T0 + 60500, the frame at their end
		synchronized (data())
		{
			// Builds 61 samples, each holding its seconds after T0 in all three lines.
			for (long t = T0 + 500; t <= T0 + 60500; t += 1000)
			{
				TrendRealtimeDataSnapshot s = new TrendRealtimeDataSnapshot(trend_.info_);
				s.timestamp_ = t;
				for (int i = 0; i < 3; i++)
				{
					s.snapshot_[i] = new OxpVariant((float) (t - T0) / 1000);
					s.validity_[i] = true;
				}
				data().snapshot_table_.addElement(s);
			}
			data().t_buf_min_ = T0 + 500;
			data().t_buf_max_ = T0 + 60500;
		}
		press(TrendConst.ACTION_END);
		// The last sample, at T0 + 60500, puts the frame end on the next whole second, T0 + 61000,
		// and its start 10 seconds earlier.
		assertFrame(T0 + 51000);
		assertFalse(trend_.buttons_[TrendConst.ACTION_FORWARD].isEnabled());

		// One step back or forward moves the frame by a second.
		press(TrendConst.ACTION_BACKWARD);
		assertFrame(T0 + 50000);
		press(TrendConst.ACTION_FORWARD);
		assertFrame(T0 + 51000);

		press(TrendConst.ACTION_BACKWARD_HOUR);
		assertFrame(T0 + 51000 - 3600000);
		// The frame now starts before the first sample, so stepping back is disabled.
		assertFalse(trend_.buttons_[TrendConst.ACTION_BACKWARD].isEnabled());
		// no further back once the frame starts before the samples
		press(TrendConst.ACTION_BACKWARD_DAY);
		assertFrame(T0 + 51000 - 3600000);
		// An hour forward brings the frame back to where it was.
		press(TrendConst.ACTION_FORWARD_HOUR);
		assertFrame(T0 + 51000);

		press(TrendConst.ACTION_BEGIN);
		// The first sample, at T0 + 500, cut down to the whole second gives T0.
		assertFrame(T0);
		press(TrendConst.ACTION_FORWARD_DAY);
		assertFrame(T0 + 86400000);
		// A day on is far past the samples, yet backward is enabled again, and a day back returns
		// to T0.
		assertTrue(trend_.buttons_[TrendConst.ACTION_BACKWARD].isEnabled());
		press(TrendConst.ACTION_BACKWARD_DAY);
		assertFrame(T0);

		// Go to time asks a date and time; OK moves the frame start there, to the step
		press(TrendConst.ACTION_GOTO);
		Form form = (Form) EmulatedPhone.waitFor(Form.class);
		((DateField) form.get(0)).setDate(new Date(T0 + 1234567));
		// The time is read back from the field because the expected start is this time cut to the
		// whole second; T0 + 1234567 would give T0 + 1234000.
		long time = ((DateField) form.get(0)).getDate().getTime();
		EmulatedPhone.press("OK");
		assertFrame(time - time % 1000);
		// OK also closes the form and shows the panel again.
		assertTrue(EmulatedPhone.current() instanceof Panel);
	}

	@Test
	public void editSetsSourceAndTypeOfACurve() throws Exception
	{
		press(TrendConst.ACTION_EDIT);
		Form form = (Form) EmulatedPhone.waitFor(Form.class);
		// rows: source and type of each line; the pump's line shows the mode as a state
		((ChoiceGroup) form.get(2)).setSelectedIndex(3, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
		EmulatedPhone.press("OK");
		TrendLineDefinition[] lines = trend_.info_.trend_def_.trend_lines_;
		assertEquals(2, lines[1].arg_binding_);
		assertEquals(TrendLineDefinition.TYPE_STATE, lines[1].type_);
		// A state line gets 100 as its y maximum.
		assertEquals(100.0f, lines[1].y_max_, 0);
		assertEquals(TrendLineDefinition.TYPE_VALUE_ANALOG, lines[0].type_);
		assertEquals(new Integer(1), field(trend_.panel_, "analog_curve_number_"));
		// The level alone stays analog, and the digital band now holds two lines.
		assertEquals(new Integer(2), field(trend_.panel_, "digital_curve_number_"));

		// Cancel changes nothing
		press(TrendConst.ACTION_EDIT);
		((ChoiceGroup) ((Form) EmulatedPhone.waitFor(Form.class)).get(1)).setSelectedIndex(1, true);
		EmulatedPhone.press("Cancel");
		assertEquals(TrendLineDefinition.TYPE_VALUE_ANALOG, trend_.info_.trend_def_.trend_lines_[0].type_);

		// back to the example's lines
		press(TrendConst.ACTION_EDIT);
		form = (Form) EmulatedPhone.waitFor(Form.class);
		((ChoiceGroup) form.get(2)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		EmulatedPhone.press("OK");
		// Source index 2 binds argument 1, the pump, again, and type index 0 makes the line
		// digital.
		assertEquals(1, trend_.info_.trend_def_.trend_lines_[1].arg_binding_);
		assertEquals(TrendLineDefinition.TYPE_VALUE_DIGITAL, trend_.info_.trend_def_.trend_lines_[1].type_);
	}

	@Test
	public void stateCurvesAloneFillTheirRowsAcrossTheBand() throws Exception
	{
		if ("Stop".equals(EmulatedPhone.labels()))
			EmulatedPhone.press("Stop");
		// the level as a state, the pump unbound: lines level (state), mode (state), pump
		press(TrendConst.ACTION_EDIT);
		Form form = (Form) EmulatedPhone.waitFor(Form.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
		EmulatedPhone.press("OK");
		// With the level as a state line, no analog curve is left.
		assertEquals(new Integer(0), field(trend_.panel_, "analog_curve_number_"));
		// level 1 (green) and mode 2 (blue) over the whole frame
		synchronized (data())
		{
			for (long t = T0; t <= T0 + 20000; t += 1000)
			{
				TrendRealtimeDataSnapshot s = new TrendRealtimeDataSnapshot(trend_.info_);
				s.timestamp_ = t;
				s.snapshot_[0] = new OxpVariant(1);
				s.snapshot_[1] = new OxpVariant(2);
				s.validity_[0] = s.validity_[1] = true;
				data().snapshot_table_.addElement(s);
			}
			// Samples from T0 to T0 + 20000 cover the whole frame set here, so every column has a
			// value.
			data().t_frame_min_ = T0 + 10000;
			data().t_frame_max_ = T0 + 20000;
		}
		MwtRectangle band = (MwtRectangle) field(trend_.panel_, "digital_rect_");
		// The image is tall enough to include the digital band's last row.
		Image image = Image.createImage(trend_.panel_.getWidth(), band.getY() + band.getHeight() + 1);
		trend_.panel_.paintComponent(image.getGraphics(), image.getWidth(), image.getHeight());
		int[] colours = trend_.info_.trend_def_.status_color_;
		int[] pixel = new int[1];
		for (int row = 0; row < 2; row++)
			for (int x = band.getX() + 1; x < band.getX() + band.getWidth(); x += band.getWidth() / 4)
			{
				// Samples at quarter widths, 5 pixels below each row's top. The check expects a
				// state value v to be drawn in status colour v: row 0 (level 1) in colour 1 and
				// row 1 (mode 2) in colour 2. Only the RGB bits are compared.
				image.getRGB(pixel, 0, 1, x, band.getY() + row * band.getHeight() / 2 + 5, 1, 1);
				assertEquals("row " + row + " at x " + x, colours[row + 1] & 0xffffff, pixel[0] & 0xffffff);
			}

		// back to the example's lines
		press(TrendConst.ACTION_EDIT);
		form = (Form) EmulatedPhone.waitFor(Form.class);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(4)).setSelectedIndex(2, true);
		((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
		// Restores the level as analog and rebinds the pump's line, as checked below.
		EmulatedPhone.press("OK");
		assertEquals(1, trend_.info_.trend_def_.trend_lines_[1].arg_binding_);
		assertEquals(TrendLineDefinition.TYPE_VALUE_ANALOG, trend_.info_.trend_def_.trend_lines_[0].type_);
	}

	@Test
	public void labelsHiddenLinesAndStatusColoursFromTheDefinition() throws Exception
	{
		TrendDefinition def = trend_.info_.trend_def_;
		// labelled every 4 of 10 steps: the lines at 0, 4 and 8 seconds, the right border unlabelled
		def.x_grid_ = 4;
		trend_.panel_.updateTimeLabels(T0, T0 + 10000);
		// The value is restored at once; the labels were already built with 4.
		def.x_grid_ = 5;
		MwtLabel[] labels = (MwtLabel[]) field(trend_.panel_, "time_axe_labels_");
		assertEquals(time(T0 + 4000), labels[1].getText());
		assertEquals(time(T0 + 8000), labels[2].getText());

		// a digital line defined as hidden takes no row
		def.trend_lines_[1].visible_ = false;
		// init recounts the lines, so the hidden digital line leaves one visible.
		trend_.panel_.init();
		assertEquals(new Integer(1), field(trend_.panel_, "visible_digital_curve_number_"));
		def.trend_lines_[1].visible_ = true;
		// Shows the line again and recounts, so later tests see the example's lines.
		trend_.panel_.init();

		// a state curve in a trend without status colours: a legend with no state sample
		int[] colours = def.status_color_;
		def.status_color_ = null;
		// A legend built with no status colours leaves its state sample image unset.
		assertTrue(field(new TrendLegend(trend_.info_), "image_state_") == null);
		def.status_color_ = colours;
	}

	static TrendArchiveData archive()
	{
		return trend_.info_.trend_def_.archive_trend_data_;
	}

	static void waitForArchive() throws Exception
	{
		// Waits while an archive request is in progress, for about five seconds at most.
		for (int i = 0; i < 100 && archive().in_progress_; i++)
			Thread.sleep(50);
		assertFalse(archive().in_progress_);
	}

	@Test
	public void archiveShowsTheStoredHistoryAndMovesOverIt() throws Exception
	{
		if (!"Stop".equals(EmulatedPhone.labels()))
			RunProjectTest.login("operator", "1234");
		// Two hours back, cut down to the whole second.
		long t1 = (System.currentTimeMillis() - 7200000) / 1000 * 1000;
		RunProjectTest.node_.set(ExampleProject.LEVEL, 0, new OxpVariant(10.0), t1);
		RunProjectTest.node_.set(ExampleProject.LEVEL, 0, new OxpVariant(20.0), t1 + 3000);
		RunProjectTest.node_.set(ExampleProject.LEVEL, 0, new OxpVariant(30.0), t1 + 6000);

		press(TrendConst.ACTION_ARCH_ACCESS);
		// The archive button switches the trend to archive mode.
		assertEquals(TrendConst.MODE_ARCHIVE, trend_.info_.mode_);
		// t1 + 4500 cut to the second starts the frame at t1 + 4000.
		trend_.gotoTime(t1 + 4500);
		waitForArchive();
		synchronized (archive())
		{
			assertEquals(t1 + 4000, archive().t_frame_min_);
			assertEquals(t1 + 14000, archive().t_frame_max_);
			assertEquals(t1 - 6000, archive().t_buf_min_);
			// The buffer reaches one frame width beyond each side: t1 - 6000 to t1 + 24000.
			assertEquals(t1 + 24000, archive().t_buf_max_);
			// the level steps at each change; the pump had no value then
			long[] times = { t1, t1 + 2999, t1 + 3000, t1 + 5999, t1 + 6000, t1 + 23999, t1 + 24000 };
			float[] levels = { 10, 10, 20, 20, 30, 30, 30 };
			// There are seven points. A point one millisecond before each change holds the old
			// value so that the curve steps, and the level of 30 holds until the buffer end at t1
			// + 24000.
			assertEquals(times.length, archive().snapshot_table_.size());
			for (int i = 0; i < times.length; i++)
			{
				TrendRealtimeDataSnapshot s = (TrendRealtimeDataSnapshot) archive().snapshot_table_.elementAt(i);
				assertEquals(times[i], s.timestamp_);
				assertEquals(levels[i], s.snapshot_[0].getFloat(), 0);
				assertTrue(s.validity_[0]);
				assertFalse(s.validity_[1]);
			}
			assertEquals(time(t1 + 4000), ((MwtLabel[]) field(trend_.panel_, "time_axe_labels_"))[0].getText());
		}

		// a step inside the buffer asks nothing; an hour on leaves it and asks again
		press(TrendConst.ACTION_BACKWARD);
		assertFalse(archive().in_progress_);
		assertEquals(t1 + 3000, archive().t_frame_min_);
		assertEquals(t1 - 6000, archive().t_buf_min_);
		press(TrendConst.ACTION_FORWARD_HOUR);
		waitForArchive();
		// An hour on leaves the buffer, and the new buffer again starts 10 seconds before the
		// frame.
		assertEquals(t1 + 3603000, archive().t_frame_min_);
		assertEquals(t1 + 3593000, archive().t_buf_min_);
		// The first point there is the level in effect, 30, from the last change before it.
		assertEquals(30.0f, ((TrendRealtimeDataSnapshot) archive().snapshot_table_.elementAt(0)).snapshot_[0].getFloat(), 0);
		assertTrue(trend_.buttons_[TrendConst.ACTION_FORWARD].isEnabled());
		press(TrendConst.ACTION_END);
		// END puts the frame end at the present time, within a second of this check.
		assertTrue(archive().t_frame_max_ >= System.currentTimeMillis() - 1000);
		assertFalse(trend_.buttons_[TrendConst.ACTION_FORWARD].isEnabled());

		// Stop while a request runs waits for it and drops the history
		press(TrendConst.ACTION_BACKWARD_DAY);
		EmulatedPhone.press("Stop");
		assertFalse(archive().in_progress_);
		assertTrue(archive().snapshot_table_ == null);
		// and Start asks for it again
		RunProjectTest.login("operator", "1234");
		waitForArchive();
		assertTrue(archive().snapshot_table_ != null);
		EmulatedPhone.press("Stop");

		press(TrendConst.ACTION_ARCH_ACCESS);
		// Pressing the archive button again returns to realtime mode.
		assertEquals(TrendConst.MODE_REALTIME, trend_.info_.mode_);
	}
}
