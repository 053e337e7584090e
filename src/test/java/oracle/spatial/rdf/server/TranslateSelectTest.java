/*
 * Checks how SELECT constructs are translated to SQL over model TS by searching the generated SQL
 * text for expected fragments with has and lacks. setUp adds four IRIs and one integer literal
 * through add and keeps their ids in static fields, so expected join and filter conditions can
 * name the real ids. Every query goes through the translate overloads, which prepend the ex:
 * prefix and pass an option string (empty by default) and a signature holder. The tests cover
 * joins, filters, unions, GRAPH, MINUS, property paths, BIND, VALUES, aggregates, subselects,
 * hints and options, and empty patterns.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.OracleDriver;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SELECT queries translated through SQLEntryPoints over model TS on the stand-in database,
 * whose value table holds ex:p, ex:q, ex:a, ex:g and the literal 4711. The SQL is checked as text
 * for the parts that follow from the query: it is not run.
 */
public class TranslateSelectTest {
  private static final String PFX = "PREFIX ex: <http://ex.org/ts#> ";
  private static final String XSD_INT = "http://www.w3.org/2001/XMLSchema#integer";
  private static Connection conn;
  private static long p, q, a, g, lit;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    p = add("http://ex.org/ts#p", "UR", null);
    q = add("http://ex.org/ts#q", "UR", null);
    a = add("http://ex.org/ts#a", "UR", null);
    g = add("http://ex.org/ts#g", "UR", null);
    lit = add("4711", "TL", XSD_INT);
    conn.commit();
  }

  /**
   * The new id is the current maximum plus one, with NVL making an empty table start at 1, and the
   * id returned is the maximum read back right after the insert; on an empty table, p, q, a, g and
   * lit get 1 to 5.
   */
  private static long add(String name, String type, String litType) throws Exception {
    try (Statement st = conn.createStatement()) {
      st.execute("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE) "
          + "SELECT NVL(MAX(VALUE_ID), 0) + 1, '" + name + "', '" + type + "', "
          + (litType == null ? "NULL" : "'" + litType + "'") + " FROM MDSYS.RDF_VALUE$");
      try (ResultSet rs = st.executeQuery("SELECT MAX(VALUE_ID) FROM MDSYS.RDF_VALUE$")) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  private static String translate(String query, String options, String[][] sig)
      throws Exception {
    // The PFX prefix is prepended to every query so that tests can write ex: terms.
    return SQLEntryPoints.translateQueryPattern(TranslateEngine.FLAG_PROJECTALL, options, null,
        PFX + query, new String[] {"TS"}, null, 0, null, null, null, null, null, null, null,
        sig, new int[1], null, null, 0, null, null);
  }

  private static String translate(String query, String options) throws Exception {
    return translate(query, options, new String[1][]);
  }

  private static String translate(String query) throws Exception {
    return translate(query, "");
  }

  private static void has(String sql, String... parts) {
    for (String part : parts)
      assertTrue("missing " + part + " in\n" + sql, sql.contains(part));
  }

  private static void lacks(String sql, String... parts) {
    for (String part : parts)
      assertFalse("unexpected " + part + " in\n" + sql, sql.contains(part));
  }

  @Test
  public void triplePatternsJoinOnSharedVariablesAndCompareConstantsById() throws Exception {
    // The variables are written in lower case; the parser names them in upper case.
    String[][] sig = new String[1][];
    String sql = translate("SELECT ?s ?o WHERE { ?s ex:p ?o . ?o ex:q ex:a . ?s ex:q 4711 }",
                           "", sig);
    // Triple patterns become aliases T0, T1, T2 in query order; a shared variable becomes an
    // equality between node columns, and each constant becomes a comparison with its value id.
    has(sql, "FROM (\nSELECT * FROM \"MDSYS\".RDFM_TS) T0",
        "T0.P_VALUE_ID=" + p, "T1.P_VALUE_ID=" + q, "T1.CANON_END_NODE_ID=" + a,
        "T2.CANON_END_NODE_ID=" + lit, "T1.START_NODE_ID=T0.CANON_END_NODE_ID",
        "T2.START_NODE_ID=T0.START_NODE_ID", "T0.START_NODE_ID AS S$RDFVID",
        "T0.CANON_END_NODE_ID AS O$RDFVID", "1 AS BGP$1",
        "(R.S$RDFVID = V0.VALUE_ID)", "V0.VNAME_PREFIX || V0.VNAME_SUFFIX AS S",
        "V1.VALUE_ID AS O$RDFVID");
    assertEquals("S", sig[0][1]);
    assertEquals("S$RDFVID", sig[0][3]);
    // With sixteen signature slots per variable, S sits at 1, its id column at 3, and O at 17.
    assertEquals("O", sig[0][17]);
  }

  @Test
  public void filtersGoToThePatternOrTheOptionalJoinThatBindsTheirVariables()
      throws Exception {
    // The numeric comparison is placed inside the pattern's own WHERE, on the value row joined for
    // O.
    has(translate("SELECT ?S ?O WHERE { ?S ex:p ?O FILTER(?O > 3) }"),
        "  AND V0.VALUE_ID=T0.CANON_END_NODE_ID\n  AND ((sem_apis.getV$NumericVal(V0.VALUE_TYPE,",
        ") > to_number(3))))");
    String sql = translate("SELECT ?S ?O ?X WHERE "
        + "{ ?S ex:p ?O OPTIONAL { ?O ex:q ?X FILTER(?X != ?S) } }");
    // The filter names ?S from outside the OPTIONAL, so it is moved into the LEFT OUTER JOIN's ON
    // condition and tested there.
    has(sql, "LEFT OUTER JOIN", "T0.CANON_END_NODE_ID AS X$RDFVID,\n1 AS BGP$2",
        "ON ((r1.O$RDFVID = r2.O$RDFVID) AND\n((sem_apis.rdfTermEqual(r2.X$RDFVTYP,",
        "r1.S$RDFVTYP, r1.S$_PREFIX, r1.S$_SUFFIX, r1.S$RDFLTYP, r1.S$RDFLANG) != 1)))");
    // An EXISTS whose inner filter names an outer variable is still a filter of the outer group.
    sql = translate("SELECT ?s ?o WHERE { ?s ex:p ?o FILTER EXISTS "
        + "{ ?s ex:q ?x FILTER(?x = ?o) } }");
    has(sql, "(((EXISTS", "T0.P_VALUE_ID=" + q,
        "rdfTermEqual(E.X$RDFVTYP, E.X$_PREFIX, E.X$_SUFFIX, E.X$RDFLTYP, E.X$RDFLANG, "
        + "R.O$RDFVTYP", "WHERE (R.S$RDFVID, 1) IN ((S$RDFVID, 1))");
  }

  @Test
  public void unionBranchesArePaddedToTheSameColumns() throws Exception {
    String sql = translate("SELECT ?S ?O ?X WHERE { { ?S ex:p ?O } UNION { ?S ex:q ?X } }");
    // Each branch selects every union variable, substituting TO_NUMBER(NULL) for the one it lacks,
    // and X joins its value row with an outer join because it can be NULL.
    has(sql, "SELECT U0.O$RDFVID,\nU0.S$RDFVID,\nTO_NUMBER(NULL) AS X$RDFVID\n",
        "UNION ALL\nSELECT TO_NUMBER(NULL) AS O$RDFVID,\nU1.S$RDFVID,\nU1.X$RDFVID\n",
        "WHERE T0.P_VALUE_ID=" + p + ") U0", "WHERE T0.P_VALUE_ID=" + q + ") U1",
        "(R.S$RDFVID = V0.VALUE_ID) AND (R.X$RDFVID = V1.VALUE_ID(+))");
  }

  @Test
  public void graphMinusAndNestedGroups() throws Exception {
    // A variable graph projects G_ID and excludes rows that have no graph.
    has(translate("SELECT ?S ?G WHERE { GRAPH ?G { ?S ex:p ?O } }"),
        "T0.G_ID AS G$RDFVID", "SELECT * FROM \"MDSYS\".RDFM_TS WHERE  G_ID IS NOT NULL ) T0");
    has(translate("SELECT ?S WHERE { GRAPH ex:g { ?S ex:p ?O } }"), "  AND T0.G_ID=" + g);
    // MINUS becomes NOT EXISTS over the shared variable, with NVL2 keeping rows whose shared
    // variable is unbound from matching.
    has(translate("SELECT ?S ?O WHERE { ?S ex:p ?O MINUS { ?S ex:q ex:a } }"),
        "WHERE (((NOT EXISTS", "T0.P_VALUE_ID=" + q + "\n  AND T0.CANON_END_NODE_ID=" + a,
        "WHERE (r1.S$RDFVID, 1) IN ((r2.S$RDFVID,  NVL2(r2.S$RDFVID,1,0)))");
    // Nested groups are flattened into one chain of joins, T0 to T1 to T2.
    has(translate("SELECT ?S ?Z WHERE { ?S ex:p ?O { ?O ex:q ?Z { ?Z ex:p ex:a } } }"),
        "T1.START_NODE_ID=T0.CANON_END_NODE_ID", "T2.START_NODE_ID=T1.CANON_END_NODE_ID",
        "T2.CANON_END_NODE_ID=" + a);
  }

  @Test
  public void propertyPaths() throws Exception {
    String link = "(\nSELECT * FROM \"MDSYS\".RDFM_TS)";
    String plus = translate("SELECT ?S ?O WHERE { ?S ex:p+ ?O }");
    // One or more hops are unrolled into hop tables up to HOP0_10, and no HOP0_11 is built without
    // a depth option.
    has(plus, "HOP0_1(START_NODE_ID,CANON_END_NODE_ID,G_ID) AS", "FROM HOP0_9 T0,",
        "WHERE T0.P_VALUE_ID=" + p + ") T1\nWHERE T0.CANON_END_NODE_ID=T1.START_NODE_ID",
        "(SELECT * FROM HOP0_10)");
    lacks(plus, "HOP0_11", "VID AS START_NODE_ID");
    has(translate("SELECT ?S ?O WHERE { ?S ex:p* ?O }"),
        "(SELECT VID AS START_NODE_ID, VID AS CANON_END_NODE_ID", "(SELECT * FROM HOP0_10)");
    has(translate("SELECT ?S ?O WHERE { ?S ex:p/ex:q ?O }"),
        "T0.P_VALUE_ID=" + p + "\n  AND T1.P_VALUE_ID=" + q,
        "T1.START_NODE_ID=T0.CANON_END_NODE_ID", "T1.CANON_END_NODE_ID AS O$RDFVID");
    has(translate("SELECT ?S ?O WHERE { ?S ex:p|ex:q ?O }"),
        "WHERE T0.P_VALUE_ID=" + p + ") U0\nUNION ALL", "WHERE T0.P_VALUE_ID=" + q + ") U1");
    has(translate("SELECT ?S ?O WHERE { ?S ^ex:p ?O }"),
        "FROM (SELECT T0.CANON_END_NODE_ID AS START_NODE_ID,\nT0.START_NODE_ID AS "
        + "CANON_END_NODE_ID,", link + ") T0\nWHERE T0.P_VALUE_ID=" + p + ") T0");
    // A negated predicate matches every link whose predicate id differs from p.
    has(translate("SELECT ?S ?O WHERE { ?S !ex:p ?O }"), "WHERE T0.P_VALUE_ID<>" + p + "))");
    // an inverse path of two hops or more finds its start at the hops' end
    has(translate("SELECT ?O WHERE { ex:a ^ex:p{2,} ?O }"),
        "WHERE T0.CANON_END_NODE_ID=" + a + ") T0");
  }

  @Test
  public void bindAndValues() throws Exception {
    has(translate("SELECT ?S ?Y WHERE { ?S ex:p ?O BIND(?O + 1 AS ?Y) }"),
        "(sem_apis.getV$NumericVal(V0.VALUE_TYPE, V0.VNAME_PREFIX, V0.VNAME_SUFFIX, "
        + "V0.LITERAL_TYPE, V0.LANGUAGE_TYPE) + 1) AS Y$SRT", "(R.O$RDFVID = V0.VALUE_ID)",
        "R.Y, R.Y$RDFVID");
    has(translate("SELECT ?S ?O WHERE { ?S ex:p ?O VALUES ?O { ex:a 4711 } }"),
        "SELECT\n" + a + " O$RDFVID, 'http://ex.org/ts#a' O, 'URI' O$RDFVTYP",
        "UNION ALL\nSELECT\n" + lit + " O$RDFVID, '4711' O, 'LIT' O$RDFVTYP",
        "ON ((r1.O$RDFVID = r2.O$RDFVID))");
    // VALUES without rows matches nothing, also where it is rewritten as a UNION of its rows
    String none = "SELECT ?S WHERE { ?S ex:p ?O VALUES ?O { } }";
    has(translate(none), "FROM SYS.DUAL WHERE 1=0");
    // OPT_INLINE_DATA=F turns off the inline form, so the empty case is checked on both paths.
    has(translate(none, "OPT_INLINE_DATA=F"), "FROM SYS.DUAL WHERE 1=0");
  }

  @Test
  public void aggregateWithGroupByHavingOrderByAndLimit() throws Exception {
    String[][] sig = new String[1][];
    String sql = translate("SELECT ?s (COUNT(?o) AS ?c) WHERE { ?s ex:p ?o } GROUP BY ?s "
        + "HAVING (COUNT(?o) > 1) ORDER BY ?s LIMIT 10", "", sig);
    // Grouping and COUNT work on value ids; ordering joins the value table for ORDER_TYPE, and
    // LIMIT 10 becomes ROWNUM <= 10.
    has(sql, "COUNT(R.O$RDFVID) AS C$SRT", "\nGROUP BY R.S$RDFVID\n",
        "HAVING ((to_number(COUNT(R.O$RDFVID)) > to_number(1)))",
        " ORDER BY V0.ORDER_TYPE  ASC NULLS FIRST", "AND ROWNUM <= 10", "R.C, R.C$RDFVID");
    // C is the second projected variable, at slot 17.
    assertEquals("C", sig[0][17]);
    // LIMIT and OFFSET count the rows of DISTINCT, numbered again after it
    has(translate("SELECT DISTINCT ?S WHERE { ?S ex:p ?O } LIMIT 2 OFFSET 1"),
        "GROUP BY R.S$RDFVID) R\nORDER BY R.SEM$ROWNUM) R", "R.SEM$ROWNUM > 1 AND ROWNUM <= 2");
  }

  @Test
  public void subselectJoinsOnItsProjectedVariables() throws Exception {
    String sql = translate("SELECT ?S ?M WHERE { ?S ex:q ?Z "
        + "{ SELECT ?S (MAX(?O) AS ?M) WHERE { ?S ex:p ?O } GROUP BY ?S } }");
    // The subselect's MAX is computed over its own pattern and grouped by S, and the outer query
    // then joins it on S.
    has(sql, "SEM_APIS_MAX_VC(", "WHERE T0.P_VALUE_ID=" + p + ") R",
        "GROUP BY R.S$RDFVID", "ON ((r1.S$RDFVID = r2.S$RDFVID))", "R.M, R.M$RDFVID");
  }

  @Test
  public void hintsAndQueryOptions() throws Exception {
    String two = "SELECT ?S ?O WHERE { # HINT0={LEADING(t0 t1) USE_NL(t0 t1)}\n"
        + " ?S ex:p ?O . ?O ex:q ?Z }";
    // A HINT0 comment inside the group is carried into the SQL hint, with its aliases upper-cased.
    has(translate(two), "SELECT /*+ LEADING(T0 T1) USE_NL(T0 T1) */ T0.START_NODE_ID");
    has(translate("SELECT ?S ?O WHERE { ?S ex:p ?O . ?O ex:q ?Z }", "ALL_LINK_HASH"),
        "SELECT /*+ USE_HASH(T0 T1) */ T0.START_NODE_ID");
    String pp = "SELECT ?S ?O WHERE { ?S ex:p+ ?O }";
    String sql = translate(pp, "ALL_MAX_PP_DEPTH(3)");
    // ALL_MAX_PP_DEPTH(3) caps the unrolling at HOP0_3, below the default HOP0_10.
    has(sql, "(SELECT * FROM HOP0_3)");
    lacks(sql, "HOP0_4");
    sql = translate("SELECT ?S ?O WHERE { # HINT0={MAX_PP_DEPTH(2)}\n ?S ex:p+ ?O }");
    // The same cap given as a group hint, MAX_PP_DEPTH(2), stops at HOP0_2.
    has(sql, "(SELECT * FROM HOP0_2)");
    lacks(sql, "HOP0_3");
    // a system change number past the int range
    has(translate("SELECT ?S ?O WHERE { ?S ex:p ?O }", "AS_OF=[SCN,4294967296]"),
        "AS OF SCN 4294967296");
  }

  @Test
  public void patternWithATermNotInTheDataIsEmpty() throws Exception {
    // ex:nothere is not in the value table, so the pattern compiles to WHERE 1=0 with NULL ids and
    // no predicate test.
    String sql = translate("SELECT ?S ?O WHERE { ?S ex:p ?O . ?O ex:nothere ?Z }");
    has(sql, "TO_NUMBER(NULL) AS S$RDFVID", "\nWHERE 1=0)");
    lacks(sql, "P_VALUE_ID");
  }

  @Test
  public void emptyGroupIsDroppedUnlessTheOptionKeepsIt() throws Exception {
    String query = "SELECT ?S ?O WHERE { ?S ex:p ?O OPTIONAL { } }";
    // By default the empty OPTIONAL adds no join.
    lacks(translate(query), "SYS.DUAL", "LEFT OUTER JOIN");
    // DISABLE_EMPTY_STREE_OPT keeps the empty group as a one-row DUAL outer join.
    has(translate(query, "DISABLE_EMPTY_STREE_OPT"),
        "LEFT OUTER JOIN\n(SELECT 1 AS BGP$2 FROM SYS.DUAL) r2");
  }
}
