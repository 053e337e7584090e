/*
 * Checks how hint generators turn a user hint string into an SQL hint comment and a map of query
 * options. Each run gives the generator a proxy pattern that reports a number of triples, sets the
 * hint and generates. Triple patterns named t0, t1 and so on become aliases T0, T1 and so on,
 * which only exist below that count.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class HintGeneratorTest {

  /** A pattern of n triples; the generators ask it for nothing else. */
  private static SPARQLBGP bgp(final int n) {
    // Every method called on the proxy returns the boxed n, whatever it is.
    return (SPARQLBGP) Proxy.newProxyInstance(SPARQLBGP.class.getClassLoader(),
        new Class<?>[] {SPARQLBGP.class}, (p, m, a) -> n);
  }

  private static String run(HintGenerator hg, int triples, String hint) {
    hg.setSPARQLBGP(bgp(triples));
    hg.setUserHint(hint);
    return hg.generateHint();
  }

  private static HintGenerator hintZero() {
    return new HintZeroHintGenerator(new SQLGenContext(), true);
  }

  @Test
  public void hint0MapsTriplePatternsToTheirAliases() {
    assertEquals("/*+ LEADING(T0 T1) USE_NL(T1 T0) INDEX(T1 IDX) */ ",
        run(hintZero(), 2, "LEADING(t0 t1) use_nl(t1 t0) INDEX(t1 IDX)"));
    // a hint that names a pattern the BGP lacks or a variable is left out; one without aliases stays
    assertEquals("/*+ PARALLEL(4) */ ", run(hintZero(), 2, "USE_NL(t0 t2) USE_HASH(?x) PARALLEL(4)"));
    // A null hint gives an empty string, with no empty comment.
    assertEquals("", run(hintZero(), 2, null));
  }

  @Test
  public void optionsAndLinkHints() {
    HintGenerator hg = hintZero();
    String sql = run(hg, 3, "BGP_JOIN( USE_NL BGP_PUSH_DOWN ) ANTI_JOIN( HASH_AJ ) ALL_LINK_HASH"
        + " NO_LINK_INDEX MAX_PP_DEPTH(10) MAX_PP_DEPTH(3)");
    // ALL_LINK_HASH puts all three aliases in one USE_HASH, and NO_LINK_INDEX gives one NO_INDEX
    // for each alias. Of the two MAX_PP_DEPTH values, the options keep 3.
    assertEquals("/*+ USE_HASH(T0 T1 T2) NO_INDEX(T0) NO_INDEX(T1) NO_INDEX(T2) */ ", sql);
    Map<Hint.QueryOption, String> expected = new EnumMap<Hint.QueryOption, String>(Hint.QueryOption.class);
    expected.put(Hint.QueryOption.ALL_LINK_HASH, "");
    expected.put(Hint.QueryOption.NO_LINK_INDEX, "");
    expected.put(Hint.QueryOption.BGP_PUSH_DOWN, "");
    expected.put(Hint.QueryOption.MAX_PP_DEPTH, "3");
    assertEquals(expected, hg.getQueryOptions());
    // a single pattern has no link join; the options of the last run only
    assertEquals("", run(hg, 1, "ALL_LINK_NL DEF_NON_NULL"));
    assertEquals("{ALL_LINK_NL=, DEF_NON_NULL=}", hg.getQueryOptions().toString());
  }

  @Test
  public void hintEngineKeepsOptionsAndLinkHintsOnly() {
    HintGenerator hg = new HintEngineAdapter(HintEngine.getDefaultInstance(), new SQLGenContext());
    // The LEADING hint is dropped. USE_NL(T0 T1) is expected from ALL_LINK_NL.
    assertEquals("/*+ USE_NL(T0 T1) */ ", run(hg, 2, "LEADING(t1 t0) ALL_LINK_NL USE_PP_HASH"));
    assertEquals("{ALL_LINK_NL=, USE_PP_HASH=}", hg.getQueryOptions().toString());
  }
}
