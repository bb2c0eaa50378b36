package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BFILE;

/**
 * Seekable, read-buffered input stream over a BFILE (a read-only external file).
 */
public class BfileInputStream extends BlobInputStream
{
  private final BFILE m_bfile;

  public BfileInputStream(BFILE f) throws SQLException, IOException
  {
    // The base gets no Blob; all reads go through the getBytes override below. The length is taken
    // once, here.
    super(null, f.length(), DEFAULT_BUFFER_SIZE);
    m_bfile = f;
  }

  byte[] getBytes(long pos1, int len) throws SQLException
  {
    return m_bfile.getBytes(pos1, len);
  }
}
