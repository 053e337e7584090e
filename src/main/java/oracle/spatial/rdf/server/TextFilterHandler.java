/*
 * Translates three text functions, identified by URI, into SQL: textContains becomes a CONTAINS
 * predicate, textScore a score column reference, and like a LIKE comparison. genSQL checks
 * argument shapes for the first two and throws RDFException when they do not fit.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class TextFilterHandler implements FilterFuncHandler {
  
  /*
   * keywords and built-in functions
   */
  public static final String ORATXT_CONTAINS =
    "http://xmlns.oracle.com/rdf/textContains";
  public static final String ORATXT_SCORE = "http://xmlns.oracle.com/rdf/textScore";
  public static final String ORATXT_LIKE = "http://xmlns.oracle.com/rdf/like";
  
  public static final String CONTAINS_OP = "CONTAINS";
  public static final String SCORE_OP = "SCORE";
  public static final String LIKE_OP = "LIKE";

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    String sql = "";
    if (funcName.equals(ORATXT_CONTAINS)) {
      /* check for the correct configuration */
      /*
       * parameters: http://xmlns.oracle.com/rdf/textContains( LocalVar,
       * Literal, [numeric label] )
       */
      if (args.size() == 2 && Integer.valueOf(args.get(0)[7]) == 4
          && args.get(0)[8].equals("LOCAL_VAR")) {
        sql = CONTAINS_OP + "(" + args.get(0)[2] + "," + args.get(1)[0]
            + ") > 0";
      } else if (args.size() == 3
          && Integer.valueOf(args.get(0)[7]) == 4
          && args.get(0)[8].equals("LOCAL_VAR")
          && Integer.valueOf(args.get(2)[7]) == 12) {
        // The constant at index 9 of the third argument becomes the CONTAINS label.
        sql = CONTAINS_OP + "(" + args.get(0)[2] + "," + args.get(1)[0] + ","
            + args.get(2)[9] + ") > 0";
      } else {
        throw new RDFException("Invalid invocation of " + funcName
            + ": first argument must be a local variable,"
            + " second argument must be a plain literal and an optional"
            + " third argument must be a constant numeric value");
      }
    } else if (funcName.equals(ORATXT_SCORE)) {
      if (args.size() != 1
          || Integer.valueOf(args.get(0)[7]) != 12) {
        throw new RDFException("Invalid invocation of " + funcName
            + ": first argument must be a constant numeric value");
      }
      // Giving textScore the same constant used as a textContains label selects the score column
      // named from it, pairing the two calls.
      sql = "R.ANC$" + args.get(0)[9];
    } else if (funcName.equals(ORATXT_LIKE)) {
      // Matches against index 3 when the term type is UR or URI, and against index 2 otherwise.
      sql = "(DECODE(" + args.get(0)[1] + ",'UR'," + args.get(0)[3] + ",'URI',"
          + args.get(0)[3] + "," + args.get(0)[2] + ")) " + LIKE_OP + " "
          + args.get(1)[0];
    }
    return sql;
  }
}
