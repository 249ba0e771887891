/*
 * Holds one attribute read request (a channel gid, an attribute and a format) and serialises it to
 * an OxpCdrOStream in that fixed order. Equality compares all three fields, so two requests match
 * only when gid, attribute and format all agree.
 */
package quarato.tm6.mgc.oxp.proxy.rtm;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

public class OXP_RTM_GET_ATTR_V_PARAM implements OxpCdrOStream.OXP_Writeable_Object
{
    public int	channel_gid_;
    public int	channel_attr_;
    public short	format_;

    public void write ( OxpCdrOStream p_ostream )
                                            throws OxpSystemException
    {
        // The order of these puts is the wire layout: int, int, then short. The reader must take
        // the fields in the same sequence, so reordering the calls changes the request.
        p_ostream.put(channel_gid_)
                 .put(channel_attr_)
                 .put(format_);
    }

    public boolean equals(Object compared_object)
    {
        if (compared_object instanceof OXP_RTM_GET_ATTR_V_PARAM)
        {
            OXP_RTM_GET_ATTR_V_PARAM object = (OXP_RTM_GET_ATTR_V_PARAM)compared_object;
            if ((channel_gid_ == object.channel_gid_) &&
                (channel_attr_ == object.channel_attr_) &&
                (format_ == object.format_))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
};
