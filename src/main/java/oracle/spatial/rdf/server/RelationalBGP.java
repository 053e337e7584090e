package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Translates a basic graph pattern into SQL over the triple row source that
 * SPARQLEngine.setTripleRowSources puts in the context (the default graph view, or the named
 * graph view inside a GRAPH block). Each triple pattern is one alias T0, T1, ... of the source
 * (a property path is one alias over the SQL of SimplePPSQLTransVisitor); constants are compared
 * by value id; the occurrences of a variable are joined; the value table is joined (V0, V1, ...)
 * for the variables whose values are projected, lexical or used by a filter.
 * Example, for { ?x :p ?y . ?y :q "a" } with ?x projected:
 * <pre>
 * SELECT T0.START_NODE_ID AS X$RDFVID, V0.VNAME_PREFIX || V0.VNAME_SUFFIX AS X, ...,
 *        T0.CANON_END_NODE_ID AS Y$RDFVID, 1 AS BGP$1
 * FROM (&lt;default graph&gt;) T0, (&lt;default graph&gt;) T1, &lt;value table&gt; V0
 * WHERE T0.P_VALUE_ID=101 AND T1.P_VALUE_ID=102 AND T1.CANON_END_NODE_ID=205
 *   AND T1.START_NODE_ID=T0.CANON_END_NODE_ID AND V0.VALUE_ID=T0.START_NODE_ID
 * </pre>
 */
public class RelationalBGP implements SPARQLBGP {

  private static final String TRIPLE_ALIAS = "T";
  private static final String VALUE_ALIAS = "V";
  private static final String START_COL = "START_NODE_ID";
  private static final String PRED_COL = "P_VALUE_ID";
  private static final String GRAPH_COL = "G_ID";
  private static final String CTXT_COL = "CTXT2";

  /**
   * Column suffixes of a variable, in the order of the tree nodes' varProjColumns.
   */
  private static final String[] VAR_COLS = { "$RDFVID", "", "$RDFVTYP", "$_PREFIX", "$_SUFFIX",
                                             "$RDFLTYP", "$RDFLANG", "$RDFCLOB", "$RDFTERM" };

  /**
   * Entry type of SQLGenContext.TFTinfoGlobalList, which nothing fills or reads.
   */
  public static class TFTinfo {
  }

  private SQLGenContext ctx;
  private int bgpId;
  private List<TriplesBlock> triples;
  private List<Filter> filters;
  private String userHint;
  private boolean graphQuery;
  private ASTTripleAtom activeGraph;
  private Set<String> hintVars;
  private Set<String> projectVars;
  private Set<String> lexVars;
  private SPARQLBGP pushedBGP;
  private String pushedPrefix;
  private String valueTab;
  private String linkObjCol;

  // hint generator results
  private String joinHint;
  private Map<Hint.QueryOption, String> queryOptions;

  /**
   * @param bgpId the id of the tree node; the SQL carries it as the column BGP$&lt;id&gt;
   * @param ctx the context
   */
  public RelationalBGP(int bgpId, SQLGenContext ctx) {
    this.ctx = ctx;
    this.bgpId = bgpId;
    this.triples = new ArrayList<TriplesBlock>();
    this.filters = new ArrayList<Filter>();
    this.userHint = null;
    this.graphQuery = false;
    this.activeGraph = null;
    this.hintVars = new HashSet<String>();
    this.projectVars = new HashSet<String>();
    this.lexVars = new HashSet<String>();
    this.pushedBGP = null;
    this.pushedPrefix = null;

    // localValues, when set, replaces the default value table.
    valueTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
    if (ctx.localValues != null)
      valueTab = ctx.localValues;
    // The choice of column applies to the object joins and to the object constants in
    // addTermCondition.
    linkObjCol = "CANON_END_NODE_ID";
    if (ctx.useExactValue)
      linkObjCol = "END_NODE_ID";
  }

  public void addTriplesBlock(SPARQLTriplesBlock t) {
    SimpleNode[] spo = { t.getSubject(), t.getPredicate(), t.getObject() };
    triples.add(new TriplesBlock(spo, ctx, t.getPath()));
    // A null joinHint marks the cached hint as stale, so generateHint runs the generator again.
    joinHint = null;
  }

