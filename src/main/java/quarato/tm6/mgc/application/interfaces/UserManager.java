/*
 * Contract for optional login: whether it is required, logging in or out, and the rights as an
 * int.
 */
package quarato.tm6.mgc.application.interfaces;

public interface UserManager 
{
  public boolean isLoginRequired();
  public boolean login(String user, String password);
  public void    logout();
  public int     getUserRights();
}
