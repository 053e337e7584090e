/*
 * Stand-in for the vendor's prepared statement type: adds deferred batching. After
 * setExecuteBatch(n), executeUpdate() queues the row and sends the queue once n rows are waiting;
 * sendBatch() sends what is left. Both return the number of rows sent.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
  void setExecuteBatch(int batchValue) throws SQLException;

  int sendBatch() throws SQLException;
}
