/*
 * Draws a filled, outlined block arrow made of a rectangular shaft and a triangular head, pointing
 * up, down, left or right. init computes the seven outline vertices from the component size and
 * orientation. paintComponent fills the shaft and the head from them and then strokes the closed
 * polygon. init must therefore run after load sets the size and orientation, and before the first
 * paint.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeArrow extends ShapeBase {
	/**
	 * Outline vertices in component coordinates, in drawing order around the arrow; indices 2–4
	 * are the head's two base corners and its tip.
	 */
	int[]	x = new int[7];
	int[]	y = new int[7];

    public ShapeArrow(PanelInfo info) {
        super(info);
    }

    public void init(){
        super.init();
        int   w, h;

        // Subtracting 1 puts the far edges on the last pixel inside the component.
        w = position_.getWidth() - 1;
        h = position_.getHeight() - 1;

        // The head is half the width deep in vertical arrows and half the height deep in
        // horizontal ones. Example with w=20 and h=40 after the subtraction, pointing up: the
        // shaft spans x 5–15 from y 10 to 40, the head corners are (0,10) and (20,10), and the tip
        // is (10,0).
        switch (orientation_){
        case ORIENTATION_UP:
        default:
            x[0] = w/4; y[0] = h;
            x[1] = w/4; y[1] = w/2;
            x[2] = 0; y[2] = w/2;
            x[3] = w/2; y[3] = 0;
            x[4] = w; y[4] = w/2;
            x[5] = w - w/4; y[5] = w/2;
            x[6] = w - w/4; y[6] = h;
            break;

        case ORIENTATION_RIGHT:
            x[0] = 0; y[0] = h/4;
            x[1] = w - h/2; y[1] = h/4;
            x[2] = w - h/2; y[2] = 0;
            x[3] = w; y[3] = h/2;
            x[4] = w - h/2; y[4] = h;
            x[5] = w - h/2; y[5] = h - h/4;
            x[6] = 0; y[6] = h - h/4;
            break;

        case ORIENTATION_LEFT:
            x[0] = w; y[0] = h/4;
            x[1] = h/2; y[1] = h/4;
            x[2] = h/2; y[2] = 0;
            x[3] = 0; y[3] = h/2;
            x[4] = h/2; y[4] = h;
            x[5] = h/2; y[5] = h - h/4;
            x[6] = w; y[6] = h - h/4;
            break;

        case ORIENTATION_DOWN:
            x[0] = w/4; y[0] = 0;
            x[1] = w/4; y[1] = h - w/2;
            x[2] = 0; y[2] = h - w/2;
            x[3] = w/2; y[3] = h;
            x[4] = w; y[4] = h - w/2;
            x[5] = w - w/4; y[5] = h - w/2;
            x[6] = w - w/4; y[6] = 0;
            break;
        }
    }

    protected void paintComponent(Graphics g, int w, int h) {
    	g.setColor(getColor());
        // The +1 in each fillRect size takes in the end vertex's column and row; unknown
        // orientations are painted as UP, matching init.
        switch (orientation_){
        case ORIENTATION_DOWN:
        	g.fillRect(x[0], y[0], x[5] - x[0] + 1, y[1] - y[0] + 1);
        	g.fillTriangle(x[2], y[2], x[3], y[3], x[4], y[4]);
            break;

        case ORIENTATION_RIGHT:
        	g.fillRect(x[0], y[0], x[1] - x[0] + 1, y[5] - y[0] + 1);
        	g.fillTriangle(x[2], y[2], x[3], y[3], x[4], y[4]);
            break;

        case ORIENTATION_LEFT:
        	g.fillRect(x[1], y[0], x[0] - x[1] + 1, y[5] - y[0] + 1);
        	g.fillTriangle(x[2], y[2], x[3], y[3], x[4], y[4]);
            break;

        case ORIENTATION_UP:
        default:
        	g.fillRect(x[0], y[1], x[5] - x[0] + 1, y[0] - y[1] + 1);
        	g.fillTriangle(x[2], y[2], x[3], y[3], x[4], y[4]);
            break;
        }

        g.setColor(outline_color_);
        for(int i = 0, j = 1; i < (x.length - 1); i++, j++)
        	g.drawLine(x[i], y[i], x[j], y[j]);
        g.drawLine(x[6], y[6], x[0], y[0]);
    }
}
