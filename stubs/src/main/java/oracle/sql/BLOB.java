// Stand-in for the database's BLOB locator: a java.sql.Blob over a growable in-memory byte array.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob
{
  private byte[] m_data;
  private int m_len;

  public BLOB()
  {
    this(new byte[0]);
  }

  public BLOB(byte[] data)
  {
    m_data = data.clone();
    m_len = data.length;
  }

  public long length() throws SQLException
  {
    return m_len;
  }

  public byte[] getBytes(long pos, int len) throws SQLException
  {
    int from = (int) pos - 1;
    return Arrays.copyOfRange(m_data, from, (int) Math.min(m_len, from + (long) len));
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return new ByteArrayInputStream(m_data, 0, m_len);
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  /** Writing past the end grows the BLOB. */
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    int start = (int) pos - 1;
    int end = start + len;
    if (end > m_data.length)
      m_data = Arrays.copyOf(m_data, Math.max(end, 2 * m_data.length));
    System.arraycopy(bytes, offset, m_data, start, len);
    m_len = Math.max(m_len, end);
    return len;
  }

  public void truncate(long len) throws SQLException
  {
    m_len = (int) Math.min(len, m_len);
  }

  /**
   * Does nothing, so this BLOB stays usable, though java.sql.Blob says any later call other than
   * free throws SQLException.
   */
  public void free() throws SQLException
  {
  }

  /**
   * This and the three methods below throw here, while the driver's BLOB implements them.
   */
  public InputStream getBinaryStream(long pos, long len) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(byte[] pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(Blob pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
