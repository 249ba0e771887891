package quarato.tm6.mgc.mwt;

import quarato.tm6.mgc.mwt.border.MwtBorder;
import quarato.tm6.mgc.mwt.border.MwtInsets;
import quarato.tm6.mgc.mwt.tools.MwtDimension;
import quarato.tm6.mgc.mwt.tools.MwtPoint;
import quarato.tm6.mgc.mwt.tools.MwtRectangle;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An implementation of a component class.
 */
public class MwtComponent {

    /**
     * The default background color for components.
     */
    public static final int DEFAULT_BACKGROUND = 0x00ffffff;

    /**
     * The default foreground color for components.
     */
    public static final int DEFAULT_FOREGROUND = 0x00000000;

    /**
     * State flag for changes in the visibility of the component.
     */
    public static final int STATE_FLAG_VISIBLE     = 0x0001;

    /**
     * State flag for changes in whether the component is traversable or not.
     */
    public static final int STATE_FLAG_TRAVERSABLE = 0x0002;

    /**
     * State flag for changes in the enabled state of the component.
     */
    public static final int STATE_FLAG_ENABLED     = 0x0004;

    /**
     * State flag for changes in whether the component is the focus owner or
     * not.
     */
    public static final int STATE_FLAG_FOCUS_OWNER = 0x0008;

    /**
     * Null for a root component. repaint requests stop at the first component without a parent.
     */
    protected MwtComponent          parent_;
    /**
     * A negative value makes paintBackground skip the fill entirely, even when opaque_ is set.
     */
    protected int                   background_color_ = DEFAULT_BACKGROUND;
    protected int                   foreground_color_ = DEFAULT_FOREGROUND;
    protected boolean               opaque_           = true;
    protected boolean               visible_          = true;
    protected boolean               enabled_          = true;

    /**
     * Flag for if the component can take the input focus with traversal.
     */
    protected boolean               traversable_      = false;

    /**
     * True if the component currently has the input focus.
     */
    protected boolean               focus_owner_      = false;

    /**
     * True to block repaint requests.
     */
    protected boolean               repaint_blocked_  = false;

    /**
     * Bounds are held in the parent's coordinate system.
     */
    protected MwtRectangle          position_ = new MwtRectangle();
    protected MwtBorder             border_;
    /**
     * Both listener vectors are created on first registration and set back to null when emptied,
     * so a null vector means no listeners.
     */
    protected Vector                state_listeners_;
    protected Vector                action_listeners_;

    /**
     * Returns a reference to the parent container of the component.
     */
    public MwtComponent getParent() {
        return parent_;
    }

    /**
     * Releases the registered listeners and hides the component.
     */
    public void fini() {
        if (state_listeners_ != null) {
            // Listeners are dropped before hiding, so the visibility change below reaches no one.
            // It also sets the flag directly without firing STATE_FLAG_VISIBLE.
            state_listeners_.removeAllElements();
            state_listeners_ = null;
        }
        if (action_listeners_ != null) {
            action_listeners_.removeAllElements();
            action_listeners_ = null;
        }
        visible_ = false;
    }

    /**
     * Gets the background color.
     */
    public int getBackgroundColor() {
        return background_color_;
    }

    /**
     * Sets the background color.
     */
    public void setBackgroundColor(int c) {
        // Color, foreground and opacity setters do not repaint; the caller must request a repaint
        // for the change to show.
        background_color_ = c;
    }

    /**
     * Gets the foreground color.
     */
    public int getForegroundColor() {
        return foreground_color_;
    }

    /**
     * Sets the foreground color.
     */
    public void setForegroundColor(int c) {
        foreground_color_ = c;
    }

    /**
     * Returns true if the background is opaque, false if transparent outside
     * of its border.
     */
    public boolean isOpaque() {
        return opaque_;
    }

    /**
     * Sets the opaque background flag for the component.
     */
    public void setOpaque(boolean opaque) {
        opaque_ = opaque;
    }

    /**
     * Returns true if the component is visible, false otherwise.
     */
    public boolean isVisible() {
        return visible_;
    }

    /**
     * Returns true if the component and all its ancestors are visible,
     * false otherwise.
     */
    public boolean isRecursivelyVisible() {
        // Walks up the parent chain; any hidden ancestor makes the result false.
        if (visible_ && (parent_ == null || parent_.isRecursivelyVisible()))
            return true;
        return false;
    }

    /**
     * Sets the visible flag for the component.
     */
    public void setVisible(boolean visible) {
        if (visible_ != visible) {
            // Only a real change fires STATE_FLAG_VISIBLE. No repaint is requested here.
            visible_ = visible;
            fireStateChanged(STATE_FLAG_VISIBLE);
        }
    }

