package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * The top-down translator, which TranslateEngine takes for the legacy SELECT-pattern form
 * (root child id 3) and for the TOP_DOWN_TRANS=T option.
 * resolveModels sets the triple row sources as SPARQLEngine does and gives the triple source
 * that the legacy SQL reads as the WITH entry BASIC_TRIPLES; a curly-brace query goes on to
 * SPARQLEngine.translateSPARQL. The legacy form <code>(?x &lt;p&gt; ?y) (?y &lt;q&gt; ?z)</code>
 * becomes one alias of BASIC_TRIPLES per triple, constants compared by value id, the occurrences
 * of a variable joined, and the value table joined for the projected variables:
 * <pre>
 * WITH BASIC_TRIPLES AS (&lt;triple source&gt;)
 * SELECT V0.VNAME_PREFIX || V0.VNAME_SUFFIX AS x, T0.START_NODE_ID AS x$RDFVID, ...
 * FROM BASIC_TRIPLES T0
 *   JOIN BASIC_TRIPLES T1 ON (T1.START_NODE_ID=T0.CANON_END_NODE_ID AND T1.P_VALUE_ID=102)
 *   JOIN &lt;value table&gt; V0 ON (V0.VALUE_ID=T0.START_NODE_ID) ...
 * WHERE T0.P_VALUE_ID=101
 * </pre>
 * With a HINT0={...} hint in the options the joins are written as a FROM list whose conditions
 * are all in the WHERE clause, and t0, t1, ... of the hint name the triples' aliases T0, T1, ...
 */
public class GenerateQuery {

  /** Columns of BASIC_TRIPLES for the subject, predicate and object of a triple. */
  private static final String[] LINK_COLS = { "START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID" };
  /** Column suffixes of a variable, in the order of its signature (VariableSet.returnSignature). */
  private static final String[] VAR_COLS = { "", "$RDFVID", "$_PREFIX", "$_SUFFIX", "$RDFVTYP",
                                             "$RDFCLOB", "$RDFLTYP", "$RDFLANG" };

  /** True when the query options hold a HINT0={...} hint; set by buildHint. */
  public boolean hint0present = false;

  /**
   * Read only by buildHint; resolveModels takes its options as the qo number instead.
   */
  private String options;
  /**
   * Keeps insertion order, so the WITH entries come out in the order added; adding a name again
   * replaces its SQL but keeps its first position.
   */
  private Map<String, String> withMap = new LinkedHashMap<String, String>();
  /** The triples of the legacy form, for the hint generator. */
  private RelationalBGP bgp = null;
  /**
   * Stays "" until buildHint runs, so buildSQLQuery then writes no hint.
   */
  private String hint = "";
  private List<String> select = new ArrayList<String>();
  /**
   * Entry 0 is the first triple's alias; buildSQLQuery reads from.get(0), so at least one triple
   * is needed before it is called.
   */
  private List<String> from = new ArrayList<String>();
  /** The conditions of each FROM entry, in the same order; the first ones go to WHERE. */
  private List<List<String>> whereVec = new ArrayList<List<String>>();
  /**
   * Set by adjustWhereVec; once true, buildSQLQuery writes a comma FROM list and no ON clauses.
   */
  private boolean andStyle = false;
  /** The column of the first occurrence of each variable (blank nodes as _:name). */
  private Map<String, String> vidCols = new HashMap<String, String>();

  /**
   * @param endsWithSpace whether the query text ends with a space; the SQL does not depend on it
   * @param options the query options, where buildHint looks for HINT0={...}
   */
  public GenerateQuery(boolean endsWithSpace, String options) {
    this.options = options;
  }

  /** Adds the WITH entry name AS (sql) that buildSQLQuery puts in front of the query. */
  public void addWithMap(String name, String sql) {
    withMap.put(name, sql);
  }

  /**
   * Sets the query options and the triple row sources of the context as the bottom-up branch
   * does (SPARQLEngine.setQueryOptions and setTripleRowSources, same parameters) and returns the
   * triple source over all the models: SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID,
   * END_NODE_ID ...
   */
  public String resolveModels(SQLGenContext ctx, String[] models, String entailment,
                              long modelId, String entailmentState, String defaultVM,
                              long[] defaultGraphIds, long[] namedGraphIds, long[] modelIds,
                              String[] namedModels, int qo) throws RDFException {
    SPARQLEngine.setQueryOptions(ctx, qo);
    // This check must come after setQueryOptions has run on ctx, and before the row sources are
    // set from it.
    if (ctx.disableIMVC)
      ctx.contextFlags &= ~8;
    SPARQLEngine.setTripleRowSources(ctx, models, entailment, modelId, entailmentState, defaultVM,
                                     defaultGraphIds, namedGraphIds, modelIds, namedModels, qo);
    return ctx.basicTriplesWith;
  }

