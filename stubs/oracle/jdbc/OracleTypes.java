/*
 * Stand-in for the vendor's type codes: only the one the code names.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {
  public static final int ARRAY = Types.ARRAY;
}
