/*
 * Decodes an aligned binary encoding into Java primitives, strings, arrays and caller-defined
 * objects, reading sequentially from an in-memory byte stream. Before each fixed-size read, align
 * pads the position to that value's size, which relies on offset_ counting every consumed byte;
 * the bytes are then assembled in the order fixed at construction. Lengths and counts are read as
 * aligned ints and checked against the remaining bytes before allocation. A short read, a bad
 * length or a malformed UTF-8 sequence becomes a marshaling OxpSystemException, and objects
 * implementing OXP_Readable_Object read through the same instance and so share its position.
 */
package quarato.tm6.mgc.oxp.stream;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;

import java.io.ByteArrayInputStream;

public class OxpCdrIStream 
{
    /**
     * Only FLAG_BYTE_ORDER_LITTLE_ENDIAN changes decoding. Any other value, including
     * FLAG_BYTE_ORDER_NETWORK, is read most significant byte first.
     */
    public static final byte FLAG_BYTE_ORDER_LITTLE_ENDIAN = 0;
    public static final byte FLAG_BYTE_ORDER_BIG_ENDIAN    = 1;
    public static final byte FLAG_BYTE_ORDER_NETWORK       = 2;

    /**
     * Lets a composite type decode its own fields through get(OXP_Readable_Object). Its reads then
     * move this stream's position and keep its alignment.
     */
    public interface OXP_Readable_Object
    {
        void read( OxpCdrIStream p_istream )
                                        throws OxpSystemException;
    }

    /**
     * Counts the bytes consumed so far, including alignment padding, and align depends on it, so
     * every read must advance it. With the range constructor it is 0 at data[off], so alignment is
     * relative to off, not to the array start.
     */
    private int				offset_ = 0;
    private byte			byte_order_;
    private ByteArrayInputStream	storage_;
    /**
     * Scratch space reused by every fixed-size read. Eight bytes fits the widest primitive, a
     * long.
     */
    private byte[]		buffer_ = new byte[8];


    public OxpCdrIStream( byte byte_order, byte[] data )
    {
        byte_order_ = byte_order;
        storage_ = new ByteArrayInputStream(data);
    }

    public OxpCdrIStream( byte byte_order, byte[] data, int off, int len)
    {
        byte_order_ = byte_order;
        storage_ = new ByteArrayInputStream(data, off, len);
    }

    public byte byte_order()
    {
        return byte_order_;
    }

    public boolean getBoolean()
                          throws OxpSystemException
    {
        // Any nonzero byte counts as true, not just 1.
        return (getByte() != 0);
    }

