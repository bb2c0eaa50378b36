// Stand-in for the database server that ran this code: one shared session on an in-memory H2 database
// (ORDSYS, Oracle mode) made from orddata.sql. A thin Proxy wrapper adds only what the given SQL and casts need:
// Oracle statement/result set types, executeQuery(String) on a prepared statement, BEGIN ... END; blocks
// and "xmlserialize(document X as clob)" read as X. getDocumentContent is the ORD_DICOM_ADMIN alias.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.xdb.XMLType;

public final class OracleHost implements InvocationHandler
{
  private static final String URL = "jdbc:h2:mem:ORDSYS;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;"
    + "INIT=RUNSCRIPT FROM 'classpath:/oracle/ord/dicom/repos/orddata.sql'";
  private static Connection s_conn;
  private static Connection s_h2;

  private final Object m_target;
  private final String m_block;

  private OracleHost(Object target, String block)
  {
    m_target = target;
    m_block = block;
  }

  static synchronized Connection defaultConnection() throws SQLException
  {
    if (s_conn == null)
    {
      Properties p = new Properties();
      p.setProperty("user", "ORDSYS");
      s_h2 = org.h2.Driver.load().connect(URL, p);
      s_conn = (Connection) wrap(s_h2, null, Connection.class);
    }
    return s_conn;
  }

  /** The ORD_DICOM_ADMIN.GETDOCUMENTCONTENT alias: a stored document as an XMLType. */
  public static XMLType getDocumentContent(Connection conn, String docName) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement("select DOC_CONTENT from ORDDATA.ORDDCM_DOCS where DOC_NAME = ?"))
    {
      ps.setString(1, docName);
      try (ResultSet rs = ps.executeQuery())
      {
        return rs.next() ? new XMLType(rs.getString(1)) : null;
      }
    }
  }

  private static Object wrap(Object target, String block, Class<?>... types)
  {
    return Proxy.newProxyInstance(OracleHost.class.getClassLoader(), types, new OracleHost(target, block));
  }

  private static boolean isBlock(String sql)
  {
    return sql.trim().regionMatches(true, 0, "BEGIN", 0, 5);
  }

  private static void runBlock(String sql) throws SQLException
  {
    String body = sql.trim().replaceAll("(?is)^begin\\s+(.*?)\\s*end\\s*;?$", "$1");
    if (body.replaceAll("\\s", "").equalsIgnoreCase("ord_dicom.setDataModel;"))
    {
      setDataModel();
      return;
    }
    try (Statement st = s_h2.createStatement())
    {
      // Oracle runs the block as one PL/SQL unit; here its body is split at each semicolon and
      // every piece runs as a separate H2 statement.
      for (String s : body.split(";"))
        if (!s.isBlank())
          st.execute(s);
    }
  }

  /** ord_dicom.setDataModel: the Java stored procedure DicomRepos.setDataModel('DEFAULT', session user), in-process. */
  private static void setDataModel() throws SQLException
  {
    try
    {
      Class.forName("oracle.ord.dicom.repos.DicomRepos").getMethod("setDataModel", String.class, String.class)
        .invoke(null, "DEFAULT", s_h2.getMetaData().getUserName());
    }
    catch (Throwable e)
    {
      Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
      throw new SQLException(t.getMessage(), t);
    }
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    String name = m.getName();
    if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare") || name.startsWith("execute")))
      args[0] = ((String) args[0]).replaceAll("(?is)xmlserialize\\s*\\(\\s*document\\s+(.+?)\\s+as\\s+clob\\s*\\)", "$1");
    Object result;
    try
    {
      if (m_target instanceof Connection && name.startsWith("prepare") && isBlock((String) args[0]))
        result = s_h2.createStatement();
      else if (m_block != null && name.equals("execute") && args == null)
      {
        runBlock(m_block);
        return false;
      }
      else if (m_target instanceof PreparedStatement && name.startsWith("execute") && args != null && args[0] instanceof String)
      {
        Statement st = s_h2.createStatement();
        st.closeOnCompletion();
        result = m.invoke(st, args);
      }
      else
        result = m.invoke(m_target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
    if (result instanceof ResultSet)
      return wrap(result, null, OracleResultSet.class);
    if (result instanceof Statement)
      return wrap(result, name.startsWith("prepare") && isBlock((String) args[0]) ? (String) args[0] : null,
                  OraclePreparedStatement.class, CallableStatement.class);
    return result;
  }
}
