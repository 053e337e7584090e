/*
 * Runs the client loaders and exporters through their main methods over one shared JDBC
 * connection, then checks the rows or files they leave. setUp registers models BL, DL, EX and ER
 * as ids 71 to 74, adds a view over model 73's links, and creates one triple table for each test.
 * FULL_TPL starts with a row so that a load into it has to fail. No test reads another test's
 * table, but the start id that batchLoad sets is put back to 1 because directLoad expects ids from
 * 1.
 */
package oracle.spatial.rdf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client programs' jobs, run through their mains on the stand-in database. */
public class ClientJobsTest {
  private static Connection conn;
  /**
   * Five thousand characters, so that a long literal is checked whole through both load and
   * export.
   */
  private static final String LONG = String.join("", Collections.nCopies(500, "0123456789"));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:test", "u", "p");
    // Model ER, id 74, exists so that only the malformed line or the non-empty table makes its
    // loads fail.
    sql("INSERT INTO MDSYS.RDF_MODEL$ (MODEL_ID, MODEL_NAME) "
        + "VALUES (71, 'BL'), (72, 'DL'), (73, 'EX'), (74, 'ER')",
        "CREATE VIEW MDSYS.\"RDFM_EX\" AS SELECT * FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = 73",
        "CREATE TABLE BL_TPL (ID NUMBER, TRIPLE CLOB)",
        "CREATE TABLE DL_TPL (ID NUMBER, TRIPLE CLOB)",
        "CREATE TABLE ER_TPL (ID NUMBER, TRIPLE CLOB)",
        "CREATE TABLE FULL_TPL (ID NUMBER, TRIPLE CLOB)",
        "INSERT INTO FULL_TPL VALUES (1, 'x')");
  }

  private static void sql(String... stmts) throws Exception {
    try (Statement st = conn.createStatement()) {
      for (String s : stmts)
        st.execute(s);
    }
  }

  private static List<String> rows(String table) throws Exception {
    List<String> out = new ArrayList<>();
    try (Statement st = conn.createStatement()) {
      // Each row becomes "id triple", ordered by ID, so the list can be compared with the expected
      // load order.
      ResultSet rs = st.executeQuery("SELECT ID, TRIPLE FROM " + table + " ORDER BY ID");
      while (rs.next())
        out.add(rs.getInt(1) + " " + rs.getString(2));
    }
    return out;
  }

  private File file(String... lines) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  /**
   * The test fixes no export order, so both files are sorted before they are compared.
   */
  private static List<String> sortedLines(File f) throws Exception {
    List<String> l = new ArrayList<>(Files.readAllLines(f.toPath()));
    Collections.sort(l);
    return l;
  }

  /**
   * The comment and the empty line give no row and take no id, so the three triples get ids 101 to
   * 103 here and 1 to 3 in the direct load.
   */
  private static final String[] DATA = {
    "# a comment", "",
    "<http://a> <http://p> \"x\" .",
    "_:b1 <http://p> <http://a> .",
    "<http://a> <http://q> \"" + LONG + "\" ."
  };

  @Test
  public void batchLoadPutsOneRowPerTripleWithIdsFromStartId() throws Exception {
    System.setProperty("startID", "101");
    try {
      BatchLoader.main(new String[] { file(DATA).getPath(), "BL_TPL", "TS", "BL" });
    } finally {
      // This runs even if the load throws, so later loads number their rows from 1 again.
      NTripleConverter.setStartID(1);
    }
    // Only the blank-node row ends with the model id 71.
    assertEquals(Arrays.asList(
      "101 SDO_RDF_TRIPLE_S(71, <http://a>, <http://p>, \"x\", BATCH)",
      "102 SDO_RDF_TRIPLE_S(71, _:b1, <http://p>, <http://a>, BATCH, 71)",
      "103 SDO_RDF_TRIPLE_S(71, <http://a>, <http://q>, \"" + LONG + "\", BATCH)"),
      rows("BL_TPL"));
  }

  @Test
  public void directLoadBindsTheModelName() throws Exception {
    // Here the rows carry the model name DL, and the blank-node row ends with the id 72 given as
    // the fourth argument.
    TestNTriple2NDM.main(new String[] { file(DATA).getPath(), "DL_TPL", "DL", "72" });
    assertEquals(Arrays.asList(
      "1 SDO_RDF_TRIPLE_S(DL, <http://a>, <http://p>, \"x\")",
      "2 SDO_RDF_TRIPLE_S(DL, _:b1, <http://p>, <http://a>, 72)",
      "3 SDO_RDF_TRIPLE_S(DL, <http://a>, <http://q>, \"" + LONG + "\")"),
      rows("DL_TPL"));
  }

  @Test
  public void exportByIdAndByModelName() throws Exception {
    // The blank node stored as _:m73mb7 is expected back as _:b7, and value 9006 has no name, so
    // its literal has to come from LONG_VALUE.
    sql("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, "
        + "LANGUAGE_TYPE, LONG_VALUE) VALUES "
        + "(9001, 'http://s', 'UR', NULL, NULL, NULL), (9002, 'http://p', 'UR', NULL, NULL, NULL), "
        + "(9003, '_:m73mb7', 'BN', NULL, NULL, NULL), (9004, 'chat', 'PL@', NULL, 'fr', NULL), "
        + "(9005, '5', 'TL', 'http://t', NULL, NULL), (9006, NULL, 'PLL', NULL, NULL, '" + LONG + "')",
        "INSERT INTO MDSYS.RDF_LINK$ (MODEL_ID, P_VALUE_ID, START_NODE_ID, END_NODE_ID) VALUES "
        + "(73, 9002, 9001, 9003), (73, 9002, 9003, 9004), "
        + "(73, 9002, 9001, 9005), (73, 9002, 9001, 9006)");
    List<String> expected = Arrays.asList(
      "<http://s> <http://p> \"" + LONG + "\" .",
      "<http://s> <http://p> \"5\"^^<http://t> .",
      "<http://s> <http://p> _:b7 .",
      "_:b7 <http://p> \"chat\"@fr .");
    File byId = tmp.newFile(), byName = tmp.newFile();
    // One export selects by model id 73 and the other by model name EX. Both must give the same
    // four lines.
    BatchExport.main(new String[] { byId.getPath(), "73" });
    TestNDM2NTriple.main(new String[] { byName.getPath(), "EX", "0" });
    assertEquals(expected, sortedLines(byId));
    assertEquals(expected, sortedLines(byName));
  }

  private static void loadFails(File nt, String table, String model, String message)
    throws Exception {
    try {
      // fail throws an AssertionError, which is not an Exception, so a load that succeeds is not
      // swallowed by the catch below.
      NTripleConverter.nTriple2NDMBatch(nt.getPath(), table, "TS", model, -1);
      fail("loaded");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void loadErrorsEndWithTheirMessages() throws Exception {
    // The loader is called directly here, not through a main, so it is given the connection first.
    NTripleConverter.setConnection((OracleConnection)conn);
    File nt = file(DATA);
    loadFails(nt, "ER_TPL", "NOSUCH", "Model ID incorrect. Check model name 'NOSUCH' parameter.");
    loadFails(nt, "FULL_TPL", "ER", "Application table contains data. Cannot proceed.");
    loadFails(file("<http://a> <http://p> \"x\" .", "<http://a> <http://p> x ."), "ER_TPL", "ER",
              "Malformed N-Triple line");
    // the rows before the malformed line are rolled back
    assertEquals(0, rows("ER_TPL").size());
  }
}
