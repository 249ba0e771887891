/*
 * Shows a splash screen: a black canvas titled from string resource 1000, with splash image 1
 * centred on it. The image is loaded when the canvas is shown and released when it is hidden.
 */
package quarato.tm6.mgc.screen.service;

import quarato.tm6.mgc.application.resources.ResourceException;
import quarato.tm6.mgc.application.resources.ResourceManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenSplash extends Canvas {
    private ResourceManager manager_;
    private Image splash_;

    public ScreenSplash(ResourceManager manager) {
        manager_ = manager;
        super.setFullScreenMode(false);
        try {
            // A missing title string or a lack of memory leaves the canvas without a title.
            super.setTitle(manager_.getString(1000));
        } catch (ResourceException e) {
        } catch (OutOfMemoryError e) {
        }
    }

    protected void showNotify() {
        splash_ = manager_.getImageSafe(1);
        super.showNotify();
    }

    /**
     * Releasing the image here means it takes memory only while the canvas is visible; showNotify
     * loads it again the next time.
     */
    protected void hideNotify() {
        if(splash_ != null) splash_ = null;
        super.hideNotify();
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The image is centred, so on a 240 by 320 canvas its centre lands at 120, 160; if loading
        // failed, only the black background is drawn.
        if(splash_ != null) g.drawImage(splash_, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
    }
}
