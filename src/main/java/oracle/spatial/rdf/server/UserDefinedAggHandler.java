package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates a call of http://xmlns.oracle.com/rdf/aggExtensions/agg into the user's SQL
 * aggregate agg over the MDSYS.SDO_RDF_TERM of its one argument. The options, " DISTINCT " or
 * "", go before the argument.
 */
public class UserDefinedAggHandler implements FilterFuncHandler {

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    // The name is checked before the argument count, so an unsupported name fails even with one
    // argument.
    String name = UserDefinedFuncHandler.userSQLName(funcName, RDFConstants.oraexta);
    // A SQL aggregate takes a single argument.
    if (args.size() != 1)
      throw new RDFException("Invalid number of arguments to " + funcName
                             + ". Expecting 1 argument");
    // Example: options " DISTINCT " give "agg( DISTINCT MDSYS.SDO_RDF_TERM(...))".
    return name + "(" + options + UserDefinedFuncHandler.buildTerm(args.get(0)) + ")";
  }
}
