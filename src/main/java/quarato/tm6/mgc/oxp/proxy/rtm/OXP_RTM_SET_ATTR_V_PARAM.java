/*
 * Carries one attribute write (channel gid, attribute and a variant value) and writes it to an
 * OxpCdrOStream as int, int, then the variant.
 */
package quarato.tm6.mgc.oxp.proxy.rtm;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.oxp.variant.OxpVariant;

public class OXP_RTM_SET_ATTR_V_PARAM implements OxpCdrOStream.OXP_Writeable_Object
{
    public int	channel_gid_;
    public int	channel_attr_;
    public OxpVariant	vt_;

    public void write ( OxpCdrOStream p_ostream )
                                            throws OxpSystemException
    {
        // vt_ goes last, after the two ints, and the variant's own put decides how it is encoded.
        p_ostream.put(channel_gid_)
                 .put(channel_attr_)
                 .put(vt_);
    }

    public boolean equals(Object compared_object)
    {
        if (compared_object instanceof OXP_RTM_SET_ATTR_V_PARAM)
        {
            OXP_RTM_SET_ATTR_V_PARAM object = (OXP_RTM_SET_ATTR_V_PARAM)compared_object;
            // Equality looks only at channel_gid_ and channel_attr_. Two params that target the
            // same attribute with different vt_ values therefore compare equal.
            if ((channel_gid_ == object.channel_gid_) &&
                (channel_attr_ == object.channel_attr_))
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
