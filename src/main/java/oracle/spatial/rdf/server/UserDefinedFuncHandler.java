package oracle.spatial.rdf.server;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Translates a call of http://xmlns.oracle.com/rdf/extensions/fn into a call of the user's SQL
 * function fn, which takes one MDSYS.SDO_RDF_TERM per argument and returns an MDSYS.SDO_RDF_TERM.
 */
public class UserDefinedFuncHandler implements FilterFuncHandler {

  /**
   * A SQL function name, optionally qualified by schema and package
   */
  private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z][\\w$#]*(\\.[A-Za-z][\\w$#]*){0,2}");

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    // No arity check here: the arguments are passed through as given, and none gives "fn()".
    StringBuilder sb = new StringBuilder(userSQLName(funcName, RDFConstants.oraextf));
    sb.append("(");
    for (int i = 0; i < args.size(); i++) {
      if (i > 0)
        sb.append(", ");
      sb.append(buildTerm(args.get(i)));
    }
    return sb.append(")").toString();
  }

  /**
   * Returns the SQL name that follows the namespace in the function IRI. Anything that is not a
   * plain SQL name names no function.
   */
  protected static String userSQLName(String funcName, String namespace) throws RDFException {
    // indexOf, not startsWith: the name is the text after the first occurrence of the namespace.
    // If the namespace is absent, the empty name fails the pattern.
    int pos = funcName.indexOf(namespace);
    String name = (pos < 0) ? "" : funcName.substring(pos + namespace.length());
    // Only up to three dot-separated parts, each starting with a letter, reach the SQL text;
    // "S.P.F" matches, "1F" or "a;b" do not.
    if (!SQL_NAME.matcher(name).matches())
      throw new RDFException("Unsupported Function: " + funcName);
    return name;
  }

  /**
   * Returns the argument as an MDSYS.SDO_RDF_TERM. Type 27 is one already; any other argument
   * is built from its value type, full name, literal type, language and long value.
   */
  protected static String buildTerm(String[] arg) {
    // arg[7] must parse as an integer. Type 27 reads arg[9], and any other type reads entries up
    // to arg[7].
    if (Integer.parseInt(arg[7]) == 27)
      return arg[9];
    return "MDSYS.SDO_RDF_TERM(" + arg[1] + "," + arg[0] + "," + arg[4] + ","
           + arg[5] + "," + arg[6] + ",1)";
  }
}
