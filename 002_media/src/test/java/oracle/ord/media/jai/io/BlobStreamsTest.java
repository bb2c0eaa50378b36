package oracle.ord.media.jai.io;

import static org.junit.Assert.*;

import java.util.Arrays;

import oracle.sql.BLOB;

import org.junit.Test;

public class BlobStreamsTest
{
  private static byte[] counting(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte)i;
    return b;
  }

  // Segments are read in list order from a source whose position others move too; the end comes
  // after the sum of the lengths.
  @Test
  public void segmentedStreamConcatenatesSegmentsOfASharedSource() throws Exception
  {
    BlobInputStream src = new BlobInputStream(new BLOB(counting(40)), 8);
    OracleSegmentedSeekableStream s = new OracleSegmentedSeekableStream(src, new long[] {30, 5, 20},
                                                                        new int[] {3, 0, 4});
    assertEquals(30, s.read());
    // The shared source is moved here; s must still read 31 next.
    src.seek(0);
    byte[] b = new byte[10];
    // 2 bytes are left of segment one, none come from the empty one, and 4 from the last.
    assertEquals(6, s.read(b, 0, 10));
    assertArrayEquals(new byte[] {31, 32, 20, 21, 22, 23}, Arrays.copyOf(b, 6));
    assertEquals(-1, s.read());
    assertEquals(-1, s.read(b, 0, 10));
    s.seek(1);
    // Bytes 31, 32, 20, 21 read little-endian give 0x1514201F.
    assertEquals(0x1514201FL, s.readUnsignedIntLE());
  }

  // A reused blob loses its old tail on close; bytes patched after a seek back land in place once getBlob
  // flushes.
  @Test
  public void blobOutputStreamPatchesFlushesAndCutsOldTail() throws Exception
  {
    BLOB blob = new BLOB(counting(100));
    ExtBlobOutputStream os = new ExtBlobOutputStream(blob, 4);
    os.write(new byte[] {9, 9, 9, 9, 9, 9});
    os.write(7);
    os.seek(1);
    os.write(new byte[] {1, 2}, 0, 2);
    assertEquals(7, os.length());
    assertSame(blob, os.getBlob());
    // The last byte is the blob's old 7 at index 7, not yet cut.
    assertArrayEquals(new byte[] {9, 1, 2, 9, 9, 9, 7, 7}, blob.getBytes(1, 8));
    os.seek(7);
    os.write(8);
    os.close();
    // getBytes returns only 8 bytes because close cut the blob to the written length.
    assertArrayEquals(new byte[] {9, 1, 2, 9, 9, 9, 7, 8}, blob.getBytes(1, 100));
  }
}
