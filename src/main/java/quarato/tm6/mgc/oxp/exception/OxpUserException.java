/*
 * OxpException whose system flag is always false; each constructor forwards its codes, optional
 * completion status or info object unchanged.
 */
package quarato.tm6.mgc.oxp.exception;

import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;

public class OxpUserException extends OxpException
{   
    public OxpUserException (int major_code, int minor_code)
    {
        super (false, major_code, minor_code);
    }

    public OxpUserException (int major_code, int minor_code, byte completion_status)
    {
        super (false, major_code, minor_code, completion_status);
    }

    public OxpUserException (OxpProtocolExceptionInfo ei)
    {
        super (false, ei);
    }
}
