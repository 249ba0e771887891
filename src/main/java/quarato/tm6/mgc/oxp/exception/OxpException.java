/*
 * Checked exception carrying an OxpProtocolExceptionInfo plus a flag that separates system from
 * user exceptions. The two code-based constructors fill a fresh info object with the given codes,
 * while the third keeps the reference it is handed.
 */
package quarato.tm6.mgc.oxp.exception;

import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;

public class OxpException extends Exception
{
    private boolean system_;
    private OxpProtocolExceptionInfo ei_;

    public OxpException (boolean system_exception, int major_code, int minor_code)
    {
        system_ = system_exception;
            
        ei_ = new OxpProtocolExceptionInfo ();
        ei_.major_code_ = major_code;
        ei_.minor_code_ = minor_code;
    }

    public OxpException (boolean system_exception, int major_code, int minor_code, byte completion_status)
    {
        system_ = system_exception;
            
        ei_ = new OxpProtocolExceptionInfo ();
        ei_.major_code_ = major_code;
        ei_.minor_code_ = minor_code;
        ei_.completion_status_ = completion_status;
    }

    /**
     * Stores ei as given, so later changes to that object show through getExceptionInfo.
     */
    public OxpException (boolean system_exception, OxpProtocolExceptionInfo ei)
    {
        system_ = system_exception;
        ei_ = ei;
    }

    public boolean isSystemException () { return system_; }
    public OxpProtocolExceptionInfo getExceptionInfo () { return ei_; }
}
