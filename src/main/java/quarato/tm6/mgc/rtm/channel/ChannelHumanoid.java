/*
 * Reads the common header, then walks past this class's trailing section of fixed gaps mixed with
 * twelve length-prefixed strings, all read and discarded. The frequencies and argument table are
 * nulled afterwards.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelHumanoid extends ChannelBase {
  public int getChannelClass() {
    return ChannelBase.CHANNEL_CLASS_HUMANOID;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    super.init(in);

    in.skipBytes(36);

    // These strings are read only to advance the stream. Their lengths vary, so a fixed skip
    // cannot replace them.
    in.readString8bit();
    in.readString8bit();
    in.readString8bit();
    in.readString8bit();

    in.skipBytes(4);

    in.readString8bit();

    in.skipBytes(8);

    in.readString8bit();
    in.readString8bit();
    in.readString8bit();
    in.readString8bit();

    in.readString8bit();
    in.readString8bit();

    in.skipBytes(8);

    in.readString8bit();

    in.skipBytes(29);

    frequence_ = null;
    args_ = null;
  }
}
