/*
 * Runs the multiplexer over a stream connection. setupConnection stores the streams, schedules a
 * ConnectionTester on the inherited timer and starts an InputProcessor thread. The reader frames
 * the input into headers and bodies, answers pings itself and passes requests and replies to
 * multiplexPacket. The tester pings a silent peer and closes the connection if the next period
 * also brings no input. sendPacket writes whole streams under this object's monitor, so writes
 * from workers, the tester and the reader never interleave.
 */
package quarato.tm6.mgc.oxp.multiplexer;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolMessageHeader;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.util.ByteBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

import javax.microedition.io.Connection;

public class OxpStreamMultiplexer extends OxpIoMultiplexer {
static final long CONNECTION_TEST_TIMEOUT = 60000; // 1 min
	Connection	connection_;
	InputStream is_;
	OutputStream os_;
	/**
	 * Set when a ping has been sent for a silent period; the reader clears it on any input.
	 */
	boolean wait_for_ping_ = false;
	boolean input_detected_ = false;
	ConnectionTester connection_tester_;
	InputProcessor  input_processor_;

	/**
	 * Each tick resets both flags if input was seen since the last tick; otherwise the first
	 * silent tick sends a ping and the next silent one closes. With the last input at 30 s, the
	 * tick at 60 s resets, 120 s pings and 180 s closes, unless bytes arrive in the meantime.
	 */
	static class ConnectionTester extends TimerTask {
		final OxpStreamMultiplexer multiplexer;
		
		ConnectionTester(OxpStreamMultiplexer
				multiplexer) {
			this.multiplexer = multiplexer;
		}
		
		public void run() {
			boolean request_ping = false;
			boolean	request_close = false;
			synchronized ( multiplexer.lock_ ) {
				if ( multiplexer.input_detected_ == false && multiplexer.wait_for_ping_ == true ) {
					request_close = true;
				} else if ( multiplexer.input_detected_ == false ) {
					multiplexer.wait_for_ping_ = true;
					request_ping = true;
				} else {
					multiplexer.input_detected_ = false;
					multiplexer.wait_for_ping_ = false;
				}
			}
			if ( request_ping == true ) {
				try {
					OxpProtocolMessageHeader	msg = new OxpProtocolMessageHeader();
					OxpCdrOStream				out = new OxpCdrOStream();
					msg.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_PING_REQUEST;
					multiplexer.sendReply( out.put( msg ) );
				} catch ( OxpSystemException ex ) {
					multiplexer.close();
				}
			} else if ( request_close == true ) {
				multiplexer.close();
			} 
		}
	}
	
	/**
	 * Reader thread started by its own constructor. It alternates between filling the fixed-size
	 * header buffer and a body buffer sized by the decoded header, and ends on end of stream or
	 * any error.
	 */
	static class InputProcessor extends Thread {
		final OxpStreamMultiplexer multiplexer;
		InputProcessor( OxpStreamMultiplexer multiplexer ) {
			this.multiplexer = multiplexer;
			start();
		}
		
