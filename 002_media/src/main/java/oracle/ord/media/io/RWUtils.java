package oracle.ord.media.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary write helpers.
 */
public class RWUtils
{
  /**
   * Writes the low 16 bits of v, high byte first.
   */
  public static void writeUnsignedShort(OutputStream os, int v) throws IOException
  {
    // Higher bits are dropped: 0x12345 writes 0x23, then 0x45.
    os.write((v >> 8) & 0xFF);
    os.write(v & 0xFF);
  }
}