    public byte getByte()
                     throws OxpSystemException
    {
        // At the end of the data read returns -1, which becomes a marshaling error rather than
        // being taken as a byte of value -1.
        int c = storage_.read();
        if (c < 0)
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
        }
        else
        {
            offset_ ++;
            return (byte)c;
        }
    }

    public short getShort()
                      throws OxpSystemException
    {
        // If one byte has been read, offset_ is 1, so align(2) skips one pad byte first.
        // Little-endian bytes 0x34 0x12 then give 0x1234, and any other order gives 0x3412.
        align(2);
        // A return of -1 or of fewer than two bytes means the buffer ended in the middle of the
        // value.
        if (storage_.read(buffer_, 0, 2) != 2)
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
        }
        else
        {
            offset_ += 2;
            if (byte_order_ == FLAG_BYTE_ORDER_LITTLE_ENDIAN)
            {
                return (short)(((buffer_[1] & 0xFF) << 8) + ((buffer_[0] & 0xFF) << 0));
            }
            else
            {
                return (short)(((buffer_[0] & 0xFF) << 8) + ((buffer_[1] & 0xFF) << 0));
            }
        }
    }

    public int getInt()
                  throws OxpSystemException
    {
        align(4);
        if (storage_.read(buffer_, 0, 4) != 4)
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
        }
        else
        {
            offset_ += 4;
            if (byte_order_ == FLAG_BYTE_ORDER_LITTLE_ENDIAN)
            {
                return (((buffer_[3] & 0xFF) << 24) +
                        ((buffer_[2] & 0xFF) << 16) +
                        ((buffer_[1] & 0xFF) <<  8) +
                        ((buffer_[0] & 0xFF) <<  0));
            }
            else
            {
                // Example: bytes 00 00 01 02 give 258 here, while the same bytes read
                // little-endian give 0x02010000.
                return (((buffer_[0] & 0xFF) << 24) +
                        ((buffer_[1] & 0xFF) << 16) +
                        ((buffer_[2] & 0xFF) << 8 ) +
                        ((buffer_[3] & 0xFF) << 0 ));
            }
        }
    }

    public long getLong()
                  throws OxpSystemException
    {
        align(8);
        if (storage_.read(buffer_, 0, 8) != 8)
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
        }
        else
        {
            offset_ += 8;
            if (byte_order_ == FLAG_BYTE_ORDER_LITTLE_ENDIAN)
            {
                // Masking with 0xFFL widens each byte to long before the shift. An int shift by 32
                // or more would wrap its shift count.
                return (((buffer_[7] & 0xFFL) << 56) +
                        ((buffer_[6] & 0xFFL) << 48) +
                        ((buffer_[5] & 0xFFL) << 40) +
                        ((buffer_[4] & 0xFFL) << 32) +
                        ((buffer_[3] & 0xFFL) << 24) +
                        ((buffer_[2] & 0xFFL) << 16) +
                        ((buffer_[1] & 0xFFL) <<  8) +
                        ((buffer_[0] & 0xFFL) <<  0));
            }
            else
            {
                return (((buffer_[0] & 0xFFL) << 56) +
                        ((buffer_[1] & 0xFFL) << 48) +
                        ((buffer_[2] & 0xFFL) << 40) +
                        ((buffer_[3] & 0xFFL) << 32) +
                        ((buffer_[4] & 0xFFL) << 24) +
                        ((buffer_[5] & 0xFFL) << 16) +
                        ((buffer_[6] & 0xFFL) << 8 ) +
                        ((buffer_[7] & 0xFFL) << 0 ));
            }
        }

    }

    public float getFloat()
                   throws OxpSystemException
    {
        // Reinterprets the raw IEEE 754 bits, so a float uses the same 4-byte alignment and byte
        // order as an int. getDouble does the same with a long.
        return Float.intBitsToFloat(getInt());
    }

    public double getDouble()
                     throws OxpSystemException
    {
        return Double.longBitsToDouble(getLong());
    }

    public String getString()
                     throws OxpSystemException
    {
        try
        {
            // The length counts a trailing terminator byte. Both 0 and 1 give an empty string, but
            // 1 still consumes that terminator.
            int		utflen = getInt();

            if (utflen < 0)
            {
                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
            }
            else if (utflen == 0)
            {
                return new String();
            }
            else if (utflen == 1)
            {
                getByte();
                return new String();
            }
            else
            {
                // Rejects a length larger than the bytes left before allocating anything. A
                // corrupt length therefore fails as a marshaling error.
                checkSize(utflen, 1);
                utflen --;	// removes the last NULL character
                StringBuffer	str = new StringBuffer(utflen);
                byte[]			bytearr = new byte[utflen];
                int				c, count = 0;
                int				char2, char3;

                // Reads the character bytes and then one more byte for the terminator, whose value
                // is not checked. Both reads must succeed.
                if (storage_.read(bytearr, 0, bytearr.length) != bytearr.length)
                {
                    throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                }
                else if (storage_.read() < 0)
                {
                    throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                }
                // String bytes are not aligned, so offset_ simply advances by the full length
                // including the terminator.
                offset_ += utflen + 1;

                while (count < utflen)
                {
                    c = bytearr[count] & 0xff;
                    // The high nibble gives the sequence length: 0 to 7 means one byte, 12 and 13
                    // mean two, and 14 means three. A continuation byte in lead position (8 to 11)
                    // or a nibble of 15 reaches default and fails.
                    switch (c >> 4)
                    {
                        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                            // 0xxxxxxx
                            count ++;
                            str.append((char)c);
                            break;

                        case 12: case 13:
                            // 110x xxxx   10xx xxxx
                            count += 2;
                            // count has already moved past the whole sequence, so this catches a
                            // sequence cut off by the end of the bytes.
                            if (count > utflen)
                            {
                                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                            }

                            char2 = bytearr[count - 1];
                            if ((char2 & 0xC0) != 0x80)
                            {
                                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                            }
                            // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                            str.append((char)(((c & 0x1F) << 6) | ((char2 & 0x3F) << 0)));
                            break;

                        case 14:
                            // 1110 xxxx  10xx xxxx  10xx xxxx
                            count += 3;
                            if (count > utflen)
                            {
                                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                            }

                            char2 = bytearr[count - 2];
                            char3 = bytearr[count - 1];
                            if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                            {
                                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                            }

                            // Three-byte sequences carry 16 bits at most, so each one yields
                            // exactly one char.
                            str.append((char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                            break;

                        default:
                            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                    }
                }

                return new String(str);
            }
        }
        catch (OutOfMemoryError oome)
        {
            // An allocation failure for a very long string is reported as a resource exception
            // instead of letting the Error propagate.
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
        }
    }

    public String getLocal8BitString()
                              throws OxpSystemException
    {
        try
        {
            int				slen = getInt();

            if (slen < 0)
            {
                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
            }
            else if (slen == 0)
            {
                return new String();
            }
            else if (slen == 1)
            {
                getByte();
                return new String();
            }
            else
            {
                checkSize(slen, 1);
                byte[]			bytearr = new byte[slen];

                // Reads all slen bytes, terminator included, in one call, and offset_ moves by the
                // same amount.
                if (storage_.read(bytearr, 0, bytearr.length) != slen)
                {
                    throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
                }
                offset_ += slen;
    
                // Drops the terminator and decodes the rest with the platform default charset, so
                // non-ASCII results depend on the JVM's default.
                return new String(bytearr, 0, slen - 1);
            }
        }
        catch (OutOfMemoryError oome)
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
        }
    }

    public boolean[] getBooleanArray()
                                 throws OxpSystemException
    {
        // The count is an aligned int. checkSize rejects a negative count or one beyond the
        // remaining bytes, and a count of zero returns an empty array.
        int					array_size = getInt();
        checkSize(array_size, 1);
        boolean[]			array = new boolean[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getBoolean();
        }

        return array;
    }

    public byte[] getByteArray()
                           throws OxpSystemException
    {
        int					array_size = getInt();
        checkSize(array_size, 1);
        byte[]				array = new byte[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getByte();
        }

        return array;
    }

    public short[] getShortArray()
                             throws OxpSystemException
    {
        int					array_size = getInt();
        // The bound divides the available bytes by the element size and ignores pad bytes. A count
        // that passes can still fail inside getShort when padding uses up the rest.
        checkSize(array_size, 2);
        short[]				array = new short[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getShort();
        }

        return array;
    }

    public int[] getIntArray()
                       throws OxpSystemException
    {
        int					array_size = getInt();
        checkSize(array_size, 4);
        int[]				array = new int[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getInt();
        }

        return array;
    }

    public long[] getLongArray()
                        throws OxpSystemException
    {
        int					array_size = getInt();
        checkSize(array_size, 8);
        long[]				array = new long[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getLong();
        }

        return array;
    }

    public float[] getFloatArray()
                          throws OxpSystemException
    {
        int					array_size = getInt();
        checkSize(array_size, 4);
        float[]				array = new float[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getFloat();
        }

        return array;
    }

    public double[] getDoubleArray()
                            throws OxpSystemException
    {
        int					array_size = getInt();
        checkSize(array_size, 8);
        double[]				array = new double[array_size];

        for (int i = 0; i < array_size; i ++)
        {
            array[i] = getDouble();
        }

        return array;
    }

    public OxpCdrIStream get(Boolean v)
                         throws OxpSystemException
    {
        v = new Boolean(getBoolean());
        return this;
    }

    public OxpCdrIStream get(Byte v)
                         throws OxpSystemException
    {
        v = new Byte(getByte());
        return this;
    }

    public OxpCdrIStream get(Short v)
                         throws OxpSystemException
    {
        v = new Short(getShort());
        return this;
    }

    public OxpCdrIStream get(Integer v)
                         throws OxpSystemException
    {
        v = new Integer(getInt());
        return this;
    }

    public OxpCdrIStream get(Long v)
                         throws OxpSystemException
    {
        v = new Long(getLong());
        return this;
    }

    public OxpCdrIStream get(Float v)
                         throws OxpSystemException
    {
        v = new Float(getFloat());
        return this;
    }

    public OxpCdrIStream get(Double v)
                         throws OxpSystemException
    {
        v = new Double(getDouble());
        return this;
    }

    public OxpCdrIStream get(String v)
                         throws OxpSystemException
    {
        v = getString();
        return this;
    }

    public OxpCdrIStream get(OXP_Readable_Object v)
                         throws OxpSystemException
    {
        // The object reads its fields through this same stream. Returning this lets calls chain.
        v.read(this);
        return this;
    }

    private void checkSize( int size, int element_size )
                throws OxpSystemException
    {
        // Dividing available() instead of multiplying size avoids int overflow. Example: with 10
        // bytes left and element_size 4 the limit is 2, so a size of 3 fails.
        if ((size < 0) || (size > storage_.available() / element_size))
        {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
        }
    }

    private void align( int boundary )
                throws OxpSystemException
    {
        // When offset_ is already a multiple of boundary this equals boundary and nothing is
        // skipped. Example: offset_ 5 with boundary 4 gives 3, moving offset_ to 8, while offset_
        // 8 with boundary 8 gives 8 and no skip.
        int skip_bytes = boundary - (offset_ % boundary);

        if (skip_bytes != boundary)
        {
            // Near the end, skip returns fewer bytes than asked, which means the padding itself is
            // missing.
            if (storage_.skip(skip_bytes) != skip_bytes)
            {
                throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
            }
            else
            {
                offset_ += skip_bytes;
            }
        }
    }
}
