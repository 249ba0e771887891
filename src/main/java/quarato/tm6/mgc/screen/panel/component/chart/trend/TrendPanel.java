/*
 * Draws a scrollable trend chart: an analog plot with a value scale for one selected curve, a band
 * below it with one row per visible digital curve, and, when mode_ is nonzero, a row of time
 * labels plus a date label at the bottom. The constructor sizes the axis tables and labels from
 * the trend definition's step and grid counts. init counts the bound curves and builds the digital
 * labels, and adjustLabelSize fixes label widths. doLayout then turns the panel size into pixel
 * positions stored in the tables, and paintComponent draws from those tables while holding the
 * realtime or archive data object as a lock. updateRealtimeData takes the same lock, so painting
 * never sees the data or the time labels half updated.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.application.Settings;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.MwtStateListener;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.tools.MwtDimension;
import quarato.tm6.mgc.mwt.tools.MwtRectangle;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.util.text.DateTimeFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements MwtStateListener so that stateChanged can be driven both by init (flag 0x10, param 0)
 * and by any component that reports curve selection or visibility changes.
 */
class TrendPanel extends MwtContainer implements MwtStateListener {
	// Constants
	public static final int FLAG_REALTIME_FRAME_CHANGED = 0x00000001;
	
	/**
	 * Bits OR-ed together for adjustLabelSize; each bit selects one label group whose width is
	 * recomputed.
	 */
	private static final int ADJUST_SIZE_SCALE = 0x00000001;
	private static final int ADJUST_SIZE_DIGITAL = 0x00000002;
	private static final int ADJUST_SIZE_TIME = 0x00000004;

	// Variables
	private TrendInfo info_;
	/**
	 * Number of trend lines whose arg_binding_ is not -1. It is used as an index bound: analog
	 * lines are taken from 0 to analog_curve_number_-1 and digital lines from there up to
	 * curve_number_.
	 */
	private int curve_number_ = 0;
	/**
	 * Index of the trend line whose y range labels the scale axis. init sets it to -1 until a
	 * scale is selected.
	 */
	private int active_scale_ = 0;
	private int analog_curve_number_ = 0;
	private int digital_curve_number_ = 0;
	/**
	 * Number of digital rows currently shown. stateChanged changes it and doLayout sizes the
	 * digital band from it.
	 */
	private int visible_digital_curve_number_ = 0;
	/**
	 * Vertical scroll in pixels, changed one pixel per key press in traverse and applied as a
	 * translation in paintComponent.
	 */
	private int content_v_offset_ = 0;
	/**
	 * Height the chart needs, never less than the panel height. When it is larger, doLayout makes
	 * the panel traversable so it can scroll.
	 */
	private int content_height_ = 0;
	/**
	 * Plot areas in panel coordinates. Each is reset to zero size on every layout, and paintScales
	 * skips a band whose rectangle stays empty.
	 */
	private MwtRectangle analog_rect_ = new MwtRectangle();
	private MwtRectangle digital_rect_ = new MwtRectangle();
	/**
	 * X of every one of the x_step_+1 vertical grid lines. It stays null when x_grid_ is 1,
	 * because then every grid line is also an axis line and time_axe_table_ alone is enough.
	 */
	private int[] time_grid_table_;
	/**
	 * X of the labelled vertical lines, one per time label: every x_grid_-th grid line.
	 */
	private int[] time_axe_table_;
	/**
	 * Y counterparts of the time tables. Index 0 is the bottom line, which matches the lowest
	 * scale value.
	 */
	private int[] scale_grid_table_;
	private int[] scale_axe_table_;
	/**
	 * Y of the separator lines between digital rows, taken from the top of every row after the
	 * first.
	 */
	private int[] digital_axe_table_;
	private MwtLabel[] scale_axe_labels_;
	private MwtLabel[] digital_axe_labels_;
	private MwtLabel[] time_axe_labels_;
	private MwtLabel date_label_;
	/**
	 * Formats cached from Settings, so updateTimeFormat can tell whether labels must be resized.
	 */
	private String date_format_;
	private String time_format_;

	// Methods
	TrendPanel(TrendInfo info) {
		info_ = info;

		setBackgroundColor(info_.trend_def_.background_color_);

		// One small proportional font is used for every label; its height is the row height for
		// all labels.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int label_height = font.getHeight();
		
		// Allocates an array of time axe components.
		if (info_.trend_def_.x_grid_ == 1) {
			// Example: x_step_ 10 with x_grid_ 1 gives 11 axis positions and no separate grid
			// table.
			time_axe_table_ = new int[info_.trend_def_.x_step_ + 1];
		} else {
			time_grid_table_ = new int[info_.trend_def_.x_step_ + 1];
			// Example: x_step_ 10 with x_grid_ 3 gives 11 grid positions and 10/3+1 = 4 axis
			// positions at grid indices 0, 3, 6 and 9. The right border (index 10) is then not an
			// axis line.
			time_axe_table_ = new int[info_.trend_def_.x_step_ / info_.trend_def_.x_grid_ + 1];
		}

		// Adds components used to draw time axes if necessary.
		if (info_.mode_ != TrendConst.MODE_PURE_REALTIME) {
			// Time labels and the date label exist only when mode_ is nonzero. In mode 0
			// date_label_ stays null, and doLayout, adjustLabelSize and paintScales test that.
			time_axe_labels_ = new MwtLabel[time_axe_table_.length];
			for (int i = 0; i < time_axe_labels_.length; ++i) {
				addComponent(time_axe_labels_[i] = new MwtLabel());
				time_axe_labels_[i].setForegroundColor(info_.trend_def_.axe_color_);
				time_axe_labels_[i].setHorizontalAlignment(Graphics.HCENTER);
			}
			// The first label is aligned like the date label. The last label gets alignment 8 only
			// when the last axis line lands on the right border (x_step_ divisible by x_grid_);
			// this matches the right-edge placement in doLayout. Otherwise it keeps the inner
			// labels' alignment.
			time_axe_labels_[0].setHorizontalAlignment(Graphics.LEFT);
			if (info_.trend_def_.x_grid_ == 1 || info_.trend_def_.x_step_ % info_.trend_def_.x_grid_ == 0)
				time_axe_labels_[time_axe_labels_.length - 1].setHorizontalAlignment(Graphics.RIGHT);
	
			addComponent(date_label_ = new MwtLabel());
			date_label_.setForegroundColor(info_.trend_def_.axe_color_);
			date_label_.setHorizontalAlignment(Graphics.LEFT);
		}
		
		// Allocates an array of scale axe components.
		if (info_.trend_def_.y_grid_ == 1) {
			scale_axe_table_ = new int[info_.trend_def_.y_step_ + 1];
		} else {
			scale_grid_table_ = new int[info_.trend_def_.y_step_ + 1];
			scale_axe_table_ = new int[info_.trend_def_.y_step_ / info_.trend_def_.y_grid_ + 1];
		}
		

		// Scale labels are created even when no analog curve exists; doLayout still counts their
		// height in content_height_.
		scale_axe_labels_ = new MwtLabel[scale_axe_table_.length];
		for (int i = 0; i < scale_axe_labels_.length; ++i) {
			addComponent(scale_axe_labels_[i] = new MwtLabel());
			scale_axe_labels_[i].setHorizontalAlignment(Graphics.RIGHT);
		}
		
		// The cast relies on every component added so far being a label (time, date and scale
		// labels). Digital labels are added later by init, which styles them itself.
		for (int i = 0; i < super.getComponentCount(); ++i) {
			MwtLabel c = (MwtLabel)super.getComponent(i);
			c.setOpaque(false);
			c.setSize(0, label_height);
			c.setFont(font);
		}

		init();
	}
	
