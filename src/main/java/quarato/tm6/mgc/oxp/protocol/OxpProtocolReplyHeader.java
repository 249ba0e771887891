package quarato.tm6.mgc.oxp.protocol;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

/**
 * The message header of a OXP reply message. Is is followed by return
 * value(s) or exception information.
 *
 * @see OxpProtocolExceptionInfo
 */
public class
OxpProtocolReplyHeader implements OxpCdrIStream.OXP_Readable_Object, OxpCdrOStream.OXP_Writeable_Object {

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
     * A number used to identify the specific reply, this number must be
     * the same one of the request message.
     */
    public int request_id_ = OxpProtocolRequestHeader.INVALID_REQUEST_ID;
    
    /**
     * The object key of the sender.
     */
    public int sender_object_key_ = OxpProtocolRequestHeader.INVALID_OBJECT_KEY;

    /**
     * The object key of the receiver.
     */
    public int receiver_object_key_ = OxpProtocolRequestHeader.INVALID_OBJECT_KEY;
    
    /** 
     * Operation completed successfully
     */
    public static final byte REPLY_STATUS_NO_EXCEPTION = 0;

    /** 
     * Operation completed with a system exception.
     */
    public static final byte REPLY_STATUS_SYSTEM_EXCEPTION = 1;

    /** 
     * Operation completed with a user exception
     */
    public static final byte REPLY_STATUS_USER_EXCEPTION = 2;

    /**
     * The completion status of the operation.
     */
    public byte reply_status_ = REPLY_STATUS_NO_EXCEPTION;

    /**
     * Constuct a reply header of a OXP message.
     */
    public
    OxpProtocolReplyHeader() {}

    /**
     * Read object definition for deserialization.
     *
     * @param in Input stream.
     */
    public void read(final OxpCdrIStream in) throws OxpSystemException {
	// Layout is three 4-byte ints, the status byte and three fill bytes: 4 + 4 + 4 + 1 + 3 = 16
	// bytes, the same size as a request header.
	request_id_ = in.getInt();
	sender_object_key_ = in.getInt();
	receiver_object_key_ = in.getInt();
	reply_status_ = in.getByte();
	// The fill bytes are consumed and dropped so the stream ends past the whole header; without
	// them the payload would be read 3 bytes early.
	in.getByte();
	in.getByte();
	in.getByte();
    }
    
    /**
     * Write object definition for serialization.
     *
     * @param out Output stream to serialize.
     */
    public void write(final OxpCdrOStream out) throws OxpSystemException {
	// Always three zero fill bytes, so write() and read() both cover 16 bytes.
	byte fill = (byte)0;
	out.put(request_id_).
	    put(sender_object_key_).
	    put(receiver_object_key_).
	    put(reply_status_).
	    put(fill).put(fill).put(fill);
    }

};
