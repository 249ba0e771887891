package quarato.tm6.mgc.oxp.protocol;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

/**
 * A message header precedes each OXP message.
 */
public class
OxpProtocolMessageHeader implements OxpCdrIStream.OXP_Readable_Object, OxpCdrOStream.OXP_Writeable_Object {

    /**
     * The signature of the OXP message header.
     */
    public static final byte[] SIGNATURE = { 'T', 'M', 'O', 'X' };
    
    /**
     * The OXP protocol major version number.
     */
    public static final byte VERSION_MAJOR = 1;
    
    /**
     * The OXP protocol minor version number.
     */
    public static final byte VERSION_MINOR = 0;

    /**
     * Flag to indicate little-endian byte order.
     */
    public static final byte FLAG_BYTE_ORDER_LITTLE_ENDIAN = (byte)0x00;

    /**
     * Flag to indicate big-endian byte order.
     */
    public static final byte FLAG_BYTE_ORDER_BIG_ENDIAN = (byte)0x01;

    /**
     * Flag to indicate network byte order.
     */
    public static final byte FLAG_BYTE_ORDER_NETWORK = (byte)0x02;
    
    /**
     * Mask to check byte order flag.
     */
    public static final byte FLAG_BYTE_ORDER_MASK = 0x3;

    /**
     * Identify an invalid/unknown message type.
     */
    public static final byte MSG_TYPE_UNKNOWN = (byte)0xFF;

    /**
     * Identify an OXP request message
     */
    public static final byte MSG_TYPE_REQUEST = (byte)0;

    /**
     * Identify an OXP reply message.
     */
    public static final byte MSG_TYPE_REPLY = (byte)1;

    /**
     * Identify an OXP ping-request message.
     */
    public static final byte MSG_TYPE_PING_REQUEST = (byte)2;

    /**
     * Identify an OXP ping response message.
     */
    public static final byte MSG_TYPE_PING_REPLY = (byte)3;

    /**
     * Size in bytes of the OXP message header.
     */
    public static final int SIZE_OF = 12;

    /**
     * Size in bytes of the signature field.
     */
    public static final int SIZE_OF_SIGNATURE = 4;

    /**
     * The OXP message header signature.
     *
     * @see #SIGNATURE
     */
    public byte signature_[] = new byte[SIZE_OF_SIGNATURE];

    /**
     * The OXP protocol major version number.
     */
    public byte version_major_;
    
    /**
     * The OXP protocol minor version number.
     */
    public byte version_minor_;
    
    /**
     * Message flags.
     */
    public byte flags_;
    
    /**
     * Message type.
     */
    public byte message_type_;
    
    /**
     * The total size of the message.
     */
    public int message_size_;

    /**
     * Construct a OXP protocol message header. It is filled with default
     * values.
     */
    public
    OxpProtocolMessageHeader() {
	// Copy so that read() never overwrites the shared constant.
	signature_ = SIGNATURE.clone();
	// Defaults describe a fresh outgoing header: the current protocol version and an unknown type
	// until the sender sets message_type_ and message_size_.
	version_major_ = VERSION_MAJOR;
	version_minor_ = VERSION_MINOR;
	// Network byte order by default; FLAG_BYTE_ORDER_MASK (0x3) picks these low two bits out of
	// flags_.
	flags_ = FLAG_BYTE_ORDER_NETWORK;
	message_type_ = MSG_TYPE_UNKNOWN;
	message_size_ = 0;
    }

    /**
     * Read object definition. Use for deserialization.
     *
     * @param in Input stream to read.
     */
    public void read(final OxpCdrIStream in) throws OxpSystemException {
	// Wire layout is 4 signature bytes, major, minor, flags and type (one byte each), then a
	// 4-byte size: 4 + 4 + 4 = SIZE_OF (12). Values are stored as received; signature and version
	// are not checked here.
	signature_[0] = in.getByte();
	signature_[1] = in.getByte();
	signature_[2] = in.getByte();
	signature_[3] = in.getByte();
	version_major_ = in.getByte();
	version_minor_ = in.getByte();
	flags_ = in.getByte();
	message_type_ = in.getByte();
	// As set by OxpClientProxy, the size counts the request header and arguments but not these 12
	// bytes.
	message_size_ = in.getInt();
    }

    /**
     * Write object definition. Used for serialization.
     *
     * @param out Output stream to write.
     */
    public void write(OxpCdrOStream out) throws OxpSystemException {
	// Order must match read(); a new field needs both methods and SIZE_OF updated together.
	out.put(signature_[0]).put(signature_[1]).
	    put(signature_[2]).put(signature_[3]).
	    put(version_major_).put(version_minor_).
	    put(flags_).put(message_type_).put(message_size_);
    }
};
