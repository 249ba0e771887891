package quarato.tm6.mgc.oxp.proxy;

import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.exception.OxpUserException;
import quarato.tm6.mgc.oxp.multiplexer.OxpIoMultiplexer;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolMessageHeader;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolReplyHeader;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolRequestHeader;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.util.event.EventAuto;

/**
 * The base class of every client proxy.
 */
public class
OxpClientProxy extends OxpProxy
{
    /**
     * An event object to determine call completion.
     */
    protected EventAuto event_ = new EventAuto();

    /**
     * The result of the call.
     */
    protected OxpCdrIStream result_ = null;

    /**
     * The exception of the call.
     */
    protected OxpException exception_ = null;

    /**
     * The remote object key
     */
    protected int remote_object_key_ = OxpProtocolRequestHeader.INVALID_OBJECT_KEY;

    /**
     * The request id;
     */
    protected int request_id_ = OxpProtocolRequestHeader.INVALID_REQUEST_ID;

    /**
     * OxpProxy registers this proxy to get its local key; remote_object_key is the peer object
     * whose replies are accepted.
     */
    protected
    OxpClientProxy(final OxpIoMultiplexer multiplexer, final int remote_object_key) {
	super(multiplexer);
	remote_object_key_ = remote_object_key;
    }

    /**
     * Start a remote call.
     *
     * @param op_id Operation id.
     * @param args Serialized user defined operation arguments.
     * @return Input stream to retrieve(deserialize) operation results.
     * @exception OxpException if an error occurs.
     */
    protected synchronized OxpCdrIStream
    makeRemoteCall(final short op_id, final OxpCdrOStream args) throws OxpException {

	// Clear what a previous call left so a stale result or exception is never returned. The method
	// is synchronized, so one call per proxy is pending and one request_id_ suffices.
	result_ = null;
	exception_ = null;
	if (multiplexer_ == null) throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_NETWORK,
							       0,
							       OxpProtocolExceptionInfo.EXCEPTION_OP_COMPLETE_NO);

	// stream[0] carries the headers and stream[1] the caller's arguments, which may be null; both
	// go to sendPacket as one packet.
	OxpCdrOStream[] stream = new OxpCdrOStream[2];
	OxpProtocolMessageHeader msg_header = new OxpProtocolMessageHeader();
	OxpProtocolRequestHeader request_header = new OxpProtocolRequestHeader();

	// The header stream takes the arguments' byte order so the message header flags describe the
	// whole message; with no arguments network order is used.
	stream[0] = new OxpCdrOStream((args == null? OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK : args.byte_order()));
	stream[1] = args;

	msg_header.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_REQUEST;
	// Counts the request header plus arguments, not the 12-byte message header: 16 + 20 argument
	// bytes gives 36.
	msg_header.message_size_ = OxpProtocolRequestHeader.SIZE_OF;
	if (args != null) msg_header.message_size_ += args.size();
	msg_header.flags_ = stream[0].byte_order();

	// Skips -1 so an id never equals INVALID_REQUEST_ID; starting from -1 the first id is 0.
	if (++request_id_ == OxpProtocolRequestHeader.INVALID_REQUEST_ID) ++request_id_;
	request_header.request_id_ = request_id_;
	request_header.sender_object_key_ = local_object_key_;
	request_header.receiver_object_key_ = remote_object_key_;
	request_header.operation_id_ = op_id;
	request_header.flags_ = OxpProtocolRequestHeader.FLAG_REPLY_EXPECTED;

        stream[0].put(msg_header).put(request_header);
	multiplexer_.sendPacket(stream);
	// Blocks until a reply, a remote exception or forceDisconnectFromMultiplexer signals the
	// event.
	event_.waitEvent();

	// An exception takes precedence over any result.
	if (exception_ != null) throw exception_;
	OxpCdrIStream result = result_;
	// Clearing result_ hands the stream out only once.
	result_ = null;
	return result;
    }

    /**
     * Process a reply message.
     *
     * @param reply_header Reply message header.
     * @param in Stream to read result data.
     */
    public void
    processReply(final OxpProtocolReplyHeader reply_header, final OxpCdrIStream in) {

	// Only a reply matching both the pending request id and the remote object is taken; any other
	// is ignored without signalling, so the caller keeps waiting.
	if (reply_header.request_id_ == request_id_ &&
	    reply_header.sender_object_key_ == remote_object_key_) {
	    result_ = in;
	    event_.signal();
	}
    }

    /**
     * Process a system exception.
     *
     * @param reply_header Exception message header.
     * @param in Stream to read exception information.
     */
    public void
    processSystemException(final OxpProtocolReplyHeader reply_header, final OxpCdrIStream in) {

	if (reply_header.request_id_ == request_id_ &&
	    reply_header.sender_object_key_ == remote_object_key_) {
	    // A failure while decoding the exception info becomes the call's exception, so the waiting
	    // caller is still woken.
	    try {
		OxpProtocolExceptionInfo ei = new OxpProtocolExceptionInfo();
		in.get(ei);
		exception_ = new OxpSystemException(ei);
	    } catch (OxpException ex) {
		exception_ = ex;
	    }
	    event_.signal();
	}
    }

    /**
     * Process an user exception.
     *
     * @param reply_header Exception message header.
     * @param in Stream to read exception information.
     */
    public void
    processUserException(final OxpProtocolReplyHeader reply_header, final OxpCdrIStream in) {

	if (reply_header.request_id_ == request_id_ &&
	    reply_header.sender_object_key_ == remote_object_key_) {
	    try {
		OxpProtocolExceptionInfo ei = new OxpProtocolExceptionInfo();
		in.get(ei);
		exception_ = new OxpUserException(ei);
	    } catch (OxpException ex) {
		exception_ = ex;
	    }
	    event_.signal();
	}
    }

    /**
     * Abort all current RMI calls and disconnect from the multiplexer.
     */
    public void forceDisconnectFromMultiplexer() {

	super.forceDisconnectFromMultiplexer();
	// With the remote key at -1 no later reply matches, and the waiting caller wakes with a
	// network system exception.
	remote_object_key_ = OxpProtocolRequestHeader.INVALID_OBJECT_KEY;
	exception_ = new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_NETWORK,
					    0);
	event_.signal();
    }

};
