/*
 * Paints a rectangle over the component bounds in the current state color, then outlines it with
 * the pen color.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeRectangle extends ShapeBase {
    public ShapeRectangle(PanelInfo info) {
        super(info);
    }

    protected void paintComponent(Graphics g, int w, int h) {
        g.setColor(getColor());
        g.fillRect(0, 0, w, h);

        g.setColor(outline_color_);
        g.drawRect(0, 0, w, h);
    }
}
