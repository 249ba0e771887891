/*
 * Draws a valve symbol as two filled and outlined triangles whose tips meet at the centre of the
 * component. init, which runs the base class init first, computes the vertices once from the size
 * and orientation. With orientation 0 the triangles rest on the left and right edges; with any
 * other value they rest on the top and bottom edges.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeValve extends ShapeBase {
    /**
     * Vertex coordinates of the first and second triangle, one slot per corner; all stay zero
     * until init runs, so init has to come before painting.
     */
    int [] x1 = new int[3];
    int [] y1 = new int[3];
    int [] x2 = new int[3];
    int [] y2 = new int[3];

    public ShapeValve(PanelInfo info) { super(info); }

    public void init(){
        super.init();
        // Subtracting one keeps the far edges on the last pixel: a width of 11 gives w = 10, so
        // the vertices span 0 to 10 and the shared tip sits at x = 5.
        int w = position_.getWidth()-1; int h = position_.getHeight()-1;
        // 1-st triangle:
        if(orientation_ == 0) { // >>
          x1[0] = 0;   y1[0] = 0;
          x1[1] = w/2; y1[1] = h/2;
          x1[2] = 0;   y1[2] = h;
        } else { // 1
          x1[0] = 0;   y1[0] = 0;
          x1[1] = w/2; y1[1] = h/2;
          x1[2] = w;   y1[2] = 0;
        }

        // 2-nd triangle:
        if(orientation_ == 0) { // >>
          x2[0] = w;   y2[0] = 0;
          x2[1] = w/2; y2[1] = h/2;
          x2[2] = w;   y2[2] = h;
        } else { // 1
          x2[0] = 0;   y2[0] = h;
          x2[1] = w/2; y2[1] = h/2;
          x2[2] = w;   y2[2] = h;
        }

    }

    /**
     * The w and h arguments are not used, since the vertices come from init; the fill is drawn
     * before the outline so the outline stays visible on top.
     */
    protected void paintComponent(Graphics g, int w, int h) {
        // Draw triangles:
        g.setColor(getColor());
        g.fillTriangle(x1[0], y1[0], x1[1], y1[1], x1[2], y1[2]);
        g.fillTriangle(x2[0], y2[0], x2[1], y2[1], x2[2], y2[2]);
        g.setColor(outline_color_);
        g.drawLine(x1[0], y1[0], x1[1], y1[1]);
        g.drawLine(x1[1], y1[1], x1[2], y1[2]);
        g.drawLine(x1[2], y1[2], x1[0], y1[0]);
        g.drawLine(x2[0], y2[0], x2[1], y2[1]);
        g.drawLine(x2[1], y2[1], x2[2], y2[2]);
        g.drawLine(x2[2], y2[2], x2[0], y2[0]);
    }
}
