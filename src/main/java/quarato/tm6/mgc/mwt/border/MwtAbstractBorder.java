package quarato.tm6.mgc.mwt.border;

public abstract class MwtAbstractBorder implements MwtBorder {
	// Constructors
	//
	public MwtAbstractBorder() {
		// Assign
		//
		insets_ = new MwtInsets();
	}
	
	// Query for insets
	//
	public MwtInsets getBorderInsets() {
		// Returns a copy, so callers can change it without altering this border.
		return insets_.clone();
	}	

	// Protected data members
	//
	MwtInsets insets_;
}
