/*
 * Holds the shared trend constants and the state of one trend: display modes, view, pen and mark
 * styles, button actions, layouts and time units as static values, plus the mode, view,
 * definition, panel, legend and buttons of a trend. The constructor starts in MODE_REALTIME with
 * the trend view and one empty button slot for each action.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.mwt.MwtButton;
import quarato.tm6.mgc.screen.panel.PanelInfo;

class TrendConst
{
    static final int    MODE_PURE_REALTIME = 0;
    static final int    MODE_REALTIME      = 1;
    static final int    MODE_ARCHIVE       = 2;
    static final int    MODE_PURE_ARCHIVE  = 3;

    static final int    VIEW_TREND = 0;
    static final int    VIEW_LEGEND = 1;

    static final int    PEN_STYLE_SOLID    = 0;
    static final int    PEN_STYLE_DASH     = 1;
    static final int    PEN_STYLE_DOT      = 2;
    static final int    PEN_STYLE_DASH_DOT = 3;
    static final int    PEN_STYLE_DASH_DOT_DOT = 4;
    static final int    PEN_STYLE_NONE     = 5;

    static final int    MARK_NO = 0;
    static final int    MARK_SQUARE = 1;
    static final int    MARK_CROSS = 3;
    static final int    MARK_DIAGONAL_CROSS = 2;
    static final int    MARK_CIRCLE = 4;
    static final int    TREND_MARK_SIZE     = 5;

    static final int       ACTION_ARCH_ACCESS          = 0;
    static final int       ACTION_LEGEND               = 1;
    static final int       ACTION_EDIT                 = 2;
    static final int       ACTION_BEGIN                = 3;
    static final int       ACTION_BACKWARD_DAY         = 4;
    static final int       ACTION_BACKWARD_HOUR        = 5;
    static final int       ACTION_BACKWARD             = 6;
    static final int       ACTION_GOTO                 = 7;
    static final int       ACTION_FORWARD              = 8;
    static final int       ACTION_FORWARD_HOUR         = 9;
    static final int       ACTION_FORWARD_DAY          = 10;
    static final int       ACTION_END                  = 11;
    /**
     * The count of actions, used to size buttons_ so that each ACTION_ value indexes one button.
     */
    static final int       ACTION_NUMBER               = 12;

    /**
     * Each mode's layout reuses that mode's number, so a mode value is also its layout value;
     * LAYOUT_LEGEND follows at 4 and LAYOUT_NUMBER is the count.
     */
    static final int       LAYOUT_PURE_REALTIME = MODE_PURE_REALTIME;
    static final int       LAYOUT_REALTIME      = MODE_REALTIME;
    static final int       LAYOUT_ARCHIVE       = MODE_ARCHIVE;
    static final int       LAYOUT_PURE_ARCHIVE  = MODE_PURE_ARCHIVE;
    static final int       LAYOUT_LEGEND        = 4;
    static final int       LAYOUT_NUMBER        = 5;

    /**
     * Durations in seconds, e.g. SECS_IN_HOUR is 3600; TrendDefinition multiplies them by 1000 to
     * get milliseconds.
     */
    static final long   SECS_IN_MIN  = 60;
    static final long   SECS_IN_HOUR = 60 * SECS_IN_MIN;
    static final long   SECS_IN_DAY  = 24 * SECS_IN_HOUR;

    static final int    TREND_SPACING = 4;

    PanelInfo panel_info_;

    int         mode_;
    int         view_;
    TrendDefinition trend_def_;
    TrendPanel      panel_;
    TrendLegend     legend_;
    MwtButton[]     buttons_;

    TrendConst()
    {
        mode_ = MODE_REALTIME;
        view_ = VIEW_TREND;
        buttons_ = new MwtButton[ACTION_NUMBER];
    }
}