	/**
	 * Rebuilds all curve-dependent state. It first removes digital labels left from an earlier
	 * call, then recounts curves, creates one label per digital curve, selects scale 0 when analog
	 * curves exist, reads the time formats and sizes the labels. It can therefore run again after
	 * the trend lines change.
	 */
	void init() {
		// Initializes component size.
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int label_height = font.getHeight();

		// Removes all visual components related to previous trend lines.
		if (digital_axe_labels_ != null) {
			for (int i = 0; i < digital_axe_labels_.length; ++i) {
				removeComponent(digital_axe_labels_[i]);
				digital_axe_labels_[i] = null;
			}
		}
		
		curve_number_ = 0;
		analog_curve_number_ = digital_curve_number_ = 0;
		// With -1, the stateChanged call below finds no current scale (tld_c is null) and so
		// always writes the scale label texts.
		active_scale_ = -1;
		digital_axe_table_ = null;
		digital_axe_labels_ = null;

		// Counts all active curves.
		for (int i = 0; i < info_.trend_def_.trend_lines_.length; ++i)
			if (info_.trend_def_.trend_lines_[i].arg_binding_ != -1)
				++curve_number_;
		
		// With no bound curves it returns before labels are sized or formats are read, leaving
		// digital_axe_table_ and digital_axe_labels_ null.
		if (curve_number_ == 0)
			return;

		// Separates curves on analog and digital lines.
		for (int i = 0; i < curve_number_; ++i)
			if (info_.trend_def_.trend_lines_[i].arg_binding_ == -1 || info_.trend_def_.trend_lines_[i].type_ != TrendLineDefinition.TYPE_VALUE_ANALOG)
				++digital_curve_number_;
			else
				++analog_curve_number_;
		
		// Allocates arrays of components for drawing axes.
		digital_axe_table_ = new int[Math.max(0, digital_curve_number_ - 1)];
		// One label per digital curve but one separator fewer, since separators lie between rows.
		// For example, 3 digital curves give 2 separators; Math.max keeps the length at 0 when
		// there are none.
		digital_axe_labels_ = new MwtLabel[digital_curve_number_];
		
		for (int i = 0; i < digital_curve_number_; ++i) {
			digital_axe_labels_[i] = new MwtLabel();
			digital_axe_labels_[i].setOpaque(false);
			digital_axe_labels_[i].setForegroundColor(info_.trend_def_.axe_color_);
			digital_axe_labels_[i].setSize(0, label_height);
			digital_axe_labels_[i].setHorizontalAlignment(Graphics.RIGHT);
			digital_axe_labels_[i].setFont(font);
			addComponent(digital_axe_labels_[i]);
		}
		
		// Updates curve number: digital lines defined as hidden take no row.
		visible_digital_curve_number_ = 0;
		for (int i = 0; i < curve_number_; ++i)
			if (info_.trend_def_.trend_lines_[i].type_ != TrendLineDefinition.TYPE_VALUE_ANALOG && info_.trend_def_.trend_lines_[i].visible_)
				++visible_digital_curve_number_;
		
		// Selects first analog scale.
		if (analog_curve_number_ > 0)
			stateChanged(null, TrendLegend.STATE_FLAG_ACTIVE_SCALE, new Integer(0));
		
		// Must run before adjustLabelSize, because the time label width depends on time_format_
		// containing an AM/PM marker.
		updateTimeFormat(false);
		adjustLabelSize(ADJUST_SIZE_SCALE | ADJUST_SIZE_DIGITAL | ADJUST_SIZE_TIME);
	}
	
	/**
	 * Re-reads both formats from Settings. It picks the millisecond time format when the time
	 * between labelled lines, (t_range_ / x_step_) * x_grid_ in milliseconds, leaves a nonzero
	 * remainder mod 1000. Example: t_range_ 60000, x_step_ 10, x_grid_ 1 gives 6000 % 1000 = 0, so
	 * the plain format is used. t_range_ 5000 gives 500, so the millisecond format is used.
	 */
	void updateTimeFormat(boolean update_layout_if_need) {
		Settings settings = new Settings();
		boolean update_layout = false;

		if (date_format_ == null || settings.getDateFormat().compareTo(date_format_) != 0) {
			date_format_ = settings.getDateFormat();
			update_layout = true;
		}
			
		String time_format = (long)(((float)info_.trend_def_.t_range_ / info_.trend_def_.x_step_) * info_.trend_def_.x_grid_) % 1000 == 0 ? 
				settings.getTimeFormat() : settings.getTimeFormatWithMs(true);
			
		if (time_format_ == null || time_format_.compareTo(time_format) != 0) {
			time_format_ = time_format;
			update_layout = true;
		}
			
		// Relayout happens only when the caller asks for it and a format actually changed. init
		// passes false because it sizes all labels right after.
		if (update_layout_if_need && update_layout) {
			adjustLabelSize(ADJUST_SIZE_TIME);
			doLayout();
		}
	}
	
