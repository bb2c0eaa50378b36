package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * BlobOutputStream with a chosen buffer size that hands back its blob.
 */
public class ExtBlobOutputStream extends BlobOutputStream
{
  public ExtBlobOutputStream(Blob b, int bufferSize) throws SQLException, IOException
  {
    super(b, bufferSize);
  }

  /**
   * Flushes the buffered bytes and returns the blob; also valid after close().
   */
  public Blob getBlob() throws IOException
  {
    // flush writes pending bytes but does not truncate; only close cuts the old tail.
    flush();
    return m_blob;
  }
}
