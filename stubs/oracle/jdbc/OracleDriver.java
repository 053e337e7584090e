/*
 * Stand-in for the vendor's JDBC driver. The host database can't be had, so every jdbc:oracle: URL
 * (thin, oci8, kprb) opens one H2 database, named MDSYS so that three-part names such as
 * MDSYS.RDF_APIS.START_BATCH$ resolve, in Oracle mode; the script mdsys.sql sets up the host's
 * tables and procedures that the code calls. No socket is opened and user and password are not
 * checked. Where H2 keeps the data is the system property db.data: a directory (by default the
 * working directory) that holds the file MDSYS.mv.db, or "mem" for a database in memory that lasts
 * as long as the program.
 *
 * Connections, statements and result sets are wrapped (java.lang.reflect.Proxy) so that the
 * code's casts to the oracle.jdbc interfaces hold. An anonymous block (BEGIN ... or DECLARE ...),
 * a call with named parameters and a GRANT are accepted and do nothing: the host's procedures and
 * privileges are not rebuilt. A directory (CREATE OR REPLACE DIRECTORY, DROP DIRECTORY) is a row
 * of ALL_DIRECTORIES, which BFILENAME reads, and a table's storage words (COMPRESS, NOLOGGING) are
 * dropped. Every kprb URL gives the same connection, as in a session inside the database, with
 * auto-commit off.
 */
package oracle.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.CLOB;

public class OracleDriver implements Driver {
  private static final Pattern BLOCK =
    Pattern.compile("(?is)\\s*((BEGIN|DECLARE|GRANT)\\b|\\{\\s*call\\s[^(]*\\([^)]*=>).*");
  private static final Pattern DIRECTORY = Pattern.compile(
    "(?is)\\s*(CREATE\\s+OR\\s+REPLACE|DROP)\\s+DIRECTORY\\s+(\"[^\"]+\"|\\S+)"
    + "(?:\\s+AS\\s+'((?:[^']|'')*)')?\\s*");
  private static final Pattern STORAGE =
    Pattern.compile("(?is)(\\s*CREATE\\s+TABLE\\s.*?)(\\s+(COMPRESS|NOLOGGING))+\\s*");

  /** The connection that every jdbc:oracle:kprb: URL gives. */
  private static Connection s_kprb;

  /** The H2 URL that every jdbc:oracle: URL stands for. */
  static String h2Url() {
    String szData = System.getProperty("db.data", ".");
    String szWhere = "mem".equals(szData) ? "mem:MDSYS;DB_CLOSE_DELAY=-1"
                                          : new File(szData, "MDSYS").getAbsolutePath();
    return "jdbc:h2:" + szWhere + ";MODE=Oracle;NON_KEYWORDS=VALUE"
      + ";INIT=RUNSCRIPT FROM 'classpath:/mdsys.sql'";
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    if (!url.startsWith("jdbc:oracle:kprb:"))
      return (Connection)wrap(DriverManager.getConnection(h2Url(), "sa", ""), null);
    // kprb is the connection of the session that calls into the database: one for the program,
    // left to the caller to commit, so auto-commit is off.
    synchronized (OracleDriver.class) {
      if (s_kprb == null || s_kprb.isClosed()) {
        s_kprb = (Connection)wrap(DriverManager.getConnection(h2Url(), "sa", ""), null);
        s_kprb.setAutoCommit(false);
      }
      return s_kprb;
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  /**
   * The version is fixed at 1.0 here, where the vendor's driver reports its own release.
   */
  public int getMajorVersion() { return 1; }
  public int getMinorVersion() { return 0; }
  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Wraps an H2 object in the oracle.jdbc interface that the code casts it to. A null target
   * stands for an accepted block. conn is the wrapped connection, null when target is one.
   */
  private static Object wrap(Object target, Connection conn) {
    Class<?> type = target instanceof Connection ? OracleConnection.class
      : target instanceof CallableStatement ? OracleCallableStatement.class
      : target instanceof PreparedStatement ? OraclePreparedStatement.class
      : target instanceof Statement ? OracleStatement.class
      : target instanceof ResultSet ? OracleResultSet.class : null;
    if (type == null)
      return target;
    Handler h = new Handler(target, conn);
    Object proxy = Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                          new Class<?>[] { type }, h);
    if (conn == null)
      h.m_conn = (Connection)proxy;
    return proxy;
  }

  /** A statement that accepts every call and does nothing, for an anonymous block. */
  private static Object block(Class<?> type, Connection conn) {
    Class<?> iface = type == CallableStatement.class ? OracleCallableStatement.class
      : type == PreparedStatement.class ? OraclePreparedStatement.class : OracleStatement.class;
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                  new Class<?>[] { iface }, new Handler(null, conn));
  }

