/*
 * Contract for recording text messages tagged with one of three severity codes: info, warning or
 * error.
 */
package quarato.tm6.mgc.application.interfaces;

public interface Logger 
{
  public static final int MESSAGE_SEVERITY_INFO    = 0x0000;
  public static final int MESSAGE_SEVERITY_WARNING = 0x0001;
  public static final int MESSAGE_SEVERITY_ERROR   = 0x0002;
  
  public void appendMessage(int messageSeverity, String message);
}
