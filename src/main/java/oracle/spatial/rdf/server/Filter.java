package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.sparql.ASTAdditiveOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBooleanSpecialNode;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTFunctionArgs;
import oracle.spatial.rdf.server.parser.sparql.ASTMultiplicativeOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * SQL generation support for SPARQL filter and value expressions.
 *
 * The <code>Filter</code> class encapsulates the abstract syntax tree (AST)
 * which is parsed from a SPARQL filter condition and also the SQL code
 * of that filter (if the filter is called for doing SQL push-down optimization).  <p>
 *
 * <code>Filter</code> has methods to extract the constants and variables
 * from the filter condition and generate SQL code for various SPARQL function calls. 
 * @hidden
 */
public class Filter implements Cloneable {

  /**
   * A scalar subquery that can never return a row, because the inner predicate rownum < 1 never
   * holds. Comparing a value id with it yields NULL rather than a match. filterToSQL and
   * getSQLforOptEqualComp write the same text inline wherever a constant term has no value id in
   * the context maps.
   */
  private static final String NON_EXISTING_TERM_QUERY = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))";

  /**
   * A fixed date that is placed in front of xsd:time lexical values so that they can be parsed as
   * full timestamps. wrapSQLforTimestamp writes the same text inline, so both must change together
   * to keep time comparisons consistent.
   */
  protected static final String DEFAULT_DATE = "2009-06-26";
  /**
   * The UTC zone designator. wrapSQLforTimestamp appends the same letter in panic mode, so that a
   * lexical value without a zone is read as UTC.
   */
  protected static final String DEFAULT_TZ =  "Z";
  /**
   * A timestamp-with-zone format mask: signed four-digit year, a literal T, 24-hour time, nine
   * fractional digits, then the zone hours and minutes. wrapDateTimeforVCHARcomp and getRelExprVal
   * use the same mask inline.
   */
  protected static final String DATE_TIME_FMT = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
  /**
   * The date-only mask with a zone offset. getRelExprVal passes the same text inline when it
   * converts xsd:date constants.
   */
  protected static final String DATE_FMT = "SYYYY-MM-DDTZH:TZM";
  
  

  //the canonical term strings for the boolean values
  public static final String TRUE_RDFTERM = "\'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
  /**
   * The SQL string literal, outer single quotes included, of the canonical xsd:boolean false term.
   * normalizeBoolean emits the same text for every input that is not a true value.
   */
  public static final String FALSE_RDFTERM = "\'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
  /**
   * A function IRI that contains this prefix but is missing from the function type map is still
   * accepted. getNodeRetType then types the call as SDO_RDF_TERM, and filterToSQL gives it a
   * UserDefinedFuncHandler.
   */
  public static final String FUNC_USER_PRE = "http://xmlns.oracle.com/rdf/extensions/";
  /**
   * The same fallback for aggregate IRIs: they are typed as SDO_RDF_TERM and handled by
   * UserDefinedAggHandler, which may receive a DISTINCT prefix.
   */
  public static final String FUNC_USER_AGG = "http://xmlns.oracle.com/rdf/aggExtensions/";

  /**
   * The message prefix for every unknown function or aggregate name. The code also writes the same
   * text inline in filterToSQL and getSQLforBuiltIn.
   */
  private static final String UNSUPPORTED_FUNC_ERROR = "Unsupported Function: ";

  /* Listed below are the names of operators and functions that we
   * have added to the value_expression syntax node
   */
   
  public static final String STR_OP = "STR";
  /**
   * These names are compared with ASTBuiltInCall.name, mostly through string literals of the same
   * text. Changing a constant here therefore does not by itself change which branch of
   * getSQLforBuiltIn runs.
   */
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
  /**
   * IN and NOT IN also arrive as comparison operator names. filterToSQL rewrites them to = and !=
   * when the comparison has exactly three children, and builds a disjunction or conjunction for
   * longer lists.
   */
  public static final String IN_OP = "IN";
  public static final String NOT_IN_OP = "NOT IN";
  public static final String REPLACE_OP = "REPLACE";
  /**
   * EXISTS and NOT EXISTS nodes are found by isExistsNode. filterToSQL never translates their
   * children itself, because getSQLforBuiltIn builds a nested SPARQL tree from the whole node.
   */
  public static final String EXISTS_OP = "EXISTS";
  public static final String NOT_EXISTS_OP = "NOT EXISTS";

  /**
   * Aggregate names are matched against ASTAggregate.name by getSQLforAggregateFunct and
   * isAggregateSpecialCase, which use literals of the same text.
   */
  public static final String COUNT_OP = "COUNT";
  public static final String SUM_OP = "SUM";
  public static final String AVERAGE_OP = "AVG";
  public static final String MIN_OP = "MIN";
  public static final String MAX_OP = "MAX";
  public static final String SAMPLE_OP = "SAMPLE";
  public static final String GROUP_CONCAT_OP = "GROUP_CONCAT";
  
  /**
   * The values stored in the function type map. getNodeRetType maps BOOLEAN to BOOLEAN_NODE,
   * LITERAL to LIT_PLAIN_NODE, NUMERIC and the INTEGER, DOUBLE and FLOAT strings to NUMERIC_NODE,
   * and each of the others to its own node type.
   */
  public static final String FUNC_BOOLEAN = "BOOLEAN";

  public static final String FUNC_LITERAL = "LITERAL";
  public static final String FUNC_URI = "URI";
  public static final String FUNC_NUMERIC = "NUMERIC";
  public static final String FUNC_GML = "GML";
  public static final String FUNC_WKT = "WKT";
  public static final String FUNC_GEOM = "SDO_GEOM";
  public static final String FUNC_DATETIME = "DATETIME";
  /**
   * SDO_RDF_TERM is also the type assumed for user-defined functions and aggregates that the map
   * does not list.
   */
  public static final String FUNC_RDF_TERM = "SDO_RDF_TERM";
  public static final String FUNC_VC_TERM = "VC_RDF_TERM";

  /**********************
     Literal types codes. These are used to find the type of a literal given its data type URI
     e.g. litFamily("http://www.w3.org/2001/XMLSchema#boolean") returns
     LIT_BOOLEAN
   */
  public static final int LIT_STRING = 0;
  /**
   * The codes returned by litFamily, one per XML Schema datatype group. getNodeRetType turns each
   * code into a literal node type, and validateFilter uses the codes for dateTime, date and time
   * to choose a lexical-form check.
   */
  public static final int LIT_NUMERIC = 1;
  public static final int LIT_DATETIME = 2;
  public static final int LIT_DATE = 3;
  public static final int LIT_TIME = 4;
  public static final int LIT_BOOLEAN = 5;
  /**
   * The code for every datatype outside the XML Schema namespace and for unlisted XML Schema
   * types; getNodeRetType then tests for the GML and WKT datatypes.
   */
  public static final int LIT_OTHER = 6;
  
  /**********************
     Node Types
   */
  //Node Types for Value Expressions
  public final static int NUMERIC_OP_NODE = 0;
  /**
   * Node type codes returned by getNodeRetType. Other methods switch on the raw numbers, so case 4
   * means VAR_NODE and case 27 means SDO_RDF_TERM_NODE. Renumbering any constant breaks those
   * switches.
   */
  public final static int BOOLEAN_CONST_NODE = 1;
  public final static int BOOLEAN_NODE = 2;
  public final static int NUMERIC_NODE = 3;
  //Variables
  public final static int VAR_NODE = 4;
  //URI constants
  public final static int URI_NODE = 5;
  /**
   * The node type of calls whose mapped return type is URI; the call yields an IRI value instead
   * of a URI atom.
   */
  public final static int URI_WRAPPED_NODE = 6;
  //SDO_RDF_LITERALS
  public final static int LIT_WRAPPED_NODE = 7;
  /**
   * Used for LITERAL-typed functions and for inline GROUP_CONCAT, MIN and MAX over plain literals.
   */
  public final static int LIT_PLAIN_NODE = 8;
  public final static int LIT_LANG_NODE = 9;
  public final static int LIT_OTHER_NODE = 10;
  public final static int LIT_STRING_NODE = 11;
  public final static int LIT_NUMERIC_NODE = 12;
  public final static int LIT_BOOLEAN_NODE = 13;
  public final static int LIT_DATETIME_NODE = 14;
  public final static int LIT_DATE_NODE = 15;
  public final static int LIT_TIME_NODE = 16;
  /**
   * The three *_TZ literal types are chosen when the lexical form ends in Z or a signed hh:mm
   * offset. getRelExprVal then converts them without adding a default zone.
   */
  public final static int LIT_DATETIME_TZ_NODE = 17;
  public final static int LIT_DATE_TZ_NODE = 18;
  public final static int LIT_TIME_TZ_NODE = 19;
  //Constant plain literals
  public final static int CONST_LIT_PLAIN_NODE = 20;
  //Geometries
  public final static int GML_CLOB_NODE = 21;
  /**
   * Typed GML and WKT literal constants. getCompFamily groups them with the other typed literals,
   * while their CLOB counterparts fall into the default family.
   */
  public final static int LIT_GML_NODE = 22;
  public final static int WKT_CLOB_NODE = 23;
  public final static int LIT_WKT_NODE = 24;
  /**
   * Geometry values. getSQLforBuiltIn, toOrderBySQL and genRDFtermObj convert them to WKT text
   * prefixed with an SRID IRI.
   */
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
   * Besides naming kinds of values, VAL_DOLLAR_ARG_MAP uses these numbers as indexes into the
   * eight-entry column array that popVDollarColArray fills. VAL_DATETIME (1) therefore picks the
   * value type column, VAL_NUMERIC (0) the full name and VAL_STRING (7) the value name.
   * getCompFamily returns these same numbers as families.
   */
  public final static int VAL_DATETIME = 1;
  public final static int VAL_DATE= 2;
  public final static int VAL_TIME = 3;
  public final static int VAL_DATETIME_TZ = 4;
  public final static int VAL_DATE_TZ= 5;
  public final static int VAL_TIME_TZ = 6;
  
  /**
   * As families, 7 to 15 cover strings, booleans, IRIs, language literals, other typed literals,
   * variables, unknown types, SDO_RDF_TERM and VC_RDF_TERM, in that order.
   */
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
   * The codes returned by isAggregateSpecialCase. getNodeRetType and getSQLforAggregateFunct use
   * them only when ctx.inlineAggregates is set.
   */
  public final static int AGG_GRP_CONCAT_PL = 1;
  public final static int AGG_MIN_MAX_NUM = 2;
  public final static int AGG_MIN_MAX_PL = 3;
  public final static int AGG_MIN_MAX_DT = 4;
  

  /**
   * specialCases is built by adding these values: setIsLocal adds 1 and setUsesBound adds 2, and
   * toString tests the two bits.
   */
  public final static int BIT_IS_LOCAL = 0x1;
  public final static int BIT_USES_BOUND = 0x2;
  /**
   * ctx.filterFlags is tested with the same numbers. Bit 1 drops the extra term-function check on
   * calendar comparisons, bit 2 allows value-id equality between non-lexical terms, and bit 4
   * forces lexical comparison and turns off value-id comparison.
   */
  public final static int BIT_FAST_DATE = 0x1;
  public final static int BIT_FAST_TERM = 0x2;
  public final static int BIT_DISABLE_VID_OPT = 0x4;
 
  // Component functions for V$ calls
  public static final String NUMERIC_VDOLLAR_FUNC = "sem_apis.getV$NumericVal";
  /**
   * Each of these V$ helpers is called through buildVDollarFuncCall. Its argument list is taken
   * from VAL_DOLLAR_ARG_MAP, so a new helper name needs a map entry first.
   */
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
  /**
   * sparql_if, sparql_coalesce and sparql_replace are used only when ctx.clobExpSupport is set.
   * Otherwise IF, COALESCE and REPLACE are built from CASE and COALESCE expressions over composed
   * terms.
   */
  public static final String SPARQL_IF_FUNC = "sem_apis.sparql_if";
  public static final String SPARQL_COALESCE_FUNC = "sem_apis.sparql_coalesce";
  public static final String SPARQL_REPLACE_FUNC = "sem_apis.sparql_replace";
  
  /**
   * compose_canon_term produces the canonical form and compose_rdf_term the exact form. Callers
   * choose between them through ctx.useExactForExpr.
   */
  public static final String RDFT_CANON_TERM_FUNC = "sem_apis.compose_canon_term";
  public static final String RDFT_VDOLLAR_FUNC = "sem_apis.compose_rdf_term";
  
  //SDO RDF TERM
  public static final String RDFT_SDO_RDF_TERM = "MDSYS.SDO_RDF_TERM";
  /**
   * Method suffixes appended to an SDO_RDF_TERM expression: the canonical term object, the exact
   * string form and the canonical string form.
   */
  public static final String SRT_TO_CANON_TERM = ".toCanonTerm()";
  public static final String SRT_TO_VC_TERM = ".nonCanonTermStr()";
  public static final String SRT_TO_CANON_VC_TERM = ".canonTermStr()";

  /**
   * The same count as the eight-entry column array that buildVDollarFuncCall and
   * buildInLineStrExpr fill.
   */
  public static final int MAX_VDOLLAR_ARG_NUM = 8;
  
  /**
   * The names of the SQL aggregates. The _VC variants are chosen when ctx.clobAggSupport is false,
   * and the others take SDO_RDF_TERM arguments when it is true.
   */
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
    // Builds the argument index list for each helper function name. buildVDollarFuncCall throws a
    // NullPointerException for a name that has no entry here.
    List<Integer> valArgList;
    valArgList = new ArrayList<Integer>(5);
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATE));
    valArgList.add(new Integer(VAL_TIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    // The five indexes 1 to 5 give each V$ value helper the value type, name prefix, name suffix,
    // literal type and language columns, in that order.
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
    // compose_rdf_term gets the value name (7), value type (1), literal type (4) and language (5),
    // so the term string is composed from the name with the long value already folded in.
    valArgList.add(new Integer(VAL_STRING));
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    VAL_DOLLAR_ARG_MAP.put(RDFT_VDOLLAR_FUNC, valArgList);
    //canon term
    valArgList = new ArrayList<Integer>(4);
    // The canonical composer uses the same four arguments as compose_rdf_term.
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
    // The SDO_RDF_TERM constructor gets the value type, full name, literal type, language and long
    // value. getSQLforAggregateFunct cuts the closing parenthesis off this call to append a
    // GROUP_CONCAT delimiter.
    valArgList.add(new Integer(VAL_DATETIME));
    valArgList.add(new Integer(VAL_NUMERIC));
    valArgList.add(new Integer(VAL_DATETIME_TZ));
    valArgList.add(new Integer(VAL_DATE_TZ));
    valArgList.add(new Integer(VAL_TIME_TZ));
    VAL_DOLLAR_ARG_MAP.put(RDFT_SDO_RDF_TERM, valArgList);
  }

  /**
   * Reduces a value-type code to one of three categories. NULL stays NULL, UR and URI become
   * 'URI', BN and BLN become 'BLN', and every other code, such as a literal code like PL or TL,
   * becomes 'LIT'.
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
   * Joins the strings with sep placed only between them. An empty array gives "", and {"-", "(x)"}
   * joined with " " gives "- (x)".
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
   * A column expression that starts with R., r1., r2. or E. is treated as a subquery projection.
   * Callers then append $RDFVID, $RDFVTYP and similar suffixes instead of reading .VALUE_ID or
   * .VALUE_TYPE. The prefix test is case-sensitive, so "E.X" matches and "e.X" does not.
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
    // Only type 0 atoms go into vars in extractVars; type 9 atoms are collected there as bind
    // variables.
    boolean isVar = false;
    if (atomType == 0 || atomType == 9) {
      isVar = true;
    }
    return isVar;
  }

  /**
   * With no context, aggregates are never examined for inline special cases and are typed from the
   * function map alone.
   */
  protected static int getNodeRetType(SimpleNode node, Map<String, String> funcTypeMap)
    throws RDFException {
    return getNodeRetType(node, funcTypeMap, null);
  }

  /**
   * Returns -1 for any node id not listed, such as operator tokens 81 and 87 or the HAVING wrapper
   * 17. Callers' switches then fall to their default branch. It throws for functions and
   * aggregates that are neither in funcTypeMap nor carry a user-defined prefix.
   */
  protected static int getNodeRetType(SimpleNode node, Map<String, String> funcTypeMap,
                                      SQLGenContext context)
    throws RDFException {
    int retType = -1;
    int nodeId = node.id;
    switch (nodeId) {
      // id -1 is the boolean special node, 78 and 79 are the OR and AND lists, and 80 is a
      // comparison; filterToSQL builds SQL conditions for all of these.
      case -1:
      case 78:
      case 79:
      case 80:
        retType = BOOLEAN_NODE;
        break;
      case 58:
      case 88:
      case 90: {
        String funcName;
        // For 88 the name is on the node itself; for 58 and 90 it comes from the first child,
        // which must be an ASTTripleAtom or the cast fails.
        if (nodeId == 88) {
          funcName = ((ASTBuiltInCall) node).name;
        } else {
          funcName = ((ASTTripleAtom) node.jjtGetChild(0)).name;
        }
        // A name that is not mapped is accepted only when it contains one of the two user-defined
        // prefixes. For example, an unmapped function under the scalar prefix is typed
        // SDO_RDF_TERM_NODE, while any other unmapped name throws.
        String funcType = funcTypeMap.get(funcName);
        if (funcType == null) {
          if (!funcName.contains(FUNC_USER_PRE) && !funcName.contains(FUNC_USER_AGG)) {
            throw new RDFException(UNSUPPORTED_FUNC_ERROR + funcName);
          }
          // user-defined functions return SDO_RDF_TERMs
          funcType = FUNC_RDF_TERM;
        }
        // A mapped type string that matches none of these branches leaves retType at -1.
        if (funcType.equals(FUNC_BOOLEAN)) {
          retType = BOOLEAN_NODE;
        } else if (funcType.equals(FUNC_LITERAL)) {
          retType = LIT_PLAIN_NODE;
        } else if (funcType.equals(FUNC_NUMERIC) || funcType.equals("INTEGER")
                   || funcType.equals("DOUBLE") || funcType.equals("FLOAT")) {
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
      // The atom type decides the result. Type 0 is a variable, type 1 an IRI constant and type 9
      // a bind variable, which is typed as a term. Every other type is a literal, classified by
      // datatype, then by language tag, and otherwise treated as a constant plain literal.
      case 73: {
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
            if (atom.litType != null) {
              switch (litFamily(atom.litType)) {
                case LIT_STRING:
                  retType = LIT_STRING_NODE;
                  break;
                case LIT_NUMERIC:
                  retType = LIT_NUMERIC_NODE;
                  break;
                case LIT_DATETIME:
                  // The pattern needs a full date, a T, hh:mm:ss, an optional fraction and an
                  // explicit zone. A lexical form ending in Z or in +05:30 gives
                  // LIT_DATETIME_TZ_NODE, and one with no zone gives LIT_DATETIME_NODE.
                  if (atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.(\\d)+)?(Z|(\\+|-)\\d\\d:\\d\\d)$")) {
                    retType = LIT_DATETIME_TZ_NODE;
                  } else {
                    retType = LIT_DATETIME_NODE;
                  }
                  break;
                case LIT_DATE:
                  // The same zone test for xsd:date: a date followed by Z or a signed offset is a
                  // TZ date.
                  if (atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)$")) {
                    retType = LIT_DATE_TZ_NODE;
                  } else {
                    retType = LIT_DATE_NODE;
                  }
                  break;
                case LIT_TIME:
                  // The same zone test for xsd:time. Unlike validateFilter, this pattern allows no
                  // leading T.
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
                  // Two datatype IRIs each are recognised for GML and for WKT literals; any other
                  // non-XML Schema datatype stays LIT_OTHER_NODE.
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
      // 82 and 84 are the additive and multiplicative expressions and give numbers. 83 and 85 are
      // their operator tokens, which are children of those expressions and are typed
      // NUMERIC_OP_NODE.
      case 82:
      case 84:
        retType = NUMERIC_NODE;
        break;
      case 83:
      case 85:
        retType = NUMERIC_OP_NODE;
        break;
      // A unary expression is boolean only when its operator child is "!"; "+" and "-" give
      // numbers.
      case 86:
        if (((ASTUnaryOperator) node.jjtGetChild(0)).name.equals("!")) {
          retType = BOOLEAN_NODE;
        } else {
          retType = NUMERIC_NODE;
        }
        break;
      // Inline evaluation is tried only when a context is given and ctx.inlineAggregates is set.
      // AGG_NORMAL_CASE leaves handled false, so the function map decides.
      case 89: {
        ASTAggregate aggregate = (ASTAggregate) node;
        String aggName = aggregate.name;
        boolean handled = false;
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
          // The aggregate's own name is looked up, so the map must hold entries such as "COUNT"
          // for the built-in aggregates, or they throw here.
          String funcType = funcTypeMap.get(aggName);
          if (funcType == null) {
            if (!aggName.contains(FUNC_USER_AGG)) {
              throw new RDFException(UNSUPPORTED_FUNC_ERROR + aggName);
            }
            // user-defined aggregates return SDO_RDF_TERMs
            funcType = FUNC_RDF_TERM;
          }
          // Aggregates may only return SDO_RDF_TERM, VC_RDF_TERM, NUMERIC or INTEGER; any other
          // mapped type, such as BOOLEAN, throws.
          if (funcType.equals(FUNC_RDF_TERM)) {
            retType = SDO_RDF_TERM_NODE;
          } else if (funcType.equals(FUNC_VC_TERM)) {
            retType = VC_TERM_NODE;
          } else if (funcType.equals(FUNC_NUMERIC) || funcType.equals("INTEGER")) {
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
  

  // root of the filter expression tree
  private SimpleNode filterRoot;

  //Contains all the vars in the filter, needs to be compared with
  // used Vars
  private Set<String> vars;
  // The set of variables used for F-Join computation
  private Set<String> fJoinVars;
  //Set of all variables that correlate with outer query, if any
  private Set<String> depVars;

  // special cases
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

  /**
   * When true, prepareExtFuncArgs and buildVDollarFuncCall wrap each column argument in MIN(...),
   * so that per-row columns are legal in a HAVING clause. filterToSQL clears it while it
   * translates an aggregate's own arguments and restores it afterwards.
   */
  private boolean wrapForHaving;
  // group by vars
  private Set<String> groupByVars;
  // vars set by BIND
  private Set<ASTTripleAtom.BindVar> bindVars;
  // variables known to be bound
  private Set<String> defBoundVars;

  // Refers to the GP for the FILTER
  private String currGpSQL;
  //All vars defined before this filter
  private Set<String> gpVars;
  //Just variables from current gp
  private Set<String> gpProjVars;
  //Lex Variables in the current GP
  private Set<String> gpLexVars;
  // gpNonPushVars of current graph pattern
  private Set<String> gpNonPushVars;

  protected static boolean isCalendarType(int nodeType)
    {
      // True for the seven calendar node types, 14 to 19 (the dateTime, date and time literals,
      // with and without zone) and 26 (computed DATETIME_TZ_NODE values). filterToSQL uses it to
      // decide whether a comparison also needs the buildFuncCompStr check.
      boolean isCal = false;

      switch(nodeType)
        {
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 26:
            isCal = true;
            break;
          default:
            isCal = false;
        }

      return isCal;
    }

  /**
   * Returns the comparison family for the given return type
   *
   * @param retType
   * @return 
   */
  protected static int getCompFamily (int retType)
    {
      // Maps a node type to a comparison family whose number equals the VAL_* constant of the same
      // kind. For example, LIT_BOOLEAN_NODE (13) gives 8 (VAL_BOOLEAN) and VAR_NODE (4) gives 12
      // (VAL_VAR). validateFilter and getRelExprVal depend on these exact numbers.
      int lFamily = -1;

      switch (retType)
        {
          // Boolean constants, boolean expressions and xsd:boolean literals all compare as
          // booleans.
          case 1:
          case 2:
          case 13:
            lFamily = 8;
            break;
          // Computed numbers and numeric literals share family 0. NUMERIC_OP_NODE (0) is not
          // listed and falls to the default family 13.
          case 3:
          case 12:
            lFamily = 0;
            break;
          case 4:
            lFamily = 12;
            break;
          // IRI constants and IRI-valued calls share the IRI family; validateFilter allows only
          // equality and IN on them.
          case 5:
          case 6:
            lFamily = 9;
            break;
          // Computed plain literals, string literals and constant plain literals all compare as
          // strings.
          case 8:
          case 11:
          case 20:
            lFamily = 7;
            break;
          case 9:
            lFamily = 10;
            break;
          // Other typed literals and the GML and WKT literal constants share family 11, which
          // validateFilter accepts only when both datatypes are equal.
          case 10:
          case 22:
          case 24:
            lFamily = 11;
            break;
          case 14:
            lFamily = 1;
            break;
          case 15:
            lFamily = 2;
            break;
          case 16:
            lFamily = 3;
            break;
          // A computed DATETIME_TZ_NODE (26) compares in the same family as a zoned dateTime
          // literal, and validateFilter also lets it meet family 1, the zone-less dateTime
          // literals.
          case 17:
          case 26:
            lFamily = 4;
            break;
          case 18:
            lFamily = 5;
            break;
          case 19:
            lFamily = 6;
            break;
          case 27:
            lFamily = 14;
            break;
          case 28:
            lFamily = 15;
            break;
          default:
            // The default covers GML and WKT CLOBs, geometries, NUMERIC_OP_NODE and -1.
            // validateFilter allows only equality and IN for this family.
            lFamily = 13;
        }
        return lFamily;
    }

  protected static int litFamily (String dt)
    {
      // Only datatypes in the XML Schema namespace are classified. substring(33) removes that
      // 33-character namespace prefix, so a datatype ending in "#int" gives 1 (LIT_NUMERIC), and a
      // datatype outside the namespace gives 6. dt must not be null; callers check litType first.
      int family = 6;

      if (dt.startsWith("http://www.w3.org/2001/XMLSchema#"))
        {
          String xsdType = dt.substring(33);

          if (xsdType.equals("string")) family = 0;
          else if (xsdType.equals("normalizedString")) family = 0;
          else if (xsdType.equals("token")) family = 0;
          else if (xsdType.equals("language")) family = 0;
          else if (xsdType.equals("Name")) family = 0;
          else if (xsdType.equals("NCName")) family = 0;
          else if (xsdType.equals("NMTOKEN"))family = 0;

        else if (xsdType.equals("double")) family = 1;
        else if (xsdType.equals("float")) family = 1;
        else if (xsdType.equals("decimal"))family = 1;
        else if (xsdType.equals("integer"))family = 1;
        else if (xsdType.equals("nonPositiveInteger")) family = 1;
        else if (xsdType.equals("negativeInteger"))family = 1;
        else if (xsdType.equals("long")) family = 1;
        else if (xsdType.equals("int")) family = 1;
        else if (xsdType.equals("short"))family = 1;
        else if (xsdType.equals("byte")) family = 1;
        else if (xsdType.equals("nonNegativeInteger"))family = 1;
        else if (xsdType.equals("unsignedLong"))family = 1;
        else if (xsdType.equals("unsignedInt"))family = 1;
        else if (xsdType.equals("unsignedShort"))family = 1;
        else if (xsdType.equals("unsignedByte"))family = 1;
        else if (xsdType.equals("positiveInteger"))family = 1;

        else if (xsdType.equals("boolean"))family = 5;
        else if (xsdType.equals("date"))family = 3;
        else if (xsdType.equals("dateTime"))family = 2;
        else if (xsdType.equals("time"))family = 4;

        else family = 6;
        }

      return family;
    }

  protected static String normalizeBoolean(String c)
    {
      // Expects SQL literal text including its quotes. "'TRUE'", "'true'" and "'1'" give the
      // canonical true term, and every other input, such as "'0'" or "'yes'", gives the canonical
      // false term. The initial "NULL" is always replaced.
      String outCol = "NULL";
      if (c.toUpperCase().equals("'TRUE'") || 
          c.toUpperCase().equals("'1'"))
        outCol = "\'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
      else
        outCol = "\'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
        
      return outCol;
    }

  /**
   * Checks BIF for aggregate(s). Can the current SQL generation context support
   * this construct? Or does it require special case.
   *
   * @param aggNode
   * @return
   */
  private static int isAggregateSpecialCase (ASTAggregate aggNode, Map<String, String> termMap, SQLGenContext ctx) throws RDFException
    {
      // Returns an AGG_* code, and only when ctx.clobAggSupport is false. For example, MIN(?n)
      // over a NUMERIC_NODE argument gives 2 (AGG_MIN_MAX_NUM), and a non-DISTINCT GROUP_CONCAT
      // over LIT_PLAIN_NODE gives 1. The argument is typed without a context, so a nested
      // aggregate argument is never treated as inline.
      int rc = 0;
      String name = aggNode.name;   
      boolean isDistinct = false;
      int childType = 0;
      
      if (aggNode.distinct != "") isDistinct = true;
      
      if (aggNode.jjtGetNumChildren() > 0)
        childType = getNodeRetType ((SimpleNode) aggNode.jjtGetChild(0), termMap);
      
      if (name.equals("GROUP_CONCAT") && !ctx.clobAggSupport
          && !isDistinct && childType == 8)
        rc = 1;
      else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 3 || childType == 0) )
        rc = 2;
       else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 8 ) )
        rc = 3;
       else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 26) )
        rc = 4;            
      
      return rc;
    }

  /**
   * Creates a new Filter object given the root of the expression tree
   *
   * @param logicalExpr - Node that represents the filter expression
   */
  public Filter (SimpleNode logicalExpr)
    {
      // Uses a fresh SQLGenContext with default flags and no active graph, so any EXISTS inside is
      // built without an enclosing graph pattern.
      this (logicalExpr,new SQLGenContext(),null);
    }

  /**
   * Creates a new Filter object given the root of the expression tree and the
   * SQLGenContext
   *
   * @param logicalExpr - Node that represents the filter expression
   * @param ctx - Reference to the SQLGenContext
   */
  public Filter (SimpleNode logicalExpr, SQLGenContext ctx)
    {
      // Shares the caller's context; an EXISTS inside gets no enclosing graph pattern.
      this (logicalExpr, ctx, null);
    }

  /**
   * Creates a new Filter object given the root of the expression tree and the
   * SQLGenContext
   *
   * @param logicalExpr - Node that represents the filter expression
   * @param ctx - Reference to the SQLGenContext
   * @param ag - activeGraph for nested FILTERs in EXISTS
   */
  public Filter (SimpleNode logicalExpr, SQLGenContext ctx, ASTTripleAtom ag)
    {
      super ();
      // vars, fJoinVars and bindVars stay null here and are created only by extractVars. init must
      // therefore run before filterToSQL, which iterates bindVars, and before the variable
      // getters.
      filterRoot = logicalExpr;
      this.ctx = ctx;
      lexVars = new HashSet<String> ();
      inScopeVars = new HashSet<String>();
      pfInScopeVars = new HashSet<String>();
      depVars = new HashSet<String>();
      specialCases = 0;
      pushCnt = 0;
      pushedToJoin = false;
      wrapForHaving = false;
      // The enclosing UNION, OPTIONAL or start graph pattern, which is passed on when a nested
      // SPARQL tree is built for EXISTS.
      activeGraph = ag;
      // With no group-by variables, wrapVColForAgg returns columns unchanged. getSQLForHavingCond
      // sets this set.
      groupByVars = null;
      defBoundVars = new HashSet<String>();
      
      // These stay null until setCurrSQL is called. An EXISTS whose shared variables may be
      // unbound inside it then throws an RDFException.
      currGpSQL = null;
      gpVars = null;
      gpProjVars = null;
      gpLexVars = null;
      gpNonPushVars = null;
      
    }

  /**
   * Set the SQLGenContext object of the Filter
   *
   * @param ctx
   */
  public void setSQLGenCtx (SQLGenContext ctx)
    {
      // Replaces the context used by every later translation and type check; flags such as
      // filterFlags and useExactForExpr are read from it on each call.
      this.ctx = ctx;
    }

  /**
   * Sets lexical variables that are in scope supporting the this filter
   *
   * @param lexVars
   */
  public void setLexVars (Set<String> lexVars)
    {
      // Adds to the existing set rather than replacing it. clearLexVars empties the set, and
      // extractVars must run again for fJoinVars to reflect the change.
      this.lexVars.addAll (lexVars);
    }

  /**
   * Returns the set of lexical variables that need to be on to support EXISTS
   * filter
   */
  public Set<String> getRequiredLexVars ()
    {
      // Builds a nested SPARQL tree for each EXISTS or NOT EXISTS node and collects the lexical
      // variables that tree requires. A build failure is printed and that subtree contributes
      // nothing. The children of an EXISTS node are not pushed, so deeper EXISTS nodes are left to
      // the nested tree.
      Set<String> reqLexVars = new HashSet<String> ();
      // These local empty sets hide the fields, so each nested tree is built as if no outer
      // variable were in scope.
      Set<String> inScopeVars = Collections.<String>emptySet(); // in scope vars
      Set<String> pfInScopeVars = Collections.<String>emptySet();
      
      Node n;
      // look for EXISTS nodes
      Stack<Node> stk = new Stack<Node> ();
      stk.push (filterRoot);
      while (!stk.isEmpty ())
        {
          n = stk.pop ();
          if (isExistsNode ((SimpleNode) n))
            {
              try {
              SPARQLTreeNode root = SPARQLEngine.buildSPARQLTree(n,ctx,activeGraph,inScopeVars,pfInScopeVars,null);
              reqLexVars.addAll(root.getRequiredLexVars());
              }
              catch (RDFException exp)
                {
                  exp.printStackTrace();
                }
            }
          else
          for (int i = 0; i < n.jjtGetNumChildren (); i++)
            stk.push (n.jjtGetChild (i));
        }
      return reqLexVars;
    }

  /**
   * Does this Filter have EXISTS/NOT EXISTS construct in it
   *
   * @return true if yes, false otherwise
   */
  public boolean containsExists ()
    {
      // Depth-first search that stops at the first EXISTS or NOT EXISTS node; a filter without one
      // walks the whole tree.
      boolean rc = false;
      Node n;
      // look for EXISTS nodes
      Stack<Node> stk = new Stack<Node> ();
      stk.push (filterRoot);
      while (!stk.isEmpty ())
        {
          n = stk.pop ();
          if (isExistsNode ((SimpleNode) n))
            {
              rc = true;
              break;
            }
          else
          for (int i = 0; i < n.jjtGetNumChildren (); i++)
            stk.push (n.jjtGetChild (i));
        }
      return rc;
    }

  /**
   * Removes lexical variables supporting this filter
   */
  public void clearLexVars ()
    {
      // Empties the lexical set in place, which also affects isNonLex and the choice between
      // value-id and lexical comparison in later translations.
      lexVars.clear ();
    }

  /**
   * Sets in scope variables supporting this Filter
   *
   * @param inScopeVars
   * @param pfInScopeVars
   */
  public void setInScopeVars(Set<String> inScopeVars, Set<String> pfInScopeVars)
    {
      // Both sets are merged into the existing ones. extractVars and EXISTS translation read them
      // to limit nested variables to those visible here.
      this.inScopeVars.addAll (inScopeVars);
      this.pfInScopeVars.addAll(pfInScopeVars);
    }
  
  public void setDefBoundVars(Set<String> bVars)
  {
    // Merged into the existing set. EXISTS translation passes it to
    // QueryUtils.buildMaskedInListClause as the outer definitely-bound variables.
    defBoundVars.addAll(bVars);
  }
  
  public void setCurrSQL(String sql, Set<String> gpVs, Set<String> gpPv, Set<String> gpLv, Set<String> gpNpv)
  {
    // Saves the SQL and variable sets of the current graph pattern. EXISTS translation needs them
    // when a shared variable may be unbound inside the nested pattern; without them that case
    // throws.
    currGpSQL = sql;
    gpVars = gpVs;
    gpProjVars = gpPv;
    gpLexVars = gpLv;
    gpNonPushVars = gpNpv;
  }


  /**
   * Extracts the variables used by this Filter.
   */
  public void init ()
    {
      extractVars ();
    }

  /**
   * Clones the filter
   *
   * @return Object that is a new Filter
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone () throws CloneNotSupportedException
    {
      // Deep-copies the expression tree with cloneSubTree but shares the context. activeGraph,
      // groupByVars and the setCurrSQL state start unset in the copy.
      Filter newfilter;
      SimpleNode newRoot;
      newRoot = (SimpleNode) filterRoot.cloneSubTree ();
      newfilter = new Filter (newRoot,ctx);
      for (String dv : getDepVars()) 
        newfilter.addDepVar (new String(dv));
      newfilter.setLexVars (lexVars);
      newfilter.setInScopeVars (inScopeVars, pfInScopeVars);
      // init runs after setLexVars and setInScopeVars because extractVars consults both, through
      // isNonLex and the EXISTS in-scope filtering.
      newfilter.init ();
      // specialCases is 0 in the new object, so adding the old value copies it exactly.
      newfilter.setSpecialCase (getSpecialCaseFlags ());
      newfilter.setPushCnt (getPushCnt ());
      newfilter.setPushedToJoin (getPushedToJoin());
      newfilter.setWrapForHaving (getWrapForHaving());
      newfilter.setDefBoundVars(defBoundVars);
      return newfilter;
    }
  
  private String wrapVColForAgg(String vName, String col, boolean lexOnly, boolean setToNull)
  {
    // Columns are wrapped only for group-by variables. lexOnly limits wrapping to lexical
    // variables, and setToNull gives NULL instead. For example, with groupByVars {X} and lexOnly
    // true, T.VALUE_ID stays as it is unless X is lexical, in which case it becomes "MIN
    // (T.VALUE_ID)".
    String rc = col;
    
    if (groupByVars != null && groupByVars.contains(vName))
    {
      if (!(lexOnly) || lexVars.contains(vName))
      {
        if (setToNull)
          rc = "NULL";
        else
          rc = "MIN (" + col + ")";
      }
    }
    
    return rc;
  }
  
  private void updateAliasesForBindVars(Map<String, String> termCols,
      Map<String, String> idCols)
  {
    // Writes each bind variable's term column into termCols and its id column into idCols,
    // overwriting entries of the same name in the caller's maps. It needs bindVars, which
    // extractVars creates.
    for (ASTTripleAtom.BindVar b : bindVars)
      termCols.put(b.bvName, b.getTermCol());
    if (idCols != null)
      for (ASTTripleAtom.BindVar b : bindVars)
        idCols.put(b.bvName, b.getIdCol());
  }

  /**
   * runs through the ASTTripleAtoms in the Filter and performs following
   * tasks.<br > 1. Builds the list of vars used by Filter<br> 2. Looks
   * for various special cases in the filter
   */
  private void extractVars ()
    {
      // Rebuilds vars, fJoinVars and bindVars from scratch on every call. fJoinVars keeps the
      // variables that need full join-time evaluation and leaves out those used only in shapes SQL
      // can compare by value id.
      vars = new HashSet<String> ();
      fJoinVars = new HashSet<String>();
      Stack<Node> stk = new Stack<Node> ();
      
      bindVars = new HashSet<ASTTripleAtom.BindVar>();

      stk.push (filterRoot);
      while (!stk.empty ())
        {
          SimpleNode n = (SimpleNode) stk.pop ();
          // For an EXISTS node, the variables of the subtree's non-local filters and of the
          // subtree that are in scope here are merged in. Its children are never walked here.
          if (isExistsNode (n))
            {
              try {
              SPARQLTreeNode stree = SPARQLEngine.buildSPARQLTree(n,ctx,activeGraph,inScopeVars,pfInScopeVars,null);
              try {
                SPARQLEngine.prepareSTreeForTrans(stree,ctx,lexVars);
              }
              catch (TypeException te)
               {
                 throw new RDFException(te.getMessage());
               }
              // For each non-local filter of the nested tree, only the variables also in scope
              // here are merged in.
              for (Filter f : stree.getNonLocalFilters())
                { vars.addAll(QueryUtils.getCommonVars(f.getVars(), inScopeVars));
                  fJoinVars.addAll(QueryUtils.getCommonVars(f.getfJoinVars(), inScopeVars)); }
              vars.addAll(QueryUtils.getCommonVars(stree.getCumulativeVars() , inScopeVars) );
              // Lexical variables required inside the EXISTS, limited to those in scope, also
              // count as join variables.
              fJoinVars.addAll(QueryUtils.getCommonVars(stree.getRequiredLexVars(),inScopeVars));
              }
              catch(RDFException re)
                {
                  // On failure the error is printed and that EXISTS contributes no variables.
                  re.printStackTrace();
                }
              // the children of an EXISTS node are not visited
              continue;
            }
          // node id 73: triple atom
          else if (n.id == 73)
              {
                ASTTripleAtom ta = (ASTTripleAtom) n;
                
                // Bind variable atoms are gathered separately; they are not added to vars or
                // fJoinVars.
                if (ta.type == 9)
                  bindVars.add(ta.getBindVar());                
                
                else if (ta.type == 0)
                  {
                    // Each variable atom is always recorded in vars. skipFJVar decides whether it
                    // also goes into fJoinVars.
                    vars.add (ta.name);
                    boolean skipFJVar = false;
                    
                    
                    // look for special cases which allow FILTER to be added to JOIN.
                    Node pNode = ta.jjtGetParent ();
                      
                    // Only a non-lexical variable can skip fJoinVars; a lexical one always needs
                    // join-time evaluation.
                    if (isNonLex(ta))
                    {
                        // The atom-operator-atom shortcut is tried only when filterFlags bit 4 is
                        // clear and the parent (id 80) has at least three children.
                        if ((ctx.filterFlags & 4)==0 && pNode != null && ((SimpleNode)pNode).id == 80 && pNode.jjtGetNumChildren() > 2)
                        {
                           // Check for special case: atom, comparison operator, atom.
                    
                          Node n1 = pNode.jjtGetChild(0); Node n2 = pNode.jjtGetChild(1); Node n3 = pNode.jjtGetChild(2);
                            
                          if (((SimpleNode)n1).id == 73 && 
                              ((SimpleNode)n2).id == 81 &&
                              ((SimpleNode)n3).id == 73)
                            {
                              ASTTripleAtom ta1 = (ASTTripleAtom)n1; ASTComparisonOperator cop = (ASTComparisonOperator)n2; ASTTripleAtom ta2 = (ASTTripleAtom)n3;
                              String op = cop.name;

                              // if Op is IN feed it into regular op
                              if (op.contains("IN"))
                              {
                                // if IN replace = else !=
                                op = (op.equals("IN"))? "=":"!=";
                              }
                            
                              // With flag 2, any variable or bind-variable operand skips the join
                              // set when both sides are non-lexical and neither atom has type 7.
                              if ((ctx.filterFlags & 2) > 0)
                              {                          
                                // check if either op is name atom
                                // and that this is equality test
                                if ( (isVarAtom(ta1.type) || isVarAtom(ta2.type)) && 
                                      ta1.type != 7 && ta2.type != 7 &&
                                      isNonLex(ta1) && isNonLex(ta2) &&
                                      (op.equals("=") || op.equals("!=")) 
                                  )
                                {                              
                                  skipFJVar = true;
                                }
                              }
                              else
                              {
                                // check if either op is name atom
                                // and that this is equality test
                                // and the other op is safe for VID comparison
                                if ( 
                                      ((isVarAtom(ta1.type) && isSafeForVIDComp(ta2,op)) || 
                                        (isVarAtom(ta2.type) && isSafeForVIDComp(ta1,op))) &&
                                      (op.equals("=") || op.equals("!=")) 
                                  )
                                  skipFJVar = true;
                              }
                              // For an IN list such as ?x IN (<a>, <b>), the items from child 3
                              // onward must pass the same test against the first operand. A
                              // non-atom item, or one that fails, puts the variable back into
                              // fJoinVars.
                              if (skipFJVar)
                               {
                                 // going to be skipping the fJVar add.. check if other items in comparison node
                                 // pass the same test. If not then no skipping.
                                 for (int i = 3; i < pNode.jjtGetNumChildren(); i++)
                                  {
                                    Node na = pNode.jjtGetChild(i);
                                    if (((SimpleNode)na).id != 73)
                                      {
                                        skipFJVar = false;
                                      }
                                    else {
                                    ASTTripleAtom ta_i = (ASTTripleAtom)na;                                    
                                    if ( (ctx.filterFlags & 2) > 0)
                                    {
                                      // check if either op is name atom
                                      // and that this is equality test
                                      if ( (isVarAtom(ta1.type) || isVarAtom(ta_i.type)) && 
                                            ta1.type != 7 && ta_i.type != 7 &&
                                            isNonLex(ta1) && isNonLex(ta_i) &&
                                            (op.equals("=") || op.equals("!=")) 
                                        );
                                       else {
                                         skipFJVar = false;
                                      }
                                    }
                                    else
                                    {
                                      // check if either op is name atom
                                      // and that this is equality test
                                      // and the other op is safe for VID comparison
                                      if ( 
                                            ((isVarAtom(ta1.type) && isSafeForVIDComp(ta_i,op)) || 
                                              (isVarAtom(ta_i.type) && isSafeForVIDComp(ta1,op))) &&
                                            (op.equals("=") || op.equals("!=")) 
                                        );
                                       else {
                                         skipFJVar = false;
                                       }
                                    }
                                  }
                                }
                               }                         
                         }
                        }
                      
                     // node id 89: aggregate
                     else if (pNode != null && ((SimpleNode)pNode).id == 89)
                      {
                        // COUNT over a single variable counts value ids directly, so that variable
                        // skips the join set unless flag 4 is set.
                        ASTAggregate agg = (ASTAggregate)pNode;
                        if (agg.name.equals("COUNT") && (ctx.filterFlags & 4) == 0
                              && agg.jjtGetNumChildren() == 1 )
                          {
                            Node na = agg.jjtGetChild(0);
                            if (((SimpleNode)na).id == 73 && isVarAtom(((ASTTripleAtom)na).type))
                              skipFJVar = true;
                          }
                      }
                    // node id 88: built in call
                    else if (pNode != null && ((SimpleNode)pNode).id == 88)
                     {
                     ASTBuiltInCall bc = (ASTBuiltInCall)pNode;
                      // BOUND needs only a null test, so its variable skips the join set, except
                      // when flag 4 is set outside top-down translation.
                      if ( bc.name.equals("BOUND") && ( (ctx.filterFlags & 4) == 0 || ctx.usingTopDownTrans ) )
                        skipFJVar = true;
                      else if (bc.name.equals("SAMETERM") &&  (ctx.filterFlags & 4) == 0
                                && bc.jjtGetNumChildren() == 2)
                        {
                          // SAMETERM between two non-lexical atoms skips the join set when one is
                          // a variable and the other is a variable, a type 1 atom or a type 3
                          // atom.
                          Node n1 = bc.jjtGetChild(0); Node n2 = bc.jjtGetChild(1);
                          if (isNonLex((SimpleNode)n1) && isNonLex((SimpleNode)n2))
                           {
                             // both args non-lexical
                             if (((SimpleNode)n1).id == 73 && ((SimpleNode)n2).id == 73)
                              {
                                if (isVarAtom(((ASTTripleAtom)n1).type) && 
                                      (((ASTTripleAtom)n2).type == 1 || ((ASTTripleAtom)n2).type == 3 || isVarAtom(((ASTTripleAtom)n2).type)) )
                                  skipFJVar = true;
                                else if (isVarAtom(((ASTTripleAtom)n2).type) && 
                                          (((ASTTripleAtom)n1).type == 1 || ((ASTTripleAtom)n1).type == 3 || isVarAtom(((ASTTripleAtom)n1).type)) ) 
                                  skipFJVar = true;
                              }
                           }                            
                        }
                    }
                  } // non-lex node
                    // All other variables are compared at join time and are recorded here.
                    if (!skipFJVar)
                      fJoinVars.add(ta.name);
                  }
              }
              
          // Children are pushed in reverse so that they are popped, and visited, left to right.
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
    }

  @Override
  /**
   * Convenience dump routine to enable debug of Filter
   * 
   * @return string with summary of Filter info
   */
  public String toString ()
    {
      // Extracts variables on demand, so the dump works even before init.
      if (vars == null) extractVars ();
      String outStr = "";
      outStr += "Filter: " + filterRoot.dumpToStr("") + "\n";
      // Bit 1 is set by setIsLocal and bit 2 by setUsesBound.
      outStr += "isLocal: " + ((specialCases & 1) > 0) + "\n";
      outStr += "usesBound: " + ((specialCases & 2) > 0) + "\n";
      
      outStr += "Vars:";
      for (String var : vars)
        outStr += " " + var;
      outStr += "\n";

      outStr += "Dependent Vars:";
      for (String dv : depVars)
        outStr += " " + dv;
      outStr += "\n";
      
      return outStr;

    }

  /**
   * Convenience dump routine to enable debug of Filter
   * @param prefix start of string used to prefix data
   * 
   * @return string with summary of Filter info
   */
  public String toString (String prefix)
    {
      // Unlike the plain toString, this form also lists the lexical and join variables, but it
      // omits the special-case flags and dependent variables.
      String outStr = "";
      if (vars == null) extractVars ();
      outStr += prefix + "Filter: " + filterRoot.dumpToStr(prefix) + "\n";
      
      outStr += prefix + "Vars:";
      for (String var : vars)
        outStr += " " + var;
      outStr += "\n";
      outStr += prefix + "LexicalVars:";
      for (String var : lexVars)
        outStr += " " + var;
      outStr += "\n";
      outStr += prefix + "fJoinVars:";
      for (String var : fJoinVars)
        outStr += " " + var;
      outStr += "\n";
      
      return outStr;
    }

  /**
   * Marks the filter as local if all of its variables are in the given set.
   *
   * @param localVars
   */
  public void setIsLocal (Set<String> localVars)
    {
      // The filter is local when every variable or bind-variable atom is in localVars; the walk
      // stops at the first one that is not. A filter with no variables counts as local.
      boolean isLocal = true;
      Stack<SimpleNode> stk = new Stack<SimpleNode> ();
      stk.push (filterRoot);
      while (!stk.empty () && isLocal)
        {
          SimpleNode n = stk.pop ();
          if (n.id == 73)
            {
              ASTTripleAtom ta = (ASTTripleAtom) n;
              if (isVarAtom (ta.type) && !localVars.contains (ta.name))
                isLocal = false;
            }
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
      if (isLocal)
        setSpecialCase (1);
    }

  /**
   * Marks the filter if it uses BOUND.
   */
  public void setUsesBound ()
    {
      // Stops at the first BOUND call; if one is found, 2 is added to the special-case flags.
      Stack<SimpleNode> stk = new Stack<SimpleNode> ();
      boolean usesBound = false;
      stk.push (filterRoot);
      while (!stk.empty () && !usesBound)
        {
          SimpleNode n = stk.pop ();
          if (n.id == 88 && ((ASTBuiltInCall) n).name.equals ("BOUND"))
            usesBound = true;
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
      if (usesBound)
        setSpecialCase (2);
    }

  public String toSQL (Map<String, String> termCols, Map<String, String> dataMap,
      Map<String, FilterFuncHandler> funcHandlers) throws RDFException
    {
      // Without an id-column map, getVIDExpr falls back to alias.VALUE_ID for variables.
      return toSQL (termCols, null, dataMap, funcHandlers);
    }

  public String toSQL (Map<String, String> termCols, Map<String, String> idCols,
      Map<String, String> dataMap, Map<String, FilterFuncHandler> funcHandlers) throws RDFException
    {
      // Wraps the translated expression in its effective boolean value, so that the result is
      // always a SQL condition that can be used in WHERE.
      return getEBVSQL (filterRoot, filterToSQL (filterRoot, termCols, idCols, dataMap, funcHandlers), dataMap);
    }

    /**
     * Translates this filter expression into the SQL parts of a select expression,
     * and returns an array of Strings composed as follows:
     *
     *  retval[0] - ID column value (i.e. integer)
     *	retval[1] - RDF Term Type Code
     *	retval[2] - RDF Value Name
     *	retval[3] - RDF Value Language Type
     *	retval[4] - RDF Term Literal Type
     *	retval[5] - RDF Term Language
     *	retval[6] - RDF Term Literal Text
     *	retval[7] - RDF Term Object
     *	retval[8] - RDF Term Result Stmt (Composition)
     *	retval[9] - SQL for the filter expression
     *	retval[10] - SQL value for the assigned variable
     *
     * @param assignVar the name that the SQL output value should be assigned to
     * @param varMap this is a map of RDF/XML vars to SQL vars
     * @param colMap this is a map of RDF/XML vars to SQL columns
     * @param typeMap this is a map of RDF/XML vars to RDF value Codes
     * @param userFunctions user defined filter functions
     * @return an array of Strings corresponding to the output described above
     */
    public String[] toSelectExprSQL(String assignVar, Map<String,String> varMap,
                                    Map<String,String> colMap, Map<String,String> typeMap,
                                    Map<String,FilterFuncHandler> userFunctions) throws RDFException {

        // One-element arrays act as output parameters for decomposeRDFTerm.
        String[] typeCode = new String[1];
        String[] valName = new String[1];
        String[] valLngType = new String[1];
        String[] litType = new String[1];
        String[] langType = new String[1];
        String[] litText = new String[1];
        String[] retval = new String[11];

        // varMap is passed as the term-alias map and colMap as the id-column map of filterToSQL.
        String filtSQL = filterToSQL(filterRoot, varMap, colMap, 
                                     typeMap, userFunctions, false);

        Integer I_RETTYPE;
        // assignVar is the SQL alias that already holds the computed value. The term fields are
        // built from it, except for variable, boolean and numeric-literal roots below.
        String termSQL = assignVar;

        // Typed with the context so that inline aggregates give their special types.
        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String assignSQL, colToAssign, RDFTobj, composeSQL, tempSQL;

        // geometry values are exposed as wktLiteral CLOBs
        if (I_RETTYPE == 25)
        {
            // The value is exposed as a WKT literal: the assigned SQL turns the geometry into
            // SRID-prefixed WKT text, and no value id is available.
            assignSQL = wrapSQLforGEOMtoCLOB(assignVar);
            colToAssign = "TO_NUMBER(NULL)";

            typeCode[0] = "NVL2(" + termSQL + ",'LIT',NULL)";
            valName[0] = wrapSQLforCLOBcomp(termSQL);
            valLngType[0] = "''";
            litType[0] = "NVL2(" + termSQL + ",'"
                    + "http://www.opengis.net/ont/geosparql#wktLiteral" + "',NULL)";
            langType[0] = "''";
            litText[0] = termSQL;

            String clobName = wrapSQLforCLOBcomp(termSQL);

            RDFTobj = "MDSYS.SDO_RDF_TERM(" + typeCode[0] + ","
                    + clobName + ","
                    + litType[0] + ","
                    + langType[0] + ","
                    + litText[0] + ","
                    + "1)";
            // Unless exact terms are required, the canonical form of the term is used.
            if (!ctx.useExactForExpr) {
                RDFTobj += ".toCanonTerm()";
            }

            tempSQL = "sem_apis.compose_rdf_term";
            if (!ctx.useExactForExpr) {
                tempSQL = "sem_apis.compose_canon_term";
            }

            composeSQL = tempSQL + "(" + clobName + ","
                    + typeCode[0] + ","
                    + litType[0] + ","
                    + langType[0] + ")";

        }

        /* BOOLEAN functions are the simplest to handle */
        else if (I_RETTYPE == 2)
        {
            // An EXISTS root is wrapped by the variant that never yields NULL, so a missing match
            // reads 'false'. Other boolean expressions give NULL when the condition is unknown.
            if (filterRoot.id == 88 &&
                    (((ASTBuiltInCall)filterRoot).name.equals("EXISTS") ||
                            ((ASTBuiltInCall)filterRoot).name.equals("NOT EXISTS")))
            {
                filtSQL = wrapSQLforBooleanNoNullNoQuotes(filtSQL);
            }
            else
            {
                filtSQL = wrapSQLforBooleanNoQuotes(filtSQL);
            }

            assignSQL = assignVar;
            colToAssign = "TO_NUMBER(NULL)";
            // NVL2 on the assigned alias makes every term field NULL when the boolean result is
            // NULL.
            typeCode[0] = "NVL2(" + termSQL + ",'LIT',NULL)";
            valName[0] = termSQL;
            valLngType[0] = "''";
            litType[0] = "NVL2(" + termSQL + ",'"
                    + "http://www.w3.org/2001/XMLSchema#boolean" + "',NULL)";

            langType[0] = "''";
            litText[0] = "''";
            RDFTobj = "MDSYS.SDO_RDF_TERM(" + typeCode[0] + ","
                    + valName[0] + ","
                    + litType[0] + ","
                    + langType[0] + ","
                    + litText[0] + ","
                    + "1)";

            composeSQL = "sem_apis.compose_rdf_term("  + valName[0] + ","
                    + typeCode[0] + ","
                    + litType[0] + ","
                    + langType[0] + ")";

        }


        else
        {
            // for these return types the term is built from the filter SQL itself
            if (I_RETTYPE == 2 ||
                    I_RETTYPE == 4 ||
                    I_RETTYPE == 12)
                termSQL = filtSQL;

            assignSQL = assignVar;

            // get sql for each rdfterm field
            decomposeRDFTerm(filterRoot, termSQL, typeMap,
                    typeCode, valName, valLngType, litType, langType, litText);

            // Reduces the raw value-type code to URI, BLN or LIT.
            typeCode[0] = genValTypeCaseStmt(typeCode[0]);

            // Only a bind-variable root has a value id, taken from its id column; every other
            // result gets a numeric NULL.
            colToAssign = "TO_NUMBER(NULL)";

            // try to grab col_id from triple term
            if (filterRoot.id == 73)
            {
                ASTTripleAtom atom = (ASTTripleAtom)filterRoot;
                if (atom.type == 9)
                {
                    colToAssign = atom.getBindVar().getIdCol();
                }
            }

            if (ctx.useExactForExpr) {
                RDFTobj = toSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);
            }
            else {
                RDFTobj = toCanonSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);
            }

            composeSQL = toVCTerm(assignVar, ctx.useExactForExpr, varMap, colMap, typeMap, userFunctions);
        }


        // The array layout follows the javadoc above: index 0 is the id, indexes 1 to 6 are the
        // term fields, 7 the SDO_RDF_TERM object, 8 the compose call, 9 the filter SQL and 10 the
        // assigned value.
        retval[0] = colToAssign;
        retval[1] = typeCode[0];
        retval[2] = valName[0];
        retval[3] = valLngType[0];
        retval[4] = litType[0];
        retval[5] = langType[0];
        retval[6] = litText[0];
        retval[7] = RDFTobj; // SDO_RDF_term object constructor
        retval[8] = composeSQL; // Call to compose rdf term
        retval[9] = filtSQL; // filter SQL
        retval[10] = assignSQL;

        return retval;

    }


    public String  toSDORDFTobj(String assignVar, Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm;

        Integer I_RETTYPE;

        // Variable, boolean and numeric-literal roots are re-translated from the tree; every other
        // type is read from assignVar.
        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String filtSQL = assignVar;

        if (I_RETTYPE == 4 ||
                I_RETTYPE == 2 ||
                I_RETTYPE == 12)
        {
            filtSQL = filterToSQL(filterRoot, varMap, colMap, typeMap, userFunctions, false);
        }

        // An SDO_RDF_TERM value is used as it is, and a VC_RDF_TERM string is passed to the
        // SDO_RDF_TERM constructor.
        if (I_RETTYPE == 27) {
            RDFTerm = filtSQL;
        }
        else if (I_RETTYPE == 28) {
            RDFTerm = "MDSYS.SDO_RDF_TERM(" + filtSQL + ")";
        }
        else
        {
            RDFTerm = this.genRDFtermObj(filterRoot, filtSQL, typeMap);
        }
        return RDFTerm;
    }
    
    public String  toCanonSDORDFTobj(String assignVar, Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm = "";

        // Builds the exact object first and then appends the canonical conversion.
        RDFTerm = this.toSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);

        RDFTerm += ".toCanonTerm()";
        return RDFTerm;
    }
    
    
    
      public String  toVCTerm(String assignVar, boolean useExact, 
                              Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm;
        // By default the canonical string is used; useExact switches both the suffix and the
        // compose function to the exact forms.
        String postfix = ".canonTermStr()";

        Integer I_RETTYPE;

        String spqName = "sem_apis.compose_canon_term";
        if (useExact) {
            postfix = ".nonCanonTermStr()";
            spqName = "sem_apis.compose_rdf_term";
        }
        
        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String filtSQL = assignVar;
        if (I_RETTYPE == 4 ||
                I_RETTYPE == 2 ||
                I_RETTYPE == 12 )
        {
            filtSQL = filterToSQL(filterRoot, varMap, colMap, typeMap, userFunctions, false);
        }

        if (I_RETTYPE == 28)
        {
            // a SAMPLE aggregate without exact matching still goes through the compose function
            if (!useExact && filterRoot.id == 89
                    && ((ASTAggregate)filterRoot).name.equals("SAMPLE")) {
                RDFTerm = this.buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
            }
            else {
                RDFTerm = filtSQL; 
            }

        }
        else if (I_RETTYPE == 27) {
                RDFTerm = filtSQL + postfix;
        }

        else {
            // The compose call receives the value name, value type, literal type and language
            // columns listed for it in VAL_DOLLAR_ARG_MAP.
            RDFTerm = this.buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
        }
        
        return RDFTerm;
    }
      
      public String toOrderBySQL(Map<String,String> varMap,
                                 Map<String,String> colMap, 
                                 Map<String,String> typeMap, 
                                 Map<String,FilterFuncHandler> userFunctions, 
                                 String vDollarFlag, String sortDir) throws RDFException {
    
        // Translated with flippedExpr set to true, and the result is then reshaped by return type
        // into sortable SQL.
        String filtSQL = this.filterToSQL(filterRoot, varMap, colMap, 
                                      typeMap, userFunctions, true);



        Integer I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        // Booleans sort as their xsd:boolean term text, numbers through to_number, IRIs as <iri>
        // text and plain literals as quoted strings, while CLOBs and geometries are cut to 3500
        // characters. Any type not listed, VAR_NODE included, sorts on the constant 'a', so rows
        // keep no defined relative order.
        switch (I_RETTYPE) {
            case 2:
            {
                filtSQL = wrapSQLforBoolean(filtSQL);
                break;
            }
            case 3:
            {
                filtSQL = wrapSQLforNumeric(filtSQL);
                break;
            }
            case 5:
            {
                filtSQL = wrapSQLforURI(filtSQL);
                break;
            }
            case 6:
            case 7:
            {
                break;
            }
            case 8:
            {
                // use simple type comparison
                filtSQL = wrapSQLforLit(filtSQL, null, null, true);
                break;
            }
          case 21:
          case 23:
          {
              filtSQL = wrapSQLforCLOBcomp(filtSQL);
              break;
          }
          case 25:
          {
              filtSQL = wrapSQLforGEOMtoVC(filtSQL);
              break;
          }
          case 27:
          case 28:
          {

              String vName = "", vType = "", vLang = "", vTLit = "", dollarsNStuff = "";

             // vLang holds the literal type and vTLit the language, which is the meaning the CASE
             // below gives them.
             if (I_RETTYPE == 27) {
                vName = filtSQL + "." + "VALUE_NAME";
                vType = filtSQL + "." + "VALUE_TYPE";
                vLang = filtSQL + "." + "LITERAL_TYPE";
                vTLit = filtSQL + "." + "LANGUAGE_TYPE";
                dollarsNStuff = filtSQL + "." + "VALUE_TYPE" + ", " + filtSQL + "." + "VALUE_NAME" + ", " +
                         "''," + filtSQL + "." + "LITERAL_TYPE" + ", " + filtSQL + "." + "LANGUAGE_TYPE";
              }
             else if (I_RETTYPE == 28) {
                String[] typeCode = new String[1];
                String[] valName = new String[1];
                String[] valLngType = new String[1];
                String[] litType = new String[1];
                String[] langType = new String[1];
                String[] litText = new String[1];
                // A VC term string is split with the SDO_RDF accessor functions, and its name
                // comes from VNAME.
                decomposeRDFTerm(filterRoot, filtSQL, typeMap,
                        typeCode, valName, valLngType, litType, langType, litText);
                vName = "MDSYS.SDO_RDF.VNAME(" + filtSQL + ")";
                vType = typeCode[0];
                vLang = litType[0];
                vTLit = langType[0];
                dollarsNStuff = typeCode[0] + ", " + vName + ", " + "'',"
                + litType[0] + ", " + langType[0];
             }

              // Emits four sort keys, each followed by sortDir. The first is a rank: NULL 0, blank
              // node 1, IRI 2, plain literal 3, typed literal 4, language-tagged literal 5. Then
              // come the numeric value for numeric datatypes, the calendar order value for date,
              // time and dateTime, and finally the value name itself.
              String orderByStmt = "CASE WHEN (" + vType + " IS NULL) THEN 0\n" +
                      "WHEN (" + vType + " IN ('BLN','BN')) THEN 1\n" +
                      "WHEN (" + vType + " IN ('URI','UR')) THEN 2\n" +
                      "WHEN (" + vType + " IN ('PL', 'PLL', 'CPLL', 'PL@', " +
                      "'PLL@', 'CPLL@', 'TL', 'TLL', 'CTLL', 'LIT'))\n" +
                      "THEN (CASE WHEN (" + vTLit + " IS NOT NULL) THEN 5\n" +
                      "WHEN (" + vLang + " IS NOT NULL) THEN 4\n" +
                      "ELSE 3 END)\n" +
                      "ELSE NULL END" + " " + sortDir + ",\n" +
                      "CASE WHEN (" + vLang + " IN " +
                      "('http://www.w3.org/2001/XMLSchema#decimal',"
                      +"'http://www.w3.org/2001/XMLSchema#double',"
                      +"'http://www.w3.org/2001/XMLSchema#integer',"
                      +"'http://www.w3.org/2001/XMLSchema#float',"
                      +"'http://www.w3.org/2001/XMLSchema#int',"
                      +"'http://www.w3.org/2001/XMLSchema#nonPositiveInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#negativeInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#long',"
                      +"'http://www.w3.org/2001/XMLSchema#short',"
                      +"'http://www.w3.org/2001/XMLSchema#byte',"
                      +"'http://www.w3.org/2001/XMLSchema#nonNegativeInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedLong',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedInt',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedShort',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedByte',"
                      +"'http://www.w3.org/2001/XMLSchema#positiveInteger'"
                      + ")" + ")\n" + "THEN " +

                      "sem_apis.getV$NumericVal" + "(" + dollarsNStuff + ")\n" +
                      "ELSE NULL END " + sortDir + ",\n" +
                      "CASE WHEN (" + vLang + " IN " +
                      "('http://www.w3.org/2001/XMLSchema#date',"
                      + "'http://www.w3.org/2001/XMLSchema#time',"
                      +"'http://www.w3.org/2001/XMLSchema#dateTime'"
                      + ")" + ")\n" + "THEN " +

                      "sem_apis.getV$CalendarOrderVal" + "(" + dollarsNStuff + "," + vDollarFlag + ")\n" +
                      "ELSE NULL END " +  sortDir + ",\n" +
                      "(" + vName + ") ";

              filtSQL = orderByStmt;
              break;
          }
          default:
          {
              filtSQL = "'a'";
              break;
          }

        }


        return filtSQL;


    }
    

    public String toGroupBySQL(Map<String,String> varMap,
                               Map<String,String> colMap,
                               Map<String,String> typeMap,
                               Map<String,FilterFuncHandler> userFunctions) throws RDFException {

        String filtSQL = this.filterToSQL(filterRoot, varMap, colMap, 
                                      typeMap, userFunctions, true);


        // An SDO_RDF_TERM groups by its exact string or by COMPARE(), a VC term string is used as
        // it is, and any other value is composed into one term string so that equal terms fall
        // into the same group.
        Integer I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);
        switch (I_RETTYPE) {
            case 27:
            {
                if (ctx.useExactForExpr) {
                    filtSQL += ".nonCanonTermStr()";
                }
                else {
                    filtSQL += ".COMPARE()";
                }
                break;
            }
            case 28:
            {

                break;
            }
            default:
            {
                String spqName = "sem_apis.compose_canon_term";
                if (ctx.useExactForExpr) {
                    spqName = "sem_apis.compose_rdf_term";
                }
                filtSQL = buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
                break;
            }
        }
        return filtSQL;
    }
    
    public void validateFilter(Map<String,String> typeMap) throws RDFException, TypeException {

        
        // push vars onto stack
        Stack<SimpleNode> stack = new Stack<SimpleNode>();
        SimpleNode curr = filterRoot;
        Integer retType;
        stack.push(curr);

        SimpleNode left, right, operator, operand;
        ASTComparisonOperator compOp;

        // depth first search algorithm
        while (!stack.empty())
        {
            // Depth-first check that throws a TypeException at the first problem found. It
            // validates typed literal lexical forms, comparison operand families, arithmetic and
            // unary operands, and built-in argument types and regex flags.
            curr = stack.pop();

            int leftRet, rightRet, leftFam, rightFam;

            switch (curr.id)
            {
                case 58:
                case 90:
                {
                    // getNodeRetType() will check these nodes for valid variables
                    getNodeRetType(curr, typeMap, ctx);
                    break;
                }

                case 73:
                {
                    ASTTripleAtom atom = (ASTTripleAtom)curr;

                    // need to check validation of literals
                    if (atom.litType != null)
                    {
                        if (litFamily(atom.litType) == 2)
                        {
                            // The dateTime form needs a full date and time, allows 0 to 9
                            // fractional digits and makes the zone optional. For example,
                            // "10:00:00.1234567890" has ten digits after the dot and is rejected.
                            if (!atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d" +
                                    "(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid dateTime String");
                            }
                        }
                        else if (litFamily(atom.litType) == 3)
                        {
                            if (!atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid date String");
                            }
                        }
                        else if (litFamily(atom.litType) == 4)
                        {
                            // A time may start with an optional T and has the same fraction and
                            // zone rules as a dateTime.
                            if (!atom.name.matches("^(T)?\\d\\d:\\d\\d:\\d\\d" +
                                    "(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid time String");
                            }
                        }
                    }

                    break;
                }

                case 80:
                {
                    // Only a three-child comparison (left, operator, right) is type-checked.
                    // Longer forms must be IN lists.
                    if (curr.jjtGetNumChildren() == 3 &&
                            ((SimpleNode)curr.jjtGetChild(1)).id == 81)
                    {
                        left = (SimpleNode)curr.jjtGetChild(0);
                        compOp = (ASTComparisonOperator)curr.jjtGetChild(1);
                        right = (SimpleNode)curr.jjtGetChild(2);

                        leftRet = getNodeRetType(left, typeMap, ctx);
                        leftFam = getCompFamily(leftRet);
                        rightRet = getNodeRetType(right, typeMap, ctx);
                        rightFam = getCompFamily(rightRet);

                        // if one operand has return type 4, only the other operand's family is checked
                        if (leftRet == 4 || rightRet == 4)
                        {
                            int fam;
                            if (leftRet == 4 && rightRet != 4) {
                                fam = rightFam;
                            } else {
                                fam = leftFam;
                            }
                            // With a variable on one side, only the other side's family is
                            // checked: an IRI or an unknown-type operand allows only =, != and IN.
                            // So ?x < <a> throws, and two variables (family 12) always pass.
                            if ( ! ((compOp.name.equals("=")) ||
                                    (compOp.name.equals("!="))
                                    || (compOp.name.contains("IN")) )
                                    && (fam == 9 || fam == 13))
                            {
                                throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");
                            }
                            break;
                        }

                        // otherwise, check if both operands are of the same type
                        // or can be compared implicitly
                        if ((leftFam == 1 || leftFam == 4) &&
                            (rightFam == 1 || rightFam == 4)) {
                            break;
                        }

                        if ((leftFam == 2 || leftFam == 5) && 
                            (rightFam == 2 || rightFam == 5)) {
                            break;
                        }

                        if ((leftFam == 3 || leftFam == 6) && 
                            (rightFam == 3 || rightFam == 6)) {
                            break;                 
                        }

                        // An SDO_RDF_TERM or VC term on either side can be compared with anything;
                        // the SQL decides at run time.
                        if (leftFam == 14 || rightFam == 14 ||
                            leftFam == 15 || rightFam == 15) {
                            break;
                        }
                        
                        if (leftFam == rightFam) {
                            // Family 11 contains only atom node types, so both casts hold. Two
                            // typed literals must share a datatype, otherwise the comparison
                            // throws.
                            if (leftFam == 11) {
                                // if we are both typed literals, we must check that
                                // the literal type is the same
                                String lit1Type = ((ASTTripleAtom)left).litType;
                                String lit2Type = ((ASTTripleAtom)right).litType;
                                if (!lit1Type.equals(lit2Type)) {
                                    throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
                                }
                                
                            }
                            // comparing these families with non-equality operations is not
                            // well defined, so we will generate an exception
                            else if ( ! ((compOp.name.equals("=")) ||  
                                    (compOp.name.equals("!="))  
                                    || (compOp.name.contains("IN")) )
                                    && (leftFam == 9 || leftFam == 13))
                            {
                                throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");
                            }

                            break;
                        } else {
                            // Different families throw, for example a number compared with a
                            // string literal.
                            throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");                                            
                        }
                    }
                    else if (!((SimpleNode)curr.jjtGetChild(1)).toString().contains("IN"))
                    {
                        throw new TypeException("Cannot directly compare more than two" +
                                " values in a SPARQL filter expression");
                    }

                    break;
                }

                case 82:

                case 84:
                {
                    // make sure all operands are of numeric types
                    for (int i = 0; i < curr.jjtGetNumChildren(); i++)
                    {
                        // The operator tokens are children of the expression and have type
                        // NUMERIC_OP_NODE (0), so 0 must be accepted next to numbers, numeric
                        // literals, variables and term values.
                        retType = getNodeRetType((SimpleNode)curr.jjtGetChild(i), typeMap, ctx);
                        if (retType != 3 && 
                                retType != 12 &&
                                retType != 0 &&
                                retType != 4 &&
                                retType != 27 &&
                                retType != 28)
                        {
                            throw new TypeException("Cannot add or multiply non-numeric " +
                                    "values inside a SPARQL filter expression");
                        }
                    }
                    break;
                }

                case 86:
                {
                    // A unary expression must be exactly an operator and one operand. "!" accepts
                    // any operand, while "+" and "-" need a number, a variable or a term.
                    if (curr.jjtGetNumChildren() == 2)
                    {
                        operator = (SimpleNode)curr.jjtGetChild(0);
                        operand = (SimpleNode)curr.jjtGetChild(1);

                        if (((ASTUnaryOperator)operator).name.equals("!"))
                        {
                            break;
                        }

                        retType = getNodeRetType(operand, typeMap, ctx);
                        if (retType != 3 &&
                                retType != 4 &&
                                retType != 27 && 
                                retType != 28)
                        {
                            throw new TypeException("Cannot use unary operators \"+\", " +
                                    "\"-\" with non-numeric values");
                        }
                    }
                    else
                    {
                        throw new TypeException("Cannot apply unary operator to more than one expression");
                    }

                    break;
                }

                case 88:
                {
                    ASTBuiltInCall call = (ASTBuiltInCall)curr;

                    // check simple things, like if all arguments are correct types
                    if (call.name.equals("LANGMATCHES") || call.name.equals("LANG")
                            || call.name.equals("DATATYPE"))
                    {
                        // An IRI argument, constant or computed, is rejected by LANG, LANGMATCHES
                        // and DATATYPE.
                        for (int i = 0; i < call.jjtGetNumChildren(); i++)
                        {
                            retType = getNodeRetType((SimpleNode)call.jjtGetChild(i), typeMap, ctx);
                            if (retType == 5 || retType == 6 )
                            {
                                throw new TypeException("Cannot use a URI as input to the" +
                                        " following SPARQL built-ins: langMatches()," +
                                        " LANG(), DATATYPE()");
                            }
                        }
                    }

                    if (call.name.equals("REGEX") || call.name.equals("REPLACE"))
                    {
                        int i=0;
                        // The text and pattern, children 0 and 1, must not be IRIs, and both must
                        // exist.
                        while (i < 2)
                        {
                            retType = getNodeRetType((SimpleNode)call.jjtGetChild(i), typeMap, ctx);
                            if (retType == 5 || retType == 6)
                            {
                                throw new TypeException("Cannot use a URI as input to the REGEX()" +
                                        " or REPLACE()SPARQL built-in");
                            }
                            i++;
                        }

                        // check flags
                        i = call.name.equals("REGEX") ? 2 : 3;
                        if (call.jjtGetNumChildren() > i)
                        {
                            operator = (SimpleNode)call.jjtGetChild(i);
                            if (getNodeRetType(operator, typeMap, ctx) == 20)
                            {
                                char[] flags = ((ASTTripleAtom)operator).name.toCharArray();
                                for (int j=0; j < flags.length; j++)
                                {
                                    if (!(flags[j] == 's' || flags[j] == 'm' || flags[j] == 'i' || flags[j] == 'x'))
                                    {
                                        throw new TypeException(flags[j] + " is not a valid REGEX flag");
                                    }
                                }
 
                            }
                            else
                            {
                                throw new TypeException("Flag parameter for REGEX must be " +
                                        "a constant literal");
                            }
                        }
                    }


                    break;
                }

                default:
                    break;
            }

            // push children on in reverse order for depth first (left to right)
            for (int i = curr.jjtGetNumChildren()-1; i >= 0; i--)
            {
                stack.push((SimpleNode)curr.jjtGetChild(i));
            }
        }

    }
    
    public String filterToSQL(SimpleNode filter, Map<String,String> varMap, Map<String,String> colMap, 
                              Map<String,String> typeMap, Map<String,FilterFuncHandler> userFunctions) 
            throws RDFException {
        // Translates with flippedExpr set to false.
        return filterToSQL(filter, varMap, colMap, typeMap, userFunctions, false);
    }

  /*
   ****************************************************************************
   * method filterToSQL: walks through the Filter (AST) tree and generates the
   *                     corresponding SQL-Where-Clause.                      *
   ****************************************************************************
   */
  public String filterToSQL(SimpleNode simpleNode, Map<String, String> aliases, Map<String, String> idxAliases,
                            Map<String, String> dtypes, Map<String, FilterFuncHandler> funcHandlerMap,
                            boolean flippedExpr) throws RDFException {
    // Bind-variable columns are put into the caller's alias maps on every call, recursive ones
    // included, before any atom is looked up.
    updateAliasesForBindVars(aliases, idxAliases);
    String retValue = "";
    String subfilters[] = new String[0];
    // Children are translated first into subfilters, except under EXISTS, whose whole subtree
    // getSQLforBuiltIn builds into a nested query.
    if (!isExistsNode(simpleNode) && simpleNode.jjtGetNumChildren() > 0) {
      subfilters = new String[simpleNode.jjtGetNumChildren()];
      for (int i = 0; i < subfilters.length; i++) {
        subfilters[i] = filterToSQL((SimpleNode)simpleNode.jjtGetChild(i), aliases, idxAliases, dtypes,
                                    funcHandlerMap, flippedExpr);
      }
    }
    switch (simpleNode.id) {
    case -1:
      // A boolean special node contributes its name as the SQL text itself.
      retValue += ((ASTBooleanSpecialNode)simpleNode).name;
      break;
    case 17:
      // Wraps the translation of the first child in a HAVING clause.
      retValue = "HAVING (" + filterToSQL((SimpleNode)simpleNode.children[0], aliases, idxAliases, dtypes,
                                          funcHandlerMap, flippedExpr) + ")";
      break;
    case 58:
    case 90: {
      String toApply =  "";
      // Child 0 is the function IRI atom, so the arguments start at child 1. A handler registered
      // under the IRI comes first; unregistered IRIs fall back to the user-defined handlers or
      // throw.
      String fname = ((ASTTripleAtom)simpleNode.jjtGetChild(0)).name;
      FilterFuncHandler fdesc = null;
      List<String[]> ffargs = prepareExtFuncArgs(simpleNode, subfilters, dtypes, 1/* arity */);
      fdesc = funcHandlerMap.get(fname);
      if (fdesc == null) {
        if (fname.contains("http://xmlns.oracle.com/rdf/extensions/")) {
          fdesc = new UserDefinedFuncHandler();
        } else if (fname.contains("http://xmlns.oracle.com/rdf/aggExtensions/")) {
          fdesc = new UserDefinedAggHandler();
          /* user-defined aggregate over DISTINCT values */
          if (((ASTFunctionArgs)simpleNode).getDistinct()) {
            toApply = " DISTINCT ";
          }
        } else
          throw new RDFException("Unsupported Function: " + fname);
      }
      retValue = fdesc.genSQL(ffargs, fname, toApply);
      break;
    }
    case 73: {
      ASTTripleAtom atom = (ASTTripleAtom)simpleNode;
      // Variables and bind variables become their mapped column alias. Numeric literals are
      // emitted unquoted. Other constants become SQL string literals with single quotes doubled,
      // so O'Neil becomes 'O''Neil', and an empty name becomes chr(0).
      switch (getNodeRetType(simpleNode, dtypes, ctx)) {
      case 4:
      case 27:
        retValue += aliases.get(atom.name);
        break;
      case 12:
        retValue += atom.name;
        break;
      default:
        if (atom == null || atom.name.length() == 0)
          retValue += "chr(0)";
        else
          retValue += "'" + atom.name.replace("'", "''") + "'";
      }
      break;
    }
    case 78: {
      // Each child is turned into a condition through its effective boolean value. Two children
      // give "((c1) OR (c2))".
      retValue += "(";
      for (int i = 0; i < subfilters.length; i++) {
        SimpleNode child = (SimpleNode)simpleNode.jjtGetChild(i);
        if (i > 0)
          retValue += " OR (" + getEBVSQL(child, subfilters[i], dtypes) + ")";
        else
          retValue += "(" + getEBVSQL(child, subfilters[i], dtypes) + ")";
      }
      retValue += ")";
      break;
    }
    case 79:
      // Same as OR but without an outer parenthesis: "(c1) AND (c2)".
      for (int i = 0; i < subfilters.length; i++) {
        SimpleNode child = (SimpleNode)simpleNode.jjtGetChild(i);
        if (i > 0)
          retValue += " AND (" + getEBVSQL(child, subfilters[i], dtypes) + ")";
        else
          retValue += "(" + getEBVSQL(child, subfilters[i], dtypes) + ")";
      }
      break;
    case 80:
      if (simpleNode.jjtGetNumChildren() == 3) {
        String selFilter = "";
        SimpleNode left, middle, right;
        left = (SimpleNode)simpleNode.jjtGetChild(0);
        middle = (SimpleNode)simpleNode.jjtGetChild(1);
        right = (SimpleNode)simpleNode.jjtGetChild(2);

        int exprRetType = getNodeRetType(left, dtypes,  ctx);
        int cmpFamily = getCompFamily(exprRetType);
        int rightRetType = getNodeRetType(right, dtypes,  ctx);
        int rightCmpFamily = getCompFamily(rightRetType);

        // A single-item IN becomes = and a NOT IN becomes !=, so ?x IN (<a>) is compared as ?x =
        // <a>.
        if (subfilters[1].contains("IN")) {
            subfilters[1] = subfilters[1].equals("IN") ? "=" : "!=";
        }
        // Flag 4 forces lexical comparison, and then no value-id shortcut below is tried.
        boolean useLexicalValues = (0 < (ctx.filterFlags & 4));

        boolean useWeakComparisons =
          (!useLexicalValues &&
           isNonLex(left) && isNonLex(right));
        // With flag 2, equality between a non-lexical variable and any atom except type 7 is done
        // on value ids, even when isSafeForVIDComp would refuse.
        boolean optEquality = (0 < (ctx.filterFlags & 2));
        boolean esc = false;

        /* value-id based equality is only tried for non-lexical terms */
        if (useWeakComparisons) {
          // Two non-lexical variables compared with = or != compare their value ids directly.
          if (optEquality &&
              exprRetType == 4 &&
              rightRetType == 4 &&
              (subfilters[1].equals("=") || subfilters[1].equals("!="))) {
            retValue =
              "(" + getVIDExpr(((ASTTripleAtom)left).name, subfilters[0], idxAliases) + " " +  subfilters[1] + " " +
              getVIDExpr(((ASTTripleAtom)right).name, subfilters[2], idxAliases) + ")";
            esc = true;
          } else if (optEquality &&
                     exprRetType == 4 &&
                     right.id == 73 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     ((ASTTripleAtom)right).type != 7) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)left, subfilters[0],
                                    (ASTTripleAtom)right, subfilters[1], idxAliases);
            esc = true;
          } else if (optEquality &&
                     rightRetType == 4 &&
                     left.id == 73 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     ((ASTTripleAtom)left).type != 7) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)right, subfilters[2],
                                    (ASTTripleAtom)left, subfilters[1], idxAliases);
            esc = true;
          } else if (exprRetType == 4 && right.id == 73 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!="))&&
                     isSafeForVIDComp((ASTTripleAtom)right,  subfilters[1])) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)left, subfilters[0],
                                    (ASTTripleAtom)right, subfilters[1], idxAliases);
            esc = true;
          } else if (rightRetType == 4 && left.id == 73 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     isSafeForVIDComp((ASTTripleAtom)left, subfilters[1])) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)right, subfilters[2],
                                    (ASTTripleAtom)left, subfilters[1], idxAliases);
            esc = true;
          }
        }

        if (!esc) {
          // A variable against an indexable constant or computed value is compared by value in the
          // other side's family. For example, ?d < "…"^^xsd:dateTime compares
          // getV$DateTimeTZVal(?d) with a timestamp. != is never compared this way.
          if (exprRetType == 4 &&
              rightRetType != 4 &&
              allowsIdxBasedComp(right, dtypes) &&
              !subfilters[1].equals("!=")) {
            String lhs = getRelExprVal(left, subfilters[0], dtypes, rightCmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, rightCmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            // Unless flag 1 is set, a calendar comparison is also ANDed with the full term
            // comparison.
            if (isCalendarType(rightRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else if (rightRetType == 4 &&
                     exprRetType != 4 &&
                     allowsIdxBasedComp(left, dtypes) &&
                     !subfilters[1].equals("!=")) {
            String lhs = getRelExprVal(left, subfilters[0], dtypes, cmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, cmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            if (isCalendarType(exprRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else if (((exprRetType == 3 || exprRetType == 12) &&
                      (rightRetType == 3 || rightRetType == 12)) ||
                     ((exprRetType == 8 || exprRetType == 20 || exprRetType == 11) &&
                      (rightRetType == 8 || rightRetType == 20 || rightRetType == 11)) ||
                     (isCalendarType(exprRetType) && isCalendarType(rightRetType) &&
                      !(hasNegationParent(left) && (ctx.filterFlags & 1) <= 0))) {
            /* both sides of the same kind: compare the values directly */
            String lhs = getRelExprVal(left, subfilters[0], dtypes, cmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, rightCmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            if (isCalendarType(exprRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else {
            // Every other combination goes through sem_apis.rdfTermEqual or rdfTermComp over the
            // decomposed terms of both sides.
            selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
            retValue = selFilter;
          }
        }
      } else if (subfilters[1].contains("IN")) {
        // Two children means an empty list: NOT IN () is always true and IN () always false.
        if (simpleNode.jjtGetNumChildren() == 2) {
          /* empty IN list */
          retValue = (subfilters[1].contains("NOT")) ? "(1=1)" : "(1=0)";
        } else {
          SimpleNode baseNode = (SimpleNode)simpleNode.jjtGetChild(0);
          boolean inConj = (subfilters[1].contains("NOT"));
          String compOp = !inConj ? "=" : "!=";

          String[] objectTypes = new String[1];
          String[] subject_types = new String[1];
          String[] property_types = new String[1];
          String[] objComponents = new String[1];
          String[] modelTypes = new String[1];
          String[] subgraphTypes = new String[1];
          // The base term is decomposed once and its five fields are reused as the left side of
          // each item comparison.
          decomposeRDFTerm(baseNode, subfilters[0], dtypes,  objectTypes, subject_types,
                           property_types, objComponents, modelTypes, subgraphTypes);
          String origRDFKey = objectTypes[0] + ", " + subject_types[0] + ", " +
          property_types[0] + ", " + objComponents[0] + ", " + modelTypes[0] ;
          int subjType = getNodeRetType(baseNode, dtypes, ctx);
          SimpleNode firstTerm = baseNode;

          // Items are gathered into one value-id list only when the base is a non-lexical
          // variable.
          boolean baseNonLex =
            (subjType == 4 &&
             isNonLex((ASTTripleAtom)baseNode)) ? true : false;

          boolean treatRefsAsNonLex =
            0 < (ctx.filterFlags & 2);

          List<String> l = new ArrayList<String>();

          // List items start at child 2, after the base and the operator.
          for (int i = 2; i < simpleNode.jjtGetNumChildren(); i++) {
            SimpleNode rightHandTest =
              (SimpleNode)simpleNode.jjtGetChild(i);

            boolean rightTermIsVID = false;
            if (rightHandTest.id == 73) {
              rightTermIsVID = isSafeForVIDComp((ASTTripleAtom)rightHandTest, compOp) ||
                               (treatRefsAsNonLex && isNonLex(rightHandTest));
            }

            if (rightTermIsVID && baseNonLex) {
              ASTTripleAtom atom = (ASTTripleAtom)rightHandTest;
              String val = null;
              // An IRI constant's id comes from ctx.URImap by name, a literal of types 2 to 6 from
              // ctx.litMap keyed by the atom, and a variable's id from getVIDExpr.
              if (atom.type == 1) {
                val = ctx.URImap.get(atom.name);
              } else if (atom.type == 2 || atom.type == 3 ||
                         atom.type == 4 || atom.type == 5 ||
                         atom.type == 6) {
                val = ctx.litMap.get(atom);
              } else if (atom.type == 0) {
                val = getVIDExpr(atom.name, subfilters[i], idxAliases);
              }
              if (val == null) {
                /* scalar subquery without a row: the term never matches */
                val = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))";
              }
              l.add(val);
            } else {
              String pTerm;
              if (getNodeRetType(rightHandTest, dtypes, ctx) == 4 &&
                  firstTerm.id == 73 &&
                  (compOp.equals("=") || compOp.equals("!=")) &&
                  (isSafeForVIDComp((ASTTripleAtom)
                                    firstTerm,  compOp) || (treatRefsAsNonLex &&
                                                            isNonLex(rightHandTest)))) {
                // A variable item with a value-id-safe base atom is compared by value id. Any
                // other item is compared by rdfTermEqual = 1 for IN, or = 0 for NOT IN.
                pTerm =
                  getSQLforOptEqualComp((ASTTripleAtom)rightHandTest, subfilters[i],
                                        (ASTTripleAtom)firstTerm, compOp, idxAliases);
              } else {
                decomposeRDFTerm(rightHandTest, subfilters[i],dtypes, objectTypes, subject_types,
                                 property_types, objComponents, modelTypes, subgraphTypes);
                pTerm =
                  "sem_apis.rdfTermEqual(" + origRDFKey + ", " +
                             objectTypes[0] + ", " +
                             subject_types[0] + ", " +
                             property_types[0] + ", " +
                             objComponents[0] + ", " +
                             modelTypes[0] + ") = " +
                  (inConj ? "0" : "1");
              }
              retValue += pTerm +
                ((inConj) ? " AND \n" : " OR \n");
            }
          }
          if (!retValue.equals("")) {
            // Removes the last five characters, which is the whole " OR \n" joiner; for " AND \n"
            // one leading space remains.
            retValue = retValue.substring(0, retValue.length() - 5);
          }

          /* Terms resolved to value ids are gathered into a single IN list
             on the left-hand term */
          String optExpr = "";
          if (l.size() > 0) {
            SimpleNode leftChild =
              (SimpleNode)simpleNode.jjtGetChild(0);

            // For example, ?x IN (<a>, <b>) with both ids resolved gives "( <id of ?x> IN (<id a>,
            // <id b>))". The remaining per-item predicates are joined after it with OR for IN, or
            // AND for NOT IN.
            String lhs =
              (subjType == 8 ||
                   subjType == 11 ||
                   subjType == 20) ?
              wrapSQLforVCHARcomp(subfilters[0]) :
              getVIDExpr(((ASTTripleAtom)leftChild).name,
                         subfilters[0], idxAliases);

            optExpr =
              "( " + lhs + " " + subfilters[1] +
              " (";
            for (String val : l) {
              optExpr += val + ", ";
            }
            optExpr =
                optExpr.substring(0, optExpr.length() - 2) + "))";
            if (!retValue.equals("")) {
              optExpr += (inConj) ? " AND \n" : " OR \n";
            }
          }
          retValue = "(" + optExpr + retValue + ")";
        }
      }
      break;
    case 81:
      // The comparison operator text is emitted as it is and read back by the parent comparison
      // through subfilters[1].
      retValue += ((ASTComparisonOperator)simpleNode).name;
      break;
    case 82:
      for (int i = 0; i < subfilters.length; i++) {
        int childRetType =
          getNodeRetType((SimpleNode)simpleNode.jjtGetChild(i), dtypes,
                         ctx);
        // Variables and term values are turned into numbers with getV$NumericVal before the
        // arithmetic.
        if ((childRetType == 4) ||
            (childRetType == 27) ||
            (childRetType == 28)) {
          subfilters[i] =
              buildVDollarFuncCall("sem_apis.getV$NumericVal", (SimpleNode)simpleNode.jjtGetChild(i), subfilters[i], dtypes);
        }
      }
      retValue += "(" + subfilters[0];
      for (int i = 1; i < subfilters.length; i++) {
        int prevID =
          ((SimpleNode)simpleNode.jjtGetChild(i - 1)).id;
        int id = ((SimpleNode)simpleNode.jjtGetChild(i)).id;

        // Operator tokens carry their own sign, so the children [a, -, b] become "(a - b)".
        // Between two adjacent operands with no token, " + " is inserted.
        if (prevID == 83 || id == 83) {
          /* the additive operator node supplies its own sign */
          retValue += " " + subfilters[i];
        } else {
          retValue += " + " + subfilters[i];
        }
      }
      retValue += ")";
      break;
    case 83:
      retValue += ((ASTAdditiveOperator)simpleNode).name;
      break;
    case 84:
      for (int i = 0; i < subfilters.length; i++) {
        int childRetType =
          getNodeRetType((SimpleNode)simpleNode.jjtGetChild(i), dtypes, ctx);
        if ((childRetType == 4) ||
            (childRetType == 27) ||
            (childRetType == 28)) {
          subfilters[i] =
              buildVDollarFuncCall("sem_apis.getV$NumericVal", (SimpleNode)simpleNode.jjtGetChild(i), subfilters[i], dtypes);
        }
      }
      // The children [a, *, b] joined with spaces give "(a * b)".
      retValue = "(" + concatStrArray(subfilters, " ") + ")";
      break;
    case 85:
      retValue += ((ASTMultiplicativeOperator)simpleNode).name;
      break;
    case 86:
      // "!" negates the child's effective boolean value, and a sign on a variable or term applies
      // to its numeric value, so -?x becomes "-(getV$NumericVal(...))". Other shapes give an empty
      // string.
      if (simpleNode.jjtGetNumChildren() == 2) {
        int rtype = getNodeRetType(simpleNode, dtypes, ctx);
        SimpleNode  child = (SimpleNode)simpleNode.jjtGetChild(1);
        int ctype = getNodeRetType(child, dtypes, ctx);
        if (rtype == 2) {
          subfilters[1] = getEBVSQL(child, subfilters[1], dtypes);
        } else if (rtype == 3 &&
                   (ctype == 4 ||
                    ctype == 27 ||
                    ctype == 28)) {
          subfilters[1] = buildVDollarFuncCall("sem_apis.getV$NumericVal", child, subfilters[1], dtypes);
        }
        retValue = subfilters[0] + "(" + subfilters[1] + ")";
      }
      break;
    case 87:
      if (((ASTUnaryOperator)simpleNode).name.equals("!")) {
        // "!" becomes SQL NOT, and the sign operators are emitted as they are.
        retValue += "NOT";
      } else {
        retValue += ((ASTUnaryOperator)simpleNode).name;
      }
      break;
    case 88:
      // The id-column map is passed as varMap, the datatype map as varLTMap and the term-alias map
      // as staticBoundTerms.
      retValue =
          getSQLforBuiltIn((ASTBuiltInCall)simpleNode, subfilters, idxAliases, dtypes,
                           flippedExpr,
                           funcHandlerMap, aliases);
      break;
    case 89: {
      // wrapForHaving is saved and cleared so that an aggregate's own arguments are not
      // MIN-wrapped. finally restores it even when translation throws.
      boolean orig = wrapForHaving;
      wrapForHaving = false;
      try {
        // Under HAVING the arguments above were wrapped in MIN; an aggregate takes them unwrapped.
        for (int i = 0; orig && i < subfilters.length; i++) {
          subfilters[i] = filterToSQL((SimpleNode)simpleNode.jjtGetChild(i), aliases, idxAliases, dtypes,
                                      funcHandlerMap, flippedExpr);
        }
        retValue =
            getSQLforAggregateFunct((ASTAggregate)simpleNode, subfilters, idxAliases, dtypes,
                                    flippedExpr,
                                    funcHandlerMap);
      } finally {
        wrapForHaving = orig;
      }
      break;
    }
    default:
      // Any node id not handled above, such as a new grammar node, stops translation here.
      throw new RDFException("Unexpected AST node type in FILTER: " + simpleNode.getClass().toString());
    }
    return retValue;
  }


  public String getSQLforOptEqualComp(ASTTripleAtom left,
                                      String srdfLeft,
                                      ASTTripleAtom right,
                                      String op,
                                      Map<String, String> idxAliases)  {
    // Compares the variable's value id with the constant's id. A type 1 IRI is looked up in
    // ctx.URImap and literal types 2 to 6 in ctx.litMap. A missing id turns into the empty
    // subquery, so the comparison yields NULL.
    String result = op;
    String rhs = null;
    String valSubQuery = null;

    if (right.type == 1) {
      rhs = ctx.URImap.get(right.name);
    } else if (right.type == 2 || right.type == 3 || right.type == 4 || right.type == 5 ||
               right.type == 6) {
      rhs = ctx.litMap.get(right);
    }


    if (rhs == null) {
      valSubQuery = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))"; /* scalar subquery without a row */
    } else {
      valSubQuery = rhs;
    }


    result = "(" + getVIDExpr(left.name, srdfLeft, idxAliases)  + " " + result + " " +
      valSubQuery +  ")";


    return result;

  }

  /**
   * Returns the SQL equivalent of a SPARQL built-in function 
   * @param bic The built-in call node
   * @param argSQLs Array of SQL expressions of the arguments
   * @param varMap Variable to VID column map
   * @param varLTMap Variable to lexical column map
   * @param fHandlers Handler objects of extension functions, by function name
   * @param staticBoundTerms Terms statically bound to variables, by upper-case variable name
   * @return An SQL expression of the function
   * @throws RDFException
   */                                                
  public String getSQLforBuiltIn(ASTBuiltInCall bic, String[] argSQLs, 
                                 Map<String, String> varMap, 
                                 Map<String, String> varLTMap,
                                 boolean genSQLforTypes,
                                 Map<String, FilterFuncHandler> fHandlers, 
                                 Map<String, String> staticBoundTerms)
    throws RDFException {

    // Dispatches on the built-in name and rewrites argSQLs in place for most functions. Names not
    // handled here go to the handler map, and an unknown name throws.
    String sql = "";

    // Composed terms are exact or canonical according to ctx.useExactForExpr; IF, COALESCE and the
    // non-CLOB REPLACE build their terms with this function.
    String termConstructorName = "sem_apis.compose_rdf_term";

    if (!ctx.useExactForExpr) {
      termConstructorName = "sem_apis.compose_canon_term";
    }


    String name = bic.name;

    if (name.equals("STR")) {
      // The older inline form converts each argument to its lexical string by type and then joins
      // the arguments with spaces. Otherwise getV$STRVal is called on the decomposed first
      // argument.
      if (ctx.useOldOptimizationForSTR && !ctx.clobExpSupport) {

        for (int i = 0; i < argSQLs.length; i++) {
          int argType = getNodeRetType((SimpleNode) (bic.jjtGetChild(i)),
                                       varLTMap, ctx);

          switch (argType) {

          // Booleans become 'true' or 'false', numbers are turned to text, and a variable is read
          // inline with buildInLineStrExpr.
          case 2:
            argSQLs[i] =
                wrapSQLforBooleanNoQuotes(argSQLs[i]);
            break;
          case 3:
            argSQLs[i] = 
                wrapNumericforVCHARcomp(argSQLs[i]);
            break;
          case 4:
            argSQLs[i] =
                buildInLineStrExpr((ASTTripleAtom) (bic.jjtGetChild(i)), argSQLs[i],
                                   varLTMap);
            break;
          case 6:
            {
              // An IRI-valued call has its first and last characters stripped, giving the bare
              // IRI.
              argSQLs[i] = stripEnclosingChars(argSQLs[i]);
              argSQLs[i] =
                  wrapSQLforVCHARcomp(argSQLs[i]);
              break;
            }
          case 12:
            {
              // A numeric literal's unquoted text is quoted here, so "5"^^xsd:int yields '5'.
              argSQLs[i] =
                  wrapSQLforVCHARcomp("'" + argSQLs[i] + "'");
              break;
            }
          case 21:
          case 23:
            argSQLs[i] = wrapSQLforCLOBcomp(argSQLs[i]);
            break;
          case 25:
            {
              argSQLs[i] =
                  wrapSQLforGEOMtoVC(argSQLs[i]);
              break;
            }
          case 26:
            argSQLs[i] =
                wrapDateTimeforVCHARcomp(argSQLs[i]);
            break;
          case 27:
            {
              argSQLs[i] = wrapSQLforVCHARcomp(argSQLs[i] + ".VALUE_NAME");
              break;
            }
          case 28:
          {
            argSQLs[i] = wrapSQLforVCHARcomp("MDSYS.SDO_RDF.VNAME(" + argSQLs[i] +")");
            break;
          }
          default:
            argSQLs[i] =
                wrapSQLforVCHARcomp(argSQLs[i]);
          }
        }


        sql = concatStrArray(argSQLs, " ");
      } else {
        String[] ttype = new String[1];
        String[] value = new String[1];
        String[] vid = new String[1];
        String[] litType = new String[1];
        String[] vName = new String[1];
        String[] litLang = new String[1];
        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(0)), argSQLs[0],
                         varLTMap, ttype, value, vid, litType, vName, litLang);

        sql =
            "sem_apis.getV$STRVal (" + ttype[0] + ", " + value[0] + ", " +
            vid[0] + ", " + litType[0] + ", " + vName[0];
        // Under top-down translation getV$STRVal is called without the language argument.
        if (ctx.usingTopDownTrans)
          sql += ")";
        else
          sql += ", " + litLang[0] + ")";


      }

    } else if (name.equals("LANG")) {
      if (bic.jjtGetNumChildren() == 1)
        argSQLs[0] = getLangSQL(bic, argSQLs[0], 0, varLTMap);
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("LANGMATCHES")) {
      if (bic.jjtGetNumChildren() == 2) {
        String[] ttype1 = new String[1];
        String[] value1 = new String[1];
        String[] vid1 = new String[1];
        String[] litType1 = new String[1];
        String[] litLang1 = new String[1];


        String[] ttype2 = new String[1];
        String[] value2 = new String[1];
        String[] vid2 = new String[1];
        String[] litType2 = new String[1];
        String[] litLang2 = new String[1];




        // The first decomposed array receives the value type, then the name prefix, name suffix,
        // literal type and language. The match holds when sem_apis.langMatches returns 1.
        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(0)), argSQLs[0],
                         varLTMap, ttype1, value1, vid1, litType1,
                         litLang1);
        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(1)), argSQLs[1],
                         varLTMap, ttype2, value2, vid2, litType2,
                         litLang2);

        sql =
            "(sem_apis.langMatches(" + ttype1[0] + ", " + value1[0] + ", " +
            vid1[0] + ", " + litType1[0] + ", " + litLang1[0] + ", " +

            ttype2[0] + ", " + value2[0] + ", " + vid2[0] + ", " +
            litType2[0] + ", " + litLang2[0] +

            ") = 1)";

      }
    } else if (name.equals("DATATYPE")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        // Constants with a known datatype give it as a literal <iri>. Computed values give it
        // through NVL2, so that a NULL value gives NULL. Variables use getV$DatatypeVal, and SDO
        // and VC terms read their literal type, with xsd:string for plain literals.
        switch (childRetType) {

        case 1:
          argSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#boolean>'";
          break;
        case 2:
          // (c) OR (NOT (c)) is true exactly when c is known, so the datatype is returned only for
          // a non-NULL boolean.
          argSQLs[0] = "NVL((case when((" + argSQLs[0] + ") OR (NOT(" + argSQLs[0] + "))) " +
          "then '<http://www.w3.org/2001/XMLSchema#boolean>' " +
          "else NULL end), NULL)";
          break;
        case 3:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#decimal>', NULL)";
          break;
        case 4:
          argSQLs[0] = buildVDollarFuncCall("sem_apis.getV$DatatypeVal", child, argSQLs[0], varLTMap);
          break;
        case 8:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#string>', NULL)";
          break;
        case 9:
        case 20:
          argSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#string>'";
          break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 22:
        case 24:
          {
            ASTTripleAtom ta = (ASTTripleAtom) child;
            // The datatype IRI has its single quotes doubled so that it can sit inside the SQL
            // literal.
            argSQLs[0] = "'<" + quoteLiteralContent(ta.litType) + ">'";
            break;
          }
        case 21:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.opengis.net/ont/geosparql#gmlLiteral" + ">', NULL)";
          break;
        case 23:
        case 25:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.opengis.net/ont/geosparql#wktLiteral" + ">', NULL)";
          break;
        case 26:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.w3.org/2001/XMLSchema#dateTime" + ">', NULL)";
          break;
        case 27:
          //use argSQLs[0].LITERAL_TYPE for literal node
          argSQLs[0] = "(CASE WHEN ("+ argSQLs[0] +".LITERAL_TYPE"+") IS NOT NULL "+
                       "THEN '<' ||"+
                       argSQLs[0]+".LITERAL_TYPE"+ "|| '>' " +
                         "ELSE (" + 
                         "CASE WHEN "+
                         "("+argSQLs[0]+".VALUE_TYPE"+ 
                         " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) "+
                         "THEN '<"+
                         "http://www.w3.org/2001/XMLSchema#string"+">' "+
                           "ELSE NULL "+
                           "END) "+
                           "END)" ;
          break;
        case 28:
          //use MDSYS.SDO_RDF.LTYPE(argSQLs[0]) for literal node
          argSQLs[0] = "(CASE WHEN MDSYS.SDO_RDF.LTYPE("+ argSQLs[0] +")"+" IS NOT NULL "+
            "THEN '<' ||"+
            "MDSYS.SDO_RDF.LTYPE"+
            "("+argSQLs[0]+") || '>' " +
              "ELSE (" +
              "CASE WHEN "+
              "MDSYS.SDO_RDF.VTYPE"+  
            "("+argSQLs[0]+")"+
              " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT') "+
              "THEN '<"+
              "http://www.w3.org/2001/XMLSchema#string"+">' "+
                "ELSE NULL "+
                "END) "+
                "END)" ;
          break;
        default:
          break;
        }
      }
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("BOUND")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        // A boolean is bound when its condition is known, and other computed values when they are
        // non-NULL. Any other type counts as always bound.
        switch (childRetType) {
        
        case 2:
          argSQLs[0] = "((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) " + 
          "then 1 "+
          "else 0 end) = 1)";
          break;
        case 3:
        case 5:
        case 6:
        case 8:
        case 21:
        case 23:
        case 25:
        {        
            argSQLs[0] = "(" +"NVL2(" + argSQLs[0] + ", 1" + ", 0" + ") = 1)";
          break;
          }          
        case 4:
          // Under top-down translation, a variable read from a non-subquery column is taken as
          // bound.
          if (ctx.usingTopDownTrans && (!isSubQAlias(argSQLs[0]))) {
            argSQLs[0] = "(1 = 1)";
          } else {
            ASTTripleAtom atom = (ASTTripleAtom) (child);
            // The column that is null-tested is the value type or the value id, as
            // getBoundColumnExpr chooses.
            String colToCheck = this.getBoundColumnExpr(atom,argSQLs[0],varMap);
            argSQLs[0] =
                "(" + colToCheck + " IS NOT NULL)";
          }
          break;
          
        case 27:
          argSQLs[0] =
              "(" +"NVL2(" + argSQLs[0]+".VALUE_TYPE" + ",1" + ",0" + ") = 1)";
          break;
          
        case 28:
          argSQLs[0] =
              "(" +"NVL2(" + "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" + ",1" + ",0" + ") = 1)";
          break;
        default:
          argSQLs[0] = "(1 = 1)";
        }
      }
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("SAMETERM")) {

      if (bic.jjtGetNumChildren() == 2) {
        SimpleNode child1 = (SimpleNode) (bic.jjtGetChild(0));
        SimpleNode child2 = (SimpleNode) (bic.jjtGetChild(1));
        int ty1 = getNodeRetType(child1, varLTMap, ctx);
        int ty2 = getNodeRetType(child2, varLTMap, ctx);
        
        // optToBeUsed is true when value ids must not be used, that is when flag 4 is set or
        // either argument is a lexical variable.
        boolean optToBeUsed = (((ctx.filterFlags & 4) > 0) 
                               || (!(isNonLex(child1) &&
                                   isNonLex(child2))));
        boolean writtenStd = false;

        if (!optToBeUsed) {

          // Two variables are the same term exactly when their value ids are equal.
          if (ty1 == 4 && ty2 == 4) {

            sql =
                "(" + getVIDExpr(((ASTTripleAtom) (child1)).name, argSQLs[0], varMap)
                +
                "=" + getVIDExpr(((ASTTripleAtom) (child2)).name, argSQLs[1], varMap)
                + ")";
            writtenStd = true;

          } else if (((ty1 == 4) && (child2.id == 73) &&
                      ((((ASTTripleAtom)(child2)).type == 1) ||
                       (((ASTTripleAtom)(child2)).type == 3))) ||
                     ((ty2 == 4) && (child1.id == 73) &&
                      ((((ASTTripleAtom)(child1)).type == 1) ||
                        (((ASTTripleAtom)(child1)).type == 3)))){
            if (ty1 == 4) {
              sql =
                  getSQLforOptEqualComp((ASTTripleAtom) (child1), argSQLs[0],
                                        (ASTTripleAtom) (child2), "=", varMap);
              writtenStd = true;
            } else {
              sql =
                  getSQLforOptEqualComp((ASTTripleAtom) (child2), argSQLs[1],
                                        (ASTTripleAtom) (child1), "=", varMap);
              writtenStd = true;
            }
          }
        }

        if (!writtenStd){
          // The general case compares the composed term strings with language tags lowercased,
          // since getSameTermVal passes allLangsLower.
          sql = "(" + getSameTermVal(child1, argSQLs[0], varLTMap) + " = " +
                getSameTermVal(child2, argSQLs[1], varLTMap) + ")";
        }

      }
    } else if (name.equals("ISURI") || name.equals("ISIRI")) {


      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType){
        
        // Boolean and other literal-valued arguments give false when non-NULL and NULL otherwise,
        // through "= 1" on 0 or NULL.
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+
          "then 0 "+
          "else NULL end), NULL) = 1)";
          break;
        case 3:
        case 8:
        case 21:
        case 23:
        case 25:
          {
            argSQLs[0] = "(NVL2(" + argSQLs[0] + ", 0" + ", null) = 1)";
            break;
          }
        case 4:
        {
            String colToCheck;
            // A subquery column exposes its type as $RDFVTYP, and a table alias as .VALUE_TYPE.
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + "$RDFVTYP", false,
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + ".VALUE_TYPE", false, false);
            }
            argSQLs[0] =
                "NVL2(" + colToCheck + ", " + "(CASE WHEN " + colToCheck +
                " IN ('UR','URI') " +
                "THEN 1" + " ELSE 0 END),\n" + " NULL)" + " = 1";
            break;
        }
        case 5:
        case 6:
        {
          // IRI-valued arguments are true when non-NULL.
          argSQLs[0] = "(NVL2(" + argSQLs[0] + ", 1" + ", NULL" + ") = 1)";
          break;
        }
        case 27:
          argSQLs[0] =
              "NVL2(" +
              argSQLs[0]+".VALUE_TYPE"+ ", " + "(CASE WHEN " + argSQLs[0]+".VALUE_TYPE" +
              " IN ('URI','UR') " +
              "THEN 1 " + "ELSE 0 END),\n " + "NULL) = 1";
          break;          
        case 28:
          argSQLs[0] =
              "NVL2(" +
              "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + "), " + "(CASE WHEN " + "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + ")" +
              " IN ('URI','UR') " +
              "THEN 1 " + "ELSE 0 END),\n " + "NULL) = 1";
          break;
        default:
          // Any other type, such as a literal constant, is never an IRI.
          argSQLs[0] = "(1 = 0)";
        }
      }
      sql = concatStrArray(argSQLs, " ");


    } else if (name.equals("ISBLANK")) {


      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch(childRetType){
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+ 
          "then 0 "+
          "else NULL end), NULL) = 1)";
          break;
          
        case 3:
        case 5:
        case 6:
        case 8:
        case 21:
        case 23:
        case 25:
        {
          argSQLs[0] =
              "(NVL2(" +
              argSQLs[0] + ", 0" + ", NULL" + ") = 1)";
          
          break;
        }
        // A variable is a blank node when its type code is BN or BLN. Computed values and IRIs
        // give false when non-NULL.
        case 4:
          {
            String colToCheck;
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + "$RDFVTYP", false,
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + ".VALUE_TYPE", false, false);
            }
            argSQLs[0] =
                "NVL2(" + colToCheck + ", " + "(CASE WHEN " + colToCheck +
                " IN ('BN','BLN') " +
                "THEN 1" + " ELSE 0 END),\n " + " NULL)" + " = 1";
            break;

          }

        case 27:
          argSQLs[0] =
              "NVL2(" +
              argSQLs[0]+".VALUE_TYPE"+ ", " + "(CASE WHEN " + argSQLs[0]+".VALUE_TYPE" +
              " IN ('BN','BLN') " +
              "THEN 1 ELSE 0 " + "END),\n " +"NULL) = 1";
          break;          

        case 28:
          argSQLs[0] =
              "NVL2(" +
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+"), " + "(CASE WHEN " + "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" +
              " IN ('BN','BLN') " +
              "THEN 1 ELSE 0 " + "END),\n " +"NULL) = 1";
          break;
          
        default:
        {
          // Constants of other types are never blank nodes.
          argSQLs[0] = "(1 = 0)";
        }
          
        }
      }
      sql = concatStrArray(argSQLs, " ");

    } 

    else if (name.equals("ISLITERAL")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child1 = (SimpleNode)bic.jjtGetChild(0);
        int childType = getNodeRetType(child1, varLTMap, ctx);
        
        switch (childType){        
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+ 
          "then 1 "+
          "else NULL end), NULL) = 1)";
          break;

        case 3:
        case 8:
        case 21:
        case 23:
        case 25:
        {
          argSQLs[0] = "(NVL2(" + 
                             argSQLs[0] +
                             ", 1" + ", NULL" + ") = 1)";
          
          break;
          
        }

        // A variable is a literal when its type code is one of the literal codes listed here.
        // IRI-valued arguments give false.
        case 4:
          {
            String colToCheck;
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom)(child1)).name, 
                                 argSQLs[0] + "$RDFVTYP", 
                                 false, 
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom)(child1)).name, 
                                 argSQLs[0] + ".VALUE_TYPE", 
                                 false, 
                                 false);
            }
            argSQLs[0] = 
                  "NVL2(" +colToCheck +", " +                 
                  "(CASE WHEN " + 
                  colToCheck +
                  " IN ('LIT', 'PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@') THEN 1 " +
                  "ELSE 0 END),\n "  +
                  " NULL)" +
                  " = 1";
            break;
          }
          
        case 5:
        case 6:
        { 
              argSQLs[0] = "(NVL2(" + 
              argSQLs[0] +
              ", 0" + ", NULL" + ") = 1)";

          break;
        }

        case 27:
                {
                  argSQLs[0] =
                      "NVL2(" + argSQLs[0] +".VALUE_TYPE" + ", " +
                      "(CASE WHEN (" + 
                      argSQLs[0] + ".VALUE_TYPE" +
                      " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) " + 
                      "THEN 1 ELSE 0 " + 
                      "END),\n " +
                      "NULL) = 1";
                  break;

                }
        case 28:
        {
          String vtypCall =
              "NVL2(" + 
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+"), " +"(CASE WHEN (" + 
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" +
              " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) " + 
              "THEN 1 ELSE 0 " + 
              "END),\n " +"NULL) = 1";
          argSQLs[0] = vtypCall;
          break;
        }
        
        default:
        {
          // Any other type, literal constants included, counts as a literal.
          argSQLs[0] = "(1 = 1)";
        }

        }
      }
      sql = concatStrArray(argSQLs, " ");

    } else if (name.equals("REGEX") || name.equals("REPLACE")) {

      boolean isRegex = name.equals("REGEX");
      // REPLACE takes one more argument than REGEX before the optional flags
      int nargsReq = isRegex ? 2 : 3;
      SimpleNode child;
      
      String coalsecencegFuncCall = "";
      
      
      if(isRegex)
      {
        // Converts the text and pattern to strings. A variable becomes its name prefix
        // concatenated with its suffix, unless it is a subquery column.
        for (int i = 0; i < nargsReq; i++) {
          child = (SimpleNode) bic.jjtGetChild(i);
          int childRetType = getNodeRetType(child, varLTMap, ctx);
          
          switch(childRetType) {
          case 2:
            argSQLs[i] = wrapSQLforBooleanNoQuotes(argSQLs[i]);
            break;
          case 3:
            argSQLs[i] = wrapNumericforVCHARcomp(argSQLs[i]);
            break;
          case 4:
            {
              if (!isSubQAlias(argSQLs[i])) {
                argSQLs[i] = argSQLs[i]+".VNAME_PREFIX || "+argSQLs[i]+".VNAME_SUFFIX";
              }
              argSQLs[i] = wrapVColForAgg(((ASTTripleAtom) (child)).name, argSQLs[i],false, false);
              break;
            }          
          case 6:
            argSQLs[i] = stripEnclosingChars(argSQLs[i]);
            break;
          case 21:
          case 23:
            argSQLs[i] = wrapSQLforCLOBcomp(argSQLs[i]);
            break;
          case 25:
            argSQLs[i] = wrapSQLforGEOMtoVC(argSQLs[i]);
            break;
          case 27:
            argSQLs[i] = argSQLs[i] + ".VALUE_NAME";
            // The pattern taken from a term value has every backslash removed.
            if (i == 1)
              argSQLs[i] = "REPLACE(" + argSQLs[i] + ",'\\','')";
            break;
          case 28:
            argSQLs[i] = "MDSYS.SDO_RDF.VNAME(" + argSQLs[i] + ")";
            if (i == 1)
              argSQLs[i] = "REPLACE(" + argSQLs[i] + ",'\\','')";
            break;
          default:
            // A constant pattern has each doubled backslash collapsed to one by removeEscapeChars.
            if(i == 1)
              argSQLs[i] = removeEscapeChars(argSQLs[i]);
          
          }
          
        }
      }
      else
      {
        // REPLACE builds the six parallel argument lists that sparql_replace expects in the CLOB
        // path.
        coalsecencegFuncCall = 
            sparqlCOALESCEList(bic, 
                                       argSQLs, 
                                       varLTMap);
      }
      
      
      String flagsToUseStr = null;
      // Flags follow the required arguments. getRegexFlag turns the quoted SQL literal into a
      // flags string, for example 'si' into 'ni'.
      if (bic.jjtGetNumChildren() > nargsReq)
        flagsToUseStr = getRegexFlag(argSQLs[nargsReq]);

      if (isRegex) {
        // REGEXP_INSTR starting at position 1, first occurrence, returning the start offset, so ">
        // 0" means the pattern was found anywhere.
        if (flagsToUseStr != null)
          sql =
              "(REGEXP_INSTR(" + argSQLs[0] + ", " + argSQLs[1] + ", 1,1,0, " +
              flagsToUseStr + ") > 0)";
        else
          sql = "(REGEXP_INSTR(" + argSQLs[0] + ", " + argSQLs[1] + ") > 0)";
      } else {

        if (ctx.clobExpSupport){
          
          String funcName = "sem_apis.sparql_replace";
          
          if (flagsToUseStr != null)
            sql = funcName + "(" + coalsecencegFuncCall +","+ flagsToUseStr+ ")";
          else
            sql = funcName+ "(" + coalsecencegFuncCall + ", NULL)";
        } else {
          
          
          // Decomposes the source, pattern and replacement into six fields each; fields 1 and 2,
          // the name prefix and suffix, are joined to get each full string.
          String[][][] rdfTermDecomposeResultSet = new String[3][6][1];
          
          for (int i = 0; i < 3; i++) {
           
            SimpleNode expNode = (SimpleNode)bic.jjtGetChild(i);
            
            decomposeRDFTerm(expNode, argSQLs[i], varLTMap, 
                             rdfTermDecomposeResultSet[i][0], 
                             rdfTermDecomposeResultSet[i][1], 
                             rdfTermDecomposeResultSet[i][2], 
                             rdfTermDecomposeResultSet[i][3], 
                             rdfTermDecomposeResultSet[i][4],
                             rdfTermDecomposeResultSet[i][5]);
          }
          String srcExprCall = 
              rdfTermDecomposeResultSet[0][1][0]+"||"+rdfTermDecomposeResultSet[0][2][0];
          String matchStrExprCall =      
              "REPLACE(" +rdfTermDecomposeResultSet[1][1][0]+"||"+rdfTermDecomposeResultSet[1][2][0] + ", '\\\\', '\\')";
          
          String matriceStrExprCall =
              rdfTermDecomposeResultSet[2][1][0]+"||"+rdfTermDecomposeResultSet[2][2][0];
          
          // Rewrites SPARQL group references $1 to $9 into the backslash references REGEXP_REPLACE
          // uses, then turns a dollar sign after two backslashes into a plain dollar. Each rewrite
          // runs twice because a match consumes the character before it, so adjacent references
          // such as $1$2 need a second pass.
          String modifiedMatriceStrExprCall = 
              "REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(\n"+
                  matriceStrExprCall+
                  ",'([^\\\\]|^)\\$([[:digit:]]{1})','\\1\\\\\\2')"+
                  "\n,'([^\\\\]|^)\\$([[:digit:]]{1})','\\1\\\\\\2')"+
                  "\n,'([^\\\\]|^)\\\\\\\\\\$','\\1$')"+
                  "\n,'([^\\\\]|^)\\\\\\\\\\$','\\1$')";
          
          // With no flags, flagsToUseStr is null and the concatenation writes the SQL keyword
          // null, so NVL2 picks the call without flags.
          String  caseWhenFragment = 
              "(NVL2("+flagsToUseStr+", "+              
              "\nREGEXP_REPLACE(" +srcExprCall+
              ","+matchStrExprCall+
              ","+modifiedMatriceStrExprCall+
              ",1,0,"+flagsToUseStr+")," +
              "\nREGEXP_REPLACE(" +srcExprCall+
              ",\n"+matchStrExprCall+
              ",\n"+modifiedMatriceStrExprCall+
              ")))";
          
          String ttypeCall = rdfTermDecomposeResultSet[0][0][0];
          String vIDCall = rdfTermDecomposeResultSet[0][3][0];
          String litTypeCall = rdfTermDecomposeResultSet[0][4][0];
          
          // The result is NULL when any of the three arguments is not a literal, or when any has a
          // datatype other than xsd:string. Otherwise a term is composed from the replaced text
          // with the source's type, literal type and language fields.
          String caseWhenConstructFragment = "(CASE WHEN (";
          
          for(int i = 0; i< 3; i++){
            if(i > 0){
              caseWhenConstructFragment+="\nOR ";
            }
            caseWhenConstructFragment+= rdfTermDecomposeResultSet[i][0][0]+ " NOT IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT', 'CPLL','CPLL@','CTLL') "; 
          }
              
          caseWhenConstructFragment+=") THEN NULL";
          caseWhenConstructFragment+="\nWHEN (";
          
          for(int i = 0; i< 3; i++){
            if(i > 0){
              caseWhenConstructFragment+="\nAND ";
            }
            caseWhenConstructFragment+= "NVL("+rdfTermDecomposeResultSet[i][3][0]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'" ; 
          }
              
          caseWhenConstructFragment+=") \nTHEN "+termConstructorName+"("+
                               caseWhenFragment + 
                               ",\n"+
                               ttypeCall+
                               ",\n"+
                               vIDCall+
                               ",\n"+
                               litTypeCall+")";
          caseWhenConstructFragment+="\n ELSE NULL END)";
            
          sql = caseWhenConstructFragment;
          
        }
      }
    } else if (name.equals("ISNUMERIC")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType) {
          
        // Numbers and numeric literals are numeric when non-NULL.
        case 3:
        case 12:
        {
          argSQLs[0] = "("+"NVL2(" + argSQLs[0] + ", 1" + ", NULL" + ") = 1)";
                      
          break;
        }
        case 4:
        {
          String valRefExpr;
          String typeRefExpr;
          
          // A variable is numeric when its type is LIT or TL and its literal type is one of the
          // numeric XML Schema datatypes.
          if (isSubQAlias(argSQLs[0])) {
            typeRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + "$RDFVTYP", 
                               false, 
                               false);
            valRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + "$RDFLTYP", 
                               false, 
                               false);
          } else {
            typeRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + ".VALUE_TYPE", 
                               false, 
                               false);
            valRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + ".LITERAL_TYPE", 
                               false, 
                               false);
          }
                
          //a value type is literal and the corresponding literal type is numeric
          argSQLs[0] = "NVL2("+typeRefExpr+", "   +
                       "(CASE WHEN "+ "(" +typeRefExpr+" IN ('LIT','TL')) AND \n"+
                       "(" +valRefExpr +" IN ('"+
                        "http://www.w3.org/2001/XMLSchema#double"+"','"+
                        "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                        "http://www.w3.org/2001/XMLSchema#float"+"','"+
                        "http://www.w3.org/2001/XMLSchema#int"+"','"+
                        "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                        "http://www.w3.org/2001/XMLSchema#long"+"','"+
                        "http://www.w3.org/2001/XMLSchema#short"+"','"+
                        "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                        "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                        "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                        " THEN 1 "+ 
                        "ELSE 0 END),\n "+
                        " NULL)" +
                        " = 1";
          break;
        }
        case 27:
          argSQLs[0] = "NVL2("+
                       argSQLs[0] + ".VALUE_TYPE, " +
                       "(CASE WHEN (" +
                       argSQLs[0] + ".VALUE_TYPE" +
                       " IN ('LIT', 'TL')) AND \n" +
                       "(" +
                       argSQLs[0] + ".LITERAL_TYPE" +
                       " IN  ('"+
                              "http://www.w3.org/2001/XMLSchema#double"+"','"+
                              "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                              "http://www.w3.org/2001/XMLSchema#float"+"','"+
                              "http://www.w3.org/2001/XMLSchema#int"+"','"+
                              "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                              "http://www.w3.org/2001/XMLSchema#long"+"','"+
                              "http://www.w3.org/2001/XMLSchema#short"+"','"+
                              "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                              "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                              "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                   "THEN 1 "+
                   "ELSE 0 "+
                   "END),"+"\n"+
                   "NULL) = 1"; 
          break;
        case 28:
          argSQLs[0] = "NVL2(" +
                       "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + "), " +             
                       "(CASE WHEN " + 
                       "(" +"MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + ")" + 
                       " IN ('LIT', 'TL')) AND \n" +
                       "(" + "MDSYS.SDO_RDF.LTYPE(" + argSQLs[0] + ")" +
                       " IN  ('"+
                       "http://www.w3.org/2001/XMLSchema#double"+"','"+
                       "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                       "http://www.w3.org/2001/XMLSchema#float"+"','"+
                       "http://www.w3.org/2001/XMLSchema#int"+"','"+
                       "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                       "http://www.w3.org/2001/XMLSchema#long"+"','"+
                       "http://www.w3.org/2001/XMLSchema#short"+"','"+
                       "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                       "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                       "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                       "THEN 1 "+
                                    "ELSE 0 " +
                                    "END),\n" +
                                    "NULL) = 1";
          break;
        default:
          // Other types give false when non-NULL and NULL otherwise.
          argSQLs[0] = "(NVL2(" +argSQLs[0] + ", 0" + ", NULL) = 1)";
        }
      }
      sql = concatStrArray(argSQLs, " ");
      
    }else if (name.equals("IF")) {
      if (bic.jjtGetNumChildren() == 3) {
        SimpleNode n1 = ((SimpleNode) bic.jjtGetChild(0));
        SimpleNode n2 = ((SimpleNode) bic.jjtGetChild(1));
        SimpleNode n3 = ((SimpleNode) bic.jjtGetChild(2));
        // The condition becomes 1, 0 or NULL for sparql_if, followed by the field lists of both
        // branches.
        if (ctx.clobExpSupport)
          sql =
              "sem_apis.sparql_if ( \n(CASE WHEN " +
              getEBVSQL(n1, argSQLs[0], varLTMap) + " THEN 1 \n" +
              " WHEN NOT " + getEBVSQL(n1, argSQLs[0], varLTMap) +
              " THEN 0 \n ELSE NULL END)" + ",\n" +
              sparqlIFList(n2, n3, argSQLs, varLTMap) + ")";  

          
        else {
          String[][][] rdfTermDecomposeResultSet = new String[2][6][1];
          
          decomposeRDFTerm(n2, argSQLs[1], varLTMap, 
                           rdfTermDecomposeResultSet[0][0], 
                           rdfTermDecomposeResultSet[0][1], 
                           rdfTermDecomposeResultSet[0][2], 
                           rdfTermDecomposeResultSet[0][3], 
                           rdfTermDecomposeResultSet[0][4],
                           rdfTermDecomposeResultSet[0][5]);
          
          decomposeRDFTerm(n3, argSQLs[2], varLTMap, 
                           rdfTermDecomposeResultSet[1][0], 
                           rdfTermDecomposeResultSet[1][1], 
                           rdfTermDecomposeResultSet[1][2], 
                           rdfTermDecomposeResultSet[1][3], 
                           rdfTermDecomposeResultSet[1][4],
                           rdfTermDecomposeResultSet[1][5]);
          
          
          // The CASE picks the then-branch term when the condition is true and the else-branch
          // term when it is false. An unknown condition gives NULL.
          sql = "(CASE WHEN "+ getEBVSQL(n1, argSQLs[0], varLTMap)+"\nTHEN "+
          
          
          termConstructorName+
          "("
          +rdfTermDecomposeResultSet[0][1][0]+"||"+rdfTermDecomposeResultSet[0][2][0]+","
          
          +rdfTermDecomposeResultSet[0][0][0]+","
          
          +rdfTermDecomposeResultSet[0][3][0]+","
          +rdfTermDecomposeResultSet[0][4][0]+")"
          
          +"\nWHEN NOT "+ getEBVSQL(n1, argSQLs[0], varLTMap)+
          "\nTHEN "+
          termConstructorName+
          "("
          +rdfTermDecomposeResultSet[1][1][0]+"||"+rdfTermDecomposeResultSet[1][2][0]+","
          
          +rdfTermDecomposeResultSet[1][0][0]+","
          
          +rdfTermDecomposeResultSet[1][3][0]+","
          +rdfTermDecomposeResultSet[1][4][0]+")"
          
          +"\nELSE NULL END)";            
        }
      }
      
    } else if (name.equals("COALESCE")) {
      if (ctx.clobExpSupport) {
        String coalsecencegFuncCall = "";
        // A COALESCE with no arguments still passes one NULL entry per list.
        if (bic.jjtGetNumChildren() > 0)
          coalsecencegFuncCall =
              sparqlCOALESCEList(bic, argSQLs, varLTMap);
        else
          coalsecencegFuncCall =
              " SYS.ODCIVarchar2List(NULL),\n" + " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " MDSYS.RDF_CLOBS     (NULL)";
        sql =
            "sem_apis.sparql_coalesce ( \n" + coalsecencegFuncCall + ")";
      } else {
        // With no arguments the result is NULL. One argument gives its composed term without a
        // COALESCE wrapper, and more give COALESCE over each composed term in order.
        if (bic.jjtGetNumChildren() == 0)
          sql = "NULL";
        else {
          if (bic.jjtGetNumChildren() > 1)
            sql = "(COALESCE(";
          SimpleNode expNode = null;
          String[][][] rdfTermDecomposeResultSet =
              new String[bic.jjtGetNumChildren()][6][1];
          for (int i = 0; i < bic.jjtGetNumChildren(); i++) {
            expNode = (SimpleNode)bic.jjtGetChild(i);


            decomposeRDFTerm(expNode, argSQLs[i], varLTMap,
                             rdfTermDecomposeResultSet[i][0],
                             rdfTermDecomposeResultSet[i][1],
                             rdfTermDecomposeResultSet[i][2],
                             rdfTermDecomposeResultSet[i][3],
                             rdfTermDecomposeResultSet[i][4],
                             rdfTermDecomposeResultSet[i][5]);
            if (i > 0)
              sql += ",";
            
            sql += termConstructorName+"("+
            rdfTermDecomposeResultSet[i][1][0]+"||"+rdfTermDecomposeResultSet[i][2][0]+",\n" +
            rdfTermDecomposeResultSet[i][0][0]    +",\n" +
            rdfTermDecomposeResultSet[i][3][0] +",\n" +
            rdfTermDecomposeResultSet[i][4][0] + ")";
          }
          if (bic.jjtGetNumChildren() > 1)
            sql += "))";
        }
      }
    } else if (name.equals("EXISTS") || name.equals("NOT EXISTS")) {

      // get list of common vars, generate distinct values query
      // and test the outer bindings for membership in it
      String exprMembership = "IN";
      // EXISTS matches when any outer binding is in the nested result (IN joined by OR). NOT
      // EXISTS needs none to be in it (NOT IN joined by AND).
      String exprJoiner = "OR";


      if (name.equals("NOT EXISTS")) {
        exprMembership = "NOT IN";
        exprJoiner = "AND";
      }
      

      // Builds the nested graph pattern with this filter's active graph and in-scope sets.
      SPARQLTreeNode gp = SPARQLEngine.buildSPARQLTree(bic, ctx, 
          activeGraph,
          inScopeVars, pfInScopeVars, null);


      Set filtVars = getVars();

      // The shared variables are those of the nested pattern that also occur in this filter, so
      // vars must already be extracted.
      Set commonVars = QueryUtils.getCommonVars(gp.getCumulativeVars(), filtVars);

      Set parentDefBound = this.defBoundVars;
      Set nestedDefBound = gp.getDefiniteBoundVars();

      // Shared variables that are lexical inside or outside are matched on full term strings. All
      // others are matched on value ids.
      Set maybeUnBound =
          QueryUtils.getCommonVars(commonVars, gp.getRequiredLexVars());
      maybeUnBound.addAll(QueryUtils.getCommonVars(commonVars, lexVars));

      String[] varNames = (String[])commonVars.toArray(new String[0]);
      String[] bindingCols =
          new String[commonVars.size()];
      String[] exprs = new String[commonVars.size()];
      String[] fBindingsCols =
          new String[commonVars.size()];
      String[] fExprs = new String[commonVars.size()];

      String distinctVarsSelect = "SELECT ";
      boolean hasUnbound = false;

      // If any shared variable is not definitely bound inside, the nested SQL must be built
      // against the current graph pattern's SQL.
      for (Iterator itr = commonVars.iterator(); itr.hasNext(); ) {
        String vName = (String)itr.next();
        if (!nestedDefBound.contains(vName)) {
          hasUnbound = true;
          break;
        }
      }
      String concatCall = "";
      // With no shared variables the nested query selects the constant 1.
      if (commonVars.isEmpty()) {
        distinctVarsSelect += "1";
      } else {
        boolean firstCol = false;
        for (int i = 0; i < varNames.length; i++) {
          String vName = varNames[i];
          if (firstCol) {
            distinctVarsSelect+= ",";
            concatCall +=",";
           
          }
          firstCol = true;
          // Each shared variable is projected as either name$RDFTERM or name$RDFVID. The f* arrays
          // hold the '0' and 0 placeholders that the masking helper uses.
          if (maybeUnBound.contains(vName)) {
            
            exprs[i] = getTermForVar(vName, "" + staticBoundTerms.get(vName.toUpperCase()));
            fExprs[i] = "\'0\'";
            bindingCols[i] = vName + "$RDFTERM";
            fBindingsCols[i] = "\'0\'";

            distinctVarsSelect += getTermForVar(vName, "E."+vName) +
                                  " AS " + vName + "$RDFTERM";
            concatCall +=getTermForVar(vName,"E."+vName);
            
          } else {
            
            exprs[i] =
                getVIDExpr(vName, "" + staticBoundTerms.get(vName.toUpperCase()),
                           varMap);
            fExprs[i] = "0";
            bindingCols[i] = vName + "$RDFVID";
            fBindingsCols[i] = "0";


            distinctVarsSelect += getVIDExpr(vName, "E."+vName, varMap) + " AS " + vName +
                                  "$RDFVID";
            concatCall +=  QueryUtils.buildSafeToChar(getVIDExpr(vName, "E."+vName, varMap));
           
          }
        }
        if(commonVars.size()>1){
          String cond="COALESCE("+concatCall+")";
        }
      }


      String nonLocalFilterStr = "";
      try {
        // Must run before the non-local filters below are read, since it prepares them.
        SPARQLEngine.prepareSTreeForTrans(gp, ctx, lexVars);
        List lNonLocalFilter = gp.getNonLocalFilters();
        Set nestedCumul = gp.getCumulativeVars();
        // The join variables of each nested non-local filter are projected, so that those filters
        // can be applied on the E. columns outside the subquery.
        for (Iterator itr = lNonLocalFilter.iterator(); itr.hasNext(); ) {
          Filter f = (Filter)itr.next();
          Set fVars = QueryUtils.getCommonVars(f.getfJoinVars(), nestedCumul);
          gp.addProjectVars(fVars); // add filter tree variables to the
          // project list
        }

        // Projects the maybe-unbound shared variables so that their term columns exist on E.
        gp.addProjectVars(QueryUtils.getCommonVars(gp.getCumulativeVars(),
                                                      maybeUnBound));
        String existsSubQSQL = "";

        // Without possibly unbound variables the nested pattern produces its own SQL. Otherwise
        // only a SimpleSPARQLTreeNode can build it over the state from setCurrSQL, and anything
        // else throws.
        if (!hasUnbound)
          existsSubQSQL = gp.toSQL();
        else {
          String eNSS = "potentially unbound variables are not " +
                        "supported inside EXISTS and NOT EXISTS in this context";
          if (this.currGpSQL == null)
            throw new RDFException(eNSS);
          try {
            existsSubQSQL =
                    ((SimpleSPARQLTreeNode) gp).toSQL(this.currGpSQL, this.gpVars, this.defBoundVars, 
                                                      this.gpProjVars, this.gpLexVars, this.gpNonPushVars);
          } catch (ClassCastException exc) {
            throw new RDFException(eNSS);
          }
        }

        StringBuffer sbExistsFilterStr = new StringBuffer("");        


        // Copies the maps so that the caller's maps are not changed, then maps every nested
        // variable to E.name and E.name$RDFVID.
        Map filtVarMap = new HashMap(staticBoundTerms);
        Map filtVIDMap = null;
        if (varMap != null)
          filtVIDMap = new HashMap(varMap);

        for (Iterator varItr = gp.getCumulativeVars().iterator();
             varItr.hasNext(); ) {
          String vName = (String)varItr.next();
          filtVarMap.put(vName, "E." + vName);
          if (filtVIDMap != null)
            filtVIDMap.put(vName, "E." + vName + "$RDFVID");
        }

        for (Iterator itr = lNonLocalFilter.iterator(); itr.hasNext(); ) {
          Filter f = (Filter)itr.next();
          sbExistsFilterStr.append("\nAND " +
                                   f.toSQL(filtVarMap, filtVIDMap, varLTMap, fHandlers));
        }

        nonLocalFilterStr = sbExistsFilterStr.toString();

        // The batch query selects the shared columns from the nested SQL aliased E, filtered by
        // the nested non-local filters.
        String batchjoinTable =
            distinctVarsSelect + "\n" + "FROM (\n" +
            existsSubQSQL + ") E\n" +

            "WHERE (1=1)" +
            nonLocalFilterStr;


        // With no shared variable, the test is true when the nested query returns any row, or
        // false for NOT EXISTS.
        if (commonVars.isEmpty()) {
          //If no variables are bound from the outer part of the query, do not optimize.
          nonLocalFilterStr = "(1\n" + exprMembership + "\n" + "(" +
                              batchjoinTable + "))";
        } else {
          // The membership keyword is IN or NOT IN when ctx.disableNotExists is set, and EXISTS or
          // NOT EXISTS otherwise.
          nonLocalFilterStr = "(" + QueryUtils.buildMaskedInListClause(varNames, parentDefBound,
                                  nestedDefBound, 
                                  exprs, 
                                  bindingCols, fExprs, 
                                  fBindingsCols,
                                  batchjoinTable, 
                                  "E", 
                                  ctx.disableNotExists ? exprMembership : exprMembership.replace("IN", "EXISTS"),
                                  exprJoiner, 
                                  true, "", ctx) + ")";
          
        }

        sql = nonLocalFilterStr;

      } catch (TypeException exc) {
        throw new RDFException(exc.getMessage());
      }

      


    } else {

      // Built-ins not handled above are decomposed from child 0 and passed to the handler
      // registered under their name.
      List extFuncArgs = prepareExtFuncArgs(bic, argSQLs, varLTMap, 0);

      FilterFuncHandler fHandler = fHandlers.get(name);

      if (fHandler == null) // Throw exception if function not supported
        throw(new RDFException("Unsupported Function: " + name));



      String baseURI = "";

      //used for IRI and URI when a base URI is set
      if ((name.equals("IRI") || name.equals("URI")) && ctx.baseURIset == 1) {
        // IRI() and URI() receive the base IRI as "BASE_URI=<base>" when ctx.baseURIset is 1.
        baseURI = TermConstructFilterHandler.BASE_URI + "=" + ctx.baseURI;
      }

      sql = fHandler.genSQL(extFuncArgs, name, baseURI);
    }
    return sql;
  }

  private String buildInLineStrExpr(ASTTripleAtom node, String tabName, Map<String, String> varAliasTab)
      throws RDFException {
    String[] cols; //have place for eight columns for inlining

    cols = new String[8];
    // Fills the eight column entries; 0 is the full name, 1 the value type and 4 the literal type.
    popVDollarColArray(node, tabName, varAliasTab, false, cols);
    // When the value type is NULL the result is NULL. For xsd:time values whose full name starts
    // with @, + or -, that first character is dropped. A NULL name reads as chr(0).
    StringBuilder _c = new StringBuilder("NVL2(");
    _c.append(cols[1]).append(",");
    _c.append("(CASE WHEN(").append(cols[4])
      .append(" = '").append("http://www.w3.org/2001/XMLSchema#time").append("'");
    _c.append(" AND ");
    _c.append("SUBSTR(").append(cols[0]).append(",1,1) IN ('@','+','-'))");
    _c.append(" THEN SUBSTR(NVL(").append(cols[0]).append(",chr(0)),2) ");
    _c.append(" ELSE NVL(").append(cols[0]).append(",chr(0)) END)");
    _c.append(",NULL)");
    return _c.toString();     
  }


  private String buildInLineTermExpr(SimpleNode node, String tabName, Map<String, String> varAliasTab)
          throws RDFException {
    String[] valueId = new String[1];
    String[] vNamePrefix$ = new String[1];
    String[] vNameSuffix$ = new String[1];
    String[] literalType$ = new String[1];
    String[] languageType$ = new String[1];
    String[] long$$Value = new String[1];   

    // The first array receives the value type, then the name prefix, name suffix, literal type,
    // language and long value, and they are passed on to buildInLineRDFT.
    decomposeRDFTerm(node, tabName, varAliasTab, valueId, vNamePrefix$, vNameSuffix$, literalType$, languageType$,
            long$$Value);
    return ( QueryUtils.buildInLineRDFT(vNamePrefix$[0] + " || " + vNameSuffix$[0], valueId[0], languageType$[0],
            literalType$[0], true, false) );
  }
  
  private String getSQLforAggregateFunct(ASTAggregate aNode, String[] columns, 
                                        Map<String, String> varAliasTab,
                                        Map<String,String> varTypeTab, 
                                        boolean selectClause, 
                                        Map<String,FilterFuncHandler> handlers) 
                                            throws RDFException {
    String funcCallNonTerm = "";
    int retType = 0;
    
    SimpleNode node = null;
    String value = "";
    String funcName = "";
    
    String aName = aNode.name;
   
    // DISTINCT becomes a prefix inside the aggregate call. SAMPLE overwrites it, so it has no
    // effect there.
    if ( aNode.distinct != "" ) { // distinct specified 
      boolean distinct = true;
      funcCallNonTerm += " DISTINCT ";
    }
    
    if (aNode.jjtGetNumChildren() >0 ) {
      node = (SimpleNode)aNode.jjtGetChild(0);
      retType = Filter.getNodeRetType((SimpleNode)aNode.jjtGetChild(0), varTypeTab, ctx);
    }

    // determine if special cases apply which facilitate inline aggregates
    int isSpecialCase = Filter.isAggregateSpecialCase(aNode,varTypeTab,ctx);
    
    if (aName.equals("COUNT")) {
      value = aNode.modifier;
      // COUNT(*) keeps the modifier text. A non-lexical variable counts value ids, and everything
      // else counts composed term strings.
      if ( !value.equals("*") ) {
        switch (retType) { 
        case 4 :
          if (isNonLex(node)) { 
            // count the value ids directly
            value = getVIDExpr(((ASTTripleAtom)node).name, columns[0], varAliasTab);
            break;                 
          }              
          
        default:
          // count the composed RDF terms
          String cRdfTermFuncNonTerm
          = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          value = cRdfTermFuncNonTerm;
          break;
        }
      }
      funcCallNonTerm = "COUNT(" + funcCallNonTerm + value + ")";
    }
    else if (aName.equals("SUM")) {
      value = buildVDollarFuncCall("sem_apis.getV$NumericVal",node,columns[0], varTypeTab);
      funcCallNonTerm = "SUM(" + funcCallNonTerm + value + ")";
    }
    else if (aName.equals("AVG")) {
      value = buildVDollarFuncCall("sem_apis.getV$NumericVal",node,columns[0], varTypeTab);
      funcCallNonTerm = "AVG(" + funcCallNonTerm + value + ")";
    }     
    else if(aName.equals("GROUP_CONCAT")) {
      // The delimiter has its quotes doubled so that it can be embedded in SQL literals.
      String delim =  quoteLiteralContent(aNode.modifier);
      String sql;
      if(!ctx.clobAggSupport) {
        if(ctx.inlineAggregates && isSpecialCase == 1) {
          // The inline form uses LISTAGG over the plain-literal column, cut to 3500 bytes.
          funcCallNonTerm = "SUBSTRB((LISTAGG(" + columns[0] + ",'"+delim+"') " +
                                "WITHIN GROUP (ORDER BY 'a')),"+
                                "1,"+3500+")";
        } else {      
          funcName = "SEM_APIS_GROUP_CONCAT_VC";
          if(retType == 28)
            value=columns[0]; // for plain literals, no need to call compose_rdf_term
          else {           
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          }
          // The delimiter's byte length, padded to four digits, precedes it, so ", " is sent as
          // '0002, ' followed by the term.
          String dStr = "lpad("+QueryUtils.buildSafeToChar("lengthb('"+delim+"')")+",4,'0') || '" + delim+"' ";
          sql = dStr + " || " + value;
          funcCallNonTerm = funcName + "(" + funcCallNonTerm + " " + sql + ")";
        }
      } else {
        funcName = "SEM_APIS_GROUP_CONCAT";
        value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,columns[0], varTypeTab);
        // Drops the constructor's closing parenthesis and appends the delimiter as an extra final
        // argument.
        sql = value.substring(0,value.length()-1);
        sql += ",'"+delim+"')";
        funcCallNonTerm = funcName + "(" + funcCallNonTerm + " " + sql + ")";
      }      
    }
    else if(aName.equals("SAMPLE")) {
      if(!ctx.clobAggSupport) {       
        // Inline aggregation samples with plain MAX; otherwise SEM_APIS_SAMPLE_VC is used. Both
        // take VC term strings.
        funcName = "MAX";
        if(!ctx.inlineAggregates) 
          funcName = "SEM_APIS_SAMPLE_VC";
        if(retType == 28)
          value = columns[0]; // for plain literals, no need to call compose_rdf_term
        else {
          // build the term in-line instead of calling compose_rdf_term
          if(ctx.inlineSample) {
            value = buildInLineTermExpr(node, columns[0], varTypeTab);
          } else {
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,
                                         columns[0], varTypeTab);
          }
        }
        funcCallNonTerm = funcName + "(" + value + ")";
      } else {
        funcName = "SEM_APIS_SAMPLE";
        if(retType == 27) {
          value = columns[0]; // for plain literals, no need to build a term
        }
        else {
          value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,
                                       columns[0], varTypeTab);
        }
        funcCallNonTerm = funcName + "(" + value + ")";
      }    
    }
    else if (aName.equals("MIN")|| 
             aName.equals("MAX")) {
      if(!ctx.clobAggSupport){
        // Inline MIN and MAX apply directly to the argument column. Otherwise the _VC or CLOB term
        // aggregates are used, with VC or SDO terms passed through unchanged.
        if(ctx.inlineAggregates && (isSpecialCase == 2 || isSpecialCase == 3 || isSpecialCase == 4)) {
          String inLineFuncName = "MIN";
          if(aName.equals("MAX")) inLineFuncName = "MAX";
          funcCallNonTerm = inLineFuncName + "(" + funcCallNonTerm + columns[0] + ")";
        } else {
          funcName = "SEM_APIS_MIN_VC";
          if(aName.equals("MAX")) funcName = "SEM_APIS_MAX_VC";
          if(retType == 28)
            value=columns[0]; // for plain literals, no need to call compose_rdf_term
          else {
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          }
          funcCallNonTerm = 
            funcName + "(" + funcCallNonTerm + value + ")";
        }
      } else {
        funcName = "SEM_APIS_MIN";   
        if(aName.equals("MAX")) {
          funcName = "SEM_APIS_MAX";
        }
        if(retType == 27)
          value=columns[0]; // for plain literals, no need to build a term
        else {
          value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,
                                       columns[0], 
                                       varTypeTab);
        }
        funcCallNonTerm = funcName + "(" + funcCallNonTerm + value + ")";
      }      
    }    
    return funcCallNonTerm;
  }
  
  public String getSQLForHavingCond(Map<String, String> varExpMap,
                                    Map<String, String> varAliasTab,
                                    Map<String, String> varTypeTab, 
                                    Map<String,FilterFuncHandler> handlers,
                                    Set<String> groupByVars) throws RDFException {
    String gbyClauseNonTerm = "";
    // groupByVars stays set after this call, so later translations by this Filter keep wrapping
    // grouped variables.
    this.groupByVars = new HashSet<String>(groupByVars);
    gbyClauseNonTerm = filterToSQL(filterRoot, varExpMap, varAliasTab, varTypeTab, handlers);    
    return gbyClauseNonTerm;    
  }
  
  private String getVIDExpr(String varName, String tabName, Map<String, String> varAliasTab) {
    // Outside subqueries the id column is taken from the map under the upper-cased variable name,
    // and alias.VALUE_ID otherwise. A subquery column uses $RDFVID, so E.x becomes E.x$RDFVID.
    String vidDollarNonTerm = null;    
    if(!isSubQAlias(tabName)) {
      // prefer the column mapped to the variable, else use the table's VALUE_ID
      if(varAliasTab!=null)
        vidDollarNonTerm = varAliasTab.get(varName.toUpperCase());
      if(vidDollarNonTerm==null)
        vidDollarNonTerm = tabName+"."+"VALUE_ID";
    } else {
      vidDollarNonTerm = tabName+"$RDFVID";
    }
    return wrapVColForAgg(varName,vidDollarNonTerm,true,false);
  }
  
  private String getTermForVar(String varName, String tabName) {
    String exprNonTerm = "";
    // Collects eight column expressions in RDFT_VC_COLS order and composes one term string from
    // them with SEM_APIS.COMPOSE_RDF_TERM.
    int [] cols = AbstractSPARQLTreeNode.RDFT_VC_COLS;
    List<String> terms = new ArrayList<String>(8);
    String colName = "";
    
    if(!isSubQAlias(tabName)) {
      // Top-down translation reads VALUE_NAME directly. Otherwise genVNameSubstr derives the name
      // from the value name, long value, language and literal type.
      if(ctx.usingTopDownTrans) {
        colName = new StringBuilder(tabName).append('.').append("VALUE_NAME").toString();
      } else {
        colName = QueryUtils.genVNameSubstr(new StringBuilder(tabName).append('.').append("VALUE_NAME").toString(),
                                               new StringBuilder(tabName).append('.').append("LONG_VALUE").toString(),
                                               new StringBuilder(tabName).append('.').append("LANGUAGE_TYPE").toString(),
                                               new StringBuilder(tabName).append('.').append("LITERAL_TYPE").toString());
      }
      terms.add(wrapVColForAgg(varName,colName,false,false));// vname$
      terms.add(wrapVColForAgg(varName,new StringBuilder(tabName).append('.').append("VALUE_ID").toString(),true,false));
      colName = new StringBuilder(tabName).append('.').append("VNAME_PREFIX").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // vname$prefix
      colName = new StringBuilder(tabName).append('.').append("VNAME_SUFFIX").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // vname$suffix
      colName = new StringBuilder(tabName).append('.').append("VALUE_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // value_type
      colName = new StringBuilder(tabName).append('.').append("LONG_VALUE").toString();
      // The long value becomes NULL for grouped variables rather than being aggregated.
      terms.add(wrapVColForAgg(varName,colName,false, true));      
      colName = new StringBuilder(tabName).append('.').append("LITERAL_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // literal_type
      colName = new StringBuilder(tabName).append('.').append("LANGUAGE_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // language_type
    } else {
      String name=tabName;
      if(ctx.usingTopDownTrans) {                
        name = tabName;
      } else {
        name=QueryUtils.genVNameSubstr(tabName,tabName+"$RDFCLOB",tabName+"$RDFLANG",tabName+"$RDFLTYP");
      }
      terms.add(wrapVColForAgg(varName,name,false,false));// vname$
      terms.add(wrapVColForAgg(varName,tabName+"$RDFVID",true,false)); // value_id
      terms.add(wrapVColForAgg(varName,tabName+"$_PREFIX",false,false)); // vname$prefix
      terms.add(wrapVColForAgg(varName,tabName+"$_SUFFIX",false,false)); // vname$suffix
      terms.add(wrapVColForAgg(varName,tabName+"$RDFVTYP",false,false)); // value_type
      terms.add(wrapVColForAgg(varName,tabName+"$RDFCLOB",false,true)); // long_value
      terms.add(wrapVColForAgg(varName,tabName+"$RDFLTYP",false,false)); // literal_type
      terms.add(wrapVColForAgg(varName,tabName+"$RDFLANG",false,false)); // language_type
    }
    exprNonTerm = QueryUtils.buildFuncCall("SEM_APIS.COMPOSE_RDF_TERM",cols,terms);
    return exprNonTerm; 
  }
  
  private String getVtypeExpr(String varName, String tabName) {
    String vTypeNonTerm = null;
    if(!isSubQAlias(tabName)) {
      vTypeNonTerm = tabName+'.'+"VALUE_TYPE";
    } else {
      vTypeNonTerm = tabName+"$RDFVTYP";
    }
    vTypeNonTerm = wrapVColForAgg(varName,vTypeNonTerm,false,false);
    return vTypeNonTerm;
  }
  
  private String getBoundColumnExpr(ASTTripleAtom vNode,
                                    String tabName, 
                                    Map<String, String> varAliasTab) {
    // The value type is tested when flag 4 is set outside top-down translation, or when the
    // variable is lexical. Otherwise the value id is used.
    String access = "";
    // use the value type column where possible, otherwise the VALUE_ID
    if(((ctx.filterFlags&4) > 0) && (!ctx.usingTopDownTrans)
        || !isNonLex(vNode)) {
      access = getVtypeExpr(vNode.name,tabName);
    } else {       
      access = getVIDExpr(vNode.name, tabName, varAliasTab);
    }
    return access;
  }
  
  public String getEBVSQL(SimpleNode node, String sql, 
                          Map<String, String> varAliasTabMap) 
                          throws RDFException {
    // Turns any expression into a SQL condition. Types with no defined truth value give
    // (null=null), which is never true.
    String ebvnonTerm = "";
    int t = getNodeRetType(node, varAliasTabMap, ctx);
    switch(t) {
    case 1:
    // Boolean constants compare their canonical term with the true term.
    case 13:
      ebvnonTerm = "(" + normalizeBoolean(sql) + " = " + 
                   "'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>'" + ")";
      break;
    case 2:
      ebvnonTerm = sql;
      break;
    case 3:
      // A computed number is true when non-zero.
      ebvnonTerm ="((" + sql + ") != 0)";
      break; 
    case 4:
    case 27:  
    case 28:
      // Variables and term values use getV$EBVVal, with 1 meaning true.
      ebvnonTerm ="(" + buildVDollarFuncCall("sem_apis.getV$EBVVal",node,sql,varAliasTabMap) + " = 1)";
      break;   
    case 8: 
    case 11:  
    case 20:
      // String-like values are true unless they equal chr(0).
      String $vcVal = wrapSQLforVCHARcomp(sql);
      ebvnonTerm = "(" + $vcVal + " != chr(0))";
      break;   
    case 12:
      ebvnonTerm ="(" + sql + " != 0)";
      break;
    case 21:
    case 23: 
      String $clVal = wrapSQLforCLOBcomp(sql);
      ebvnonTerm = "(" + $clVal + " != chr(0))";
      break;
    case 25: 
      $clVal = wrapSQLforGEOMtoVC(sql);
      ebvnonTerm = "(" + $clVal + " != chr(0))";
      break; 
    default: // other types have no effective boolean value
      ebvnonTerm = "(null=null)";   
      break;           
    }     
    return ebvnonTerm;
  }
  
  public String getRegexFlag(String flag) {
    // Translates the SPARQL flags to SQL regex options: s becomes n, so that a period also matches
    // newlines, and m, i and x are kept. Other characters, such as the literal's own quotes, are
    // dropped. "'si'" gives "'ni'".
    String toReturn = "'";
    char[] fs = flag.toCharArray(); // We assume flag contains data
    for (int i=0; i<fs.length; i++) {
      if (fs[i] == 's')
        toReturn +="n";
      else if (fs[i] == 'm')
        toReturn +="m";
      else if (fs[i] == 'i')
        toReturn +="i";
      else if (fs[i] == 'x')
        toReturn +="x";
    }
    toReturn +="'";
    return toReturn;
  }
  
  public String removeEscapeChars(String str) {
    // Replaces each pair of backslashes with one, so a\\d becomes a\d.
    return str.replace("\\\\", "\\");
  }

  private static String quoteLiteralContent(String str) {
    // Doubles single quotes so that the text can sit inside a SQL string literal. null is returned
    // unchanged.
    return (str == null) ? null : str.replace("'", "''");
  }
  
  /**
   * Checks if a node has an ancestor group whose first child is the
   * unary negation operator "!".
   * @param aNode the node to be checked.
   * @return true if such a negated ancestor exists, false otherwise.
   */
  public boolean hasNegationParent(Node aNode) {
    // Climbs every ancestor, not only the direct parent, and looks for a unary expression whose
    // operator child is "!".
    boolean found = false;    
    
    Node parent = aNode.jjtGetParent();
    while (parent != null && !found) {
      if (((SimpleNode)parent).id == 86) {
        Node child = parent.jjtGetChild(0);
        if (((SimpleNode)child).id == 87) {
          String cText = ((ASTUnaryOperator)child).name;
          if (cText.equals("!"))
            found = true;
        }
      }
      parent = parent.jjtGetParent();
    }
    
    return found;
  }
  
  public boolean allowsIdxBasedComp(SimpleNode node, Map<String,
                                    String> varAliasTabMap) 
                                      throws RDFException {
    // Value comparison is allowed for boolean, numeric, string and calendar values, and never
    // under a negation.
    boolean allow = false;
    
    // not allowed under negation
    if (hasNegationParent(node))
      return false;
    
    int t = getNodeRetType(node, varAliasTabMap, ctx);
    switch(t) {
    case 1:
    case 3: 
    case 8:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 26:
      allow = true;
      break;
    default:
      break;
    }
    
    return allow;
  }
  
  public String buildFuncCompStr(SimpleNode lExp, String lSql, String cOp, 
                                 SimpleNode rExp, String rSql, 
                                 Map<String,String> varAliasTabMap) throws RDFException {
    String $FuncNonTerm = "";
    StringBuilder sb = new StringBuilder();
    // obtain left operand arguments
    String[] lValueID$ = new String[1];
    String[] lLitType$ = new String[1];
    String[] lLngType$ = new String[1];
    String[] lPrefix$ = new String[1];
    String[] lSuffix$ = new String[1];
    // Each side is decomposed into value type, name prefix, name suffix, literal type and
    // language, in that order.
    decomposeRDFTerm(lExp, lSql, varAliasTabMap, lValueID$, 
                     lPrefix$, lSuffix$, lLitType$, lLngType$);
    // obtain right operand arguments
    String[] rValueID$ = new String[1];
    String[] rLitType$ = new String[1];
    String[] rLngType$ = new String[1];
    String[] rPrefix$ = new String[1];
    String[] rSuffix$ = new String[1];
    decomposeRDFTerm(rExp, rSql, varAliasTabMap, rValueID$, 
                     rPrefix$, rSuffix$, rLitType$, rLngType$);
    // = and != test rdfTermEqual against 1. Any other operator compares rdfTermComp with 0, so ?a
    // < ?b becomes rdfTermComp(...) < 0.
    if(cOp.equals("=") || cOp.equals("!=")) {
      sb.append("(").append("sem_apis.rdfTermEqual").append("(")
        .append(lValueID$[0]).append(", ").append(lPrefix$[0]).append(", ").append(lSuffix$[0]).append(", ")
        .append(lLitType$[0]).append(", ").append(lLngType$[0]).append(", ")
        .append(rValueID$[0]).append(", ").append(rPrefix$[0]).append(", ").append(rSuffix$[0]).append(", ")  
        .append(rLitType$[0]).append(", ").append(rLngType$[0]).append(") ")
        .append(cOp).append(" ").append("1").append(")");
    } else {
      sb.append("(").append("sem_apis.rdfTermComp").append("(")
        .append(lValueID$[0]).append(", ").append(lPrefix$[0]).append(", ").append(lSuffix$[0]).append(", ")
        .append(lLitType$[0]).append(", ").append(lLngType$[0]).append(", ")
        .append(rValueID$[0]).append(", ").append(rPrefix$[0]).append(", ").append(rSuffix$[0]).append(", ")
        .append(rLitType$[0]).append(", ").append(rLngType$[0]).append(") ")
        .append(cOp)     
        .append(" ").append("0").append(")");
    } 
    $FuncNonTerm = sb.toString(); 
    return $FuncNonTerm;
  }
  
  public String stripEnclosingChars(String sql) {
    // String MANIPULATION:
    // strip the beginning and ending quotes to process pure lexical value
    return "substr(" + sql + ", 2, (length(" + sql + ") - 2))";
  }
  
  /* takes in a sql boolean condition and returns a CASE expression
   * yielding the matching xsd:boolean literal
   */
  public String wrapSQLforBoolean(String sql) {
    StringBuilder sb = new StringBuilder();
    // Gives NULL when the condition is unknown, matching SPARQL's error result.
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" '\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>'");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" '\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>'");     
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanPL(String sql) {
    // Gives the strings "true" or "false" with double quotes, or NULL.
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'\"'").append(" || ").append("'true'").append(" || ").append("'\"'")
      .append(" ");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" ").append("'\"'").append(" || ").append("'false'").append(" || ").append("'\"'")
      .append(" ");
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanNoQuotes(String sql) {
    // Gives 'true', 'false' or NULL.
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'true'").append(" ");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" ").append("'false'").append(" ");
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanNoNullNoQuotes(String sql) {
    // An unknown condition also gives 'false'.
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'true'").append(" ");
    sb.append(" else 'false' end)");
    return sb.toString();
  }
  
  public String wrapSQLforNumeric(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("to_number(").append(sql).append(")");
    return sb.toString();
  }
  
  public String wrapSQLforTimestamp(String lexValue, boolean tz,
                                    boolean panicMode, boolean timeOnly, String fmt) {
    // lexValue arrives as a quoted SQL literal. Its quotes are removed and added back, so
    // "'10:00:00'" with timeOnly becomes a timestamp on the fixed date at 10:00:00.
    StringBuilder sb = new StringBuilder();                                      
    // strip the beginning and ending quotes to process pure lexical value
    lexValue = lexValue.substring(1, lexValue.length() - 1);
    // promote an xsd:time value to an xsd:dateTime on a fixed date
    if (timeOnly) {
       if (lexValue.startsWith("T") == false)
        lexValue = "T" + lexValue;
      lexValue = "2009-06-26" + lexValue;
    }
    // Panic mode appends Z, so that a zone-less value is parsed as UTC by to_timestamp_tz.
    if (panicMode) {
      lexValue += "Z"; 
    }
    // TIMESTAMP
    if (tz) { // YES TIME ZONE
      sb.append("to_timestamp_" + "tz(" + "'" + 
                lexValue + "'"  + ", " + "'" + fmt + "')");
    }
    else {    // NO TIME ZONE
      sb.append("to_timestamp(" + "'" + 
                lexValue + "'"  + ", " + "'" + fmt + "')");
    }
    return sb.toString();
  }
  
  public String wrapSQLforLit(String valueSQL, String type, String lang, 
                               boolean nullable) {
    // Builds '"' || value || '"' with an optional ^^<type> or @lang suffix. With nullable set, a
    // NULL value gives NULL instead of "".
    StringBuilder sb = new StringBuilder();
    sb.append("'").append('\"').append("'");
    sb.append(" || ").append(valueSQL).append(" || ").append("'").append('\"');
    if(type != null)
      sb.append("^^<" + type + ">");
    if(lang != null)
      sb.append("@" + lang);      
    String sql = sb.toString() + "'";
    
    if(nullable) // do only when term is nullable
      sql = "NVL2("+valueSQL+", "+sql+", NULL)";
    
    return sql;
  }
  
  public String wrapSQLforVCHARcomp(String sql) {
    // Returns its input unchanged.
    return sql;
  }
  
  public String wrapNumericforVCHARcomp(String sql) {
    StringBuilder sb = new StringBuilder("");
    // Turns a number into text with QueryUtils.buildSafeToChar.
    sb.append(QueryUtils.buildSafeToChar(sql));
    return sb.toString();
  }
  
  public String wrapDateTimeforVCHARcomp(String sql) {
    // Formats a timestamp with zone in the dateTime mask and trims the surrounding spaces.
    StringBuilder sb = new StringBuilder();
    sb.append("trim(to_char(").append(sql).append(",'")
      .append("SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM").append("'))");
    return sb.toString();
  }
  
  public String wrapSQLforURI(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("'<' || ").append(sql).append(" || '>'"); 
    // Gives <iri> text, or NULL for a NULL input.
    return ("NVL2("+sql+", " + sb.toString() + ", NULL)");
  }
  
  public String wrapSQLforCLOBcomp(String sql) {
    StringBuilder sb = new StringBuilder();
    // Reads the first 3500 characters of a CLOB from offset 1.
    sb.append("DBMS_LOB.SUBSTR(").append(sql).append(", ")
      .append(3500);
    sb.append(", ").append("1").append(")");
    return sb.toString();
  }
  
  public String wrapSQLforGEOMtoCLOB(String sql) {
    StringBuilder sb = new StringBuilder();
    // Gives "<SRID IRI> " followed by the WKT of the geometry, with the SRID from ctx.srid, or
    // NULL for a NULL geometry.
    sb.append("NVL2(").append(sql).append(", ");
    sb.append("'<' || '").append("http://xmlns.oracle.com/rdf/geo/srid/").append(ctx.srid).append("' || '> ' || ");
    sb.append("SDO_UTIL.TO_WKTGEOMETRY(").append(sql).append("), ").append("NULL)");
    return sb.toString();
  }
  
  public String wrapSQLforGEOMtoVC(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append(wrapSQLforCLOBcomp(wrapSQLforGEOMtoCLOB(sql)));
    return sb.toString();
  }
  
  public String getLangSQL(SimpleNode node, String sql,
                           int child, Map<String, String> varAliasTabMap) throws RDFException {
    String langnonTerm = "";    
    // Booleans have no language (chr(0) when known). Variables and term values use getV$LangVal,
    // and a language literal gives its tag. Other literal constants give chr(0).
    int t = getNodeRetType((SimpleNode)node.jjtGetChild(child),varAliasTabMap, ctx);
    switch(t) {
    case 2: 
      langnonTerm = "NVL(" + "(case when ((" + sql + 
            ") OR (NOT (" + sql + 
            "))) then chr(0) " + "else NULL end)" + ", " + "NULL" + ")";
      break;
    case 4:
    case 27:
    case 28: 
      langnonTerm = buildVDollarFuncCall("sem_apis.getV$LangVal",
                                         (SimpleNode)node.jjtGetChild(child), sql, varAliasTabMap);   
      break;
    case 9:
      ASTTripleAtom vNode = (ASTTripleAtom)((SimpleNode)node.jjtGetChild(child));
      langnonTerm = "'" + vNode.litLang + "'";  
      break;
    case 10:
    case 11: 
    case 12: 
    case 13:
    case 14: 
    case 15:  
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 22:
    case 24:
      langnonTerm = "chr(0)";   
      break;
    default:
      // Any other type gives chr(0) when non-NULL and NULL otherwise.
      langnonTerm = "NVL2 (" + sql + 
        ", chr(0), NULL)";   
      break;           
    }	  
    return langnonTerm;
  }
  
  public String getSameTermVal(SimpleNode node, String sql, 
                               Map<String, String> varAliasTabMap) throws RDFException {
    // Composes the term with language tags lowercased, so "a"@EN and "a"@en compare as equal here.
    return buildVDollarFuncCall("sem_apis.compose_rdf_term", node, sql, varAliasTabMap, true);
  } 

  /**
   * Decompose each extFunc argument, starting at funcArgStart, into a row
   * of value column expressions.
   */
  private List<String[]> prepareExtFuncArgs(SimpleNode n, String[] args, Map<String, String> prefixMap, int funcArgStart) throws RDFException {
    List<String[]> commaArgs = new ArrayList<String[]>();
    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] ltype = new String[1];
    String[] latag = new String[1];
    String[] lbval = new String[1];
    SimpleNode child;

    // funcArgStart is 1 for function calls, to skip the IRI child, and 0 for built-ins. args is
    // indexed by child position.
    for (int i=funcArgStart; i<n.jjtGetNumChildren(); i++) {
      child = (SimpleNode) n.jjtGetChild(i);
      decomposeRDFTerm(child, args[i], prefixMap, vtype, vname, vnsfix, ltype, latag, lbval);

      // Each row has eleven cells: 0 full name, 1 value type, 2 name prefix, 3 name suffix, 4
      // literal type, 5 language tag, 6 long value, 7 return type code, 8 locality marker or raw
      // argument, 9 raw argument, 10 the term string that the string functions read.
      String[] commaRow = new String[11];
         
      commaRow[0] = vname[0] + " || " + vnsfix[0];
      commaRow[1] = vtype[0];
      commaRow[2] = vname[0];
      commaRow[3] = vnsfix[0];
      commaRow[4] = ltype[0];
      commaRow[5] = latag[0];
      commaRow[6] = lbval[0];
      int atomType = getNodeRetType(child, prefixMap, ctx); 
      commaRow[7] =  Integer.valueOf(atomType).toString();
      commaRow[8] = ""; // NON_LOCAL_VAR/LOCAL_VAR for variables
      // Variables are marked as local or non-local by their column form, and geometries carry
      // their raw SQL in cell 8.
      if (atomType == 4) {
        if (isSubQAlias(args[i])) {
          commaRow[8] = "NON_LOCAL_VAR";
        } else {
          commaRow[8] = "LOCAL_VAR";
        }
      } else if (atomType == 25) {
        commaRow[8] = args[i];
      }
      commaRow[9] = args[i];
      
      // Under HAVING the first seven cells are MIN-wrapped before cell 10 is built from them.
      if(wrapForHaving) {
        for (int celn=0; celn< 7 ; celn++) {
         commaRow[celn] = "MIN (" + commaRow[celn] + ")";
        }
      }
      commaRow[10] = QueryUtils.buildOptTerm(commaRow);

      commaArgs.add(commaRow);
    }
    
    return commaArgs;
  }

  /**
   * Construct an MDSYS.SDO_RDF_TERM value expression for a node
   * by handling its type and language tag value.
   */
  public String genRDFtermObj(SimpleNode n, String datatype, Map<String, String> pm) throws RDFException {
    String atomName = null;
    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] ltype = new String[1];
    String[] latag = new String[1];
    String[] lbval = new String[1];
    String typeStmt = "";
    ASTTripleAtom n1 = null;
    

    // Builds the six fields by node type and puts them into an SDO_RDF_TERM constructor whose last
    // argument is 1. datatype is the node's SQL, not a datatype.
    switch (getNodeRetType(n, pm, ctx)) {
    case 1:
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 4:
      atomName=((ASTTripleAtom)n).name;
      // The output arrays are passed in getVDollarColNames order: type, literal type, language,
      // name prefix, suffix, long value.
      this.getVDollarColNames(atomName, datatype, vtype, ltype, latag, vname, vnsfix, lbval);
      vtype[0]=genValTypeCaseStmt(vtype[0]);
      vname[0] = vname[0] + " || " + vnsfix[0];
      break;
    case 3:
      vtype[0] = "'LIT'";
      vname[0] = wrapNumericforVCHARcomp(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#decimal'"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 2:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforBooleanNoQuotes(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 5:
      vtype[0] = "'URI'";
      vname[0] = datatype;
      ltype[0] = "''"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 6:
      vtype[0] = "'URI'";
      vname[0] = stripEnclosingChars(datatype);
      ltype[0] = "''"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;     
    case 8:
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = "''";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 26:
      vtype[0] = "'LIT'";
      vname[0] = wrapDateTimeforVCHARcomp(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#dateTime'"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 12:
      n1 = (ASTTripleAtom) n;
      vtype[0] = "'LIT'";
      vname[0] = "'" + datatype + "'";
      ltype[0] = n1.litType != null ? ("'" + quoteLiteralContent(n1.litType) + "'") : "''";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 25:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforGEOMtoVC(datatype);
      ltype[0] = "'http://www.opengis.net/ont/geosparql#wktLiteral'"; 
      latag[0] = "''";
      lbval[0] = wrapSQLforGEOMtoCLOB(datatype);
      break;
    case 23:
        vtype[0] = "'LIT'";
        vname[0] = wrapSQLforCLOBcomp(datatype);
        ltype[0] = "'http://www.opengis.net/ont/geosparql#wktLiteral'"; 
        latag[0] = "''";
        lbval[0] = datatype;
        break;
    case 21:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforCLOBcomp(datatype);
      ltype[0] = "'http://www.opengis.net/ont/geosparql#gmlLiteral'"; 
      latag[0] = "''";
      lbval[0] = datatype;
      break;
    default:
      n1 = (ASTTripleAtom) n;
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = n1.litType != null ? ("'" + quoteLiteralContent(n1.litType) + "'") : "''";
      latag[0] = n1.litLang != null ? ("'" + n1.litLang + "'") : "''";
      lbval[0] = "NULL";
      break;
    }

    typeStmt = "MDSYS.SDO_RDF_TERM(" + vtype[0] + "," + vname[0] + ","
        + ltype[0] + "," + latag[0] + "," + lbval[0] + "," + 1 + ")";

    return typeStmt;
  }

  public void decomposeRDFTerm(SimpleNode n, String structStmt, Map<String, String> pm, String[] vt, String[] vn, String[] vs, String[] lt, String[] ln) throws RDFException {
    // The long-value output is discarded.
    String[] overflowed = new String[1];
    decomposeRDFTerm(n, structStmt, pm, vt, vn, vs, lt, ln, overflowed);    
  }

  /**
   * given a node, its struct statement, and prefixMap
   * return the decomposed atoms
   */
  public void decomposeRDFTerm(SimpleNode n, String structStmt, Map<String, String> pm, String[] vt, String[] vn, String[] vs, String[] lt, String[] ln, String[] lv) throws RDFException {


    String atomName = null;
    ASTTripleAtom n1 = null;

    // Fills value type, name (prefix), name suffix, literal type, language and long value.
    // Computed values use NVL2, so that a NULL value makes each field NULL.
    switch (getNodeRetType(n, pm, ctx)) {
    case 1:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#boolean',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 4:
      atomName=((ASTTripleAtom)n).name;
      this.getVDollarColNames(atomName, structStmt, vt, lt, ln, vn, vs, lv);
      break;
    case 3:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = QueryUtils.buildSafeToChar(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#decimal',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 2:
      vt[0] = "NVL2(" + wrapSQLforBooleanNoQuotes(structStmt) + ",'LIT',NULL)";
      vn[0] = wrapSQLforBooleanNoQuotes(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + wrapSQLforBooleanNoQuotes(structStmt) + ",'http://www.w3.org/2001/XMLSchema#boolean',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 6:
      vt[0] = "NVL2(" + structStmt + ",'URI',NULL)";
      vn[0] = "sem_apis.value_name_prefix" + "(" + stripEnclosingChars(structStmt) + ",'URI')";
      vs[0] = "sem_apis.value_name_suffix" + "(" + stripEnclosingChars(structStmt) + ",'URI')";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;     
    case 5:
      vt[0] = "NVL2(" + structStmt + ",'URI',NULL)";
      vn[0] = "sem_apis.value_name_prefix" + "(" + structStmt + ",'URI')";
      vs[0] = "sem_apis.value_name_suffix" + "(" + structStmt + ",'URI')";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 8:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 26:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapDateTimeforVCHARcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#dateTime',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 12:
      n1 = (ASTTripleAtom) n;
      vt[0] = "'LIT'";
      vn[0] = "'" + structStmt + "'";
      vs[0] = "''";
      lt[0] = n1.litType != null ? ("'" + quoteLiteralContent(n1.litType) + "'") : "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 25:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforGEOMtoVC(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#wktLiteral',NULL)";
      ln[0] = "''";
      lv[0] = wrapSQLforGEOMtoCLOB(structStmt);
      break;
    case 23:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforCLOBcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#wktLiteral',NULL)";
      ln[0] = "''";
      lv[0] = structStmt; // clob
      break;      
    case 21:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforCLOBcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#gmlLiteral',NULL)";
      ln[0] = "''";
      lv[0] = structStmt; // clob
      break;
    case 27:
      vt[0] = structStmt + "." + "VALUE_TYPE";
      // The name is the prefix when a suffix exists, and the full VALUE_NAME otherwise.
      vn[0] = "NVL2(" + structStmt + "." + "VNAME_SUFFIX" + "," + structStmt + "." + "VNAME_PREFIX" + "," + structStmt + "." + "VALUE_NAME" + ")";
      vs[0] = structStmt + "." + "VNAME_SUFFIX";
      lt[0] = structStmt + "." + "LITERAL_TYPE";
      ln[0] = structStmt + "." + "LANGUAGE_TYPE";
      lv[0] = structStmt + "." + "LONG_VALUE";
      break;
    case 28:
      // A VC term string is read with the SDO_RDF accessor functions and has no long value.
      vt[0] = "MDSYS.SDO_RDF.VTYPE(" + structStmt + ")";
      vn[0] = "MDSYS.SDO_RDF.VNPFX(" + structStmt + ")";
      vs[0] = "MDSYS.SDO_RDF.VNSFX(" + structStmt + ")";
      lt[0] = "MDSYS.SDO_RDF.LTYPE(" + structStmt + ")";
      ln[0] = "MDSYS.SDO_RDF.LATAG(" + structStmt + ")";
      lv[0] = "TO_CLOB(NULL)";
      break; 
    default:
      // Any other node must be an atom; a constant keeps its own SQL and takes its datatype or
      // language from the atom.
      n1 = (ASTTripleAtom) n;
      vt[0] = "'LIT'";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = n1.litType != null ? ("'" + quoteLiteralContent(n1.litType) + "'") : "''";
      ln[0] = n1.litLang != null ? ("'" + n1.litLang + "'") : "''";
      lv[0] = "NULL";
    }
  }

  public void getVDollarColNames(String varName, String tableAlias, String[] vtype, String[] ltype, String[] latag, String[] vname, String[] vnsfix, String[] lv) {
    // Subquery columns use $-suffixed names and table aliases use the value-table column names.
    // Every column may be MIN-wrapped for grouped variables, and the long value may be set to
    // NULL.
    if (isSubQAlias(tableAlias)) {
     vtype[0] = wrapVColForAgg(varName, tableAlias + "$RDFVTYP", false, false);
     ltype[0] = wrapVColForAgg(varName, tableAlias + "$RDFLTYP", false, false);
     latag[0] = wrapVColForAgg(varName, tableAlias + "$RDFLANG", false, false);
     vname[0] = wrapVColForAgg(varName, tableAlias + "$_PREFIX", false, false);
     vnsfix[0] = wrapVColForAgg(varName, tableAlias + "$_SUFFIX", false, false);
     lv[0] = wrapVColForAgg(varName, tableAlias + "$RDFCLOB", false, true);
    } else {
     vtype[0] = wrapVColForAgg(varName, tableAlias + "." + "VALUE_TYPE", false, false);
     ltype[0] = wrapVColForAgg(varName, tableAlias + "." + "LITERAL_TYPE", false, false);
     latag[0] = wrapVColForAgg(varName, tableAlias + "." + "LANGUAGE_TYPE", false, false);
     vname[0] = wrapVColForAgg(varName, tableAlias + "." + "VNAME_PREFIX", false, false);
     vnsfix[0] = wrapVColForAgg(varName, tableAlias + "." + "VNAME_SUFFIX", false, false);
     lv[0] = wrapVColForAgg(varName, tableAlias + "." + "LONG_VALUE", false, true);
    }
  }

  /**
   * Fills vCols with the value column expressions of the given term:
   * 0 full name, 1 value type, 2 name prefix, 3 name suffix, 4 literal type,
   * 5 language tag, 6 long value, 7 value name expression.
   */
  public void popVDollarColArray(SimpleNode n, String s, Map<String, String> pm, boolean allLangsLower, String[] vCols) throws RDFException 
  {

    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] lt = new String[1];
    String[] ln = new String[1];
    String[] lv = new String[1];

    // Fills entries 0 to 6 from the decomposed fields. Entry 7 is the value name used for V$
    // calls.
    decomposeRDFTerm(n, s, pm, vtype, vname, vnsfix, lt, ln, lv); 
    vCols[0] = vname[0] + " || " + vnsfix[0];
    vCols[1] = vtype[0];
    vCols[2] = vname[0];
    vCols[3] = vnsfix[0];
    vCols[4] = lt[0];
    vCols[5] = ln[0];
    vCols[6] = lv[0];

    if(allLangsLower) { // compare language tags in lower case
      // Lowercases the whole SQL expression text, which leaves unquoted identifiers the same but
      // lowers quoted tags, so 'EN' becomes 'en'.
      vCols[5] = vCols[5].toLowerCase();
    }

    // Top-down translation joins prefix and suffix; otherwise genVNameSubstr also consults the
    // long value.
    if(ctx.usingTopDownTrans)
      vCols[7] = vname[0] + " || " + vnsfix[0];
    else {
      vCols[7] = QueryUtils.genVNameSubstr(vCols[0], vCols[6], vCols[5], vCols[4]);
    }
  }

  /**
   * @return String containing SQL code for the value function s
   */
  public String buildVDollarFuncCall(String s, SimpleNode n, String valname, Map<String, String> pm) throws RDFException {
    return buildVDollarFuncCall(s, n, valname, pm, false);
  }

  /**
   * @return String containing SQL code for the value function s
   */
  public String buildVDollarFuncCall(String s, SimpleNode n, String valname, Map<String, String> pm, boolean allLangsLower) throws RDFException {
    // For example, getV$NumericVal takes the entries [1, 2, 3, 4, 5], which gives
    // sem_apis.getV$NumericVal(type, prefix, suffix, literal type, language). Under HAVING each
    // argument is wrapped in MIN(...).
    String vCols[] = new String[8];
    popVDollarColArray(n, valname, pm, allLangsLower, vCols);

    // Append necessary dollar arguments to the name of the value function
    List<Integer> indices = VAL_DOLLAR_ARG_MAP.get(s); 
    String ret = s + "(";
    boolean multi = false;

    String turnLoc = "";
    String turnRoc = "";
    if(wrapForHaving) {
      turnLoc = "MIN(";
      turnRoc = ")";
    }

    for (Integer i : indices) {
      if (multi) // not first
        ret += ", ";
      else
        multi = true; // delim for the next arg
      if (i >= 0)
        ret += turnLoc + vCols[i] + turnRoc;
      else // negative index stands for a NULL argument
        ret += "NULL";
    }
    ret += ")";

    return ret;
  }

  /**
   * Based on the type of the expression and its atoms, generate SQL code to 
   * generate a resulting value.
   * @param n SimpleNode containing expression
   * @param datatype String containing the SQL expression of the node
   * @param pm PrefixMap hash on namespace
   * @return String containing SQL code for generating the value
   */
  public String getRelExprVal(SimpleNode n, String datatype, Map<String, String> pm, int compareVal) throws RDFException {
    String ret = "";
    String typeString = "";
    // compareVal is a family from getCompFamily. Variables go through the matching V$ function,
    // and constants are converted directly.
    int atomType = getNodeRetType(n, pm, ctx); 

    switch (compareVal) {
    case 0:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$NumericVal", n, datatype, pm);
      else
        ret =  wrapSQLforNumeric(datatype);
      break;
    // The zone-less families 1 to 3 parse with panic mode, adding Z, while 4 to 6 keep the given
    // zone. A computed DATETIME_TZ_NODE is already a timestamp.
    case 1:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTimeTZVal", n, datatype, pm);
     else
        ret =  wrapSQLforTimestamp(datatype, true, true, false, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 2:
        if (atomType == 4) 
          ret =  buildVDollarFuncCall("sem_apis.getV$DateTZVal", n, datatype, pm);
        else
          ret =  wrapSQLforTimestamp(datatype, true, true, false, "SYYYY-MM-DDTZH:TZM");
        break;
    case 3:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$TimeTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, true, true, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 4:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTimeTZVal", n, datatype, pm);
      else if(atomType == 26) {
        ret =  datatype;
      }
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, false, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 5:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, false, "SYYYY-MM-DDTZH:TZM");
      break;
    case 6:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$TimeTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, true, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 7:
      switch (atomType) {
      case 4:
        ret =  buildVDollarFuncCall("sem_apis.getV$StringVal", n, datatype, pm);
        break;
      default:
        typeString = wrapSQLforVCHARcomp(datatype);
        ret =  typeString;
      }
      break;
    case 8:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$BooleanVal", n, datatype, pm);
      else
        ret =  normalizeBoolean(datatype);
      break;
    default:
      // Families with no value comparison compare the composed term strings.
      ret =  getSameTermVal(n, datatype, pm);
      break;
    }
    return ret;
  }
  
  /**
   * Checks whether a comparison with the given atom using the given
   * operator can be done on value ids.
   * @return boolean indicating if the comparison is safe
   */
  public boolean isSafeForVIDComp(ASTTripleAtom child, String compareOp) {
    // Requires a non-lexical atom and = or !=. Under != or negation only an IRI (type 1)
    // qualifies. Under plain = a variable, a type 7 atom or a numeric literal does not. So <a> = …
    // is safe, while "5"^^xsd:int = … is not.
    boolean safe = true;
    try {
      safe = isNonLex(child);
      if(!compareOp.equals("!=") && !compareOp.equals("="))
        safe = false;
      if((compareOp.equals("!=")|| hasNegationParent(child)) && (child.type != 1))
        safe = false;
      if(compareOp.equals("=") && !hasNegationParent(child) && (isVarAtom(child.type) || child.type == 7 || getNodeRetType(child, null, null) == 12)) 
        safe = false;
    } catch (RDFException re) { safe = false; }
    return safe;
  }

  /**
   * Check if all the variables of the filter expression have been bound.
   * @param boundVars Set<String> of bound variables
   * @return boolean indicating if all variables of the filter are bound
   */
  public boolean isValidForVars(Set<String> boundVars) {
    // True when every variable of the filter is in boundVars, and also when the filter has no
    // variables.
    boolean valid = true;

    for (String var: vars) {
      if (!boundVars.contains(var)) {
        valid = false;
        break;
      }
    }
    return valid;
  }

  public void updateVarDependencyMap(Map<String, List<Filter>> depMap) {
    // Appends this filter to the list of each dependent variable; calling it twice adds the filter
    // twice.
    for (String var: depVars) {
      List<Filter> list = depMap.get(var);

      if (list == null) {
        list = new ArrayList<Filter>();
        depMap.put(var, list);
      }
      list.add(this);
    }
  }

  public void applyFilterOptimizer(SparqlFilterOptimizer fo) throws RDFException, FilterException {
    
    // The optimized tree replaces the root, and the variables are extracted again from it.
    this.filterRoot = (SimpleNode) fo.optimizeFilter(filterRoot);
    this.extractVars();
  }

  public String sparqlIFList(SimpleNode  filterAtom, SimpleNode otherSide,
                             String[] elems, Map<String, String> nsAliases)
    throws RDFException
  {
    // Pairs the then-branch and else-branch fields into six lists: value types, prefixes,
    // suffixes, literal types, languages, and long values as RDF_CLOBS.
    String r="";
    String[][][] c1Arr = new String[2][6][1];
    
    decomposeRDFTerm(filterAtom, elems[1], nsAliases,
                     c1Arr[0][0], c1Arr[0][1], c1Arr[0][2],
                     c1Arr[0][3], c1Arr[0][4], c1Arr[0][5]);

    decomposeRDFTerm(otherSide, elems[2], nsAliases,
                     c1Arr[1][0], c1Arr[1][1], c1Arr[1][2],
                     c1Arr[1][3], c1Arr[1][4], c1Arr[1][5]);
    
    r=   " SYS.ODCIVarchar2List(" + c1Arr[0][0][0] + ", " + c1Arr[1][0][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][1][0] + ", " + c1Arr[1][1][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][2][0] + ", " + c1Arr[1][2][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][3][0] + ", " + c1Arr[1][3][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][4][0] + ", " + c1Arr[1][4][0] + "),\n " +
    		"MDSYS.RDF_CLOBS     (" + c1Arr[0][5][0] + ", " + c1Arr[1][5][0] + ")";

     return r;

  }


  public String sparqlCOALESCEList(ASTBuiltInCall fAst, String[] elements, Map<String,String> nsAliases)
    throws RDFException {
   // Transposes the decomposed arguments into one list per field. Two arguments give
   // ODCIVarchar2List(t1,t2), and so on for each field.
   String r="";
   String [][] decomposedArr = new String[6][1];
   String [] resultArr = new String [] { "", "", "","","",""};
   SimpleNode node;
  
   for (int i=0; i < fAst.jjtGetNumChildren(); i++) {
     node = (SimpleNode) fAst.jjtGetChild(i);
     decomposeRDFTerm(node, elements[i], nsAliases, decomposedArr[0], decomposedArr[1], decomposedArr[2], decomposedArr[3], decomposedArr[4], decomposedArr[5]);
     for (int j=0; j < 6; j++) {
       if (i>0) { resultArr[j]+=",";}
       resultArr[j]+= decomposedArr[j][0];
     }
   }

   r= " SYS.ODCIVarchar2List(" + resultArr[0] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[1] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[2] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[3] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[4] + "),\n " +
		    "MDSYS.RDF_CLOBS     (" + resultArr[5] + ")";
   
   return r;
  }


  public boolean isNonLex(SimpleNode n) {
	// Only variable and bind-variable atoms whose name is in lexVars are lexical; every other node
	// counts as non-lexical.
	int nType = n.id;
	boolean result = true;
	// 73 is the triple atom node type; only variables are checked here
	if (nType == 73 && isVarAtom(((ASTTripleAtom)n).type)){
	  String var = ((ASTTripleAtom) n).name;
      	  if ( lexVars.contains(var)) result = false; 
	}
	return result;
  }

  private boolean isExistsNode(SimpleNode n) {
	// Recognises EXISTS and NOT EXISTS calls by name.
	boolean result = false;
	// 88 is the built-in call node type
	if (n.id == 88) {
	  String bicName = ((ASTBuiltInCall)n).name;
	  if (bicName.equals("EXISTS") || bicName.equals("NOT EXISTS"))
		result = true;
	}
	return result;
  }
  
  /*
   * getter method to retrieve filter specialCases value
   */
  public int getSpecialCaseFlags() {
	return specialCases;
  }

  /*
   * method to set filter specialCases value; the given value is added
   * to the existing one.
   */
  public void setSpecialCase(int s) {
      // Adds rather than sets bits, so callers pass each bit value once.
      specialCases += s;
  }
  
  /*
   * method to reset the filter's specialcase field 
   */
  public void clearSpecialCase() {
	specialCases=0;
  }

  /*
   * Return filter root
   */
  public SimpleNode getFilterTree() {
    // Returns the live root; changing the tree without calling init leaves the extracted variables
    // stale.
    return filterRoot;
  }

  /*
   * Return filter vars
   */
  public Set<String> getVars() {
    // Null until extractVars has run.
    return vars;
  }

  /*
   * Return filter fJoin vars
   */
  public Set<String> getfJoinVars() {
    return fJoinVars;
  }

  /*
   * Return filter binds. Consistent with get vars
   * returning a set of strings, and not objects
   */
  public Set<String> getBindVars() {
	// Returns a new set of names; changing it does not affect the filter.
	Set<String> result= new HashSet<String>();
	for (ASTTripleAtom.BindVar b : bindVars) {
	   result.add(b.bvName);
	}
	return result;
  }
  
  /* Same as above, but this method returns BindVar objects, and not strings
   */ 
  public Set<ASTTripleAtom.BindVar> getBindVarObjs() {
	// Returns the live set.
	return bindVars;
  }
  

  /*
   * Set the dep variables, those that are directly
   * or indirectly referenced by BINDs in the filter
   */
  public void setDepVars(Set<String> depFVars) {
    // Keeps the caller's set, so later addDepVar calls change that set too.
    this.depVars= depFVars;
  }

  /*
   * Add an individual var name to dep vars
   */
  public void addDepVar(String depVar) {
    this.depVars.add(depVar);
  }

  /*
   * Add a complete (dep) var set to dep vars
   */
  public void addDepVarSet(Set<String> depVarSet) {
    this.depVars.addAll(depVarSet);
  }

  /*
   * Return populated set of dep vars for this filter
   */
  public Set<String> getDepVars() {
    return this.depVars;
  }

  /*
   * count how many times a filter has already been pushed down
   */
  public int getPushCnt() {
	return this.pushCnt;
  }
 
  /*
   * count how many times a filter has already been pushed down, increment...
   */
  public void incrementPushCnt() {
	this.pushCnt=pushCnt+1;
  }

  /*
   * explicitly set pushcnt to the given value
   */
  public void setPushCnt(int v) {
	this.pushCnt = v;
  }
 
  /*
   * get method to record if filter was pushed down to a join
   */
  public boolean getPushedToJoin() {
    return pushedToJoin;
  }

  /*
   * set method to record if filter was pushed down to a join
   */
  public void setPushedToJoin(boolean pToJoin) {
    this.pushedToJoin = pToJoin;
  }

  public void setWrapForHaving(boolean wfh) {
	this.wrapForHaving = wfh;
  }
  
  public boolean getWrapForHaving() {
	return this.wrapForHaving;
  }
  
  /*
   * Returns 89 if any node below the filter root has node type 89,
   * otherwise the type of the filter root.
   */
  public int getNodeType() {
	
	// The root's own id is returned when no descendant is an aggregate, so an aggregate root still
	// gives 89.
	if (filterRoot.jjtGetNumChildren() > 0 ) {
	  for (int j=0; j < filterRoot.jjtGetNumChildren(); j++) {
		if (getNodeType((SimpleNode) filterRoot.jjtGetChild(j)) == 89)
		return 89;
	  }
	}
	return filterRoot.id;
  }
  
	/**
	 * Returns 89 when n or any node below it has type 89, checking children in order and stopping
	 * at the first hit. Otherwise it returns n's own type.
	 */
	private int getNodeType (SimpleNode n) {
	if (n.jjtGetNumChildren() > 0) {
	  for (int i=0; i < n.jjtGetNumChildren(); i++) {
		if (getNodeType(((SimpleNode)n.jjtGetChild(i))) == 89)
		  return 89;
	  }
	}
	return n.id;
	}

  /**
   * Returns the value column suffix of a triple position: 1 subject, 2 predicate, 3 object, and ""
   * for any other value.
   */
  public static String getAtomSuffix(int atomPos) {
    switch (atomPos) {
    case 1:
      return RDFConstants.v_subjSuffix;
    case 2:
      return RDFConstants.v_predSuffix;
    case 3:
      return RDFConstants.v_objSuffix;
    default:
      return "";
    }
  }

  /**
   * Returns one entry per textScore call in this expression: [0] the function IRI and [1] its
   * label, which names the ancillary column ANC$label that inner selects must pass on.
   */
  public List<String[]> extractAncInfoForAnc() {
    List<String[]> ancInfo = new ArrayList<String[]>();
    Stack<SimpleNode> stk = new Stack<SimpleNode>();
    stk.push(filterRoot);
    while (!stk.empty()) {
      SimpleNode n = stk.pop();
      // Only a call with exactly two children, the textScore IRI and one atom label, is collected.
      if ((n.id == 58 || n.id == 90) && n.jjtGetNumChildren() == 2
          && ((SimpleNode) n.jjtGetChild(1)).id == 73
          && ((ASTTripleAtom) n.jjtGetChild(0)).name.equals(TextFilterHandler.ORATXT_SCORE)) {
        ancInfo.add(new String[] {TextFilterHandler.ORATXT_SCORE, ((ASTTripleAtom) n.jjtGetChild(1)).name});
      }
      for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
        stk.push((SimpleNode) n.jjtGetChild(i));
    }
    return ancInfo;
  }
}
