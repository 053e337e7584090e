package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleDriver;

/**
 * Does the database's part of a query: checks the models on the default
 * connection, finds the value ids of the query's FROM and FROM NAMED graphs,
 * has SQLEntryPoints translate the SPARQL query over them and prints the SQL
 * and the signature.
 *
 * Usage: TranslateExample &lt;model&gt;[,&lt;model&gt;...] '&lt;query&gt;'
 */
public class TranslateExample {

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.out.println("Usage: TranslateExample <model>[,<model>...] '<query>'");
      return;
    }
    String[] models = args[0].split(",");
    DriverManager.registerDriver(new OracleDriver());
    // The kprb URL gives the server-side connection of the current session, so no user or password
    // is passed.
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    PreparedStatement ps = conn.prepareStatement(
        "SELECT SDO_RDF.GET_MODEL_ID(?) id FROM DUAL");
    for (String model : models) {
      ps.setString(1, model);
      ResultSet rs = ps.executeQuery();
      // No row and an id of 0 both mean that the model does not exist.
      if (!rs.next() || rs.getLong(1) == 0)
        throw new RDFException("Model " + model + " does not exist");
      rs.close();
    }
    ps.close();

    List<String> defaultGraphs = new ArrayList<String>();
    List<String> namedGraphs = new ArrayList<String>();
    // Fills the two lists from the query's FROM and FROM NAMED clauses; graphIds expects each
    // entry in the form <iri>.
    SQLEntryPoints.getSources(args[1], " ", null, defaultGraphs, namedGraphs);

    // One-element arrays used as out-parameters: translateQueryPattern fills signature[0] and
    // specialFlags[0].
    String[][] signature = new String[1][];
    int[] specialFlags = new int[1];
    String sql = SQLEntryPoints.translateQueryPattern(
        TranslateEngine.FLAG_PROJECTALL, " ", null, args[1], models, null,
        0, null, graphIds(conn, defaultGraphs), graphIds(conn, namedGraphs),
        null, null, null, null, signature,
        specialFlags, null, null, 0, null, null);
    System.out.println(sql);
    System.out.println("Signature: " + Arrays.toString(signature[0]));
  }

  /**
   * The value ids of graphs given as &lt;iri&gt;, 0 for one that is not in the
   * value table; null for no graphs.
   */
  private static long[] graphIds(Connection conn, List<String> graphs)
      throws SQLException {
    // Null rather than an empty array stands for "no graphs of this kind".
    if (graphs.isEmpty())
      return null;
    URIset set = new URIset();
    String[] iris = new String[graphs.size()];
    for (int i = 0; i < iris.length; i++) {
      iris[i] = graphs.get(i).substring(1, graphs.get(i).length() - 1);
      set.put(iris[i]);
    }
    set.resolve(conn);
    return set.getIds(iris);
  }
}
