/*
 * Runs a trend chart panel. load reads its rectangle, colours and trend definition from the
 * project stream, and init picks the data buffers for the trend mode and builds the plot and
 * legend cards and a toolbar of buttons. While started, each updateData call samples every bound
 * curve into the realtime table and slides the realtime frame; archive views are filled by a
 * background thread that merges curve histories into a table of step-shaped samples. Toolbar
 * clicks reach actionPerformed, which switches mode or view, opens a Go to or Edit form answered
 * in commandAction, or moves the frame. The realtime and archive data objects are the locks shared
 * by sampling, the history thread and these handlers, and load must run before init and init
 * before start, since each reads what the earlier one set.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtActionListener;
import quarato.tm6.mgc.mwt.MwtButton;
import quarato.tm6.mgc.mwt.MwtComponent;
import quarato.tm6.mgc.mwt.MwtContainer;
import quarato.tm6.mgc.mwt.MwtLabel;
import quarato.tm6.mgc.mwt.MwtStateListener;
import quarato.tm6.mgc.mwt.border.MwtBevelBorder;
import quarato.tm6.mgc.mwt.border.MwtCompoundBorder;
import quarato.tm6.mgc.mwt.border.MwtEtchedBorder;
import quarato.tm6.mgc.mwt.border.MwtLineBorder;
import quarato.tm6.mgc.mwt.border.MwtTitledBorder;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.mwt.layout.MwtBorderLayout;
import quarato.tm6.mgc.mwt.layout.MwtCardLayout;
import quarato.tm6.mgc.mwt.layout.MwtFlowLayout;
import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;
import quarato.tm6.mgc.rtm.channel.ChannelBase;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;
import quarato.tm6.mgc.screen.panel.PanelInfo;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * Trend chart: a toolbar in the border layout's SOUTH slot and a card container in its CENTER slot
 * that flips between the plot (panel_) and its legend. Other methods look both up by these slots,
 * so they must match what initToolbar and initPanel add.
 */
public class ChartTrend extends MwtContainer implements PanelComponent, MwtActionListener, MwtStateListener, CommandListener
{
  /**
   * Bit in trend_flags_ that init tests. When it is clear, init replaces whatever mode info_ holds
   * with MODE_PURE_REALTIME, so archive access needs this bit set.
   */
  private static final int FLAG_PURE_REALTIME_TREND = 0x00000001;

  // Trend area background color
  static final int COLOR_BACKGROUND = 0x00ECE9D8;

  /**
   * Action ids are also indexes into buttons_ and into the per-action tables in initToolbar, and
   * their order matters. initToolbar and setupToolbarAppearance walk
   * ACTION_ARCH_ACCESS..ACTION_EDIT as mode buttons and ACTION_BEGIN..ACTION_END as scroll buttons
   * by index.
   */
  private static final int ACTION_ARCH_ACCESS   = 0;
  private static final int ACTION_LEGEND        = 1;
  private static final int ACTION_EDIT          = 2;
  private static final int ACTION_BEGIN         = 3;
  private static final int ACTION_BACKWARD_DAY  = 4;
  private static final int ACTION_BACKWARD_HOUR = 5;
  private static final int ACTION_BACKWARD      = 6;
  private static final int ACTION_GOTO          = 7;
  private static final int ACTION_FORWARD       = 8;
  private static final int ACTION_FORWARD_HOUR  = 9;
  private static final int ACTION_FORWARD_DAY   = 10;
  private static final int ACTION_END           = 11;
  /**
   * Count of actions. It sizes buttons_ and must equal the length of every per-action array in
   * initToolbar, which are indexed up to it.
   */
  private static final int ACTION_NUMBER        = 12;

  /**
   * Shared with the plot and legend, which get it in their constructors. It holds mode_, view_ and
   * trend_def_, whose realtime and archive data objects also serve as locks.
   */
  TrendInfo info_;

  TrendPanel panel_;

  TrendLegend legend_;

  /**
   * An entry stays null when initToolbar does not build that button for the current mode, so code
   * that reaches a button by index must hold to the modes that build it.
   */
  MwtButton[] buttons_ = new MwtButton[ACTION_NUMBER];

  /**
   * The items of the Go to time or Edit form while it is shown, and the panel to go back to.
   */
  DateField goto_field_;

  /**
   * Set by editTrend and read by applyEdit, with one popup per trend line in line order;
   * commandAction clears both arrays.
   */
  ChoiceGroup[] edit_sources_;

  ChoiceGroup[] edit_types_;

  /**
   * The displayable that was current when showDialog opened a form; commandAction puts it back and
   * then clears this field.
   */
  private Displayable active_panel_;

  /**
   * Archive mode's indicator bar: shows whether a history request runs.
   */
  MwtLabel request_indicator_;

  /**
   * Only builds TrendInfo from the panel info; trend_def_ is still unset until load fills it.
   */
  public ChartTrend(PanelInfo info)
  {
    setBackgroundColor(COLOR_BACKGROUND);

    setLayout(new MwtBorderLayout());

    // Stays false until start, which keeps updateData from sampling and lets stop end a running
    // history loop.
    traversable_ = false;

    info_ = new TrendInfo(info);
  }

  /**
   * Reads fields in a fixed stream order: the position rectangle, then a run of ints of which only
   * the second and fourth are used, as colours converted from BGR to RGB, then the trend
   * definition. Removing or reordering any read here shifts every later field.
   */
  public void load(ProjectInputStream in)
      throws Exception
  {
    position_.setRectangle
      (
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt()
      );

    // Read and dropped so that the stream stays aligned on the next field.
    in.readInt();

    int background_color;

    background_color = RGB.bgr2rgb(in.readInt());

    in.readInt();

    int foreground_color;

    foreground_color = RGB.bgr2rgb(in.readInt());

    in.readInt();

    // TrendDefinition reads the rest of the stream. The two colours are assigned after it is
    // built, so these stream values are the ones it keeps.
    info_.trend_def_ = new TrendDefinition(in, info_.panel_info_.argument_manager_);

    info_.trend_def_.axe_color_        = foreground_color;
    info_.trend_def_.background_color_ = background_color;
  }

  public void init()
  {
    // Needs load to have run, since trend_def_ is read straight away.
    if ((info_.trend_def_.trend_flags_ & FLAG_PURE_REALTIME_TREND) == 0)
    {
      // Without the flag the trend is forced to realtime mode
      info_.mode_ = TrendConst.MODE_PURE_REALTIME;
    }

    // Realtime data is built in every mode but pure archive, and archive data in every mode but
    // pure realtime, so the two mixed modes get both. Code that touches either object checks the
    // mode or null first.
    if (info_.mode_ != TrendConst.MODE_PURE_ARCHIVE)
    {
      info_.trend_def_.realtime_trend_data_ = new TrendRealtimeData();
    }

    if (info_.mode_ != TrendConst.MODE_PURE_REALTIME)
    {
      info_.trend_def_.archive_trend_data_ = new TrendArchiveData();
    }

    // initToolbar calls updateScrollerState, which repaints the SOUTH toolbar that initToolbar
    // itself adds. setupToolbarAppearance needs that toolbar and the built buttons, so this order
    // must hold.
    initTitle();
    initPanel();
    initToolbar();

    setupToolbarAppearance();

    doLayout();

    // Show trend panel card after layout is done
    ((MwtCardLayout)((MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER)).getLayout()).showComponent
      (
        (MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER),
        panel_
      );
  }

