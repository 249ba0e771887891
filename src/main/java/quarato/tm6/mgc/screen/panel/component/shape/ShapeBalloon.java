/*
 * Draws a rounded rectangle in the state color with a pen-colored outline, giving it fully rounded
 * ends: the corner arcs span the whole height when horizontal and the whole width otherwise.
 */
package quarato.tm6.mgc.screen.panel.component.shape;

import quarato.tm6.mgc.screen.panel.PanelInfo;

import javax.microedition.lcdui.Graphics;

public class ShapeBalloon extends ShapeBase {
    public ShapeBalloon(PanelInfo info) {
        super(info);
    }

    protected void paintComponent(Graphics g, int w, int h) {
        // Any orientation value other than 0 is drawn vertical.
        if (orientation_ == ORIENTATION_HORIZONTAL) {
    		g.setColor(super.getColor());
            g.fillRoundRect(0, 0, w, h, h, h);
            g.setColor(outline_color_);
            g.drawRoundRect(0, 0, w, h, h, h);
        } else {
    		g.setColor(super.getColor());
            g.fillRoundRect(0, 0, w, h, w, w);
            g.setColor(outline_color_);
            g.drawRoundRect(0, 0, w, h, w, w);
        }
    }
}
