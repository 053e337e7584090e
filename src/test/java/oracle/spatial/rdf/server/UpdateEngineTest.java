/*
 * Runs SPARQL updates against model UPD (id 81) through SQLEntryPoints.updateModel and checks the
 * outcome in the application table UPDT.UPD_TPL in one of three ways: reading its rows back,
 * capturing the DEBUG=T log printed to System.out, or reading the SQL text carried by a failing
 * RDFException. A class-wide setup creates the model row, its RDFM_UPD view and the table once, on
 * a connection every helper shares. Before each test the table is emptied, so row counts reflect
 * only that test's updates.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SPARQL Update through SQLEntryPoints.updateModel on the stand-in database, for model UPD and
 * its application table UPDT.UPD_TPL(TRIPLE).
 */
public class UpdateEngineTest {
  /**
   * Opened once in setUp and shared by every helper, so rows that one call writes are read back by
   * the next call on the same session.
   */
  private static Connection conn;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    // Set before the connection is made, so it is already in place when the connection opens.
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    // Model id 81 and name UPD must match the values that update() and
    // autoCommitConnectionIsRefused pass, and the RDFM_UPD view filters RDF_LINK$ on the same id.
    sql("INSERT INTO MDSYS.RDF_MODEL$ (MODEL_ID, MODEL_NAME) VALUES (81, 'UPD')",
        "CREATE VIEW MDSYS.\"RDFM_UPD\" AS SELECT * FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = 81",
        "CREATE SCHEMA UPDT",
        "CREATE TABLE UPDT.UPD_TPL (TRIPLE CLOB)");
  }

  @Before
  public void empty() throws Exception {
    // Only the application table is cleared; the model row, the view and RDF_VALUE$ are not
    // touched here.
    sql("DELETE FROM UPDT.UPD_TPL");
  }

  private static void sql(String... stmts) throws Exception {
    try (Statement st = conn.createStatement()) {
      for (String s : stmts)
        st.execute(s);
    }
    // Committed after the whole batch, so the setup and each clear are in place before updateModel
    // runs its own statements.
    conn.commit();
  }

  private static void update(String update, String options) throws Exception {
    // Positional arguments name the model, its id, the application schema, table and column, and
    // the model list; options is DEBUG=T when called from logOf and null otherwise.
    SQLEntryPoints.updateModel(update, "UPD", 81, "UPDT", "UPD_TPL", "TRIPLE",
        new String[] {"UPD"}, null, 0, null, null, 0, null, options, "PUBLIC", "PUBLIC", null, 0,
        null, null);
  }

  private static List<String> rows() throws Exception {
    List<String> out = new ArrayList<>();
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT TRIPLE FROM UPDT.UPD_TPL")) {
      while (rs.next())
        out.add(rs.getString(1));
    }
    // Sorted so the result does not depend on scan order; the insert test relies on the resulting
    // order of its two rows.
    Collections.sort(out);
    return out;
  }

  /**
   * Finds an IRI's id in RDF_VALUE$ by its bare name, without angle brackets, and returns the id
   * from the first matching row.
   */
  private static long valueId(String iri) throws Exception {
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery(
             "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_NAME = '" + iri + "'")) {
      rs.next();
      return rs.getLong(1);
    }
  }

  private static final String DATA =
      "INSERT DATA { <http://ex/s> <http://ex/p> \"x\" . "
      + "GRAPH <http://ex/g> { <http://ex/s> <http://ex/p> <http://ex/o> } }";

  @Test
  public void insertDataPutsTriplesAndQuadsIntoTheApplicationTable() throws Exception {
    update(DATA, null);
    List<String> rows = rows();
    assertEquals(2, rows.size());
    assertTrue(rows.get(0), rows.get(0).matches(".*UPD, 0, <http://ex/s>, <http://ex/p>, \"x\".*"));
    assertTrue(rows.get(1), rows.get(1).matches(
        ".*UPD:<http://ex/g>, 0, <http://ex/s>, <http://ex/p>, <http://ex/o>.*"));
  }

  @Test
  public void clearAllAloneTruncatesTheApplicationTable() throws Exception {
    update(DATA, null);
    // When CLEAR ALL is the only operation, it empties the whole application table, so neither of
    // the two rows just inserted remains.
    update("CLEAR ALL", null);
    assertEquals(0, rows().size());
  }

  /** DROP GRAPH deletes in a block that the host runs: the rows of the graph's value id. */
  @Test
  public void dropGraphDeletesTheRowsOfTheGraphId() throws Exception {
    update(DATA, null);
    String log = logOf("DROP GRAPH <http://ex/g>");
    assertTrue(log, log.contains("DELETE FROM \"UPDT\".\"UPD_TPL\" s WHERE s.rowid in ("));
    assertTrue(log, log.contains(") = " + valueId("http://ex/g") + ");"));
  }

  /** Operations the stand-in does not run end in the statement that the host is needed for. */
  @Test
  public void deleteOperationsReachTheirSql() throws Exception {
    update(DATA, null);
    // Each failing operation's RDFException message carries the SQL it reached: res2vid for DELETE
    // DATA, and a G_ID filter on the graph's id for DELETE WHERE.
    assertFailsAt("DELETE DATA { <http://ex/s> <http://ex/p> \"x\" }", "sem_apis.res2vid(?,?,?,?,?)");
    assertFailsAt("DELETE WHERE { GRAPH <http://ex/g> { ?s ?p ?o } }",
                  "WHERE T0.G_ID=" + valueId("http://ex/g"));
    // Neither failed delete removed anything, so both inserted rows remain.
    assertEquals(2, rows().size());
  }

  /** LOAD reads the file through the directory that it makes into the staging tables. */
  @Test
  public void loadReadsTurtleIntoTheStagingTables() throws Exception {
    File ttl = tmp.newFile("data.ttl");
    // A single Turtle statement with an object list, which is expanded into two quads.
    Files.write(ttl.toPath(), Arrays.asList("<http://ex/s> <http://ex/p> \"a\", <http://ex/o> ."));
    String log = logOf("LOAD <" + ttl.toURI() + ">");
    // Without INTO GRAPH, each quad's graph is null, which means the default graph.
    assertTrue(log, log.contains("Adding quad to batch:[null,<http://ex/s>,<http://ex/p>,\"a\"]"));
    assertTrue(log, log.contains("Adding quad to batch:[null,<http://ex/s>,<http://ex/p>,<http://ex/o>]"));
    log = logOf("LOAD <" + ttl.toURI() + "> INTO GRAPH <http://ex/g>");
    assertTrue(log, log.contains("[<http://ex/g>,<http://ex/s>,<http://ex/p>,<http://ex/o>]"));
    // A .xyz file is rejected with this message instead of being loaded.
    assertFailsAt("LOAD <" + tmp.newFile("data.xyz").toURI() + ">", "Unrecognized file type");
  }

  @Test
  public void syntaxErrorIsAParseException() throws Exception {
    try {
      update("INSERT DATA { <http://ex/s> <http://ex/p> }", null);
      fail();
    } catch (ParseException e) {
      // The syntax error escapes updateModel as the parser's own ParseException, with a line and
      // column in its message.
      assertTrue(e.getMessage(), e.getMessage().contains("line 1, column"));
    }
  }

  @Test
  public void autoCommitConnectionIsRefused() throws Exception {
    // a client's connection, which auto-commits
    Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:test", "u", "p");
    try {
      // Constructed directly so that doUpdate runs on connection c instead of the shared
      // connection.
      new UpdateEngine(c, "UPD", 81, "UPDT", "UPD_TPL", "TRIPLE", new String[] {"UPD"}, null, 0,
          null, null, 0, null, null, "UPDT", "UPDT", null, 0, null, null).doUpdate(DATA);
      fail();
    } catch (RDFException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("auto-commit"));
    }
    // The table is still empty after the refusal, so none of DATA was written.
    assertEquals(0, rows().size());
  }

  /**
   * Passes only if the update throws an RDFException whose message contains the given SQL; a
   * ParseException or any other exception propagates and fails the test.
   */
  private static void assertFailsAt(String update, String sql) throws Exception {
    try {
      update(update, null);
      fail(update);
    } catch (RDFException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(sql));
    }
  }

  /** The debug log of an update, which shows each statement as it is sent. */
  private static String logOf(String update) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush is on, so every debug line reaches buf before buf is read.
    System.setOut(new PrintStream(buf, true));
    try {
      update(update, "DEBUG=T");
    } finally {
      // Restored in finally so that a failing update does not leave System.out captured for later
      // tests; in that case the exception propagates and the log is discarded.
      System.setOut(out);
    }
    return buf.toString();
  }
}
