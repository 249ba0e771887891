/*
 * Contract for indexed access to channel arguments: fetch one, read its data type code or
 * OxpVariant value, set the value, or append one.
 */
package quarato.tm6.mgc.application.interfaces;

import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.channel.ChannelArgument;

public interface ArgumentAccessManager 
{
  public ChannelArgument getArgument(int index);
  public int    getAgrumentDataType(int index);
  public OxpVariant getArgumentValue(int index);
  public void   setArgumentValue(int index, OxpVariant value);
  
  public int    addArgument(ChannelArgument argument);
}
