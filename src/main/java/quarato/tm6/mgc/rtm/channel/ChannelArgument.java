/*
 * Holds one argument of a channel record. init reads a 4-byte id, an attribute byte and a flags
 * byte, whose low four bits give the data type and whose upper bits mark constant, argument link
 * and output. It then seeds the input value: a constant decodes its value from the id field, and
 * any other argument starts at zero of its data type. Input and output values pass through
 * synchronized accessors. setOutput raises a changed flag and getOutput clears it, so a poller
 * sees each new output once.
 */
package quarato.tm6.mgc.rtm.channel;

import quarato.tm6.mgc.oxp.variant.OxpVariant;
import quarato.tm6.mgc.rtm.input.ProjectInputStream;

import java.io.IOException;

public class ChannelArgument {
  /**
   * The data type is 0 to 15. Types 14 and 15 match no case in init or setOutputValue, so init
   * leaves such an argument's input null.
   */
  private static final int MASK_DATA_TYPE = 0x000F;
  private static final int FLAG_CONST = 0x0010;
  private static final int FLAG_ARG_LINK = 0x0040;
  /**
   * Bit 7 is the sign bit of the byte flags_, so an output argument has a negative flags_. The
   * masks still test it correctly, because widening the byte to int keeps bit 7 set.
   */
  private static final int FLAG_OUT = 0x0080;

  public static final int DATA_TYPE_BOOL = 0;
  public static final int DATA_TYPE_CHAR = 1;
  public static final int DATA_TYPE_UCHAR = 2;
  public static final int DATA_TYPE_SHORT = 3;
  public static final int DATA_TYPE_USHORT = 4;
  public static final int DATA_TYPE_INT = 5;
  public static final int DATA_TYPE_UINT = 6;
  public static final int DATA_TYPE_TIME = 7;
  public static final int DATA_TYPE_DATE = 8;
  public static final int DATA_TYPE_TIME_OF_DAY = 9;
  public static final int DATA_TYPE_DATE_AND_TIME = 10;
  public static final int DATA_TYPE_FLOAT = 11;
  public static final int DATA_TYPE_DOUBLE = 12;
  public static final int DATA_TYPE_STRING = 13;

  /**
   * For a constant argument this holds the constant's raw 32-bit payload, which init decodes
   * according to the data type.
   */
  private Integer    channel_id_ = null;
  private int        attr_id_ = 0;
  private byte       flags_ = 0;
  private OxpVariant i_value_ = null;
  private boolean    i_valid_ = false;
  private OxpVariant o_value_ = null;
  /**
   * True from a setOutput call until the next getOutput call.
   */
  private boolean    o_changed_ = false;

  public void init(ProjectInputStream in) throws IOException, Exception {
    // The three fields come in stream order. flags_ must be read before the branch below, because
    // both isConst and getDataType come from it.
    channel_id_ = new Integer(in.readInt());
    attr_id_ = in.readUnsignedByte();
    flags_ = in.readByte();
    // prepare value for const argument
    if (isConst())
      switch (getDataType()) {
        case DATA_TYPE_BOOL:
          setInput(new OxpVariant(getChannelID().intValue() != 0));
          break;
        case DATA_TYPE_CHAR:
        case DATA_TYPE_UCHAR:
          // Keeps the low byte of the payload, so id 0x1234 gives 0x34. The signed and unsigned
          // types decode the same way.
          setInput(new OxpVariant((byte)(getChannelID().intValue() & 0xFF)));
          break;
        case DATA_TYPE_SHORT:
        case DATA_TYPE_USHORT:
          setInput(new OxpVariant((short)(getChannelID().intValue() & 0xFFFF)));
          break;
        case DATA_TYPE_INT:
        case DATA_TYPE_UINT:
        case DATA_TYPE_TIME:
        case DATA_TYPE_DATE:
        case DATA_TYPE_TIME_OF_DAY:
        case DATA_TYPE_DATE_AND_TIME:
          setInput(new OxpVariant(getChannelID().intValue()));
          break;
        case DATA_TYPE_FLOAT:
          // The payload is reinterpreted as IEEE float bits, so id 0x3F800000 yields 1.0f.
          setInput(new OxpVariant(Float.intBitsToFloat(getChannelID().intValue())));
          break;
        case DATA_TYPE_DOUBLE:
          // The payload goes through the 32-bit float bits and is then widened, so it carries only
          // float precision.
          setInput(new OxpVariant((double)Float.intBitsToFloat(getChannelID().intValue())));
          break;
        case DATA_TYPE_STRING:
          // string constants are not decoded, an empty string is used
          setInput(new OxpVariant(new String()));
          break;
      }
    // prepare default values for variable arguments
    else switch (getDataType()) {
      case DATA_TYPE_BOOL:
        setInput(new OxpVariant(false));
        break;
      case DATA_TYPE_CHAR:
      case DATA_TYPE_UCHAR:
        setInput(new OxpVariant((byte)0));
        break;
      case DATA_TYPE_SHORT:
      case DATA_TYPE_USHORT:
        setInput(new OxpVariant((short)0));
        break;
      case DATA_TYPE_INT:
      case DATA_TYPE_UINT:
      case DATA_TYPE_TIME:
      case DATA_TYPE_DATE:
      case DATA_TYPE_TIME_OF_DAY:
      case DATA_TYPE_DATE_AND_TIME:
        setInput(new OxpVariant(0));
        break;
      case DATA_TYPE_FLOAT:
        setInput(new OxpVariant(0.0f));
        break;
      case DATA_TYPE_DOUBLE:
        setInput(new OxpVariant(0.0));
        break;
      case DATA_TYPE_STRING:
        setInput(new OxpVariant(new String()));
        break;
    }
  }