		public void run() {
			try {
			ByteBuffer oxp_msg_header_buf = ByteBuffer.allocate( OxpProtocolMessageHeader.SIZE_OF );
			ByteBuffer oxp_msg_body_buf = null;
			int		n;
			OXP_IO_Message_Info_Block	active_mib = null;
			
			while ( multiplexer.event_close_.isSignaled() == false ) {
				if ( oxp_msg_body_buf != null ) {
					// read may return fewer bytes than remain, so the position is advanced and the
					// loop comes back until the body is full.
					n = multiplexer.is_.read( oxp_msg_body_buf.array(), oxp_msg_body_buf.position(),
							oxp_msg_body_buf.remaining() );
					if ( n < 0 ) {
						throw new EOFException();
					}
					synchronized ( multiplexer.lock_ ) {
						// Any bytes count as proof of life for the ConnectionTester.
						multiplexer.input_detected_ = true;
						multiplexer.wait_for_ping_ = false;
					}

					/* Updates the buffer position to indicate that it already filled one or more bytes */
					oxp_msg_body_buf.position( oxp_msg_body_buf.position() + n );
					// The body stream decodes with the byte order taken from the header flags.
					if ( oxp_msg_body_buf.hasRemaining() == false ) {
						/* Attaches the message body stream to the message info block */
						active_mib.in_ = new OxpCdrIStream( ( byte )( active_mib.message_header_.flags_ & OxpProtocolMessageHeader.FLAG_BYTE_ORDER_MASK ), 
								                oxp_msg_body_buf.array() );
						multiplexer.multiplexPacket( active_mib );
						/* The body buffer now belongs to the queued message, so a new one
						 * will be allocated for the next message.
						 */ 
						oxp_msg_body_buf = null;
						active_mib = null;
					}
				} else {
					if ( oxp_msg_header_buf.hasRemaining() == true ) {
						n = multiplexer.is_.read( oxp_msg_header_buf.array(), oxp_msg_header_buf.position(),
								oxp_msg_header_buf.remaining() );
						if ( n < 0 ) {
							throw new EOFException();
						}
						synchronized ( multiplexer.lock_ ) {
							multiplexer.input_detected_ = true;
							multiplexer.wait_for_ping_ = false;
						}
				
						/* Updates the buffer position to indicate that it already filled one or more bytes */
						oxp_msg_header_buf.position( oxp_msg_header_buf.position() + n );		
						// Once four bytes are in, they must match the signature. On a mismatch the
						// first byte is dropped: position 6 becomes 5, with bytes 1..5 moved to
						// 0..4, so a stream that lost sync resyncs one byte at a time.
						if(oxp_msg_header_buf.position() >= 4)
						{
							boolean	invalid_signature = ( ( oxp_msg_header_buf.array()[0] != OxpProtocolMessageHeader.SIGNATURE[0] ) ||
									                       ( oxp_msg_header_buf.array()[1] != OxpProtocolMessageHeader.SIGNATURE[1] ) ||
									                       ( oxp_msg_header_buf.array()[2] != OxpProtocolMessageHeader.SIGNATURE[2] ) ||
									                       ( oxp_msg_header_buf.array()[3] != OxpProtocolMessageHeader.SIGNATURE[3] ) );
	
							if ( invalid_signature == true ) {
								// Drops the first byte and keeps searching for the signature
								int idx = oxp_msg_header_buf.position() - 1;
								oxp_msg_header_buf.position( 1 );
								oxp_msg_header_buf.compact();
								oxp_msg_header_buf.position( idx );
							}
						}
						
					}

					if ( oxp_msg_header_buf.hasRemaining() == false ) {
						// The header itself is always read in network order, and clear() readies
						// the buffer for the next header at once.
						OxpCdrIStream i_stream = new OxpCdrIStream( OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK, oxp_msg_header_buf.array() );
						oxp_msg_header_buf.clear();
						
						active_mib = multiplexer.new OXP_IO_Message_Info_Block();
						active_mib.message_header_ = new OxpProtocolMessageHeader();
						i_stream.get( active_mib.message_header_ );

						// Ping replies only need to count as input, which is already recorded, so
						// they are dropped.
						if ( active_mib.message_header_.message_type_ == OxpProtocolMessageHeader.MSG_TYPE_PING_REPLY ) {
							active_mib = null;
							continue;
						} else if ( active_mib.message_header_.message_type_ == OxpProtocolMessageHeader.MSG_TYPE_PING_REQUEST ) {
							// A ping request is answered at once from this thread by turning the
							// same header into an empty ping reply.
							OxpCdrOStream o_stream = new OxpCdrOStream( OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK );
							active_mib.message_header_.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_PING_REPLY;
							active_mib.message_header_.flags_ = OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK;
							active_mib.message_header_.message_size_ = 0;
							multiplexer.sendReply( o_stream.put( active_mib.message_header_ ) );
							active_mib = null;
							continue;
						} else if ( active_mib.message_header_.message_type_ != OxpProtocolMessageHeader.MSG_TYPE_REQUEST &&
									active_mib.message_header_.message_type_ != OxpProtocolMessageHeader.MSG_TYPE_REPLY ) {
							// Cannot handle this type of message as a request or reply.
							active_mib = null;
							continue;
						}
						// The size was decoded in network order, so when the flags name
						// little-endian it is byte-swapped; 0x10000000 becomes 0x00000010, that is
						// 16.
						if ( ( active_mib.message_header_.flags_ & OxpProtocolMessageHeader.FLAG_BYTE_ORDER_MASK ) == OxpProtocolMessageHeader.FLAG_BYTE_ORDER_LITTLE_ENDIAN ) {
							// No byte order flag set. Adjust byte order on message size
							active_mib.message_header_.message_size_ =
								( ( active_mib.message_header_.message_size_ >>>  24 ) & 0x000000FF ) |
								( ( active_mib.message_header_.message_size_ >>>   8 ) & 0x0000FF00 ) |
								( ( active_mib.message_header_.message_size_ <<    8 ) & 0x00FF0000 ) |
								( ( active_mib.message_header_.message_size_ <<   24 ) & 0xFF000000 );
						}
						// A message with size zero has no body and is discarded without being
						// queued.
						if ( active_mib.message_header_.message_size_ != 0 ) {
							oxp_msg_body_buf = ByteBuffer.allocate( active_mib.message_header_.message_size_ );
						} else {
							active_mib = null;
						}
					}
				}
			}
			} catch ( OutOfMemoryError ignored ) {
				// Closes all the I/O streams and the connection, ignoring any error during this close.
				try {
					// Any failure, including running out of memory while allocating a large body,
					// closes the streams and the connection and ends the thread;
					// multiplexer.close() is not called here.
					if ( multiplexer.is_ != null ) multiplexer.is_.close();
					if ( multiplexer.os_ != null ) multiplexer.os_.close();
					if ( multiplexer.connection_ != null ) multiplexer.connection_.close();
				} catch ( IOException close_error ) {
				}
			} catch ( Exception ignored ) {
				// Closes all the I/O streams and the connection, ignoring any error during this close.
				try {
					if ( multiplexer.is_ != null ) multiplexer.is_.close();
					if ( multiplexer.os_ != null ) multiplexer.os_.close();
					if ( multiplexer.connection_ != null ) multiplexer.connection_.close();
				} catch ( IOException close_error ) {
				}
			}
		}
	}
	