  public void addUserHint(String hint) {
    if (hint == null || hint.length() == 0)
      return;
    // Hints accumulate, separated by a space; a null or empty hint adds nothing.
    userHint = (userHint == null) ? hint : userHint + " " + hint;
    joinHint = null;
  }

  public void addFilter(Filter filter) {
    // Equal filters are added only once.
    if (!filters.contains(filter))
      filters.add(filter);
  }

  public void pushBGP(SPARQLBGP pushed, String prefix) {
    this.pushedBGP = pushed;
    this.pushedPrefix = prefix;
  }

  /** True when the hint of this pattern asks for its parent's pattern (BGP_PUSH_DOWN). */
  public boolean needsParentBGPPushDown() {
    // queryOptions is set only by generateHint, so it has to run first.
    generateHint();
    return queryOptions.containsKey(Hint.QueryOption.BGP_PUSH_DOWN);
  }

  public void setIsGraphQuery(boolean graphQuery) {
    this.graphQuery = graphQuery;
  }

  public void setActiveGraph(ASTTripleAtom activeGraph) {
    this.activeGraph = activeGraph;
  }

  public void addJoinVarsForHint(Set<String> varSet) {
    // Only variables that are in both varSet and this pattern are kept; repeated calls add to the
    // set.
    hintVars.addAll(QueryUtils.getCommonVars(varSet, getBGPVars()));
  }

  public Set<String> getHintVars() {
    return hintVars;
  }

  public int getNumTriples() {
    return triples.size();
  }

  /**
   * True when an IRI or literal of a triple pattern, or the IRI of the GRAPH, has no value id.
   * The constants inside a property path are left to the path SQL.
   */
  public boolean refsNonExistingTerm() {
    for (TriplesBlock tb : triples) {
      if (!tb.getSubject().exists() || !tb.getObject().exists())
        return true;
      if (tb.getPath() == null && !tb.getPredicate().exists())
        return true;
    }
    // A GRAPH with no triples is not checked.
    if (isGraphBlock() && triples.size() > 0 &&
        !TriplesBlock.getElementForNode(activeGraph, ctx).exists())
      return true;
    return false;
  }

  private boolean isGraphBlock() {
    return graphQuery && activeGraph != null;
  }

  private boolean isGraphVar() {
    return isGraphBlock() && activeGraph.type == ASTTripleAtom.ATOM_TYPE_VAR;
  }

  public Set<String> getBGPVars() {
    Set<String> vars = new LinkedHashSet<String>();
    for (TriplesBlock tb : triples) {
      TriplesBlock.Element[] spo = { tb.getSubject(), tb.getPredicate(), tb.getObject() };
      for (TriplesBlock.Element e : spo)
        if (e.isVariable())
          vars.add(e.getName());
    }
    // A graph variable counts only when there are triples; the empty pattern reads no graph.
    if (isGraphVar() && triples.size() > 0)
      vars.add(activeGraph.name);
    return vars;
  }

  public Set<String> getBGPAndPushedVars() {
    // getBGPVars builds a new set on each call, so adding the pushed variables changes no stored
    // state.
    Set<String> vars = getBGPVars();
    if (pushedBGP != null)
      vars.addAll(pushedBGP.getBGPAndPushedVars());
    return vars;
  }

  /** Every variable of a basic graph pattern is bound in each of its rows. */
  public Set<String> getDefiniteBoundVars() {
    return getBGPVars();
  }

  public Set<String> getDefiniteBoundAndPushedVars() {
    Set<String> vars = getDefiniteBoundVars();
    if (pushedBGP != null)
      vars.addAll(pushedBGP.getDefiniteBoundAndPushedVars());
    return vars;
  }

  /** With ALL_LEX_JOIN every variable needs its lexical value. */
  public Set<String> getRequiredLexVars() {
    // The flag is tested as a bit. When it is unset, a new empty set is returned.
    if ((ctx.lexJoinFlags & SQLGenContext.ALL_LEX_JOIN) > 0)
      return getBGPVars();
    return new HashSet<String>();
  }

  public Set<String> getAllLexVars() {
    return lexVars;
  }

