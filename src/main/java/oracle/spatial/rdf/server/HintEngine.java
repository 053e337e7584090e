package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The hint engine that USE_OLD_HINTS=F selects instead of the HINT0 generator. In its plain
 * form it reads the query options of the hint text and asks only for the link joins that
 * those options name; the join order and methods of the rest are left to the database.
 */
public class HintEngine {

  /**
   * The engine keeps no state; generate writes only into the map passed by the caller, so one
   * instance serves all.
   */
  private static final HintEngine DEFAULT = new HintEngine();

  public static HintEngine getDefaultInstance() { return DEFAULT; }

  /**
   * Fills options from the hint text and returns the SQL hint for a BGP of numTriples
   * triple patterns.
   */
  String generate(String userHint, int numTriples, Map<Hint.QueryOption, String> options) {
    List<String> sql = new ArrayList<String>();
    // The result of readOptions is ignored, so hints that are no option are dropped rather than
    // passed to the SQL.
    for (Hint h : Hint.parse(userHint))
      h.readOptions(options);
    // Entries already in options when the call starts also count here.
    Hint.addLinkHints(options, numTriples, sql);
    return Hint.toSQL(sql);
  }
}
