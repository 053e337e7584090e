/*
 * Adapts a HintEngine to the HintGenerator interface: the BGP and hint text set beforehand are
 * kept until generateHint, which clears the shared option map and has the engine refill it;
 * getQueryOptions returns that same map.
 */
package oracle.spatial.rdf.server;

import java.util.EnumMap;
import java.util.Map;

/**
 * Lets the hint engine serve where a HintGenerator is asked for.
 */
public class HintEngineAdapter implements HintGenerator {

  private HintEngine engine;
  private SPARQLBGP bgp;
  private String userHint;
  private Map<Hint.QueryOption, String> queryOptions =
    new EnumMap<Hint.QueryOption, String>(Hint.QueryOption.class);

  /**
   * The context is not kept; only the engine is.
   */
  public HintEngineAdapter(HintEngine engine, SQLGenContext ctx) {
    this.engine = engine;
  }

  public void setSPARQLBGP(SPARQLBGP bgp) { this.bgp = bgp; }

  public void setUserHint(String hint) { this.userHint = hint; }

  public Map<Hint.QueryOption, String> getQueryOptions() { return queryOptions; }

  public String generateHint() {
    // Clearing drops the options of an earlier call, so the map holds only those of the latest
    // hint text.
    queryOptions.clear();
    // Without a BGP the count is 0, so the engine adds no link hints.
    return engine.generate(userHint, bgp == null ? 0 : bgp.getNumTriples(), queryOptions);
  }
}