  private static final class Handler implements InvocationHandler {
    private final Object m_target;
    private Connection m_conn;
    private int m_iBatch = 1;
    private int m_iQueued = 0;

    Handler(Object target, Connection conn) {
      m_target = target;
      m_conn = conn;
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
      String szName = m.getName();
      if (m.getDeclaringClass() == Object.class) {
        if (szName.equals("equals"))
          return proxy == a[0];
        if (szName.equals("hashCode"))
          return System.identityHashCode(proxy);
        return "stand-in " + (m_target == null ? "block" : m_target.toString());
      }
      if (a != null && a.length > 0 && a[0] instanceof String
          && (szName.startsWith("prepare") || szName.startsWith("execute")
              || szName.equals("addBatch"))
          && BLOCK.matcher((String)a[0]).matches()) {
        if (szName.startsWith("prepare"))
          return block(m.getReturnType(), m_conn);
        // A block's execute gives false and its executeUpdate 0 here, where the vendor's driver
        // runs the block.
        return nothing(m.getReturnType());
      }
      if (m_target == null)
        return szName.equals("getConnection") ? m_conn : nothing(m.getReturnType());
      if (a != null && a.length > 0 && a[0] instanceof String && szName.startsWith("execute")) {
        Matcher dir = DIRECTORY.matcher((String)a[0]), storage = STORAGE.matcher((String)a[0]);
        if (dir.matches()) {
          directory(dir, ((Statement)m_target).getConnection());
          return nothing(m.getReturnType());
        }
        if (storage.matches())
          a[0] = storage.group(1);
      }

      switch (szName) {
        case "getConnection":
          return m_conn;
        case "setExecuteBatch":
          m_iBatch = Math.max(1, (Integer)a[0]);
          return null;
        case "sendBatch":
          return send();
        case "executeUpdate":
          if (a == null && m_iBatch > 1) {
            ((PreparedStatement)m_target).addBatch();
            return ++m_iQueued >= m_iBatch ? send() : 0;
          }
          break;
        case "getCLOB":
          Clob c = ((ResultSet)m_target).getClob((Integer)a[0]);
          return c == null ? null : new CLOB(c);
        case "getBFILE":
          String szPath = ((ResultSet)m_target).getString((Integer)a[0]);
          return szPath == null ? null : new BFILE(szPath);
        case "getARRAY":
          Array arr = ((CallableStatement)m_target).getArray((Integer)a[0]);
          return arr == null ? null : new ARRAY(null, m_conn, arr.getArray());
        default:
          break;
      }
      Object r;
      try {
        r = m.invoke(m_target, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      Class<?> rt = m.getReturnType();
      if (rt == Statement.class || rt == PreparedStatement.class
          || rt == CallableStatement.class || rt == ResultSet.class)
        return wrap(r, m_conn);
      return r;
    }

    /** Records or drops a directory in ALL_DIRECTORIES; a name not in quotes is upper case. */
    private static void directory(Matcher dir, Connection h2) throws SQLException {
      String szDir = dir.group(2).startsWith("\"")
        ? dir.group(2).substring(1, dir.group(2).length() - 1) : dir.group(2).toUpperCase();
      boolean bDrop = dir.group(1).toUpperCase().equals("DROP");
      try (PreparedStatement ps = h2.prepareStatement(bDrop
             ? "DELETE FROM PUBLIC.ALL_DIRECTORIES WHERE DIRECTORY_NAME = ?"
             : "MERGE INTO PUBLIC.ALL_DIRECTORIES KEY (DIRECTORY_NAME) VALUES (?, ?)")) {
        ps.setString(1, szDir);
        if (!bDrop)
          ps.setString(2, dir.group(3).replace("''", "'"));
        ps.executeUpdate();
      }
    }

    /** Sends the queued rows; returns how many rows they changed. */
    private int send() throws SQLException {
      if (m_iQueued == 0)
        return 0;
      m_iQueued = 0;
      int iRows = 0;
      for (int n : ((PreparedStatement)m_target).executeBatch())
        iRows += n == Statement.SUCCESS_NO_INFO ? 1 : Math.max(n, 0);
      return iRows;
    }

    /** The value of a call that does nothing: zero, false, an empty int[] or null. */
    private static Object nothing(Class<?> type) {
      if (type == int[].class)
        return new int[0];
      if (!type.isPrimitive() || type == void.class)
        return null;
      return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }
  }
}
