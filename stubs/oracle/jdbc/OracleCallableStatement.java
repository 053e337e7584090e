/*
 * Stand-in for the vendor's callable statement type: getARRAY reads an OUT parameter
 * as an oracle.sql.ARRAY.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement {
  ARRAY getARRAY(int parameterIndex) throws SQLException;
}
