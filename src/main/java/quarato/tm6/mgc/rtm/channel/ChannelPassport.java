/*
 * Reads the common header and skips 168 bytes, then reads and discards seven variable-length
 * strings to reach the record's end. The frequencies and argument table are left null.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelPassport extends ChannelBase {
  public int getChannelClass() {
    return ChannelBase.CHANNEL_CLASS_PASSPORT;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    super.init(in);
    in.skipBytes(168);
    // read channel strings
    for (int i=0; i < 7; ++i)
      in.readString8bit();
    frequence_ = null;
    args_ = null;
  }
}
