/*
 * Callback contract for status-message changes and data-update notifications.
 */
package quarato.tm6.mgc.application.interfaces;

public interface RtmListener 
{ 
  public void rtmStatusChanged(String statusMessage);
  public void rtmUpdateData();
}
