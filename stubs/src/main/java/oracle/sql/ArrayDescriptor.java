// Stand-in for the database's collection type descriptor (the type needs nothing in the host).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private ArrayDescriptor()
  {
  }

  public static ArrayDescriptor createDescriptor(String typeName, Connection conn) throws SQLException
  {
    return new ArrayDescriptor();
  }
}
