package oracle.ord.media.jai.codec;

/**
 * One TIFF directory entry. The values are kept by type: BYTE, SBYTE and UNDEFINED as byte[],
 * ASCII as String[] (split at NUL), SHORT as char[], SSHORT as short[], LONG as long[], SLONG as
 * int[], RATIONAL as long[][2], SRATIONAL as int[][2].
 * Asking for another representation throws ClassCastException.
 */
public class TIFFField
{
  public static final int TIFF_BYTE = 1;
  public static final int TIFF_ASCII = 2;
  public static final int TIFF_SHORT = 3;
  public static final int TIFF_LONG = 4;
  public static final int TIFF_RATIONAL = 5;
  public static final int TIFF_SBYTE = 6;
  public static final int TIFF_UNDEFINED = 7;
  public static final int TIFF_SSHORT = 8;
  public static final int TIFF_SLONG = 9;

  private final int m_tag;
  private final int m_type;
  private final int m_count;
  private final Object m_data;

  public TIFFField(int tag, int type, int count, Object data)
  {
    m_tag = tag;
    m_type = type;
    m_count = count;
    m_data = data;
  }

  public int getTag() { return m_tag; }

  public int getCount() { return m_count; }

  public byte[] getAsBytes() { return (byte[])m_data; }

  public char[] getAsChars() { return (char[])m_data; }

  /**
   * Integer value i of a BYTE, SBYTE, UNDEFINED, SHORT, SSHORT, SLONG or LONG field.
   */
  public int getAsInt(int i)
  {
    switch (m_type)
    {
      // BYTE and UNDEFINED are unsigned, so byte 0xFF gives 255, while SBYTE gives -1.
      case TIFF_BYTE: case TIFF_UNDEFINED: return ((byte[])m_data)[i] & 0xFF;
      case TIFF_SBYTE: return ((byte[])m_data)[i];
      // char widens without sign, so 0xFFFF gives 65535. SSHORT gives -1 for the same bits.
      case TIFF_SHORT: return ((char[])m_data)[i];
      case TIFF_SSHORT: return ((short[])m_data)[i];
      case TIFF_SLONG: return ((int[])m_data)[i];
      case TIFF_LONG: return (int)((long[])m_data)[i];
      // ASCII, RATIONAL and SRATIONAL have no single integer value.
      default: throw new ClassCastException("TIFF type " + m_type + " is not an integer");
    }
  }

  /**
   * Integer value i of any integer field.
   */
  public long getAsLong(int i)
  {
    // LONG is read from long[] directly, so values above 2^31-1 stay positive. Other types widen
    // from getAsInt.
    if (m_type == TIFF_LONG)
      return ((long[])m_data)[i];
    return getAsInt(i);
  }

  public String getAsString(int i) { return ((String[])m_data)[i]; }

  public String[] getAsStrings() { return (String[])m_data; }

  public long[] getAsRational(int i) { return ((long[][])m_data)[i]; }

  public long[][] getAsRationals() { return (long[][])m_data; }

  public int[] getAsSRational(int i) { return ((int[][])m_data)[i]; }
}
