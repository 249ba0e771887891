/*
 * Panel element contract: loading from a ProjectInputStream, which may throw, plus init, start,
 * stop and updateData hooks.
 */
package quarato.tm6.mgc.application.interfaces;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

public interface PanelComponent 
{
  public void load(ProjectInputStream data) throws Exception;
  public void init();
  public void start();
  public void stop();
  public void updateData();
}
