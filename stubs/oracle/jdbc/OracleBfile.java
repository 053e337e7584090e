/*
 * Stand-in for the vendor's external file handle: open it, read it as a stream, close it.
 */
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

public interface OracleBfile {
  void openFile() throws SQLException;

  InputStream getBinaryStream() throws SQLException;

  void close() throws SQLException;
}
