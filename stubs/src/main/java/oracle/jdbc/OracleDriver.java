// Stand-in for the database driver's server-side entry: the session's default connection is the host's (OracleHost).
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection defaultConnection() throws SQLException
  {
    return OracleHost.defaultConnection();
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    return acceptsURL(url) ? defaultConnection() : null;
  }

  public boolean acceptsURL(String url)
  {
    // Only the server-side kprb URL prefix is accepted, whereas the real driver also accepts other
    // forms such as jdbc:oracle:thin: URLs.
    return url.startsWith("jdbc:oracle:kprb:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
