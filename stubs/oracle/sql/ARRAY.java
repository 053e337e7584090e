/*
 * Stand-in for the vendor's ARRAY class: a java.sql.Array holding its elements in memory, of the
 * collection type that its descriptor names.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements Array {
  private final ArrayDescriptor m_desc;
  private final Object[] m_elements;

  public ARRAY(ArrayDescriptor desc, Connection conn, Object elements) throws SQLException {
    m_desc = desc;
    m_elements = (Object[])elements;
  }

  public String getBaseTypeName() { return m_desc == null ? null : m_desc.getName(); }
  /**
   * Fixed JAVA_OBJECT here; Oracle's ARRAY reports the elements' SQL type.
   */
  public int getBaseType() { return Types.JAVA_OBJECT; }
  public Object getArray() { return m_elements; }
  public Object getArray(Map<String, Class<?>> map) { return m_elements; }
  public Object getArray(long index, int count) {
    return Arrays.copyOfRange(m_elements, (int)index - 1, (int)index - 1 + count);
  }
  public Object getArray(long index, int count, Map<String, Class<?>> map) { return getArray(index, count); }
  /**
   * Each getResultSet form throws here; Oracle's ARRAY returns rows of index and element.
   */
  public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(long index, int count) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void free() {}
}
