package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.oxp.variant.OxpVariant;

class TrendRealtimeDataSnapshort
{
  long timestamp_; // the snapshort timestamp
  OxpVariant[] snapshort_; // the trend lines values snapshort
  boolean[] validity_; // the trend lines validity snapshort

  /**
   * Both arrays hold one slot per trend line; the slots start as null and false until they are
   * filled.
   */
  TrendRealtimeDataSnapshort(TrendInfo info)
  {
    // allocate data buffers
    snapshort_ = new OxpVariant[info.trend_def_.trend_lines_.length]; 
    validity_ = new boolean[info.trend_def_.trend_lines_.length]; 
  }
  
  /**
   * This overloads equals rather than overriding Object.equals, so it is only used when called
   * with this type.
   */
  boolean equals(TrendRealtimeDataSnapshort trds)
  {
    if (snapshort_ == null || validity_ == null || trds == null || trds.snapshort_ == null || trds.validity_ == null || snapshort_.length != trds.snapshort_.length || validity_.length != trds.validity_.length)
      return false;
    // compare trend lines data
    for (int i = 0; i < snapshort_.length; i++)
    {
      if (validity_[i] != trds.validity_[i])
        return false;
      // A null value never compares equal, not even to another null, so a snapshort that is not
      // fully filled always counts as different.
      if (snapshort_[i] == null || trds.snapshort_[i] == null || snapshort_[i].equals(trds.snapshort_[i]) == false)
        return false;
    }
    // the snapshorts are equal
    return true;
  }
}
