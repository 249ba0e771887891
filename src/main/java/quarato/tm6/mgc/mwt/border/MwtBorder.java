package quarato.tm6.mgc.mwt.border;

import quarato.tm6.mgc.mwt.MwtComponent;

import javax.microedition.lcdui.Graphics;

//! Interface for MWT borders.
public interface MwtBorder {
	// Query for insets
	//
	public MwtInsets getBorderInsets();
	
	// Query for border opaqueness, and paint method
	//
	public boolean isBorderOpaque();
	/**
	 * Implementations paint inside x, y, w, h. A null c is allowed.
	 */
	public void paintBorder(MwtComponent c, Graphics g, int x, int y, int w, int h);	
}
