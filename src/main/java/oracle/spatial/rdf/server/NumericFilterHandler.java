package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates the SPARQL numeric functions ABS, ROUND, CEIL, FLOOR and RAND into SQL number
 * expressions. An argument that is already a SQL number is used as it is; any other term goes
 * through sem_apis.getV$NumericVal, which gives NULL for a term that is not numeric.
 */
public class NumericFilterHandler implements FilterFuncHandler {

  public static final String ABS_FUNC = "ABS";
  public static final String ROUND_FUNC = "ROUND";
  public static final String CEIL_FUNC = "CEIL";
  public static final String FLOOR_FUNC = "FLOOR";
  /**
   * Compared with equals, so the name must come in upper case.
   */
  public static final String RAND_FUNC = "RAND";

  /**
   * A number in [0, 1), drawn again for each row
   */
  public static final String RAND_OP = "DBMS_RANDOM.VALUE";

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    // Checked before RAND so that an unknown name always throws.
    if (!funcName.equals(ABS_FUNC) && !funcName.equals(ROUND_FUNC)
        && !funcName.equals(CEIL_FUNC) && !funcName.equals(FLOOR_FUNC)
        && !funcName.equals(RAND_FUNC))
      throw new RDFException("Unrecognized numeric function " + funcName);

    // The parser has checked the arguments: none for RAND, one for the others.
    if (funcName.equals(RAND_FUNC))
      return RAND_OP;

    // The half-up form below: ROUND(2.5) gives FLOOR(3.0) = 3, and ROUND(-2.6) gives FLOOR(-2.1) =
    // -3.
    String num = QueryUtils.buildOptNumber(args.get(0));
    // SPARQL rounds a half towards positive infinity (ROUND(-2.5) is -2), while the SQL ROUND
    // rounds it away from zero.
    if (funcName.equals(ROUND_FUNC))
      return "FLOOR(" + num + " + 0.5)";
    // ABS, CEIL and FLOOR have the same name in SQL.
    return funcName + "(" + num + ")";
  }
}
