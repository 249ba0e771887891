/*
 * Builds an in-memory index of bundled resources from a global resource file and, when the device
 * locale is known, a per-locale file, then serves images and text strings from it. The constructor
 * runs loadResources, which parses each file's header into ResourceDef entries keyed by id; the
 * localized file is read second, so its entries replace global ones with the same id. getImage and
 * getString check the entry's type, then loadResourceData reopens the owning file and reads the
 * bytes on every call, with nothing cached. The Safe variants turn failures into null or an empty
 * string.
 */
package quarato.tm6.mgc.application.resources;

import quarato.tm6.mgc.util.text.UTF8;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ResourceManager
{
  /**
   * Resource ids as they appear in the headers of the resource files; a getter accepts an id only
   * if it was registered with that getter's type.
   */
  public static final int IDI_SPLASH = 0x0001;
  
  public static final int IDI_PHONE      = 0x000A;
  public static final int IDI_MEMCARD    = 0x000B;
  public static final int IDI_FOLDER     = 0x000C;
  public static final int IDI_PROJECT    = 0x000D;
  public static final int IDI_MOVE_UP    = 0x000E; 
  
  public static final int IDI_SEVERITY_INFO    = 0x0014;
  public static final int IDI_SEVERITY_WARNING = 0x0015;
  public static final int IDI_SEVERITY_ERROR   = 0x0016;
  
  public static final int IDI_TREND_REALTIME          = 0x0064;
  public static final int IDI_TREND_ARCHIVE           = 0x0065;
  public static final int IDI_TREND_LEGEND            = 0x0066;
  public static final int IDI_TREND_EDIT              = 0x0067;
  public static final int IDI_TREND_BEGIN             = 0x0068;
  public static final int IDI_TREND_BACKWARD_DAY      = 0x0069;
  public static final int IDI_TREND_BACKWARD_HOUR     = 0x006A;
  public static final int IDI_TREND_BACKWARD          = 0x006B;
  public static final int IDI_TREND_FORWARD           = 0x006C;
  public static final int IDI_TREND_FORWARD_HOUR      = 0x006D;
  public static final int IDI_TREND_FORWARD_DAY       = 0x006E;
  public static final int IDI_TREND_END               = 0x006F;
  public static final int IDI_TREND_GOTO              = 0x0070;
  public static final int IDI_TREND_ARCH_ACCESS_OFF   = 0x0071;
  public static final int IDI_TREND_ARCH_ACCESS_ON    = 0x0072;
  public static final int IDI_TREND_ARCH_REQUEST_NO   = 0x0073;
  public static final int IDI_TREND_ARCH_REQUEST_ACTIVE  = 0x0074;
  public static final int IDI_TREND_LEGEND_CHECKED       = 0x0075;
  public static final int IDI_TREND_LEGEND_UNCHECKED     = 0x0076;
  
  /**
   * Same values as GlobalResourceLibrary's STD_MOVIE and STD_BUTTON constants, which lets that
   * class pass its image id straight to getImageSafe; the movie names here start at 0 and there at
   * 1, but the numbers match.
   */
  public static final int IDI_STD_MOVIE_0 = 500;
  public static final int IDI_STD_MOVIE_1 = 501;
  public static final int IDI_STD_MOVIE_2 = 502;
  public static final int IDI_STD_MOVIE_3 = 503;
  
  public static final int IDI_STD_BUTTON_0_0 = 600;
  public static final int IDI_STD_BUTTON_0_1 = 601;
  
  public static final int IDI_STD_BUTTON_1_0 = 602;
  public static final int IDI_STD_BUTTON_1_1 = 603;
  
  public static final int IDI_STD_BUTTON_2_0 = 604;
  public static final int IDI_STD_BUTTON_2_1 = 605;
  
  public static final int IDI_STD_BUTTON_3_0 = 606;
  public static final int IDI_STD_BUTTON_3_1 = 607;
  
  public static final int IDI_STD_BUTTON_4_0 = 608;
  public static final int IDI_STD_BUTTON_4_1 = 609;
  
  public static final int IDI_STD_BUTTON_5_0 = 610;
  public static final int IDI_STD_BUTTON_5_1 = 611;
  
  public static final int IDI_STD_BUTTON_6_0 = 612;
  public static final int IDI_STD_BUTTON_6_1 = 613;
  
  public static final int IDI_STD_BUTTON_7_0 = 614;
  public static final int IDI_STD_BUTTON_7_1 = 615;
  
  public static final int IDI_SETTINGS_CONNECTIONS = 0x00C8;
  public static final int IDI_SETTINGS_DATE_TIME   = 0x00C9;
  
  public static final int IDI_SETTINGS_CONNECTION_BTH    = 0x00CA;
  /**
   * Shares its id with IDI_SETTINGS_CONNECTIONS, so both names fetch the same resource.
   */
  public static final int IDI_SETTINGS_CONNECTION_NET    = IDI_SETTINGS_CONNECTIONS;
   
  public static final int IDS_TRACE_MODE = 0x03E8;

  public static final int IDS_APP_CMD_EXIT   = 0x044C;
  public static final int IDS_APP_CMD_OK     = 0x044D;
  public static final int IDS_APP_CMD_CANCEL = 0x044E;
  public static final int IDS_APP_CMD_BACK   = 0x044F;
  
  public static final int IDS_APP_CMD_OPEN     = 0x0456;
  public static final int IDS_APP_CMD_START    = 0x0457;
  public static final int IDS_APP_CMD_STOP     = 0x0458;
  public static final int IDS_APP_CMD_SETTINGS = 0x0459;
  
  public static final int IDS_APP_TITLE_OPEN_PROJECT  = 0x04B0;
  
  public static final int IDS_SETTINGS_TITLE             = 0x0514;
  public static final int IDS_SETTINGS_CONNECTIONS       = 0x0515;
  public static final int IDS_SETTINGS_DATE_TIME         = 0x0516;
  
  public static final int IDS_SETTINGS_CONNECTION           = 0x051E;
  public static final int IDS_SETTINGS_CONNECTION_BTH       = 0x051F;
  public static final int IDS_SETTINGS_CONNECTION_NET       = 0x0520;
  public static final int IDS_SETTINGS_CONNECTION_NET_PROXY       = 0x0521;
  public static final int IDS_SETTINGS_CONNECTION_NET_PROXY_ADDR  = 0x0522;
  public static final int IDS_SETTINGS_CONNECTION_NET_PROXY_PORT  = 0x0523;
  
  public static final int IDS_SETTINGS_DATE_SEPARATOR   = 0x0532;
  public static final int IDS_SETTINGS_DATE_FIELDS      = 0x0533;
  public static final int IDS_SETTINGS_DAY_D            = 0x0534;
  public static final int IDS_SETTINGS_DAY_DD           = 0x0535;
  public static final int IDS_SETTINGS_MONTH_M          = 0x0536;
  public static final int IDS_SETTINGS_MONTH_MM         = 0x0537;
  public static final int IDS_SETTINGS_YEAR_YYYY        = 0x0538;
  public static final int IDS_SETTINGS_YEAR_YY          = 0x0539;
  public static final int IDS_SETTINGS_CLOCK_TYPE       = 0x053C;
  public static final int IDS_SETTINGS_CLOCK_24         = 0x053D;
  public static final int IDS_SETTINGS_CLOCK_12         = 0x053E;
  
  public static final int IDS_APP_TITLE_LOGIN    = 0x0578;
  public static final int IDS_LOGIN_USER         = 0x0579;
  public static final int IDS_LOGIN_PASSWORD     = 0x057A;
  public static final int IDS_APP_ERR_LOGIN      = 0x057B;

  public static final int IDS_PRJ_LOADER_RTM_LOAD         = 0x07D0;
  public static final int IDS_PRJ_LOADER_RTM_SUCCESS      = 0x07D1;
  
  public static final int IDS_PRJ_LOADER_ERR_OUTOFMEMROY  = 0x07D2;
  
  public static final int IDS_PRJ_LOADER_ERR_GENERIC      = 0x07D3;
  public static final int IDS_PRJ_LOADER_SEARCH_USER      = 0x07D4;
  public static final int IDS_PRJ_LOADER_LOGIN_REQUIRED   = 0x07D5;
  public static final int IDS_PRJ_LOADER_ANONYMOUS_GRANTED = 0x07D6;
  public static final int IDS_PRJ_LOADER_SEARCH_SCREEN    = 0x07D7;
  public static final int IDS_PRJ_LOADER_LOAD_SCREEN      = 0x07D8;
  public static final int IDS_PRJ_LOADER_ERR_MAIN_SCREEN  = 0x07D9;
  public static final int IDS_PRJ_LOADER_ERR_SCREEN       = 0x07DA;
  public static final int IDS_PRJ_LOADER_CLEANUP          = 0x07DB;
  public static final int IDS_PRJ_LOADER_ERR_NO_SCREEN    = 0x07DC;
  public static final int IDS_PRJ_LOADER_SUCCESS          = 0x07DD;
  
  public static final int IDS_PANEL_ERR_COMPONENT         = 0x0834;
  public static final int IDS_PANEL_ERR_BACKGROUND        = 0x0835;
  public static final int IDS_PANEL_ERR_IMAGE             = 0x0836;
  public static final int IDS_PANEL_ERR_ANIMATION         = 0x0837; 
  
  public static final int IDS_RTM_ERR_VERSION       = 0x0898;
  public static final int IDS_RTM_ERR_TYPE          = 0x0899;
  public static final int IDS_RTM_ERR_NAME_LEN      = 0x089A;
  public static final int IDS_RTM_ERR_NODE_TYPE     = 0x089B;
  public static final int IDS_RTM_ERR_NODE_IO       = 0x089C;
  public static final int IDS_RTM_ERR_CHECK_POINT   = 0x089D;
  public static final int IDS_RTM_ERR_CHANNEL_ID    = 0x089E;
  public static final int IDS_RTM_ERR_CHANNEL_TYPE  = 0x089F;
  
  public static final int IDS_RTM_MSG_BTH_SEARCH    = 0x0BB8;
  
  public static final int IDS_ITEXT_TITLE            = 0x0FA0;
  public static final int IDS_ITEXT_VALUE            = 0x0FA1;
  
  public static final int IDS_TREND_GOTO_TITLE       = 0x1004;
  public static final int IDS_TREND_GOTO_LABEL       = 0x1005;
  
  public static final int IDS_TREND_EDIT_TITLE       = 0x100E;
  public static final int IDS_TREND_EDIT_CLMN_CURVE  = 0x100F;
  public static final int IDS_TREND_EDIT_CLMN_TYPE   = 0x1010;
  public static final int IDS_TREND_EDIT_CLMN_SOURCE = 0x1011;
  public static final int IDS_TREND_EDIT_VALUE       = 0x1012;
  public static final int IDS_TREND_EDIT_STATE       = 0x1013;
  
  
  /**
   * Each resource file must begin with this int; a mismatch makes loadResources skip that whole
   * file.
   */
  private static final int SIGNATURE = 0xEE4D4910;
  /**
   * Set during field initialization, before the constructor body calls loadResources, which needs
   * it; null or empty means only the global file is indexed.
   */
  private String locale_ = System.getProperty("microedition.locale");
  /**
   * Maps Integer resource id to ResourceDef; filled only by loadResources and read by the getters
   * and loadResourceData.
   */
  private Hashtable resources_ = new Hashtable();
  
  /**
   * Every parse error is swallowed inside loadResources, so construction does not fail; a missing
   * or malformed file just leaves its ids unregistered, and later lookups of them throw
   * ResourceException.
   */
  public ResourceManager()
  {
    // Load global and localized resources
    loadResources();
  }
  
  /**
   * Returns null for an unknown id, a string id, an unreadable file, undecodable image data, or
   * memory running out while reading or decoding; GlobalResourceLibrary checks for this null
   * before caching.
   */
  public Image getImageSafe(int resource_id)
  {
    Image image = null;
    
    try{
      image =  getImage(resource_id);
    }catch(Exception e){
      image = null;
    }catch(OutOfMemoryError e){
      image = null;
    }
    
    return image;
  } 

  /**
   * Creates a new Image on every call; bytes that Image.createImage cannot decode raise its own
   * unchecked exception rather than ResourceException, and only getImageSafe absorbs that.
   */
  public Image getImage(int resource_id) throws ResourceException
  {
    ResourceDef rd = (ResourceDef) resources_.get(new Integer(resource_id));
    
    if (rd == null)
      throw new ResourceException();
    
    // Rejects ids registered as strings, so text bytes never reach the image decoder.
    if (rd.type_ != ResourceDef.TYPE_IMAGE)
      throw new ResourceException();
    
    byte[] data = loadResourceData(resource_id);
    
    return Image.createImage(data, 0, data.length);
  }
  
  /**
   * Any Exception, including an unknown id or an image entry, yields an empty String instead of
   * null.
   */
  public String getStringSafe(int resource_id)
  {
    String str = null;
    
    try{
      str =  getString(resource_id);
    }catch(Exception e){
      str = new String();
    }
    
    return str;
  } 
  
  /**
   * Each call rereads and decodes the bytes; an id registered as an image is rejected before any
   * reading.
   */
  public String getString(int resource_id) throws ResourceException
  {
    ResourceDef rd = (ResourceDef) resources_.get(new Integer(resource_id));
    
    if (rd == null)
      throw new ResourceException();
    
    if (rd.type_ != ResourceDef.TYPE_STRING)
      throw new ResourceException();
  
    return UTF8.decode(loadResourceData(resource_id));
  }

  /**
   * File layout: an int signature, an int giving the header size in bytes, then header size / 8
   * longs. Each long packs the resource id in bits 63-32, the type in bits 31-24 and the data's
   * offset from the start of the file in bits 23-0; the last long is a TYPE_EOF sentinel whose
   * offset marks where the final resource ends.
   */
  private synchronized void loadResources() 
  {
    // Slot 0 is the global file and slot 1 the localized one; the order matters because a later
    // put replaces an earlier entry with the same id.
    String[] resources = new String[2];
    
    resources[0] = "/global/resource.res";
    // Null when no locale is set, so the loop skips this slot.
    resources[1] =  ((locale_ == null) || (locale_.length() == 0)) ? null : 
                      new StringBuffer().append("/global/").append(locale_).append("/resource.res").toString();
    
    for(int i = 0; i < resources.length; ++i)
    {
      if (resources[i] != null)
      {
        try{
          DataInputStream is = null;
          
          is = new DataInputStream(getClass().getResourceAsStream(resources[i]));
          
          if (is.readInt() != SIGNATURE)
            throw new ResourceException();
          
          int header_len;
          
          // Integer division drops a trailing partial long, and a size below 8 registers nothing
          // from this file; for example, 24 gives 3 longs: two resources plus the sentinel.
          if ((header_len = is.readInt() / 8) > 0)
          {
            long[] header = new long[header_len];
            
            for(int j = 0; j < header_len; ++j)
              header[j] = is.readLong();
            
            // Closed once the header is in memory; resource bytes are read later by
            // loadResourceData from a fresh stream.
            is.close(); is = null;
            
            // The last long must carry type 0, TYPE_EOF, or the file is rejected.
            if ((header[header_len - 1] >>> 24 & 0x00000000000000FFl) != 0)
              throw new ResourceException();
            
            // The sentinel is left out of both loops below but still read as header[j + 1] to size
            // the final resource.
            --header_len;
            
            // Validates every entry before any is registered, so a file with one bad type or one
            // decreasing offset adds no ids at all.
            for(int j = 0; j < header_len; ++j)
            {
              byte type = (byte)((header[j] >>> 24) & 0x00000000000000FFl); 
              // The int cast keeps the low 32 bits and the mask the low 24, so offsets run from 0
              // to 16777215.
              int c_offset = (int)header[j] & 0x00FFFFFF; 
              int n_offset = (int)header[j + 1] & 0x00FFFFFF;
              
              if ((type != ResourceDef.TYPE_IMAGE)&&(type != ResourceDef.TYPE_STRING))
                throw new ResourceException();
              
              // Equal offsets pass and give a zero-size entry.
              if (c_offset > n_offset)
                throw new ResourceException();
            }
            
            for(int j = 0; j < header_len; ++j)
            {
              // The upper 32 bits hold the id; a repeated id within one file keeps only its later
              // entry.
              int resource_id = (int)(header[j] >>> 32);
              ResourceDef rd = new ResourceDef();
              int n_offset = (int)header[j + 1] & 0x00FFFFFF;
              
              // Records which file loadResourceData must reopen for this entry.
              rd.localized_ = (i != 0);
              rd.type_ = (byte)((header[j] >>> 24) & 0x00000000000000FFl);
              rd.offset_ = (int)header[j] & 0x00FFFFFF;
              // Example: after 32 header bytes (4 signature, 4 size, 24 header), offsets 32 and 40
              // with a sentinel at 50 give sizes 8 and 10.
              rd.size_ = n_offset - rd.offset_;
              
              resources_.put(new Integer(resource_id), rd);
            }
          }
        }catch(Exception e){
          // Any failure abandons only the current file; the loop goes on, so a bad global file
          // does not stop the localized one from loading.
          ;
        }catch(OutOfMemoryError e){
          ;
        }
      }
    }
  }

  /**
   * Opens a new stream each time, skips to the stored absolute offset, reads and closes it. An
   * unregistered id, a stream that ends first, or any other error becomes ResourceException.
   */
  private byte[] loadResourceData(int resource_id) throws ResourceException
  {
    try{
      ResourceDef rd = (ResourceDef) resources_.get(new Integer(resource_id));
      byte[] data = new byte[rd.size_];
      
      // A zero-size entry returns the empty array without opening any file.
      if (rd.size_ != 0)
      {
        // Built from locale_, the same value loadResources used, so it names the file this entry's
        // header came from.
        String storage_name = (rd.localized_) ? new StringBuffer().append("/global/").append(locale_).append("/resource.res").toString() :
                                                "/global/resource.res";
        
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(storage_name));
        
        // A compressed stream may skip or read less in one call, so both go on until complete.
        try {
          // offset_ counts from the start of the file, header included, so a fresh stream is
          // skipped that far.
          if (is.skipBytes(rd.offset_) != rd.offset_)
            throw new Exception();
        
          is.readFully(data);
        } finally {
          // Runs whether the skip or read succeeds or throws, so each call releases its stream.
          is.close();
        }
      }
      
      return data;
    }catch(Exception e){
      // The cause and any message are dropped; callers see only a bare ResourceException.
      throw new ResourceException();
    }catch(OutOfMemoryError e){
      throw new ResourceException();
    }
  }

  /**
   * One header entry; as a non-static inner class, each instance holds a reference to its
   * ResourceManager.
   */
  class ResourceDef{
    /**
     * Type code of the header's closing sentinel; it is checked but never stored in resources_.
     */
    static final byte TYPE_EOF    = 0x00;
    static final byte TYPE_STRING = 0x01;
    static final byte TYPE_IMAGE  = 0x02;
    
    byte type_;
    /**
     * Byte offset from the start of the file, not from the end of the header.
     */
    int offset_;
    /**
     * Distance to the next header offset, so it may be zero.
     */
    int size_;
    /**
     * True for entries from the locale file, false for the global file.
     */
    boolean localized_;
  }
}
