package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates the GeoSPARQL functions and the spatial functions of the
 * http://xmlns.oracle.com/rdf/geo/ namespace into SDO SQL. A geometry argument is either an
 * SDO_GEOMETRY already (type 25) or a term that MDSYS.SDO_RDF.GETV$GEOMETRYVAL turns into one in
 * the network's SRID, in the same form as the network's spatial index column, so that a local
 * variable's geometry can be searched with the index operators. The tolerance is the network's.
 */
public class SpatialFilterHandler implements FilterFuncHandler {

  public static final String OGC_FUNC_NS = "http://www.opengis.net/def/function/geosparql/";
  public static final String OGC_UOM_NS = "http://www.opengis.net/def/uom/OGC/1.0/";

  /* GeoSPARQL functions */
  public static final String OGC_RELATE = OGC_FUNC_NS + "relate";
  public static final String OGC_DISTANCE = OGC_FUNC_NS + "distance";
  public static final String OGC_BUFFER = OGC_FUNC_NS + "buffer";
  public static final String OGC_ENVELOPE = OGC_FUNC_NS + "envelope";
  public static final String OGC_CONVEX_HULL = OGC_FUNC_NS + "convexHull";
  public static final String OGC_DIFFERENCE = OGC_FUNC_NS + "difference";
  public static final String OGC_SYM_DIFFERENCE = OGC_FUNC_NS + "symDifference";
  public static final String OGC_UNION = OGC_FUNC_NS + "union";
  public static final String OGC_INTERSECTION = OGC_FUNC_NS + "intersection";
  public static final String OGC_GET_SRID = OGC_FUNC_NS + "getSRID";
  public static final String OGC_BOUNDARY = OGC_FUNC_NS + "boundary";
  public static final String OGC_SF_EQUALS = OGC_FUNC_NS + "sfEquals";
  public static final String OGC_SF_DISJOINT = OGC_FUNC_NS + "sfDisjoint";
  public static final String OGC_SF_INTERSECTS = OGC_FUNC_NS + "sfIntersects";
  public static final String OGC_SF_TOUCHES = OGC_FUNC_NS + "sfTouches";
  public static final String OGC_SF_CROSSES = OGC_FUNC_NS + "sfCrosses";
  public static final String OGC_SF_WITHIN = OGC_FUNC_NS + "sfWithin";
  public static final String OGC_SF_CONTAINS = OGC_FUNC_NS + "sfContains";
  public static final String OGC_SF_OVERLAPS = OGC_FUNC_NS + "sfOverlaps";

  /* http://xmlns.oracle.com/rdf/geo/ functions */
  public static final String ORA_WITHIN_DISTANCE = RDFConstants.orageonsp + "withinDistance";
  public static final String ORA_IDX_WITHIN_DISTANCE = RDFConstants.orageonsp + "idxWithinDistance";
  public static final String ORA_FUNC_WITHIN_DISTANCE = RDFConstants.orageonsp + "funcWithinDistance";
  public static final String ORA_RELATE = RDFConstants.orageonsp + "relate";
  public static final String ORA_IDX_RELATE = RDFConstants.orageonsp + "idxRelate";
  public static final String ORA_FUNC_RELATE = RDFConstants.orageonsp + "funcRelate";
  public static final String ORA_NEAREST_NEIGHBOR = RDFConstants.orageonsp + "nearestNeighbor";
  public static final String ORA_AREA = RDFConstants.orageonsp + "area";
  public static final String ORA_CENTROID = RDFConstants.orageonsp + "centroid";
  public static final String ORA_LENGTH = RDFConstants.orageonsp + "length";
  public static final String ORA_MAX_MBR_ORDINATE = RDFConstants.orageonsp + "maxMbrOrdinate";
  public static final String ORA_MIN_MBR_ORDINATE = RDFConstants.orageonsp + "minMbrOrdinate";
  public static final String ORA_DISTANCE = RDFConstants.orageonsp + "distance";
  public static final String ORA_BUFFER = RDFConstants.orageonsp + "buffer";
  public static final String ORA_CONVEX_HULL = RDFConstants.orageonsp + "convexHull";
  public static final String ORA_INTERSECTION = RDFConstants.orageonsp + "intersection";
  public static final String ORA_UNION = RDFConstants.orageonsp + "union";
  public static final String ORA_DIFFERENCE = RDFConstants.orageonsp + "difference";
  public static final String ORA_XOR = RDFConstants.orageonsp + "xor";
  public static final String ORA_MBR = RDFConstants.orageonsp + "mbr";
  public static final String ORA_SDO_JOIN = RDFConstants.orageonsp + "sdoJoin";
  public static final String ORA_SDO_DIST_JOIN = RDFConstants.orageonsp + "sdoDistJoin";
  public static final String ORA_GET_SRID = RDFConstants.orageonsp + "getSRID";
  public static final String ORA_AGGR_CENTROID = RDFConstants.orageonsp + "aggrCentroid";
  public static final String ORA_AGGR_CONCAT_LINES = RDFConstants.orageonsp + "aggrConcatLines";
  public static final String ORA_AGGR_CONVEXHULL = RDFConstants.orageonsp + "aggrConvexhull";
  public static final String ORA_AGGR_MBR = RDFConstants.orageonsp + "aggrMBR";
  public static final String ORA_AGGR_UNION = RDFConstants.orageonsp + "aggrUnion";

