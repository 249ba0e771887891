/*
 * Contract for storing images under two indices and fetching them by indices or by the returned
 * key.
 */
package quarato.tm6.mgc.application.interfaces;

import javax.microedition.lcdui.Image;

public interface ResourceLibrary {
	public Object addImage(int l_idx, int i_idx, Image image);
	public Image getImage(int l_idx, int i_idx);
	public Image getImage(Object key);
}