  /** The names of the bind variables (type 9 atoms) that the triple patterns compare with. */
  public Set<String> getBindVars() {
    Set<String> vars = new HashSet<String>();
    for (ASTTripleAtom.BindVar b : getBindVarObjs())
      vars.add(b.bvName);
    return vars;
  }

  private Set<ASTTripleAtom.BindVar> getBindVarObjs() {
    Set<ASTTripleAtom.BindVar> bvs = new LinkedHashSet<ASTTripleAtom.BindVar>();
    for (TriplesBlock tb : triples) {
      TriplesBlock.Element[] spo = { tb.getSubject(), tb.getPredicate(), tb.getObject() };
      for (TriplesBlock.Element e : spo)
        if (e.getType() == ASTTripleAtom.ATOM_TYPE_BIND_VAR)
          bvs.add(e.getBindVar());
    }
    return bvs;
  }

  public Set<String> getProjectVars() {
    return projectVars;
  }

  /**
   * Variables this pattern can give are those it binds, those of a pushed pattern and its bind
   * variables. With NO_PUSH_VALUE it gives none of their values.
   */
  private boolean canGiveValues(String var) {
    if (ctx.noPushVal)
      return false;
    return getBGPAndPushedVars().contains(var) || getBindVars().contains(var);
  }

  public Set<String> addProjectVars(Set<String> projVars) {
    // The return value holds the variables that were not accepted; the accepted ones stay added
    // even when others fail.
    Set<String> rejected = new HashSet<String>();
    for (String var : projVars)
      if (!addProjectVar(var))
        rejected.add(var);
    return rejected;
  }

  public boolean addProjectVar(String projVar) {
    if (!canGiveValues(projVar))
      return false;
    projectVars.add(projVar);
    return true;
  }

  public Set<String> addLexVars(Set<String> vars) {
    Set<String> rejected = new HashSet<String>();
    for (String var : vars) {
      if (canGiveValues(var))
        lexVars.add(var);
      else
        rejected.add(var);
    }
    return rejected;
  }

  /**
   * Runs the hint generator over the user hints once; its SQL hint becomes the hint of the
   * pattern's select and its options configure the property paths.
   */
  private void generateHint() {
    // The result is cached until a triple or a hint is added.
    if (joinHint != null)
      return;
    HintGenerator hg;
    if (ctx.useOldHintGenerator) {
      hg = new HintZeroHintGenerator(ctx, true);
    } else {
      hg = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
    }
    hg.setSPARQLBGP(this);
    hg.setUserHint(userHint);
    joinHint = hg.generateHint();
    queryOptions = hg.getQueryOptions();
  }

  /**
   * The triple row source: the named graph view in a GRAPH block, the default graph view
   * otherwise, or their virtual model forms.
   */
  private String getTripleSource() {
    String src;
    // When vmViewName is set, the virtual model views are used.
    if (ctx.vmViewName != null)
      src = isGraphBlock() ? ctx.vmNamed : ctx.vmDefault;
    else
      src = isGraphBlock() ? ctx.namedGraphs : ctx.defaultGraph;
    return "(" + src + ")";
  }