  /**
   * The geometry of a term, as in the network's function-based spatial index
   */
  public static final String GEOM_VAL_OP = "MDSYS.SDO_RDF.GETV$GEOMETRYVAL";

  /**
   * The term columns end with this in the index column; what follows is the rest of the call
   */
  private static final String GEOM_COL_ARGS = "LONG_VALUE,";

  /**
   * The SRID IRIs, as Filter writes them before a geometry's WKT
   */
  public static final String SRID_NS = RDFConstants.orageonsp + "srid/";

  private SQLGenContext ctx;

  private boolean strictOGC;

  /**
   * @param ctx SQL generation context, with the network's SRID, geometry column, tolerance and
   *          dimensions
   * @param strictOGC whether sfWithin and sfContains hold, as in OGC, also for geometries that
   *          share boundary points
   */
  public SpatialFilterHandler(SQLGenContext ctx, boolean strictOGC) {
    this.ctx = ctx;
    this.strictOGC = strictOGC;
  }

  /**
   * Each argument is an array of SQL pieces. [0] is its value expression. [1] to [6] are the term
   * columns passed to GEOM_VAL_OP. [7] is the type code and [8] the kind. [9] is the geometry
   * expression for type 25, otherwise the value row alias.
   */
  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    // The tolerance text is put into the SQL as it stands.
    String tol = ctx.geoTolerance;

    // The GeoSPARQL simple feature relations. The index operator knows no DISJOINT mask.
    String mask = sfMask(funcName);
    if (mask != null) {
      checkArgs(args, funcName, 2, 2);
      // A mask such as ANYINTERACT is quoted into a literal. Only a local first geometry can use
      // the index.
      return relate(args, "'" + mask + "'",
                    !funcName.equals(OGC_SF_DISJOINT) && isLocal(args.get(0)));
    }

    if (funcName.equals(OGC_RELATE) || funcName.equals(ORA_RELATE)
        || funcName.equals(ORA_IDX_RELATE)) {
      checkArgs(args, funcName, 3, 3);
      if (funcName.equals(ORA_IDX_RELATE))
        checkLocal(args.get(0), funcName);
      // The mask argument goes into the SQL as its expression, unquoted. relate falls back to
      // SDO_GEOM.RELATE for a non-local first geometry, while idxRelate has already thrown.
      return relate(args, args.get(2)[0], isLocal(args.get(0)));
    }
    if (funcName.equals(ORA_FUNC_RELATE)) {
      // The name of the relation that holds, or FALSE
      checkArgs(args, funcName, 3, 3);
      // This always uses the function form, never the index, and takes the mask between the two
      // geometries.
      return "SDO_GEOM.RELATE(" + geom(args.get(0)) + "," + args.get(2)[0] + ","
             + geom(args.get(1)) + "," + tol + ")";
    }