	/**
	 * Drops every reference before the container cleanup. Every other method reads info_, so none
	 * of them can run after this.
	 */
	public void fini() {
		info_ = null;
		analog_rect_ = null;
		digital_rect_ = null;
		time_grid_table_ = null;
		time_axe_table_ = null;
		scale_grid_table_ = null;
		scale_axe_table_ = null;
		digital_axe_table_ = null;
		scale_axe_labels_ = null;
		digital_axe_labels_ = null;
		time_axe_labels_ = null;
		date_label_ = null;
		
		super.fini();
	}

	public MwtDimension getMinimumSize(MwtDimension r) {
		return super.getMinimumSize(r);
	}
	
	/**
	 * Reports the container's minimum size as the preferred size. Any extra space the parent
	 * grants is spread over the plot by doLayout.
	 */
	public MwtDimension getPreferredSize(MwtDimension r) {
		return super.getMinimumSize(r);
	}

	/**
	 * Every size or bounds change relays out, since all table positions derive from the panel
	 * width and height.
	 */
	public void setBounds(MwtRectangle r) {
		super.setBounds(r);
		doLayout();
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		doLayout();
	}

	public void setSize(MwtDimension r) {
		super.setSize(r);
		doLayout();
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
		doLayout();
	}
	
	/**
	 * The first call takes focus, colours the parent's inner line border and returns true. After
	 * that, directions 1 and 6 scroll by one pixel and keep focus, while any other direction
	 * releases focus, clears the border colour and returns false so traversal moves on. The
	 * parent's border must be a compound border whose inner border is a line border. traversable_
	 * is set by doLayout only when the content overflows.
	 */
	public boolean traverse(int dir) {
		if (traversable_) {
			if (!focus_owner_) {
				focus_owner_ = true;
				((MwtLineBorder)((MwtCompoundBorder)getParent().getBorder()).getInsideBorder()).setColor(info_.panel_info_.focus_color_);
				// The focus state change is fired both when focus is gained and when it is lost.
				fireStateChanged(STATE_FLAG_FOCUS_OWNER);
				getParent().repaint();
				return true;
			} else switch(dir) {
			case Canvas.UP:
				if (content_v_offset_ > 0) {
					--content_v_offset_;
					repaint();
				}
				return true;
			case Canvas.DOWN:
				// Example: panel height 100 and content height 130 let the offset run from 0 to
				// 30.
				if (content_v_offset_ + getHeight() < content_height_) {
					++content_v_offset_;
					repaint();
				}
				return true;
			default:
				focus_owner_ = false;
				((MwtLineBorder)((MwtCompoundBorder)getParent().getBorder()).getInsideBorder()).setColor(0);
				fireStateChanged(STATE_FLAG_FOCUS_OWNER);
				getParent().repaint();
				return false;
			}
		}
	
		return false;
	}
	
	/**
	 * param is a trend line index. Flag 0x20 reports a visibility toggle; flag 0x10 selects the
	 * line whose range labels the scale axis. A non-Integer param is ignored.
	 */
	public void stateChanged(MwtComponent c, int state_change_flags, Object param) {
		if (param != null && param instanceof Integer) {
			int curve_id = ((Integer)param).intValue();
			
			// Only lines whose type_ is not 1 count as digital here. The count follows the line's
			// current visible_ value, one step per call, so each toggle must be reported exactly
			// once.
			if ((state_change_flags & TrendLegend.STATE_FLAG_CURVE_VISIBILITY) != 0 && 
				info_.trend_def_.trend_lines_[curve_id].type_ != TrendLineDefinition.TYPE_VALUE_ANALOG) {
					// Adjust curve number.
					if (info_.trend_def_.trend_lines_[curve_id].visible_)
						++visible_digital_curve_number_;
					else
						--visible_digital_curve_number_;
					doLayout();
			}
				
			// An index outside the analog range still becomes active_scale_, but it leaves the
			// label texts and colours as they were.
			if ((state_change_flags & TrendLegend.STATE_FLAG_ACTIVE_SCALE) != 0) {
				TrendLineDefinition tld_c = (active_scale_ >= 0 && active_scale_ < analog_curve_number_) ? 
						info_.trend_def_.trend_lines_[active_scale_] : null;
				TrendLineDefinition tld_n = (curve_id >= 0 && curve_id < analog_curve_number_) ? 
						info_.trend_def_.trend_lines_[curve_id] : null;
					
				active_scale_ = curve_id;
				if (tld_n != null) {
					// Texts are rewritten only when the range differs from the previous scale. The
					// label colour is always switched to the newly selected curve's colour.
					if (tld_c == null || tld_c.y_max_ != tld_n.y_max_ || tld_c.y_min_ != tld_n.y_min_) {
						float scale_step = tld_n.y_max_ - tld_n.y_min_;
						// Example: y_min_ 0, y_max_ 100, y_step_ 10, y_grid_ 2 give a step of 20
						// and labels 0, 20, 40, 60, 80. The top label is set straight from y_max_,
						// so accumulated float error never shows at the top.
						scale_step = (scale_step / info_.trend_def_.y_step_) * info_.trend_def_.y_grid_;
					
						float scale_value = tld_n.y_min_;
						for (int i = 0; i < scale_axe_labels_.length - 1; ++i) {
							scale_axe_labels_[i].setText(String.valueOf(scale_value));
							scale_value += scale_step;
						}
						scale_axe_labels_[scale_axe_labels_.length - 1].setText(String.valueOf(tld_n.y_max_));
					}

					for (int i = 0; i < scale_axe_labels_.length; ++i)
						scale_axe_labels_[i].setForegroundColor(tld_n.color_);
				}
			}
		}
	}
	
