/*
 * Bundles the panel info, trend definition, mode and view for TrendLegend; a new instance starts
 * in realtime mode showing the trend view.
 */
package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.screen.panel.PanelInfo;

class TrendInfo
{
    PanelInfo   panel_info_;
    TrendDefinition trend_def_;
    int         mode_;
    int         view_;

    TrendInfo(PanelInfo pi)
    {
        panel_info_ = pi;
        mode_       = TrendConst.MODE_REALTIME;
        view_       = TrendConst.VIEW_TREND;
    }
}
