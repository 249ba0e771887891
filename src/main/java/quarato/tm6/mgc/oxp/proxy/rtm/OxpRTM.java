package quarato.tm6.mgc.oxp.proxy.rtm;

import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.oxp.multiplexer.OxpIoMultiplexer;
import quarato.tm6.mgc.oxp.proxy.OxpClientProxy;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.oxp.variant.OxpVariant;

import java.util.Vector;

public class OxpRTM extends OxpClientProxy
{
    /**
     * Operation ids sent with each call. They must match the numbering used by the remote object.
     */
    private static final short OPID_GET_ATTR_V = (short)10;
    private static final short OPID_SET_ATTR_V = (short)16;
    private static final short OPID_GET_HISTORY_V = (short)12;

    public OxpRTM( OxpIoMultiplexer multiplexer,
                       int remote_object_key
                      )
    {
        super(multiplexer, remote_object_key);
    }

    /**
     * The reply is a boolean, a count, then that many variants. Slots beyond the count are set to
     * null, and variants beyond vals.length are left unread.
     */
    public boolean getAttr( OXP_RTM_GET_ATTR_V_PARAM[] request,
                   				OxpVariant[]		   vals
                  			   )
                  			   throws OxpException
    {
        OxpCdrOStream	args = new OxpCdrOStream();
        OxpCdrIStream	in = super.makeRemoteCall(OPID_GET_ATTR_V, args.put(request));
        boolean			result = in.getBoolean();
        int				result_size = in.getInt();
        
        // A negative count skips the read loop, so every slot becomes null.
        if (result_size > vals.length)
        {
            result_size = vals.length;
        }
        
        for (int i = 0; i < result_size; i ++)
        {
        	vals[i] = new OxpVariant();
            in.get(vals[i]);
        }
        
        for (int i = result_size; i < vals.length; i ++)
        {
            vals[i] = null;
        }
        
        return result;
    }


    /**
     * Same reply shape as getAttr, with booleans instead of variants. A count of 2 into a length-4
     * array gives two results followed by false, false.
     */
    public boolean setAttr( OXP_RTM_SET_ATTR_V_PARAM[] vals,
                   				boolean[]			   results
                  			 )
                  			 throws OxpException
    {
        OxpCdrOStream	args = new OxpCdrOStream();
        OxpCdrIStream	in = super.makeRemoteCall(OPID_SET_ATTR_V, args.put(vals));
        boolean			result = in.getBoolean();
        int				result_size = in.getInt();
        
        if (result_size > results.length)
        {
            result_size = results.length;
        }
        
        for (int i = 0; i < result_size; i ++)
        {
            results[i] = in.getBoolean();
        }
        
        for (int i = result_size; i < results.length; i ++)
        {
            results[i] = false;
        }
        
        return result;
    }

    /**
     * Asks the history of one attribute between t_from and t_to, both in milliseconds since
     * 1970-01-01 UTC. The request is the attribute as in getAttr (int channel gid, int attribute,
     * short format), then long t_from and long t_to. The reply is a boolean, a count, then that
     * many pairs of a long time and a variant in the asked format, oldest first: the value in
     * effect at t_from, when one was set before it, then every value set up to t_to. The times go
     * into times as Long and the values into vals.
     */
    public boolean getHistory( OXP_RTM_GET_ATTR_V_PARAM request,
                               long                    t_from,
                               long                    t_to,
                               Vector                  times,
                               Vector                  vals
                             )
                             throws OxpException
    {
        OxpCdrOStream	args = new OxpCdrOStream();
        OxpCdrIStream	in = super.makeRemoteCall(OPID_GET_HISTORY_V, args.put(request).put(t_from).put(t_to));
        boolean			result = in.getBoolean();
        int				result_size = in.getInt();

        for (int i = 0; i < result_size; i ++)
        {
            times.addElement(new Long(in.getLong()));

            OxpVariant value = new OxpVariant();
            in.get(value);
            vals.addElement(value);
        }

        return result;
    }
}
