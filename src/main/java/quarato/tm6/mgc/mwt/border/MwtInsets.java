package quarato.tm6.mgc.mwt.border;

//! Describes the border insets of a MwtComponent.
public final class MwtInsets {
	// Constructors
	//
	public MwtInsets() {
		left_ = top_ = right_ = bottom_ = 0;
	}
	public MwtInsets(int left, int top, int right, int bottom) {
		// Set the dimensions
		//
		set(left, top, right, bottom);
	}
	
	// Set insets
	//
	public void set(int left, int top, int right, int bottom) {
		// Check borders and assign
		//
		left_ = Math.max(0, left);
		top_ = Math.max(0, top);
		right_ = Math.max(0, right);
		bottom_ = Math.max(0, bottom);		
	}
	
	// Query insets
	//
	public int getLeft() {
		return left_;
	}
	public int getTop() {
		return top_;
	}
	public int getRight() {
		return right_;
	}
	public int getBottom() {
		return bottom_;
	}	

	// Query equality
	//
	public boolean equals(Object o) {
		// Check if object is valid
		//
		if (o == null || !(o instanceof MwtInsets))
			return false;
		
		// Check if the other insets object has the same size
		//
		MwtInsets i = (MwtInsets)o;
		// Equal only when all four sides match.
		return (left_ == i.left_ && top_ == i.top_ && right_ == i.right_ && bottom_ == i.bottom_);
	}
	
	// Return a clone
	//
	public MwtInsets clone() {
		// A new object with the same values; changing it does not affect this one.
		return new MwtInsets(left_, top_, right_, bottom_);
	}
	
	// Data members
	//
	private int left_;
	private int top_;
	private int right_;
	private int bottom_;
}