    /**
     * Returns true if the component is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return enabled_;
    }

    /**
     * Sets the enabled flag for the component.
     */
    public void setEnabled(boolean enabled) {
        if (enabled_ != enabled) {
            enabled_ = enabled;
            fireStateChanged(STATE_FLAG_ENABLED);
            repaint();
        }
    }

    /**
     * Returns true if the component is traversable.
     */
    public boolean isTraversable() {
        return traversable_;
    }

    /**
     * Returns true if the component is the current focus owner.
     */
    public boolean isFocusOwner() {
        return focus_owner_;
    }

    /**
     * Sets the traversable flag for the component. A component should be
     * marked as traversable in order for it to gain focus in the focus
     * traversal order.
     */
    public void setTraversable(boolean traversable) {
        if (traversable_ != traversable) {
            traversable_ = traversable;
            fireStateChanged(STATE_FLAG_TRAVERSABLE);
        }
    }

    /**
     * Returns a reference to an object containing the edge insets of the
     * component.
     */
    public MwtInsets getInsets() {
        return (border_ != null ? border_.getBorderInsets() : new MwtInsets());
    }

    /**
     * Returns the smallest recommended size for this component. This
     * information is used for layout management in components where the child
     * working area uses a dynamic size.
     */
    public MwtDimension getMinimumSize() {
        return getMinimumSize(new MwtDimension());
    }

    /**
     * Returns the smallest recommended size for this component. This
     * information is used for layout management in components where the child
     * working area uses a dynamic size.
     */
    public MwtDimension getMinimumSize(MwtDimension d) {
        // Subclasses add their content size on top of this; with no border the minimum is 0 by 0.
        if (border_ == null)
            d.setSize(0, 0);
        else {
            MwtInsets insets = border_.getBorderInsets();
            d.setSize(insets.getLeft() + insets.getRight(),
                insets.getTop() + insets.getBottom());
        }
        return d;
    }

    /**
     * Returns the largest usable size for this component. This
     * information is used for layout management.
     */
    public MwtDimension getMaximumSize() {
        return getMaximumSize(new MwtDimension());
    }

    /**
     * Returns the largest usable size for this component. This
     * information is used for layout management.
     */
    public MwtDimension getMaximumSize(MwtDimension d) {
        // Means unbounded. Adding margins or insets to these values overflows int.
        d.setSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        return d;
    }

    /**
     * Returns the preferred size for this component. This information is
     * used for layout management.
     */
    public MwtDimension getPreferredSize() {
        return getPreferredSize(new MwtDimension());
    }

    /**
     * Returns the preferred size for this component. This information is
     * used for layout management.
     */
    public MwtDimension getPreferredSize(MwtDimension d) {
        // By default a component prefers exactly its minimum size.
        return getMinimumSize(d);
    }

    /**
     * Lays out the contents of this component. Does nothing here.
     */
    public void doLayout() {
    }

    /**
     * Returns a reference to a copy of a rectangle that represents the
     * bounds of this component. The rectangle's coordinate system is based on
     * the parent component's coordinate system where (0, 0) represents the
     * upper-left corner of the parent component.
     */
    public MwtRectangle getBounds() {
        return position_.copy();
    }

    /**
     * Sets r to the rectangle that represents the
     * bounds of this component. The rectangle's coordinate system is based on
     * the parent component's coordinate system where (0, 0) represents the
     * upper-left corner of the parent component. This avoids allocating a
     * new MwtRectangle object.
     */
    public MwtRectangle getBounds(MwtRectangle r) {
        r.setBounds(position_);
        return r;
    }

    /**
     * Sets the rectangle bounds of the component. This method does not immediately
     * generate a repaint event to the parent.
     */
    public void setBounds(MwtRectangle r) {
        position_.setBounds(r);
    }

    /**
     * Sets the rectangle bounds of the component. This method does not immediately
     * generate a repaint event to the parent.
     */
    public void setBounds(int x, int y, int w, int h) {
        position_.setBounds(x, y, w, h);
    }

    /**
     * Returns a copy of the relative position of the top left corner of the
     * component.
     */
    public MwtPoint getLocation() {
        return new MwtPoint(position_.getX(), position_.getY());
    }

    /**
     * Sets p to contain the relative position of the top left corner of the
     * component. This avoids allocating a new MwtPoint object.
     */
    public MwtPoint getLocation(MwtPoint p) {
        p.setLocation(position_.getX(), position_.getY());
        return p;
    }

