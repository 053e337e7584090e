/*
 * Stand-in for the vendor's result set type: getCLOB and getBFILE read a column as the
 * stand-in oracle.sql.CLOB and oracle.sql.BFILE.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet {
  CLOB getCLOB(int columnIndex) throws SQLException;

  BFILE getBFILE(int columnIndex) throws SQLException;
}
