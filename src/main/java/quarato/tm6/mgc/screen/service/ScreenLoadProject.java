/*
 * Shows the messages logged while a project loads, as a scrolling list with the project name in a
 * ticker. The constructor loads the info, warning and error icons from resources 20, 21 and 22 and
 * shrinks them to fit a list row. appendMessage then adds each message with the icon for its
 * severity. It also records in a public flag whether any warning or error has appeared.
 */
package quarato.tm6.mgc.screen.service;

import quarato.tm6.mgc.application.interfaces.Logger;
import quarato.tm6.mgc.application.resources.ResourceManager;
import quarato.tm6.mgc.mwt.image.ImageProcessor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public class ScreenLoadProject extends List implements Logger {
    private Image image_info_;
    private Image image_warning_;
    private Image image_error_;

    /**
     * Set to true by the first warning or error message; nothing in this class sets it back to
     * false.
     */
    public boolean error_or_warning_present_ = false;

    public ScreenLoadProject(String project_name, ResourceManager manager, Display display) {
        super(null, List.IMPLICIT);
        super.setFitPolicy(List.TEXT_WRAP_ON);
        super.setTicker(new Ticker(project_name));

        // An OutOfMemoryError anywhere stops the remaining icon loads; icons already assigned keep
        // their values and the rest stay null, so messages of those severities show no icon.
        try {
            int iw, ih;
            int iu = 1;
            Image tmp;

            iw = display.getBestImageWidth(iu);
            // Icons must fit in the best list image width and in the smaller of the best image
            // height and the text font height.
            ih = Math.min(display.getBestImageHeight(iu), Font.getFont(Font.FONT_STATIC_TEXT).getHeight());

            try {
                image_info_ = manager.getImage(20);
                // Each icon shrinks by the smaller of its width and height ratios, keeping its
                // aspect. If that icon's load fails it stays null; if its scaling fails the
                // unscaled image is kept. The other icons are not affected.
                if(image_info_!=null && (image_info_.getWidth() > iw || image_info_.getHeight() > ih)) {
                    double kw = (double)iw / (double)image_info_.getWidth();
                    double kh = (double)ih / (double)image_info_.getHeight();
                    double k = Math.min(kw, kh);
                    tmp = ImageProcessor.scale(image_info_, (int)(image_info_.getWidth()*k), (int)(image_info_.getHeight()*k));
                    if(tmp != null) image_info_ = tmp;
                }
            } catch (Exception e) {
            }
            try {
                image_warning_ = manager.getImage(21);
                if(image_warning_!=null && (image_warning_.getWidth() > iw || image_warning_.getHeight() > ih)) {
                    double kw = (double)iw / (double)image_warning_.getWidth();
                    double kh = (double)ih / (double)image_warning_.getHeight();
                    double k = Math.min(kw, kh);
                    tmp = ImageProcessor.scale(image_warning_, (int)(image_warning_.getWidth()*k), (int)(image_warning_.getHeight()*k));
                    if(tmp != null) image_warning_ = tmp;
                }
            } catch (Exception e) {
            }
            try {
                image_error_ = manager.getImage(22);
                if(image_error_!=null && (image_error_.getWidth() > iw || image_error_.getHeight() > ih)) {
                    double kw = (double)iw / (double)image_error_.getWidth();
                    double kh = (double)ih / (double)image_error_.getHeight();
                    double k = Math.min(kw, kh);
                    tmp = ImageProcessor.scale(image_error_, (int)(image_error_.getWidth()*k), (int)(image_error_.getHeight()*k));
                    if(tmp != null) image_error_ = tmp;
                }
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Null or empty messages are dropped. After each append the new last item is selected, so the
     * list scrolls to the latest message.
     */
    public void appendMessage(int severity, String message) {
        if(message==null || message.length()==0) return;
        Image image_message = null;
        // Any other severity is appended without an icon and
        // does not set the flag.
        switch(severity) {
            case Logger.MESSAGE_SEVERITY_INFO: image_message = image_info_; break;
            case Logger.MESSAGE_SEVERITY_WARNING: error_or_warning_present_ = true; image_message = image_warning_;  break;
            case Logger.MESSAGE_SEVERITY_ERROR: error_or_warning_present_ = true; image_message = image_error_;    break;
        }
        super.append(message, image_message);
        super.setSelectedIndex(super.size()-1, true);
    }
}
