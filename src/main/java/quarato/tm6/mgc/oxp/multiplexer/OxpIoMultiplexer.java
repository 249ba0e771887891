/*
 * Dispatches incoming protocol packets to registered proxies on a pool of worker threads, and
 * sends replies back through a transport that subclasses supply. A transport reader hands each
 * complete packet to multiplexPacket, which queues it. A worker in run() dequeues it, decodes its
 * request or reply header and calls multiplexRequest or multiplexReply, which find the target
 * proxy by object key in proxy_table_. A timer task adds one worker when jobs outnumber workers
 * and sends an idle spare worker away with a killer entry. lock_ guards the close flag, the
 * counters and proxy lookups, and close() waits until every worker has left run().
 */
package quarato.tm6.mgc.oxp.multiplexer;

import quarato.tm6.mgc.oxp.exception.OxpException;
import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolMessageHeader;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolReplyHeader;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolRequestHeader;
import quarato.tm6.mgc.oxp.proxy.OxpProxy;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;
import quarato.tm6.mgc.util.event.EventManual;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class OxpIoMultiplexer implements Runnable {
	/**
	 * Period in milliseconds between load balancer runs, also used as the first delay; each run
	 * changes the pool by at most one thread.
	 */
	static final long LOAD_BALANCING_TIMEOUT = 1000;

	/**
	 * Timer task that resizes the worker pool. With 3 jobs and 1 worker, one tick starts a second
	 * worker and, if the jobs are still there, the next tick starts a third.
	 */
	protected class MultiplexerLoadBalancer extends TimerTask {
		protected MultiplexerLoadBalancer() {
		}
		
		public void run() {
			synchronized ( lock_ ) {
				if ( event_close_.isSignaled() == false ) {
					if ( active_jobs_ == 0 && active_processors_ > 1 ) {
						// No active jobs (I/O packets) while more than one multiplexer thread runs.
						// Queue a killer MIB so one of them can leave its loop.
						synchronized ( packet_queue_ ) {
							// A killer is only put into an empty queue, so it never waits behind
							// real packets and at most one is added per tick.
							if ( packet_queue_.isEmpty() ) {
								packet_queue_.addElement( new OXP_IO_Message_Info_Block( OXP_IO_Message_Info_Block.MIB_KILLER ) );
								packet_queue_.notify();
							}
						}
					} else if ( active_jobs_ > active_processors_ ) {
						// The number of active jobs (I/O packets) is greater than the number of 
						// multiplexer threads. Launch one extra multiplexer thread.
						new Thread( OxpIoMultiplexer.this ).start();
					}
				}
			}
		}
	}

	/**
	 * Queue entry: either a received packet with its decoded message header and a stream over its
	 * body, or a killer with no payload that tells a spare worker to exit.
	 */
	protected class OXP_IO_Message_Info_Block {
		public static final int MIB_PACKET = 0;
		public static final int MIB_KILLER = 1;

		public int	type_;
		public OxpProtocolMessageHeader	message_header_;
		public OxpCdrIStream	in_;
		
		OXP_IO_Message_Info_Block() {
			type_ = MIB_PACKET;
		}

		OXP_IO_Message_Info_Block( int type ) {
			type_ = type;
		}
	}
	
	/**
	 * Guards the close flag, both counters and proxy lookups; where packet_queue_ is also locked,
	 * it is always taken inside lock_.
	 */
	protected Object lock_ = new Object();
	protected Hashtable proxy_table_ = new Hashtable();
	protected Vector packet_queue_ = new Vector();
	protected EventManual event_close_ = new EventManual();
	/**
	 * Number of worker threads currently inside run(); close() spins until it drops to zero.
	 */
	protected volatile int active_processors_ = 0;
	/**
	 * Packets queued or being processed: raised in multiplexPacket and lowered after a worker
	 * finishes one; killer entries are not counted.
	 */
	protected volatile int active_jobs_ = 0;
	protected Timer timer_ = new Timer();
	protected MultiplexerLoadBalancer load_balancer_ =new MultiplexerLoadBalancer();
	
	protected OxpIoMultiplexer() {
		new Thread( this ).start();
		timer_.schedule( load_balancer_, LOAD_BALANCING_TIMEOUT, LOAD_BALANCING_TIMEOUT );
	}
	
	/**
	 * The close flag is set first, so multiplexPacket, registerProxy and the load balancer stop
	 * adding work before the proxies are disconnected and the workers drained.
	 */
	public void close() {
		synchronized ( lock_ ) {
			event_close_.signal();
		}
		
		if ( load_balancer_ != null ) {
			load_balancer_.cancel();
			load_balancer_ = null;
		}
		
		if ( timer_ != null ) {
			timer_.cancel();
			timer_ = null;
		}
		
		if ( proxy_table_ != null ) {			
			OxpProxy prx;
			// Disconnects every proxy still registered
			for ( Enumeration i = proxy_table_.elements(); i.hasMoreElements(); ) {
				prx = ( OxpProxy )i.nextElement();
				prx.forceDisconnectFromMultiplexer();
			}
			proxy_table_.clear();
			proxy_table_ = null;
		}
		
		if ( packet_queue_ != null ) {
			// Workers blocked in wait() leave only after being woken and seeing the close flag, so
			// this repeats notifyAll and yields until each has decremented active_processors_.
			while ( active_processors_ != 0 ) {
				synchronized( packet_queue_ ) {
					packet_queue_.notifyAll();
				}
				Thread.yield();
			}
			synchronized( packet_queue_ ) {
				packet_queue_.removeAllElements();
			}
			packet_queue_ = null;
		}
	}

	/**
	 * Returns the lowest unused non-negative key; with keys 0, 1 and 3 taken, the proxy goes under
	 * 2. Returns -1 after close, for a null proxy, or if the counter wraps round to -1 without
	 * finding a free key.
	 */
	public int registerProxy( OxpProxy prx ) {
		synchronized ( lock_ ) {
			if ( event_close_.isSignaled() == false && prx != null ) {
				synchronized ( proxy_table_ ) {
					for ( Integer key = new Integer( 0 ); key.intValue() != -1; key = new Integer( key.intValue() + 1 ) ) {
						if ( proxy_table_.containsKey( key ) == false ) {
							proxy_table_.put( key, prx );
							return key.intValue();
						}
					}
					return -1;
				}
			}
			return -1;
		}
	}

	/**
	 * Removing the last proxy shuts the whole multiplexer down. close() runs only after lock_ is
	 * released, because it waits for workers that need lock_ to decrement active_processors_.
	 */
	public void unregisterProxy( int key ) {
	boolean	force_close = false;

		synchronized ( lock_ ) {
			if ( event_close_.isSignaled() == false ) {
				proxy_table_.remove( new Integer( key ) );
				if ( proxy_table_.isEmpty() == true ) {
					force_close = true;
				}
			}
		}
		if ( force_close == true ) {
			close();
		}
	}

	protected void multiplexPacket( OXP_IO_Message_Info_Block mib ) {
		// We have to do this in order to prevent the chance that some receiver thread close
		// before this thread can put a message into the queue. This will lead to trouble
		// for all the threads that are still waiting for packets. By using this sync..., this
		// chain will break out immediately after the if statement.
		synchronized ( lock_ ) {
			if ( event_close_.isSignaled() == true ) {
				return;
			}
			// Adds this packet to the queue to be processed
			synchronized( packet_queue_ ) {
				// Counted here so the load balancer sees the backlog; notify wakes a single
				// waiting worker per packet.
				active_jobs_ += 1;
				packet_queue_.addElement( mib );
				packet_queue_.notify();
			}
		}
	}
	
	public void run() {
		synchronized( lock_ ) {
			active_processors_ += 1;
		}
		while ( event_close_.isSignaled() == false ) {
			OXP_IO_Message_Info_Block	mib = null;

			synchronized( packet_queue_ ) {
				/* Waits for something in the queue */
				if ( packet_queue_.isEmpty() ) {
					try {
						packet_queue_.wait();
					} catch ( InterruptedException ex ) {
					}
				}
				// Re-checked after waking: the wake may come from close()'s notifyAll, or another
				// worker may have taken the entry first; continue returns to the close test.
				if ( event_close_.isSignaled() == true || packet_queue_.isEmpty() == true ) {
					continue;
				}
				try {
					mib = ( OXP_IO_Message_Info_Block )packet_queue_.elementAt( 0 );
					packet_queue_.removeElementAt( 0 );
				} catch ( IndexOutOfBoundsException ex ) {
					mib = null;
				} catch ( UnsupportedOperationException ex ) {
					mib = null;
				}
			}
			
			if ( mib == null ) {
				// Nothing could be taken from the queue
				continue;
			}
			
			// A killer makes this worker exit unless it is the last one, in which case the killer
			// is just dropped; packets of a type other than request or reply are consumed and
			// still counted as finished.
			if ( mib.type_ != OXP_IO_Message_Info_Block.MIB_KILLER ) {
				try {
					if ( mib.message_header_.message_type_ == OxpProtocolMessageHeader.MSG_TYPE_REQUEST ) {
						OxpProtocolRequestHeader	request = new OxpProtocolRequestHeader();
						mib.in_.get( request );
						multiplexRequest( mib, request );
					} else if ( mib.message_header_.message_type_ == OxpProtocolMessageHeader.MSG_TYPE_REPLY ) {
						OxpProtocolReplyHeader	reply = new OxpProtocolReplyHeader();
						mib.in_.get( reply );
						multiplexReply( mib, reply );
					}
				} catch ( OxpException ex ) {
				} catch ( RuntimeException ex ) {
					// close() may have dropped the proxy table and the stream under this job; the
					// thread stays counted until it leaves the loop, so close() can end.
				}
				// Decremented for every packet, even when dispatch threw, so active_jobs_ stays in
				// step with multiplexPacket.
				synchronized( lock_ ) {
					active_jobs_ -= 1;
				}
			} else if ( active_processors_ > 1 ) {
				/* Only exit if we're not the last one */
				break;
			}
		}
		synchronized( lock_ ) {
			active_processors_ -= 1;
		}
	}

	/**
	 * Delivers a request to its proxy and, when FLAG_REPLY_EXPECTED is set, sends a reply made of
	 * a reply header followed by whatever the proxy wrote to out. An unknown key, or an
	 * OxpException from the proxy, turns into an exception reply instead.
	 */
	protected void multiplexRequest( OXP_IO_Message_Info_Block mib, OxpProtocolRequestHeader request_header ) {
		try {
			OxpProxy proxy = null;
			synchronized ( lock_ ) {
				proxy = ( OxpProxy )proxy_table_.get( new Integer( request_header.receiver_object_key_ ) );
			}
			if ( proxy == null ) {
				throw new OxpSystemException( OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_OBJECT_KEY,
						OxpProtocolExceptionInfo.EXCEPTION_OP_COMPLETE_NO );
			}
			OxpCdrOStream	msg_stream = null;
			OxpCdrOStream	out = new OxpCdrOStream();
			OxpProtocolMessageHeader	msg_header = null;
			OxpProtocolReplyHeader		reply_header = null;
			
			// Bit 0 of the request flags asks for a reply
			if ( ( request_header.flags_ & OxpProtocolRequestHeader.FLAG_REPLY_EXPECTED ) != 0 ) {
				// Reaching this point implies that the object key is valid
				msg_stream = new OxpCdrOStream();
				msg_header = new OxpProtocolMessageHeader();
				reply_header = new OxpProtocolReplyHeader();
				
				// The reply echoes the request id and swaps the sender and receiver keys, so the
				// peer can match it to its pending call.
				reply_header.request_id_ = request_header.request_id_;
				reply_header.sender_object_key_ = request_header.receiver_object_key_;
				reply_header.receiver_object_key_ = request_header.sender_object_key_;
				reply_header.reply_status_ = OxpProtocolReplyHeader.REPLY_STATUS_NO_EXCEPTION;
				
				// Written before processRequest, so the proxy's result data follows the reply
				// header in the same body.
				out.put( reply_header );

				msg_header.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_REPLY;
				msg_header.flags_ = OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK;
			}

			proxy.processRequest( request_header, mib.in_, out );

			if ( ( request_header.flags_ & OxpProtocolRequestHeader.FLAG_REPLY_EXPECTED ) != 0 ) {
				// The size covers the reply header plus the result, not the message header itself.
				msg_header.message_size_ = out.size();
				msg_stream.put( msg_header );
				// Holding lock_ across both writes keeps another worker's reply from landing
				// between this header and its body.
				synchronized ( lock_ ) {
					sendReply( msg_stream );
					sendReply( out );
				}
			}
		} catch ( OxpException ex ) {
			if ( ( request_header.flags_ & OxpProtocolRequestHeader.FLAG_REPLY_EXPECTED ) != 0 ) {				
				try {
					OxpCdrOStream msg_stream = new OxpCdrOStream();
					OxpCdrOStream reply_stream = new OxpCdrOStream();
					OxpProtocolMessageHeader	msg_header = new OxpProtocolMessageHeader();
					OxpProtocolReplyHeader		reply_header = new OxpProtocolReplyHeader();

					reply_header.request_id_ = request_header.request_id_;
					reply_header.sender_object_key_ = request_header.receiver_object_key_;
					reply_header.receiver_object_key_ = request_header.sender_object_key_;
					// The status tells the peer whether the exception info that follows is a
					// system or a user exception.
					reply_header.reply_status_ = ( ex.isSystemException() == true ) ? 
							OxpProtocolReplyHeader.REPLY_STATUS_SYSTEM_EXCEPTION : OxpProtocolReplyHeader.REPLY_STATUS_USER_EXCEPTION;
					reply_stream.put( reply_header ).put( ex.getExceptionInfo() );
					
					msg_header.message_type_ = OxpProtocolMessageHeader.MSG_TYPE_REPLY;
					msg_header.flags_ = OxpProtocolMessageHeader.FLAG_BYTE_ORDER_NETWORK;
					msg_header.message_size_ = reply_stream.size();
					msg_stream.put( msg_header );

					synchronized ( lock_ ) {
						sendReply( msg_stream );
						sendReply( reply_stream );
					}
				} catch ( OxpSystemException ex2 ) {
				}
			}
		}
	}

	/**
	 * Routes a reply by status to the proxy named by its receiver key; unknown keys and unknown
	 * statuses are dropped silently.
	 */
	protected void multiplexReply( OXP_IO_Message_Info_Block mib, OxpProtocolReplyHeader reply_header ) {
		OxpProxy proxy = null;
		synchronized ( lock_ ) {
			proxy = ( OxpProxy )proxy_table_.get( new Integer( reply_header.receiver_object_key_ ) );
		}
		if ( proxy != null ) {
			switch( reply_header.reply_status_ ) {
			case OxpProtocolReplyHeader.REPLY_STATUS_NO_EXCEPTION:
				proxy.processReply( reply_header, mib.in_ );
				break;
			case OxpProtocolReplyHeader.REPLY_STATUS_SYSTEM_EXCEPTION:
				proxy.processSystemException( reply_header, mib.in_ );
				break;
			case OxpProtocolReplyHeader.REPLY_STATUS_USER_EXCEPTION:
				proxy.processUserException( reply_header, mib.in_ );
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Send errors are swallowed here, so a failed reply is never reported to the caller.
	 */
	protected void sendReply( OxpCdrOStream out ) {
		try {
			sendPacket( out );
		} catch ( OxpSystemException ex ) {		
		}
	}

	protected void sendReply( OxpCdrOStream[] out ) {
		try {
			sendPacket( out );
		} catch ( OxpSystemException ex ) {		
		}
	}

	/**
	 * Transport hooks: each writes the given serialized stream or streams to the peer and throws
	 * OxpSystemException on failure.
	 */
	public abstract void sendPacket( OxpCdrOStream out ) throws OxpSystemException;
	public abstract void sendPacket( OxpCdrOStream [] out ) throws OxpSystemException;
}
