/*
 * Checks that StgTabInsertTTLHandler, driven by TtlParser, writes parsed triples into a pair of
 * staging tables: one whose object column is VARCHAR2(4000) and one whose object column is a CLOB.
 * setUp creates both tables once over a shared connection, and empty clears them before each test.
 * load writes the given lines to a temporary file and parses it, and rows reads a table back as
 * sorted strings for comparison.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LOAD's staging step: TtlParser drives the handler over a file into the two staging tables. */
public class StgTabInsertTTLHandlerTest {
  private static Connection conn;
  /**
   * At 4001 characters this literal is one past the VARCHAR2 width, so it must land in the CLOB
   * table.
   */
  private static final String LONG = String.join("", Collections.nCopies(4001, "a"));
  // under 4000 characters, over 4000 bytes
  private static final String WIDE = String.join("", Collections.nCopies(2001, "\u00e9"));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    // the staging tables as LOAD creates them
    sql("CREATE SCHEMA STG",
        "CREATE TABLE STG.\"RDF_VSTAB$1\" (RDF$STC_GRAPH VARCHAR2(4000), RDF$STC_SUB VARCHAR2(4000),"
        + " RDF$STC_PRED VARCHAR2(4000), RDF$STC_OBJ VARCHAR2(4000))",
        "CREATE TABLE STG.\"RDF_CSTAB$1\" (RDF$STC_GRAPH VARCHAR2(4000), RDF$STC_SUB VARCHAR2(4000),"
        + " RDF$STC_PRED VARCHAR2(4000), RDF$STC_OBJ CLOB)");
  }

  @Before
  public void empty() throws Exception {
    sql("DELETE FROM STG.\"RDF_VSTAB$1\"", "DELETE FROM STG.\"RDF_CSTAB$1\"");
  }

  private static void sql(String... stmts) throws Exception {
    try (Statement st = conn.createStatement()) {
      for (String s : stmts)
        st.execute(s);
    }
    // The commit follows every batch, including the deletes run by empty.
    conn.commit();
  }

  private void load(String destGraph, String... lines) throws Exception {
    File f = tmp.newFile();
    // Files.write encodes the lines as UTF-8, which is what gives WIDE its byte length.
    Files.write(f.toPath(), Arrays.asList(lines));
    try (InputStream in = new FileInputStream(f)) {
      // The arguments are the staging schema, the VARCHAR2 table, the CLOB table, the destination
      // graph (null keeps each triple's own graph), the connection, and a last argument left null.
      TtlParser.getParser().parse(in, new StgTabInsertTTLHandler("STG", "RDF_VSTAB$1",
          "RDF_CSTAB$1", destGraph, conn, null));
    }
  }

  private static List<String> rows(String table) throws Exception {
    List<String> out = new ArrayList<>();
    try (Statement st = conn.createStatement();
         ResultSet rs = st.executeQuery("SELECT RDF$STC_GRAPH, RDF$STC_SUB, RDF$STC_PRED,"
             + " RDF$STC_OBJ FROM STG.\"" + table + "\"")) {
      while (rs.next())
        out.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " "
                + rs.getString(4));
    }
    // Sorting makes the comparison independent of insert order.
    Collections.sort(out);
    return out;
  }

  @Test
  public void turtleFileFillsTheStagingTablesLongLiteralsAsClobs() throws Exception {
    load(null, "@prefix ex: <http://ex/> .",
         "ex:s ex:p \"v\"@en, ex:o ;", "  ex:long \"" + LONG + "\" ;", "  ex:wide \"" + WIDE + "\" .");
    // The short literal and the IRI object go to the VARCHAR2 table, and both oversized literals
    // go to the CLOB table.
    assertEquals(Arrays.asList("null <http://ex/s> <http://ex/p> \"v\"@en",
                               "null <http://ex/s> <http://ex/p> <http://ex/o>"),
                 rows("RDF_VSTAB$1"));
    assertEquals(Arrays.asList("null <http://ex/s> <http://ex/long> \"" + LONG + "\"",
                               "null <http://ex/s> <http://ex/wide> \"" + WIDE + "\""),
                 rows("RDF_CSTAB$1"));
  }

  @Test
  public void trigFileKeepsItsGraphsUnlessADestinationIsGiven() throws Exception {
    String[] trig = {"@prefix ex: <http://ex/> .", "ex:g { ex:s ex:p 1 }", "ex:s ex:p ex:d ."};
    load(null, trig);
    // The TriG graph block keeps its graph IRI, the plain 1 is stored as a typed xsd:integer
    // literal, and the triple outside any block has a NULL graph.
    assertEquals(Arrays.asList(
        "<http://ex/g> <http://ex/s> <http://ex/p> \"1\"^^<http://www.w3.org/2001/XMLSchema#integer>",
        "null <http://ex/s> <http://ex/p> <http://ex/d>"), rows("RDF_VSTAB$1"));
    empty();
    load("<http://ex/dest>", trig);
    // With a destination graph, both triples are stored under it, replacing the file's own graph
    // and the default graph alike.
    assertEquals(Arrays.asList(
        "<http://ex/dest> <http://ex/s> <http://ex/p> \"1\"^^<http://www.w3.org/2001/XMLSchema#integer>",
        "<http://ex/dest> <http://ex/s> <http://ex/p> <http://ex/d>"),
        rows("RDF_VSTAB$1"));
  }
}