  public String toSQL() throws RDFException {
    if (triples.isEmpty())
      return buildEmptySQL();

    // The hint has to be generated before the path visitor is built, because the visitor takes
    // queryOptions.
    generateHint();
    String src = getTripleSource();

    List<String> from = new ArrayList<String>();
    List<String> where = new ArrayList<String>();
    // occurrences of each variable, first one first
    Map<String, List<String>> occurrences = new LinkedHashMap<String, List<String>>();
    SimplePPSQLTransVisitor ppVisitor = null;
    String ctxtCol = null;

    for (int i = 0; i < triples.size(); i++) {
      TriplesBlock tb = triples.get(i);
      // Alias Ti matches index i in triples, and toString prints it the same way.
      String alias = TRIPLE_ALIAS + i;

      if (tb.getPath() != null) {
        // One visitor serves every path of the pattern, so all their WITH clauses are gathered and
        // put before the SELECT.
        if (ppVisitor == null)
          ppVisitor = new SimplePPSQLTransVisitor(isGraphBlock() ? activeGraph : null,
                                                  ctx, queryOptions, src);
        // The path SQL has START_NODE_ID, the link object column and G_ID but no P_VALUE_ID, so it
        // gets no predicate condition.
        from.add("(" + tb.getPath().accept(ppVisitor) + ") " + alias);
      } else {
        from.add(src + " " + alias);
        addTermCondition(tb.getPredicate(), alias + "." + PRED_COL, false, where, occurrences);
      }
      addTermCondition(tb.getSubject(), alias + "." + START_COL, false, where, occurrences);
      // Only the object position may be compared by exact id.
      addTermCondition(tb.getObject(), alias + "." + linkObjCol, true, where, occurrences);

      if (isGraphBlock()) {
        // A graph variable is recorded as an occurrence, so it is joined across triples; a
        // constant graph is compared by its id.
        if (isGraphVar()) {
          addOccurrence(occurrences, activeGraph.name, alias + "." + GRAPH_COL);
        } else {
          addTermCondition(TriplesBlock.getElementForNode(activeGraph, ctx),
                           alias + "." + GRAPH_COL, false, where, occurrences);
        }
      }
      // the context of the first triple (a path has none); with spec-based context all
      // triples of the pattern are in the same context
      if (tb.getPath() == null) {
        if (ctxtCol == null)
          ctxtCol = alias + "." + CTXT_COL;
        else if ((ctx.contextFlags & SQLGenContext.SGC_FLAG_CTX_SPEC_SPARQL) > 0)
          where.add(alias + "." + CTXT_COL + "=" + ctxtCol);
      }
    }

    // a variable that occurs more than once gives a join condition
    Map<String, String> vidExprs = new LinkedHashMap<String, String>();
    for (Map.Entry<String, List<String>> e : occurrences.entrySet()) {
      List<String> occ = e.getValue();
      // Each later occurrence is set equal to the first: ?y as the object of T0 and the subject of
      // T1 gives T1.START_NODE_ID=T0.CANON_END_NODE_ID.
      for (int k = 1; k < occ.size(); k++)
        where.add(occ.get(k) + "=" + occ.get(0));
      // The first occurrence stands for the variable in the select list and in the value joins.
      vidExprs.put(e.getKey(), occ.get(0));
    }

    // the pattern of a parent, pushed as a WITH clause
    if (pushedBGP != null) {
      // The pushed pattern's WITH name serves as its alias. A shared variable is joined to it, and
      // a new variable is read from its $RDFVID column.
      from.add(pushedPrefix + " " + pushedPrefix);
      for (String var : pushedBGP.getBGPAndPushedVars()) {
        String pushedVid = pushedPrefix + "." + var + VAR_COLS[0];
        if (vidExprs.containsKey(var))
          where.add(pushedVid + "=" + vidExprs.get(var));
        else
          vidExprs.put(var, pushedVid);
      }
    }

    // bind variables come from their WITH clauses BV<n>
    for (ASTTripleAtom.BindVar b : getBindVarObjs()) {
      // Each distinct bind variable's WITH clause goes in FROM, because addTermCondition compared
      // positions with its id column.
      from.add(b.getAlias() + " " + b.getAlias());
      if (!vidExprs.containsKey(b.bvName))
        vidExprs.put(b.bvName, b.getIdCol());
    }

    // value table joins for the variables whose values are needed
    Set<String> valueVars = new LinkedHashSet<String>();
    for (String var : vidExprs.keySet()) {
      if (projectVars.contains(var) || lexVars.contains(var))
        valueVars.add(var);
    }
    // A filter variable gets a value join even when it is not projected, but only if this pattern
    // gives its id.
    for (Filter f : filters)
      for (String var : f.getVars())
        if (vidExprs.containsKey(var))
          valueVars.add(var);
    Map<String, String> valueAliases = new HashMap<String, String>();
    int k = 0;
    // Aliases are numbered V0, V1, ... with the projected and lexical variables first, then the
    // filter-only ones.
    for (String var : valueVars) {
      String valias = VALUE_ALIAS + k++;
      valueAliases.put(var, valias);
      from.add(valueTab + " " + valias);
      where.add(valias + "." + "VALUE_ID" + "=" + vidExprs.get(var));
    }

    // filters pushed into the pattern; the labels of their textContains calls
    Set<String> ancLabels = new LinkedHashSet<String>();
    if (!filters.isEmpty()) {
      Map<String, String> termCols = new HashMap<String, String>();
      Map<String, String> idCols = new HashMap<String, String>();
      for (Map.Entry<String, String> e : vidExprs.entrySet()) {
        if (valueAliases.containsKey(e.getKey()))
          termCols.put(e.getKey(), valueAliases.get(e.getKey()));
        // Id columns are keyed by the upper-case name, and term columns by the name as it is.
        idCols.put(e.getKey().toUpperCase(), e.getValue());
      }
      // Each filter is ANDed in parentheses; for example R.ANC$1 becomes SCORE_OP(1). The \b keeps
      // a longer alias that ends in R from matching.
      for (Filter f : filters) {
        // textScore(n) reads R.ANC$n one select above; here, beside its CONTAINS, it is SCORE(n)
        where.add("(" + f.toSQL(termCols, idCols, ctx.funcTypeMap, ctx.funcHandMap)
                  .replaceAll("\\bR\\.ANC\\$(\\w+)", TextFilterHandler.SCORE_OP + "($1)") + ")");
        addContainsLabels(f.getFilterTree(), ancLabels);
      }
    }

    // select list
    StringBuffer select = new StringBuffer("");
    for (Map.Entry<String, String> e : vidExprs.entrySet()) {
      String var = e.getKey();
      // A bind variable without a value join is left out of the select list.
      if (!getBGPAndPushedVars().contains(var) && !valueAliases.containsKey(var))
        continue;
      QueryUtils.appendToList(select, QueryUtils.buildAliasExpr(ctx, e.getValue(),
                              var + VAR_COLS[0]), ",\n", "");
      String valias = valueAliases.get(var);
      // A filter-only variable gets its id column but no value columns.
      if (valias != null && (projectVars.contains(var) || lexVars.contains(var))) {
        QueryUtils.appendToList(select, buildValueColumns(var, valias), ",\n", "");
      }
    }
    // If either of the two low bits is set, a context column is added; a pattern made only of
    // paths gives NULL.
    if ((ctx.contextFlags & 3) > 0)
      QueryUtils.appendToList(select, (ctxtCol == null ? "NULL" : ctxtCol) + " AS T0_CTXT2",
                              ",\n", "");
    if (ctx.topDownOpt)
      QueryUtils.appendToList(select, "1 AS BGP$" + bgpId, ",\n", "");
    // the score of each labelled CONTAINS, which textScore(n) reads above as R.ANC$n
    for (String label : ancLabels)
      QueryUtils.appendToList(select, TextFilterHandler.SCORE_OP + "(" + label + ") AS ANC$" + label,
                              ",\n", "");
    // A SELECT needs at least one column.
    if (select.length() == 0)
      select.append("1");

    StringBuffer sql = new StringBuffer("");
    if (ppVisitor != null) {
      String with = ppVisitor.getWITHClauses();
      if (with.length() > 0)
        sql.append(with).append("\n");
    }
    sql.append("SELECT ").append(joinHint).append(select).append("\n");
    sql.append("FROM ").append(String.join(",\n     ", from));
    // (1=1) keeps the WHERE clause valid when no condition was added.
    sql.append("\nWHERE ").append(where.isEmpty() ? "(1=1)" : String.join("\n  AND ", where));
    return sql.toString();
  }

