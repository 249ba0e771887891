/*
 * Contract that supplies an lcdui Font for an integer style code.
 */
package quarato.tm6.mgc.application.interfaces;

import javax.microedition.lcdui.Font;

public interface FontManager 
{
  public Font getFont(int style);
}
