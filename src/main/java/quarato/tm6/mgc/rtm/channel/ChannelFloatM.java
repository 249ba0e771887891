/*
 * Reads the common header and skips 52 class-specific bytes, then nulls the frequencies and
 * argument table.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelFloatM extends ChannelBase {
  public int getChannelClass() {
    return ChannelBase.CHANNEL_CLASS_FLOAT_M;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    super.init(in);
    in.skipBytes(52);
    frequence_ = null;
    args_ = null;
  }
}
