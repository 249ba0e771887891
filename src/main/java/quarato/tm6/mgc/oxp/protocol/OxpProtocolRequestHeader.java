package quarato.tm6.mgc.oxp.protocol;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

/**
 * The message header of a OXP request message. Is is followed by operation
 * arguments user defined.
 */
public class
OxpProtocolRequestHeader implements OxpCdrIStream.OXP_Readable_Object, OxpCdrOStream.OXP_Writeable_Object {
    
    /**
     * The size of the request header.
     */
    public static final int SIZE_OF = 16;
    
    /**
     * The request expects a reply to the caller.
     */
    public static final byte FLAG_REPLY_EXPECTED = 1;
    
    /**
     * A number used to identify the specific request.
     */
    public int request_id_ = INVALID_REQUEST_ID;
    
    /**
     * The object key of the sender.
     */
    public int sender_object_key_ = INVALID_OBJECT_KEY;

    /**
     * The object key of the receiver.
     */
    public int receiver_object_key_ = INVALID_OBJECT_KEY;

    /**
     * Operation to process.
     */
    public short operation_id_ = INVALID_OP_ID;

    /**
     * Request information flags.
     */
    public byte flags_ = (byte)0;

    /**
     * Construct a request header of a OXP message with default options.
     * Most of these options can be set later.
     */
    public
    OxpProtocolRequestHeader() {}

    /**
     * Read object definition for deserialization.
     *
     * @param in Input stream to deserialize.
     * @exception OxpSystemException if an error occurs.
     */
    public void read(final OxpCdrIStream in) throws OxpSystemException {
	// Layout is three 4-byte ints, a 2-byte operation id, the flags byte and one fill byte: 4 + 4
	// + 4 + 2 + 1 + 1 = SIZE_OF (16).
	request_id_ = in.getInt();
	sender_object_key_ = in.getInt();
	receiver_object_key_ = in.getInt();
	operation_id_ = in.getShort();
	flags_ = in.getByte();
	// The fill byte is read and discarded to stay in step with write().
	in.getByte();
    }
    
    /**
     * Write object definition for serialization.
     *
     * @param out Output stream to serialize.
     * @exception OxpSystemException if an error occurs.
     */
    public void write(final OxpCdrOStream out) throws OxpSystemException {
	// OxpClientProxy adds SIZE_OF to the argument size for message_size_, so any change to the
	// fields written here must also change SIZE_OF.
	byte fill = (byte)0;
	out.put(request_id_).
	    put(sender_object_key_).
	    put(receiver_object_key_).
	    put(operation_id_).
	    put(flags_).
	    put(fill);
    }

    /**
     * An invalid request id.
     */
    public static final int INVALID_REQUEST_ID = -1;

    /**
     * Identify the object key of the root object handler of the
     * multiplexer.
     */
    public static final int ROOT_OBJECT_KEY = 0;

    /**
     * An invalid object key.
     */
    public static final int INVALID_OBJECT_KEY = -1;

    /**
     * An invalid operation id.
     */
    public static final short INVALID_OP_ID = (short)-1;
};
