/*
 * Caches images in a Hashtable keyed by a long holding a library index in its upper 32 bits and an
 * image index in its lower bits. On a miss for library -2 with a standard movie or button id,
 * getImage fetches the image from the ResourceManager and caches it through addImage.
 */
package quarato.tm6.mgc.application.resources;

import quarato.tm6.mgc.application.interfaces.ResourceLibrary;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class GlobalResourceLibrary implements ResourceLibrary {
	
	public static final int STD_LIBRARY_ID = -2;
	public static final int STD_MOVIE_1 = 500;
	public static final int STD_MOVIE_2 = 501;
	public static final int STD_MOVIE_3 = 502;
	public static final int STD_MOVIE_4 = 503;
	
	public static final int STD_BUTTON_0_0 = 600;
	public static final int STD_BUTTON_0_1 = 601;
	
	public static final int STD_BUTTON_1_0 = 602;
	public static final int STD_BUTTON_1_1 = 603;
	
	public static final int STD_BUTTON_2_0 = 604;
	public static final int STD_BUTTON_2_1 = 605;
	
	public static final int STD_BUTTON_3_0 = 606;
	public static final int STD_BUTTON_3_1 = 607;
	
	public static final int STD_BUTTON_4_0 = 608;
	public static final int STD_BUTTON_4_1 = 609;
	
	public static final int STD_BUTTON_5_0 = 610;
	public static final int STD_BUTTON_5_1 = 611;
	
	public static final int STD_BUTTON_6_0 = 612;
	public static final int STD_BUTTON_6_1 = 613;
	
	public static final int STD_BUTTON_7_0 = 614;
	public static final int STD_BUTTON_7_1 = 615;
	
	private ResourceManager manager_ = null;
	private Hashtable image_library_  = new Hashtable();
	
	public GlobalResourceLibrary(ResourceManager manager) {
		manager_ = manager;
	}
	
	public Object addImage(int l_idx, int i_idx, Image image) {
		// Example: l_idx -2 and i_idx 600 give 0xFFFFFFFE00000258; the first image stored for a
		// key is kept, and the key is returned either way.
		Long key =  new Long(((long)l_idx) << 32 | ((long)i_idx) & ~0L);
		
		if (image_library_.containsKey(key) == false && image != null) {
			image_library_.put(key, image);
		}
		
		return key;
  }

	public Image getImage(int l_idx, int i_idx) {
		return getImage(new Long(((long) l_idx) << 32
				| ((long) i_idx) & ~0L));
	}

	public Image getImage(Object key) {
		Image ret = (Image) image_library_.get(key);
		if (ret == null) {
			// The unsigned shift and int cast recover the library index, -2 in the example above;
			// a key that is not a Long makes this cast throw.
			int library_id = (int) (((Long) key).longValue() >>> 32);
			if (library_id == STD_LIBRARY_ID) {
				int image_id = (int) ((Long) key).longValue();
				// Only ids 500-503 and 600-615 load on demand; other ids in library -2 stay null
				// until added.
				if ((image_id >= STD_MOVIE_1 && image_id <= STD_MOVIE_4) || 
						(image_id >= STD_BUTTON_0_0 && image_id <= STD_BUTTON_7_1)) {
					ret = manager_.getImageSafe(image_id);
					if (ret != null) {
						// A null result is not cached, so the ResourceManager is asked again on
						// the next miss.
						addImage(library_id, image_id, ret);
					}
				}
			}
		}

		return ret;
	}
}
