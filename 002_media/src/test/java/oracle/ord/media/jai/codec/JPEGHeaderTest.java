/*
 * Checks JPEGHeader against a small sample JPEG and against hand-made byte sequences. open wraps
 * bytes in a BlobInputStream over a SerialBlob, so every read goes through a seekable blob stream,
 * and resource loads sample files from the test classpath. The first test parses the sample and
 * checks its dimensions, sampling factors, table contents and the recorded positions of its APP
 * segments. It then writes the tables and the parameter dump and checks their layouts to the byte.
 * The second test feeds malformed streams and requires either an ImageFormatException with an
 * exact message or an EOFException.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.*;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.sql.rowset.serial.SerialBlob;

import oracle.ord.media.jai.io.BlobInputStream;

import org.junit.Test;

public class JPEGHeaderTest
{
  // a small buffer, so that reads cross buffer refills
  static SeekableStream open(byte[] data) throws Exception
  {
    return new BlobInputStream(new SerialBlob(data), 64);
  }

  static byte[] resource(String name) throws Exception
  {
    // The leading slash resolves the name from the classpath root; a missing file gives a null
    // stream, so readAllBytes fails with a NullPointerException instead of an assertion.
    try (InputStream in = JPEGHeaderTest.class.getResourceAsStream("/" + name))
    {
      return in.readAllBytes();
    }
  }

  /**
   * Moves the shared stream's file pointer to pos, so anything that reads from s afterwards must
   * seek again.
   */
  private static String text(SeekableStream s, long pos, int len) throws Exception
  {
    byte[] b = new byte[len];
    s.seek(pos);
    s.readFully(b);
    return new String(b, "ISO-8859-1");
  }

  private static void assertSameTables(JPEGDecodeParam a, JPEGDecodeParam b)
  {
    // Slots 0 to 3 are compared; a table missing in one parameter set must be missing in the
    // other.
    for (int i = 0; i < 4; i++)
    {
      assertEquals(a.getQTable(i) == null, b.getQTable(i) == null);
      if (a.getQTable(i) != null)
        assertArrayEquals(a.getQTable(i).getTable(), b.getQTable(i).getTable());
      assertSameTable(a.getDCHuffmanTable(i), b.getDCHuffmanTable(i));
      assertSameTable(a.getACHuffmanTable(i), b.getACHuffmanTable(i));
    }
  }

  private static void assertSameTable(JPEGHuffmanTable a, JPEGHuffmanTable b)
  {
    assertEquals(a == null, b == null);
    if (a == null)
      return;
    assertArrayEquals(a.getLengths(), b.getLengths());
    // Symbols are compared only up to the sum of the code-length counts; entries past that count
    // are not part of the table. For example, lengths that sum to 2 compare just the first two
    // symbols.
    int n = 0;
    for (short l : a.getLengths())
      n += l;
    assertArrayEquals(Arrays.copyOf(a.getSymbols(), n), Arrays.copyOf(b.getSymbols(), n));
  }

  // exif.jpg: 16x8 YCbCr 4:2:0, quality 75, both quantisation tables in one DQT segment and all
  // four (optimised) Huffman tables in one DHT segment, with APP1 (EXIF) and APP13 (IPTC).
  @Test
  public void readsHeaderTablesAndMarkersAndWritesThemBack() throws Exception
  {
    SeekableStream s = open(resource("exif.jpg"));
    JPEGHeader h = new JPEGHeader();
    JPEGDecodeParam p = h.readHeader(s);
    // readHeader must leave the stream back at position 0, even after scanning the whole header.
    assertEquals(0, s.getFilePointer());
    assertEquals(16, p.getWidth());
    assertEquals(8, p.getHeight());
    assertEquals(3, p.getNumComponents());
    // Colour id 3 is YCbCr in the JPEGDecodeParam numbering.
    assertEquals(3, p.getEncodedColorID());
    assertTrue(p.isImageInfoValid());
    assertFalse(h.isProgressive());
    // subsampling is the maximum factor divided by the component's: luma 1, chroma 2 (4:2:0)
    assertEquals(1, p.getHorizontalSubsampling(0));
    assertEquals(1, p.getVerticalSubsampling(0));
    assertEquals(2, p.getHorizontalSubsampling(1));
    assertEquals(2, p.getVerticalSubsampling(2));
    // Component 2 (Cr) uses quantisation table 1, and component 1 (Cb) uses AC Huffman table 1.
    assertEquals(1, p.getQTableComponentMapping(2));
    assertEquals(1, p.getACHuffmanComponentMapping(1));
    int[] q0 = p.getQTable(0).getTable();
    int[] q1 = p.getQTable(1).getTable();
    assertEquals(8, q0[0]);
    assertEquals(50, q0[63]);
    assertEquals(9, q1[0]);
    assertNull(p.getQTable(2));
    // each table keeps its own symbols, although one DHT segment holds all four
    assertArrayEquals(new short[] {0, 7}, Arrays.copyOf(p.getDCHuffmanTable(0).getSymbols(), 2));
    assertArrayEquals(new short[] {0, 21, 98}, Arrays.copyOf(p.getACHuffmanTable(0).getSymbols(), 3));
    assertArrayEquals(new short[] {5, 7}, Arrays.copyOf(p.getDCHuffmanTable(1).getSymbols(), 2));
    assertEquals(3, p.getACHuffmanTable(1).getLengths()[2]);
    assertNull(p.getDCHuffmanTable(2));
    assertEquals(14, p.getMarkerData(JPEGHeader.M_APP0)[0].length);

    LinkedList app1 = h.getMarkerData(JPEGHeader.M_APP1);
    assertEquals(1, app1.size());
    JPEGMarkerData exif = (JPEGMarkerData)app1.getFirst();
    assertEquals(JPEGHeader.M_APP1, exif.m_marker);
    // m_offset points at the segment's payload, after the marker and the length field, so its
    // first bytes are the identifier followed by the byte-order mark.
    assertEquals(412, exif.m_length);
    assertEquals("Exif\0\0MM", text(s, exif.m_offset, 8));
    JPEGMarkerData iptc = (JPEGMarkerData)h.getMarkerData(JPEGHeader.M_APP13).getFirst();
    assertEquals("Photoshop 3.0", text(s, iptc.m_offset, 13));
    assertFalse(h.hasMarkerData(JPEGHeader.M_APP2));

    // abbreviated table stream: SOI, DQT x2, DHT x4, EOI; parses again to the same tables
    ByteArrayOutputStream tables = new ByteArrayOutputStream();
    new JPEGHeader().writeTables(p, tables);
    byte[] t = tables.toByteArray();
    // Expected size is 237: SOI 2, two DQT segments of 69 each (marker, length, precision/id byte,
    // 64 entries), then for each of four DHT segments 4 marker/length bytes plus 17 class/id and
    // count bytes, 2+3+2+4 symbols in total, and EOI 2.
    assertEquals(2 + 2 * 69 + 4 * 4 + 4 * 17 + (2 + 3 + 2 + 4) + 2, t.length);
    assertEquals(0xD8, t[1] & 0xFF);
    assertEquals(0xDB, t[3] & 0xFF);
    assertEquals(0xD9, t[t.length - 1] & 0xFF);
    JPEGDecodeParam p2 = new JPEGHeader().readHeader(open(t));
    // A table-only stream has no SOF segment, so image info stays invalid and the component count
    // stays 0.
    assertFalse(p2.isImageInfoValid());
    assertEquals(0, p2.getNumComponents());
    assertSameTables(p, p2);

    // parameter dump: height, width, colour id, components, valid flags, restart interval, ...
    ByteArrayOutputStream dump = new ByteArrayOutputStream();
    new JPEGHeader().writeHeader(p, dump);
    byte[] d = dump.toByteArray();
    assertArrayEquals(new byte[] {0, 8, 0, 16, 3, 3, 0x11, 0, 0}, Arrays.copyOf(d, 9));
    assertEquals(64, d[9]);
    // Evaluates to 1 + 2 * 277 = 555, which makes the expected dump length 9 + 258 + 2 + 1110 + 2
    // + 9 + 18 + 32 = 1440 bytes.
    int huffSlot = 1 + 2 * (2 + 17 + 2 + 256);
    assertEquals(9 + 2 * 129 + 2 + 2 * huffSlot + 2 + 3 * 3 + (2 + 2 + 14) + 16 * 2, d.length);
  }

  private static byte[] bytes(int... v)
  {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++)
      b[i] = (byte)v[i];
    return b;
  }

  /**
   * Passes only on an ImageFormatException with exactly this message; any other exception escapes
   * and errors the test.
   */
  private static void assertRefused(byte[] data, String message) throws Exception
  {
    try
    {
      new JPEGHeader().readHeader(open(data));
      fail("accepted: " + message);
    }
    catch (ImageFormatException e)
    {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void refusesStreamsThatAreNotWellFormedJpeg() throws Exception
  {
    assertRefused(resource("exif.tif"), "Image is not in JPEG format");
    // SOI followed straight by SOS, with no frame header before the scan.
    assertRefused(bytes(0xFF, 0xD8, 0xFF, 0xDA, 0, 8, 1, 1, 0), "no SOF marker found");
    // The DQT length of 1 is shorter than the 2-byte length field itself.
    assertRefused(bytes(0xFF, 0xD8, 0xFF, 0xDB, 0, 1), "Bad block length in DQT marker");
    // SOF0 with length 8 covers only length, precision, height, width and count; the one declared
    // component needs 3 more bytes, so 11 is required.
    assertRefused(bytes(0xFF, 0xD8, 0xFF, 0xC0, 0, 8, 8, 0, 1, 0, 1, 1, 1, 0x11, 0), "Bad length in SOF header");
    try
    {
      byte[] jpeg = resource("exif.jpg");
      // Cutting the sample at 100 bytes ends it inside the header, which surfaces as EOFException
      // from the stream and not as a format error.
      new JPEGHeader().readHeader(open(Arrays.copyOf(jpeg, 100)));
      fail("accepted a cut-off header");
    }
    catch (EOFException e)
    {
    }
  }
}