	/**
	 * Positions are computed from the bottom of the content upward. The time labels come first,
	 * then the digital band above them, and the analog plot takes whatever height remains up to
	 * the top margin.
	 */
	public void doLayout() {
		int label_height = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		
		int trend_x_offset = 0;
		int trend_width = 0;
		int digital_trend_height = 0;
		int analog_trend_height = 0;
		
		analog_rect_.setSize(0, 0);
		digital_rect_.setSize(0, 0);
		
		// 8 is the top and bottom margin of 4 pixels each. The top margin reappears in
		// analog_rect_'s y and the bottom one in the start of v_offset.
		content_height_ = 8;
		
		// Calculates a width of all trend axis and an vertical offset of trend were started.
		if (digital_curve_number_ != 0)
			trend_x_offset = digital_axe_labels_[0].getWidth();
		// The left column is as wide as the widest digital, scale or date label. Example: widths
		// 40, 30 and 60 give an offset of 68 after adding 8, and a 240-pixel panel then leaves
		// trend_width 240 - 68 - 4 = 168.
		if (analog_curve_number_ != 0)
			trend_x_offset = Math.max(trend_x_offset, scale_axe_labels_[0].getWidth());
		
		if (date_label_ != null)
			trend_x_offset = Math.max(trend_x_offset, date_label_.getWidth());
		
		trend_x_offset += 8;
		trend_width = getWidth() - trend_x_offset - 4;
		
		// Calculates the height of digital axis.
		if (visible_digital_curve_number_ != 0) {
			digital_trend_height = visible_digital_curve_number_ * label_height;
			content_height_ += digital_trend_height;
		}
		
		// Calculates the height of analog axis.
		if (scale_axe_labels_ != null) {
			// The analog band needs at least one label height per scale label so the labels cannot
			// overlap.
			analog_trend_height = scale_axe_labels_.length * label_height;
			content_height_ += analog_trend_height;
		}
		
		if (digital_trend_height != 0 && analog_trend_height != 0)
			content_height_ += 4;
		// Example: label height 12, 2 visible digital rows, 6 scale labels and a time row give 8 +
		// 24 + 72 + 4 + 16 = 124, raised to the panel height if that is larger.
		if (info_.mode_ != TrendConst.MODE_PURE_REALTIME)
			content_height_ += 4 + label_height;
		
		// Updates content height.
		content_height_ = Math.max(content_height_, getHeight());
		
		// Calculates location of analog and digital axes.
		int v_offset = content_height_ - 4;
		
		// Calculates time axe offsets.
		float x_step = (float)trend_width / info_.trend_def_.x_step_;
		// Inner lines are filled right to left starting one step inside the right border, while
		// both borders are set exactly. Example: width 168 and x_step_ 10 give steps of 16.8, so
		// index 9 lands at (int)219.2 = 219 and the borders at 68 and 236.
		float x_offset = trend_x_offset + trend_width - x_step;

		// Updates time axes.
		if (time_grid_table_ != null) {
			time_grid_table_[0] = trend_x_offset;
			time_grid_table_[time_grid_table_.length - 1] = trend_x_offset + trend_width;
			for (int i = time_grid_table_.length - 2; i > 0; --i) {
				time_grid_table_[i] = (int)(x_offset);
				x_offset -= x_step;
			}

			
			// Copies every x_grid_-th grid position into the axis table, so axis lines always sit
			// exactly on grid lines.
			for (int i = 0, j = 0; i < time_axe_table_.length; ++i, j += info_.trend_def_.x_grid_)
				time_axe_table_[i] = time_grid_table_[j];			
		} else {
			// With x_grid_ 1 the axis table has x_step_+1 entries and is filled the same way
			// directly.
			time_axe_table_[0] = trend_x_offset;
			time_axe_table_[time_axe_table_.length - 1] = trend_x_offset + trend_width;
			for (int i = time_axe_table_.length - 2; i > 0; --i) {
				time_axe_table_[i] = (int)(x_offset);
				x_offset -= x_step;
			}
		}
		
		if (date_label_ != null) {
			// All time labels share one width from adjustLabelSize, so inner labels are centred on
			// their line by half that width.
			int label_offset = time_axe_labels_[0].getWidth() / 2; 
			 
			v_offset -= label_height;
			date_label_.setLocation(4, v_offset);
			// The first label's left edge sits on the left plot border.
			time_axe_labels_[0].setLocation(time_axe_table_[0], v_offset);
			for (int i = time_axe_labels_.length - 2; i > 0; --i)
				time_axe_labels_[i].setLocation(time_axe_table_[i] - label_offset, v_offset);

			// The last label is centred only when the last axis line is not the right border.
			// Otherwise its right edge is aligned to the border so it stays inside the plot width.
			if (time_grid_table_ != null && time_grid_table_[time_grid_table_.length - 1] != time_axe_table_[time_axe_table_.length - 1])
				time_axe_labels_[time_axe_labels_.length - 1].setLocation(time_axe_table_[time_axe_table_.length - 1] - label_offset, v_offset);
			else
				time_axe_labels_[time_axe_labels_.length - 1].setLocation(time_axe_table_[time_axe_table_.length - 1] - time_axe_labels_[time_axe_labels_.length - 1].getWidth(), v_offset);
			v_offset -= 4;
		}

		// Updates visibility of digital axe labels.
		if (digital_axe_labels_ != null)
			for (int i = 0; i < digital_axe_labels_.length; ++i)
				digital_axe_labels_[i].setVisible(i < visible_digital_curve_number_);
		
		// Updates digital axes.
		if (visible_digital_curve_number_ != 0) {
			v_offset -= digital_trend_height;
			digital_rect_.setBounds(trend_x_offset, v_offset, trend_width, digital_trend_height);
			
			// Labels form a right-aligned column ending 4 pixels left of the plot.
			int x = trend_x_offset - 4 - digital_axe_labels_[0].getWidth();
			int y = digital_rect_.getY();
			// Walks the digital trend lines after the analog ones and gives each visible line the
			// next row from the top, labelled with the channel name, a dot and the attribute id.
			for (int i = analog_curve_number_, j = 0; i < curve_number_; ++i) {
				TrendLineDefinition tld = info_.trend_def_.trend_lines_[i];
				if (tld.visible_) {
					ChannelArgument arg = info_.panel_info_.argument_manager_.getArgument(tld.arg_binding_);
					ChannelBase channel = (ChannelBase)info_.panel_info_.project_info_.rtm_.getChannelTable().get(arg.getChannelID());
					String label =  channel.getName() + "." + (arg.getAttributeID());
					digital_axe_labels_[j].setText(label);
					digital_axe_labels_[j++].setLocation(x, y);
					y += label_height;
				}
			}
				
			// Separator j-1 takes the top of row j, so no line is drawn above the first row. Only
			// the rows of visible lines are separated; paintScales draws no more than these.
			for (int i = 0, j = 1; i < visible_digital_curve_number_ - 1; ++i, ++j)
				digital_axe_table_[i] = digital_axe_labels_[j].getLocation().getY();
			v_offset -= 4;
		}
		
		// Updates analog axes.
		if (analog_curve_number_ != 0) {
			// The plot starts half a label below the top margin and ends half a label above the
			// digital band or time labels, so the scale labels centred on the top and bottom lines
			// stay inside the content.
			analog_rect_.setLocation(trend_x_offset, 4 + label_height / 2);
			analog_rect_.setSize(trend_width, v_offset - analog_rect_.getY() - label_height / 2);
			
			// Precalculates current state of trend axis and grid.
			float y_step = (float)analog_rect_.getHeight() / info_.trend_def_.y_step_;
			// Inner lines are filled from the top down while the index decreases, so index k ends
			// at bottom - k * step. Example: height 120, top 10 and y_step_ 10 give index 10 at
			// 10, index 9 at 22, index 1 at 118 and index 0 at 130.
			float y_offset = analog_rect_.getY() + y_step;
			
			if (scale_grid_table_ != null) {
				scale_grid_table_[0] = analog_rect_.getY() + analog_rect_.getHeight(); 
				scale_grid_table_[scale_grid_table_.length - 1] = analog_rect_.getY();
				for (int i = scale_grid_table_.length - 2; i > 0; --i) {
					scale_grid_table_[i] = (int)(y_offset);
					y_offset += y_step;
				}
				
				for (int i = 0, j = 0; i < scale_axe_table_.length; ++i, j += info_.trend_def_.y_grid_)
					scale_axe_table_[i] = scale_grid_table_[j];
			} else {
				scale_axe_table_[0] = analog_rect_.getY() + analog_rect_.getHeight();
				scale_axe_table_[scale_axe_table_.length - 1] = analog_rect_.getY();
				for (int i = scale_axe_table_.length - 2; i > 0; --i) {
					scale_axe_table_[i] = (int)(y_offset);
					y_offset += y_step;
				}				
			}
				
			// Scale labels are right-aligned 4 pixels left of the plot and centred vertically on
			// their lines.
			int label_x = trend_x_offset - 4 - scale_axe_labels_[0].getWidth();
			int label_offset = label_height / 2;
			for (int i = 0; i < scale_axe_labels_.length; ++i)
				scale_axe_labels_[i].setLocation(label_x, scale_axe_table_[i] - label_offset);
		}
		
		traversable_ = content_height_ > getHeight();
	}

