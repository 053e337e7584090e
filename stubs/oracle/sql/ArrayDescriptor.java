/*
 * Stand-in for the vendor's array type descriptor: it names the SQL collection type of an ARRAY.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
  private final String m_szTypeName;

  private ArrayDescriptor(String typeName) {
    m_szTypeName = typeName;
  }

  /**
   * Takes any name without the database lookup the driver makes.
   */
  public static ArrayDescriptor createDescriptor(String typeName, Connection conn)
    throws SQLException {
    return new ArrayDescriptor(typeName);
  }

  public String getName() {
    return m_szTypeName;
  }
}
