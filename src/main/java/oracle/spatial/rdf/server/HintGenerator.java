package oracle.spatial.rdf.server;

import java.util.Map;

/**
 * Turns the HINT0={...} contents given to a BGP into the SQL hint of that BGP's joins and
 * into the query options that the rest of the translation reads.
 */
public interface HintGenerator {

  /** The BGP whose joins the hint is for. */
  void setSPARQLBGP(SPARQLBGP bgp);

  /** The contents of HINT0={...} (without HINT0={ and }); null means none. */
  void setUserHint(String hint);

  /**
   * Reads the user hint, fills the query options and returns the SQL hint comment that goes
   * after the SELECT of the BGP's joins, or an empty string when there is none.
   */
  String generateHint();

  /** The options found by the last generateHint, with their argument ("" when none). */
  Map<Hint.QueryOption, String> getQueryOptions();
}
