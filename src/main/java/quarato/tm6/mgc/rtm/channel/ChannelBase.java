/*
 * Reads the fixed header of a channel record that every channel class shares, and keeps its
 * identity fields; getChannelClass tells the subclasses apart. init consumes the record in strict
 * stream order: a fixed-width name, skipped code and comment fields, frequency bytes, type and
 * subtype, flags, ids, an optional weight block, and then a guarded resource and argument section.
 * Each subclass calls this init first and then reads its own trailing bytes from where it stops.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;
import java.util.Vector;

abstract public class ChannelBase {
  public static final int CHANNEL_CLASS_CALL        = 1;
  public static final int CHANNEL_CLASS_HEX16       = 2;
  public static final int CHANNEL_CLASS_HEX32       = 3;
  public static final int CHANNEL_CLASS_FLOAT       = 4;
  public static final int CHANNEL_CLASS_FLOAT_M     = 5;
  public static final int CHANNEL_CLASS_DOUBLE      = 6;
  public static final int CHANNEL_CLASS_M_RESOURCE  = 8;
  public static final int CHANNEL_CLASS_D_RESOURCE  = 10;
  public static final int CHANNEL_CLASS_USER        = 11;
  public static final int CHANNEL_CLASS_EVENT       = 12;
  public static final int CHANNEL_CLASS_TIME        = 13;
  public static final int CHANNEL_CLASS_PASSPORT    = 14;
  public static final int CHANNEL_CLASS_HUMANOID    = 15;

  protected static final int MAX_NAME_LEN = 32;
  protected static final int MAX_CODE_LEN = 32;
  protected static final int MAX_COMMENT_LEN = 40;
  /**
   * A channel_type_ equal to this byte marks the channel as remote. markAsRemote(false) resets it
   * to -1, the same as the unread value.
   */
  protected static final byte REMOTE_CHANNEL_MARK = 'G';
  protected static final byte SUBTYPE_PANEL = 5; // marker of panel channel

  protected String  name_;
  protected short[] frequence_ = new short[2];
  protected byte    channel_type_ = -1;
  protected byte    channel_subtype_ = -1;
  protected int     channel_id_ = -1;
  protected short   node_id_ = -1;
  protected int     resource_id_ = -1;
  protected int     workflag_;
  protected Vector  args_ = null;

  abstract public int getChannelClass();

  public String getName() {
    return name_;
  }

  public void setName(String name) {
    name_ = name;
  }

  /**
   * Only a CALL-class channel whose subtype is 5 counts as a panel.
   */
  public boolean isPanel() {
    if (getChannelClass() == CHANNEL_CLASS_CALL &&
        channel_subtype_ == SUBTYPE_PANEL)
      return true;
    return false;
  }

  public boolean isRemote() {
    if (channel_type_ == REMOTE_CHANNEL_MARK)
      return true;
    return false;
  }

  public void markAsRemote(boolean mark) {
    channel_type_ = (mark ? REMOTE_CHANNEL_MARK : (byte)-1);
  }

  public int getChannelID() {
    return channel_id_;
  }

  public void setChannelID(int channel_id) {
    channel_id_ = channel_id;
  }

  public short getChannelNode() {
    return node_id_;
  }

  public void setChannelNode(short node_id) {
    node_id_ = node_id;
  }

  public int getResourceID() {
    return resource_id_;
  }

  public int getWorkflag() {
    return workflag_;
  }

  /**
   * Returns the internal array, so a caller's changes show in the channel. Every subclass except
   * ChannelCall sets it to null after init.
   */
  public short[] getFrequence() {
    return frequence_;
  }

  public Vector getArgumentTable() {
    return args_;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    byte[] buffer = new byte[MAX_NAME_LEN];
    in.readFully(buffer);
    for (int i=0; i < MAX_NAME_LEN; ++i) {
      // The name ends at the first zero byte. If all 32 bytes are nonzero, name_ keeps its
      // previous value, which is null on a fresh object.
      if (buffer[i] == 0x00) {
        name_ = new String(buffer, 0, i);
        break;
      }
    }
    in.skipBytes(MAX_CODE_LEN + MAX_COMMENT_LEN);
    // Each frequency is an unsigned byte from 0 to 255, stored widened in a short.
    frequence_[0] = (short)in.readUnsignedByte();
    frequence_[1] = (short)in.readUnsignedByte();
    channel_type_ = in.readByte();
    channel_subtype_ = in.readByte();
    in.skipBytes(2);
    workflag_ = in.readInt();
    // Bit 0 of mainflag decides below whether a weight block follows.
    int mainflag = in.readInt();
    // skip to visualization subsystem section
    in.skipBytes(4 + 1 + 5);
    channel_id_ = in.readInt();
    // read node id and skip its alias
    node_id_ = in.readShort();
    in.skipBytes(2);
    // check if need to skip weight definition
    if ((mainflag & 0x00000001) != 0) {
      short h = in.readShort();
      // A positive length h skips h+1 bytes. Zero or a negative length skips nothing more.
      if (h > 0) in.skipBytes(h + 1);
    }
    // switch on channel type
    if (in.readShort() == -1)
    {
      // This return leaves resource_id_ at -1 and args_ null. The subclass then continues reading
      // from this position.
      return;
    }
    resource_id_ = in.readInt();
    in.skip(4);
    // read arguments
    int args_size = (int)in.readUnsignedShort();
    if (args_size != 0) {
      args_ = new Vector();
      for (int i=0; i < args_size; ++i) {
        ChannelArgument arg = new ChannelArgument();
        arg.init(in);
        args_.addElement(arg);
      }
    }
  }
}
