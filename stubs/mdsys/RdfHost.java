/*
 * Stand-in for the host's RDF procedures that the client programs call, in their plainest working
 * form: Java functions that the schema script mdsys.sql declares as H2 aliases. The host's bulk
 * load is not rebuilt: START_BATCH$ and EXCHANGE_MODEL_PART$ accept the call and do nothing, and
 * SDO_RDF_TRIPLE_S puts its triple straight into MDSYS.RDF_VALUE$ and MDSYS.RDF_LINK$.
 */
package mdsys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RdfHost {
  /** SDO_RDF.GET_MODEL_ID(name): the model's id, 0 for an unknown model. */
  public static long getModelId(Connection conn, String model) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT MODEL_ID FROM MDSYS.RDF_MODEL$ WHERE UPPER(MODEL_NAME) = UPPER(?)")) {
      ps.setString(1, model);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getLong(1) : 0;
    }
  }

  /** RDF_APIS.START_BATCH$(model id, model, tablespace[, preserve data mode]). */
  public static void startBatch(long modelId, String model, String ts) {
  }

  public static void startBatch(long modelId, String model, String ts, int mode) {
  }

  /** RDF_APIS.EXCHANGE_MODEL_PART$(model id, tablespace). */
  public static void exchangeModelPart(long modelId, String ts) {
  }

  /** SDO_RDF_TRIPLE_S(model name, s, p, o). */
  public static String sdoRdfTripleS(Connection conn, String model, String s, String p, String o)
    throws SQLException {
    long iModel = modelId(conn, model);
    store(conn, iModel, iModel, s, p, o);
    return text(model, s, p, o);
  }

  /**
   * SDO_RDF_TRIPLE_S(model id, s, p, o, 'BATCH') in a batch load, or
   * SDO_RDF_TRIPLE_S(model name, s, p, o, blank-node model id).
   */
  public static String sdoRdfTripleS(Connection conn, String model, String s, String p, String o,
                                     String last) throws SQLException {
    boolean bBatch = "BATCH".equals(last);
    long iModel = bBatch ? Long.parseLong(model) : modelId(conn, model);
    store(conn, iModel, bBatch ? iModel : Long.parseLong(last), s, p, o);
    return text(model, s, p, o, last);
  }

  /** SDO_RDF_TRIPLE_S(model id, s, p, o, 'BATCH', blank-node model id). */
  public static String sdoRdfTripleS(Connection conn, String model, String s, String p, String o,
                                     String batch, String bnModel) throws SQLException {
    store(conn, Long.parseLong(model), Long.parseLong(bnModel), s, p, o);
    return text(model, s, p, o, batch, bnModel);
  }

  /** The value of a triple: the terms as they were passed. */
  private static String text(String... args) {
    return "SDO_RDF_TRIPLE_S(" + String.join(", ", args) + ")";
  }

  private static long modelId(Connection conn, String model) throws SQLException {
    long iModel = getModelId(conn, model);
    if (iModel == 0)
      throw new SQLException("Model " + model + " does not exist");
    return iModel;
  }

  private static void store(Connection conn, long model, long bnModel, String s, String p,
                            String o) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
           "MERGE INTO MDSYS.RDF_LINK$ KEY (MODEL_ID, P_VALUE_ID, START_NODE_ID, END_NODE_ID) "
           + "VALUES (?, ?, ?, ?)")) {
      ps.setLong(1, model);
      ps.setLong(2, value(conn, bnModel, p));
      ps.setLong(3, value(conn, bnModel, s));
      ps.setLong(4, value(conn, bnModel, o));
      ps.executeUpdate();
    }
  }

  /**
   * The id of an N-Triples term in MDSYS.RDF_VALUE$, added if new. A literal's text is kept as it
   * was written; one longer than 4000 characters goes to LONG_VALUE under a long type. A blank
   * node _:x is kept as _:m<blank-node model id>mx.
   */
  private static long value(Connection conn, long bnModel, String term) throws SQLException {
    String szName = term, szType, szLtype = null, szLang = null;
    if (term.startsWith("<")) {
      szName = term.substring(1, term.length() - 1);
      szType = "UR";
    } else if (term.startsWith("_:")) {
      szName = "_:m" + bnModel + "m" + term.substring(2);
      szType = "BN";
    } else {
      int iEnd = term.lastIndexOf('"');
      szName = term.substring(1, iEnd);
      String szRest = term.substring(iEnd + 1);
      if (szRest.startsWith("@")) {
        szLang = szRest.substring(1);
        szType = "PL@";
      } else if (szRest.startsWith("^^<")) {
        szLtype = szRest.substring(3, szRest.length() - 1);
        szType = "TL";
      } else {
        szType = "PL";
      }
    }
    String szLong = null;
    if (szName.length() > 4000) {
      szLong = szName;
      szName = null;
      szType = szType.substring(0, 2) + "L" + szType.substring(2);
    }
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_TYPE = ? AND "
           + (szLong == null ? "VALUE_NAME = ?"
                             : "VALUE_NAME IS NULL AND CAST(LONG_VALUE AS VARCHAR(1000000)) = ?")
           + " AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE IS NOT DISTINCT FROM ?")) {
      ps.setString(1, szType);
      ps.setString(2, szLong == null ? szName : szLong);
      ps.setString(3, szLtype);
      ps.setString(4, szLang);
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        return rs.getLong(1);
    }
    long iId;
    try (ResultSet rs = conn.createStatement().executeQuery(
           "SELECT COALESCE(MAX(VALUE_ID), 0) + 1 FROM MDSYS.RDF_VALUE$")) {
      rs.next();
      iId = rs.getLong(1);
    }
    try (PreparedStatement ps = conn.prepareStatement(
           "INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, "
           + "LANGUAGE_TYPE, LONG_VALUE) VALUES (?, ?, ?, ?, ?, ?)")) {
      ps.setLong(1, iId);
      ps.setString(2, szName);
      ps.setString(3, szType);
      ps.setString(4, szLtype);
      ps.setString(5, szLang);
      ps.setString(6, szLong);
      ps.executeUpdate();
    }
    return iId;
  }
}