	/**
	 * Widths are derived from every text a label could hold, not its current text. Switching
	 * scales, showing digital lines or updating times therefore never changes the layout.
	 */
	private void adjustLabelSize(int flags) {
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// Adjusts width of scale axis labels to fit all analog scales.
		if ((flags & ADJUST_SIZE_SCALE) != 0 && analog_curve_number_ != 0) {
			int max_scale_width = 0;
			// Every analog curve's possible scale values are measured, so selecting another scale
			// in stateChanged needs no relayout.
			for (int i = 0; i < analog_curve_number_; ++i) {
				TrendLineDefinition tld = info_.trend_def_.trend_lines_[i];
				
				float scale_step = tld.y_max_ - tld.y_min_;
				scale_step = (scale_step / info_.trend_def_.y_step_) * info_.trend_def_.y_grid_;
				float scale_value = tld.y_min_;
				for (int j = 0; j < scale_axe_table_.length; ++j) {
					max_scale_width = Math.max(max_scale_width, font.stringWidth(String.valueOf(scale_value)));
					scale_value += scale_step;
				}
			}
			max_scale_width += 4;
			for (int i = 0; i < scale_axe_labels_.length; ++i)
				scale_axe_labels_[i].setSize(max_scale_width, scale_axe_labels_[i].getHeight());
		}

		if ((flags & ADJUST_SIZE_DIGITAL) != 0 && digital_curve_number_ != 0) {
			int max_label_width = 0;
			
			// All digital curves are measured, hidden ones included, so making a line visible
			// never widens the column.
			for (int i = analog_curve_number_; i < curve_number_; ++i) {
				TrendLineDefinition tld = info_.trend_def_.trend_lines_[i];
				ChannelArgument arg = info_.panel_info_.argument_manager_.getArgument(tld.arg_binding_);
				ChannelBase channel = (ChannelBase)info_.panel_info_.project_info_.rtm_.getChannelTable().get(arg.getChannelID());
				String label =  channel.getName() + "." + (arg.getAttributeID());
				max_label_width = Math.max(max_label_width, font.stringWidth(label));
			}
			
			max_label_width += 4;
			for (int i = 0; i < digital_axe_labels_.length; ++i)
				digital_axe_labels_[i].setSize(max_label_width, digital_axe_labels_[i].getHeight());			
		}

		// Adjusts size of time lables.
		if ((flags & ADJUST_SIZE_TIME) != 0 && date_label_ != null) {
			// The date label width comes from a fixed digit pattern, not from date_format_.
			date_label_.setSize(font.stringWidth("00/00/0000") + 4, date_label_.getHeight());
			
			// Keeps only the millisecond part of the time between labelled lines. Example: 0.25
			// becomes 250, trailing zeros are stripped to "25", and the pattern becomes
			// 00:00:00.00; a step of 0.5 adds a single digit.
			int i_time_step = (int)(((float)info_.trend_def_.t_range_ / info_.trend_def_.x_step_) * info_.trend_def_.x_grid_) % 1000;
			String time_pattern = "00:00:00";

			if (i_time_step != 0) {
				String s_time_step = String.valueOf(i_time_step);
				while (s_time_step.endsWith("0"))
					s_time_step = s_time_step.substring(0, s_time_step.length() - 1);
				
				time_pattern += ".";
				for (int i = 0; i < s_time_step.length(); ++i)
					time_pattern += "0";
			}
			
			// Room for an AM/PM suffix is added when the time format contains AP or ap.
			if (time_format_.indexOf("AP") >= 0)
				time_pattern += " AM";
			else if (time_format_.indexOf("ap") >= 0)
				time_pattern += " am";
			
			int time_pattern_width = font.stringWidth(time_pattern) + 4;
			for (int i = 0; i < time_axe_labels_.length; ++i)
				time_axe_labels_[i].setSize(time_pattern_width, time_axe_labels_[i].getHeight());
		}
	}
	