  /**
   * Translates a curly-brace query with SPARQLEngine.translateSPARQL over the row sources that
   * resolveModels set; xv are the projected columns (pIDs). The options were read by
   * resolveModels; flag, specialFlags, cutVarIds and szDefaultNamedGraphs are not read by the
   * bottom-up translation either.
   */
  public String buildSQLfromSPARQL(SQLGenContext ctx, SimpleNode root,
                                   ASTTopLevelQueryNode topLevel, int[] xv, int flag,
                                   int[] specialFlags, List<Integer> cutVarIds,
                                   String[] szDefaultNamedGraphs)
      throws TypeException, FilterException, ParseException, RDFException, SQLException {
    return SPARQLEngine.translateSPARQL(ctx, root, topLevel, xv, null);
  }

  /**
   * Builds the SQL hint from HINT0={...} of the options with the classic HINT0 generator, and
   * sets hint0present. The first build (rebuild false) knows no triples yet; the rebuild after
   * the joins maps t0, t1, ... to the triples' aliases.
   */
  public void buildHint(SQLGenContext ctx, boolean rebuild) {
    // Null when the options hold no HINT0; then no hints are parsed and the hint is "".
    String contents = QueryUtils.extractHint0Contents(options);
    hint0present = (contents != null);
    HintGenerator hg = new HintZeroHintGenerator(ctx, true);
    // With a null BGP the count of triples is 0, so every tN argument is out of range and that
    // hint is dropped, and ALL_LINK_* add nothing; only the rebuild after buildJoin_LINK maps
    // them.
    hg.setSPARQLBGP(rebuild ? bgp : null);
    hg.setUserHint(contents);
    hint = hg.generateHint();
  }

  /**
   * Joins one alias Ti of BASIC_TRIPLES per triple of the legacy form (the TriplesBlock children
   * of root's child 0): a constant is compared by its value id, or gives (1=0) when it has none,
   * and each further occurrence of a variable is joined to its first.
   */
  public void buildJoin_LINK(SQLGenContext ctx, SimpleNode root) {
    // bgp is made anew, but vidCols, from and whereVec are not cleared, so this runs once per
    // instance.
    bgp = new RelationalBGP(0, ctx);
    Node query = root.jjtGetChild(0);
    for (int i = 0; i < query.jjtGetNumChildren(); i++) {
      Node triple = query.jjtGetChild(i);
      // The same linkAlias that the hint generator uses, so t0, t1, ... of a hint name these
      // aliases.
      String alias = Hint.linkAlias(i);
      List<String> conds = new ArrayList<String>();
      ASTTripleAtom[] spo = new ASTTripleAtom[3];
      for (int j = 0; j < 3; j++) {
        spo[j] = (ASTTripleAtom) triple.jjtGetChild(j);
        String col = alias + "." + LINK_COLS[j];
        if (spo[j].type == ASTTripleAtom.ATOM_TYPE_VAR
            || spo[j].type == ASTTripleAtom.ATOM_TYPE_BLANK_NODE) {
          // The "_:" prefix keeps a blank node _:x and a variable ?x from sharing a key and being
          // joined.
          String key = (spo[j].type == ASTTripleAtom.ATOM_TYPE_VAR) ? spo[j].name : "_:" + spo[j].name;
          String first = vidCols.get(key);
          // The first occurrence only records its column; each later one is equated to it, also
          // within one triple: (?x p ?x) gives T0.CANON_END_NODE_ID=T0.START_NODE_ID.
          if (first == null)
            vidCols.put(key, col);
          else
            conds.add(col + "=" + first);
        } else {
          Long id = TriplesBlock.getElementForNode(spo[j], ctx).getCanonicalID();
          // A constant with no value id can match no row, so (1=0) empties the result while
          // keeping the SQL valid.
          conds.add(id == null ? "(1=0)" : col + "=" + id);
        }
      }
      bgp.addTriplesBlock(new SimpleSPARQLTriplesBlock(spo[0], spo[1], spo[2]));
      from.add("BASIC_TRIPLES " + alias);
      // whereVec stays index-aligned with from: entry 0 becomes the WHERE clause, entry i the ON
      // of from entry i.
      whereVec.add(conds);
    }
  }

