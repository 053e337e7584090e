package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates one SPARQL function call into SQL. SPARQLEngine.populateFuncHandMap registers a
 * handler under each function name; Filter calls it with the arguments of the call.
 */
public interface FilterFuncHandler {

  /**
   * Returns the SQL expression of the function call.
   *
   * @param args one row per argument, as Filter.prepareExtFuncArgs sets them: 0 full value name,
   *          1 value type, 2 name prefix, 3 name suffix, 4 literal type, 5 language tag, 6 long
   *          value, 7 return type code, 8 LOCAL_VAR or NON_LOCAL_VAR for a variable and the
   *          argument's own SQL for a geometry, 9 the argument's own SQL, 10 the argument's term
   *          string, as QueryUtils.buildOptTerm gives it
   * @param funcName the function name or IRI
   * @param options BASE_URI=<base> for IRI and URI, " DISTINCT " for a user aggregate, or ""
   * @return String containing SQL that implements the function
   * @throws RDFException for an unknown function or an invalid invocation
   */
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException;
}
