package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One hint of a HINT0={...} text: a keyword with its optional arguments, as in
 * ALL_LINK_HASH, MAX_PP_DEPTH(10), LEADING(t0 t1) or BGP_JOIN( USE_NL NO_MERGE ).
 * The nested enums hold the keywords that the translator itself reads.
 */
public class Hint {

  /** Keywords that set an option of the translation instead of naming a SQL hint. */
  public enum QueryOption {
    /**
     * forName compares the constant names, so each must be spelt as the keyword is written.
     */
    ALL_LINK_HASH, ALL_LINK_NL, NO_LINK_INDEX,
    ALL_NONLOCAL_VALUE_HASH, ALL_NONLOCAL_VALUE_NL, ALL_NONLOCAL_VALUE_NO_MERGE,
    ALL_LOCAL_VALUE_HASH, ALL_LOCAL_VALUE_NL, NO_VALUE_INDEX, NO_NL_VALUE_INDEX,
    BGP_PUSH_DOWN, MAX_PP_DEPTH, USE_PP_HASH, USE_PP_NL, DISABLE_PP_SJ,
    DISABLE_PP_SJ_DIST, USE_PP_RW, RW_PP_DISTINCT, USE_PP_BFS, USE_PP_DFS,
    DEF_NON_NULL;

    /** The keyword as written in the options and in HINT0={...}. */
    public String getName() { return name(); }

    /**
     * Case-insensitive; null for a word that is no query option.
     */
    static QueryOption forName(String name) {
      for (QueryOption o : values())
        if (o.name().equalsIgnoreCase(name)) return o;
      return null;
    }
  }

  /** How a BGP joins its neighbours: the contents of BGP_JOIN( ... ). */
  public enum JoinHint {
    USE_NL, USE_HASH, SWAP_JOIN_INPUTS, NO_MERGE;

    public String getName() { return name(); }
  }

  /** How a MINUS or NOT EXISTS is joined: the contents of ANTI_JOIN( ... ). */
  public enum AntiJoinHint {
    UNNEST, NO_UNNEST, HASH_AJ, NL_AJ, MERGE_AJ;

    public String getName() { return name(); }
  }

  /**
   * An identifier, optionally followed by an argument list without nested parentheses. In
   * BGP_JOIN(FOO(x)) the list cannot match, so BGP_JOIN comes out with no arguments and FOO(x) as
   * a hint of its own; text between items, such as commas, is skipped.
   */
  private static final Pattern ITEM =
    Pattern.compile("([A-Za-z_][A-Za-z0-9_$#]*)\\s*(\\(([^()]*)\\))?");

  final String name;
  final List<String> args;

  Hint(String name, List<String> args) {
    this.name = name;
    this.args = args;
  }

  /** Splits the contents of HINT0={...} into hints; a null text has none. */
  static List<Hint> parse(String text) {
    List<Hint> hints = new ArrayList<Hint>();
    if (text == null) return hints;
    Matcher m = ITEM.matcher(text);
    while (m.find()) {
      List<String> args = Collections.<String>emptyList();
      // A list holding only whitespace gives no arguments; arguments split on whitespace or
      // commas, so "USE_NL, NO_MERGE" gives two.
      if (m.group(3) != null && m.group(3).trim().length() > 0)
        args = Arrays.asList(m.group(3).trim().split("[\\s,]+"));
      // Only the name is upper-cased; arguments keep their case, which is why tN is matched as
      // [tT].
      hints.add(new Hint(m.group(1).toUpperCase(), args));
    }
    return hints;
  }

  /**
   * Puts a query option keyword into options with its argument ("" when none), and the
   * options inside BGP_JOIN( ... ) and ANTI_JOIN( ... ); false when the hint is none of these.
   */
  boolean readOptions(Map<QueryOption, String> options) {
    QueryOption opt = QueryOption.forName(name);
    if (opt != null) {
      // Only the first argument is kept, and a repeated keyword overwrites the earlier value.
      options.put(opt, args.isEmpty() ? "" : args.get(0));
      return true;
    }
    // BGP_JOIN and ANTI_JOIN return true even when none of their arguments is an option, so they
    // never reach the SQL.
    if (!name.equals("BGP_JOIN") && !name.equals("ANTI_JOIN")) return false;
    for (String a : args) {
      opt = QueryOption.forName(a);
      if (opt != null) options.put(opt, "");
    }
    return true;
  }

  /** The SQL alias of the i-th triple pattern of a BGP. */
  static String linkAlias(int i) { return "T" + i; }

  /** Adds the hints that ALL_LINK_HASH, ALL_LINK_NL and NO_LINK_INDEX ask for on all link aliases. */
  static void addLinkHints(Map<QueryOption, String> options, int numTriples, List<String> sql) {
    String join = null;
    // ALL_LINK_HASH wins when both are given.
    if (options.containsKey(QueryOption.ALL_LINK_HASH)) join = JoinHint.USE_HASH.getName();
    else if (options.containsKey(QueryOption.ALL_LINK_NL)) join = JoinHint.USE_NL.getName();
    // A join hint over a single alias is not written; NO_INDEX is added even for one triple. For 3
    // triples with ALL_LINK_HASH: USE_HASH(T0 T1 T2).
    if (join != null && numTriples > 1) {
      StringBuilder sb = new StringBuilder(join).append('(');
      for (int i = 0; i < numTriples; i++)
        sb.append(i > 0 ? " " : "").append(linkAlias(i));
      sql.add(sb.append(')').toString());
    }
    if (options.containsKey(QueryOption.NO_LINK_INDEX))
      for (int i = 0; i < numTriples; i++)
        sql.add("NO_INDEX(" + linkAlias(i) + ")");
  }

  /** The SQL hint comment for the given hints, or "" when there are none. */
  static String toSQL(List<String> sql) {
    if (sql.isEmpty()) return "";
    StringBuilder sb = new StringBuilder("/*+");
    for (String s : sql) sb.append(' ').append(s);
    return sb.append(" */ ").toString();
  }
}
