package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates the property graph tests of the http://xmlns.oracle.com/pg/ namespace into SQL
 * conditions on the value type and name of their one argument. Vertex, edge and property IRIs
 * are told apart by their name prefix, which is the namespace of their kind.
 */
public class PGFilterHandler implements FilterFuncHandler {

  /**
   * Full IRIs compared with equals, so funcName must be the expanded IRI, not a prefixed name.
   */
  public static final String IS_VERTEX_FUNC = RDFConstants.orapgnsp + "isVertex";
  public static final String IS_EDGE_FUNC = RDFConstants.orapgnsp + "isEdge";
  public static final String IS_VERTEX_PROPERTY_FUNC = RDFConstants.orapgnsp + "isVertexProperty";
  public static final String IS_EDGE_PROPERTY_FUNC = RDFConstants.orapgnsp + "isEdgeProperty";
  public static final String IS_PROPERTY_FUNC = RDFConstants.orapgnsp + "isProperty";
  public static final String IS_VALUE_FUNC = RDFConstants.orapgnsp + "isValue";
  public static final String IS_VERTEX_LABEL_PROPERTY_FUNC =
    RDFConstants.orapgnsp + "isVertexLabelProperty";
  public static final String IS_VERTEX_ID_PROPERTY_FUNC =
    RDFConstants.orapgnsp + "isVertexIdProperty";
  public static final String IS_EDGE_LABEL_PROPERTY_FUNC =
    RDFConstants.orapgnsp + "isEdgeLabelProperty";
  public static final String IS_EDGE_ID_PROPERTY_FUNC =
    RDFConstants.orapgnsp + "isEdgeIdProperty";

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    if (args.size() != 1)
      throw new RDFException("Invalid number of arguments to " + funcName
                             + ". Expecting 1 argument");
    // arg[1] is tested against type lists, arg[2] against a whole namespace and arg[0] against a
    // full IRI.
    String[] arg = args.get(0);
    // A property value is a literal; everything else the tests accept is a URI.
    if (funcName.equals(IS_VALUE_FUNC))
      return "(" + arg[1] + " IN " + RDFConstants.ALL_LIT_TYPES + ")";

    String test;
    // arg[2] must equal the namespace exactly; a name only starting with it fails.
    if (funcName.equals(IS_VERTEX_FUNC))
      test = arg[2] + " = '" + RDFConstants.pgndnsp + "'";
    else if (funcName.equals(IS_EDGE_FUNC))
      test = arg[2] + " = '" + RDFConstants.pgednsp + "'";
    else if (funcName.equals(IS_VERTEX_PROPERTY_FUNC))
      test = arg[2] + " = '" + RDFConstants.pgndknsp + "'";
    else if (funcName.equals(IS_EDGE_PROPERTY_FUNC))
      test = arg[2] + " = '" + RDFConstants.pgedknsp + "'";
    else if (funcName.equals(IS_PROPERTY_FUNC))
      test = arg[2] + " IN ('" + RDFConstants.pgndknsp + "','" + RDFConstants.pgedknsp + "')";
    // The label and id properties are single IRIs, compared by their full name.
    else if (funcName.equals(IS_VERTEX_LABEL_PROPERTY_FUNC))
      test = arg[0] + " = '" + RDFConstants.pgndlk + "'";
    else if (funcName.equals(IS_VERTEX_ID_PROPERTY_FUNC))
      test = arg[0] + " = '" + RDFConstants.pgndik + "'";
    else if (funcName.equals(IS_EDGE_LABEL_PROPERTY_FUNC))
      test = arg[0] + " = '" + RDFConstants.pgedlk + "'";
    else if (funcName.equals(IS_EDGE_ID_PROPERTY_FUNC))
      test = arg[0] + " = '" + RDFConstants.pgedik + "'";
    else
      throw new RDFException("Unrecognized property graph function " + funcName);

    // The URI type test is ANDed, so a literal whose text equals the namespace or IRI does not
    // pass.
    return "(" + arg[1] + " IN " + RDFConstants.URI_TYPES + " AND " + test + ")";
  }
}