  /**
   * Projects the eight columns of each variable of the pattern, named as its signature, and joins
   * the value table (V0, V1, ...) for the variables with a projected value column. xv are the
   * projected column positions (variable index * 8 + column, as in the signature); null projects
   * them all. A column not projected is NULL.
   */
  public void buildJoin_VALUE(SQLGenContext ctx, int[] xv) {
    String valueTab = (ctx.localValues != null) ? ctx.localValues
      : QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
    // Null means every column of every variable is projected.
    Set<Integer> cols = null;
    if (xv != null) {
      cols = new HashSet<Integer>();
      for (int pid : xv)
        cols.add(pid);
    }
    // The variable index v is the position in this list; e.g. pID 17 = 2 * 8 + 1 is the $RDFVID
    // column of the third variable.
    List<String> names = ctx.varMap.indexedNames;
    int k = 0;
    for (int v = 0; v < names.size(); v++) {
      String var = names.get(v);
      // Null when the variable has no occurrence in the pattern; then its eight columns are all
      // NULL and it gets no value join.
      String vid = vidCols.get(var);
      // k counts only the variables that are joined, so V0, V1, ... stay dense and can differ from
      // v.
      String va = "V" + k;
      String[] exprs = { va + ".VNAME_PREFIX || " + va + ".VNAME_SUFFIX", vid,
                         va + ".VNAME_PREFIX", va + ".VNAME_SUFFIX",
                         QueryUtils.buildVTYPCaseForVar(va), va + ".LONG_VALUE",
                         va + ".LITERAL_TYPE", va + ".LANGUAGE_TYPE" };
      boolean join = false;
      for (int c = 0; c < VAR_COLS.length; c++) {
        boolean proj = (vid != null) && (cols == null || cols.contains(v * 8 + c));
        // Column 1 is the value id, read from the link column itself; a variable that projects
        // only $RDFVID needs no value table join.
        join |= proj && (c != 1);
        select.add((proj ? exprs[c] : "NULL") + " AS " + var + VAR_COLS[c]);
      }
      if (join) {
        from.add(valueTab + " " + va);
        List<String> conds = new ArrayList<String>();
        conds.add(va + ".VALUE_ID=" + vid);
        // A separate entry keeps whereVec aligned with the entry just added to from.
        whereVec.add(conds);
        k++;
      }
    }
    // Only when there are no variables; SELECT NULL keeps the SQL valid.
    if (select.isEmpty())
      select.add("NULL");
  }

  /** Moves the conditions of all the joins into the WHERE clause ("$AND$" join style). */
  public void adjustWhereVec(SQLGenContext ctx) {
    // Call after both buildJoin methods: conditions added afterwards are not moved, and in the
    // FROM-list style no ON clause is written for them.
    for (int i = 1; i < whereVec.size(); i++) {
      whereVec.get(0).addAll(whereVec.get(i));
      whereVec.get(i).clear();
    }
    andStyle = true;
  }

  /**
   * The SQL of the legacy form.
   * @param withClauses whether the WITH entries of addWithMap go in front of the query
   */
  public String buildSQLQuery(boolean withClauses) {
    StringBuffer sql = new StringBuffer("");
    if (withClauses && !withMap.isEmpty()) {
      String sep = "WITH ";
      for (Map.Entry<String, String> e : withMap.entrySet()) {
        sql.append(sep).append(e.getKey()).append(" AS (").append(e.getValue()).append(")");
        sep = ",\n     ";
      }
      sql.append("\n");
    }
    // The hint from Hint.toSQL ends with a space, so the select list does not run into it.
    sql.append("SELECT ").append(hint).append(String.join(",\n       ", select));
    sql.append("\nFROM ").append(from.get(0));
    for (int i = 1; i < from.size(); i++) {
      if (andStyle)
        sql.append(",\n     ").append(from.get(i));
      else
        sql.append("\n  JOIN ").append(from.get(i)).append(" ON (")
           .append(whereVec.get(i).isEmpty() ? "1=1" : String.join(" AND ", whereVec.get(i))).append(")");
    }
    sql.append("\nWHERE ").append(whereVec.get(0).isEmpty() ? "(1=1)" : String.join("\n  AND ", whereVec.get(0)));
    return sql.toString();
  }
}
