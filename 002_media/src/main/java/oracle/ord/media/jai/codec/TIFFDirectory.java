/*
 * Reads the TIFF header to learn the byte order, then parses the 12-byte entries of one image file
 * directory into TIFFField objects. Each value is read either in place or from the offset it
 * points to. Fields are kept in file order in an array, and by tag in a map where the first entry
 * for a tag wins. readShort and readInt depend on m_isBigEndian, which the constructor sets before
 * any multi-byte read.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One image file directory (IFD) of a TIFF structure whose header ("II*\0" or "MM\0*") is at
 * stream position 0; all offsets count from there.
 */
public class TIFFDirectory
{
  // bytes per value of each field type, by type number
  private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8};

  private final SeekableStream m_stream;
  private boolean m_isBigEndian;
  private final TIFFField[] m_fields;
  /**
   * Holds the first field seen for each tag; later duplicates appear only in m_fields.
   */
  private final HashMap<Integer, TIFFField> m_fieldMap = new HashMap<>();

  /**
   * Reads the directory at ifdOffset, or the first directory named by the header when ifdOffset
   * is 0.
   */
  public TIFFDirectory(SeekableStream s, long ifdOffset) throws IOException
  {
    m_stream = s;
    // The header is always read from position 0, whatever ifdOffset is, because the byte order
    // must be known before any value can be read.
    s.seek(0);
    int b1 = s.readUnsignedByte();
    int b2 = s.readUnsignedByte();
    if (b1 == 'I' && b2 == 'I')
      m_isBigEndian = false;
    else if (b1 == 'M' && b2 == 'M')
      m_isBigEndian = true;
    else
      throw new IOException("Bad TIFF byte order mark");
    // The magic number is read only to move past it; its value is not checked.
    readShort();  // 42
    long firstIfd = readInt();
    s.seek(ifdOffset == 0 ? firstIfd : ifdOffset);

    int numEntries = readShort();
    long entryPos = s.getFilePointer();
    ArrayList<TIFFField> fields = new ArrayList<>(numEntries);
    // Each entry is 2 bytes of tag, 2 of type, 4 of count and 4 of value or offset. The stream is
    // sought back to entryPos each time because reading an out-of-line value moves it elsewhere.
    for (int i = 0; i < numEntries; i++, entryPos += 12)
    {
      s.seek(entryPos);
      int tag = readShort();
      int type = readShort();
      long count = readInt();
      if (type < 1 || type >= TYPE_SIZES.length)
        continue;  // FLOAT, DOUBLE (no getter reads them) or unknown: skip the entry
      // Values larger than 4 bytes live at the offset held in the last field. For example, three
      // SHORTs take 6 bytes and are read from that offset, while two SHORTs take 4 bytes and are
      // read in place.
      if (count * TYPE_SIZES[type] > 4)
        s.seek(readInt());
      TIFFField f = new TIFFField(tag, type, (int)count, readValues(type, (int)count));
      fields.add(f);
      // When a tag appears twice, the map keeps the first entry and the array keeps both.
      m_fieldMap.putIfAbsent(tag, f);
    }
    m_fields = fields.toArray(new TIFFField[0]);
  }

  private Object readValues(int type, int count) throws IOException
  {
    // Reads count values of the type from the current stream position, in the representation
    // TIFFField expects.
    switch (type)
    {
      case TIFFField.TIFF_BYTE: case TIFFField.TIFF_SBYTE: case TIFFField.TIFF_UNDEFINED:
      {
        byte[] v = new byte[count];
        m_stream.readFully(v);
        return v;
      }
      case TIFFField.TIFF_ASCII:
      {
        byte[] v = new byte[count];
        m_stream.readFully(v);
        ArrayList<String> strings = new ArrayList<>();
        int start = 0;
        // Splits at every NUL: "ab\0c" gives ["ab", "c"], "ab\0" gives ["ab"], and two NULs in a
        // row give an empty string.
        for (int i = 0; i < count; i++)
          if (v[i] == 0)
          {
            strings.add(new String(v, start, i - start, StandardCharsets.ISO_8859_1));
            start = i + 1;
          }
        if (start < count)
          strings.add(new String(v, start, count - start, StandardCharsets.ISO_8859_1));
        return strings.toArray(new String[0]);
      }
      case TIFFField.TIFF_SHORT:
      {
        // char keeps the unsigned range 0 to 65535.
        char[] v = new char[count];
        for (int i = 0; i < count; i++)
          v[i] = (char)readShort();
        return v;
      }
      case TIFFField.TIFF_SSHORT:
      {
        short[] v = new short[count];
        for (int i = 0; i < count; i++)
          v[i] = (short)readShort();
        return v;
      }
      case TIFFField.TIFF_LONG:
      {
        // long keeps unsigned values up to 4294967295.
        long[] v = new long[count];
        for (int i = 0; i < count; i++)
          v[i] = readInt();
        return v;
      }
      case TIFFField.TIFF_SLONG:
      {
        int[] v = new int[count];
        // The cast to int restores the sign.
        for (int i = 0; i < count; i++)
          v[i] = (int)readInt();
        return v;
      }
      case TIFFField.TIFF_RATIONAL:
      {
        long[][] v = new long[count][2];
        for (int i = 0; i < count; i++)
        {
          v[i][0] = readInt();
          v[i][1] = readInt();
        }
        return v;
      }
      // After the type check in the constructor, only type 10 reaches here.
      default:  // SRATIONAL
      {
        int[][] v = new int[count][2];
        for (int i = 0; i < count; i++)
        {
          v[i][0] = (int)readInt();
          v[i][1] = (int)readInt();
        }
        return v;
      }
    }
  }

  // unsigned 16-bit value in the file's byte order
  private int readShort() throws IOException
  {
    int b1 = m_stream.readUnsignedByte();
    int b2 = m_stream.readUnsignedByte();
    // Bytes 0x01 0x02 give 0x0102 = 258 in big-endian order and 0x0201 = 513 in little-endian
    // order.
    return m_isBigEndian ? (b1 << 8) | b2 : (b2 << 8) | b1;
  }

  // unsigned 32-bit value in the file's byte order
  private long readInt() throws IOException
  {
    long hi = readShort();
    long lo = readShort();
    // In little-endian order the first short is the low half: bytes 01 00 00 00 give hi = 1 and lo
    // = 0, so the result is 1.
    return m_isBigEndian ? (hi << 16) | lo : (lo << 16) | hi;
  }

  public boolean isBigEndian()
  {
    return m_isBigEndian;
  }

  public boolean isTagPresent(int tag)
  {
    return m_fieldMap.containsKey(tag);
  }

  public TIFFField getField(int tag)
  {
    return m_fieldMap.get(tag);
  }

  public TIFFField[] getFields()
  {
    // Returns the internal array itself, in file order, without the skipped entries.
    return m_fields;
  }
}
