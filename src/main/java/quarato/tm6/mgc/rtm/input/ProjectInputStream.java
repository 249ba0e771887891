package quarato.tm6.mgc.rtm.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the project file and its screen resources. The file is written on Windows, so every
 * multi-byte value is little-endian: a short 0x1785 is stored as the bytes 85 17, and a colour
 * int is a COLORREF 0x00BBGGRR that the components pass through RGB.bgr2rgb.
 * <p>
 * The boolean of the constructor tells whether the stream is read through an internal buffer.
 * The project file comes from the file system and is buffered; a screen resource already held
 * in memory is read straight from its ByteArrayInputStream.
 * <p>
 * Strings are stored as an int length followed by that many characters:
 * <ul>
 * <li>readString8bit: the length counts bytes, one byte a character;</li>
 * <li>readStringUCS2: the length counts characters, two bytes each (little-endian).</li>
 * </ul>
 * A zero character ends the string early; the rest of the stored length is skipped. A length of 0
 * or below gives an empty string.
 * <p>
 * The position counts the bytes taken from the start of the stream; setPosition moves forward to
 * an offset from that start.
 */
public class ProjectInputStream extends InputStream
{
	private static final int BUFFER_SIZE = 4096;

	private InputStream in_;
	private byte[]      buffer_;
	private int         buffer_pos_ = 0;
	private int         buffer_len_ = 0;
	private int         position_ = 0;

	public ProjectInputStream(InputStream in)
	{
		this(in, true);
	}

	public ProjectInputStream(InputStream in, boolean buffered)
	{
		in_ = in;
		if (buffered)
			buffer_ = new byte[BUFFER_SIZE];
	}

	/**
	 * Skips forward to the given offset from the start of the stream.
	 */
	public void setPosition(int position) throws IOException
	{
		if (position < position_)
			throw new IOException("Cannot move back in project stream");
		skipBytes(position - position_);
	}

	public int read() throws IOException
	{
		int b;
		if (buffer_ == null)
			b = in_.read();
		else
		{
			if (buffer_pos_ == buffer_len_ && !fill())
				return -1;
			b = buffer_[buffer_pos_++] & 0xFF;
		}
		if (b >= 0)
			++position_;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n;
		if (len == 0)
			return 0;
		if (buffer_ == null)
			n = in_.read(b, off, len);
		else
		{
			if (buffer_pos_ == buffer_len_ && !fill())
				return -1;
			n = Math.min(len, buffer_len_ - buffer_pos_);
			System.arraycopy(buffer_, buffer_pos_, b, off, n);
			buffer_pos_ += n;
		}
		if (n > 0)
			position_ += n;
		return n;
	}

	/**
	 * Skips n bytes, fewer only where the stream ends first.
	 */
	public long skip(long n) throws IOException
	{
		long left = n;
		while (left > 0)
		{
			long skipped;
			if (buffer_ != null && buffer_pos_ < buffer_len_)
			{
				skipped = Math.min(left, buffer_len_ - buffer_pos_);
				buffer_pos_ += (int) skipped;
			}
			else if ((skipped = in_.skip(left)) <= 0)
			{
				// skip may return 0 before the end, so one byte is read to tell the two apart
				if (read() < 0)
					break;
				--left;
				continue;
			}
			position_ += (int) skipped;
			left -= skipped;
		}
		return n - left;
	}

	/**
	 * Fills b, or throws EOFException.
	 */
	public void readFully(byte[] b) throws IOException
	{
		int off = 0, n;
		while (off < b.length)
		{
			if ((n = read(b, off, b.length - off)) < 0)
				throw new EOFException();
			off += n;
		}
	}

	/**
	 * Skips n bytes, or throws EOFException if the stream ends first.
	 */
	public int skipBytes(int n) throws IOException
	{
		if (n > 0 && skip(n) != n)
			throw new EOFException();
		return n;
	}

	public byte readByte() throws IOException
	{
		int b = read();
		if (b < 0)
			throw new EOFException();
		return (byte) b;
	}

	public int readUnsignedByte() throws IOException
	{
		return readByte() & 0xFF;
	}

	public short readShort() throws IOException
	{
		int lo = readUnsignedByte();
		return (short) ((readUnsignedByte() << 8) | lo);
	}

	public int readUnsignedShort() throws IOException
	{
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException
	{
		return (char) readShort();
	}

	public int readInt() throws IOException
	{
		int lo = readUnsignedShort();
		return (readUnsignedShort() << 16) | lo;
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * An int byte count, then one byte a character.
	 */
	public String readString8bit() throws IOException
	{
		int len = readInt();
		if (len <= 0)
			return "";
		byte[] buf = new byte[len];
		readFully(buf);
		int real_len = 0;
		while (real_len < len && buf[real_len] != 0)
			++real_len;
		return new String(buf, 0, real_len);
	}

	/**
	 * An int character count, then two bytes a character.
	 */
	public String readStringUCS2() throws IOException
	{
		int len = readInt();
		if (len <= 0)
			return "";
		char[] buf = new char[len];
		int real_len = 0;
		while (len-- != 0 && (buf[real_len] = readChar()) != 0)
			++real_len;
		// The loop leaves len at -1 when every character was read.
		if (len > 0)
			skipBytes(len * 2);
		return new String(buf, 0, real_len);
	}

	private boolean fill() throws IOException
	{
		int n = in_.read(buffer_, 0, buffer_.length);
		if (n <= 0)
			return false;
		buffer_pos_ = 0;
		buffer_len_ = n;
		return true;
	}
}
