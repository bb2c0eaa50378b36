// Stand-in for the database's collection value: keeps the Java array as given.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY
{
  private final Object m_elements;

  public ARRAY(ArrayDescriptor type, Connection conn, Object elements) throws SQLException
  {
    m_elements = elements;
  }

  public Object getArray() throws SQLException
  {
    return m_elements;
  }
}
