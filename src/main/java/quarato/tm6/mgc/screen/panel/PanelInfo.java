/*
 * Holds the state shared by a panel and all its components: project, font and argument access, the
 * animation timer and values read from the panel header.
 */
package quarato.tm6.mgc.screen.panel;

import quarato.tm6.mgc.application.ProjectInfo;
import quarato.tm6.mgc.application.interfaces.ArgumentAccessManager;
import quarato.tm6.mgc.application.interfaces.FontManager;

import java.util.Timer;

public class PanelInfo
{
    public static final int ANIMATION_MIN_TIMEOUT = 100; // ms
    public static final int ANIMATION_MAX_TIMEOUT = 500; // ms

    public ProjectInfo project_info_;
    public FontManager font_manager_;
    public ArgumentAccessManager argument_manager_;

    /**
     * Created with the object; Panel.fini cancels it.
     */
    public Timer animation_timer_ = new Timer();

    public int animation_timeout_ = 100; // ms

    public int focus_color_ = 0;

    public int category_ = 0;
}
