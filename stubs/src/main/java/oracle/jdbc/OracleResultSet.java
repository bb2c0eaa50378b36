// Stand-in for the database driver's result set type; the host's result sets implement it.
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
