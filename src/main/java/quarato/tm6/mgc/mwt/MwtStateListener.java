package quarato.tm6.mgc.mwt;

/**
 * c is the component whose state changed.
 */
public interface MwtStateListener {
	// the last argument carries optional data
	public void stateChanged(MwtComponent c, int state, Object optional_data);
}
