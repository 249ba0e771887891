package quarato.tm6.mgc.screen.panel.component.chart.trend;

import quarato.tm6.mgc.oxp.variant.OxpVariant;

class TrendRealtimeDataSnapshot
{
  long timestamp_; // the snapshot timestamp
  OxpVariant[] snapshot_; // the trend lines values snapshot
  boolean[] validity_; // the trend lines validity snapshot

  /**
   * Both arrays hold one slot per trend line; the slots start as null and false until they are
   * filled.
   */
  TrendRealtimeDataSnapshot(TrendInfo info)
  {
    // allocate data buffers
    snapshot_ = new OxpVariant[info.trend_def_.trend_lines_.length]; 
    validity_ = new boolean[info.trend_def_.trend_lines_.length]; 
  }
  
  /**
   * This overloads equals rather than overriding Object.equals, so it is only used when called
   * with this type.
   */
  boolean equals(TrendRealtimeDataSnapshot trds)
  {
    if (snapshot_ == null || validity_ == null || trds == null || trds.snapshot_ == null || trds.validity_ == null || snapshot_.length != trds.snapshot_.length || validity_.length != trds.validity_.length)
      return false;
    // compare trend lines data
    for (int i = 0; i < snapshot_.length; i++)
    {
      if (validity_[i] != trds.validity_[i])
        return false;
      // A null value never compares equal, not even to another null, so a snapshot that is not
      // fully filled always counts as different.
      if (snapshot_[i] == null || trds.snapshot_[i] == null || snapshot_[i].equals(trds.snapshot_[i]) == false)
        return false;
    }
    // the snapshots are equal
    return true;
  }
}
