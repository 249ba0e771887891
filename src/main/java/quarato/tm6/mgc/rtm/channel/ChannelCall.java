/*
 * Reads the common header and then one extra short, which it discards; unlike the other classes,
 * it keeps the frequencies and argument table.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelCall extends ChannelBase {
  public int getChannelClass() {
    return ChannelBase.CHANNEL_CLASS_CALL;
  }

  public void init(ProjectInputStream in) throws IOException, Exception {
    super.init(in);
    in.readShort();
  }
}
