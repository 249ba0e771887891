/*
 * Contract for switching to the panel at an integer index.
 */
package quarato.tm6.mgc.application.interfaces;

public interface PanelSwitcher 
{
  public void switchPanel(int panelIndex);
}
