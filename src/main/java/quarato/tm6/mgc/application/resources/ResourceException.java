/*
 * Checked exception, with an optional message, that ResourceManager throws when a resource cannot
 * be found, typed or read.
 */
package quarato.tm6.mgc.application.resources;

public class ResourceException extends java.lang.Exception
{

  public ResourceException()
  {
    super();
  }

  public ResourceException(String message)
  {
    super(message);
  }

}