  /**
   * A pattern with no triples matches once, with no variables.
   */
  private String buildEmptySQL() {
    StringBuffer select = new StringBuffer("");
    if ((ctx.contextFlags & 3) > 0)
      QueryUtils.appendToList(select, "NULL AS T0_CTXT2", ",\n", "");
    if (ctx.topDownOpt)
      QueryUtils.appendToList(select, "1 AS BGP$" + bgpId, ",\n", "");
    if (select.length() == 0)
      select.append("1");
    // This gives one row, with only the marker columns.
    return "SELECT " + select + " FROM SYS.DUAL";
  }

  /** Adds the label (the third argument) of each textContains call under n. */
  private static void addContainsLabels(SimpleNode n, Set<String> labels) {
    // Child 0 names the function, so the third argument is child 3. The whole tree is searched,
    // nested calls included.
    if ((n.id == 58 || n.id == 90) && n.jjtGetNumChildren() == 4
        && ((ASTTripleAtom) n.jjtGetChild(0)).name.equals(TextFilterHandler.ORATXT_CONTAINS))
      labels.add(((ASTTripleAtom) n.jjtGetChild(3)).name);
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      addContainsLabels((SimpleNode) n.jjtGetChild(i), labels);
  }

  private static void addOccurrence(Map<String, List<String>> occurrences, String var,
                                    String col) {
    List<String> occ = occurrences.get(var);
    if (occ == null) {
      occ = new ArrayList<String>();
      occurrences.put(var, occ);
    }
    occ.add(col);
  }

