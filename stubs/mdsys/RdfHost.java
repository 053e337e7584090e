/*
 * Stand-in for the host's RDF procedures that the client programs, the SPARQL translator and the
 * update engine call, in their plainest working form: Java functions that the schema script
 * mdsys.sql declares as H2 aliases. The host's bulk load is not rebuilt: START_BATCH$ and
 * EXCHANGE_MODEL_PART$ accept the call and do nothing, and SDO_RDF_TRIPLE_S puts its triple
 * straight into MDSYS.RDF_VALUE$ and MDSYS.RDF_LINK$. Only the default network exists.
 */
package mdsys;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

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
    store(conn, iModel, iModel, s, p, o, null);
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
    store(conn, iModel, bBatch ? iModel : Long.parseLong(last), s, p, o, null);
    return text(model, s, p, o, last);
  }

  /** SDO_RDF_TRIPLE_S(model id, s, p, o, 'BATCH', blank-node model id). */
  public static String sdoRdfTripleS(Connection conn, String model, String s, String p, String o,
                                     String batch, String bnModel) throws SQLException {
    store(conn, Long.parseLong(model), Long.parseLong(bnModel), s, p, o, null);
    return text(model, s, p, o, batch, bnModel);
  }

  /**
   * SDO_RDF_TRIPLE_S(model[:graph], flag, s, p, o, network owner, network name) of a SPARQL
   * update: the triple goes into the model, in the graph (an IRI in angle brackets) if one is
   * given. The flag is the host's and changes nothing here.
   */
  public static String sdoRdfTripleS(Connection conn, String modelGraph, int flag, String s,
                                     String p, String o, String netOwner, String netName)
    throws SQLException {
    // Any named network fails here, where the host writes the triple into that network.
    if (netName != null)
      throw new SQLException("Network " + netName + " does not exist");
    int iColon = modelGraph.indexOf(':');
    long iModel = modelId(conn, iColon < 0 ? modelGraph : modelGraph.substring(0, iColon));
    store(conn, iModel, iModel, s, p, o, iColon < 0 ? null : modelGraph.substring(iColon + 1));
    return text(modelGraph, Integer.toString(flag), s, p, o, netOwner, netName);
  }

  /**
   * RDF_APIS.LOOKUP_LITERAL(value table, text, datatype, language, OUT value id, OUT exact id):
   * the literal's id in the value table, null if it is not there. H2 reads OUT parameter n from
   * column n of the row returned. Literals are kept as they were written, so both ids are one.
   */
  public static ResultSet lookupLiteral(Connection conn, String valueTab, String text, String type,
                                        String lang, Long id, Long exactId) throws SQLException {
    long iId = columnList(conn) ? 0
      : find(conn, valueTab, text, literalType(type, lang), type, lang);
    Long lId = iId > 0 ? iId : null;
    return row(4, valueTab, text, type, lang, lId, lId);
  }

  /**
   * RDF_APIS_INTERNAL.LOOKUP_CREATE_LITERAL(text, datatype, language, OUT value id, OUT exact id,
   * OUT other): as LOOKUP_LITERAL, adding the literal to MDSYS.RDF_VALUE$ if it is not there. The
   * code does not read the other OUT parameter; it is null here.
   */
  public static ResultSet lookupCreateLiteral(Connection conn, String text, String type,
                                              String lang, Long id, Long exactId, Long other)
    throws SQLException {
    Long lId = columnList(conn) ? null : value(conn, text, literalType(type, lang), type, lang);
    return row(3, text, type, lang, lId, lId, null);
  }

  /** RDF_APIS_INTERNAL.LOOKUP_CREATE_URI(iri, OUT value id): the IRI's id, added if new. */
  public static ResultSet lookupCreateUri(Connection conn, String iri, Long id)
    throws SQLException {
    return row(1, iri, columnList(conn) ? null : value(conn, iri, "UR", null, null));
  }

  /** SYS_CONTEXT('USERENV', 'SESSIONID'): the id of the database session. */
  public static String sysContext(Connection conn, String namespace, String parameter)
    throws SQLException {
    // Only the session id is served here, where the host's SYS_CONTEXT answers many other
    // namespaces and parameters.
    if (!"USERENV".equalsIgnoreCase(namespace) || !"SESSIONID".equalsIgnoreCase(parameter))
      throw new SQLException("SYS_CONTEXT(" + namespace + ", " + parameter + ") is not served");
    try (ResultSet rs = conn.createStatement().executeQuery("SELECT SESSION_ID()")) {
      rs.next();
      return rs.getString(1);
    }
  }

  /** BFILENAME(directory, file): the path of the file in a directory of ALL_DIRECTORIES. */
  public static String bfilename(Connection conn, String dir, String file) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT DIRECTORY_PATH FROM PUBLIC.ALL_DIRECTORIES WHERE DIRECTORY_NAME = ?")) {
      ps.setString(1, dir);
      ResultSet rs = ps.executeQuery();
      // An unknown directory fails here at once, where the host's BFILENAME only builds a locator
      // and fails when the file is opened.
      if (!rs.next())
        throw new SQLException("Directory " + dir + " does not exist");
      return new File(rs.getString(1), file).getPath();
    }
  }

  /**
   * True when H2 calls a function that returns a result only to learn its columns, before the
   * call itself; the function then does nothing.
   */
  private static boolean columnList(Connection conn) throws SQLException {
    return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
  }

  /** The row that a procedure returns: its nIn IN parameters (text), then its OUT ones. */
  private static ResultSet row(int nIn, Object... values) {
    SimpleResultSet rs = new SimpleResultSet();
    for (int i = 0; i < values.length; i++)
      rs.addColumn("C" + (i + 1), i < nIn ? Types.VARCHAR : Types.NUMERIC, 0, 0);
    rs.addRow(values);
    return rs;
  }

  /** The value type of a literal: PL@ with a language, TL with a datatype, else PL. */
  private static String literalType(String type, String lang) {
    return lang != null ? "PL@" : type != null ? "TL" : "PL";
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

  /** Adds the triple to the model, in graph g (an N-Triples IRI) or, if g is null, the default. */
  private static void store(Connection conn, long model, long bnModel, String s, String p,
                            String o, String g) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
           "MERGE INTO MDSYS.RDF_LINK$ USING DUAL ON (MODEL_ID = ?1 AND P_VALUE_ID = ?2 AND "
           + "START_NODE_ID = ?3 AND END_NODE_ID = ?4 AND G_ID IS NOT DISTINCT FROM ?5) "
           + "WHEN NOT MATCHED THEN INSERT (MODEL_ID, P_VALUE_ID, START_NODE_ID, END_NODE_ID, "
           + "G_ID) VALUES (?1, ?2, ?3, ?4, ?5)")) {
      ps.setLong(1, model);
      ps.setLong(2, value(conn, bnModel, p));
      ps.setLong(3, value(conn, bnModel, s));
      ps.setLong(4, value(conn, bnModel, o));
      ps.setObject(5, g == null ? null : value(conn, bnModel, g), Types.NUMERIC);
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
    return value(conn, szName, szType, szLtype, szLang);
  }

  /**
   * The id of a value in MDSYS.RDF_VALUE$, added if new. One longer than 4000 characters goes to
   * LONG_VALUE under a long type.
   */
  private static long value(Connection conn, String szName, String szType, String szLtype,
                            String szLang) throws SQLException {
    long iId = find(conn, "MDSYS.RDF_VALUE$", szName, szType, szLtype, szLang);
    if (iId > 0)
      return iId;
    String szLong = null;
    if (szName != null && szName.length() > 4000) {
      szLong = szName;
      szName = null;
      szType = longType(szType);
    }
    // Not MAX(VALUE_ID), which H2 reads in a serializable transaction without the rows that the
    // same statement has just added; RDF_VALUE$_LAST keeps this read short.
    try (ResultSet rs = conn.createStatement().executeQuery(
           "SELECT VALUE_ID + 1 FROM MDSYS.RDF_VALUE$ ORDER BY VALUE_ID DESC "
           + "FETCH FIRST ROW ONLY")) {
      iId = rs.next() ? rs.getLong(1) : 1;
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

  /** The id of a value in the value table valueTab, 0 if it is not there. */
  private static long find(Connection conn, String valueTab, String szName, String szType,
                           String szLtype, String szLang) throws SQLException {
    boolean bLong = szName != null && szName.length() > 4000;
    try (PreparedStatement ps = conn.prepareStatement(
           "SELECT VALUE_ID FROM " + valueTab + " WHERE VALUE_TYPE = ? AND "
           + (bLong ? "VALUE_NAME IS NULL AND CAST(LONG_VALUE AS VARCHAR(1000000)) = ?"
                    : "VALUE_NAME IS NOT DISTINCT FROM ?")
           + " AND LITERAL_TYPE IS NOT DISTINCT FROM ? AND LANGUAGE_TYPE IS NOT DISTINCT FROM ?")) {
      ps.setString(1, bLong ? longType(szType) : szType);
      ps.setString(2, szName);
      ps.setString(3, szLtype);
      ps.setString(4, szLang);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getLong(1) : 0;
    }
  }

  /** The type of a value over 4000 characters: PL becomes PLL, PL@ PLL@, TL TLL. */
  private static String longType(String szType) {
    return szType.substring(0, 2) + "L" + szType.substring(2);
  }
}
