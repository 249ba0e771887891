package quarato.tm6.mgc.screen.panel.component.chart.trend;

import java.util.Vector;

class TrendArchiveData
{
    long        t_buf_min_;
    long        t_buf_max_;
    Vector      siad_data_;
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
