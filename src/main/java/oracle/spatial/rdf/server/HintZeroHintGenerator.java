package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The classic HINT0 generator. In the hint text, t0, t1, ... name the triple patterns of the
 * BGP in their order; they become the BGP's link table aliases T0, T1, ...
 * Keywords of Hint.QueryOption become query options (MAX_PP_DEPTH(10) gives "10"),
 * ALL_LINK_HASH, ALL_LINK_NL and NO_LINK_INDEX become hints on all link aliases,
 * BGP_JOIN( ... ) and ANTI_JOIN( ... ) are read for their options, and any other hint,
 * such as LEADING(t0 t1) or USE_NL(t0 t1), goes to the SQL with its aliases mapped.
 */
public class HintZeroHintGenerator implements HintGenerator {

  private boolean passThrough;
  private SPARQLBGP bgp;
  private String userHint;
  private Map<Hint.QueryOption, String> queryOptions =
    new EnumMap<Hint.QueryOption, String>(Hint.QueryOption.class);

  /**
   * @param ctx the context; the hint text already carries the options that it was built from
   * @param passThrough whether hints that are not the translator's own keywords go to the SQL
   */
  public HintZeroHintGenerator(SQLGenContext ctx, boolean passThrough) {
    this.passThrough = passThrough;
  }

  public void setSPARQLBGP(SPARQLBGP bgp) { this.bgp = bgp; }

  public void setUserHint(String hint) { this.userHint = hint; }

  public Map<Hint.QueryOption, String> getQueryOptions() { return queryOptions; }

  public String generateHint() {
    // Cleared so that options from an earlier call do not carry over.
    queryOptions.clear();
    int numTriples = (bgp == null) ? 0 : bgp.getNumTriples();
    List<String> sql = new ArrayList<String>();
    for (Hint h : Hint.parse(userHint)) {
      // readOptions runs first, so the options are recorded whatever passThrough is; without
      // passThrough every other hint is dropped.
      if (!h.readOptions(queryOptions) && passThrough) {
        String mapped = mapAliases(h, numTriples);
        // A hint that cannot be mapped is dropped alone; the others are still written.
        if (mapped != null) sql.add(mapped);
      }
    }
    // Link hints follow the user's hints in the comment.
    Hint.addLinkHints(queryOptions, numTriples, sql);
    return Hint.toSQL(sql);
  }

  /**
   * Writes a hint with each tN argument replaced by its alias; null when it names a triple
   * pattern that the BGP does not have, or a ?variable, whose alias is not known here, or when
   * an argument would end the hint's comment.
   */
  private static String mapAliases(Hint h, int numTriples) {
    // A hint without arguments is written bare, with no parentheses.
    if (h.args.isEmpty()) return h.name;
    StringBuilder sb = new StringBuilder(h.name).append('(');
    for (int i = 0; i < h.args.size(); i++) {
      String a = h.args.get(i);
      if (a.startsWith("?")) return null;
      if (a.contains("*/")) return null;
      // E.g. LEADING(t0 t1) with two triples gives LEADING(T0 T1); t2 there drops the hint.
      if (a.matches("[tT][0-9]+")) {
        int n = Integer.parseInt(a.substring(1));
        if (n >= numTriples) return null;
        a = Hint.linkAlias(n);
      }
      sb.append(i > 0 ? " " : "").append(a);
    }
    return sb.append(')').toString();
  }
}
