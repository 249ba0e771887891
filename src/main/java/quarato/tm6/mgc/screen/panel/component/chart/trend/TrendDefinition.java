/*
 * Reads a trend's settings from the project stream in a fixed field order: an optional title,
 * colours, grid and step values, the time range, buffer size, a status colour table and the trend
 * lines, each parsed by TrendLineDefinition. Colours are converted from BGR to RGB as they are
 * read. After reading, sort() reorders the lines and the time range is converted to milliseconds,
 * so t_range_ is in milliseconds once construction ends.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.application.interfaces.ArgumentAccessManager;
import quarato.tm6.mgc.mwt.color.RGB;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

class TrendDefinition
{
    String              trend_title_; // = null
    int                 trend_flags_;
    int                 background_color_;
    int                 axe_color_;
    int                 grid_color_;
    int                 cursor_color_;
    int[]               status_color_;
    int                 grid_style_;
    int                 grid_width_;
    int                 x_step_;
    int                 x_grid_;
    int                 y_step_;
    int                 y_grid_;
    long                t_range_;
    TrendLineDefinition[] trend_lines_; // = null
    int                 realtime_buf_size_;
    TrendRealtimeData   realtime_trend_data_;
    TrendArchiveData    archive_trend_data_;

    TrendDefinition(ProjectInputStream in, ArgumentAccessManager argument_manager)
        throws IOException
    {
        int string_len;
        // The title is a length followed by that many two-byte chars; reading stops at the first
        // zero char and the chars left over are skipped. For length 5 holding a, b, 0, x, y, three
        // chars are read, string_len ends at 2 and 4 bytes are skipped, giving the title "ab".
        // With no zero char, string_len ends at -1 and nothing is skipped.
        if ((string_len = in.readInt()) > 0)
        {
            char[] string_buf = new char[string_len];
            int    real_string_len = 0;
            while (string_len-- != 0 && (string_buf[real_string_len] = in.readChar()) != 0) ++real_string_len;
            if (string_len > 0) in.skipBytes(string_len * 2);
            if (real_string_len != 0)
                trend_title_ = new String(string_buf, 0, real_string_len);
            string_buf = null;
        }
        trend_flags_      = in.readInt();
        grid_color_       = RGB.bgr2rgb(in.readInt());
        // Zero in the stream maps to solid and any other value maps to dash.
        grid_style_       = (in.readInt() == 0) ? TrendConst.PEN_STYLE_SOLID : TrendConst.PEN_STYLE_DASH;
        grid_width_       = Math.max(1, in.readInt());
        cursor_color_     = RGB.bgr2rgb(in.readInt());
        x_step_           = in.readInt();
        x_grid_           = in.readInt();
        t_range_          = in.readInt();
        int    range_type = in.readInt();
        y_step_           = in.readInt();
        y_grid_           = in.readInt();
        realtime_buf_size_ = in.readInt();

        // Status color table.
        int     status_color_table_size = in.readInt();
        if (status_color_table_size > 0)
        {
            status_color_ = new int[status_color_table_size];
            for (int i = 0; i < status_color_table_size; ++i)
                status_color_[i] = RGB.bgr2rgb(in.readInt());
        }
        // These bytes, and the length-prefixed block after them, are consumed but not stored,
        // which keeps the stream positioned at the trend line count.
        in.skipBytes(16);
        if ((string_len = in.readInt()) > 0) in.skipBytes(string_len * 2 + 4);

        int     trendline_num = in.readInt();
        if (trendline_num > 0)
        {
            trend_lines_ = new TrendLineDefinition[trendline_num];
            for (int i = 0; i < trendline_num; ++i)
                trend_lines_[i] = new TrendLineDefinition(in, argument_manager);
            sort();
        }
        // A non-positive range falls back to 60 seconds. Otherwise range_type picks the unit:
        // t_range_ 5 with range_type 2 gives 5 * 3600 * 1000 = 18,000,000 ms, and unknown types
        // are taken as seconds.
        if (t_range_ <= 0)
        {
            t_range_ = 60;
            range_type = 0;
        }
        switch(range_type)
        {
            case 1:  t_range_ *= TrendConst.SECS_IN_MIN * 1000; break;
            case 2:  t_range_ *= TrendConst.SECS_IN_HOUR * 1000; break;
            case 3:  t_range_ *= TrendConst.SECS_IN_DAY * 1000; break;
            case 0:
            default: t_range_ *= 1000; break;
        }
    }

    void    sort()
    {
        if (trend_lines_ == null || trend_lines_.length <= 1) return;
        TrendLineDefinition[] trend_lines = new TrendLineDefinition[trend_lines_.length];
        int     j = 0;
        for (int i = 0; i < trend_lines_.length; ++i)
            if (trend_lines_[i].arg_binding_ != -1 && trend_lines_[i].type_ == TrendLineDefinition.TYPE_VALUE_ANALOG)
                trend_lines[j++] = trend_lines_[i];
        for (int i = 0; i < trend_lines_.length; ++i)
            if (trend_lines_[i].arg_binding_ != -1 && trend_lines_[i].type_ == TrendLineDefinition.TYPE_VALUE_DIGITAL)
                trend_lines[j++] = trend_lines_[i];
        for (int i = 0; i < trend_lines_.length; ++i)
            if (trend_lines_[i].arg_binding_ != -1 && trend_lines_[i].type_ == TrendLineDefinition.TYPE_STATE)
                trend_lines[j++] = trend_lines_[i];
        for (int i = 0; i < trend_lines_.length; ++i)
            if (trend_lines_[i].arg_binding_ == -1)
                trend_lines[j++] = trend_lines_[i];
        trend_lines_ = trend_lines;
    }
}
