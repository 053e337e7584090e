/*
 * Stand-in for the vendor's statement type. The code casts createStatement() to it and calls
 * enquoteLiteral, which java.sql.Statement already provides.
 */
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