    /**
     * Sets the relative position (of the top left corner) of the component.
     * This method does not immediately generate a repaint event to the parent.
     */
    public void setLocation(MwtPoint p) {
        position_.setLocation(p);
    }

    /**
     * Sets the relative position (of the top left corner) of the component.
     * This method does not immediately generate a repaint event to the parent.
     */
    public void setLocation(int x, int y) {
        position_.setLocation(x, y);
    }

    /**
     * Returns a copy of the size of the component.
     */
    public MwtDimension getSize() {
        return new MwtDimension(position_.getWidth(), position_.getHeight());
    }

    /**
     * Sets d to contain the size of the component. This avoids allocating a
     * new MwtDimension object.
     */
    public MwtDimension getSize(MwtDimension d) {
        d.setSize(position_.getWidth(), position_.getHeight());
        return d;
    }

    /**
     * Sets the size of the component. This method does not immediately generate
     * a repaint event to the parent.
     */
    public void setSize(MwtDimension d) {
        position_.setSize(d);
    }

    /**
     * Sets the size of the component. This method does not immediately generate
     * a repaint event to the parent.
     */
    public void setSize(int w, int h) {
        position_.setSize(w, h);
    }

    /**
     * Returns the width of the component.
     */
    public int getWidth() {
        return position_.getWidth();
    }

    /**
     * Returns the height of the component.
     */
    public int getHeight() {
        return position_.getHeight();
    }

    /**
     * Returns a reference to the border object set for the component.
     */
    public MwtBorder getBorder() {
        return border_;
    }

    /**
     * Sets a reference to the border object to use for the component.
     */
    public void setBorder(MwtBorder border) {
        border_ = border;
        repaint();
    }

    /**
     * Request to traverse the component in the given direction. Most
     * components do not take action on traversal request and should return
     * false. If anything is done on the traversal request, then true should
     * be returned.
     */
    public boolean traverse(int dir) {
        return false;
    }

    /**
     * Notification that the component receives an action key press. Does
     * nothing here.
     */
    public void actionKeyPressed() {
    }

    /**
     * Notification that the component receives an action key release. Does
     * nothing here.
     */
    public void actionKeyReleased() {
    }

    /**
     * Registers a listener for changes in the state of the component.
     */
    public void addStateListener(MwtStateListener l) {
        // Null and already registered listeners are ignored, so each listener is called at most
        // once per event.
        if (l != null && (state_listeners_ == null ||
              !state_listeners_.contains(l))) {
            if (state_listeners_ == null)
                state_listeners_ = new Vector();
            state_listeners_.addElement(l);
        }
    }

    /**
     * Removes a registered listener for changes in the state of the component.
     */
    public void removeStateListener(MwtStateListener l) {
        if (l != null && state_listeners_ != null) {
            state_listeners_.removeElement(l);
            if (state_listeners_.isEmpty())
                state_listeners_ = null;
        }
    }

    /**
     * Fires an event to all registered listeners that indicates a change
     * in the component state.
     */
    public void fireStateChanged(int state_change_flags) {
        fireStateChanged(state_change_flags, null);
    }

    /**
     * Fires an event to all registered listeners that indicates a change
     * in the component state.
     */
    public void fireStateChanged(int state_change_flags,
        Object param) {
        if (state_listeners_ != null) {
            for (Enumeration i = state_listeners_.elements();
                i.hasMoreElements(); ) {
                MwtStateListener listener =
                    (MwtStateListener)i.nextElement();
                // Listeners are called in registration order, all with the same flags and param.
                listener.stateChanged(this, state_change_flags, param);
            }
        }
    }

    /**
     * Registers a listener for actions performed on the component.
     */
    public void addActionListener(MwtActionListener l) {
        if (l != null && (action_listeners_ == null ||
              !action_listeners_.contains(l))) {
            if (action_listeners_ == null)
                action_listeners_ = new Vector();
            action_listeners_.addElement(l);
        }
    }

    /**
     * Removes a registered listener for actions performed on the component.
     */
    public void removeActionListener(MwtActionListener l) {
        if (l != null && action_listeners_ != null) {
            action_listeners_.removeElement(l);
            if (action_listeners_.isEmpty())
                action_listeners_ = null;
        }
    }

    /**
     * Fires an event to all registered listeners that indicates an action
     * performed on the component.
     */
    public void fireActionPerformed() {
        if (action_listeners_ != null) {
            for (Enumeration i = action_listeners_.elements();
                i.hasMoreElements(); ) {
                MwtActionListener listener = (MwtActionListener)i.nextElement();
                listener.actionPerformed(this);
            }
        }
    }

