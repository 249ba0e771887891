/*
 * Serializes Java values into a growing in-memory byte buffer using an aligned binary layout: each
 * multi-byte primitive is first padded to a multiple of its own size, counted from the start of
 * this stream, and then written in the byte order chosen at construction. Strings, byte arrays and
 * other arrays are written as a 4-byte count followed by their contents, and objects implementing
 * the nested interface serialize themselves by calling back into these put methods. Each put
 * returns this stream, so calls can be chained, and the finished bytes are reached through size()
 * and storage(). Padding depends on everything written before it, so values must be put in exactly
 * the order the reading side takes them out.
 */
package quarato.tm6.mgc.oxp.stream;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;

import java.io.ByteArrayOutputStream;

public class OxpCdrOStream
    {
    /**
     * Implemented by types that serialize themselves; put(OXP_Writeable_Object) and its array
     * overload hand this stream to write(), which emits the object's fields through the put
     * methods so that their alignment and byte order apply.
     */
    public interface OXP_Writeable_Object
        {
        void write(OxpCdrOStream out)
            throws OxpSystemException;
        }

    /**
     * Only BYTE_ORDER_LITTLE_ENDIAN changes the output, because the put methods test for it alone,
     * so BIG_ENDIAN, NETWORK and any other value all produce most-significant-byte-first data.
     */
    public static final byte BYTE_ORDER_LITTLE_ENDIAN = 0;
    public static final byte BYTE_ORDER_BIG_ENDIAN    = 1;
    public static final byte BYTE_ORDER_NETWORK       = 2;

    /**
     * Fixed at construction and never reassigned, so one stream never mixes byte orders.
     */
    private byte byte_order_;
    /**
     * Holds every byte written so far, padding included; its size is also the offset that align()
     * pads against.
     */
    private ByteArrayOutputStream storage_ = new ByteArrayOutputStream();
    /**
     * Scratch space sized for the widest primitive, a long; each put assembles its bytes here
     * before copying them into storage_, and align() copies its padding from the front of it.
     */
    private byte[] buffer_ = new byte[8];

    // Java by default uses BYTE_ORDER_NETWORK
    public OxpCdrOStream() { byte_order_ = BYTE_ORDER_NETWORK; }

    /**
     * Accepts any byte; every value other than BYTE_ORDER_LITTLE_ENDIAN is written big-endian.
     */
    public OxpCdrOStream(byte byte_order) { byte_order_ = byte_order; }

    public byte byte_order() { return byte_order_; }

    /**
     * Writes one byte, 1 for true and 0 for false, with no padding; an OutOfMemoryError raised
     * while the buffer grows is turned into an OxpSystemException with the resource and
     * out-of-memory codes, as several writing methods below also do.
     */
    public OxpCdrOStream put(final boolean value)
        throws OxpSystemException
        {
        try
            {
            buffer_[0] = (byte)(value ? 1 : 0);

            storage_.write(buffer_, 0, 1);

            return this;
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    public OxpCdrOStream put(final byte value)
        throws OxpSystemException
        {
        try
            {
            buffer_[0] = value;

            storage_.write(buffer_, 0, 1);

            return this;
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    public OxpCdrOStream put(final short value)
        throws OxpSystemException
        {
        try
            {
            // Pads to an even offset first; for example, after 3 bytes one padding byte is added
            // so that the short starts at offset 4.
            align(2);

        // Example: 0x1234 becomes 34 12 in little-endian order and 12 34 otherwise.
        if (byte_order_ == BYTE_ORDER_LITTLE_ENDIAN) {
            buffer_[0] = (byte) (value >>> 0);
            buffer_[1] = (byte) (value >>> 8);
        } else {
            buffer_[1] = (byte) (value >>> 0);
            buffer_[0] = (byte) (value >>> 8);
        }

            storage_.write(buffer_, 0, 2);

            return this;
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    public OxpCdrOStream put(final int value)
        throws OxpSystemException
        {
        try
            {
            // Pads to a multiple of 4; after 6 bytes, 6 % 4 is 2, so 2 padding bytes are added and
            // the int occupies offsets 8 to 11.
            align(4);

        if (byte_order_ == BYTE_ORDER_LITTLE_ENDIAN) {
            buffer_[0] = (byte) (value >>>  0);
            buffer_[1] = (byte) (value >>>  8);
            buffer_[2] = (byte) (value >>> 16);
            buffer_[3] = (byte) (value >>> 24);
        } else {
            // Big-endian: 0x01020304 is written as 01 02 03 04.
            buffer_[3] = (byte) (value >>>  0);
            buffer_[2] = (byte) (value >>>  8);
            buffer_[1] = (byte) (value >>> 16);
            buffer_[0] = (byte) (value >>> 24);
        }

            storage_.write(buffer_, 0, 4);

            return this;
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    public OxpCdrOStream put(final long value)
        throws OxpSystemException
        {
        try
            {
            // Pads to a multiple of 8; after 12 bytes, 4 padding bytes come first so that the long
            // starts at offset 16.
            align(8);

        if (byte_order_ == BYTE_ORDER_LITTLE_ENDIAN) {
            buffer_[0] = (byte) (value >>>  0);
            buffer_[1] = (byte) (value >>>  8);
            buffer_[2] = (byte) (value >>> 16);
            buffer_[3] = (byte) (value >>> 24);
            buffer_[4] = (byte) (value >>> 32);
            buffer_[5] = (byte) (value >>> 40);
            buffer_[6] = (byte) (value >>> 48);
            buffer_[7] = (byte) (value >>> 56);
        } else {
            buffer_[7] = (byte) (value >>>  0);
            buffer_[6] = (byte) (value >>>  8);
            buffer_[5] = (byte) (value >>> 16);
            buffer_[4] = (byte) (value >>> 24);
            buffer_[3] = (byte) (value >>> 32);
            buffer_[2] = (byte) (value >>> 40);
            buffer_[1] = (byte) (value >>> 48);
            buffer_[0] = (byte) (value >>> 56);
        }

            storage_.write(buffer_, 0, 8);

            return this;
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    public OxpCdrOStream put(final float value)
        throws OxpSystemException
        {
        // Writes the IEEE 754 bit pattern as an int, so the value gets 4-byte alignment and the
        // stream's byte order; 1.0f goes out as 0x3F800000.
        return put(Float.floatToIntBits(value));
        }

    public OxpCdrOStream put(final double value)
        throws OxpSystemException
        {
        // Writes the 64-bit pattern through put(long), so a double is 8-byte aligned.
        return put(Double.doubleToLongBits(value));
        }

    public OxpCdrOStream put(final String value)
        throws OxpSystemException
        {
        try
            {
            // Null and empty strings both become a bare count of 0 with no terminator byte, so a
            // reader cannot tell them apart.
            if ((value == null) || (value.length() == 0))
                {
                return put(0);
                }

            int strlen = value.length();
            int utflen = 0;
            char[] charr = new char[strlen];
            byte[] bytearr = null;
            int count = 0;
            int i, c;

            value.getChars(0, strlen, charr, 0);

            // The first pass only sizes the output: chars 1 to 0x7F take one byte, chars above
            // 0x7FF take three, and the rest, including char 0, take two. A Java char is a UTF-16
            // unit, so a supplementary character arrives as two surrogates and is encoded as two
            // 3-byte groups.
            for (i = 0; i < strlen; i++)
                {
                c = charr[i];
                if ((c >= 0x0001) && (c <= 0x007F))
                    {
                    utflen++;
                    }
                else if (c > 0x07FF)
                    {
                    utflen += 3;
                    }
                else
                    {
                    utflen += 2;
                    }
                }

            // The extra byte holds the trailing zero terminator.
            bytearr = new byte[utflen + 1];

            for (i = 0; i < strlen; i++)
                {
                c = charr[i];
                // Example: 'A' gives 41, 'é' (0xE9) gives C3 A9, and '€' (0x20AC) gives E2 82 AC.
                if ((c >= 0x0001) && (c <= 0x007F))
                    {
                    bytearr[count++] = (byte)c;
                    }
                else if (c > 0x07FF)
                    {
                    bytearr[count++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                    bytearr[count++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                    bytearr[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
                    }
                else
                    {
                    // Char 0 lands here as C0 80, so no zero byte appears inside the encoded text
                    // and the terminator is the only zero.
                    bytearr[count++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
                    bytearr[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
                    }
                }

            bytearr[count] = (byte)0;

            // put(byte[]) writes the length, which counts the terminator, and then the bytes; "Aé"
            // goes out as the count 4 followed by 41 C3 A9 00.
            return put(bytearr);
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    /**
     * Writes the string in the platform default charset, because getBytes() is called with no
     * argument, using the same layout as put(String): a count that includes the terminator, the
     * raw bytes, and then a zero byte.
     */
    public OxpCdrOStream putLocal8Bit(final String value)
        throws OxpSystemException
        {
        try
            {
            if ((value == null) || (value.length() == 0))
                {
                return put(0);
                }

            byte[] local8bit = value.getBytes();
            if (local8bit.length == 0)
                {
                return put(0);
                }
            // The count is written first and is 4-byte aligned; the bytes and the terminator
            // follow with no alignment.
            put(local8bit.length + 1);

            storage_.write(local8bit, 0, local8bit.length);

            return put((byte)0);
            }
        catch (OutOfMemoryError ex)
            {
            throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_RESOURCE, OxpProtocolExceptionInfo.SYSTEM_RESOURCE_MINOR_OUT_OF_MEMORY);
            }
        }

    /**
     * Delegates entirely to the object, so a null value throws NullPointerException.
     */
    public OxpCdrOStream put(final OXP_Writeable_Object value)
        throws OxpSystemException
        {
        value.write(this);

        return this;
        }

    /**
     * The boxed overloads unbox and reuse the primitive writers, so a null wrapper throws
     * NullPointerException.
     */
    public OxpCdrOStream put(final Boolean value)
        throws OxpSystemException
        {
        return put(value.booleanValue());
        }

    public OxpCdrOStream put(final Byte value)
        throws OxpSystemException
        {
        return put(value.byteValue());
        }

    public OxpCdrOStream put(final Short value)
        throws OxpSystemException
        {
        return put(value.shortValue());
        }

    public OxpCdrOStream put(final Integer value)
        throws OxpSystemException
        {
        return put(value.intValue());
        }

    public OxpCdrOStream put(final Long value)
        throws OxpSystemException
        {
        return put(value.longValue());
        }

    public OxpCdrOStream put(final Float value)
        throws OxpSystemException
        {
        return put(value.floatValue());
        }

    public OxpCdrOStream put(final Double value)
        throws OxpSystemException
        {
        return put(value.doubleValue());
        }

    public OxpCdrOStream put(final boolean[] values)
        throws OxpSystemException
        {
        // Each array overload writes its length as an aligned int and then each element through
        // its own put, so elements are padded one by one; an empty array is just the count 0.
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final byte[] values)
        throws OxpSystemException
        {
        // Bytes are copied raw after the count, with no per-element call and no padding.
        put(values.length);

        if (values.length != 0)
            {
            storage_.write(values, 0, values.length);
            }

        return this;
        }

    public OxpCdrOStream put(final short[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final int[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final long[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final float[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final double[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Boolean[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Byte[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Short[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Integer[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Long[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Float[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    public OxpCdrOStream put(final Double[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    /**
     * Each element writes itself through put(OXP_Writeable_Object).
     */
    public OxpCdrOStream put(final OXP_Writeable_Object[] values)
        throws OxpSystemException
        {
        put(values.length);

        for (int i = 0; i < values.length; i++)
            {
            put(values[i]);
            }

        return this;
        }

    /**
     * Counts padding bytes too, since they are stored in storage_.
     */
    public int size() { return storage_.size(); }

    /**
     * Returns the live buffer, not a copy; writing to it directly shifts the offsets that later
     * put calls align against.
     */
    public ByteArrayOutputStream storage() { return storage_; }

    /**
     * Pads storage_ so that its size becomes a multiple of boundary. With size 5 and boundary 4,
     * skip_bytes is 3 and the size becomes 8; with size 8, skip_bytes equals boundary and nothing
     * is written. The padding is copied from the front of buffer_, so boundary must not exceed its
     * length of 8.
     */
    private void align(final int boundary)
        {
        int skip_bytes = boundary - (storage_.size() % boundary);
        if (skip_bytes != boundary)
            {
            storage_.write(buffer_, 0, skip_bytes);
            }
        }
    }
