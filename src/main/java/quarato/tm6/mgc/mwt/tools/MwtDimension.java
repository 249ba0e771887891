/*
 * Mutable integer width and height pair with getters, setters, copy and value equality; nothing
 * bounds the values, so negative sizes are stored as given.
 */
package quarato.tm6.mgc.mwt.tools;

public class MwtDimension
{
    private int w_, h_;

    public MwtDimension ()                         { h_ = 0; w_ = 0; }
    public MwtDimension (int w, int h)             { setSize (w, h); }

    public MwtDimension getSize ()                 { return copy (); }
    /**
     * Fills the caller's object instead of allocating one and returns it, so a caller can reuse a
     * single instance; d must not be null.
     */
    public MwtDimension getSize (MwtDimension d)   { d.setSize (w_, h_); return d; }
    public void setSize (MwtDimension d)           { w_ = d.w_; h_ = d.h_; }
    public void setSize (int w, int h)             { w_ = w; h_ = h; }

    public int getWidth ()                         { return w_; }
    public void setWidth (int w)                   { w_ = w; }
    public int getHeight ()                        { return h_; }
    public void setHeight (int h)                  { h_ = h; }

    /**
     * Equal only to another MwtDimension with the same width and height; null fails the instanceof
     * test and gives false.
     */
    public boolean equals (Object o)
    {
        if ((o != null) && (o instanceof MwtDimension)) {
            MwtDimension d = (MwtDimension)o;
            return (w_ == d.w_) && (h_ == d.h_);
        }

        return false;
    }

    public MwtDimension copy ()
    { 
        return new MwtDimension (w_, h_);
    }
}
