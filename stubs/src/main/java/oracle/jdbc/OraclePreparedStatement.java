// Stand-in for the database driver's prepared statement type; the host's statements implement it.
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement
{
}