    if (funcName.equals(ORA_WITHIN_DISTANCE) || funcName.equals(ORA_IDX_WITHIN_DISTANCE)
        || funcName.equals(ORA_FUNC_WITHIN_DISTANCE)) {
      // (geometry, geometry, distance[, unit])
      checkArgs(args, funcName, 3, 4);
      if (funcName.equals(ORA_IDX_WITHIN_DISTANCE))
        checkLocal(args.get(0), funcName);
      String dist = QueryUtils.buildOptNumber(args.get(2));
      // The index operator is used only when the first geometry is a local variable.
      // withinDistance falls back to SDO_GEOM, while idxWithinDistance has already thrown.
      if (!funcName.equals(ORA_FUNC_WITHIN_DISTANCE) && isLocal(args.get(0)))
        return "SDO_WITHIN_DISTANCE(" + geom(args.get(0)) + "," + geom(args.get(1))
               + ",'distance=' || " + QueryUtils.buildSafeToChar(dist)
               + unitParam(args, 3, " || ' ") + ") = 'TRUE'";
      // SDO_GEOM.WITHIN_DISTANCE takes the distance between the two geometries.
      return "SDO_GEOM.WITHIN_DISTANCE(" + geom(args.get(0)) + "," + dist + ","
             + geom(args.get(1)) + "," + tol + unitParam(args, 3, ",'") + ") = 'TRUE'";
    }

    if (funcName.equals(ORA_NEAREST_NEIGHBOR)) {
      // (geometry, geometry[, parameters such as 'sdo_num_res=5']); only the index answers it
      checkArgs(args, funcName, 2, 3);
      // SDO_NN is an index operator, so the first geometry must be indexed. The optional third
      // argument is passed through as written.
      checkLocal(args.get(0), funcName);
      return "SDO_NN(" + geom(args.get(0)) + "," + geom(args.get(1))
             + (args.size() > 2 ? "," + args.get(2)[0] : "") + ") = 'TRUE'";
    }

