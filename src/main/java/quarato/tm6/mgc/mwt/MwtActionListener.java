package quarato.tm6.mgc.mwt;

/**
 * An interface for object oriented event handling for UI components.
 */
public interface MwtActionListener {
    
    /**
     * Method to be called when an action is performed on the source component.
     */
    void actionPerformed(MwtComponent c);
};