	/**
	 * Acts only in modes 0 and 1 and only when realtime data exists, holding the same lock that
	 * paintComponent uses. Time labels are rewritten only in mode 1 when the frame changed,
	 * because mode 0 has no time labels.
	 */
	void updateRealtimeData(int flags) {
		if (info_.trend_def_.realtime_trend_data_ != null && (info_.mode_ == TrendConst.MODE_REALTIME || info_.mode_ == TrendConst.MODE_PURE_REALTIME)) {
			synchronized(info_.trend_def_.realtime_trend_data_) {
				if (info_.mode_ == TrendConst.MODE_REALTIME && (flags & FLAG_REALTIME_FRAME_CHANGED) != 0) {
					// repaint_blocked_ stays true while the label texts change and is cleared
					// before the single repaint() below.
					repaint_blocked_ = true;
					// An empty snapshot table clears the date and every time label.
					if (info_.trend_def_.realtime_trend_data_.snapshot_table_.isEmpty()) {
						date_label_.setText(null);
						for (int i = 0; i < time_axe_labels_.length; ++i)
							time_axe_labels_[i].setText(null);
					} else {
						updateTimeLabels(info_.trend_def_.realtime_trend_data_.t_frame_min_, info_.trend_def_.realtime_trend_data_.t_frame_max_);
					}
					repaint_blocked_ = false;
				}
				repaint();
			}
		}
	}
	
	/**
	 * The first label and the date show t_min. Label i shows the time of its axis line, grid line
	 * i * x_grid_, that is t_min plus i labelled-line intervals; the last shows t_max when that
	 * line is the right border. Example: t_min 0, a step of 10000 and 7 labels put label 5 at
	 * 50000 and label 1 at 10000; x_step_ 10 and x_grid_ 3 put the last of 4 labels at 9 tenths.
	 */
	void updateTimeLabels(long t_min, long t_max) {
		// Prepare variables.
		Calendar c = Calendar.getInstance();
		long time_step = (long)(((float)info_.trend_def_.t_range_ / info_.trend_def_.x_step_) * info_.trend_def_.x_grid_);
		long time = t_min + (time_axe_labels_.length - 2) * time_step;
		
		// Updates labels.
		c.setTime(new Date(t_min));
		date_label_.setText(DateTimeFormatter.toString(c, date_format_));
		time_axe_labels_[0].setText(DateTimeFormatter.toString(c, time_format_));

		c.setTime(new Date((info_.trend_def_.x_step_ % info_.trend_def_.x_grid_ == 0) ? t_max : time + time_step));
		time_axe_labels_[time_axe_labels_.length - 1].setText(DateTimeFormatter.toString(c, time_format_));

		for (int i = time_axe_labels_.length - 2; i > 0; --i) {
			c.setTime(new Date(time));
			time_axe_labels_[i].setText(DateTimeFormatter.toString(c, time_format_));
			time -= time_step;
		}
	}
	
	/**
	 * The archive counterpart of updateRealtimeData: in mode 2 the time labels follow the archive
	 * frame, under the archive data's lock.
	 */
	void updateArchiveData() {
		if (info_.trend_def_.archive_trend_data_ != null && info_.mode_ == TrendConst.MODE_ARCHIVE) {
			synchronized(info_.trend_def_.archive_trend_data_) {
				repaint_blocked_ = true;
				updateTimeLabels(info_.trend_def_.archive_trend_data_.t_frame_min_, info_.trend_def_.archive_trend_data_.t_frame_max_);
				repaint_blocked_ = false;
			}
		}
		repaint();
	}
	
	protected void paintComponent(Graphics g, int w, int h) {
		// The scroll offset is applied as a translation for everything drawn below: scrolled
		// down, the content moves up.
		g.translate(0, -content_v_offset_);

		if (analog_curve_number_ == 0 && visible_digital_curve_number_ == 0)
			return;
		
		Object lock = null;
		// Modes 0 and 1 draw from the realtime data and modes 2 and 3 from the archive data. Any
		// other mode, or a missing data object, leaves lock null so only the background is drawn.
		switch (info_.mode_) {
		case TrendConst.MODE_PURE_REALTIME:
		case TrendConst.MODE_REALTIME:
			lock = info_.trend_def_.realtime_trend_data_;
			break;
		case TrendConst.MODE_ARCHIVE:
		case TrendConst.MODE_PURE_ARCHIVE:
			lock = info_.trend_def_.archive_trend_data_;
			break;
		}
		
		if (lock != null) {
			synchronized(lock) {
				paintScales(g);
				switch (info_.mode_) {
				case TrendConst.MODE_PURE_REALTIME:
				case TrendConst.MODE_REALTIME:
					paintRealtime(g);
					break;
				case TrendConst.MODE_ARCHIVE:
				case TrendConst.MODE_PURE_ARCHIVE:
					paintArchive(g);
					break;
				}
			}
		}
		
		g.translate(0, content_v_offset_);
	}
	
