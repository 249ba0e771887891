/*
 * Tracks position, limit, mark and capacity over a fixed byte array, following the java.nio buffer
 * rules, and offers no read or write methods of its own. Callers move through the data by changing
 * position and limit.
 */
package quarato.tm6.mgc.util;

public class ByteBuffer
{	
// ------------------------------------------------------------- MEMBERS

	private byte[]      buffer_;
	/**
	 * Kept so that mark_ <= position_ <= limit_ <= capacity_, with mark_ -1 meaning no mark is
	 * set.
	 */
	private int         capacity_;
	private int         limit_;
	private int         mark_ = -1;
	private int         position_ = 0;
	
// ------------------------------------------------------------- CONSTRUCTION

	private ByteBuffer() {}
	
	/**
	 * A capacity of zero or less is rejected.
	 */
	public static final ByteBuffer allocate(int capacity)
	{
		if(capacity <= 0) 
			throw new IllegalArgumentException();
		
		final ByteBuffer buffer = new ByteBuffer();
		buffer.buffer_ = new byte[capacity];
		buffer.capacity_ = capacity;
		buffer.limit_ = capacity;
		
		return buffer;
	}
	
// ------------------------------------------------------------- INTERFACE ACCESS

	public byte[] array()
	{
		// Returns the backing array itself, so writes through it change this buffer.
		return buffer_;
	}
	
	public final int capacity()
	{
		return capacity_;
	}
	
	public final int position()
	{
		return position_;
	}
	
	public final ByteBuffer position(int newPosition_)
	{
		if((newPosition_ < 0) || (newPosition_ > limit_))
			throw new IllegalArgumentException();
		
		position_ = newPosition_;
		// A mark past the new position is no longer valid and is cleared.
		if(mark_ > position_) 
			mark_ = -1;
	
		return this;
	}   
	
	public final int limit()
	{
		return limit_;
	}
	
	public final ByteBuffer limit(int newLimit_)
	{
		if((newLimit_ < 0) || (newLimit_ > capacity_))
			throw new IllegalArgumentException();
	
		limit_ = newLimit_;
		// Lowering the limit pulls the position back to it.
		if(position_ > limit_) 
			position_ = limit_;
		if(mark_ > limit_) 
			mark_ = -1;
		
		return this;
	}
	
	public final ByteBuffer mark()
	{
		mark_ = position_;
		return this;
	}
	
	public final ByteBuffer reset()
	{
		// Fails if mark was never called or the mark was cleared since.
		if(mark_ < 0) 
			throw new IllegalStateException();
		
		position_ = mark_;
		return this;
	}
	
	public final ByteBuffer clear()
	{
		limit_ = capacity_;
		position_ = 0;
		mark_ = -1;
		
		return this;
	}
	
	public final ByteBuffer flip()
	{
		// Switches from filling to reading: the filled part becomes the readable range.
		limit_ = position_;
		position_ = 0;
		mark_ = -1;
		
		return this;
	}
	
	public final ByteBuffer rewind()
	{
		position_ = 0;
		mark_ = -1;	
		
		return this;
	}
	
	public final ByteBuffer compact()
	{
		// Moves the unread bytes to the front. With capacity 8, position 3 and limit 7, it copies
		// 4 bytes to index 0, then sets position 4 and limit 8.
		System.arraycopy(buffer_, position_, buffer_, 0, remaining());
		
		position_ = remaining();
		limit_ = capacity();
		mark_ = -1;
		
		return this;
	}
	
	public final int remaining()
	{
		return limit_ - position_;
	}
	
	public final boolean hasRemaining()
	{
		if(limit_ > position_) 
			return true;
		else    
			return false;
	}
	
}
