// Stand-in for the database's external file locator: read-only access to a file.
package oracle.sql;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BFILE
{
  private final File m_file;

  public BFILE(File file)
  {
    m_file = file;
  }

  public long length() throws SQLException
  {
    try (RandomAccessFile f = new RandomAccessFile(m_file, "r"))
    {
      return f.length();
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /** Up to len bytes from 1-based position pos1; fewer at the end of the file. */
  public byte[] getBytes(long pos1, int len) throws SQLException
  {
    // Reads without a prior open, unlike a real BFILE.
    try (RandomAccessFile f = new RandomAccessFile(m_file, "r"))
    {
      byte[] b = new byte[(int) Math.max(0, Math.min(len, f.length() - (pos1 - 1)))];
      f.seek(pos1 - 1);
      f.readFully(b);
      return b;
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }
}
