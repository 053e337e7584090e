/*
 * Checks the translator's public entry points and the TranslateExample program by comparing the
 * SQL they produce as text, never by running it. setUp runs once and stores a model row and two
 * IRI values through the shared static connection; the looked-up id of ex:p is kept in pId so that
 * assertions can expect it in the SQL. translate and example are the two ways into the translator,
 * and names reduces a signature array to its column names. Later tests also read back value ids
 * that the rule and VPD entry points create as a side effect.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The translator's entry points through SQLEntryPoints on the stand-in database, over model TQ
 * whose predicate ex:p has a value id. The SQL is checked as text: it is not run.
 */
public class SQLEntryPointsTest {
  private static final String P = "<http://ex.org/tq#p>";
  private static Connection conn;
  private static long pId;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    try (Statement st = conn.createStatement()) {
      // Model id 82 is registered under the name TQ, which translate and example pass as the model
      // to query.
      st.execute("INSERT INTO MDSYS.RDF_MODEL$ (MODEL_ID, MODEL_NAME) VALUES (82, 'TQ')");
      for (String iri : new String[] {"http://ex.org/tq#p", "http://ex.org/tq#g"})
        st.execute("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE) "
            + "SELECT COALESCE(MAX(VALUE_ID), 0) + 1, '" + iri + "', 'UR' FROM MDSYS.RDF_VALUE$");
    }
    conn.commit();
    // The id is read back by name rather than assumed, because the table may already hold rows
    // that shift the numbering.
    pId = valueId("http://ex.org/tq#p");
  }

  private static long valueId(String name) throws Exception {
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery(
             "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME = '" + name + "'")) {
      // A missing name yields 0, which the rule tests rely on when they assert that an id is
      // greater than 0 to prove that a value was created.
      return rs.next() ? rs.getLong(1) : 0;
    }
  }

  /** The SQL of the query over TQ, all variables projected; sig[0] receives the signature. */
  private static String translate(String query, String[][] sig) throws Exception {
    // The signature is returned through sig[0], and the one-element int array is a further output
    // that these tests ignore.
    return SQLEntryPoints.translateQueryPattern(TranslateEngine.FLAG_PROJECTALL, " ", null,
        query, new String[] {"TQ"}, null, 0, null, null, null, null, null, null, null, sig,
        new int[1], null, null, 0, null, null);
  }

  private static List<String> names(String[] sig) {
    List<String> out = new ArrayList<String>();
    // Signature entries come in pairs, a type code such as VC or NU followed by a column name, so
    // only the odd indexes are kept and names(sig).get(k) equals sig[2k+1].
    for (int i = 1; i < sig.length; i += 2)
      out.add(sig[i]);
    return out;
  }

  /** What TranslateExample prints for the query over TQ. */
  private static String example(String query) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Standard output is redirected into a buffer with auto-flush on, and the finally block
    // restores it so that a failing translation cannot leave later tests writing into the buffer.
    System.setOut(new PrintStream(buf, true));
    try {
      TranslateExample.main(new String[] {"TQ", query});
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  public void exampleTranslatesOverItsModel() throws Exception {
    String text = example("SELECT ?s WHERE { ?s " + P + " ?o }");
    assertTrue(text, text.contains("\"MDSYS\".RDFM_TQ") && text.contains("P_VALUE_ID=" + pId));
    assertTrue(text, text.contains("Signature: [VC, S, NU, S$RDFVID,"));
  }

  /** The example passes the value ids of the FROM and FROM NAMED graphs, 0 for an unknown one. */
  @Test
  public void exampleRestrictsTheQueryToItsGraphs() throws Exception {
    long gId = valueId("http://ex.org/tq#g");
    String text = example("SELECT ?s FROM <http://ex.org/tq#g> FROM <http://ex.org/tq#none>"
        + " WHERE { ?s " + P + " ?o }");
    // Two FROM graphs give an IN list; the unknown tq#none contributes 0, so it matches no row
    // without removing the known graph.
    assertTrue(text, text.contains("G_ID IN (" + gId + ", 0)"));
    text = example("SELECT ?s ?g FROM NAMED <http://ex.org/tq#g> WHERE { GRAPH ?g { ?s " + P
        + " ?o } }");
    assertTrue(text, text.contains("WHERE ( G_ID IN (" + gId + ") )"));
  }

  @Test
  public void selectProjectsItsVariablesWhateverTheirCase() throws Exception {
    String[][] sig = new String[1][];
    String sql = translate("SELECT ?s ?Obj WHERE { ?s " + P + " ?Obj }", sig);
    assertTrue(sql, sql.contains("T0.P_VALUE_ID=" + pId));
    // The parser upper-cases variable names, so ?Obj becomes the column OBJ.
    assertTrue(sql, sql.contains(" AS S, ") && sql.contains(" AS OBJ, "));
    assertEquals(Arrays.asList("S", "S$RDFVID"), names(sig[0]).subList(0, 2));
    // Each projected variable takes eight names, starting with the variable itself and its $RDFVID
    // id column, so the second variable starts at index 8; 2 × 8 + SEM$ROWNUM gives 17.
    assertEquals("OBJ", names(sig[0]).get(8));
    assertEquals(17, names(sig[0]).size());
  }

  @Test
  public void askGivesOneBooleanColumn() throws Exception {
    String[][] sig = new String[1][];
    String sql = translate("ASK { ?s " + P + " ?o }", sig);
    assertTrue(sql, sql.contains("EXISTS") && sql.contains("P_VALUE_ID=" + pId));
    assertTrue(sql, sql.contains("THEN 'true' ELSE 'false' END) \"ASK\""));
    assertEquals(Arrays.asList("ASK", "ASK$RDFVID"), names(sig[0]).subList(0, 2));
    // ASK projects a single eight-name column, so SEM$ROWNUM follows at index 8.
    assertEquals("SEM$ROWNUM", names(sig[0]).get(8));
  }

  @Test
  public void constructAndDescribeGiveTheTermsOfTheirTriples() throws Exception {
    String[][] sig = new String[1][];
    String sql = translate("CONSTRUCT { ?o <http://ex.org/tq#q> ?s } WHERE { ?s " + P
        + " ?o } ORDER BY ?s LIMIT 5", sig);
    assertTrue(sql, sql.contains("UNPIVOT") && sql.contains("ROWNUM <= 5"));
    assertTrue(sql, sql.contains("'http://ex.org/tq#q' AS P0")
        && sql.contains("R.S$RDFVID AS O0$RDFVID, R.S AS O0,"));
    List<String> cols = names(sig[0]);
    // The four triple columns take ten names each here, giving offsets 0, 10, 20, 30 and 40 for
    // SEM$ROWNUM.
    assertEquals(Arrays.asList("SUBJ", "PRED", "OBJ", "GRAPH", "SEM$ROWNUM"),
        Arrays.asList(cols.get(0), cols.get(10), cols.get(20), cols.get(30), cols.get(40)));

    String[][] dsig = new String[1][];
    sql = translate("DESCRIBE ?s WHERE { ?s " + P + " ?o } LIMIT 2", dsig);
    assertTrue(sql, sql.contains("UNPIVOT") && sql.contains("ROWNUM <= 2")
        && sql.contains(".P_VALUE_ID AS DESC$P1$RDFVID"));
    // DESCRIBE produces exactly the same signature as CONSTRUCT.
    assertArrayEquals(sig[0], dsig[0]);
  }

  @Test
  public void curlyBracePatternHasNoRowNumber() throws Exception {
    String[][] sig = new String[1][];
    String sql = translate("{ ?s " + P + " ?o }", sig);
    assertTrue(sql, sql.contains("T0.P_VALUE_ID=" + pId) && !sql.contains("SEM$ROWNUM"));
    assertEquals(Arrays.asList("S", "S$RDFVID", "S$_PREFIX", "S$_SUFFIX", "S$RDFVTYP",
        "S$RDFCLOB", "S$RDFLTYP", "S$RDFLANG", "O"), names(sig[0]).subList(0, 9));
    // Two variables at eight names each and no SEM$ROWNUM give 16.
    assertEquals(16, names(sig[0]).size());
  }

  @Test
  public void parseOnlyServices() throws Exception {
    String[] vars = SQLEntryPoints.getPatternVariables(0,
        "SELECT ?s (COUNT(?o) AS ?n) WHERE { ?s " + P + " ?o } GROUP BY ?s", " ");
    // The raw array keeps its type codes, so each variable takes sixteen slots: S at 1, N at 17,
    // SEM$ROWNUM at 33.
    assertEquals(Arrays.asList("S", "N", "SEM$ROWNUM"), Arrays.asList(vars[1], vars[17], vars[33]));

    List<String> dflt = new ArrayList<String>(), named = new ArrayList<String>();
    SQLEntryPoints.getSources("SELECT ?s FROM <http://g1> FROM NAMED <http://g2> { ?s ?p ?o }",
        " ", null, dflt, named);
    assertEquals(Arrays.asList("<http://g1>"), dflt);
    assertEquals(Arrays.asList("<http://g2>"), named);

    // The unparsed text has upper-cased variables, rdf: and rdfs: expanded to full IRIs, and the
    // semicolon split into two full triples.
    assertEquals("SELECT ?S { ?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C . "
        + "?S <http://www.w3.org/2000/01/rdf-schema#label> ?L . } ",
        SQLEntryPoints.parseAndUnparse("SELECT ?s { ?s rdf:type ?c ; rdfs:label ?l }", " "));
  }

  @Test
  public void rulePatternsCreateTheirValues() throws Exception {
    String[] ante = {"{ ?x " + P + " ?y }"}, conq = {"{ ?x <http://ex.org/tq#r1> ?y }"};
    int[] nTriples = new int[1], nVars = new int[1];
    long[] ids = SQLEntryPoints.expandPattern(ante, conq, null, nTriples, nVars, null, null);
    long r1 = valueId("http://ex.org/tq#r1");
    assertTrue(r1 > 0);
    // The ids are sorted because the test does not rely on the order in which expandPattern
    // returns them.
    Arrays.sort(ids);
    assertEquals(Arrays.asList(Math.min(pId, r1), Math.max(pId, r1)),
        Arrays.asList(ids[0], ids[1]));
    // The patterns are rewritten in place within the caller's arrays, as parenthesised triples.
    assertEquals("(?X " + P + " ?Y)", ante[0]);
    assertEquals("(?X <http://ex.org/tq#r1> ?Y)", conq[0]);
    assertEquals(1, nTriples[0]);
    assertEquals(2, nVars[0]);

    String[] match = {"{ ?x " + P + " ?d }"};
    String[] apply = {"{ ?d <http://ex.org/tq#owner> ?u . ?u <http://ex.org/tq#name> \"tq\" }"};
    // D is the one variable that the match and apply patterns share, and that list is what comes
    // back; the apply pattern's terms are created as values.
    assertEquals(Arrays.asList("D"), SQLEntryPoints.processVPDPatterns(match, apply, null));
    assertTrue(valueId("http://ex.org/tq#owner") > 0 && valueId("tq") > 0);
    assertTrue(apply[0], apply[0].contains("?D <http://ex.org/tq#owner> ?U"));
  }

  @Test
  public void syntaxErrorAndUnknownModelEndInErrors() throws Exception {
    try {
      translate("SELECT ?s WHERE { ?s " + P + " }", new String[1][]);
      fail();
    } catch (ParseException e) {
      // The missing object is reported at the closing brace: 21 characters of prefix, plus the
      // 20-character IRI, plus a space, put it at column 43.
      assertTrue(e.getMessage(), e.getMessage().contains("line 1, column 43"));
    }
    try {
      TranslateExample.main(new String[] {"NO_SUCH_MODEL", "SELECT ?s { ?s ?p ?o }"});
      fail();
    } catch (RDFException e) {
      assertEquals("Model NO_SUCH_MODEL does not exist", e.getMessage());
    }
  }
}
