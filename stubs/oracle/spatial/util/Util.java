/*
 * Stand-in for the vendor's SQL name helpers: enquote a name as a quoted identifier, and check a
 * plain name.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {
  /** The name in double quotes, its case kept; a name already in double quotes is returned as is. */
  public static String enquoteNameSQLName(Connection conn, String name, boolean flag)
    throws SQLException {
    return enquoteNameSQLName(conn, name);
  }

  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
    if (name == null || name.length() == 0)
      throw new SQLException("Invalid SQL name: " + name);
    String szInner = name;
    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
      szInner = name.substring(1, name.length() - 1);
    if (szInner.length() == 0 || szInner.indexOf('"') >= 0 || szInner.indexOf('\0') >= 0)
      throw new SQLException("Invalid SQL name: " + name);
    return "\"" + szInner + "\"";
  }

  /** The name itself if it is a plain SQL name (a letter, then letters, digits, _, $ or #) of at most maxLen characters. */
  public static String checkSQLName(String name, int maxLen) throws SQLException {
    if (name == null || name.length() == 0 || name.length() > maxLen
        || !name.matches("\\p{L}[\\p{L}\\p{N}_$#]*"))
      throw new SQLException("Invalid SQL name: " + name);
    return name;
  }
}
