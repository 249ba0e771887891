package quarato.tm6.mgc.screen.panel.component.chart.trend;

import java.util.Vector;

/**
 * History asked from the runtime for archive mode: snapshot_table_ holds TrendRealtimeDataSnapshot
 * samples, as the realtime table does, for the buffer [t_buf_min_, t_buf_max_], and
 * [t_frame_min_, t_frame_max_] is the part shown. in_progress_ is set while a request runs.
 */
class TrendArchiveData
{
    long        t_buf_min_;
    long        t_buf_max_;
    long        t_frame_min_;
    long        t_frame_max_;
    Vector      snapshot_table_;
    /**
     * Volatile so a write from one thread is seen by other threads without locking.
     */
    volatile boolean     in_progress_;
    
    TrendArchiveData()
    {
        t_buf_min_ = t_buf_max_ = 0;
        in_progress_ = false;
    }
}
