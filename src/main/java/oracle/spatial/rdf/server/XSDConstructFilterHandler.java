/*
 * Generates SQL for XSD constructor calls in SPARQL filters, such as casting a value to
 * xsd:integer. genSQL accepts exactly one argument and picks an expression by function URI. Unless
 * tableOptions contains " SQL_XSD_CAST=FALSE ", integer, decimal, double and float inline a CASE
 * expression from castToDecimal over the argument's column array. dateTime is inlined through
 * castToDateTime only when " TABLE_REWRITE=FALSE " is also present. In every other case a sem_apis
 * cast function is called through QueryUtils.buildFuncCall; string and boolean always take that
 * path.
 */
package oracle.spatial.rdf.server;

import java.util.Arrays;
import java.util.List;

/** XML Schema datatype constructors */
public class XSDConstructFilterHandler implements FilterFuncHandler {

  public static final String BOOL_OP = "sem_apis.castToBoolean";
  public static final String DOUBLE_OP = "sem_apis.castToDouble";
  public static final String FLOAT_OP = "sem_apis.castToFloat";
  public static final String DECIMAL_OP = "sem_apis.castToDecimal";
  public static final String INTEGER_OP = "sem_apis.castToInteger";
  public static final String DATETIME_OP = "sem_apis.castToDateTime";
  public static final String STRING_OP = "sem_apis.castToString";
  
