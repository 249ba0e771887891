/*
 * A root container that adds component life-cycle fan-out and an optional background image to
 * MwtRootContainer. init, start, stop and updateData each walk the component list in order and
 * call the same method on every component, which must implement PanelComponent.
 */
package quarato.tm6.mgc.screen.panel;

import quarato.tm6.mgc.application.interfaces.PanelComponent;
import quarato.tm6.mgc.mwt.MwtRootContainer;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PanelRootContainer extends MwtRootContainer
{
    Image background_image_;

    PanelRootContainer(Canvas screen)
    {
        super(screen);
    }

    void init()
    {
        Enumeration i;

        for (i=components_.elements();i.hasMoreElements();)
            ((PanelComponent)i.nextElement()).init();
    }

    public void fini()
    {
        background_image_ = null;
        super.fini();
    }

    void start()
    {
        Enumeration i;

        for (i=components_.elements();i.hasMoreElements();)
            ((PanelComponent)i.nextElement()).start();

        // When visible and nothing is focused, a RIGHT traversal picks a component to focus.
        if (visible_ && active_component_==-1)
            traverse(Canvas.RIGHT);
    }

    void stop()
    {
        Enumeration i;

        for (i=components_.elements();i.hasMoreElements();)
            ((PanelComponent)i.nextElement()).stop();

        // Clearing focus lets the next start choose one again.
        active_component_ = -1;
    }

    void updateData()
    {
        Enumeration i;

        for (i=components_.elements();i.hasMoreElements();)
            ((PanelComponent)i.nextElement()).updateData();
    }

    void setBackgroundImage(Image image)
    {
        background_image_ = image;
    }

    protected void paintBackground(Graphics g)
    {
        // The plain background is drawn unless the image covers the whole container; the image is
        // then drawn at the top-left over it.
        if (background_image_ == null ||
            background_image_.getWidth() < getWidth() || 
            background_image_.getHeight() < getHeight())
            super.paintBackground(g);

        if (background_image_ != null)
            g.drawImage(background_image_,0,0,Graphics.TOP|Graphics.LEFT);
    }
}
