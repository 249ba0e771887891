/*
 * Integer rectangle stored as a top-left corner plus width and height. The int constructor,
 * setSize(int, int) and setBounds pass through normalize, so a negative extent flips into a
 * positive one anchored at the lesser edge. setRectangle converts inclusive corner coordinates
 * into this form, and intersects and intersection treat each rectangle as the half-open span [x,
 * x+w) by [y, y+h).
 */
package quarato.tm6.mgc.mwt.tools;

public class MwtRectangle
{
    private int x_, y_, w_, h_;

    public MwtRectangle ()                     { this (0, 0, 0, 0); }
    public MwtRectangle (int x, int y, int w, int h)
    {
        x_ = x; y_ = y; w_ = w; h_ = h;
        normalize ();
    }

    public MwtRectangle (MwtRectangle r) { this (r.x_, r.y_, r.w_, r.h_); }

    public int getX ()                  { return x_; }
    public int getY ()                  { return y_; }
    public int getWidth ()              { return w_; }
    public int getHeight ()             { return h_; }

    public void setLocation (MwtPoint p)      { x_ = p.getX (); y_ = p.getY (); }
    public void setLocation (int x, int y)    { x_ = x; y_ = y; }
    public void setSize (MwtDimension d)      { w_ = d.getWidth (); h_ = d.getHeight (); }
    public void setSize (int w, int h)        { w_ = w; h_ = h; normalize (); }

    public void setBounds (int x, int y, int w, int h)
    {
        x_ = x; y_ = y; w_ = w; h_ = h;
        normalize ();
    }

    public void setBounds (MwtRectangle r)
    {
        setBounds (r.x_, r.y_, r.w_, r.h_);
    }

    /**
     * Takes inclusive edges in either order: (5, 7, 2, 3) swaps to left 2, top 3, right 5, bottom
     * 7 and becomes x 2, y 3, w 4, h 5, because of the +1 on each span.
     */
    public void setRectangle (int left, int top, int right, int bottom)
    {
        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        if (top > bottom) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }

        setBounds (left, top, (right - left) + 1, (bottom - top) + 1);
    }

    public void translate (int x, int y)
    {
        x_ += x;
        y_ += y;
    }

    public boolean isEmpty ()
    {
        if ((w_ != 0) && (h_ != 0)) return false;
        return true;
    }

    /**
     * A zero or negative extent on either side never intersects. Each test below asks whether one
     * far edge lies at or before the other's near edge, so rectangles that only share an edge do
     * not intersect: (0,0,10,10) against (10,0,5,5) gives tw 10 <= rx 10 and returns false. An end
     * sum that wrapped below its start fails the >= half and so does not count as a gap.
     */
    public boolean intersects (MwtRectangle r)
    {
        int tw = w_;
        int th = h_;
        int rw = r.w_;
        int rh = r.h_;

        if ((rw <= 0) || (rh <= 0) || (tw <= 0) || (th <= 0))
            return false;

        int tx = x_;
        int ty = y_;
        int rx = r.x_;
        int ry = r.y_;
        rw += rx;
        rh += ry;
        tw += tx;
        th += ty;
        return !((rw >= rx && rw <= tx) ||
                 (rh >= ry && rh <= ty) ||
                 (tw >= tx && tw <= rx) ||
                 (th >= ty && th <= ry));
    }

    /**
     * Overlap of (0,0,10,10) and (5,5,10,10) calls setRectangle(5, 5, 9, 9) and yields (5,5,5,5);
     * the -1 turns exclusive ends into the inclusive edges setRectangle expects. Without overlap
     * the result stays (0,0,0,0).
     */
    public MwtRectangle intersection (MwtRectangle r)
    {
        MwtRectangle result = new MwtRectangle ();

        if (intersects(r)) {
            result.setRectangle (Math.max (x_, r.x_), Math.max (y_, r.y_),
                                 Math.min (x_ + w_, r.x_ + r.w_) - 1,
                                 Math.min (y_ + h_, r.y_ + r.h_) - 1);
        }

        return result;
    }

    /**
     * Keeps the covered span but makes the extent positive: width -4 at x 10 becomes width 4 at x
     * 6.
     */
    private void normalize ()
    {
        if (w_ < 0) {
            x_ += w_;
            w_ = -w_;
        }

        if (h_ < 0) {
            y_ += h_;
            h_ = -h_;
        }
    }

    public boolean equals (Object o)
    {
        if ((o != null) && (o instanceof MwtRectangle)) {
            MwtRectangle r = (MwtRectangle)o;
            return (x_ == r.x_) && (y_ == r.y_) && (w_ == r.w_) && (h_ == r.h_);
        }

        return false;
    }

    public MwtRectangle copy ()
    {
        return new MwtRectangle (x_, y_, w_, h_);
    }
}
