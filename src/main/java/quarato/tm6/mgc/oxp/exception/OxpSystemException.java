/*
 * OxpException whose system flag is always true; each constructor forwards its codes, optional
 * completion status or info object unchanged.
 */
package quarato.tm6.mgc.oxp.exception;

import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;

public class OxpSystemException extends OxpException
{
    public OxpSystemException (int major_code, int minor_code)
   	{
       	super (true, major_code, minor_code);
   	}
    
    public OxpSystemException (int major_code, int minor_code, byte completion_status)
   	{
       	super (true, major_code, minor_code, completion_status);
   	}

    public OxpSystemException (OxpProtocolExceptionInfo ei)
    {
        super (true, ei);
    }
}
