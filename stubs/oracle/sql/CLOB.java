/*
 * Stand-in for the vendor's CLOB class: a java.sql.Clob that hands every call on to a Clob of the
 * stand-in database (H2), made by createTemporary or read by OracleResultSet.getCLOB.
 */
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob {
  public static final int DURATION_SESSION = 10;

  private final Clob m_clob;

  public CLOB(Clob clob) {
    m_clob = clob;
  }

  /** A new empty CLOB of the connection's database; cache and duration do not apply here. */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration)
    throws SQLException {
    return new CLOB(conn.createClob());
  }

  /** The size of buffer that suits reading this CLOB in chunks. */
  public int getBufferSize() {
    // Fixed in this stub; the driver works the size out from the LOB's chunk size.
    return 8192;
  }

  public long length() throws SQLException { return m_clob.length(); }
  public String getSubString(long pos, int length) throws SQLException { return m_clob.getSubString(pos, length); }
  public Reader getCharacterStream() throws SQLException { return m_clob.getCharacterStream(); }
  public Reader getCharacterStream(long pos, long length) throws SQLException { return m_clob.getCharacterStream(pos, length); }
  public InputStream getAsciiStream() throws SQLException { return m_clob.getAsciiStream(); }
  public long position(String searchstr, long start) throws SQLException { return m_clob.position(searchstr, start); }
  public long position(Clob searchstr, long start) throws SQLException { return m_clob.position(searchstr, start); }
  public int setString(long pos, String str) throws SQLException { return m_clob.setString(pos, str); }
  public int setString(long pos, String str, int offset, int len) throws SQLException { return m_clob.setString(pos, str, offset, len); }
  public OutputStream setAsciiStream(long pos) throws SQLException { return m_clob.setAsciiStream(pos); }
  public Writer setCharacterStream(long pos) throws SQLException { return m_clob.setCharacterStream(pos); }
  public void truncate(long len) throws SQLException { m_clob.truncate(len); }
  public void free() throws SQLException { m_clob.free(); }
}