  /**
   * Build the SQL condition to evaluate the result of this function.
   * 
   * @param params the parameters of the function call
   * @param funcUri URI: http://www.w3.org/2001/XMLSchema#xxx
   * @param tableOptions query options
   * @return String containing SQL that implements the function.
   * 
   */
  public String genSQL(List<String[]> params, String funcUri, String tableOptions) 
      throws RDFException {
    String op = "";
    // Default option indexes passed to buildFuncCall; only xsd:string passes a sixth.
    int[] opts = {1, 2, 3, 4, 5};
                 
    // Zero or several arguments are rejected before any URI is examined.
    if (params.size() != 1) 
      throw new RDFException ("Invalid number of arguments to " + funcUri + 
                              ". Expecting 1 argument");
    
    if (funcUri.equals("http://www.w3.org/2001/XMLSchema#string")) {
      op = STRING_OP;
      opts = new int[] {1, 2, 3, 4, 5, 6};
    }
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#boolean"))
      op = BOOL_OP;
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#dateTime")) {
      // inline SQL cast only when table rewrite is disabled
      if (tableOptions.contains(" TABLE_REWRITE=FALSE ") &&
          !tableOptions.contains(" SQL_XSD_CAST=FALSE "))
        return castToDateTime(params);      
      op = DATETIME_OP;
    }
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#integer") || 
             funcUri.equals("http://www.w3.org/2001/XMLSchema#int")) {
      if (!tableOptions.contains(" SQL_XSD_CAST=FALSE "))
        return "TRUNC(" + castToDecimal(params) + ")";
      op = INTEGER_OP;
    }
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#decimal")) {
      if (!tableOptions.contains(" SQL_XSD_CAST=FALSE "))
        return castToDecimal(params);   
      op = DECIMAL_OP;
    }
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#double")) {
      if (!tableOptions.contains(" SQL_XSD_CAST=FALSE "))
        return "TO_BINARY_DOUBLE(" + castToDecimal(params) + ")";   
      op = DOUBLE_OP;
    }
    else if (funcUri.equals("http://www.w3.org/2001/XMLSchema#float")) {
      if (!tableOptions.contains(" SQL_XSD_CAST=FALSE "))
        return "TO_BINARY_FLOAT(" + castToDecimal(params) + ")";   
      op = FLOAT_OP;
    }
    else
      throw new RDFException ("Unrecognized XSD constructor function");
                                  
    // Only the first array of params is passed on as the argument list.
    String sql = QueryUtils.buildFuncCall(op, opts, Arrays.asList(params.get(0)));
    
    // Reference comparison works because op was assigned from the BOOL_OP constant. Comparing the
    // result with 1 turns the numeric result into an SQL condition.
    if (op == BOOL_OP)
      sql = "(" + sql + " = 1)";
    
    return sql;
  }
  
  /**
   * Reads the argument array at index 1 (compared with 'UR', 'URI', 'BN', 'BLN'), index 2 (the
   * value text) and index 4 (the datatype URI). Boolean values map to 1 or 0 through DECODE after
   * NLS_UPPER, so "True" gives 1. Other values that are not in that index-1 list, and whose
   * datatype is null or one of the listed string or numeric types, go through TO_NUMBER, where a
   * conversion error yields NULL. Everything else is NULL, so "abc" gives NULL.
   */
  private String castToDecimal (List<String[]> params) {
    return 
      "(CASE WHEN " + params.get(0)[4] + "='" + "http://www.w3.org/2001/XMLSchema#boolean" + "' THEN\n" +
      "DECODE(NLS_UPPER(" + params.get(0)[2] + "), '1', 1, 'TRUE', 1, '0', 0, 'FALSE', 0)\n" +
      "WHEN " + params.get(0)[1] + " NOT IN ('UR','URI','BN','BLN') AND (" + params.get(0)[4] + " IS NULL OR " + params.get(0)[4] + " " +
      "IN ('" + "http://www.w3.org/2001/XMLSchema#string" + "','" + "http://www.w3.org/2001/XMLSchema#double" + "','" + "http://www.w3.org/2001/XMLSchema#float" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#decimal" + "','" + "http://www.w3.org/2001/XMLSchema#integer" + "','" + "http://www.w3.org/2001/XMLSchema#int" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#nonPositiveInteger" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#negativeInteger" +  "','" + "http://www.w3.org/2001/XMLSchema#long" + "','" + "http://www.w3.org/2001/XMLSchema#short" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#byte" + "','" + "http://www.w3.org/2001/XMLSchema#nonNegativeInteger" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#unsignedLong" + "','" + "http://www.w3.org/2001/XMLSchema#unsignedInt" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#unsignedShort" + "','" + "http://www.w3.org/2001/XMLSchema#unsignedByte" + "'," +
      "'" + "http://www.w3.org/2001/XMLSchema#positiveInteger" + "'"  + ")) THEN\n" +
      "TO_NUMBER(" + params.get(0)[2] + " DEFAULT NULL ON CONVERSION ERROR)\n" +
      "ELSE NULL END)";
  }
  
  /**
   * Applies the same index-1 test and allows only a null, dateTime, date or string datatype.
   * COALESCE then tries four TO_TIMESTAMP_TZ parses in order: a date-only format with 'Z'
   * appended, then as-is, then a full timestamp format with 'Z' appended, then as-is. The first
   * result that is not NULL wins, and if all four fail the result is NULL.
   */
  private String castToDateTime (List<String[]> params) {
    return 
      "(CASE WHEN " + params.get(0)[1] + " NOT IN ('UR','URI','BN','BLN') AND\n" +
      "(" + params.get(0)[4] + " IS NULL OR " + params.get(0)[4] + " " + 
      "IN('" + "http://www.w3.org/2001/XMLSchema#dateTime" + "','" + "http://www.w3.org/2001/XMLSchema#date" + "','"+ "http://www.w3.org/2001/XMLSchema#string" + "'))\n" +
      "THEN COALESCE(TO_TIMESTAMP_TZ(" + params.get(0)[2] + "||" + "'Z'" + " DEFAULT NULL ON CONVERSION ERROR," + "'SYYYY-MM-DDTZH:TZM'" + ")," +
      "TO_TIMESTAMP_TZ(" + params.get(0)[2] + " DEFAULT NULL ON CONVERSION ERROR," + "'SYYYY-MM-DDTZH:TZM'" + ")," +
      "TO_TIMESTAMP_TZ(" + params.get(0)[2] + "||" + "'Z'" + " DEFAULT NULL ON CONVERSION ERROR," + "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'" + ")," +
      "TO_TIMESTAMP_TZ(" + params.get(0)[2] + " DEFAULT NULL ON CONVERSION ERROR," + "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'" + ")) " +
      "ELSE NULL END)";
  }
}