    if (funcName.equals(ORA_SDO_JOIN) || funcName.equals(ORA_SDO_DIST_JOIN)) {
      // (variable, variable, mask) or (variable, variable, distance[, unit]): the pairs of values
      // whose geometries the spatial join of the value table with itself returns
      checkArgs(args, funcName, 3, funcName.equals(ORA_SDO_JOIN) ? 3 : 4);
      checkLocal(args.get(0), funcName);
      checkLocal(args.get(1), funcName);
      String params;
      if (funcName.equals(ORA_SDO_JOIN))
        params = "'mask=' || " + args.get(2)[0];
      else
        params = "'distance=' || " + QueryUtils.buildSafeToChar(QueryUtils.buildOptNumber(args.get(2)))
                 + unitParam(args, 3, " || ' ");
      // The table and column go in as quoted literals, with embedded quotes doubled by
      // escapeSingleQuotes.
      String tab = "'" + QueryUtils.escapeSingleQuotes(
          QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName)) + "'";
      String col = "'" + QueryUtils.escapeSingleQuotes(ctx.geoColumn) + "'";
      // Both values must be local variables, because their value row ROWIDs are compared with the
      // pairs that the self-join of the value table's geometry column returns.
      return "(" + args.get(0)[9] + ".ROWID," + args.get(1)[9] + ".ROWID) IN "
             + "(SELECT ROWID1, ROWID2 FROM TABLE(SDO_JOIN(" + tab + "," + col + "," + tab + ","
             + col + "," + params + ")))";
    }

    if (funcName.equals(OGC_DISTANCE) || funcName.equals(ORA_DISTANCE)) {
      // GeoSPARQL names the unit always, the other form optionally
      checkArgs(args, funcName, funcName.equals(OGC_DISTANCE) ? 3 : 2, 3);
      return "SDO_GEOM.SDO_DISTANCE(" + geom(args.get(0)) + "," + geom(args.get(1)) + ","
             + tol + unitParam(args, 2, ",'") + ")";
    }
    if (funcName.equals(OGC_BUFFER) || funcName.equals(ORA_BUFFER)) {
      checkArgs(args, funcName, funcName.equals(OGC_BUFFER) ? 3 : 2, 3);
      // The distance is argument 1, so the unit is argument 2. Only GeoSPARQL requires the unit.
      return "SDO_GEOM.SDO_BUFFER(" + geom(args.get(0)) + ","
             + QueryUtils.buildOptNumber(args.get(1)) + "," + tol + unitParam(args, 2, ",'") + ")";
    }
    if (funcName.equals(ORA_AREA) || funcName.equals(ORA_LENGTH)) {
      checkArgs(args, funcName, 1, 2);
      // The unit is argument 1.
      return (funcName.equals(ORA_AREA) ? "SDO_GEOM.SDO_AREA(" : "SDO_GEOM.SDO_LENGTH(")
             + geom(args.get(0)) + "," + tol + unitParam(args, 1, ",'") + ")";
    }
    if (funcName.equals(ORA_MAX_MBR_ORDINATE) || funcName.equals(ORA_MIN_MBR_ORDINATE)) {
      // (geometry, ordinate position in the network's dimensions)
      checkArgs(args, funcName, 2, 2);
      return (funcName.equals(ORA_MAX_MBR_ORDINATE) ? "SDO_GEOM.SDO_MAX_MBR_ORDINATE("
                                                     : "SDO_GEOM.SDO_MIN_MBR_ORDINATE(")
             + geom(args.get(0)) + "," + ctx.geoDimension + ","
             + QueryUtils.buildOptNumber(args.get(1)) + ")";
    }

    if (funcName.equals(OGC_GET_SRID) || funcName.equals(ORA_GET_SRID)) {
      checkArgs(args, funcName, 1, 1);
      String srid = "TREAT(" + geom(args.get(0)) + " AS MDSYS.SDO_GEOMETRY).SDO_SRID";
      // NVL2 keeps a NULL SRID as NULL. Plain concatenation would skip the NULL and leave an IRI
      // ending in "srid/>". SRID 4326, for example, gives '<' + SRID_NS + '4326>'.
      return "NVL2(" + srid + ",'<" + SRID_NS + "' || " + srid + " || '>',NULL)";
    }

    // Functions of one geometry
    String op = null;
    if (funcName.equals(OGC_ENVELOPE) || funcName.equals(ORA_MBR))
      op = "SDO_GEOM.SDO_MBR(";
    else if (funcName.equals(OGC_BOUNDARY))
      op = "SDO_UTIL.POLYGONTOLINE(";
    else if (funcName.equals(ORA_AGGR_CONCAT_LINES))
      op = "SDO_AGGR_CONCAT_LINES(";
    else if (funcName.equals(ORA_AGGR_MBR))
      op = "SDO_AGGR_MBR(";
    // Every branch that sets op returns, so op is still null when the later chains start; they
    // rely on that.
    if (op != null) {
      checkArgs(args, funcName, 1, 1);
      return op + geom(args.get(0)) + ")";
    }

    // Functions of one geometry and the tolerance
    if (funcName.equals(OGC_CONVEX_HULL) || funcName.equals(ORA_CONVEX_HULL))
      op = "SDO_GEOM.SDO_CONVEXHULL(";
    else if (funcName.equals(ORA_CENTROID))
      op = "SDO_GEOM.SDO_CENTROID(";
    else if (funcName.equals(ORA_AGGR_CENTROID))
      op = "SDO_AGGR_CENTROID(SDOAGGRTYPE(";
    else if (funcName.equals(ORA_AGGR_CONVEXHULL))
      op = "SDO_AGGR_CONVEXHULL(SDOAGGRTYPE(";
    else if (funcName.equals(ORA_AGGR_UNION))
      op = "SDO_AGGR_UNION(SDOAGGRTYPE(";
    if (op != null) {
      checkArgs(args, funcName, 1, 1);
      // The aggregates close their SDOAGGRTYPE as well
      return op + geom(args.get(0)) + "," + tol + (op.endsWith("AGGRTYPE(") ? "))" : ")");
    }

    // Functions of two geometries and the tolerance
    if (funcName.equals(OGC_DIFFERENCE) || funcName.equals(ORA_DIFFERENCE))
      op = "SDO_GEOM.SDO_DIFFERENCE(";
    else if (funcName.equals(OGC_SYM_DIFFERENCE) || funcName.equals(ORA_XOR))
      op = "SDO_GEOM.SDO_XOR(";
    else if (funcName.equals(OGC_UNION) || funcName.equals(ORA_UNION))
      op = "SDO_GEOM.SDO_UNION(";
    else if (funcName.equals(OGC_INTERSECTION) || funcName.equals(ORA_INTERSECTION))
      op = "SDO_GEOM.SDO_INTERSECTION(";
    if (op != null) {
      checkArgs(args, funcName, 2, 2);
      return op + geom(args.get(0)) + "," + geom(args.get(1)) + "," + tol + ")";
    }

    // Any function name that is not matched above is rejected here.
    throw new RDFException("Unrecognized spatial function " + funcName);
  }

  /**
   * Returns the relation mask of a GeoSPARQL simple feature relation, or null for any other
   * function. Strict OGC within and contains also hold for geometries that share boundary points.
   */
  private String sfMask(String funcName) {
    if (funcName.equals(OGC_SF_EQUALS))
      return "EQUAL";
    if (funcName.equals(OGC_SF_DISJOINT))
      return "DISJOINT";
    if (funcName.equals(OGC_SF_INTERSECTS))
      return "ANYINTERACT";
    if (funcName.equals(OGC_SF_TOUCHES))
      return "TOUCH";
    if (funcName.equals(OGC_SF_CROSSES))
      return "OVERLAPBDYDISJOINT";
    // "+" combines masks, so any one of them satisfies the relation.
    if (funcName.equals(OGC_SF_WITHIN))
      return strictOGC ? "INSIDE+COVEREDBY" : "INSIDE";
    if (funcName.equals(OGC_SF_CONTAINS))
      return strictOGC ? "CONTAINS+COVERS" : "CONTAINS";
    if (funcName.equals(OGC_SF_OVERLAPS))
      return "OVERLAPBDYINTERSECT";
    return null;
  }

  /**
   * The relation test between the first two arguments: the index operator, whose first geometry
   * must be indexed, or the SDO_GEOM function, which gives FALSE when no relation of the mask
   * holds.
   */
  private String relate(List<String[]> args, String mask, boolean useIndex) {
    String geom1 = geom(args.get(0));
    String geom2 = geom(args.get(1));
    if (useIndex)
      return "SDO_RELATE(" + geom1 + "," + geom2 + ",'mask=' || " + mask + ") = 'TRUE'";
    return "SDO_GEOM.RELATE(" + geom1 + "," + mask + "," + geom2 + "," + ctx.geoTolerance
           + ") <> 'FALSE'";
  }

  /**
   * Returns the SDO_GEOMETRY of an argument. A local variable with a materialized geometry
   * column reads that column of its value row.
   */
  private String geom(String[] arg) {
    // Type 25 means the argument is already an SDO_GEOMETRY expression. A non-numeric arg[7]
    // throws NumberFormatException.
    if (Integer.parseInt(arg[7]) == 25)
      return arg[9];
    // With a materialized spatial index, the geometry column of the local variable's value row is
    // read directly.
    if (ctx.matSpaIdx && isLocal(arg))
      return arg[9] + "." + ctx.geoColumn;
    // The call is closed with the same trailing arguments as the network's index column, so the
    // expression can match that function-based index. For example, a geoColumn of
    // F(a,b,LONG_VALUE,x,y) gives rest "x,y)". Without LONG_VALUE, the network SRID closes the
    // call.
    String rest = ctx.srid + ")";
    int pos = ctx.geoColumn.indexOf(GEOM_COL_ARGS);
    if (pos >= 0)
      rest = ctx.geoColumn.substring(pos + GEOM_COL_ARGS.length());
    return GEOM_VAL_OP + "(" + arg[1] + "," + arg[2] + "," + arg[3] + "," + arg[4] + ","
           + arg[5] + "," + arg[6] + "," + rest;
  }

  /**
   * Returns the unit parameter of argument i, opened with the given text, or "" when the call has
   * no such argument. An OGC metre is the unit M; a unit IRI of the
   * http://xmlns.oracle.com/rdf/geo/uom/ namespace names the unit by its local name.
   */
  private static String unitParam(List<String[]> args, int i, String open) {
    // open " || ' " extends a parameter string, giving 'distance=' || d || ' unit=' || .... open
    // ",'" adds the unit as a separate 'unit=...' argument.
    if (args.size() <= i)
      return "";
    String unit = args.get(i)[0];
    return open + "unit=' || DECODE(" + unit + ",'" + OGC_UOM_NS + "metre','M',REPLACE("
           + unit + ",'" + RDFConstants.ORA_UOM_NSP + "'))";
  }

  private static boolean isLocal(String[] arg) {
    return "LOCAL_VAR".equals(arg[8]);
  }

  private static void checkLocal(String[] arg, String funcName) throws RDFException {
    if (!isLocal(arg))
      throw new RDFException("Invalid invocation of " + funcName
                             + ": the geometry searched with the spatial index must be a local variable");
  }

  private static void checkArgs(List<String[]> args, String funcName, int min, int max)
      throws RDFException {
    // For example, 1..1 gives "Expecting 1 argument" and 2..3 gives "Expecting 2 to 3 arguments".
    if (args.size() < min || args.size() > max)
      throw new RDFException("Invalid number of arguments to " + funcName + ". Expecting "
                             + (min == max ? "" + min : min + " to " + max) + " argument"
                             + (max == 1 ? "" : "s"));
  }
}