	/**
	 * Call once after construction to start reading and liveness checks; on any failure the
	 * multiplexer is closed and false is returned.
	 */
	public boolean setupConnection( Connection connection , InputStream	is, OutputStream os ) {
	try {
			connection_ = connection;
	
			is_ = is;
			os_ = os;
			timer_.schedule( connection_tester_ = new ConnectionTester( this ), CONNECTION_TEST_TIMEOUT, CONNECTION_TEST_TIMEOUT );
			input_processor_ = new InputProcessor( this );
			return true;
		} catch ( Exception ex ) {
			close();
		} catch ( OutOfMemoryError ex ) {
			close();
		}
		return false;
	}

	/**
	 * The close flag is set before the streams are closed so the reader's loop ends, and join
	 * waits for the reader before the fields are cleared and super.close() drains the worker pool.
	 */
	public void close() {
		synchronized ( lock_ ) {
			event_close_.signal();
		}

		if ( connection_tester_ != null ) {
			connection_tester_.cancel();
			connection_tester_ = null;
		}
		
		/* Forces close the socket from the other side also. */
		try {
			if ( is_ != null ) is_.close();
			if ( os_ != null ) os_.close();
			if ( connection_ != null ) connection_.close();
		} catch ( IOException ignored ) {
		}
		
		if ( input_processor_ != null ) {
			try {
				input_processor_.join();
			} catch ( InterruptedException ignored ) {
			}
			input_processor_ = null;
		}
		
		is_ = null;
		os_ = null;
		connection_ = null;
		
		super.close();
	}

	
	/**
	 * Synchronized on this, so each stream is written whole and flushed before another writer
	 * starts. Null or empty streams are ignored, and write failures become network system
	 * exceptions.
	 */
	public synchronized void sendPacket( OxpCdrOStream out ) throws OxpSystemException {
		if ( out == null || out.size() == 0 ) {
			return;
		}

		try {
			os_.write( out.storage().toByteArray() );
			os_.flush();
		} catch ( IOException ex ) {
			throw new OxpSystemException( OxpProtocolExceptionInfo.SYSTEM_MAJOR_NETWORK, 0 );
		} catch ( OutOfMemoryError ex ) {
			throw new OxpSystemException( OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY );
		}
	}
	
	/**
	 * Writes every non-empty stream back to back with a single flush, so a header and body passed
	 * together go out as one unit.
	 */
	public synchronized void sendPacket( OxpCdrOStream[] out ) throws OxpSystemException {
		if ( out == null ) {
			return;
		}

		try {
			for ( int i = 0; i < out.length; i += 1 ) {
				if ( out[i] != null && out[i].size() != 0 ) {
					os_.write( out[i].storage().toByteArray() );
				}
			}
			os_.flush();
		} catch ( IOException ex ) {
			throw new OxpSystemException( OxpProtocolExceptionInfo.SYSTEM_MAJOR_NETWORK, 0 );
		} catch ( OutOfMemoryError ex ) {
			throw new OxpSystemException( OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY );
		}
	}
}