  private void initTitle()
  {
    // A null or empty title falls back to a plain raised bevel with no caption.
    if (info_.trend_def_.trend_title_ != null && info_.trend_def_.trend_title_.length() > 0)
    {
      setBorder(new MwtTitledBorder(new MwtEtchedBorder(MwtEtchedBorder.RAISED), info_.trend_def_.trend_title_));
    }
    else
    {
      setBorder(new MwtBevelBorder(MwtBevelBorder.RAISED));
    }
  }

  private void initPanel()
  {
    // Card container for the plot and legend. init and switchViewMode find it again through the
    // CENTER slot.
    MwtContainer panel_container;

    panel_container = new MwtContainer();

    MwtCardLayout layout = new MwtCardLayout();

    addComponent(panel_container, MwtBorderLayout.CENTER);

    panel_container.setOpaque(false);

    panel_container.setBackgroundColor(COLOR_BACKGROUND);

    panel_container.setBorder
      (
        new MwtCompoundBorder
          (
            new MwtBevelBorder(MwtBevelBorder.LOWERED),
            new MwtLineBorder(0)
          )
      );

    panel_container.setLayout(layout);

            // The plot is added first and the legend second. Both share info_, and cards are shown
            // by component, not by position.
            panel_container.addComponent(panel_ = new TrendPanel(info_));
          panel_container.addComponent(legend_ = new TrendLegend(info_));

            // The plot listens to legend state changes; fini removes this link before dropping
            // both.
            legend_.addStateListener(panel_);

    layout.showComponent(panel_container, panel_);
  }

  /**
   * Builds the buttons the mode allows and wires them to this component for clicks and state
   * changes. It then arranges them in the SOUTH toolbar; setupToolbarAppearance may still hide
   * built buttons later.
   */
  private void initToolbar()
  {
    // Image resource IDs of the toolbar buttons, in action order
    int[] button_image_ids =
    {
      101,
      102,
      103,
      104,
      105,
      106,
      107,
      112,
      108,
      109,
      110,
      111
    };

    // Only archive access and Legend act as toggles. Auto toggle flips their pressed look on each
    // click, while actionPerformed flips the mode or the view.
    boolean[] button_toggle_state = new boolean[ACTION_NUMBER];

    button_toggle_state[ACTION_ARCH_ACCESS] =
    button_toggle_state[ACTION_LEGEND] = true;

    // Archive access and Begin are built only in the two mixed modes, Legend and Edit always, and
    // the others whenever the mode is not pure realtime. For pure archive that leaves Legend, Edit
    // and Backward day through End.
    boolean non_pure_realtime = info_.mode_ != TrendConst.MODE_PURE_REALTIME;
    boolean non_pure_archive  = info_.mode_ != TrendConst.MODE_PURE_ARCHIVE;

    boolean[] button_create_state =
    {
      non_pure_realtime && non_pure_archive,
      true,
      true,
      non_pure_realtime && non_pure_archive,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime,
      non_pure_realtime
    };

    for (int i = 0; i < ACTION_NUMBER; i++)
    {
      if (button_create_state[i])
      {
        // Images come from the resource manager by id, in the order of button_image_ids.
        buttons_[i] = new MwtButton
          (
            info_.panel_info_.project_info_.resource_manager_.getImageSafe
              (
                button_image_ids[i]
              )
          );

        if (button_toggle_state[i])
        {
          buttons_[i].setToggle(true);
          buttons_[i].setAutoToggle(true);
        }

        // Each button reports clicks to actionPerformed and state changes, such as focus, to
        // stateChanged.
        buttons_[i].addActionListener(this);
        buttons_[i].addStateListener(this);
      }
    }

    MwtContainer toolbar;

    toolbar = new MwtContainer();

    // The SOUTH slot is where updateScrollerState and setupToolbarAppearance look the toolbar up
    // again.
    addComponent(toolbar, MwtBorderLayout.SOUTH);

    toolbar.setOpaque(false);

    if (info_.mode_ != TrendConst.MODE_PURE_REALTIME)
    {
      MwtContainer mode_toolbar;
      MwtContainer scroll_toolbar;
      MwtContainer indicator_toolbar;

      mode_toolbar = new MwtContainer();
      scroll_toolbar = new MwtContainer();
      indicator_toolbar = new MwtContainer();

      // Modes with archive data get three sections: mode buttons on the left, scroll buttons
      // centred, and the request indicator on the right.
      toolbar.setLayout(new MwtBorderLayout());

      toolbar.addComponent(mode_toolbar, MwtBorderLayout.WEST);
      toolbar.addComponent(scroll_toolbar, MwtBorderLayout.CENTER);
      toolbar.addComponent(indicator_toolbar, MwtBorderLayout.EAST);

      mode_toolbar.setOpaque(false);
      mode_toolbar.setLayout(new MwtFlowLayout(MwtFlowLayout.LEFT));
      scroll_toolbar.setOpaque(false);
      scroll_toolbar.setLayout(new MwtFlowLayout(MwtFlowLayout.CENTER));
      indicator_toolbar.setOpaque(false);
      indicator_toolbar.setLayout(new MwtFlowLayout(MwtFlowLayout.RIGHT));

      // In pure archive mode the loop starts at Legend, which skips the archive access button that
      // was not built there; otherwise it adds archive access, Legend and Edit.
      for (int i = info_.mode_ == TrendConst.MODE_PURE_ARCHIVE ? ACTION_LEGEND : ACTION_ARCH_ACCESS; i <= ACTION_EDIT; i++)
      {
        mode_toolbar.addComponent(buttons_[i]);
      }

      // In pure archive mode the loop starts at Backward day, which skips Begin, since Begin is
      // not built there; the other modes add Begin through End.
      for (int i = info_.mode_ == TrendConst.MODE_PURE_ARCHIVE ? ACTION_BACKWARD_DAY : ACTION_BEGIN; i <= ACTION_END; i++)
      {
        scroll_toolbar.addComponent(buttons_[i]);
      }

      // The indicator starts on the idle image; updateScrollerState swaps it while a history
      // request runs.
      indicator_toolbar.addComponent
        (
          request_indicator_ = new MwtLabel(info_.panel_info_.project_info_.resource_manager_.getImageSafe(115))
        );

      // Sets the first enabled states. A mode with no branch in updateScrollerState only gets the
      // toolbar repaint.
      updateScrollerState();
    }
    else
    {
      // Pure realtime gets a single left-flowing row of Legend and Edit and no indicator, so
      // request_indicator_ stays null.
      toolbar.setLayout(new MwtFlowLayout(MwtFlowLayout.LEFT));

      toolbar.addComponent(buttons_[ACTION_LEGEND]);
      toolbar.addComponent(buttons_[ACTION_EDIT ]);
    }
  }