  /**
   * Adds the condition of one position of a triple pattern: a variable is recorded for its joins,
   * a constant is compared by value id (the exact id for an object with exact values), a
   * SYS_CONTEXT atom by its expression and a bind variable by the id of its WITH clause.
   */
  private void addTermCondition(TriplesBlock.Element e, String col, boolean isObject,
                                List<String> where, Map<String, List<String>> occurrences) {
    switch (e.getType()) {
      case ASTTripleAtom.ATOM_TYPE_VAR:
        addOccurrence(occurrences, e.getName(), col);
        break;
      case ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION:
        where.add(col + "=" + e.getName());
        break;
      case ASTTripleAtom.ATOM_TYPE_BIND_VAR:
        where.add(col + "=" + e.getBindVar().getIdCol());
        break;
      case ASTTripleAtom.ATOM_TYPE_PROPERTY_PATH:
      // Paths and blank nodes add no condition and no join here.
      case ASTTripleAtom.ATOM_TYPE_BLANK_NODE:
        break;
      default:
        Long id = e.getCanonicalID();
        // The exact id is used only for an object, and only when one exists; otherwise the
        // canonical id is used.
        if (isObject && ctx.useExactValue && e.getExactID() != null)
          id = e.getExactID();
        // A constant with no id adds (1=0), so the pattern gives no rows instead of failing.
        if (id != null)
          where.add(col + "=" + id.toString());
        else
          where.add("(1=0)");
    }
  }

