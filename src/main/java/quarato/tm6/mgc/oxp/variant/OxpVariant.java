/*
 * Holds one tagged value, a short type code plus a boxed Java object, and converts it on demand to
 * any primitive or to a string. The constructors and set methods assign only the signed codes,
 * while read() can also produce the unsigned codes; for these the getters widen the stored bits as
 * unsigned wherever the target type is wide enough. read() and write() give the value a wire form
 * of its code as a short followed by the payload in the matching stream type, so the getters'
 * switches and the two stream methods have to be kept in step whenever a code is added.
 */
package quarato.tm6.mgc.oxp.variant;

import quarato.tm6.mgc.oxp.exception.OxpSystemException;
import quarato.tm6.mgc.oxp.protocol.OxpProtocolExceptionInfo;
import quarato.tm6.mgc.oxp.stream.OxpCdrIStream;
import quarato.tm6.mgc.oxp.stream.OxpCdrOStream;

public class OxpVariant implements OxpCdrIStream.OXP_Readable_Object, OxpCdrOStream.OXP_Writeable_Object
    {
    public static final short VT_EMPTY   =   0;
    public static final short VT_BOOL    =  11;
    public static final short VT_I1      =  16; // VT_BYTE
    public static final short VT_UI1     =  17;
    public static final short VT_BYTE    =  VT_I1;
    public static final short VT_I2      =   2;
    public static final short VT_UI2     =  18;
    public static final short VT_SHORT   =   2;
    public static final short VT_I4      =   3;
    public static final short VT_UI4     =  19;
    public static final short VT_INT     =   3;
    public static final short VT_I8      =  20;
    public static final short VT_UI8     =  21;
    public static final short VT_LONG    =  20;
    public static final short VT_R4      =   4;
    public static final short VT_R8      =   5;
    public static final short VT_STRING  =   8;

    /**
     * Decides which boxed class value_ holds, and every getter casts value_ according to it, so
     * the two must be changed together.
     */
    private short vt_;
    /**
     * Null for VT_EMPTY; otherwise a Boolean, Byte, Short, Integer, Long, Float, Double or String
     * that matches vt_.
     */
    private Object value_;

    public OxpVariant()
        {
        vt_ = VT_EMPTY;
        value_ = null;
        }

    /**
     * Each constructor calls the matching set(), so the type code follows from the Java parameter
     * type: new OxpVariant(5) becomes VT_I4, and (byte)5 is needed to get VT_I1.
     */
    public OxpVariant(final boolean value) { set(value); }
    public OxpVariant(final byte value)    { set(value); }
    public OxpVariant(final short value)   { set(value); }
    public OxpVariant(final int value)     { set(value); }
    public OxpVariant(final long value)    { set(value); }
    public OxpVariant(final float value)   { set(value); }
    public OxpVariant(final double value)  { set(value); }
    public OxpVariant(final String value)  { set(value); }

    public short getType() { return vt_; }

    /**
     * Returns the stored box itself, whose class follows vt_.
     */
    public Object getValue() { return value_; }

    public void clear()
        {
        vt_ = VT_EMPTY;
        value_ = null;
        }

    public void set(final boolean value)
        {
        vt_    = VT_BOOL;
        value_ = new Boolean(value);
        }

    public void set(final byte value)
        {
        vt_    = VT_I1;
        value_ = new Byte(value);
        }

    public void set(final short value)
        {
        vt_    = VT_I2;
        value_ = new Short(value);
        }

    public void set(final int value)
        {
        vt_    = VT_I4;
        value_ = new Integer(value);
        }

    public void set(final long value)
        {
        vt_    = VT_I8;
        value_ = new Long(value);
        }

    public void set(final float value)
        {
        vt_    = VT_R4;
        value_ = new Float(value);
        }

    public void set(final double value)
        {
        vt_    = VT_R8;
        value_ = new Double(value);
        }

    /**
     * Copies the string; a null argument throws NullPointerException from the String constructor.
     */
    public void set(final String value)
        {
        vt_    = VT_STRING;
        value_ = new String(value);
        }

    /**
     * Numbers are true when nonzero, so NaN is true and -0.0 is false; a string is true only if it
     * equals "true" ignoring case, so "1" is false. Unknown codes fall through to false, just as
     * the other getters fall through to zero.
     */
    public boolean getBoolean()
        {
              switch (vt_)
            {
            case VT_EMPTY: return false;
            case VT_BOOL:  return  ((Boolean)value_).booleanValue();
            case VT_I1:    return  ((Byte)value_).byteValue() != 0;
            case VT_UI1:   return  ((Byte)value_).byteValue() != 0;
            case VT_I2:    return  ((Short)value_).shortValue() != 0;
            case VT_UI2:   return  ((Short)value_).shortValue() != 0;
            case VT_I4:    return  ((Integer)value_).intValue() != 0;
            case VT_UI4:   return  ((Integer)value_).intValue() != 0;
            case VT_I8:    return  ((Long)value_).longValue() != 0;
            case VT_UI8:   return  ((Long)value_).longValue() != 0;
            case VT_R4:    return  ((Float)value_).floatValue() != 0.f;
            case VT_R8:    return  ((Double)value_).doubleValue() != 0.;
            case VT_STRING: return ((String)value_).equalsIgnoreCase("true");
            }
        return false;
        }

    /**
     * Integer sources are narrowed to their low 8 bits, so VT_I4 300 gives 44; floats pass through
     * an int first, so 300.7 also gives 44. A string is parsed as a signed decimal byte, and text
     * such as "200" or "x" gives 0.
     */
    public byte getByte()
        {
              switch (vt_)
            {
            case VT_EMPTY: return (byte)0;
            case VT_BOOL:  return  (byte) (((Boolean)value_).booleanValue()?1:0);
            case VT_I1:    return  ((Byte)value_).byteValue();
            case VT_UI1:   return  ((Byte)value_).byteValue();
            case VT_I2:    return  (byte) ((Short)value_).shortValue();
            case VT_UI2:   return  (byte) ((Short)value_).shortValue();
            case VT_I4:    return  (byte) ((Integer)value_).intValue();
            case VT_UI4:   return  (byte) ((Integer)value_).intValue();
            case VT_I8:    return  (byte) ((Long)value_).longValue();
            case VT_UI8:   return  (byte) ((Long)value_).longValue();
            case VT_R4:    return  ((Float)value_).byteValue();
            case VT_R8:    return  ((Double)value_).byteValue();
            case VT_STRING:
                {
                try { return Byte.parseByte((String)value_); }
                catch (NumberFormatException e) { return (byte)0; }
                }
            }
        return (byte)0;
        }

    public short getShort()
        {
              switch (vt_)
            {
            case VT_EMPTY: return (short)0;
            case VT_BOOL:  return  (short) (((Boolean)value_).booleanValue()?1:0);
            case VT_I1:    return  (short) ((Byte)value_).byteValue();
            // VT_UI1 is widened as unsigned, so a stored byte of -1 gives 255; VT_UI2 is returned
            // unchanged, since 65535 does not fit in a short.
            case VT_UI1:   return  (short) ((short)((Byte)value_).byteValue() & 0xFF);
            case VT_I2:    return  ((Short)value_).shortValue();
            case VT_UI2:   return  ((Short)value_).shortValue();
            case VT_I4:    return  (short) ((Integer)value_).intValue();
            case VT_UI4:   return  (short) ((Integer)value_).intValue();
            case VT_I8:    return  (short) ((Long)value_).longValue();
            case VT_UI8:   return  (short) ((Long)value_).longValue();
            case VT_R4:    return  ((Float)value_).shortValue();
            case VT_R8:    return  ((Double)value_).shortValue();
            case VT_STRING:
                {
                try { return Short.parseShort((String)value_); }
                catch (NumberFormatException e) { return (short)0; }
                }
            }
        return (short)0;
        }

    public int getInt()
        {
              switch (vt_)
            {
            case VT_EMPTY: return 0;
            case VT_BOOL:  return  ((Boolean)value_).booleanValue()?1:0;
            case VT_I1:    return  (int) ((Byte)value_).byteValue();
            case VT_UI1:   return  ((int) ((Byte)value_).byteValue()) & 0xFF;
            case VT_I2:    return  (int)((Short)value_).shortValue();
            // Unsigned 16-bit: a stored -1 gives 65535. VT_UI4 stays signed because an int cannot
            // hold its upper range.
            case VT_UI2:   return  (((int)((Short)value_).shortValue()) & 0xFFFF);
            case VT_I4:    return  ((Integer)value_).intValue();
            case VT_UI4:   return  ((Integer)value_).intValue();
            case VT_I8:    return  (int) ((Long)value_).longValue();
            case VT_UI8:   return  (int) ((Long)value_).longValue();
            case VT_R4:    return  ((Float)value_).intValue();
            case VT_R8:    return  ((Double)value_).intValue();
            case VT_STRING:
                {
                try { return Integer.parseInt((String)value_); }
                catch (NumberFormatException e) { return 0; }
                }
            }
        return 0;
        }

    public long getLong()
        {
              switch (vt_)
            {
            case VT_EMPTY: return 0L;
            case VT_BOOL:  return  ((Boolean)value_).booleanValue()?1:0;
            case VT_I1:    return  (long) ((Byte)value_).byteValue();
            case VT_UI1:   return  (((long) ((Byte)value_).byteValue()) & 0xFFL);
            case VT_I2:    return  (long) ((Short)value_).shortValue();
            case VT_UI2:   return  (((long) ((Short)value_).shortValue()) & 0xFFFFL);
            case VT_I4:    return  ((Integer)value_).longValue();
            // Masking with 0xFFFFFFFFL turns a stored -1 into 4294967295; VT_UI8 is returned as
            // its raw signed bits.
            case VT_UI4:   return  (((long)(((Integer)value_).intValue())) & 0xFFFFFFFFL);
            case VT_I8:    return  ((Long)value_).longValue();
            case VT_UI8:   return  ((Long)value_).longValue();
            case VT_R4:    return  ((Float)value_).longValue();
            case VT_R8:    return  ((Double)value_).longValue();
            case VT_STRING:
                {
                try { return Long.parseLong((String)value_); }
                catch (NumberFormatException e) { return 0L; }
                }
            }
        return 0L;
        }

    public float getFloat()
        {
              switch (vt_)
            {
            case VT_EMPTY: return 0.f;
            case VT_BOOL:  return  ((Boolean)value_).booleanValue()?1.f:0.f;
            case VT_I1:    return  (float) ((Byte)value_).byteValue();
            case VT_UI1:   return  (float) (((Byte)value_).byteValue() & 0xFF);
            case VT_I2:    return  (float) ((Short)value_).shortValue();
            case VT_UI2:   return  (float) (((Short)value_).shortValue() & 0xFFFF);
            case VT_I4:    return  (float) ((Integer)value_).intValue();
            // VT_UI4 is widened through a long for the same reason, while VT_UI8 values with the
            // top bit set come out negative.
            case VT_UI4:   return  (float) (((long)(((Integer)value_).intValue())) & 0xFFFFFFFFL);
            case VT_I8:    return  ((Long)value_).floatValue();
            case VT_UI8:   return  ((Long)value_).floatValue();
            case VT_R4:    return  ((Float)value_).floatValue();
            case VT_R8:    return  ((Double)value_).floatValue();
            case VT_STRING:
                {
                try { return Float.parseFloat((String)value_); }
                catch (NumberFormatException e) { return 0.f; }
                }
            }
        return 0.f;
        }

    public double getDouble()
        {
              switch (vt_)
            {
            case VT_EMPTY: return 0.;
            case VT_BOOL:  return  ((Boolean)value_).booleanValue()?1.:0.;
            case VT_I1:    return  (double) ((Byte)value_).byteValue();
            case VT_UI1:   return  (double) (((Byte)value_).byteValue() & 0xFF);
            case VT_I2:    return  (double) ((Short)value_).shortValue();
            case VT_UI2:   return  (double) (((Short)value_).shortValue() & 0xFFFF);
            case VT_I4:    return  ((Integer)value_).doubleValue();
            case VT_UI4:   return  (double) (((long)(((Integer)value_).intValue())) & 0xFFFFFFFFL);
            case VT_I8:    return  (double) ((Long)value_).longValue();
            case VT_UI8:   return  (double) ((Long)value_).longValue();
            case VT_R4:    return  (double) ((Float)value_).floatValue();
            case VT_R8:    return  ((Double)value_).doubleValue();
            case VT_STRING:
                {
                try { return Double.parseDouble((String)value_); }
                catch (NumberFormatException e) { return 0.; }
                }
            }
        return 0.;
        }

    /**
     * Unsigned codes print their unsigned value, VT_EMPTY and unknown codes give an empty string,
     * and a string value is returned as a copy.
     */
    public String getString()
        {
              switch (vt_)
            {
            case VT_EMPTY: return new String();
            case VT_BOOL:  return  String.valueOf(((Boolean)value_).booleanValue());
            // Widened to short before printing; the digits are the same as those of the byte
            // itself.
            case VT_I1:    return  String.valueOf((short) ((Byte)value_).byteValue());
            case VT_UI1:   return  String.valueOf((short) ((short)((Byte)value_).byteValue() & 0xFF));
            case VT_I2:    return  String.valueOf(((Short)value_).shortValue());
            case VT_UI2:   return  String.valueOf(((Short)value_).shortValue() & 0xFFFF);
            case VT_I4:    return  String.valueOf(((Integer)value_).intValue());
            case VT_UI4:   return  String.valueOf((((long)(((Integer)value_).intValue())) & 0xFFFFFFFFL));
            case VT_I8:    return  String.valueOf(((Long)value_).longValue());
            // A long has no unsigned form, so a value with the top bit set is printed as its
            // tenth (an unsigned shift, then / 5) followed by the last digit.
            case VT_UI8:   {
                           // Example: v = -1, with all 64 bits set; v >>> 1 is
                           // 9223372036854775807, tenth is 1844674407370955161, and v - tenth * 10
                           // wraps to 5, so the result is "18446744073709551615".
                           long v = ((Long)value_).longValue(), tenth = (v >>> 1) / 5;
                           return (v >= 0) ? String.valueOf(v) : String.valueOf(tenth) + String.valueOf(v - tenth * 10);
                           }
            case VT_R4:    return  String.valueOf(((Float)value_).floatValue());
            case VT_R8:    return  String.valueOf(((Double)value_).doubleValue());
            case VT_STRING: return new String((String)value_);
            }
        return new String();
        }

    /**
     * Reads this object from the stream.
     * Returns when object is read, or until an exception is thrown.
     */
    public void read(final OxpCdrIStream in)
        throws OxpSystemException
        {
        // The code is read first, then the payload of the matching width; both fields change only
        // after the payload read returns, so a failed read leaves the variant as it was.
        short vt = in.getShort();
        switch (vt)
            {
            case VT_EMPTY:
                {
                value_  = null;
                vt_     = vt;
                break;
                }
            case VT_BOOL:
                {
                // A boolean travels as a 16-bit short, matching write(), and any nonzero short
                // reads as true.
                value_  = new Boolean(in.getShort() != 0);
                vt_     = vt;
                break;
                }
            case VT_I1:
            // Signed and unsigned codes share a payload; only vt_ records which one was sent, and
            // the getters use it when widening.
            case VT_UI1:
                {
                value_  = new Byte(in.getByte());
                vt_     = vt;
                break;
                }
            case VT_I2:
            case VT_UI2:
                {
                value_  = new Short(in.getShort());
                vt_     = vt;
                break;
                }
            case VT_I4:
            case VT_UI4:
                {
                value_  = new Integer(in.getInt());
                vt_     = vt;
                break;
                }
            case VT_I8:
            case VT_UI8:
                {
                value_  = new Long(in.getLong());
                vt_     = vt;
                break;
                }
            case VT_R4:
                {
                value_  = new Float(in.getFloat());
                vt_     = vt;
                break;
                }
            case VT_R8:
                {
                value_  = new Double(in.getDouble());
                vt_     = vt;
                break;
                }
            case VT_STRING:
                {
                value_  = in.getString();
                vt_     = vt;
                break;
                }
            // Any other code is a marshaling error, and vt_ and value_ keep their previous
            // contents.
            default: throw new OxpSystemException(OxpProtocolExceptionInfo.SYSTEM_MAJOR_GENERIC, OxpProtocolExceptionInfo.SYSTEM_GENERIC_MINOR_MARSHALING);
            }
        }

    public void write(final OxpCdrOStream out)
        throws OxpSystemException
        {
        // vt_ is a short, so this selects put(short): the code is 2-byte aligned and in the
        // stream's byte order, matching the getShort() in read().
        out.put(vt_);
        switch (vt_)
            {
            // Written as a 2-byte 1 or 0 rather than as one byte, to match the getShort() in
            // read().
            case VT_BOOL:   {out.put((short)(((Boolean)value_).booleanValue()?1:0)); break;}
            case VT_I1:
            case VT_UI1:
                {out.put((Byte)value_); break;}
            case VT_I2:
            case VT_UI2:    {out.put((Short)value_); break;}
            case VT_I4:
            case VT_UI4:    {out.put((Integer)value_); break;}
            case VT_I8:
            case VT_UI8:
                {out.put((Long)value_); break;}
            case VT_R4:     {out.put((Float)value_); break;}
            case VT_R8:     {out.put((Double)value_); break;}
            // Uses the counted, zero-terminated encoding of put(String), in which an empty string
            // goes out as the count 0.
            case VT_STRING: {out.put((String)value_); break;}
            // VT_EMPTY and any unlisted code write only the type code and no payload.
            default:
                break;
            }
        }
    }
