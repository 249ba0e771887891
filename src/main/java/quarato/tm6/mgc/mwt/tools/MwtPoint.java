/*
 * Mutable integer x/y position: move and setLocation(int, int) both assign absolute coordinates,
 * translate adds offsets, and equality compares both coordinates.
 */
package quarato.tm6.mgc.mwt.tools;

public class MwtPoint
{
    private int x_, y_;

    public MwtPoint ()                { y_ = 0; x_ = 0; }
    public MwtPoint (int x, int y)    { x_ = x; y_ = y; }

    public MwtPoint getLocation ()           { return copy (); }
    /**
     * Writes this point's coordinates straight into p's fields and returns p, so a caller can
     * reuse one instance instead of the new object getLocation() creates.
     */
    public MwtPoint getLocation (MwtPoint p) { p.x_ = x_; p.y_ = y_; return p; }
    public void setLocation (MwtPoint p)     { x_ = p.x_; y_ = p.y_; }
    public void setLocation (int x, int y)   { x_ = x; y_ = y; }
    public int getX ()                  { return x_; }
    public void setX (int x)            { x_ = x; }
    public int getY ()                  { return y_; }
    public void setY (int y)            { y_ = y; }
       
    public void move (int x, int y)     { x_ = x; y_ = y; }
    /**
     * Relative shift: translating (3, 4) by (-1, 2) gives (2, 6); the int sums wrap on overflow.
     */
    public void translate (int dx, int dy) { x_ += dx; y_ += dy; }

    public boolean equals (Object o)
    {
        if ((o != null) && (o instanceof MwtPoint)) {
            MwtPoint p = (MwtPoint)o;
            return (x_ == p.x_) && (y_ == p.y_);
        }

        return false;
    }

    public MwtPoint copy ()
    {
        return new MwtPoint (x_, y_);
    }   
}
