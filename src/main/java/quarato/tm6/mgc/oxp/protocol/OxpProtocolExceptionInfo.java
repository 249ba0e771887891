package quarato.tm6.mgc.oxp.protocol;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

/**
 * The OXP exception information sent with a system/user exception reply.
 *
 * @see OxpSystemException OxpSystemException
 * @see quarato.tm6.mgc.oxp.exception.OxpUserException OxpUserException
 */
public class
OxpProtocolExceptionInfo implements OxpCdrIStream.OXP_Readable_Object, OxpCdrOStream.OXP_Writeable_Object {

    /**
     * Unknown error.
     */
    public static final int SYSTEM_MAJOR_UNKNOWN = 0;
    
    /**
     * Generic error.
     */
    public static final int SYSTEM_MAJOR_GENERIC = 1;
    
    /**
     * Network error.
     */
    public static final int SYSTEM_MAJOR_NETWORK = 2;
    
    /**
     * Resource error.
     */
    public static final int SYSTEM_MAJOR_RESOURCE = 3;

    /**
     * Invalid parameter error, the parameter request has an error.
     */
    public static final int SYSTEM_GENERIC_MINOR_INVALID_PARAMETER = 0;
    
    /**
     * Unexpected error, this indicated an implementation error.
     */
    public static final int SYSTEM_GENERIC_MINOR_UNEXPECTED = 1;
    
    /**
     * Invalid server object key. It may means the client and the server
     * use different version of the interface.
     */
    public static final int SYSTEM_GENERIC_MINOR_OBJECT_KEY = 2;
    
    /**
     * Invalid operation id. It may means the client and the server use
     * different version of the interface.
     */
    public static final int SYSTEM_GENERIC_MINOR_INVALID_OP = 3;
    
    /**
     * Marshaling error.
     */
    public static final int SYSTEM_GENERIC_MINOR_MARSHALING = 4;
    
    /**
     * Shutdown still in progress.
     */
    public static final int SYSTEM_GENERIC_MINOR_SHUTDOWN = 5;
    
    /**
     * Memory allocation fail.
     */
    public static final int SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY = 0;
    
    /**
     * Thread limit exceeded.
     */
    public static final int SYSTEM_RESOURCE_MINOR_THREAD_LIMIT = 1;
    
    /**
     * Create directory fail.
     */
    public static final int SYSTEM_RESOURCE_MINOR_IO_CREATE_DIRECTORY = 2;
    
    /**
     * Create file fail.
     */
    public static final int SYSTEM_RESOURCE_MINOR_IO_CREATE_FILE = 3;
    
    /**
     * General file I/O fail.
     */
    public static final int SYSTEM_RESOURCE_MINOR_IO_FILE = 4;

    /**
     * The operation complete.
     */
    public static final byte EXCEPTION_OP_COMPLETE_YES = 0;
    
    /**
     * The operation not complete.
     */
    public static final byte EXCEPTION_OP_COMPLETE_NO = 1;
    
    /**
     * The completion status of the operation is unknown.
     */
    public static final byte EXCEPTION_OP_COMPLETE_UNKNOWN = 2;

    /**
     * Major error code, determine how minor_code must be interpreted.
     */
    public int major_code_ = SYSTEM_MAJOR_UNKNOWN;

    /**
     * Minor error code, it must be interpreted against major code.
     */
    public int minor_code_ = 0;
    
    /**
     * Completion status of the operation.
     */
    public byte completion_status_ = EXCEPTION_OP_COMPLETE_UNKNOWN;

    /**
     * Deserialize the exception info.
     *
     * @param in Input stream to deserialize.
     */
    public void read(final OxpCdrIStream in) throws OxpSystemException {
        // Fields are read in the same order write() puts them: major code, minor code, then the
        // status byte. Minor codes overlap between majors (0 is an invalid parameter under GENERIC
        // but out of memory under RESOURCE), so a minor code means nothing without its major code.
        major_code_ = in.getInt();
        minor_code_ = in.getInt();
        completion_status_ = in.getByte();
    }
    
    /**
     * Serialize the exception info.
     *
     * @param out Output stream to serialize.
     */
    public void write(final OxpCdrOStream out) throws OxpSystemException {
        // Must mirror read() field for field. No padding is written after the status byte, so
        // changing either method alone breaks the layout for the peer.
        out.put(major_code_).put(minor_code_).put(completion_status_);
    }
};