  public Integer getChannelID() {
    return channel_id_;
  }

  public void setChannelID(Integer id) {
    channel_id_ = id;
  }

  public int getAttributeID() {
    return attr_id_;
  }

  public void setAttributeID(int id) {
    attr_id_ = id;
  }

  public int getDataType() {
    return flags_ & MASK_DATA_TYPE;
  }

  public void setDataType(int type) {
    // Replaces only the low four bits and keeps the const, link and output flags. Both values are
    // cleared because they were typed for the old data type, so getInput and getOutput return null
    // until new values are set.
    flags_ = (byte)((flags_ & ~MASK_DATA_TYPE) | (type & MASK_DATA_TYPE));
    i_value_ = null;
    o_value_ = null;
  }

  public boolean isConst() {
    return (flags_ & FLAG_CONST) != 0;
  }

  public boolean isArgumentLink() {
    return (flags_ & FLAG_ARG_LINK) != 0;
  }

  public boolean isOutput() {
    return (flags_ & FLAG_OUT) != 0;
  }

  /**
   * Any argument without the output bit counts as input. The argument-link flag plays no part.
   */
  public boolean isInput() {
    return (flags_ & FLAG_OUT) == 0;
  }

  public void markAsOutput(boolean mark) {
    // The compound assignment narrows the int result back to byte implicitly.
    if (mark) flags_ |= FLAG_OUT;
    else      flags_ &= ~FLAG_OUT;
  }

  synchronized
  public OxpVariant getInput() {
    return i_value_;
  }

  synchronized
  public void setInput(OxpVariant value) {
    i_value_ = value;
  }

  /**
   * Reading the output clears the changed flag. A second call with no setOutput in between leaves
   * isOutputChanged false.
   */
  synchronized
  public OxpVariant getOutput() {
    o_changed_ = false;
    return o_value_;
  }

  synchronized
  public boolean isInputValid() {
    return i_valid_;
  }

  synchronized
  public void setInputValid(boolean valid) {
    i_valid_ = valid;
  }

  synchronized
  public void setOutput(OxpVariant value) {
    o_value_ = value;
    o_changed_ = true;
  }

  /**
   * Sets the output to a number in the argument's data type. For boolean type, any nonzero value
   * means true. Byte and short casts cut off fractions and wrap, so 300.7 stored as a byte gives
   * 44. String and time types are left unchanged.
   */
  public void setOutputValue(double value) {
    // The cast to int saturates, so 3e9 stored as INT gives 2147483647. The byte and short casts
    // go through int first and then wrap.
    switch (getDataType()) {
      case DATA_TYPE_BOOL:
        setOutput(new OxpVariant(value != 0));
        break;
      case DATA_TYPE_CHAR:
      case DATA_TYPE_UCHAR:
        setOutput(new OxpVariant((byte)value));
        break;
      case DATA_TYPE_SHORT:
      case DATA_TYPE_USHORT:
        setOutput(new OxpVariant((short)value));
        break;
      case DATA_TYPE_INT:
      case DATA_TYPE_UINT:
        setOutput(new OxpVariant((int)value));
        break;
      case DATA_TYPE_FLOAT:
        setOutput(new OxpVariant((float)value));
        break;
      case DATA_TYPE_DOUBLE:
        setOutput(new OxpVariant(value));
        break;
    }
  }

  synchronized
  public boolean isOutputChanged() {
    return o_changed_;
  }
}
