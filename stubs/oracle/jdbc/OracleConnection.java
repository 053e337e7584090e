/*
 * Stand-in for the vendor's JDBC connection type (no vendor driver here). The stand-in
 * driver hands out H2 connections wrapped so that they implement this interface; the code calls
 * only java.sql methods on it.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
