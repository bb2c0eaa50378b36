package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * A DicomOutputStream that writes into a seekable memory buffer, so lengths can be patched by
 * seeking back, and hands the whole buffer to a plain target stream (e.g. a deflater) on close.
 */
public class DicomSeekBufferOutputStream extends DicomOutputStream
{
  private final OutputStream m_target;
  private final MemoryBuffer m_buf;

  /**
   * The buffer starts at 8192 bytes and grows as needed.
   */
  public DicomSeekBufferOutputStream(OutputStream target)
  {
    this(target, new MemoryBuffer());
  }

  private DicomSeekBufferOutputStream(OutputStream target, MemoryBuffer buf)
  {
    super(buf);
    m_target = target;
    m_buf = buf;
  }

  /** takes over byte order, VR type, DICOM object and current scope */
  public void copySettings(DicomOutputStream src) throws IOException
  {
    setByteOrder(src.getByteOrder());
    setVRType(src.getVRType());
    setDicomObj(src.getDicomObj());
    setCurScope(src.getCurScope());
  }

  /** nothing leaves the buffer before close */
  public void flush() throws IOException
  {
  }

  /**
   * Writes the buffered bytes to the target and closes it; closing a deflater finishes it and
   * closes the stream it writes to.
   */
  public void close() throws IOException
  {
    // Writes up to the highest position ever written, not up to the current pointer; the int cast
    // limits the buffer to 2 GB.
    m_target.write(m_buf.m_data, 0, (int)m_buf.m_len);
    m_target.close();
  }

  /** growable byte array with a file pointer */
  private static class MemoryBuffer extends SeekableOutputStream
  {
    byte[] m_data = new byte[8192];
    long m_len = 0;
    long m_pos = 0;

    private void ensure(long size)
    {
      // Growing to at least double the size keeps repeated appends cheap.
      if (size > m_data.length)
        m_data = Arrays.copyOf(m_data, (int)Math.max(size, 2L * m_data.length));
    }

    public void write(int b) throws IOException
    {
      ensure(m_pos + 1);
      m_data[(int)m_pos++] = (byte)b;
      // m_len is the high-water mark, so overwriting after a seek back keeps the length.
      if (m_pos > m_len)
        m_len = m_pos;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      ensure(m_pos + len);
      System.arraycopy(b, off, m_data, (int)m_pos, len);
      m_pos += len;
      if (m_pos > m_len)
        m_len = m_pos;
    }

    public long length() throws IOException
    {
      return m_len;
    }

    public long getFilePointer() throws IOException
    {
      return m_pos;
    }

    public void seek(long pos) throws IOException
    {
      ensure(pos);
      // Seeking past the end extends the buffer with zero bytes.
      if (pos > m_len)
      {
        Arrays.fill(m_data, (int)m_len, (int)pos, (byte)0);
        m_len = pos;
      }
      m_pos = pos;
    }

    public void truncate(long len) throws IOException
    {
      // Only shrinks. Bytes past the new length stay in the array but are not written on close.
      if (len < m_len)
        m_len = len;
      if (m_pos > m_len)
        m_pos = m_len;
    }
  }
}
