/*
 * Reads a user channel: after the common header and 100 skipped bytes, it takes a 32-bit rights
 * word and then the login and password strings. The rights word packs a category in bits 0 to 7
 * and a group in bits 8 to 15, with single-bit permissions above them, which the accessors test.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelUser extends ChannelBase {

  public static final int MASK_CATEGORY = 0x000000FF; // 0-255
  /**
   * Bits 8 to 15. For rights 0x1234, group is 0x12 = 18 and category is 0x34 = 52.
   */
  public static final int MASK_GROUP = 0x0000FF00; // 0-255
  public static final int MASK_WRITE = 0x00010000;
  public static final int MASK_EXIT = 0x00020000;
  public static final int MASK_STOP = 0x00040000;
  public static final int MASK_START = 0x00080000;
  public static final int MASK_ACK = 0x00100000;
  /**
   * -1 has every bit set, so every permission test passes and both category and group read 255.
   */
  public static final int ALL_RIGHTS_ENABLED = -1;

  public int    rights_ = 0;
  public String login_;
  public String password_;

  public int getChannelClass() {
    return ChannelBase.CHANNEL_CLASS_USER;
  }

  public int getCategory() {
    return rights_ & MASK_CATEGORY;
  }

  public int getGroup() {
    return (rights_ & MASK_GROUP) >>> 8;
  }

  public boolean canWrite() {
    return (rights_ & MASK_WRITE) != 0;
  }

  public boolean canExit() {
    return (rights_ & MASK_EXIT) != 0;
  }

  public boolean canStop() {
    return (rights_ & MASK_STOP) != 0;
  }

  public boolean canStart() {
    return (rights_ & MASK_START) != 0;
  }

  /**
   * Login needs all three of the start, stop and exit bits. The write and ack bits play no part,
   * so rights 0x000E0000 allow login.
   */
  public boolean canLogin() {
    return (rights_ & (MASK_START | MASK_STOP | MASK_EXIT))
                    == (MASK_START | MASK_STOP | MASK_EXIT);
  }

  public boolean canAck() {
    return (rights_ & MASK_ACK) != 0;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    super.init(in);
    in.skipBytes(100);
    rights_ = in.readInt();
    login_ = in.readString8bit();
    password_ = in.readString8bit();
    frequence_ = null;
    args_ = null;
  }
}
