// Stand-in for the database's CLOB locator: a java.sql.Clob over a StringBuilder.
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob
{
  private final StringBuilder m_text;

  public CLOB()
  {
    this("");
  }

  public CLOB(String text)
  {
    m_text = new StringBuilder(text);
  }

  public long length() throws SQLException
  {
    return m_text.length();
  }

  public String getSubString(long pos, int len) throws SQLException
  {
    return m_text.substring((int) pos - 1, (int) pos - 1 + len);
  }

  public Reader getCharacterStream() throws SQLException
  {
    return new StringReader(m_text.toString());
  }

  public void truncate(long len) throws SQLException
  {
    m_text.setLength((int) Math.min(len, m_text.length()));
  }

  /** A Writer that overwrites (and extends) the text from 1-based position pos. */
  public Writer setCharacterStream(final long pos) throws SQLException
  {
    return new Writer()
    {
      private int m_pos = (int) pos - 1;

      public void write(char[] c, int off, int len)
      {
        m_text.replace(m_pos, Math.min(m_pos + len, m_text.length()), new String(c, off, len));
        m_pos += len;
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
  }

  /**
   * Does nothing, so this CLOB stays usable, though java.sql.Clob says any later call other than
   * free throws SQLException.
   */
  public void free() throws SQLException
  {
  }

  /**
   * This and every method below throw SQLFeatureNotSupportedException here, while the driver's
   * CLOB implements them, setString included.
   */
  public Reader getCharacterStream(long pos, long len) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public InputStream getAsciiStream() throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public OutputStream setAsciiStream(long pos) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int setString(long pos, String str) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(String pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(Clob pattern, long start) throws SQLException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