  public void fini()
  {
    // The parent is torn down first. Then the legend-to-plot link and the button listeners are
    // undone and the references dropped. Since info_ is gone afterwards, the component cannot be
    // started again.
    super.fini();

    if (legend_ != null && panel_ != null)
    {
      legend_.removeStateListener(panel_);
    }

    panel_ = null;

    legend_ = null;

    if (buttons_ != null && buttons_.length > 0)
    {
      for (int i = 0; i < buttons_.length; i++)
      {
        // Unbuilt buttons are null and are skipped.
        if (buttons_[i] != null)
        {
          buttons_[i].removeActionListener(this);
          buttons_[i].removeStateListener(this);

          buttons_[i] = null;
        }
      }
    }

    buttons_ = null;

    info_.panel_info_ = null;

    info_ = null;
  }

  public void start()
  {
    // Turns sampling on in updateData.
    traversable_ = true;

    panel_.updateTimeFormat(true);

    // stop dropped the history, so archive mode asks for it again
    if (info_.mode_ == TrendConst.MODE_ARCHIVE)
    {
      requestArchive();
    }
  }

  public void stop()
  {
    // Traversal to the right is repeated until no child is active.
    while (active_component_ != -1)
    {
      traverse(Canvas.RIGHT);
    }

    // Once this is false, updateData stops sampling, and the history thread in requestArchive
    // leaves its loop after its current load.
    traversable_ = false;

    if (info_.trend_def_.realtime_trend_data_ != null)
    {
      // Under the lock updateData holds while it reads the table
      synchronized (info_.trend_def_.realtime_trend_data_)
      {
        info_.trend_def_.realtime_trend_data_.snapshot_table_.removeAllElements();
      }
    }

    if (info_.trend_def_.archive_trend_data_ != null)
    {
      // Spins with Thread.yield until in_progress_ is false, so snapshot_table_ is dropped only after
      // that.
      while (info_.trend_def_.archive_trend_data_.in_progress_)
      {
        Thread.yield();
      }

      info_.trend_def_.archive_trend_data_.snapshot_table_ = null;
    }

    // In the two realtime modes the plot is redrawn over the now-empty table.
    if (info_.mode_ == TrendConst.MODE_PURE_REALTIME || info_.mode_ == TrendConst.MODE_REALTIME)
    {
      panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);
    }
  }

  public boolean isTraversable()
  {
    return traversable_;
  }

  public void updateData()
  {
    // Samples every bound curve once per call into the realtime table and moves the frame. It is
    // skipped before start, after stop, when there are no lines, and in pure archive mode, where
    // there is no realtime data.
    if
      (
               traversable_
          && info_.trend_def_.trend_lines_ != null
          && info_.trend_def_.trend_lines_.length > 0
          && info_.mode_ != TrendConst.MODE_PURE_ARCHIVE
      )
    {
      boolean frame_time_modified = false;

      synchronized (info_.trend_def_.realtime_trend_data_)
      {
        TrendRealtimeDataSnapshot snapshot;

        // Slots for unbound lines, whose binding is -1, are left as the snapshot constructor made
        // them.
        snapshot = new TrendRealtimeDataSnapshot(info_);

        snapshot.timestamp_ = System.currentTimeMillis();

        for (int i = 0; i < info_.trend_def_.trend_lines_.length; i++)
        {
          if (info_.trend_def_.trend_lines_[i].arg_binding_ != -1)
          {
            ChannelArgument arg;

            arg = info_.panel_info_.argument_manager_.getArgument(info_.trend_def_.trend_lines_[i].arg_binding_);

            // A missing argument counts as invalid, the same as invalid input.
            snapshot.validity_[i] = arg != null && arg.isInputValid();

            if (snapshot.validity_[i])
            {
              snapshot.snapshot_[i] = arg.getInput();
            }
            else
            {
              // Keep the last known value, if any
              if
                (
                     !info_.trend_def_.realtime_trend_data_.snapshot_table_.isEmpty()
                  && ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt
                       (
                         info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
                       )
                     ).snapshot_[i] != null
                )
              {
                snapshot.snapshot_[i] = ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt
                  (
                    info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
                  )
                ).snapshot_[i];
              }
              else
              {
                // With no earlier value, an invalid zero fills the slot.
                snapshot.snapshot_[i] = new OxpVariant(0);
              }
            }
          }
        }

        long old_t_buf_max_;

        // Taken before the table changes. The realtime-mode branch compares the frame end with it
        // to tell whether the frame was following the newest sample.
        old_t_buf_max_ = info_.trend_def_.realtime_trend_data_.t_buf_max_;

        // When equals reports the new snapshot equal to the newest one and there are at least two
        // entries, the newest is replaced, so a flat run keeps only its first and latest samples.
        // Example: [A, B] with B equal to the new C becomes [A, C]; with a single entry nothing is
        // replaced.
        if
          (
                 info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
            && snapshot.equals((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt
                 (
                   info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
                 )
               )
          )
        {
          info_.trend_def_.realtime_trend_data_.snapshot_table_.removeElementAt
            (
              info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
            );
        }

        info_.trend_def_.realtime_trend_data_.snapshot_table_.addElement(snapshot);

        // The table is capped at realtime_buf_size_ entries. Since each call adds one entry,
        // dropping the one oldest entry is enough.
        if (info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > info_.trend_def_.realtime_buf_size_)
        {
          info_.trend_def_.realtime_trend_data_.snapshot_table_.removeElementAt(0);
        }

        // Pure realtime also trims from the front while the span from the second entry to the
        // newest exceeds t_range_, which keeps one sample before the frame start. Example: with
        // t_range_ 60000 and timestamps 0, 10000, 70000, 75000, 75000 - 10000 > 60000 drops 0,
        // then 75000 - 70000 stops the loop.
        if (info_.mode_ == TrendConst.MODE_PURE_REALTIME)
        {
          while  (
                        info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 2
                     && ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt
                           (
                             info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
                           )
                        ).timestamp_ -
                        ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt(1)).timestamp_
                      >
                      info_.trend_def_.t_range_
                )
          {
            info_.trend_def_.realtime_trend_data_.snapshot_table_.removeElementAt(0);
          }
        }

        // Buffer bounds are the oldest and newest sample times; the table has at least one entry
        // at this point.
        info_.trend_def_.realtime_trend_data_.t_buf_min_ =
          ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt(0)).timestamp_;

        info_.trend_def_.realtime_trend_data_.t_buf_max_ =
          ((TrendRealtimeDataSnapshot)info_.trend_def_.realtime_trend_data_.snapshot_table_.elementAt
            (
              info_.trend_def_.realtime_trend_data_.snapshot_table_.size() - 1
            )
          ).timestamp_;

        // A frame needs at least two samples. With only one, t_frame_min_ and t_frame_max_ keep
        // their values.
        if (info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1)
        {
          long step_weight;

          // One horizontal step in milliseconds, by integer division; frame edges are kept on
          // multiples of it. Example: t_range_ 60000 and x_step_ 60 give a step of 1000.
          step_weight = info_.trend_def_.t_range_ / info_.trend_def_.x_step_;

          switch (info_.mode_)
          {
            case TrendConst.MODE_PURE_REALTIME:

              // Exactly two samples means the frame is placed for the first time: its start is
              // rounded down to a step and its end is one range later. Example: t_buf_min_ 12345
              // with a step of 1000 gives 12000 to 72000.
              if (info_.trend_def_.realtime_trend_data_.snapshot_table_.size() == 2)
              {
                // 1st time; use fixed step

                info_.trend_def_.realtime_trend_data_.t_frame_min_ =
                  (info_.trend_def_.realtime_trend_data_.t_buf_min_ / step_weight) * step_weight;

                info_.trend_def_.realtime_trend_data_.t_frame_max_ =
                  info_.trend_def_.realtime_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;

                frame_time_modified = true;
              }
              else
              if
                (
                     info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 2
                  && info_.trend_def_.realtime_trend_data_.t_frame_max_ < info_.trend_def_.realtime_trend_data_.t_buf_max_
                )
              {
                // The newest sample has passed the frame end, so the end is set to the newest time
                // rounded up to a step and the start follows one range back. Example: t_buf_max_
                // 72001 with a step of 1000 gives (72001 + 999) / 1000 * 1000 = 73000, so the
                // start is 13000.
                info_.trend_def_.realtime_trend_data_.t_frame_max_ =
                  ((info_.trend_def_.realtime_trend_data_.t_buf_max_ + step_weight - 1) / step_weight) * step_weight;

                info_.trend_def_.realtime_trend_data_.t_frame_min_ =
                  info_.trend_def_.realtime_trend_data_.t_frame_max_ - info_.trend_def_.t_range_;

                frame_time_modified = true;
              }

              break;

            default:

              // In realtime mode the first frame is placed the same way as in pure realtime.
              if (info_.trend_def_.realtime_trend_data_.snapshot_table_.size() == 2)
              {
                // 1st time; use fixed step

                info_.trend_def_.realtime_trend_data_.t_frame_min_ =
                  (info_.trend_def_.realtime_trend_data_.t_buf_min_ / step_weight) * step_weight;

                info_.trend_def_.realtime_trend_data_.t_frame_max_ =
                  info_.trend_def_.realtime_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;

                frame_time_modified = true;
              }
              else
              if (info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 2)
              {
                // A frame that ended at or after the previous newest sample was following live
                // data, so it scrolls with it as in pure realtime. A frame that ended earlier was
                // moved back by the user and stays put.
                if (info_.trend_def_.realtime_trend_data_.t_frame_max_ >= old_t_buf_max_)
                {
                  // causes leftward scroll of data

                  if (info_.trend_def_.realtime_trend_data_.t_frame_max_ < info_.trend_def_.realtime_trend_data_.t_buf_max_)
                  {
                    info_.trend_def_.realtime_trend_data_.t_frame_max_ =
                      ((info_.trend_def_.realtime_trend_data_.t_buf_max_ + step_weight - 1) / step_weight) * step_weight;

                    info_.trend_def_.realtime_trend_data_.t_frame_min_ =
                      info_.trend_def_.realtime_trend_data_.t_frame_max_ - info_.trend_def_.t_range_;

                    frame_time_modified = true;
                  }
                }
                else
                {
                  // A user-moved frame jumps only when the buffer start has passed the frame start
                  // by more than a step as old samples are dropped. Example: frame start 12000,
                  // buffer start 13500 and a step of 1000 give 1500 > 1000, so the frame becomes
                  // 13000 to 73000.
                  if (info_.trend_def_.realtime_trend_data_.t_buf_min_ - info_.trend_def_.realtime_trend_data_.t_frame_min_ > step_weight)
                  {
                    info_.trend_def_.realtime_trend_data_.t_frame_min_ =
                      (info_.trend_def_.realtime_trend_data_.t_buf_min_ / step_weight) * step_weight;

                    info_.trend_def_.realtime_trend_data_.t_frame_max_ =
                      info_.trend_def_.realtime_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;

                    frame_time_modified = true;
                  }
                }
              }

              break;
          }
        }
      }

      // The panel is told about the change outside the lock. Scroll buttons are updated only on a
      // frame change, since their states depend on the frame and buffer bounds.
      if (frame_time_modified)
      {
        panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

        updateScrollerState();
      }
      else
      {
        panel_.updateRealtimeData(0);
      }
    }
  }

  public void stateChanged(MwtComponent c, int state_change_flags, Object param)
  {
    // initToolbar registers this listener on each built button. On a focus change, the outer line
    // of the component's compound border takes the panel's focus colour, or 0 when focus has left.
    // The casts need c to have that border shape.
    if ((state_change_flags & STATE_FLAG_FOCUS_OWNER) != 0)
    {
      ((MwtLineBorder)((MwtCompoundBorder)c.getBorder()).getOutsideBorder()).setColor
        (
          c.isFocusOwner() ? info_.panel_info_.focus_color_ : 0
        );

      c.repaint();
    }
  }

  public void actionPerformed(MwtComponent c)
  {
    int action_id;

    // Finds the action by identity in buttons_. An unknown component leaves action_id at
    // ACTION_NUMBER and is ignored.
    for (action_id = 0; action_id < ACTION_NUMBER && buttons_[action_id] != c; action_id++)
    {
      // NOP
    }

    if (action_id < ACTION_NUMBER)
    {
      switch (action_id)
      {
        case ACTION_ARCH_ACCESS:

          switchTrendMode();

          break;

        case ACTION_LEGEND:

          switchViewMode();

          break;

        case ACTION_EDIT:

          editTrend();

          break;

        case ACTION_BEGIN:

          gotoBegin();

          break;

        case ACTION_BACKWARD_DAY:

          gotoDayBackward();

          break;

        case ACTION_BACKWARD_HOUR:

          gotoHourBackward();

          break;

        case ACTION_BACKWARD:

          gotoBackward();

          break;

        case ACTION_GOTO:

          gotoTime();

          break;

        case ACTION_FORWARD:

          gotoForward();

          break;

        case ACTION_FORWARD_HOUR:

          gotoHourForward();

          break;

        case ACTION_FORWARD_DAY:

          gotoDayForward();

          break;

        case ACTION_END:

          gotoEnd();

          break;
      }
    }
  }

  private void updateScrollerState()
  {
    // Enabled states change while repaint_blocked_ is set; the toolbar in SOUTH is repainted once
    // afterwards.
    repaint_blocked_ = true;

    // Modes 1 and 2 update scroll-button states, and every button is built in them.
    if (info_.mode_ == TrendConst.MODE_REALTIME)
    {
      // Reads the frame and buffer bounds under the same lock that updateData writes them under.
      synchronized (info_.trend_def_.realtime_trend_data_)
      {
        // Begin and Backward are enabled while the frame starts at or after the buffer start, and
        // Forward and End while it ends at or before the buffer end. Example: with a buffer of
        // 10000..80500 and a frame of 13000..73000, all four are on; once End moves the frame end
        // to 81000, Forward and End go off.
        if
          (
               info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
            && info_.trend_def_.realtime_trend_data_.t_frame_min_ >= info_.trend_def_.realtime_trend_data_.t_buf_min_
          )
        {
          buttons_[ACTION_BEGIN].setEnabled(true);
          buttons_[ACTION_BACKWARD].setEnabled(true);
        }
        else
        {
          buttons_[ACTION_BEGIN].setEnabled(false);
          buttons_[ACTION_BACKWARD].setEnabled(false);
        }

        if
          (
               info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
            && info_.trend_def_.realtime_trend_data_.t_frame_max_ <= info_.trend_def_.realtime_trend_data_.t_buf_max_
          )
        {
          buttons_[ACTION_END].setEnabled(true);
          buttons_[ACTION_FORWARD].setEnabled(true);
        }
        else
        {
          buttons_[ACTION_END].setEnabled(false);
          buttons_[ACTION_FORWARD].setEnabled(false);
        }
      }
    }
    else
    if (info_.mode_ == TrendConst.MODE_ARCHIVE)
    {
      // Forward, the hour and day steps forward and End are enabled while the frame ends before
      // now; the indicator shows whether a request runs.
      boolean past = info_.trend_def_.archive_trend_data_.t_frame_max_ < System.currentTimeMillis();

      buttons_[ACTION_FORWARD].setEnabled(past);
      buttons_[ACTION_FORWARD_HOUR].setEnabled(past);
      buttons_[ACTION_FORWARD_DAY].setEnabled(past);
      buttons_[ACTION_END].setEnabled(past);

      // The image id depends on in_progress_, which the history thread clears just before it calls
      // this method.
      request_indicator_.setImage
        (
          info_.panel_info_.project_info_.resource_manager_.getImageSafe
            (
              info_.trend_def_.archive_trend_data_.in_progress_ ? 116 : 115
            )
        );
    }
    else
    if (info_.mode_ != TrendConst.MODE_ARCHIVE)
    {
    }

    // Cleared before the toolbar repaint. This method runs on the history thread as well as from
    // the button handlers.
    repaint_blocked_ = false;

    ((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.SOUTH).repaint();
  }

  private void setupToolbarAppearance()
  {
    // Every button is hidden first and then shown by view and mode; the null checks skip buttons
    // that were not built.
    for (int i = ACTION_ARCH_ACCESS; i <= ACTION_END; i++)
    {
      if (buttons_[i] != null)
      {
        buttons_[i].setVisible(false);
      }
    }

    // Trend view shows archive access, Legend and Edit. It adds the four realtime scroll buttons
    // in realtime mode, or the step, hour, day and Go to buttons in any other mode but pure
    // realtime. In realtime mode the hour and day buttons are built but stay hidden here.
    if (info_.view_ == TrendConst.VIEW_TREND)
    {
      for (int i = ACTION_ARCH_ACCESS; i <= ACTION_EDIT; i++)
      {
        if (buttons_[i] != null)
        {
          buttons_[i].setVisible(true);
        }
      }

      if (info_.mode_ == TrendConst.MODE_REALTIME)
      {
        int[] action_ids =
        {
          ACTION_BEGIN,
          ACTION_BACKWARD,
          ACTION_FORWARD,
          ACTION_END
        };

        for (int i = 0; i < action_ids.length; i++)
        {
          if (buttons_[action_ids[i]] != null)
          {
            buttons_[action_ids[i]].setVisible(true);
          }
        }
      }
      else
      if (info_.mode_ != TrendConst.MODE_PURE_REALTIME)
      {
        int[] action_ids =
        {
          ACTION_BACKWARD_DAY,
          ACTION_BACKWARD_HOUR,
          ACTION_BACKWARD,
          ACTION_GOTO,
          ACTION_FORWARD,
          ACTION_FORWARD_HOUR,
          ACTION_FORWARD_DAY,
          ACTION_END
        };

        for (int i = 0; i < action_ids.length; i++)
        {
          if (buttons_[action_ids[i]] != null)
          {
            buttons_[action_ids[i]].setVisible(true);
          }
        }
      }
    }
    else // legend view
    {
      // Legend view shows only Legend and Edit, so no frame can be moved while the legend is up.
      for (int i = ACTION_LEGEND; i <= ACTION_EDIT; i++)
      {
        if (buttons_[i] != null)
        {
          buttons_[i].setVisible(true);
        }
      }
    }

    ((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.SOUTH).doLayout();
  }

  private void switchTrendMode()
  {
    // Toggles mode between 1 and 2; any other mode goes to 1. The archive-access button that
    // triggers this is built only when mode is neither 0 nor 3. Archive mode starts at the
    // realtime frame, or at the newest history when there is none yet.
    if (info_.mode_ == TrendConst.MODE_REALTIME)
    {
      info_.mode_ = TrendConst.MODE_ARCHIVE;

      // A zero t_frame_min_ means the realtime frame was never placed, so archive starts one range
      // before now. Example: with t_range_ 60000 at time 1000000, the frame starts at 940000
      // before rounding.
      moveArchiveFrame
        (
          info_.trend_def_.realtime_trend_data_.t_frame_min_ != 0 ? info_.trend_def_.realtime_trend_data_.t_frame_min_ :
                                                                    System.currentTimeMillis() - info_.trend_def_.t_range_
        );
    }
    else
    {
      // Only the realtime plot and buttons are refreshed here. A history thread that is still
      // running keeps loading until its own loop ends.
      info_.mode_ = TrendConst.MODE_REALTIME;

      panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

      updateScrollerState();
    }

    // The archive access image follows the new mode and is set here, not by the toggle.
    buttons_[ACTION_ARCH_ACCESS].setImage
      (
        info_.panel_info_.project_info_.resource_manager_.getImageSafe(info_.mode_ == TrendConst.MODE_ARCHIVE ? 114 : 113)
      );

    setupToolbarAppearance();

    repaint();
  }

  /**
   * Places the archive frame at t_min, rounded down to a step, and asks for history when the frame
   * leaves the buffer.
   */
  void moveArchiveFrame(long t_min)
  {
    // Example: t_min 125400 with t_range_ 60000 and x_step_ 60, so a step of 1000, gives a frame
    // of 125000 to 185000.
    long step_weight;

    step_weight = info_.trend_def_.t_range_ / info_.trend_def_.x_step_;

    boolean request;

    synchronized (info_.trend_def_.archive_trend_data_)
    {
      info_.trend_def_.archive_trend_data_.t_frame_min_ = (t_min / step_weight) * step_weight;

      info_.trend_def_.archive_trend_data_.t_frame_max_ =
        info_.trend_def_.archive_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;

      // The loaded check is made under the same lock as the frame move; requestArchive takes the
      // lock itself.
      request = !isArchiveFrameLoaded();
    }

    if (request)
    {
      requestArchive();
    }

    // Redraws at once from whatever the buffer holds; a request that was started redraws again
    // when its load finishes.
    panel_.updateArchiveData();

    updateScrollerState();
  }

  private boolean isArchiveFrameLoaded()
  {
    // True only when the frame lies wholly inside the last loaded buffer. After applyEdit sets
    // both bounds to 0, any frame that ends after 0 counts as not loaded.
    return
         info_.trend_def_.archive_trend_data_.t_frame_min_ >= info_.trend_def_.archive_trend_data_.t_buf_min_
      && info_.trend_def_.archive_trend_data_.t_frame_max_ <= info_.trend_def_.archive_trend_data_.t_buf_max_;
  }

  /**
   * Asks the runtime for the history of every bound curve around the archive frame, one frame
   * width before it to one after it (RTM.getHistory), in a thread of its own while in_progress_ is
   * set. Asks again while the frame has meanwhile left the new buffer, until stop clears
   * traversable_.
   */
  void requestArchive()
  {
    synchronized (info_.trend_def_.archive_trend_data_)
    {
      // Only one history thread runs at a time. A second call returns here, and the running
      // thread's loop picks up a frame moved in the meantime, because it checks the frame again
      // after each load.
      if (info_.trend_def_.archive_trend_data_.in_progress_)
      {
        return;
      }

      info_.trend_def_.archive_trend_data_.in_progress_ = true;
    }

    new Thread()
    {
      public void run()
      {
        do
        {
          long t_from;
          long t_to;

          synchronized (info_.trend_def_.archive_trend_data_)
          {
            // Read under the lock, since the handlers move the frame concurrently. Example: a
            // frame of 100000 to 160000 with t_range_ 60000 asks for 40000 to 220000, three frame
            // widths.
            t_from = info_.trend_def_.archive_trend_data_.t_frame_min_ - info_.trend_def_.t_range_;
            t_to = info_.trend_def_.archive_trend_data_.t_frame_max_ + info_.trend_def_.t_range_;
          }

          loadArchive(t_from, t_to);

          // The plot is redrawn after every load, including loads the loop repeats.
          panel_.updateArchiveData();
        }
        while (traversable_ && !isArchiveFrameLoaded());

        // Cleared without the lock. stop spins on this field before dropping the table, and the
        // updateScrollerState call right after switches the indicator back.
        info_.trend_def_.archive_trend_data_.in_progress_ = false;

        updateScrollerState();
      }
    }.start();
  }

  /**
   * Fills snapshot_table_ for the buffer [t_from, t_to] from the curves' histories: a sample at each
   * time a curve changed, holding every curve's value then (a curve with no value yet reads as an
   * invalid 0), one a millisecond before it with the values until then, and a last one at the
   * buffer end or now, whichever is earlier. A curve whose
   * request fails shows what arrived.
   */
  void loadArchive(long t_from, long t_to)
  {
    // Runs on the history thread. It builds a whole new table and swaps it in at the end, so
    // readers never see a half-filled table.
    TrendLineDefinition[] lines = info_.trend_def_.trend_lines_;

    Vector[] times = new Vector[lines.length];
    Vector[] values = new Vector[lines.length];

    for (int i = 0; i < lines.length; i++)
    {
      times[i] = new Vector();
      values[i] = new Vector();

      // Unbound lines keep empty time lists and read as invalid zeros throughout.
      if (lines[i].arg_binding_ != -1)
      {
        try
        {
          info_.panel_info_.project_info_.rtm_.getHistory
            (
              info_.panel_info_.argument_manager_.getArgument(lines[i].arg_binding_),
              t_from,
              t_to,
              times[i],
              values[i]
            );
        }
        catch (Exception e)
        {
        }
      }
    }

    Vector data = new Vector();

    // next[i] is the index of the first change of line i not yet taken; every entry starts at 0.
    int[] next = new int[lines.length];

    // Samples never go past now, even when the requested buffer reaches into the future.
    long t_end = Math.min(t_to, System.currentTimeMillis());

    long t;

    // Each pass takes the earliest pending change of any line, or t_end when there is none, and
    // each line's times are taken in list order. Example: one line changing at 1000 and 3000 with
    // t_end 5000 yields samples at 1000, 2999, 3000, 4999 and 5000; the loop ends once t reaches
    // t_end.
    do
    {
      // The next change of any curve, or the end
      t = t_end;

      for (int i = 0; i < lines.length; i++)
      {
        if (next[i] < times[i].size())
        {
          t = Math.min(t, ((Long)times[i].elementAt(next[i])).longValue());
        }
      }

      TrendRealtimeDataSnapshot snapshot = data.isEmpty() ? null : (TrendRealtimeDataSnapshot)data.lastElement();

      // The values before a change hold until a millisecond before it, so changes draw as steps
      if (snapshot != null && snapshot.timestamp_ < t - 1)
      {
        // The hold sample shares the previous sample's arrays rather than copying them. Neither
        // array is written after its pass, so both samples read the same values.
        TrendRealtimeDataSnapshot previous = snapshot;

        snapshot = new TrendRealtimeDataSnapshot(info_);

        snapshot.timestamp_ = t - 1;
        snapshot.snapshot_ = previous.snapshot_;
        snapshot.validity_ = previous.validity_;

        data.addElement(snapshot);
      }

      snapshot = new TrendRealtimeDataSnapshot(info_);

      snapshot.timestamp_ = t;

      for (int i = 0; i < lines.length; i++)
      {
        // Takes every change at or before t, so several changes at the same time collapse into one
        // sample that holds the last value.
        while (next[i] < times[i].size() && ((Long)times[i].elementAt(next[i])).longValue() <= t)
        {
          next[i]++;
        }

        // A line becomes valid once any change at or before t has been taken. Before its first
        // change it reads as an invalid zero.
        snapshot.validity_[i] = next[i] > 0;

        snapshot.snapshot_[i] = snapshot.validity_[i] ? (OxpVariant)values[i].elementAt(next[i] - 1) : new OxpVariant(0);
      }

      data.addElement(snapshot);
    }
    while (t < t_end);

    // The buffer bounds are the requested range, not t_end, so isArchiveFrameLoaded treats a frame
    // that reaches past now as loaded once it has been asked for.
    synchronized (info_.trend_def_.archive_trend_data_)
    {
      info_.trend_def_.archive_trend_data_.snapshot_table_ = data;
      info_.trend_def_.archive_trend_data_.t_buf_min_ = t_from;
      info_.trend_def_.archive_trend_data_.t_buf_max_ = t_to;
    }
  }

  private void switchViewMode()
  {
    // The card container in CENTER shows the legend for view 1 and the plot for view 0.
    if (info_.view_ == TrendConst.VIEW_TREND)
    {
      // Each click swaps between the two cards, and the toolbar then shows the buttons of the new
      // view.
      info_.view_ = TrendConst.VIEW_LEGEND;

      ((MwtCardLayout)((MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER)).getLayout()).showComponent
        (
          (MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER),
          legend_
        );
    }
    else // legend view
    {
      info_.view_ = TrendConst.VIEW_TREND;

      ((MwtCardLayout)((MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER)).getLayout()).showComponent
        (
          (MwtContainer)((MwtBorderLayout)getLayout()).getComponent(MwtBorderLayout.CENTER),
          panel_
        );
    }

    setupToolbarAppearance();

    repaint();
  }

  /**
   * Opens the Edit form: one row per trend line, headed "Curve n", with two popups. Source is the
   * panel argument the curve shows, as "channel.attribute", where the first entry, "-", leaves the
   * line unbound. Type is Value or State, the line's type_modifier_ 0 or 1. OK (applyEdit) puts
   * copies of the lines in their place, which take their type from the new source and are sorted
   * again; colours and pens stay as loaded. Cancel changes nothing.
   */
  private void editTrend()
  {
    // The two arrays stay set while the form is shown; commandAction uses edit_sources_ to tell
    // this form from the Go to form.
    TrendLineDefinition[] lines = info_.trend_def_.trend_lines_;

    edit_sources_ = new ChoiceGroup[lines.length];
    edit_types_ = new ChoiceGroup[lines.length];

    // items holds the source and type popups of line i at 2i and 2i+1, so the form shows them in
    // pairs.
    Item[] items = new Item[lines.length * 2];

    for (int i = 0; i < lines.length; i++)
    {
      items[i * 2] = edit_sources_[i] = new ChoiceGroup
        (
          getString(4111) + " " + (i + 1) + " - " + getString(4113),
          ChoiceGroup.POPUP
        );

      edit_sources_[i].append("-", null);

      ChannelArgument arg;

      // Arguments are listed until getArgument returns null. Argument j becomes entry j + 1 after
      // the "-" entry, so the selected index is the binding plus one, and a binding of -1 selects
      // "-".
      for (int j = 0; (arg = info_.panel_info_.argument_manager_.getArgument(j)) != null; j++)
      {
        ChannelBase channel = (ChannelBase)info_.panel_info_.project_info_.rtm_.getChannelTable().get(new Integer(arg.getChannelID()));

        // Looks the channel up by its ID in the runtime's channel table; without a channel, the
        // entry is just the argument index.
        edit_sources_[i].append(channel != null ? channel.getName() + "." + arg.getAttributeID() : String.valueOf(j), null);
      }

      edit_sources_[i].setSelectedIndex(lines[i].arg_binding_ + 1, true);

      items[i * 2 + 1] = edit_types_[i] = new ChoiceGroup(getString(4112), ChoiceGroup.POPUP);

      edit_types_[i].append(getString(4114), null);
      edit_types_[i].append(getString(4115), null);

      // The selected index here is what applyEdit stores back as type_modifier_.
      edit_types_[i].setSelectedIndex(lines[i].type_modifier_ == TrendLineDefinition.TYPE_STATE ? 0 : 1, true);
    }

    showDialog(4110, items);
  }

  /**
   * The samples collected so far are dropped, since their slots follow the old line order, and the
   * plot and legend are built again for the new lines.
   */
  void applyEdit()
  {
    // Runs from commandAction on OK of the Edit form, while both popup arrays are set.
    TrendLineDefinition[] lines = new TrendLineDefinition[info_.trend_def_.trend_lines_.length];

    for (int i = 0; i < lines.length; i++)
    {
      // Cloning keeps each line's other settings; only the binding and type come from the form,
      // and setupType then works from the new argument.
      lines[i] = (TrendLineDefinition)info_.trend_def_.trend_lines_[i].clone();
      lines[i].arg_binding_ = edit_sources_[i].getSelectedIndex() - 1;
      lines[i].type_modifier_ = edit_types_[i].getSelectedIndex();
      lines[i].setupType(info_.panel_info_.argument_manager_);
    }

    // Lines and table change together under the lock that updateData samples under, so no sample
    // built for the old lines survives into the new order.
    synchronized (info_.trend_def_.realtime_trend_data_)
    {
      info_.trend_def_.trend_lines_ = lines;
      info_.trend_def_.sort();

      info_.trend_def_.realtime_trend_data_.snapshot_table_.removeAllElements();
    }

    if (info_.trend_def_.archive_trend_data_ != null)
    {
      synchronized (info_.trend_def_.archive_trend_data_)
      {
        info_.trend_def_.archive_trend_data_.snapshot_table_ = null;
        // Zero bounds make isArchiveFrameLoaded fail for any later frame, so the next request
        // reloads.
        info_.trend_def_.archive_trend_data_.t_buf_min_ = info_.trend_def_.archive_trend_data_.t_buf_max_ = 0;
      }
    }

    // Plot and legend are rebuilt from the new lines, and the plot is laid out again before it
    // draws.
    panel_.init();
    panel_.doLayout();
    legend_.init();

    if (info_.mode_ == TrendConst.MODE_ARCHIVE)
    {
      // Archive mode reloads at once; the realtime modes refill from the next updateData calls.
      requestArchive();
    }

    repaint();
  }

  private String getString(int id)
  {
    // Looks up a string resource by id through the resource manager.
    return info_.panel_info_.project_info_.resource_manager_.getStringSafe(id);
  }

  /**
   * Shows a form with OK and Cancel over the panel; commandAction goes back to the panel.
   */
  private void showDialog(int title_id, Item[] items)
  {
    // Every form opened here has this component as its listener, so commandAction handles OK and
    // Cancel for both the Go to and Edit forms.
    Form dialog = new Form(getString(title_id), items);

    dialog.addCommand(new Command(getString(1101), Command.OK, 1));
    dialog.addCommand(new Command(getString(1102), Command.CANCEL, 1));
    dialog.setCommandListener(this);

    // Saved before the switch so that commandAction can return to it.
    active_panel_ = info_.panel_info_.project_info_.display_.getCurrent();

    info_.panel_info_.project_info_.display_.setCurrent(dialog);
  }

  public void commandAction(Command c, Displayable d)
  {
    // The previous screen comes back for OK and Cancel alike, before any change is applied.
    info_.panel_info_.project_info_.display_.setCurrent(active_panel_);

    active_panel_ = null;

    if (c.getCommandType() == Command.OK)
    {
      // The Go to form wins when its field is set. With no date chosen, its OK does nothing, since
      // edit_sources_ is null then.
      if (goto_field_ != null && goto_field_.getDate() != null)
      {
        gotoTime(goto_field_.getDate().getTime());
      }
      else
      if (edit_sources_ != null)
      {
        applyEdit();
      }
    }

    // Both forms' state is cleared whatever the command, so the next form starts fresh.
    goto_field_ = null;
    edit_sources_ = edit_types_ = null;
  }

  /**
   * Moves the realtime frame by shift milliseconds (a step for Backward and Forward, an hour or a
   * day for the others): back while the frame starts after the buffer start, so its start can end
   * up as much as a shift before the buffer start, forward while it ends before the buffer end.
   */
  void shiftRealtimeFrame(long shift)
  {
    // Example: shift -1000 with a frame of 13000..73000 and a buffer start of 12500 gives 13000 >
    // 12500, so the frame becomes 12000..72000; a second call finds 12000 not after 12500 and does
    // nothing. There is no rounding, so the frame stays step-aligned only when shift is a multiple
    // of a step.
    boolean update_trend = false;

    synchronized (info_.trend_def_.realtime_trend_data_)
    {
      if
        (
             info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
          && (shift < 0 ? info_.trend_def_.realtime_trend_data_.t_frame_min_ > info_.trend_def_.realtime_trend_data_.t_buf_min_
                        : info_.trend_def_.realtime_trend_data_.t_frame_max_ < info_.trend_def_.realtime_trend_data_.t_buf_max_)
        )
      {
        info_.trend_def_.realtime_trend_data_.t_frame_min_ += shift;
        info_.trend_def_.realtime_trend_data_.t_frame_max_ += shift;

        update_trend = true;
      }
    }

    if (update_trend)
    {
      // The redraw and the button states follow only an actual move.
      panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

      updateScrollerState();
    }
  }

  private void gotoBegin()
  {
    // Archive mode jumps to the start of the loaded buffer, and realtime mode places the frame at
    // the buffer start rounded down to a step. The pure modes have no case here and do nothing.
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_buf_min_);

        break;

      case TrendConst.MODE_REALTIME:
      {
        boolean update_trend = false;

        synchronized (info_.trend_def_.realtime_trend_data_)
        {
          if
            (
                 info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
              && info_.trend_def_.realtime_trend_data_.t_frame_min_ > info_.trend_def_.realtime_trend_data_.t_buf_min_
            )
          {
            long step_weight;

            step_weight  = info_.trend_def_.t_range_ / info_.trend_def_.x_step_;

            info_.trend_def_.realtime_trend_data_.t_frame_min_ =
              (info_.trend_def_.realtime_trend_data_.t_buf_min_ / step_weight) * step_weight;

            info_.trend_def_.realtime_trend_data_.t_frame_max_ =
              info_.trend_def_.realtime_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;

            update_trend = true;
          }
        }

        if (update_trend)
        {
          panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

          updateScrollerState();
        }
      }

      break;
    }
  }

  private void gotoDayBackward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:

        // Archive moves are not bounded, and moveArchiveFrame loads history wherever the frame
        // lands. A day is SECS_IN_DAY seconds converted to milliseconds.
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ - TrendConst.SECS_IN_DAY * 1000);

        break;

      case TrendConst.MODE_REALTIME:

        // Realtime moves go through the bounds check in shiftRealtimeFrame; no other mode has a
        // case.
        shiftRealtimeFrame(-TrendConst.SECS_IN_DAY * 1000);

        break;
    }
  }

  private void gotoHourBackward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ - TrendConst.SECS_IN_HOUR * 1000);

        break;

      case TrendConst.MODE_REALTIME:
        shiftRealtimeFrame(-TrendConst.SECS_IN_HOUR * 1000);
        break;
    }
  }

  private void gotoBackward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:

        // One step back, t_range_ / x_step_ milliseconds, so the start stays on a step.
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ - (info_.trend_def_.t_range_ / info_.trend_def_.x_step_));

        break;

      case TrendConst.MODE_REALTIME:

        shiftRealtimeFrame(-(info_.trend_def_.t_range_ / info_.trend_def_.x_step_));

        break;
    }
  }

  /**
   * Asks a date and time, starting from the frame start; OK moves the frame there.
   */
  private void gotoTime()
  {
    // The field starts at the archive frame start in archive mode and at the realtime frame start
    // otherwise; OK hands the picked time to gotoTime(long).
    goto_field_ = new DateField(getString(4101), DateField.DATE_TIME);

    goto_field_.setDate
      (
        new Date(info_.mode_ == TrendConst.MODE_ARCHIVE ? info_.trend_def_.archive_trend_data_.t_frame_min_ : info_.trend_def_.realtime_trend_data_.t_frame_min_)
      );

    showDialog(4100, new Item[] { goto_field_ });
  }

  /**
   * Moves the frame to start at time, rounded down to a step.
   */
  void gotoTime(long time)
  {
    // Unlike the shifts, realtime mode places the frame without checking the buffer bounds.
    // Example: time 73512 with a step of 1000 and t_range_ 60000 gives a frame of 73000 to 133000.
    long step_weight;

    step_weight = info_.trend_def_.t_range_ / info_.trend_def_.x_step_;

    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        // moveArchiveFrame does its own rounding to a step.
        moveArchiveFrame(time);

        break;

      case TrendConst.MODE_REALTIME:

        synchronized (info_.trend_def_.realtime_trend_data_)
        {
          info_.trend_def_.realtime_trend_data_.t_frame_min_ = (time / step_weight) * step_weight;

          info_.trend_def_.realtime_trend_data_.t_frame_max_ =
            info_.trend_def_.realtime_trend_data_.t_frame_min_ + info_.trend_def_.t_range_;
        }

        panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

        updateScrollerState();

        break;
    }
  }

  private void gotoForward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        // Forward moves mirror the backward ones; in archive mode their buttons are enabled only
        // while the frame ends before now.
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ + (info_.trend_def_.t_range_ / info_.trend_def_.x_step_));

        break;

      case TrendConst.MODE_REALTIME:

        shiftRealtimeFrame(info_.trend_def_.t_range_ / info_.trend_def_.x_step_);

        break;
    }
  }

  private void gotoHourForward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ + TrendConst.SECS_IN_HOUR * 1000);

        break;

      case TrendConst.MODE_REALTIME:
        shiftRealtimeFrame(TrendConst.SECS_IN_HOUR * 1000);
        break;
    }
  }

  private void gotoDayForward()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        moveArchiveFrame(info_.trend_def_.archive_trend_data_.t_frame_min_ + TrendConst.SECS_IN_DAY * 1000);

        break;
      case TrendConst.MODE_REALTIME:
        shiftRealtimeFrame(TrendConst.SECS_IN_DAY * 1000);
        break;
    }
  }

  private void gotoEnd()
  {
    switch (info_.mode_)
    {
      case TrendConst.MODE_ARCHIVE:
        // The start is chosen so that the frame end, after moveArchiveFrame rounds down, is the
        // first step at or after now. Example: now 100500, a step of 1000 and a range of 60000
        // give 100500 + 999 - 60000 = 41499, which rounds to 41000 with an end of 101000.
        moveArchiveFrame(System.currentTimeMillis() + (info_.trend_def_.t_range_ / info_.trend_def_.x_step_) - 1 - info_.trend_def_.t_range_);

        break;

      case TrendConst.MODE_REALTIME:
      {
        boolean update_trend = false;

        synchronized (info_.trend_def_.realtime_trend_data_)
        {
          if
            (
              info_.trend_def_.realtime_trend_data_.snapshot_table_.size() > 1
              && info_.trend_def_.realtime_trend_data_.t_frame_max_ < info_.trend_def_.realtime_trend_data_.t_buf_max_
            )
          {
            long step_weight;

            step_weight  = info_.trend_def_.t_range_ / info_.trend_def_.x_step_;

            // Same rounding as the scroll in updateData, so the frame end becomes the first step
            // at or after the newest sample.
            info_.trend_def_.realtime_trend_data_.t_frame_max_ =
              ((info_.trend_def_.realtime_trend_data_.t_buf_max_ + step_weight - 1) / step_weight) * step_weight;

            info_.trend_def_.realtime_trend_data_.t_frame_min_ =
              info_.trend_def_.realtime_trend_data_.t_frame_max_ - info_.trend_def_.t_range_;

            update_trend = true;
          }
        }

        if (update_trend)
        {
          panel_.updateRealtimeData(TrendPanel.FLAG_REALTIME_FRAME_CHANGED);

          updateScrollerState();
        }
      }

      break;
    }
  }
}
