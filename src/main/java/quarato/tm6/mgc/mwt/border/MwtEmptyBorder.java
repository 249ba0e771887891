package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;

import javax.microedition.lcdui.Graphics;

//! Border which doesn't display anything and provides specific insets.
public class MwtEmptyBorder extends MwtAbstractBorder {
	// Query for border opaqueness, and paint method
	//
	public boolean isBorderOpaque() {
		// Nothing is painted, so the pixels underneath always show through.
		return false;
	}
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h) {
	}	
}