	/**
	 * Grid lines are drawn first in grid style and colour, then axis lines in axis colour over
	 * them, then solid frames around each non-empty band.
	 */
	void paintScales(Graphics g) {
		g.setStrokeStyle(info_.trend_def_.grid_style_);
		g.setColor(info_.trend_def_.grid_color_);
		
		if (scale_grid_table_ != null) {
			int x1 = analog_rect_.getX();
			int x2 = analog_rect_.getX() + analog_rect_.getWidth();
			
			for (int i = 0; i < scale_grid_table_.length; ++i)
				g.drawLine(x1, scale_grid_table_[i], x2, scale_grid_table_[i]);
		}
	
		if (digital_axe_table_ != null) {
			int x1 = digital_rect_.getX();
			int x2 = digital_rect_.getX() + digital_rect_.getWidth();
			
			for (int i = 0; i < visible_digital_curve_number_ - 1; ++i)
				g.drawLine(x1, digital_axe_table_[i], x2, digital_axe_table_[i]);
		}
		
		if (time_grid_table_ != null) {
			if (!analog_rect_.isEmpty()) {
				int y1 = analog_rect_.getY();
				// Vertical lines in the analog band are extended 4 pixels down to the time labels
				// only when there is no digital band between them and a time row exists.
				int y2 = analog_rect_.getY() + analog_rect_.getHeight() + (digital_rect_.isEmpty() && date_label_ != null ? 4 : 0);
				for (int i = 0; i < time_grid_table_.length; ++i)
					g.drawLine(time_grid_table_[i], y1, time_grid_table_[i], y2);
			}
			
			if (!digital_rect_.isEmpty()) {
				int y1 = digital_rect_.getY();
				int y2 = digital_rect_.getY() + digital_rect_.getHeight() + (date_label_ != null ? 4 : 0);
				
				for (int i = 0; i < time_grid_table_.length; ++i)
					g.drawLine(time_grid_table_[i], y1, time_grid_table_[i], y2);
			}
		}
		
		g.setColor(info_.trend_def_.axe_color_);
		if (scale_axe_table_ != null) {
			// Horizontal axis lines start 4 pixels left of the plot, forming ticks toward the
			// scale labels.
			int x1 = analog_rect_.getX() - 4;
			int x2 = analog_rect_.getX() + analog_rect_.getWidth();
			
			for (int i = 0; i < scale_axe_table_.length; ++i)
				g.drawLine(x1, scale_axe_table_[i], x2, scale_axe_table_[i]);
		}
	
		if (time_axe_table_ != null) {
			if (!analog_rect_.isEmpty()) {
				int y1 = analog_rect_.getY();
				int y2 = analog_rect_.getY() + analog_rect_.getHeight() + (digital_rect_.isEmpty() && date_label_ != null ? 4 : 0);
				
				for (int i = 0; i < time_axe_table_.length; ++i)
					g.drawLine(time_axe_table_[i], y1, time_axe_table_[i], y2);
			}
			
			if (!digital_rect_.isEmpty()) {
				int y1 = digital_rect_.getY();
				int y2 = digital_rect_.getY() + digital_rect_.getHeight() + (date_label_ != null ? 4 : 0);
				
				for (int i = 0; i < time_axe_table_.length; ++i)
					g.drawLine(time_axe_table_[i], y1, time_axe_table_[i], y2);
			}
		}
		
		g.setStrokeStyle(Graphics.SOLID);
		if (!analog_rect_.isEmpty())
			g.drawRect(analog_rect_.getX(), analog_rect_.getY(), analog_rect_.getWidth(), analog_rect_.getHeight());
		
		if (!digital_rect_.isEmpty())
			g.drawRect(digital_rect_.getX(), digital_rect_.getY(), digital_rect_.getWidth(), digital_rect_.getHeight());
	}
	
	/**
	 * Draws each pair of neighbouring snapshots as a segment. time_weight maps the span t_range_
	 * onto the plot width, so x = (timestamp - t_frame_min_) * time_weight. Segments that end
	 * before the frame are skipped, and the loop stops at the first one that starts after it.
	 */
	void paintRealtime(Graphics g) {
		paintSamples(g, info_.trend_def_.realtime_trend_data_.snapshot_table_, info_.trend_def_.realtime_trend_data_.t_frame_min_, info_.trend_def_.realtime_trend_data_.t_frame_max_);
	}

