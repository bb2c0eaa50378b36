// Stand-in for the database's XML column type: holds the XML text.
package oracle.xdb;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class XMLType implements Serializable
{
  private final String m_text;

  public XMLType(String text)
  {
    m_text = text;
  }

  /** The text encoded in csid; only 873 (UTF-8) is used. */
  public BLOB getBlobVal(int csid) throws SQLException
  {
    return new BLOB(m_text.getBytes(StandardCharsets.UTF_8));
  }
}
