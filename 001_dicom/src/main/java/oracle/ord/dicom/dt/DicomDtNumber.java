/*
 * Shared storage and conversion for the fixed-size binary number types. Subclasses fill m_data
 * with a primitive array whose kind matches m_type. The getters widen or narrow entries through
 * longAt and doubleAt, and write serialises the array with even-length zero padding. The public
 * read(stream, long) checks the length range and then passes it to the subclass's read(stream,
 * int). Those reads usually call checkFixedLength first, so a partial trailing entry is rejected
 * and never silently dropped.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Base of the binary number types. m_type selects the storage array: 1 byte[], 2 int[] (unsigned
 * 16 bit), 3 short[], 4 long[] (unsigned 32 bit), 5 int[], 6 float[], 7 double[]. m_defLength is
 * the byte size of one entry; m_count counts entries (AT keeps two shorts per entry).
 */
abstract class DicomDtNumber extends DicomDt
{
  DicomDtNumber(int dtType, int kind, int elemSize)
  {
    m_valid = false;
    m_count = 0;
    m_data = null;
    m_dtType = dtType;
    m_type = kind;
    m_defLength = elemSize;
  }

  /**
   * Returns the number of entries in len bytes, or -1 when len is not a whole number of entries.
   */
  int checkFixedLength(int len)
  {
    // With 2-byte entries, len 10 gives 5 and len 9 gives -1; a negative len also gives -1.
    if (len < 0 || len % m_defLength != 0)
      return -1;
    return len / m_defLength;
  }

  int makeUnsignedShort(int first, int second, int byte_order)
  {
    // For the bytes 0x34 then 0x12, little endian yields 0x1234 and big endian yields 0x3412; the
    // masks stop sign extension of byte inputs.
    if (byte_order == DicomInputStream.BYTE_ORDER_LE)
      return (first & 0xff) | ((second & 0xff) << 8);
    return ((first & 0xff) << 8) | (second & 0xff);
  }

