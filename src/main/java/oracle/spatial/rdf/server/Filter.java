package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.ASTAggregate;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.SimpleNode;

/**
 * SQL generation support for SPARQL filter and value expressions.
 */
public class Filter implements Cloneable {

  /**
   * The inner query can never return a row because ROWNUM < 1 is never true, so NOT EXISTS always
   * holds and this subquery always yields exactly one row with the value 0.
   */
  private static final String NON_EXISTING_TERM_QUERY = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))";

  protected static final String DEFAULT_DATE = "2009-06-26";
  protected static final String DEFAULT_TZ =  "Z";
  /**
   * This is an Oracle timestamp-with-zone mask: S allows a signed year, "T" is a quoted literal
   * separator, FF9 reads up to nine fractional digits, and TZH:TZM reads a numeric offset such as
   * +05:30.
   */
  protected static final String DATE_TIME_FMT = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
  /**
   * There is no quoted T here, so the offset follows the day directly, as in the xsd:date form
   * with an offset (day then +05:30).
   */
  protected static final String DATE_FMT = "SYYYY-MM-DDTZH:TZM";
  
  

  //the canonical term strings for the boolean values
  public static final String TRUE_RDFTERM = "\'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
  /**
   * Both terms keep their surrounding single quotes so they can be spliced into generated SQL as
   * ready-made string literals.
   */
  public static final String FALSE_RDFTERM = "\'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
  /**
   * Function names are checked with contains(), not startsWith(), so a name holding either prefix
   * anywhere is accepted as user-defined.
   */
  public static final String FUNC_USER_PRE = "http://xmlns.oracle.com/rdf/extensions/";
  /**
   * Only this prefix admits an unknown aggregate name; a function name may carry either prefix.
   */
  public static final String FUNC_USER_AGG = "http://xmlns.oracle.com/rdf/aggExtensions/";

  private static final String UNSUPPORTED_FUNC_ERROR = "Unsupported Function: ";

  /* Listed below are the names of operators and functions that we
   * have added to the value_expression syntax node
   */
   
  public static final String STR_OP = "STR";
  public static final String LANG_OP = "LANG";
  public static final String LANGMATCHES_OP = "LANGMATCHES";
  public static final String DATATYPE_OP = "DATATYPE";
  public static final String BOUND_OP = "BOUND";
  public static final String SAMETERM_OP = "SAMETERM";
  public static final String ISURI_OP = "ISURI";
  public static final String ISIRI_OP = "ISIRI";
  public static final String ISBLANK_OP = "ISBLANK";
  public static final String ISLITERAL_OP = "ISLITERAL";
  public static final String ISNUMERIC_OP = "ISNUMERIC";
  public static final String REGEX_OP = "REGEX";
  public static final String IF_OP = "IF";
  public static final String COALESCE_OP = "COALESCE";
  public static final String IN_OP = "IN";
  /**
   * The space is part of the value so it can be emitted as the SQL keyword pair unchanged.
   */
  public static final String NOT_IN_OP = "NOT IN";
  public static final String REPLACE_OP = "REPLACE";
  public static final String EXISTS_OP = "EXISTS";
  public static final String NOT_EXISTS_OP = "NOT EXISTS";

  public static final String COUNT_OP = "COUNT";
  public static final String SUM_OP = "SUM";
  public static final String AVERAGE_OP = "AVG";
  public static final String MIN_OP = "MIN";
  public static final String MAX_OP = "MAX";
  public static final String SAMPLE_OP = "SAMPLE";
  public static final String GROUP_CONCAT_OP = "GROUP_CONCAT";
  
  public static final String FUNC_BOOLEAN = "BOOLEAN";

  public static final String FUNC_LITERAL = "LITERAL";
  public static final String FUNC_URI = "URI";
  public static final String FUNC_NUMERIC = "NUMERIC";
  public static final String FUNC_GML = "GML";
  public static final String FUNC_WKT = "WKT";
  public static final String FUNC_GEOM = "SDO_GEOM";
  public static final String FUNC_DATETIME = "DATETIME";
  public static final String FUNC_RDF_TERM = "SDO_RDF_TERM";
  public static final String FUNC_VC_TERM = "VC_RDF_TERM";

  /**********************
     Literal types codes. These are used to find the type of a literal given its data type URI
     e.g. litFamily("http://www.w3.org/2001/XMLSchema#boolean") returns
     LIT_BOOLEAN
   */
  public static final int LIT_STRING = 0;
  public static final int LIT_NUMERIC = 1;
  public static final int LIT_DATETIME = 2;
  public static final int LIT_DATE = 3;
  public static final int LIT_TIME = 4;
  public static final int LIT_BOOLEAN = 5;
  public static final int LIT_OTHER = 6;
  
  /**********************
     Node Types
   */
  //Node Types for Value Expressions
  public final static int NUMERIC_OP_NODE = 0;
  public final static int BOOLEAN_CONST_NODE = 1;
  public final static int BOOLEAN_NODE = 2;
  public final static int NUMERIC_NODE = 3;
  //Variables
  public final static int VAR_NODE = 4;
  //URI constants
  public final static int URI_NODE = 5;
  public final static int URI_WRAPPED_NODE = 6;
  //SDO_RDF_LITERALS
  public final static int LIT_WRAPPED_NODE = 7;
  public final static int LIT_PLAIN_NODE = 8;
  public final static int LIT_LANG_NODE = 9;
  public final static int LIT_OTHER_NODE = 10;
  public final static int LIT_STRING_NODE = 11;
  public final static int LIT_NUMERIC_NODE = 12;
  public final static int LIT_BOOLEAN_NODE = 13;
  public final static int LIT_DATETIME_NODE = 14;
  public final static int LIT_DATE_NODE = 15;
  public final static int LIT_TIME_NODE = 16;
  public final static int LIT_DATETIME_TZ_NODE = 17;
  public final static int LIT_DATE_TZ_NODE = 18;
  public final static int LIT_TIME_TZ_NODE = 19;
  //Constant plain literals
  public final static int CONST_LIT_PLAIN_NODE = 20;
  //Geometries
  public final static int GML_CLOB_NODE = 21;
  public final static int LIT_GML_NODE = 22;
  public final static int WKT_CLOB_NODE = 23;
  public final static int LIT_WKT_NODE = 24;
  public final static int SDO_GEOM_NODE = 25;
  //DATETIME nodes
  public final static int DATETIME_TZ_NODE = 26;
  //SDO_RDF_TERM
  public final static int SDO_RDF_TERM_NODE = 27;
  //Varchar Terms
  public final static int VC_TERM_NODE = 28;
  
  /**********************
     Value types
   */
  
  //For numeric node "templates"
  public final static int VAL_NUMERIC = 0;
  /**
   * These value codes start again at 0 and form a separate numbering from the node types, so a
   * node type must never be compared with a value code.
   */
  public final static int VAL_DATETIME = 1;
  public final static int VAL_DATE= 2;
  public final static int VAL_TIME = 3;
  public final static int VAL_DATETIME_TZ = 4;
  public final static int VAL_DATE_TZ= 5;
  public final static int VAL_TIME_TZ = 6;
  
  public final static int VAL_STRING = 7;
  public final static int VAL_BOOLEAN = 8;
  public final static int VAL_URI = 9;
  public final static int VAL_LANG_LIT = 10;
  public final static int VAL_OTHER_LIT = 11;
  public final static int VAL_VAR = 12;
  public final static int VAL_OTHER = 13;
  public final static int VAL_SDO_TERM = 14;
  public final static int VAL_VC_TERM = 15;

  //Aggregate Cases  for Inline Aggregate Evaluation
  public final static int AGG_NORMAL_CASE = 0;
  /**
   * These are the only results accepted from isAggregateSpecialCase; any other value makes
   * getNodeRetType throw "Undefined Aggregate Case".
   */
  public final static int AGG_GRP_CONCAT_PL = 1;
  public final static int AGG_MIN_MAX_NUM = 2;
  public final static int AGG_MIN_MAX_PL = 3;
  public final static int AGG_MIN_MAX_DT = 4;
  

  /**
   * The two flag groups reuse the same bits (0x1 and 0x2), so each group must live in its own int;
   * mixing them in one word would make the flags collide.
   */
  public final static int BIT_IS_LOCAL = 0x1;
  public final static int BIT_USES_BOUND = 0x2;
  public final static int BIT_FAST_DATE = 0x1;
  public final static int BIT_FAST_TERM = 0x2;
  public final static int BIT_DISABLE_VID_OPT = 0x4;
 
  // Component functions for V$ calls
  public static final String NUMERIC_VDOLLAR_FUNC = "sem_apis.getV$NumericVal";
  public static final String EBV_VDOLLAR_FUNC = "sem_apis.getV$EBVVal";
  public static final String STRING_VDOLLAR_FUNC = "sem_apis.getV$StringVal";
  public static final String DTIME_VDOLLAR_FUNC = "sem_apis.getV$DateTimeTZVal";
  public static final String DATE_VDOLLAR_FUNC = "sem_apis.getV$DateTZVal";
  public static final String TIME_VDOLLAR_FUNC = "sem_apis.getV$TimeTZVal";
  public static final String BOOL_VDOLLAR_FUNC = "sem_apis.getV$BooleanVal";
  public static final String DTYPE_VDOLLAR_FUNC = "sem_apis.getV$DatatypeVal";
  public static final String LANG_VDOLLAR_FUNC = "sem_apis.getV$LangVal";
  public static final String STR_VDOLLAR_FUNC = "sem_apis.getV$STRVal";
  public static final String STRING_LANG_VDOLLAR_FUNC = "sem_apis.getV$StringAndLangVal";
  public static final String SPARQL_IF_FUNC = "sem_apis.sparql_if";
  public static final String SPARQL_COALESCE_FUNC = "sem_apis.sparql_coalesce";
  public static final String SPARQL_REPLACE_FUNC = "sem_apis.sparql_replace";
  
  public static final String RDFT_CANON_TERM_FUNC = "sem_apis.compose_canon_term";
  public static final String RDFT_VDOLLAR_FUNC = "sem_apis.compose_rdf_term";
  
  //SDO RDF TERM
  public static final String RDFT_SDO_RDF_TERM = "MDSYS.SDO_RDF_TERM";
  public static final String SRT_TO_CANON_TERM = ".toCanonTerm()";
  public static final String SRT_TO_VC_TERM = ".nonCanonTermStr()";
  public static final String SRT_TO_CANON_VC_TERM = ".canonTermStr()";

  public static final int MAX_VDOLLAR_ARG_NUM = 8;
  
  public static final String COUNT_FUNC = "COUNT";
  public static final String SUM_FUNC = "SUM";
  public static final String AVG_FUNC = "AVG";
  public static final String MAX_FUNC = "MAX";
  public static final String MIN_FUNC = "MIN";
  public static final String LISTAGG_FUNC = "LISTAGG";
  public static final String SEM_APIS_MAX = "SEM_APIS_MAX";
  public static final String SEM_APIS_MIN = "SEM_APIS_MIN";
  public static final String SEM_APIS_SAMPLE = "SEM_APIS_SAMPLE";
  public static final String SEM_APIS_GROUP_CONCAT = "SEM_APIS_GROUP_CONCAT";
  public static final String SEM_APIS_MAX_VC = "SEM_APIS_MAX_VC";
  public static final String SEM_APIS_MIN_VC = "SEM_APIS_MIN_VC";
  public static final String SEM_APIS_SAMPLE_VC = "SEM_APIS_SAMPLE_VC";
  public static final String SEM_APIS_GROUP_CONCAT_VC = "SEM_APIS_GROUP_CONCAT_VC";
  //Argument value lists, keyed by function name
  private static Map<String, List<Integer>> VAL_DOLLAR_ARG_MAP = 
     new HashMap<String, List<Integer>> (); 
   //Populating the value dollar arg map
  static {
    // Each key gets a fresh list, so changing one entry never affects another; each list's
    // capacity equals the number of codes it receives. Most lists hold the same five date and time
    // codes, and none of them includes VAL_TIME_TZ.
    List<Integer> valArgList;
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(NUMERIC_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(EBV_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(STRING_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(DTIME_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(DATE_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(TIME_VDOLLAR_FUNC, valArgList);
    // Boolean
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(BOOL_VDOLLAR_FUNC, valArgList);
    //rdf_term
    valArgList = new ArrayList<Integer>(4);
    valArgList.add(new Integer(VAL_STRING));
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(RDFT_VDOLLAR_FUNC, valArgList);
    //canon term
    valArgList = new ArrayList<Integer>(4);
    valArgList.add(new Integer(VAL_STRING));
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(RDFT_CANON_TERM_FUNC, valArgList);

    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(DTYPE_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(LANG_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(STR_VDOLLAR_FUNC, valArgList);
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(STRING_LANG_VDOLLAR_FUNC, valArgList);

    //SDO RDF terms
    valArgList = new ArrayList<Integer>(5);
    // This is the only list with VAL_NUMERIC and VAL_TIME_TZ, and it has no VAL_DATE or VAL_TIME.
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_NUMERIC));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    valArgList.add(new Integer(VAL_TIME_TZ));
    VAL_DOLLAR_ARG_MAP.put(RDFT_SDO_RDF_TERM, valArgList);
  }

  /**
   * nodeStr is spliced in three times, so it must be an SQL expression that can be repeated. NULL
   * stays NULL, 'UR' or 'URI' gives 'URI', 'BN' or 'BLN' gives 'BLN', and any other non-null value
   * gives 'LIT'.
   */
  public static String genValTypeCaseStmt(String nodeStr) {
    return "(CASE WHEN " + nodeStr + " IS NULL THEN " +
      "NULL\n" +  "WHEN " + nodeStr + " IN ('UR','URI') THEN " + 
      "\'" + "URI" + "\'\n" +
                "WHEN " + nodeStr + " IN ('BN','BLN') THEN " + 
      "\'" + "BLN" + "\'\n" +
                "ELSE " + "\'" + "LIT" + "\'\n" + "END)";
  }

  /**
   * Joins with sep only between elements: {"a","b","c"} with ", " gives "a, b, c". An empty array
   * gives "", and a null element appears as "null" through string concatenation.
   */
  protected static String concatStrArray(String[] strs, String sep) {
    String result = "";
    for (int i = 0; i < strs.length; i++) {
      if (i > 0) {
        result = result + sep + strs[i];
      } else {
        result = result + strs[i];
      }
    }
    return result;
  }

  /**
   * The prefix match is case-sensitive, so "r." or "e." is not recognized. A null name throws
   * NullPointerException.
   */
  public static boolean isSubQAlias(String colName) {
    if (!colName.startsWith("R.") && !colName.startsWith("r1.") &&
        !colName.startsWith("r2.") && !colName.startsWith("E.")) {
      return false;
    }
    return true;
  }

  // Atom types 0 and 9 are treated as variable atoms
  private static boolean isVarAtom(int atomType) {
    // getNodeRetType still types atom type 9 as SDO_RDF_TERM_NODE, not VAR_NODE, so the two checks
    // differ for that type.
    boolean isVar = false;
    if (atomType == 0 || atomType == 9) {
      isVar = true;
    }
    return isVar;
  }

  /**
   * With a null context the inline aggregate special cases are never considered, so aggregates
   * always go through the funcTypeMap lookup.
   */
  protected static int getNodeRetType(SimpleNode node, Map<String, String> funcTypeMap)
    throws RDFException {
    return getNodeRetType(node, funcTypeMap, null);
  }

  /**
   * Returns -1 for any node id not listed, and also for a known function whose mapped type matches
   * none of the FUNC_ constants. Callers must be ready for -1.
   */
  protected static int getNodeRetType(SimpleNode node, Map<String, String> funcTypeMap,
                                      SQLGenContext context)
    throws RDFException {
    int retType = -1;
    int nodeId = node.id;
    switch (nodeId) {
      case -1:
      case 71:
      case 72:
      case 73:
        retType = BOOLEAN_NODE;
        break;
      case 59:
      case 81:
      case 83: {
        String funcName;
        // For 81 the name is on the node itself; for 59 and 83 it comes from the first child,
        // which must be an ASTTripleAtom or the cast fails.
        if (nodeId == 81) {
          funcName = ((ASTBuiltInCall) node).name;
        } else {
          funcName = ((ASTTripleAtom) node.jjtGetChild(0)).name;
        }
        String funcType = funcTypeMap.get(funcName);
        // An unmapped name is rejected unless it holds a user prefix, in which case it is typed as
        // SDO_RDF_TERM.
        if (funcType == null) {
          if (!funcName.contains(FUNC_USER_PRE) && !funcName.contains(FUNC_USER_AGG)) {
            throw new RDFException(UNSUPPORTED_FUNC_ERROR + funcName);
          }
          // user-defined functions return SDO_RDF_TERMs
          funcType = FUNC_RDF_TERM;
        }
        if (funcType.equals(FUNC_BOOLEAN)) {
          retType = BOOLEAN_NODE;
        } else if (funcType.equals(FUNC_LITERAL)) {
          retType = LIT_PLAIN_NODE;
        } else if (funcType.equals(FUNC_NUMERIC)) {
          retType = NUMERIC_NODE;
        } else if (funcType.equals(FUNC_GML)) {
          retType = GML_CLOB_NODE;
        } else if (funcType.equals(FUNC_WKT)) {
          retType = WKT_CLOB_NODE;
        } else if (funcType.equals(FUNC_GEOM)) {
          retType = SDO_GEOM_NODE;
        } else if (funcType.equals(FUNC_URI)) {
          retType = URI_WRAPPED_NODE;
        } else if (funcType.equals(FUNC_DATETIME)) {
          retType = DATETIME_TZ_NODE;
        } else if (funcType.equals(FUNC_RDF_TERM)) {
          retType = SDO_RDF_TERM_NODE;
        } else if (funcType.equals(FUNC_VC_TERM)) {
          retType = VC_TERM_NODE;
        }
        break;
      }
      case 70: {
        ASTTripleAtom atom = (ASTTripleAtom) node;
        switch (atom.type) {
          case 0:
            retType = VAR_NODE;
            break;
          case 1:
            retType = URI_NODE;
            break;
          case 9:
            retType = SDO_RDF_TERM_NODE;
            break;
          default:
            // Datatype is tested before language, so a literal with a datatype is never classed as
            // LIT_LANG_NODE.
            if (atom.litType != null) {
              switch (litFamily(atom.litType)) {
                case LIT_STRING:
                  retType = LIT_STRING_NODE;
                  break;
                case LIT_NUMERIC:
                  retType = LIT_NUMERIC_NODE;
                  break;
                case LIT_DATETIME:
                  // The TZ variant needs exactly four year digits, an optional leading minus, any
                  // number of fractional digits, and a trailing Z or +hh:mm/-hh:mm. A five-digit
                  // year falls to LIT_DATETIME_NODE even when an offset is present.
                  if (atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.(\\d)+)?(Z|(\\+|-)\\d\\d:\\d\\d)$")) {
                    retType = LIT_DATETIME_TZ_NODE;
                  } else {
                    retType = LIT_DATETIME_NODE;
                  }
                  break;
                case LIT_DATE:
                  // The offset must directly follow the day, with no time part, to count as a TZ
                  // date.
                  if (atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)$")) {
                    retType = LIT_DATE_TZ_NODE;
                  } else {
                    retType = LIT_DATE_NODE;
                  }
                  break;
                case LIT_TIME:
                  // Times take no sign, and the offset is still required for the TZ variant.
                  if (atom.name.matches("^\\d\\d:\\d\\d:\\d\\d(\\.(\\d)+)?(Z|(\\+|-)\\d\\d:\\d\\d)$")) {
                    retType = LIT_TIME_TZ_NODE;
                  } else {
                    retType = LIT_TIME_NODE;
                  }
                  break;
                case LIT_BOOLEAN:
                  retType = LIT_BOOLEAN_NODE;
                  break;
                case LIT_OTHER:
                  // Geometry literals are recognized only by exact match on these datatype URIs;
                  // any other unknown datatype becomes LIT_OTHER_NODE.
                  if (atom.litType.equals("http://www.opengis.net/ont/geosparql#gmlLiteral") ||
                      atom.litType.equals("http://xmlns.oracle.com/rdf/geo/GML31Literal")) {
                    retType = LIT_GML_NODE;
                  } else if (atom.litType.equals("http://xmlns.oracle.com/rdf/geo/WKTLiteral") ||
                             atom.litType.equals("http://www.opengis.net/ont/geosparql#wktLiteral")) {
                    retType = LIT_WKT_NODE;
                  } else {
                    retType = LIT_OTHER_NODE;
                  }
                  break;
                default:
                  retType = LIT_OTHER_NODE;
                  break;
              }
            } else if (atom.litLang != null) {
              retType = LIT_LANG_NODE;
            } else {
              retType = CONST_LIT_PLAIN_NODE;
            }
            break;
        }
        break;
      }
      case 75:
      case 77:
        retType = NUMERIC_NODE;
        break;
      case 76:
      case 78:
        retType = NUMERIC_OP_NODE;
        break;
      case 79:
        // Only "!" yields a boolean; every other unary operator is treated as numeric.
        if (((ASTUnaryOperator) node.jjtGetChild(0)).name.equals("!")) {
          retType = BOOLEAN_NODE;
        } else {
          retType = NUMERIC_NODE;
        }
        break;
      case 82: {
        ASTAggregate aggregate = (ASTAggregate) node;
        String aggName = aggregate.name;
        boolean handled = false;
        // The special cases apply only with a context whose inlineAggregates is set.
        // AGG_NORMAL_CASE leaves handled false, so the map lookup below still runs.
        if (context != null && context.inlineAggregates) {
          switch (isAggregateSpecialCase(aggregate, funcTypeMap, context)) {
            case AGG_NORMAL_CASE:
              break;
            case AGG_GRP_CONCAT_PL:
            case AGG_MIN_MAX_PL:
              retType = LIT_PLAIN_NODE;
              handled = true;
              break;
            case AGG_MIN_MAX_NUM:
              retType = NUMERIC_NODE;
              handled = true;
              break;
            case AGG_MIN_MAX_DT:
              retType = DATETIME_TZ_NODE;
              handled = true;
              break;
            default:
              throw new RDFException("Undefined Aggregate Case");
          }
        }
        if (!handled) {
          String funcType = funcTypeMap.get(aggName);
          if (funcType == null) {
            // Unlike functions, an aggregate with only the FUNC_USER_PRE prefix is rejected.
            if (!aggName.contains(FUNC_USER_AGG)) {
              throw new RDFException(UNSUPPORTED_FUNC_ERROR + aggName);
            }
            // user-defined aggregates return SDO_RDF_TERMs
            funcType = FUNC_RDF_TERM;
          }
          // Aggregates may only return SDO_RDF_TERM, VC_RDF_TERM or NUMERIC; any other mapped
          // type, such as BOOLEAN, throws.
          if (funcType.equals(FUNC_RDF_TERM)) {
            retType = SDO_RDF_TERM_NODE;
          } else if (funcType.equals(FUNC_VC_TERM)) {
            retType = VC_TERM_NODE;
          } else if (funcType.equals(FUNC_NUMERIC)) {
            retType = NUMERIC_NODE;
          } else {
            throw new RDFException(UNSUPPORTED_FUNC_ERROR + aggName);
          }
        }
        break;
      }
      default:
        break;
    }
    return retType;
  }
  

  private SimpleNode filterRoot;

  //Contains all the vars in the filter, needs to be compared with
  // used Vars
  private Set<String> vars;
  // The set of variables used for F-Join computation
  private Set<String> fJoinVars;
  //Set of all variables that correlate with outer query, if any
  private Set<String> depVars;

  private int specialCases;
  
  //Set of lexVars, for propagation decisions
  private Set<String> lexVars;
  
  //Set of vars in-scope for the active (conv) graph node, for IF clause SQL gen
  private Set<String> inScopeVars;

  //Set of Vars in-scope for pushed-down form of every filter
  private Set<String> pfInScopeVars;
  
  // For UNION/OPT gen, whether FILTER was pushed to UNION or not, and
  // if the FILTER comes from the opt pattern
  // Also count of ancestor UnionOpt GPs to indicate whether another push is
  // in progress
  private int pushCnt;
  // If this filter was pushed to an opt
  private boolean pushedToJoin;

  // The currently active UNION/OPT/START GP for this filter
  private ASTTripleAtom activeGraph;
  
  //For FILTERS and ORDER BY expression generation, allows for transient state access
  private SQLGenContext ctx;

  private boolean wrapForHaving;
  private Set<String> groupByVars;
  private Set<ASTTripleAtom.BindVar> bindVars;
  private Set<String> defBoundVars;

  // Refers to the GP for the FILTER
  private String currGpSQL;
  //All vars defined before this filter
  private Set<String> gpVars;
  //Just variables from current gp
  private Set<String> gpProjVars;
  //Lex Variables in the current GP
  private Set<String> gpLexVars;
  private Set<String> gpNonPushVars;

}
