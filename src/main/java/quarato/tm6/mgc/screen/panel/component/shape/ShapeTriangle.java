/*
 * Draws an isosceles triangle whose apex points up, down, left or right, filled with the state
 * color and outlined with the pen color. init computes the three vertices from the size and
 * orientation, and must run after load and before painting.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeTriangle extends ShapeBase {
	int[]	x = new int[3];
	int[]	y = new int[3];

	public ShapeTriangle(PanelInfo info) {
		super(info);
	}

	public void init(){
		super.init();
		int   w, h;

		w = position_.getWidth() - 1;
		h = position_.getHeight() - 1;

		// Unknown orientations fall back to DOWN here, while ShapeArrow falls back to UP. Example:
		// w=20 and h=10 pointing down give vertices (0,0), (10,10) and (20,0).
		switch (orientation_){
		case ORIENTATION_DOWN:
		default:
			x[0] = 0; y[0] = 0;
			x[1] = w/2; y[1] = h;
			x[2] = w; y[2] = 0;
			break;

		case ORIENTATION_RIGHT:
			x[0] = 0; y[0] = 0;
			x[1] = w; y[1] = h/2;
			x[2] = 0; y[2] = h;
			break;

		case ORIENTATION_LEFT:
			x[0] = w; y[0] = 0;
			x[1] = 0; y[1] = h/2;
			x[2] = w; y[2] = h;
			break;

		case ORIENTATION_UP:
			x[0] = 0; y[0] = h;
			x[1] = w/2; y[1] = 0;
			x[2] = w; y[2] = h;
			break;
		}
	}

	protected void paintComponent(Graphics g, int w, int h) {
		g.setColor(getColor());
		g.fillTriangle(x[0], y[0], x[1], y[1], x[2], y[2]);

		g.setColor(outline_color_);
		g.drawLine(x[0], y[0], x[1], y[1]);
		g.drawLine(x[1], y[1], x[2], y[2]);
		g.drawLine(x[2], y[2], x[0], y[0]);
	}
}