  /**
   * Maps the XML endian attribute to a byte order: little (or absent) is 0, big is 1.
   */
  int endianToByteOrder(String endian)
  {
    // A null or empty endian counts as little endian; any value besides "little" and "big" throws.
    if (endian == null || endian.length() == 0 || "little".equals(endian))
      return DicomInputStream.BYTE_ORDER_LE;
    if ("big".equals(endian))
      return DicomInputStream.BYTE_ORDER_BE;
    throw new DicomAssertion("invalid endian value", DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  void readBytes(DicomInputStream in, final int len)
  {
    // The length is checked before anything is read, so a bad length consumes no bytes from the
    // stream.
    int count = checkFixedLength(len);
    if (count < 0)
    {
      s_log.logp(Level.FINE, getDtClass(), "readBytes", new Lazy<String>() {
        public String force() { return "invalid length: " + len; }});
      throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
    }
    try
    {
      m_data = in.readBytes(len);
      m_count = count;
      m_valid = true;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINE, getDtClass(), "readBytes", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  void readUnsignedShorts(DicomInputStream in, final int len)
  {
    int count = checkFixedLength(len);
    if (count < 0)
    {
      s_log.logp(Level.FINE, getDtClass(), "readUnsignedShorts", new Lazy<String>() {
        public String force() { return "invalid length: " + len; }});
      throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
    }
    try
    {
      // Unsigned shorts are kept in int[] so values up to 65535 stay positive.
      int[] value = new int[count];
      for (int i = 0; i < count; i++)
        value[i] = in.readUnsignedShort();
      m_data = value;
      m_count = count;
      m_valid = true;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINE, getDtClass(), "readUnsignedShorts", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  public void read(DicomInputStream in, final long len) throws DicomException
  {
    invalidate();
    assertNotNull(in);
    // The check comes before the int cast; a long above Integer.MAX_VALUE would otherwise wrap to
    // a negative or wrong int.
    if (len < 0L || len > Integer.MAX_VALUE)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(stream)", new Lazy<String>() {
        public String force() { return "invalid length: " + len; }});
      throw new DicomException("invalid length", DicomException.DT_INVALID_LENGTH);
    }
    read(in, (int)len);
  }

  /**
   * Entry i of the storage array as an integer; unsigned kinds stay positive.
   */
  private long longAt(int i)
  {
    switch (m_type)
    {
    // The byte is masked, so a stored -1 reads as 255.
    case DT_BYTE: return ((byte[])m_data)[i] & 0xff;
    case DT_UINT16:
    case DT_SINT32: return ((int[])m_data)[i];
    case DT_SINT16: return ((short[])m_data)[i];
    case DT_UINT32: return ((long[])m_data)[i];
    // The cast truncates toward zero: 2.7f gives 2 and -2.7f gives -2.
    case DT_FLOAT: return (long)((float[])m_data)[i];
    default: return (long)((double[])m_data)[i];
    }
  }

  private double doubleAt(int i)
  {
    if (m_type == DT_FLOAT)
      return ((float[])m_data)[i];
    if (m_type == DT_DOUBLE)
      return ((double[])m_data)[i];
    // Integer kinds go through longAt, so an unsigned 32-bit value such as 4294967295 becomes
    // 4294967295.0 rather than -1.
    return longAt(i);
  }

  private int storageLength()
  {
    return Array.getLength(m_data);
  }

  public byte[] getAsBytes()
  {
    assertValid("getAsBytes");
    if (m_type != DT_BYTE)
      throw new DicomRuntimeException(new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
    return ((byte[])m_data).clone();
  }

  public short[] getAsShorts()
  {
    assertValid("getAsShorts");
    // The array-wide getters size by the storage array, not m_count, so for a type that keeps two
    // shorts per entry every stored short is returned. Narrowing casts wrap: a UINT16 of 65535
    // comes back as the short -1.
    short[] value = new short[storageLength()];
    for (int i = 0; i < value.length; i++)
      value[i] = (short)longAt(i);
    return value;
  }

  public int[] getAsInts()
  {
    assertValid("getAsInts");
    int[] value = new int[storageLength()];
    for (int i = 0; i < value.length; i++)
      value[i] = (int)longAt(i);
    return value;
  }

  public long[] getAsLongs()
  {
    assertValid("getAsLongs");
    long[] value = new long[storageLength()];
    for (int i = 0; i < value.length; i++)
      value[i] = longAt(i);
    return value;
  }

  public float[] getAsFloats()
  {
    assertValid("getAsFloats");
    float[] value = new float[storageLength()];
    for (int i = 0; i < value.length; i++)
      value[i] = (float)doubleAt(i);
    return value;
  }

  public double[] getAsDoubles()
  {
    assertValid("getAsDoubles");
    double[] value = new double[storageLength()];
    for (int i = 0; i < value.length; i++)
      value[i] = doubleAt(i);
    return value;
  }

  public int getAsInt(int index)
  {
    assertValid("getAsInt");
    // Single-entry getters are bounded by m_count, not by the storage length.
    assertIndex(0, m_count - 1, index, "getAsInt");
    return (int)longAt(index);
  }

  public long getAsLong(int index)
  {
    assertValid("getAsLong");
    assertIndex(0, m_count - 1, index, "getAsLong");
    return longAt(index);
  }

  public float getAsFloat(int index)
  {
    assertValid("getAsFloat");
    assertIndex(0, m_count - 1, index, "getAsFloat");
    return (float)doubleAt(index);
  }

  public double getAsDouble(int index)
  {
    assertValid("getAsDouble");
    assertIndex(0, m_count - 1, index, "getAsDouble");
    return doubleAt(index);
  }

  public String getAsString(int index)
  {
    assertValid("getAsString");
    assertIndex(0, m_count - 1, index, "getAsString");
    if (m_type == DT_FLOAT)
      return Float.toString(((float[])m_data)[index]);
    if (m_type == DT_DOUBLE)
      return Double.toString(((double[])m_data)[index]);
    return Long.toString(longAt(index));
  }

  public String[] getAsStrings()
  {
    assertValid("getAsStrings");
    String[] value = new String[m_count];
    for (int i = 0; i < m_count; i++)
      value[i] = getAsString(i);
    return value;
  }

  /**
   * Writes all entries in the stream's byte order, then zero pads up to length and to an even
   * byte count. Returns the number of bytes written.
   */
  public int write(DicomOutputStream out, int length) throws DicomException
  {
    assertNotNull(out);
    assertValid("write");
    try
    {
      // A byte array is written in one call, so n is 0 and the loop below is skipped for that
      // kind.
      int n = m_type == DT_BYTE ? 0 : storageLength();
      if (m_type == DT_BYTE)
        out.write((byte[])m_data);
      for (int i = 0; i < n; i++)
      {
        switch (m_type)
        {
        case DT_UINT16: out.writeUnsignedShort(((int[])m_data)[i]); break;
        case DT_SINT16: out.writeShort(((short[])m_data)[i]); break;
        case DT_UINT32: out.writeUnsignedInt(((long[])m_data)[i]); break;
        case DT_SINT32: out.writeInt(((int[])m_data)[i]); break;
        case DT_FLOAT: out.writeFloat(((float[])m_data)[i]); break;
        default: out.writeDouble(((double[])m_data)[i]); break;
        }
      }
      // Example: three US entries give written 6; with length 9, pad is 3, 6 + 3 is odd, so pad
      // becomes 4 and 10 is returned.
      int written = m_count * m_defLength;
      int pad = length > written ? length - written : 0;
      if (((written + pad) & 1) == 1)
        pad++;
      if (pad > 0)
        out.padWithZero(pad);
      return written + pad;
    }
    catch (IOException e)
    {
      throw new DicomException(e, DicomException.DT_IO_WRITE);
    }
  }

  public boolean merge(DicomDt src)
  {
    if (!m_valid || !src.isValid() || m_dtType != src.getDtType())
      return false;
    int n1 = storageLength();
    int n2 = Array.getLength(src.m_data);
    // The result array keeps this object's component type, so both sides must share a storage
    // kind; matching dt types is the only test made before copying.
    Object both = Array.newInstance(m_data.getClass().getComponentType(), n1 + n2);
    System.arraycopy(m_data, 0, both, 0, n1);
    System.arraycopy(src.m_data, 0, both, n1, n2);
    m_data = both;
    m_count = m_count + src.m_count;
    return true;
  }

  /**
   * Compares two scalar numbers by value.
   */
  public int compareTo(Object obj)
  {
    assertNotNull(obj);
    DicomDt dt = (DicomDt)obj;
    if (getNumEntry() != 1 || dt.getNumEntry() != 1)
      throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
    // If either side is a float kind, both are compared as doubles: the integer 3 against 2.5f
    // gives Double.compare(3.0, 2.5), which is 1.
    if (m_type == DT_FLOAT || m_type == DT_DOUBLE || dt.getType() == DT_FLOAT || dt.getType() == DT_DOUBLE)
      return Double.compare(getAsDouble(0), dt.getAsDouble(0));
    return Long.compare(getAsLong(0), dt.getAsLong(0));
  }

  public boolean notEmpty()
  {
    return m_valid && m_count > 0;
  }

  public int getByteLength(DicomOutputStream out)
  {
    // This counts value bytes only; the padding that write may add is not included.
    return m_count * m_defLength;
  }
}
