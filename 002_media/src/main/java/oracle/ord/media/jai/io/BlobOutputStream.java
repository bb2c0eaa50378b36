package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Seekable, write-buffered output stream into a java.sql.Blob, starting at blob position 1.
 * length() is the highest position written; close() cuts the blob there, so a reused blob
 * loses its old tail.
 */
public class BlobOutputStream extends SeekableOutputStream
{
  private static final int DEFAULT_BUFFER_SIZE = 32768;

  final Blob m_blob;
  private final byte[] m_buf;
  private long m_bufStart = 0;  // stream position of m_buf[0]
  private int m_bufLen = 0;
  private long m_pos = 0;
  private long m_length = 0;

  public BlobOutputStream(Blob b) throws SQLException, IOException
  {
    this(b, DEFAULT_BUFFER_SIZE);
  }

  protected BlobOutputStream(Blob b, int bufferSize) throws SQLException, IOException
  {
    m_blob = b;
    m_buf = new byte[bufferSize];
  }

  public void write(int b) throws IOException
  {
    // The buffer holds one contiguous run from m_bufStart. A write elsewhere after a seek, or a
    // full buffer, flushes it first.
    if (m_pos != m_bufStart + m_bufLen || m_bufLen == m_buf.length)
      flushBuffer();
    m_buf[m_bufLen++] = (byte)b;
    m_pos++;
    m_length = Math.max(m_length, m_pos);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    // A block larger than the buffer goes straight to the blob. The buffer is flushed first so
    // bytes land in write order.
    if (len > m_buf.length)
    {
      flushBuffer();
      try
      {
        m_blob.setBytes(m_pos + 1, b, off, len);
      }
      catch (SQLException e)
      {
        throw new IOException(e);
      }
      m_pos += len;
      // The buffer is empty after flushBuffer, so it restarts at the new position.
      m_bufStart = m_pos;
      m_length = Math.max(m_length, m_pos);
      return;
    }
    if (m_pos != m_bufStart + m_bufLen || m_bufLen + len > m_buf.length)
      flushBuffer();
    System.arraycopy(b, off, m_buf, m_bufLen, len);
    m_bufLen += len;
    m_pos += len;
    m_length = Math.max(m_length, m_pos);
  }

  // writes the buffered bytes and starts a new buffer at the current position
  private void flushBuffer() throws IOException
  {
    if (m_bufLen > 0)
    {
      try
      {
        // setBytes is 1-based: a buffer starting at stream position 0 goes to blob position 1.
        m_blob.setBytes(m_bufStart + 1, m_buf, 0, m_bufLen);
      }
      catch (SQLException e)
      {
        throw new IOException(e);
      }
    }
    // The next contiguous write appends here without another flush.
    m_bufLen = 0;
    m_bufStart = m_pos;
  }

  public void flush() throws IOException
  {
    flushBuffer();
  }

  public void close() throws IOException
  {
    flushBuffer();
    try
    {
      // Example: rewriting a 100-byte blob with 40 bytes leaves a 40-byte blob.
      if (m_blob.length() > m_length)
        m_blob.truncate(m_length);
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
  }

  public long length() throws IOException
  {
    return m_length;
  }

  public long getFilePointer() throws IOException
  {
    return m_pos;
  }

  public void seek(long pos) throws IOException
  {
    // Seeking past length leaves a gap; length grows only when bytes are written there.
    m_pos = pos;
  }

  /** Nothing truncates the stream (DicomOutputStream.truncate has no caller). */
  public void truncate(long len)
  {
    throw new UnsupportedOperationException();
  }
}
