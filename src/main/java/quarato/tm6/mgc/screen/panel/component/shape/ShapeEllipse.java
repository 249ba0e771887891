/*
 * Paints an ellipse filling the component bounds in the current state color, then outlines it with
 * the pen color.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeEllipse extends ShapeBase {
    public ShapeEllipse(PanelInfo info) {
        super(info);
    }

    protected void paintComponent(Graphics g, int w, int h) {
    	g.setColor(getColor());
        g.fillArc(0, 0, w, h, 0, 360);

        g.setColor(outline_color_);
        g.drawArc(0, 0, w, h, 0, 360);
    }
}