	/**
	 * Draws the samples between time_scale_min and time_scale_max, for realtime and archive data.
	 */
	private void paintSamples(Graphics g, Vector samples, long time_scale_min, long time_scale_max) {
		if (samples.isEmpty())
			return;
		
		int def_clip_x = g.getClipX(), def_clip_y = g.getClipY(), def_clip_w = g.getClipWidth(), def_clip_h = g.getClipHeight();

		// Both bands are as wide as the trend when laid out; one without curves stays 0x0.
		float time_weight = (float)Math.max(analog_rect_.getWidth(), digital_rect_.getWidth()) / info_.trend_def_.t_range_;

		// Draws analog trend data.
		if (analog_curve_number_ > 0) {
			g.translate(analog_rect_.getX(), analog_rect_.getY());
			// The clip is one pixel larger than the plot so lines on its right and bottom border
			// stay visible. The saved clip is restored afterwards.
			g.clipRect(0, 0, analog_rect_.getWidth() + 1, analog_rect_.getHeight() + 1);
			for (int i = 0; i < analog_curve_number_; ++i) {
				
				if (info_.trend_def_.trend_lines_[i].visible_) {
					float analog_scale_min = info_.trend_def_.trend_lines_[i].y_min_;
					float analog_scale_max = info_.trend_def_.trend_lines_[i].y_max_;
					// y_min_ maps to the bottom of the plot and y_max_ to the top. Example: height
					// 120, range 0 to 100 and a value of 25 give 120 - 25 * 1.2 = 90.
					float analog_scale_weight = analog_rect_.getHeight() / (analog_scale_max - analog_scale_min);
					
					g.setColor(info_.trend_def_.trend_lines_[i].color_);
					
					for (int j = 1; j < samples.size(); ++j) {
						TrendRealtimeDataSnapshot s1 = (TrendRealtimeDataSnapshot)samples.elementAt(j - 1);
						TrendRealtimeDataSnapshot s2 = (TrendRealtimeDataSnapshot)samples.elementAt(j);
		
						if (s2.timestamp_ < time_scale_min)
							continue;
						if (s1.timestamp_ > time_scale_max)
							break;
						
						// A segment is dotted when either end is invalid.
						g.setStrokeStyle((s1.validity_[i] && s2.validity_[i]) ? Graphics.SOLID : Graphics.DOTTED);
						
						int x1 = (int)((s1.timestamp_ - time_scale_min) * time_weight);
						int y1 = (int)(analog_rect_.getHeight() - (s1.snapshot_[i].getFloat() - analog_scale_min) * analog_scale_weight);
						int x2 = (int)((s2.timestamp_ - time_scale_min) * time_weight);
						int y2 = (int)(analog_rect_.getHeight() - (s2.snapshot_[i].getFloat() - analog_scale_min) * analog_scale_weight);
						
						// When validity changes between the two snapshots and the values differ, a
						// step is drawn instead of a slope: across at the first value, then up or
						// down to the second.
						if (s1.validity_[i] != s2.validity_[i] && y1 != y2) {
							g.drawLine(x1, y1, x2, y1);
							g.drawLine(x2, y1, x2, y2);
						} else {
							g.drawLine(x1, y1, x2, y2);
						}
					}	
				}
			}
			g.translate(-analog_rect_.getX(), -analog_rect_.getY());
			g.setClip(def_clip_x, def_clip_y, def_clip_w, def_clip_h);
		}
			
		if (visible_digital_curve_number_ > 0) {
			// Each visible digital curve gets an equal row. The on state is a bar from 4 pixels
			// into the row with height step - 8, and the off state is a line at the row middle.
			// Example: a 24-pixel row gives a bar from 4 to 20 and an off line at 12.
			int step_y = digital_rect_.getHeight() / visible_digital_curve_number_;
			int offset_on_y = 4;
			int offset_off_y = step_y / 2;
			int digital_line_height = step_y - 8;
			
			g.translate(digital_rect_.getX(), digital_rect_.getY());
			g.clipRect(0, 0, digital_rect_.getWidth() + 1, digital_rect_.getHeight() + 1);
			// The loop stops at the first unbound line after the analog ones.
			for (int i = analog_curve_number_; i < info_.trend_def_.trend_lines_.length && info_.trend_def_.trend_lines_[i].arg_binding_ != -1; ++i) {
				if (info_.trend_def_.trend_lines_[i].visible_) {
					// Type 2 lines are two-state. Other digital lines are multistate and are
					// filled with status_color_ indexed by the value, clamped to the table.
					// Example: with 4 colours, a value of 7 uses index 3 and -1 uses index 0.
					if (info_.trend_def_.trend_lines_[i].type_ == TrendLineDefinition.TYPE_VALUE_DIGITAL) {
						g.setColor(info_.trend_def_.trend_lines_[i].color_);

						for (int j = 1; j < samples.size(); ++j) {
							TrendRealtimeDataSnapshot s1 = (TrendRealtimeDataSnapshot)samples.elementAt(j - 1);
							TrendRealtimeDataSnapshot s2 = (TrendRealtimeDataSnapshot)samples.elementAt(j);
			
							if (s2.timestamp_ < time_scale_min)
								continue;
							if (s1.timestamp_ > time_scale_max)
								break;
							
							g.setStrokeStyle((!s1.validity_[i]) ? Graphics.DOTTED : Graphics.SOLID);

							int x1 = (int)((s1.timestamp_ - time_scale_min) * time_weight);
							int x2 = (int)((s2.timestamp_ - time_scale_min) * time_weight);
						
							if (s1.snapshot_[i].getBoolean())
								g.fillRect(x1, offset_on_y, x2 - x1 + 1, digital_line_height);
							else				
								g.drawLine(x1, offset_off_y, x2, offset_off_y);
						}
					} else {
						// Draw multistate digital trend line.
						for (int j = 1; j < samples.size(); ++j) {
							TrendRealtimeDataSnapshot s1 = (TrendRealtimeDataSnapshot)samples.elementAt(j - 1);
							TrendRealtimeDataSnapshot s2 = (TrendRealtimeDataSnapshot)samples.elementAt(j);
			
							if (s2.timestamp_ < time_scale_min)
								continue;
							if (s1.timestamp_ > time_scale_max)
								break;
							
							g.setStrokeStyle((!s1.validity_[i]) ? Graphics.DOTTED : Graphics.SOLID);

							int x1 = (int)((s1.timestamp_ - time_scale_min) * time_weight);
							int x2 = (int)((s2.timestamp_ - time_scale_min) * time_weight);
							
							
							g.setColor(info_.trend_def_.status_color_[Math.max(0, Math.min(info_.trend_def_.status_color_.length - 1, s1.snapshot_[i].getInt()))]);
							g.fillRect(x1, offset_on_y, x2 - x1 + 1, digital_line_height);
						}
					}
					// The row offset advances only for visible lines, matching the label order set
					// in doLayout.
					offset_on_y += step_y;
					offset_off_y += step_y;
				}
			}
			g.translate(-digital_rect_.getX(), -digital_rect_.getY());
			g.setClip(def_clip_x, def_clip_y, def_clip_w, def_clip_h);
		}
	}
	
	void paintArchive(Graphics g) {
		if (info_.trend_def_.archive_trend_data_.snapshot_table_ != null)
			paintSamples(g, info_.trend_def_.archive_trend_data_.snapshot_table_, info_.trend_def_.archive_trend_data_.t_frame_min_, info_.trend_def_.archive_trend_data_.t_frame_max_);
	}
}
