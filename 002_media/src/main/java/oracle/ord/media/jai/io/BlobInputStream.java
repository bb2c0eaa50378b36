/*
 * Serves reads from a single window buffer that is refilled through getBytes, which a subclass can
 * override to read another source. The position is kept apart from the window, so seek only sets
 * m_pos, and the next read refills the buffer when the position lies outside it.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.io.SeekableInputStream;

/**
 * Seekable, read-buffered input stream over a java.sql.Blob. Stream position 0 is blob position 1.
 */
public class BlobInputStream extends SeekableStream implements SeekableInputStream
{
  static final int DEFAULT_BUFFER_SIZE = 32768;

  private final Blob m_blob;
  private final long m_length;
  private final byte[] m_buf;
  /**
   * The window covers stream positions m_bufStart up to, but not including, m_bufStart + m_bufLen.
   */
  private long m_bufStart = 0;
  private int m_bufLen = 0;
  private long m_pos = 0;

  public BlobInputStream(Blob b) throws SQLException, IOException
  {
    this(b, DEFAULT_BUFFER_SIZE);
  }

  public BlobInputStream(Blob b, int bufferSize) throws SQLException, IOException
  {
    this(b, b.length(), bufferSize);
  }

  /**
   * Takes the length directly, so a subclass can pass a null blob together with its own length and
   * override getBytes.
   */
  BlobInputStream(Blob b, long length, int bufferSize)
  {
    m_blob = b;
    m_length = length;
    m_buf = new byte[bufferSize];
  }

  /**
   * Reads len bytes from the 1-based position pos1 of the source.
   */
  byte[] getBytes(long pos1, int len) throws SQLException
  {
    return m_blob.getBytes(pos1, len);
  }

  // makes the buffer hold m_pos; false at the end of the data
  private boolean fill() throws IOException
  {
    // No fetch is needed when m_pos already lies inside the window.
    if (m_pos >= m_bufStart && m_pos < m_bufStart + m_bufLen)
      return true;
    if (m_pos >= m_length)
      return false;
    // With length 100000, position 98304 and a 32768-byte buffer, only the last 1696 bytes are
    // fetched.
    int n = (int)Math.min(m_buf.length, m_length - m_pos);
    try
    {
      // The +1 turns the 0-based stream position into the blob's 1-based one. Copying data.length
      // allows a shorter return, and an empty return ends the stream.
      byte[] data = getBytes(m_pos + 1, n);
      System.arraycopy(data, 0, m_buf, 0, data.length);
      m_bufLen = data.length;
    }
    catch (SQLException e)
    {
      throw new IOException(e);
    }
    m_bufStart = m_pos;
    return m_bufLen > 0;
  }

  public int read() throws IOException
  {
    if (!fill())
      return -1;
    return m_buf[(int)(m_pos++ - m_bufStart)] & 0xFF;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    int total = 0;
    // A single call may go across several refills until len bytes are read or the data ends.
    while (total < len && fill())
    {
      int idx = (int)(m_pos - m_bufStart);
      int n = Math.min(len - total, m_bufLen - idx);
      System.arraycopy(m_buf, idx, b, off + total, n);
      total += n;
      m_pos += n;
    }
    // Gives -1 only when nothing could be read; a short read returns the partial count.
    return total == 0 ? -1 : total;
  }

  public long skip(long n) throws IOException
  {
    // Clamped to the bytes left; once past the end, nothing is skipped and the result is 0.
    long skipped = Math.min(n, Math.max(0, m_length - m_pos));
    m_pos += skipped;
    return skipped;
  }

  public void seek(long pos) throws IOException
  {
    // Positions past the end are accepted; later reads there return -1.
    m_pos = pos;
  }

  public long getFilePointer() throws IOException
  {
    return m_pos;
  }

  public boolean canSeekBackwards()
  {
    return true;
  }
}
