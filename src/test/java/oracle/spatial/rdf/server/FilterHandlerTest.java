package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleDriver;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter function handlers, through SQLEntryPoints.translateQueryPattern on the stand-in
 * database, and the spatial handler through genSQL with the argument rows that Filter builds.
 * The SQL is checked as text: the host functions it calls are not on the stand-in.
 */
public class FilterHandlerTest {
  /**
   * translate puts this in front of every query, so tests use ex:, xsd: and orardf: without
   * declaring them.
   */
  private static final String PFX = "PREFIX ex: <http://example.org/fh/>\n"
    + "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
    + "PREFIX orardf: <http://xmlns.oracle.com/rdf/>\n";

  /** The object ?o of { ?s ex:p ?o } alone, as the filter of the triple pattern reads it. */
  private static final String O_COLS =
    "V0.VALUE_TYPE,V0.VNAME_PREFIX,V0.VNAME_SUFFIX,V0.LITERAL_TYPE,V0.LANGUAGE_TYPE";

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    // The predicate needs a value id, or the pattern matches nothing and its filter is dropped.
    try (Statement st = conn.createStatement()) {
      // NVL(MAX(VALUE_ID), 0) + 1 gives an unused id, which is 1 on an empty table.
      st.execute("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE) "
                 + "SELECT NVL(MAX(VALUE_ID), 0) + 1, 'http://example.org/fh/p', 'UR' "
                 + "FROM MDSYS.RDF_VALUE$");
    }
    // Committed so the row is there for every test of the class.
    conn.commit();
  }

  private static String translate(String query, String options) throws Exception {
    return SQLEntryPoints.translateQueryPattern(TranslateEngine.FLAG_PROJECTALL, options, null,
        PFX + query, new String[] {"FH"}, null, 0, null, null, null, null, null, null, null,
        new String[1][], new int[1], null, null, 0, null, null);
  }

  /**
   * The expression is placed in { ?s ex:p ?o }, so ?o reads from alias V0, as in O_COLS.
   */
  private static String filter(String expr) throws Exception {
    return translate("{ ?s ex:p ?o FILTER (" + expr + ") }", "");
  }

  /**
   * Only containment is checked; the order of the parts and the SQL around them are free.
   */
  private static void has(String sql, String... parts) {
    for (String part : parts)
      assertTrue("missing " + part + " in\n" + sql, sql.contains(part));
  }

  /**
   * Either exception type passes; only the start of the message is checked.
   */
  private static void fails(String expr, String message) throws Exception {
    try {
      filter(expr);
      fail(expr + " translated");
    } catch (RDFException | oracle.spatial.rdf.server.parser.sparql.ParseException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  /**
   * FLOOR(x + 0.5) rounds halves up. ROUND(2.5) becomes FLOOR(3.0) = 3, and ROUND(-2.5) becomes
   * FLOOR(-2.0) = -2.
   */
  @Test
  public void numericFunctions() throws Exception {
    // SPARQL rounds a half up; RAND has no argument
    has(filter("ROUND(?o) > 2 && CEIL(?o) > FLOOR(?o) && ABS(?o) < RAND()"),
        "FLOOR(sem_apis.getV$NumericVal(" + O_COLS + ") + 0.5)",
        "CEIL(sem_apis.getV$NumericVal(" + O_COLS + "))",
        "FLOOR(sem_apis.getV$NumericVal(" + O_COLS + "))",
        "ABS(sem_apis.getV$NumericVal(" + O_COLS + "))) < to_number(DBMS_RANDOM.VALUE)");
    // in ORDER BY, over the value row of ?o
    has(translate("SELECT ?s WHERE { ?s ex:p ?o } ORDER BY ABS(?o)", ""),
        "ORDER BY to_number(ABS(sem_apis.getV$NumericVal(V1.VALUE_TYPE,V1.VNAME_PREFIX,");
    fails("ABS(?o, 2) > 1", "Invalid number of arguments to ABS. Expecting 1 argument");
    fails("RAND(?o) > 1", "Invalid number of arguments to RAND. Expecting 0 arguments");
  }

  @Test
  public void calendarFunctions() throws Exception {
    // YEAR..MINUTES are typed INTEGER; a timestamp argument such as NOW() is used as it is
    has(filter("YEAR(?o) = 2020 && HOURS(NOW()) > 3 && SECONDS(?o) > 1.5"),
        "to_number(EXTRACT(YEAR FROM CAST(sem_apis.getV$DateTimeTZVal(V0.VALUE_TYPE, "
        + "V0.VNAME_PREFIX, V0.VNAME_SUFFIX, V0.LITERAL_TYPE, V0.LANGUAGE_TYPE) AS TIMESTAMP)))"
        + " = to_number(2020)",
        "EXTRACT(HOUR FROM CAST(SYSTIMESTAMP AS TIMESTAMP))",
        "EXTRACT(SECOND FROM CAST(sem_apis.getV$DateTimeTZVal(");
    // A projected expression ?m is named M$SRT in the SQL; ?sc and ?c below follow the same rule.
    has(translate("SELECT ?s (MONTH(?o) AS ?m) WHERE { ?s ex:p ?o }", ""),
        "EXTRACT(MONTH FROM CAST(sem_apis.getV$DateTimeTZVal(V0.VALUE_TYPE, ", ") AS M$SRT");
    fails("DAY() = 1", "Invalid number of arguments to DAY. Expecting 1 argument");
  }

  @Test
  public void stringFunctions() throws Exception {
    String term = "sem_apis.compose_rdf_term(V0.VNAME_PREFIX || V0.VNAME_SUFFIX,V0.VALUE_TYPE,"
      + "V0.LITERAL_TYPE,V0.LANGUAGE_TYPE)";
    // ENCODE_FOR_URI and, with FORCE_RDFT_STR_EXPR=T, the others take the argument's term
    has(filter("ENCODE_FOR_URI(?o) = \"a\" && STRLEN(?o) > 2"),
        "sem_apis.sparql_encode_for_uri(" + term + ",1)", "LENGTHC(V0.VNAME_PREFIX");
    has(translate("{ ?s ex:p ?o FILTER (CONTAINS(?o, \"a\")) }", "FORCE_RDFT_STR_EXPR=T"),
        "mdsys.sdo_rdf.sparql_contains(SYS.ODCIVarchar2List(" + term
        + ",\nsem_apis.compose_rdf_term('a' || '','LIT','','')),\n1) > 0");
    // CONCAT of one argument keeps its datatype and language
    has(filter("CONCAT(?o) = \"a\""), "NVL2(NULLIF('1',COALESCE(NULL,'1')),NULL,V0.LITERAL_TYPE)");
    // a datatype IRI may hold a quote
    has(filter("?o > \"a\"^^<http://example.org/fh/it's>"), "'http://example.org/fh/it''s'");
  }

  @Test
  public void termConstructFunctions() throws Exception {
    // the query's base reaches IRI
    has(translate("BASE <http://example.org/base/> { ?s ex:p ?o FILTER (IRI(?o) = ex:x) }", ""),
        "sdo_rdf.expand_uri_w_base('http://example.org/base/',"
        + "V0.VNAME_PREFIX || V0.VNAME_SUFFIX)");
    has(filter("STRUUID() != \"a\""), "sem_apis.sparql_struuid ()");
  }

  /**
   * DEFAULT NULL ON CONVERSION ERROR makes a lexical form that is not a number give NULL instead
   * of an SQL error.
   */
  @Test
  public void xsdCasts() throws Exception {
    // xsd:double and xsd:integer are numbers
    has(filter("xsd:double(?o) > 1.5 && xsd:integer(?o) = 2"),
        "to_number(TO_BINARY_DOUBLE((CASE WHEN V0.LITERAL_TYPE='http://www.w3.org/2001/XMLSchema#boolean'",
        "to_number(TRUNC((CASE WHEN V0.LITERAL_TYPE=",
        "TO_NUMBER(V0.VNAME_PREFIX DEFAULT NULL ON CONVERSION ERROR)");
    // The message names the full datatype IRI, not the xsd: prefixed name.
    fails("xsd:integer(?o, 1) = 2", "Invalid number of arguments to "
          + "http://www.w3.org/2001/XMLSchema#integer");
  }

  @Test
  public void encryptAndTextFunctions() throws Exception {
    has(filter("SHA256(?o) = \"x\""),
        "NLS_LOWER (STANDARD_HASH((CASE WHEN INSTR(sem_apis.getV$StringVal(V0.VALUE_TYPE, ",
        "'SHA256')),NULL) = 'x'");
    // The third argument of textContains is the label that textScore(1) and SCORE(1) refer to.
    has(filter("orardf:textContains(?o, \"abc\", 1) && orardf:like(?o, \"a%\")"),
        "CONTAINS(V0.VNAME_PREFIX,'abc' || '',1) > 0",
        "(DECODE(V0.VALUE_TYPE,'UR',V0.VNAME_SUFFIX,'URI',V0.VNAME_SUFFIX,V0.VNAME_PREFIX)) LIKE 'a%'");
    // the pattern of the labelled CONTAINS gives its score, which the select expression reads;
    // a filter in that pattern reads the score itself
    String score = "WHERE { ?s ex:p ?o FILTER(orardf:textContains(?o, \"x\", 1)) ";
    // Label 1 becomes the column ANC$1, which the outer select reads as R.ANC$1.
    has(translate("SELECT ?s (orardf:textScore(1) AS ?sc) " + score + "}", ""),
        "SCORE(1) AS ANC$1", "R.ANC$1 AS SC$SRT");
    has(translate("SELECT ?s " + score + "FILTER(orardf:textScore(1) > 0.5) }", ""),
        "SCORE(1) AS ANC$1", "(to_number(SCORE(1)) > to_number(0.5))");
    fails("orardf:textContains(\"x\", \"abc\")",
          "Invalid invocation of http://xmlns.oracle.com/rdf/textContains");
  }

  @Test
  public void propertyGraphFunctions() throws Exception {
    String pg = "<http://xmlns.oracle.com/pg/";
    // ?s is V0, ?o is V1: kinds by name prefix, label and id properties by full name
    has(filter(pg + "isVertex>(?s) && " + pg + "isValue>(?o) && " + pg + "isEdgeIdProperty>(?s)"),
        "(V0.VALUE_TYPE IN ('UR','URI') AND V0.VNAME_PREFIX = 'http://xmlns.oracle.com/pg/vertex/')",
        "(V1.VALUE_TYPE IN ('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@'))",
        "(V0.VALUE_TYPE IN ('UR','URI') AND V0.VNAME_PREFIX || V0.VNAME_SUFFIX = "
        + "'http://xmlns.oracle.com/pg/property/edge/id')");
    fails(pg + "isEdge>(?s, ?o)", "Invalid number of arguments to http://xmlns.oracle.com/pg/isEdge");
  }

  @Test
  public void userDefinedFunctions() throws Exception {
    // The name after extensions/ becomes the SQL function. Each argument is passed as an
    // SDO_RDF_TERM, and the result's VALUE_TYPE is read.
    has(filter("<http://xmlns.oracle.com/rdf/extensions/my_fn>(?o, \"x\") = \"y\""),
        "my_fn(MDSYS.SDO_RDF_TERM(V0.VALUE_TYPE,V0.VNAME_PREFIX || V0.VNAME_SUFFIX,"
        + "V0.LITERAL_TYPE,V0.LANGUAGE_TYPE,V0.LONG_VALUE,1), "
        + "MDSYS.SDO_RDF_TERM('LIT','x' || '','','',NULL,1)).VALUE_TYPE");
    // A name holding a semicolon is not accepted as a function name.
    fails("<http://xmlns.oracle.com/rdf/extensions/my_fn;drop>(?o) = 1", "Unsupported Function: ");
    // an IRI that names no function
    fails("<http://example.org/fh/fn>(?o)", "Unsupported Function: http://example.org/fh/fn");
  }

  @Test
  public void userDefinedAggregates() throws Exception {
    // COUNT is typed INTEGER, in the select list and in HAVING; DISTINCT reaches the user's
    // aggregate
    String sql = translate("SELECT ?s (COUNT(?o) AS ?c) "
        + "(<http://xmlns.oracle.com/rdf/aggExtensions/my_agg>(DISTINCT ?o) AS ?a) "
        + "WHERE { ?s ex:p ?o } GROUP BY ?s HAVING (COUNT(?o) > 1)", "");
    // COUNT(?o) reads R.O$RDFVID; only its HAVING use is wrapped in to_number.
    has(sql, "COUNT(R.O$RDFVID) AS C$SRT",
        "HAVING ((to_number(COUNT(R.O$RDFVID)) > to_number(1)))",
        "my_agg( DISTINCT MDSYS.SDO_RDF_TERM(V0.VALUE_TYPE,V0.VNAME_PREFIX || V0.VNAME_SUFFIX,");
    try {
      // genSQL is called directly with two argument rows. A user aggregate takes one, so this must
      // fail.
      new UserDefinedAggHandler().genSQL(rows(var("V0"), var("V1")),
          "http://xmlns.oracle.com/rdf/aggExtensions/my_agg", "");
      fail("two arguments");
    } catch (RDFException e) {
      assertTrue(e.getMessage().startsWith("Invalid number of arguments"));
    }
  }

  /** The row that Filter builds for a variable whose value row is alias v. */
  private static String[] var(String v) {
    // The entries are positional and must match the rows Filter builds; WKT below uses the same
    // layout.
    String name = v + ".VNAME_PREFIX || " + v + ".VNAME_SUFFIX";
    return new String[] {name, v + ".VALUE_TYPE", v + ".VNAME_PREFIX", v + ".VNAME_SUFFIX",
      v + ".LITERAL_TYPE", v + ".LANGUAGE_TYPE", v + ".LONG_VALUE", "4", "LOCAL_VAR", v,
      "sem_apis.compose_rdf_term(" + name + "," + v + ".VALUE_TYPE," + v + ".LITERAL_TYPE,"
      + v + ".LANGUAGE_TYPE)"};
  }

  private static List<String[]> rows(String[]... rows) {
    return Arrays.asList(rows);
  }

  /** The row that Filter builds for a WKT literal. */
  private static final String[] WKT = {"'POINT(1 2)' || ''", "'LIT'", "'POINT(1 2)'", "''",
    "'http://www.opengis.net/ont/geosparql#wktLiteral'", "''", "NULL", "24", "",
    "'POINT(1 2)'", "sem_apis.compose_rdf_term('POINT(1 2)','LIT','','')"};

  @Test
  public void spatialFunctions() throws Exception {
    // The stand-in has no spatial metadata for the network
    try {
      filter("<http://www.opengis.net/def/function/geosparql/sfWithin>(?o, "
             + "\"POINT(1 2)\"^^<http://www.opengis.net/ont/geosparql#wktLiteral>)");
      fail("spatial query translated without the network's SRID");
    } catch (RDFException e) {
      assertEquals("Unable to retrieve SRID value for semantic network", e.getMessage());
    }

    // the context as SPARQLEngine.setNetworkSpatialInfo sets it for a function-based index
    SQLGenContext ctx = new SQLGenContext();
    // rest repeats ctx.srid and ctx.geoTolerance, so g0, lit and geoColumn all end alike. Change
    // it together with them.
    String rest = "8307,0.05,'FALSE')";
    ctx.srid = 8307;
    ctx.geoColumn = SpatialFilterHandler.GEOM_VAL_OP + "(VALUE_TYPE,VNAME_PREFIX,VNAME_SUFFIX,"
      + "LITERAL_TYPE,LANGUAGE_TYPE,LONG_VALUE," + rest;
    ctx.geoTolerance = "0.05";
    ctx.geoDimension = "SDO_DIM_ARRAY(SDO_DIM_ELEMENT('X',-180,180,0.05))";
    String ogc = SpatialFilterHandler.OGC_FUNC_NS;
    String geo = RDFConstants.orageonsp;
    SpatialFilterHandler h = new SpatialFilterHandler(ctx, false);
    String g0 = SpatialFilterHandler.GEOM_VAL_OP + "(V0.VALUE_TYPE,V0.VNAME_PREFIX,V0.VNAME_SUFFIX,"
      + "V0.LITERAL_TYPE,V0.LANGUAGE_TYPE,V0.LONG_VALUE," + rest;
    String lit = SpatialFilterHandler.GEOM_VAL_OP + "('LIT','POINT(1 2)','',"
      + "'http://www.opengis.net/ont/geosparql#wktLiteral','',NULL," + rest;
    // Argument order decides the SQL. A local variable first goes to SDO_RELATE; a literal first
    // goes to SDO_GEOM.RELATE.
    List<String[]> varLit = rows(var("V0"), WKT);
    List<String[]> litVar = rows(WKT, var("V0"));

    // a local variable first is searched with the index, anything else with SDO_GEOM
    assertEquals("SDO_RELATE(" + g0 + "," + lit + ",'mask=' || 'INSIDE') = 'TRUE'",
                 h.genSQL(varLit, ogc + "sfWithin", ""));
    assertEquals("SDO_GEOM.RELATE(" + lit + ",'INSIDE'," + g0 + ",0.05) <> 'FALSE'",
                 h.genSQL(litVar, ogc + "sfWithin", ""));
    // sfDisjoint uses SDO_GEOM.RELATE even with the variable first.
    assertEquals("SDO_GEOM.RELATE(" + g0 + ",'DISJOINT'," + lit + ",0.05) <> 'FALSE'",
                 h.genSQL(varLit, ogc + "sfDisjoint", ""));
    // strict OGC within also holds on the boundary
    assertTrue(new SpatialFilterHandler(ctx, true).genSQL(varLit, ogc + "sfWithin", "")
               .endsWith("'INSIDE+COVEREDBY') = 'TRUE'"));
    // the aggregates close their SDOAGGRTYPE; the ordinates take the network's dimensions
    assertEquals("SDO_AGGR_UNION(SDOAGGRTYPE(" + g0 + ",0.05))",
                 h.genSQL(rows(var("V0")), geo + "aggrUnion", ""));
    assertTrue(h.genSQL(varLit, geo + "maxMbrOrdinate", "")
               .startsWith("SDO_GEOM.SDO_MAX_MBR_ORDINATE(" + g0 + "," + ctx.geoDimension + ","));
    // with a materialized geometry column a local variable reads it
    ctx.matSpaIdx = true;
    // h keeps ctx and reads it on each genSQL, so these changes apply without a new handler. The
    // column is then read as V0.GEOM.
    ctx.geoColumn = "GEOM";
    assertEquals("SDO_GEOM.SDO_AREA(V0.GEOM,0.05)",
                 h.genSQL(rows(var("V0")), geo + "area", ""));

    // Each case pairs a function with the start of its message, which ends with the function IRI.
    // idxRelate gets three arguments; the others get one.
    for (String[] call : new String[][] {{geo + "idxRelate", "Invalid invocation of "},
                                         {ogc + "sfWithin", "Invalid number of arguments to "},
                                         {ogc + "buffer", "Invalid number of arguments to "}}) {
      try {
        h.genSQL(call[1].startsWith("Invalid inv") ? rows(WKT, var("V0"), WKT)
                 : rows(var("V0")), call[0], "");
        fail(call[0]);
      } catch (RDFException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(call[1] + call[0]));
      }
    }
  }
}
