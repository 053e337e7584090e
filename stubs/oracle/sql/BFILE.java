/*
 * Stand-in for the vendor's BFILE class: a handle on a file of this machine, named by its path.
 */
package oracle.sql;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import oracle.jdbc.OracleBfile;

public class BFILE implements OracleBfile {
  private final String m_szPath;
  private InputStream m_in;

  public BFILE(String path) {
    m_szPath = path;
  }

  public void openFile() throws SQLException {
    try {
      // Opens a local path here; the driver reads the file from the database server.
      m_in = new FileInputStream(m_szPath);
    } catch (IOException e) {
      throw new SQLException("Cannot open file " + m_szPath, e);
    }
  }

  public InputStream getBinaryStream() throws SQLException {
    if (m_in == null)
      openFile();
    return m_in;
  }

  public void close() throws SQLException {
    try {
      if (m_in != null)
        m_in.close();
    } catch (IOException e) {
      throw new SQLException(e);
    } finally {
      m_in = null;
    }
  }
}
