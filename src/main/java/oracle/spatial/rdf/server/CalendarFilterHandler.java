package oracle.spatial.rdf.server;

import java.util.Arrays;
import java.util.List;

/**
 * Translates the SPARQL date and time functions. NOW gives a TIMESTAMP WITH TIME ZONE; YEAR,
 * MONTH, DAY, HOURS and MINUTES give integers and SECONDS a decimal, each read from an
 * xsd:dateTime argument in its own time zone.
 */
public class CalendarFilterHandler implements FilterFuncHandler {

  public static final String NOW_FUNC = "NOW";
  public static final String YEAR_FUNC = "YEAR";
  public static final String MONTH_FUNC = "MONTH";
  public static final String DAY_FUNC = "DAY";
  public static final String HOURS_FUNC = "HOURS";
  public static final String MINUTES_FUNC = "MINUTES";
  public static final String SECONDS_FUNC = "SECONDS";

  /**
   * The statement's time, the same for every call within one query
   */
  public static final String NOW_OP = "SYSTIMESTAMP";

  /**
   * The timestamp value of a term; NULL for a term that is not an xsd:dateTime
   */
  public static final String DTIME_VAL_OP = "sem_apis.getV$DateTimeTZVal";

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    String field;
    // The parser has checked the arguments: none for NOW, one for the others.
    if (funcName.equals(NOW_FUNC))
      return NOW_OP;
    else if (funcName.equals(YEAR_FUNC))
      field = "YEAR";
    else if (funcName.equals(MONTH_FUNC))
      field = "MONTH";
    else if (funcName.equals(DAY_FUNC))
      field = "DAY";
    else if (funcName.equals(HOURS_FUNC))
      field = "HOUR";
    else if (funcName.equals(MINUTES_FUNC))
      field = "MINUTE";
    else if (funcName.equals(SECONDS_FUNC))
      field = "SECOND";
    else
      throw new RDFException("Unrecognized date and time function " + funcName);

    // arg[7] holds the argument's type code and arg[9] its SQL value; elements 1 to 5 are the ones
    // passed to DTIME_VAL_OP. parseInt throws on a code that is not a number.
    String[] arg = args.get(0);
    String ts;
    // Type 26 is already a timestamp, such as the result of NOW().
    if (Integer.parseInt(arg[7]) == 26)
      ts = arg[9];
    else
      ts = QueryUtils.buildFuncCall(DTIME_VAL_OP, new int[] {1, 2, 3, 4, 5}, Arrays.asList(arg));
    // EXTRACT reads a zoned timestamp in UTC; the cast keeps the value's own wall-clock time.
    return "EXTRACT(" + field + " FROM CAST(" + ts + " AS TIMESTAMP))";
  }
}