    /**
     * Request to repaint the entire component due to a change in its
     * appearance. If the component is not visible, the function does
     * nothing. If the component has a non-null parent_, it will call the
     * repaint(x, y, w, h) method on it with x, y, w, and h set to the
     * visible rectangle of this component.
     */
    public void repaint() {
        // Coordinates are local to this component, so (0, 0) is its own top left corner.
        repaint(0, 0, position_.getWidth(), position_.getHeight());
    }

    /**
     * Request to repaint an area of the component due to a change in its
     * appearance. If the component is not visible, the function does
     * nothing. If the component has a non-null parent_, it will call the
     * repaint(x, y, w, h) method on it with x, y, w, and h set to the
     * visible part of the requested area.
     */
    public void repaint(int x, int y, int w, int h) {
        // Only this component's own visible flag is checked, not its ancestors'.
        if (!repaint_blocked_ && isVisible()) {
            // The local area is shifted into parent coordinates and clipped to the bounds. For
            // example, bounds (10, 20, 50, 30) and repaint(40, 0, 20, 10) give (50, 20, 20, 10),
            // which clips to (50, 20, 10, 10) for the parent.
            MwtRectangle repaint_area =
                position_.intersection(new MwtRectangle(
                position_.getX() + x, position_.getY() + y, w, h));
            if (!repaint_area.isEmpty() && parent_ != null)
                parent_.repaint(repaint_area.getX(), repaint_area.getY(),
                    repaint_area.getWidth(), repaint_area.getHeight());
        }
    }

    /**
     * Paints the component in the graphics context specified by g.
     */
    public void paint(Graphics g) {
        // The caller's clip is captured in the caller's coordinates and restored at the end, after
        // the translation has been undone.
        int def_clip_x = g.getClipX();
        int def_clip_y = g.getClipY();
        int def_clip_w = g.getClipWidth();
        int def_clip_h = g.getClipHeight();

        g.translate(position_.getX(), position_.getY());
        // The clip is one pixel wider and taller than the bounds, because Graphics.drawRect(0, 0,
        // w, h) touches w + 1 columns and h + 1 rows.
        g.clipRect(0, 0, position_.getWidth() + 1,
            position_.getHeight() + 1);
        // The order is background, border, content, then children, so each step may paint over the
        // previous ones.
        paintBackground(g);
        paintBorder(g);
        if (border_ != null) {
            MwtInsets insets = border_.getBorderInsets();
            int x = insets.getLeft();
            int y = insets.getTop();
            // Content area inside the border. For example, width 60 with left and right insets of
            // 3 gives w 54, starting at x 3.
            int w = position_.getWidth() -
                (insets.getLeft() + insets.getRight());
            int h = position_.getHeight() -
                (insets.getTop() + insets.getBottom());

            g.translate(x, y);
            g.clipRect(0, 0, w + 1, h + 1);
            paintComponent(g, w, h);
            // Only the translation is undone here; the clip stays narrowed to the content area.
            // Children are therefore painted in component coordinates but clipped inside the
            // border.
            g.translate(-x, -y);
        }
        else
            paintComponent(g, position_.getWidth(), position_.getHeight());
        paintChildren(g);
        // Must come before setClip, because the saved clip values are in the caller's untranslated
        // coordinates.
        g.translate(-position_.getX(), -position_.getY());
        g.setClip(def_clip_x, def_clip_y, def_clip_w, def_clip_h);
    }

    /**
     * Paints over the background of the component in the graphics context
     * specified by g. Normally called by paint. This has no effect if a
     * component is set to have a non-opaque background.
     */
    protected void paintBackground(Graphics g) {
        // Colors with the sign bit set, such as -1, mean no background fill.
        if (opaque_ && background_color_ >= 0) {
            g.setColor(background_color_);
            g.fillRect(0, 0, position_.getWidth(), position_.getHeight());
        }
    }

    /**
     * Paints the border of the component in the graphics context specified
     * by g. Normally called by paint.
     */
    protected void paintBorder(Graphics g) {
        if (border_ != null)
            border_.paintBorder(this, g, 0, 0,
                position_.getWidth(), position_.getHeight());
    }

    /**
     * Paints the non-border and non-children components of the component
     * in the graphics context specified by g. Normally called by paint.
     */
    protected void paintComponent(Graphics g, int w, int h) {
    }

    /**
     * Paints the children of the component in the graphics context specified
     * by g. Normally called by paint.
     */
    protected void paintChildren(Graphics g) {
    }
};
