/*
 * Holds the time bounds of the realtime buffer and of the shown frame, plus a sample table; all
 * bounds start at 0 and the table starts empty.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import java.util.Vector;

public class TrendRealtimeData
{
    long      t_buf_min_;
    long      t_buf_max_;

    long      t_frame_min_;
    long      t_frame_max_;
    Vector       snapshot_table_;

    public TrendRealtimeData()
    {
        t_buf_min_ = t_buf_max_ = t_frame_min_ = t_frame_max_ = 0;
        snapshot_table_ = new Vector();
    }
}