  /**
   * The columns 1 to 7 of varProjColumns from the value table alias, and $RDFTERM for a lexical
   * variable.
   */
  private String buildValueColumns(String var, String valias) {
    String name = valias + "." + "VNAME_PREFIX" + " || " + valias + "." + "VNAME_SUFFIX";
    String vtype = QueryUtils.buildVTYPCaseForVar(valias);
    String[] exprs = { null, name, vtype,
                       valias + "." + "VNAME_PREFIX",
                       valias + "." + "VNAME_SUFFIX",
                       valias + "." + "LITERAL_TYPE",
                       valias + "." + "LANGUAGE_TYPE",
                       valias + "." + "LONG_VALUE",
                       null };
    // Columns 1 to 7 are always built, and $RDFTERM (8) only for a lexical variable. Column 0, the
    // id, comes from toSQL.
    int last = 7;
    if (lexVars.contains(var)) {
      exprs[8] = QueryUtils.buildInLineRDFT(name, valias + "." + "VALUE_TYPE", exprs[6], exprs[5],
                                            false, false);
      last = 8;
    }
    StringBuffer sb = new StringBuffer("");
    for (int i = 1; i <= last; i++)
      QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, exprs[i], var + VAR_COLS[i]),
                              ", ", "");
    return sb.toString();
  }

  /**
   * Hint for joining the value table aliases to the row source alias: the source leads, the value
   * tables stay on the probe side, and the non-local value join options apply.
   */
  public String getValueJoinHint(Collection<String> valueAliases, String alias) {
    if (valueAliases == null || valueAliases.isEmpty())
      return "";
    StringBuffer hint = new StringBuffer("");
    StringBuffer list = new StringBuffer("");
    for (String v : valueAliases)
      list.append(" ").append(v);
    // LEADING puts the source first, for example LEADING(T0 V0 V1).
    if (!ctx.disableValueNoSwap) {
      hint.append("LEADING(").append(alias).append(list).append(")");
      for (String v : valueAliases)
        hint.append(" NO_SWAP_JOIN_INPUTS(").append(v).append(")");
    }
    // trim drops the list's leading space, so " V0 V1" becomes "V0 V1".
    if (ctx.allNLValueHash)
      hint.append(" USE_HASH(").append(list.toString().trim()).append(")");
    else if (ctx.allNLValueNL)
      hint.append(" USE_NL(").append(list.toString().trim()).append(")");
    if (ctx.allNLValueNoIndex)
      for (String v : valueAliases)
        hint.append(" NO_INDEX(").append(v).append(")");
    if (ctx.allValueNoMerge)
      hint.append(" NO_MERGE(").append(alias).append(")");
    if (hint.length() == 0)
      return "";
    return "/*+ " + hint.toString().trim() + " */";
  }

  /**
   * The distinct graphs of the named graph source, with all the columns of the graph variable,
   * for the GRAPH ?g aggregates that must give a row for a graph without matches.
   * @param pushed whether the variable's id is joined from outside; the query is the same
   */
  public String distinctGraphsQuery(String graphVar, boolean pushed) {
    String graphs;
    if (ctx.optDistinctGQuery != null)
      graphs = ctx.optDistinctGQuery;
    else
      graphs = "SELECT DISTINCT " + GRAPH_COL + " FROM (" +
               (ctx.vmViewName != null ? ctx.vmNamed : ctx.namedGraphs) + ")";
    String valias = VALUE_ALIAS + "0";
    // graphVar is made lexical only for this call, so that $RDFTERM is built, and is then restored
    // so toSQL is unaffected.
    boolean wasLex = lexVars.contains(graphVar);
    lexVars.add(graphVar);
    String cols = buildValueColumns(graphVar, valias);
    if (!wasLex)
      lexVars.remove(graphVar);
    // (+) outer-joins the value table, so a graph with no value row still gives a row, with null
    // value columns.
    return "SELECT G." + GRAPH_COL + " AS " + graphVar + VAR_COLS[0] + ", " + cols +
           "\nFROM (" + graphs + ") G, " + valueTab + " " + valias +
           "\nWHERE " + valias + ".VALUE_ID(+)=G." + GRAPH_COL;
  }

  public void genOuterSelectComponents(Set<String> vcols, Set<String> lvars,
                                       Map<String, List<String>> colExprs,
                                       String[] fromRet, String[] whereRet,
                                       Map<String, String> colAliases) {
    // The IM_VM form also passes ctx.
    if ((ctx.contextFlags & SQLGenContext.SGC_FLAG_IM_VM) > 0)
      QueryUtils.genOuterSelectComponents(vcols, lvars, colExprs, fromRet, whereRet,
                                          colAliases, valueTab, ctx);
    else
      QueryUtils.genOuterSelectComponents(vcols, lvars, colExprs, fromRet, whereRet,
                                          colAliases, valueTab);
  }

  public String buildSubQForCLOB(String lexVar, String lexSignature, String confMaskParam) {
    return QueryUtils.buildSubQForCLOB(lexVar, lexSignature, confMaskParam, valueTab);
  }

  public String toString(String indent) {
    StringBuffer sb = new StringBuffer("");
    sb.append(indent).append(getClass().getName()).append(": BGP$").append(bgpId);
    if (isGraphBlock())
      sb.append(" GRAPH [").append(activeGraph.name).append("]");
    sb.append("\n");
    for (int i = 0; i < triples.size(); i++) {
      sb.append(indent).append("  ").append(TRIPLE_ALIAS).append(i).append(": ")
        .append(triples.get(i).toString()).append("\n");
      // For a path, the path tree is printed under the triple.
      if (triples.get(i).getPath() != null)
        sb.append(triples.get(i).getPath().toString(indent + "    "));
    }
    sb.append(indent).append("  Projections: ").append(projectVars).append("\n");
    sb.append(indent).append("  Lex Vars: ").append(lexVars).append("\n");
    if (userHint != null)
      sb.append(indent).append("  Hint: ").append(userHint).append("\n");
    for (Filter f : filters)
      sb.append(f.toString(indent + "  ")).append("\n");
    return sb.toString();
  }
}
