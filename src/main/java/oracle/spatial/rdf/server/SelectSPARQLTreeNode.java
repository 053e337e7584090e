/*
 * Turns one SPARQL SELECT node of the syntax tree into SQL by wrapping the SQL of its single child
 * in successive subqueries, each aliased R. The cached var-set getters (cumulative, push
 * candidate, definitely bound, required lexical, bind) tell parents and the wrappers which vars
 * are visible and which columns can be joined back. setProjections must run before toSQL, because
 * it fills the clause flags, definedVars, the projection vectors and topProjVars, and pushedVars,
 * and then prepares the child. toSQL then applies the wrappers in a fixed order: grouping or
 * select expressions, ordering with row numbering, distinct, re-sort, per-graph limit, graph
 * unmasking, and finally the outer select with hints and LIMIT/OFFSET. Most wrappers add to
 * pushedVars or rewrite definedVars, so each later layer sees the columns produced by the layers
 * before it.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;

public class SelectSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode{
  
  /**
   * Projection vectors use the same positions as finalCols, with position 8 for the term column. A
   * 1 keeps the real column and a 0 makes buildTopSelectForVar emit a typed null. ID_ONLY_VEC
   * keeps only position 1, the id column.
   */
  private static final int[] ID_ONLY_VEC = new int[]{0,1,0,0,0,0,0,0,0};  
  /**
   * Same layout, with only the CLOB position (5) turned off.
   */
  private static final int[] ALL_BUT_CLOB_VEC = new int[]{1,1,1,1,1,0,1,1,1};
  /**
   * Every column kept. Nested selects and PG queries use this vector so that outer layers can
   * group, join or serialize any component.
   */
  private static final int[] ALL_COLUMN_VEC = new int[]{1,1,1,1,1,1,1,1,1};
  private SparqlSelectDescriptor selDesc;
  private SparqlSourceDescriptor sourceDesc;
  private SparqlSolnModDesc solnMod;
  
  /**
   * Position of the id column in finalCols and in the projection vectors.
   */
  private static final int ID_COL_IDX = 1;
  /**
   * Position of the prefix column. A slim top node projects the range from ID_COL_IDX up to, but
   * not including, this index, so only the id column is emitted.
   */
  private static final int PREFIX_COL_IDX = 2;
  /**
   * Position of the CLOB column. buildTopSelectForVar handles it apart from the other columns,
   * because it is only filled when projected and wrapped by special rules.
   */
  private static final int CLOB_COL_IDX = 5;
  
  //component functions in order of the final projection columns
  private static final String[] COMPONENT_FUNCS = new String[]{"MDSYS.SDO_RDF.VNAME",
                                                               "",
                                                               "MDSYS.SDO_RDF.VNPFX",
                                                               "MDSYS.SDO_RDF.VNSFX",
                                                               "MDSYS.SDO_RDF.VTYPE",
                                                               "",
                                                               "MDSYS.SDO_RDF.LTYPE",
                                                               "MDSYS.SDO_RDF.LATAG"};
  
  //component functions in order of the var projection columns
  private static final String[] COMPONENT_FUNCS_VPROJ = new String[]{"",
                                                                     "MDSYS.SDO_RDF.VNAME",
                                                                     "MDSYS.SDO_RDF.VTYPE",
                                                                     "MDSYS.SDO_RDF.VNPFX",
                                                                     "MDSYS.SDO_RDF.VNSFX",
                                                                     "MDSYS.SDO_RDF.LTYPE",
                                                                     "MDSYS.SDO_RDF.LATAG",
                                                                     ""};
  
  //clause flags
  private boolean orderByExists = false;
  /**
   * This flag and the ones that follow are filled only by setQueryFlags, called from
   * setProjections. toSQL reads them to decide which wrappers to apply.
   */
  private boolean distinctExists = false;
  private boolean limitExists = false;
  private boolean offsetExists = false;
  /**
   * Comes from the constructor's projectVarsOnly. It narrows the projection vectors to two entries
   * and makes a top select project only id columns.
   */
  private boolean rdfTermsOnly = false;
  /**
   * When set, the projection vectors get a ninth entry for the term column.
   */
  private boolean plusRDFTerms = false;
  /**
   * Set by toSQL once the ordering wrapper has produced a numbered SEM$ROWNUM column. Distinct,
   * graph unmasking and the final select then read that column instead of a fresh ROWNUM.
   */
  private boolean rowNumProjected = false;
  private boolean groupByExists = false;
  private boolean havingExist = false;
  private boolean aggregateExist = false;
   
  //vars pushed down into the child node of this node
  private Set<String> pushedVars;
  
  //vars defined by this node
  private Set<String> definedVars;
  
  //var projection vectors
  private Set<String> topProjVars;
  /**
   * One row per select-list entry, sized by buildVarProjVectors. In a top select that is not a PG
   * query, buildFinalSelect picks row i for the i-th select var.
   */
  private int[][] varProjVectors;
  
  
  /**
   * Both descriptors have their expressions initialized against the generation context here. All
   * clause flags start false and stay false until setProjections runs.
   */
  public SelectSPARQLTreeNode(int type, 
                              SQLGenContext sqlGenCtx, 
                              int varCntr,
                              SparqlSelectDescriptor selDesc, 
                              SparqlSourceDescriptor sourceDesc, 
                              SparqlSolnModDesc solnMod,
                              boolean projectVarsOnly,
                              boolean plusRDFTerms) {
    super(type, sqlGenCtx, varCntr);
    this.selDesc = selDesc;
    this.sourceDesc = sourceDesc;
    this.solnMod = solnMod;
    this.selDesc.initExpressions(sqlGenCtx);
    this.solnMod.initExpressions(sqlGenCtx);
    // The solution modifier keeps the context as well, so later SQL generation from ORDER BY,
    // GROUP BY and HAVING can use it.
    this.solnMod.setSQLGenCtx(sqlGenCtx);
    this.rdfTermsOnly = projectVarsOnly;
    this.plusRDFTerms = plusRDFTerms;
    
    //query clause flags
    orderByExists = false;
    distinctExists = false;
    limitExists = false;
    offsetExists = false;
    rowNumProjected = false;
    groupByExists = false;
    havingExist = false;
    aggregateExist = false;
    
    //initialize collections
    definedVars = new HashSet<String>();
    pushedVars = new HashSet<String>();
    
    // Reset so that getDefiniteBoundVars computes its set on the first call.
    myDefBoundVars = null;
   }

  /**
   * A select node never reports itself empty, even without a child; toSQL then reads from a
   * one-row dummy source.
   */
  public boolean isEmpty(){
    return false;
  }
 
  /**
   * Only the children are asked; this node's own BGP does not count for the answer.
   */
  public boolean containsEmptyBGP(){
    for(int i=0;i<getNumChildren();i++){
      if(getChild(i).containsEmptyBGP()){
        return true;
      }
    }
    return false;
  }
 
  /**
   * BGPs offered by a parent are ignored. needsParentBGPPushDown returns false, so a parent gets
   * no request to push one here.
   */
  public void pushBGP(SPARQLBGP bgp,String prefix){
    return;
  }
  
  public boolean needsParentBGPPushDown(){
    return false;
  }
  
  /**
   * Builds the vars visible above this node once and caches them. With SELECT *, it takes the vars
   * of every child whose type is not 2 plus this node's BGP vars; otherwise it takes the alias of
   * each select expression. The returned set is unmodifiable, so callers such as
   * wrapSelectExpressions copy it before adding to it.
   */
  public Set<String> getCumulativeVars(){
    if(myCumulativeVars == null){
     myCumulativeVars = new HashSet<String>();
      if(selDesc.selectAllVars()){
        for(SPARQLTreeNode child : children){
          if(child.getType() != 2){
            myCumulativeVars.addAll(child.getCumulativeVars());
          }
         }
        myCumulativeVars.addAll(myBGP.getBGPVars());
      }else{
        for(SelectExpression se : selDesc.getSelectExpressions()){
          String var = se.getVarStr();
          // can be bind as no defined var;
          if(!var.startsWith("A$")){
            myCumulativeVars.add(var);
          }
        }
      }
      //an unmasked graph var replaces its masked version
      if(graphQuery && activeGraph.type == 0){
        if(unmaskGraph){
          // With unmaskGraph, the masked name is swapped for QueryUtils.unMaskVar's result, so a
          // parent sees only one form of the graph var.
          myCumulativeVars.remove(activeGraph.name);
          myCumulativeVars.add(QueryUtils.unMaskVar(activeGraph.name));
        }else{
          myCumulativeVars.add(activeGraph.name);
        }
      }
      myCumulativeVars = Collections.unmodifiableSet(myCumulativeVars);
    }
    return myCumulativeVars;
  }

  /**
   * Nothing is pushed into a select node from above, so this is the same set as getCumulativeVars.
   */
  public Set<String> getCumulativeAndPushedVars(){
    return getCumulativeVars();
  }

  /**
   * Vars whose values may be pushed into the child, cached on first call. Filter join vars and the
   * children's candidates are left out when DISTINCT or GROUP BY exists, unless ctx.aggValPushDown
   * is set; filter bind vars and cumulative bind vars are always added. The flags are read at the
   * first call, so a call made before setQueryFlags caches the result as if neither clause
   * existed.
   */
  public Set<String> getPushCandidates(){
    if(myPushCandidates == null){
      myPushCandidates = new HashSet<String>();
      for(Filter f : myFilters){
          //do not push join vars for filters on the other side of aggregate/distinct setting
          if(ctx.aggValPushDown || (!distinctExists && !groupByExists)){
            myPushCandidates.addAll(f.getfJoinVars());
          }
          myPushCandidates.addAll(f.getBindVars());
      }
      //vars from children BGPS as they are available for push
      if(ctx.aggValPushDown || (!distinctExists && !groupByExists)){
        for(SPARQLTreeNode child : children){
          myPushCandidates.addAll(child.getPushCandidates());
        }
      }
      //vars from bind in children
      myPushCandidates.addAll(getCumulativeBindVars());
      myPushCandidates = Collections.unmodifiableSet(myPushCandidates);
    }
    return myPushCandidates;
  }
  
  /**
   * Vars that have a value in every result row, cached in myDefBoundVars once computed and
   * returned unmodifiable. The result combines what the BGP and children guarantee, select
   * expressions that prove themselves bound, and select vars whose comment carries a DEF_NON_NULL
   * hint.
   */
  public Set<String> getDefiniteBoundVars(){
    if(myDefBoundVars != null){
      return myDefBoundVars;
    }
    myDefBoundVars = new HashSet<String>();
    boolean handleCommon = false;
    //only propagate expr var information up if aggressive cardinality setting is not set
    if(!selDesc.containsAggregate() || (!ctx.strictAggCard && !isGraphQuery()) || ctx.disableNullExprJoin){
      handleCommon = true;
      myDefBoundVars.addAll(myBGP.getDefiniteBoundVars());
      for(int i=0;i<getNumChildren();i++){
        SPARQLTreeNode child = getChild(i);
        if(child.getType() == 0){
          myDefBoundVars.addAll(child.getDefiniteBoundVars());
        }
      }
    }
    // The chosen generator is given this node's BGP. It then serves both the expression checks and
    // the hint parsing in the next two loops.
    HintGenerator hg;
    if(ctx.useOldHintGenerator){
      hg = new HintZeroHintGenerator(ctx,true);
    }else{
      hg = new HintEngineAdapter(HintEngine.getDefaultInstance(),ctx);
    }
    hg.setSPARQLBGP(myBGP);
    for(SelectExpression se : selDesc.getSelectExpressions()){
      // An expression alias counts as bound if the expression proves it against the vars gathered
      // so far, or unconditionally when ctx.disableNullExprJoin is set. Because of this, earlier
      // aliases can help later ones qualify.
      if(ctx.disableNullExprJoin || se.isDefBound(hg,myDefBoundVars)){
        handleCommon = true;
        myDefBoundVars.add(se.getVarStr());
      }
    }
    // A select var whose comment holds a hint with DEF_NON_NULL is declared bound. The one
    // generator is reused, with its user hint replaced before generateHint for each var.
    Map varComments = selDesc.getVarComments();
    for(String var : selDesc.getSelectList()){
      if(varComments.containsKey(var)){
        hg.setUserHint(QueryUtils.extractHint0Contents((String)varComments.get(var)));
        hg.generateHint();
        if(hg.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL)){
          myDefBoundVars.add(var);
          handleCommon = true;
        }
      }
    }
    // Once any source matched, or the first branch ran, the set is cut down to getCumulativeVars,
    // so names not visible above this node are dropped.
    if(handleCommon){
      myDefBoundVars = QueryUtils.getCommonVars(myDefBoundVars,getCumulativeVars());
    }
    myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    return myDefBoundVars;
  }
  
  public Set<String> getDefiniteBoundAndPushedVars(){
    return getDefiniteBoundVars();
  }
  
  /**
   * Vars that need lexical values at this level, cached: the BGP's, the unmasked graph name when
   * its masked form is required, each child's required vars limited to what that child exposes,
   * the alias and inner vars of each non-bind select expression, and all filter vars.
   */
  public Set<String> getRequiredLexVars(){
    if(myRequiredLexVars == null){
      myRequiredLexVars = new HashSet<String>();
      if(myBGP != null){
        myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
      }
      //graph var masking is handled in the layer above (i.e. if the unmaskgraph is set)
      if(unmaskGraph && myRequiredLexVars.contains(activeGraph.name)){
        myRequiredLexVars.add(QueryUtils.unMaskVar(activeGraph.name));
      }
      //required Lex vars only apply to vars visible at this level
      for(int i=0;i<getNumChildren();i++){
        myRequiredLexVars.addAll(QueryUtils.getCommonVars(getChild(i).getRequiredLexVars(),getChild(i).getCumulativeVars()));
      }
      if(selDesc.containsExpression()){
        for(SelectExpression expr : selDesc.getSelectExpressions()){
          if(expr.getExpr() != null && !expr.isBindSpecialCase()){
            myRequiredLexVars.add(expr.getVarStr());
            myRequiredLexVars.addAll(expr.getExpr().getRequiredLexVars());
          }
        }
      }
      for(Filter f : myFilters){
        myRequiredLexVars.addAll(f.getRequiredLexVars());        
      }
      myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    }
    return myRequiredLexVars;
  }
  
  /**
   * Bind vars from the BGP and from all children, plus the alias of each select expression that is
   * a bind special case. The set is cached and returned unmodifiable.
   */
  public Set<String> getCumulativeBindVars(){
    if(myCumulativeBindVars == null){
      myCumulativeBindVars = new HashSet<String>();
      if(myBGP != null){
        myCumulativeBindVars.addAll(myBGP.getBindVars());
      }
      for(SPARQLTreeNode child : children){
        myCumulativeBindVars.addAll(child.getCumulativeBindVars());
      }
      //bind as alias cases
      for(SelectExpression se : selDesc.getSelectExpressions()){
        if(se.isBindSpecialCase()){
          myCumulativeBindVars.add(se.getVarStr());
        }
      }
      myCumulativeBindVars = Collections.unmodifiableSet(myCumulativeBindVars);
    }
    return myCumulativeBindVars;
  }
  
  public void propagateLexVars() throws RDFException{
    // The full set of lexical vars reaches every filter and both descriptors, and then each child
    // repeats the process with its own set.
    Set<String> lexVars = getAllLexVars();
    for(Filter f : getAllFilters()){
      f.setLexVars(lexVars);
    }
    selDesc.setLexVars(lexVars);
    solnMod.setLexVars(lexVars);
    SPARQLTreeNode parent = null;
    int size = getNumChildren();
    for(int i=0;i<size;i++){
      getChild(i).propagateLexVars();
    } 
  }
 
  /**
   * Prepares this node and, recursively, its single child for toSQL. It must run first, because
   * toSQL reads the flags, definedVars, topProjVars, varProjVectors and pushedVars filled here.
   */
  public void setProjections() throws RDFException{
    //extract query clause flags
    setQueryFlags();
    
    //add defined vars
    definedVars.addAll(getDefinedVars());
    
    //build variable projection vectors
    buildVarProjVectors();

    // The vars this node needs from below: the top projection, vars used by solution modifiers,
    // join vars of the select descriptor, and all lexical vars. extractVarsToPush keeps only those
    // the child actually defines.
    Set<String> projVars = new HashSet<String>();
    //top level projections
    projVars.addAll(topProjVars);
    // Every select-list name is in scope, along with the child's vars, so ORDER BY, GROUP BY and
    // HAVING may use select aliases.
    Set<String> inScopeVars = new HashSet<String>();
    inScopeVars.addAll(definedVars);
    inScopeVars.addAll(selDesc.getSelectList());
    // Scope and definite-bound vars are set before prepareExpressions, so the prepared expressions
    // and their join vars reflect them.
    solnMod.setInScopeVars(inScopeVars);
    solnMod.setDefBoundVars(getDefiniteBoundVars());
    solnMod.prepareExpressions();
    selDesc.prepareExpressions();
    //var needed by the solution modifiers
    projVars.addAll(solnMod.getVars());
    
    //vars needed by the selection descriptor
    projVars.addAll(selDesc.getJoinVars());
    
    //lexical vars that are translated
    projVars.addAll(getAllLexVars());
    
    //extract pushable vars
    extractVarsToPush(projVars);
    
    //validate filters of solution modifiers and select descriptor
    solnMod.validateFilters();
    selDesc.validateFilters();
    
    //push proj vars down to child for further propagation
    if(getNumChildren() == 1){
      SPARQLTreeNode child = getChild(0);
      child.addProjectVars(pushedVars);
      child.setProjections();
    }
  }

  /**
   * Builds the SQL bottom-up. The child's SQL comes first; each applicable wrapper then encloses
   * the previous string as subquery R, and the outer select projects the select list. Wrappers
   * grow pushedVars and may rewrite definedVars, so changing their order changes which columns
   * later layers can read.
   */
  public String toSQL() throws RDFException{
    StringBuffer sb = new StringBuffer("");
    String innerSQL = "";
    SPARQLTreeNode firstChild = null;
    int wrapStart = -1;
    int wrapEnd = -1;
    boolean handledLimit = false;
    // Filled from the child and handed to the wrappers as their aggCardUnMasked set.
    // wrapForGrouping may clear or shrink it in place.
    Set<String> definiteBoundVars = new HashSet<String>();
    if(getNumChildren() == 1){
      firstChild = getChild(0);
      //limit pushdown
      if(limitExists && !distinctExists && !orderByExists && !selDesc.containsAggregate() && !groupByExists && !havingExist && !(graphQuery && unmaskGraph) 
         && !(graphQuery && (activeGraph.type == 0)) && (firstChild instanceof SimpleSPARQLTreeNode)){
        // The child receives limit plus offset, so enough rows survive the outer SEM$ROWNUM >
        // offset filter. For example, LIMIT 10 OFFSET 5 pushes 15; with a negative offset the
        // limit stays unchanged.
        int limit = solnMod.getLimit();
        int offset = solnMod.getOffset();
        if(limit >= 0 && offset >= 0){
          limit += offset;
        }
        firstChild.setLimit(limit);
        // Tells later steps not to add a ROWNUM limit again. OFFSET is still applied by the outer
        // layers.
        handledLimit = true;
      }
      innerSQL = firstChild.toSQL();
      definiteBoundVars.addAll(firstChild.getDefiniteBoundVars()); 
    }else if(getNumChildren() == 0){
      // With no child, a one-row dummy source lets the outer select still produce a single row.
      innerSQL = "SELECT NULL FROM DUAL"; 
    }else{
      throw new RDFException("Syntax Tree Error: ASTSelectQuery with more than one child");
    }
   
    //group by
    if(selDesc.containsAggregate() || groupByExists || havingExist){
      // Grouping also evaluates the select expressions, so the separate expression wrapper is used
      // only when there is no aggregate, GROUP BY or HAVING.
      innerSQL = wrapForGrouping(innerSQL,definiteBoundVars);
    }else{
      //select expressions
      if(selDesc.containsExpression()){
        innerSQL = wrapSelectExpressions(innerSQL,definiteBoundVars);
      }
    }
    
    //order by
    if(orderByExists || offsetExists || (limitExists && !handledLimit)){
      // Ordering is also needed for OFFSET, or for a LIMIT the child did not take, because this
      // wrapper numbers rows as SEM$ROWNUM. The limit is applied inside it only when neither the
      // re-sort nor the per-graph limit step follows.
      innerSQL = wrapForSPARQLOrderBy(innerSQL,definiteBoundVars,!needResort() && !isNGLimitSpecialCase());
      rowNumProjected = true;
    }
    
    //distinct
    if(distinctExists){
      // DISTINCT is done after ordering, so each group keeps the lowest row number of its members
      // through MIN.
      innerSQL = wrapForSPARQLDistinct(innerSQL);
    }
    
    //restore row order after distinct
    if(needResort()){
      innerSQL = wrapForReSort(innerSQL);
    }
    
    //limit
    boolean handledNGLimit = false;
    // For per-graph LIMIT/OFFSET the windows are applied here, and the final select then skips its
    // own limit conditions.
    if(isNGLimitSpecialCase()){
      innerSQL = wrapForLimitOffset(innerSQL, handledLimit);     
      handledNGLimit = true;
    }
    
    //wrap for unmasking graph
    if(graphQuery && unmaskGraph){
      // Unmasking comes last before the final select, because it renames the graph var in
      // definedVars.
      innerSQL = wrapForGraphUnMask(innerSQL,definiteBoundVars);
    }    
    
    Collection<String> projVars = topProjVars;
    Set<String> matVars = new HashSet<String>();
    // Defined vars that were not pushed down only carry ids so far; they are collected so their
    // values can be joined back in the outer select.
    for(String v : projVars){
      //defined vars that were not pushed down need to be retrieved here
      if(definedVars.contains(v) && !pushedVars.contains(v)){
        matVars.add(v);
      }
    }
    Map<String,List<String>> outerComponents = new HashMap<String,List<String>>();
    Map<String,String>valueComponents = new HashMap<String,String>();
    String[] rAliasSuffix = new String[1];
    rAliasSuffix[0] = "";  
    String[]  whereCondSuffix = new String[1];
    whereCondSuffix[0] = "";
    // One-element arrays act as out parameters. The child fills the alias suffix (extra FROM
    // items) and the where suffix (join conditions) next to the components map.
    if(!matVars.isEmpty() && firstChild != null){
      firstChild.genOuterSelectComponents(matVars,definiteBoundVars,outerComponents,rAliasSuffix,whereCondSuffix,valueComponents);
    }
    
    //build with bind flag
    sb.append(buildWithForBind());
    
    // Join-hint targets are the value tables the child just added for the joined-back vars.
    String outerHintSpecial = buildFinalValueJoinHint(valueComponents.values());
    sb.append("SELECT ").append(outerHintSpecial).append(" ");
    sb.append(buildFinalSelect(matVars,outerComponents)).append("\n");
    sb.append("FROM (").append(innerSQL).append(") R").append(rAliasSuffix[0]).append("\n");
    sb.append("WHERE (1=1) ").append(whereCondSuffix[0]);
    // Unless the per-graph step already did this, OFFSET filters on SEM$ROWNUM from ordering and
    // LIMIT on this select's ROWNUM. With OFFSET 5 LIMIT 10 this gives R.SEM$ROWNUM > 5 AND ROWNUM
    // <= 10, and because ROWNUM counts only rows passing the other conditions, rows 6 to 15
    // remain.
    if(!handledNGLimit && (limitExists || offsetExists)){
      int limit = solnMod.getLimit();
      int offset = solnMod.getOffset();
      if(offset >= 0){
        sb.append(" AND R.SEM$ROWNUM > ").append(offset);
      }
      if(limit >= 0 && !handledLimit){
        sb.append(" AND ROWNUM <= ").append(limit);
      }
    }
    // Unescaping and the PG projection wrap only the top select, as the very last layers, in that
    // order.
    if(ctx.unescapeResults && selDesc.getIsTopSelect()){
      sb = new StringBuffer(wrapForUnescape(sb.toString(),selDesc.getSelectList(),"SEM$ROWNUM",false));
    }
    if(ctx.isPGQuery && selDesc.getIsTopSelect()){
      sb = new StringBuffer(wrapForPGProjection(sb.toString(),selDesc.getSelectList(),"SEM$ROWNUM"));
    }
    return sb.toString();
  }
  
  /**
   * Outermost wrapper for PG queries. Each select var becomes one serialized text column under its
   * own name, and SEM$ROWNUM is renamed PG$ROWNUM.
   */
  private String wrapForPGProjection(String currSQL,List<String> varList,String rowNumCol){
    StringBuffer sb = new StringBuffer("");
    String prefix = "";
    String select = "SELECT ";
    Set<String> lexVars = getAllLexVars();
    sb.append(select);
    for(String var : varList){
      prefix = "";
      String dVar;
      // With ctx.vcTerms, a lexical var is serialized from its single term column; otherwise the
      // term is rebuilt from the value, type, prefix, suffix, literal-type and language columns.
      if(lexVars.contains(var) && ctx.vcTerms){
        dVar = serializePGVariable(var + term_alias);
      }else{
        dVar = serializedPGVariable(var,var + vtype_alias,var + prefix_alias,var + suffix_alias,var + litType_alias,var + langType_alias);
      }
      sb.append("\n").append(dVar).append(" as ");
      sb.append(var).append("").append(",");
    }
    sb.append("\n").append(rowNumCol).append(" as ").append("PG$ROWNUM").append("\n");
    sb.append(" FROM (");
    sb.append(currSQL);
    sb.append(") R");
    sb.append("\n");
    sb.append("WHERE (1=1)");
    return sb.toString();
  }
  
  /**
   * Builds a CASE over a full term string. Nulls stay null, and strings starting with an
   * underscore or a double quote pass through. An angle-bracketed IRI under one of five fixed
   * namespaces becomes a label, a colon and the local part; anything else passes unchanged.
   */
  private String serializePGVariable(String var){
    String vertexPrefix = "http://xmlns.oracle.com/pg/vertex/";
    String edgePrefix = "http://xmlns.oracle.com/pg/edge/";
    String labelPrefix = "http://xmlns.oracle.com/pg/label/";
    String vPropertyPrefix = "http://xmlns.oracle.com/pg/property/vertex/";
    String ePropertyPrefix = "http://xmlns.oracle.com/pg/property/edge/";
    StringBuffer sb = new StringBuffer("");
    sb.append("(CASE\n");
    sb.append("WHEN (" + var + " IS NULL)\n");
    sb.append("THEN NULL\n");
    sb.append("WHEN (substr(" + var + ",1,1) IN ('_','\"'))\n");
    sb.append("THEN " + var + "\n");
    // Positions come from each namespace length n. The first n+1 characters are compared with '<'
    // plus the namespace, and the local part starts at n+2 with length len-(n+2), which drops the
    // closing bracket. For n=10 and a 15-character term, characters 12 to 14 are returned.
    sb.append("WHEN (substr(" + var + ",1," + (vertexPrefix.length() + 1) + ") = '<" + vertexPrefix + "')\n");
    sb.append("THEN 'vertex:'||substr(" + var + "," + (vertexPrefix.length() + 2) + ",(length(" + var + ")-" + (vertexPrefix.length() + 2) + "))\n");
    sb.append("WHEN (substr(" + var + ",1," + (edgePrefix.length() + 1) + ") = '<" + edgePrefix + "')\n");
    sb.append("THEN 'edge:'||substr(" + var + "," + (edgePrefix.length() + 2) + ",(length(" + var + ")-" + (edgePrefix.length() + 2) + "))\n");
    sb.append("WHEN (substr(" + var + ",1," + (labelPrefix.length() + 1) + ") = '<" + labelPrefix + "')\n");
    sb.append("THEN 'label:'||substr(" + var + "," + (labelPrefix.length() + 2) + ",(length(" + var + ")-" + (labelPrefix.length() + 2) + "))\n");
    sb.append("WHEN (substr(" + var + ",1," + (vPropertyPrefix.length() + 1) + ") = '<" + vPropertyPrefix + "')\n");
    sb.append("THEN 'vertexProperty:'||substr(" + var + "," + (vPropertyPrefix.length() + 2) + ",(length(" + var + ")-" + (vPropertyPrefix.length() + 2) + "))\n");
    sb.append("WHEN (substr(" + var + ",1," + (ePropertyPrefix.length() + 1) + ") = '<" + ePropertyPrefix + "')\n");
    sb.append("THEN 'edgeProperty:'||substr(" + var + "," + (ePropertyPrefix.length() + 2) + ",(length(" + var + ")-" + (ePropertyPrefix.length() + 2) + "))\n");
    sb.append("ELSE " + var + "\n");
    sb.append("END)");
    return sb.toString();
  }
  
  private String serializedPGVariable(String v, String vt, String pf, String sf, String lt, String la) {
    StringBuffer sb = new StringBuffer("(CASE WHEN ");
    sb.append(vt).append(" IS NULL THEN NULL");
    sb.append("\nWHEN ").append(vt).append(" IN ('UR','URI') THEN");
    sb.append(" DECODE(").append(pf).append(",");
    sb.append("'").append("http://xmlns.oracle.com/pg/vertex/").append("','vertex:'||").append(sf).append(",");
    sb.append("'").append("http://xmlns.oracle.com/pg/edge/").append("','edge:'||").append(sf).append(",");
    sb.append("'").append("http://xmlns.oracle.com/pg/label/").append("','label:'||").append(sf).append(",");
    sb.append("'").append("http://xmlns.oracle.com/pg/property/vertex/").append("','vertexProperty:'||").append(sf).append(",");
    sb.append("'").append("http://xmlns.oracle.com/pg/property/edge/").append("','edgeProperty:'||").append(sf).append(",");
    sb.append("'<'||").append(pf).append("||").append(sf).append("||'>'").append(")");
    sb.append("\nWHEN ").append(vt).append(" IN ('BN','BLN') THEN ").append(pf);
    sb.append("\nELSE '\"'||").append(v).append("||'\"'||(CASE ");
    sb.append(" WHEN ").append(lt).append(" IS NOT NULL THEN '^^<'||").append(lt).append("||'>'");
    sb.append(" WHEN ").append(la).append(" IS NOT NULL THEN '@'||").append(la);
    sb.append(" ELSE '' END)");
    sb.append(" END)");
    return sb.toString();
  }
  
  private void setQueryFlags(){
    // A select modifier of 1 is the only case that marks DISTINCT.
    if(selDesc.getSelectModifier() == 1){
      distinctExists = true;
    }
    // The other clause flags are read only when solution modifiers exist, and otherwise stay
    // false.
    if(solnMod.solnModExists()){
      if(!solnMod.getOrderConds().isEmpty()){
        orderByExists = true;
      }
      if(solnMod.hasLimit()){
        limitExists = true;
      }
      if(solnMod.hasOffset()){
        offsetExists = true;
      }
      if(solnMod.hasGroupBy()){
        groupByExists = true;
      }
      if(solnMod.hasHaving()){
        havingExist = true;
      }
    }
  }

  /**
   * The vars available to this node's wrappers: what the single child exposes, plus the graph name
   * when activeGraph.type is 73.
   */
  private Set<String> getDefinedVars(){
    Set<String> dVars = new HashSet<String>();
    if(getNumChildren() == 1){
      dVars.addAll(getChild(0).getCumulativeVars());
    }
    if((activeGraph != null) && (activeGraph.type == 73)){
      dVars.add(activeGraph.name);
    }
    return dVars;
  }
  
  //checks for aggregate and non aggregate expression separately to allow better error diagnostics
  //also checks to make sure that all non aggregate variables are grouped by
  private void validateSelectExpressions() throws RDFException{
    //check for aggregate expression
    if(selDesc.containsAggregate() || groupByExists){
      // With aggregation or grouping, each select entry that contains no aggregate and no boolean
      // special node must be a bare var listed in GROUP BY. Such an entry with an expression fails
      // first with the aggregate-only message.
      Set<String> gbVars = solnMod.getGroupByVars();
      for(SelectExpression se : selDesc.getSelectExpressions()){
        if(!se.containsAggregate() && !se.containsBooleanSpecialNode()){
          if(se.getExpr() != null){
            throw new RDFException("Only aggregate expressions " + 
                                   " allowed in SELECT clause");
          }
          //check that the var is in the group by list
          if(gbVars != null && gbVars.contains(se.getVarStr())){
            continue;
          }
          throw new RDFException("Variable ?" + se.getVarStr() + " is not a GROUP BY variable");
        }
      }
    }
    // Expressions are checked in select-list order, and each alias is added after its own check. A
    // later expression may therefore use an earlier alias, but reusing a name fails.
    if(selDesc.containsExpression()){
      Set<String> allVars = new HashSet<String>();
      //check for naming confilict
      if(getNumChildren() == 1){
        allVars.addAll(getChild(0).getCumulativeVars());
      }
      for(SelectExpression se : selDesc.getSelectExpressions()){
        if(se.getExpr() != null){         
          validateExpression(se,allVars,"SELECT expression");
          allVars.add(se.getVarStr());
        }
      }
    }
  }
  
  private void validateGrouping() throws RDFException{
    // The select list is checked first, so its errors are reported before GROUP BY and HAVING
    // errors.
    validateSelectExpressions();
    Set<String> allVars = new HashSet<String>();
    if(getNumChildren() == 1){
      allVars.addAll(getChild(0).getCumulativeVars());
    }
    // GROUP BY expressions may only use vars defined by the child, not select aliases.
    for(SelectExpression se : solnMod.getGroupByConds()){
      validateExpression(se,allVars,"GROUP BY");
    }

    if(havingExist){
      Filter f = solnMod.getHavingConds();
      Set<String> havingVars = f.getVars();
      //validate having
      if(!OptimizerUtils.containsNodeType(f.getFilterTree(),89) 
         && !OptimizerUtils.containsUserDefinedOrSpatialAggregate(f.getFilterTree()) 
         && !OptimizerUtils.containsNodeType(f.getFilterTree(),-1) ){
        // Unless HAVING contains node type 89, a user-defined or spatial aggregate, or node type
        // -1, every HAVING var must be a GROUP BY var. In all cases each HAVING var must be
        // defined by the child.
        Set<String> groupByVars = solnMod.getGroupByVars();
        for(String var : havingVars){
          if(!groupByVars.contains(var)){
            throw new RDFException("HAVING variable ?" + var + " is not a GROUP BY variable");
          }
        }
      }
      for(String var : havingVars){
        if(!allVars.contains(var)){
          throw new RDFException("HAVING variable ?" + var + " is undefined");
        }
      }
      
    }
  }
  
  /**
   * Every var the expression reads must be in allVars. An alias with an expression must be new,
   * while a bare var alias must already exist. errHint names the clause in the error message.
   */
  private void validateExpression(SelectExpression se, Set<String> allVars, String errHint) throws RDFException{
    //check for undefined vars
    for(String v : se.getVars()){
      if(!allVars.contains(v)){
        throw new RDFException(errHint + " variable ?" + v + " is undefined");
      }
    }
    //rules for AS vs. BIND in expressions
    String alias = se.getVarStr();
    if(se.getExpr() != null){
      //check for naming confilict in project expressions
      if(alias != null && allVars.contains(alias)){
        throw new RDFException("Alias ?" + alias + " is already defined");
      }
    }else{
      if(alias != null && !allVars.contains(alias)){
        throw new RDFException(errHint + " variable ?" + alias + " is undefined");
      }
    }
  }
  
  /**
   * A child var is pushed when this node needs it (it is in projVars) and it is a push candidate
   * or a lexical var. pushedVars only grows here.
   */
  private void extractVarsToPush(Set<String> projVars){
    if(getNumChildren() > 0){
      Set<String> commonVars = getChild(0).getCumulativeVars();
      if(commonVars.size() > 0){
        //vars that can be pushed to the child bgp
        Set<String> pushCandidates = new HashSet<String>();
        pushCandidates.addAll(getPushCandidates());
        pushCandidates.addAll(getAllLexVars());
        for(String var : commonVars){
          if(projVars.contains(var) && pushCandidates.contains(var)){
            pushedVars.add(var);
          }
        }
      }
    }
  }
    
  private void buildVarProjVectors(){
    // Width 8 by default, 9 when the term column is added, or 2 for RDF terms only. initVal is the
    // id position to skip when marking top vars: 1, or 0 in the 2-wide case.
    int sizeVector = 8;
    int initVal = 1;
    if(plusRDFTerms){
      sizeVector = 9;
    }else if(rdfTermsOnly){
      sizeVector = 2;
      initVal = 0;
    }
    int selSize = selDesc.getSelectList().size();
    // Flat positions in ctx.pIDs run row by row over the select list, so vecSize is the first
    // position out of range.
    int vecSize = sizeVector*selSize;
    varProjVectors = new int[selSize][sizeVector]; 
    int val;
    topProjVars = new HashSet<String>();
    for(int i=0;i<selSize;i++){
      for(int j=0;j<sizeVector;j++){
        varProjVectors[i][j] = 0;
      }
    }
    if(selDesc.getIsTopSelect()){
      if(ctx.isPGQuery){
        // PG queries mark every column except the last and the id position for every select var,
        // so each var is projected.
        for(int i=0;i<selSize;i++){
          for(int j=0; j<sizeVector-1; j++){
            if(j != initVal){
              varProjVectors[i][j] = 1;
              topProjVars.add(selDesc.getSelectList().get(i));
            }
          }
        }
      }
      else{
        // A flat position val maps to select var val/width and column val%width. With width 8, val
        // 19 sets column 3 of the third var. Positions at or beyond vecSize are ignored, and a
        // position on the id column sets its flag without adding the var to topProjVars.
        for(int i=0;i<ctx.pIDs.length;i++){
          val = ctx.pIDs[i];
          if(val < vecSize){
            varProjVectors[val/sizeVector][val%sizeVector] = 1;
            //id column in top select not projected
            if(val%sizeVector != initVal){
              topProjVars.add(selDesc.getSelectList().get(val/sizeVector));
            }
          }
        }
      }
    }else{
      // A nested select projects whatever getProjectVars returns, and every entry of its vectors
      // stays 0.
      topProjVars.addAll(getProjectVars());
    }
  }

  protected String buildFinalValueJoinHint(Collection<String> lexVars){
    StringBuffer hint = new StringBuffer("");
    if(selDesc.getIsTopSelect()){
      // enableNoMerge forces the default hint even when bit 8 of contextFlags is set.
      if((!ctx.disableNoMerge && ((ctx.contextFlags & 8) == 0)) || ctx.enableNoMerge){ 
        hint.append(TranslateEngine.DEFAULT_Q_HINT);
      }else if((ctx.contextFlags&8) > 0){
        hint.append("MERGE(R)");
      }
      if(!ctx.disableNoSwap){
        hint.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
      if(ctx.jenaFSHint != null){
        hint.append(ctx.jenaFSHint);
      }
    }else{
      if(ctx.enableSubNoMerge){ 
        hint.append(TranslateEngine.DEFAULT_Q_HINT);
      }else if((ctx.contextFlags&8) > 0){
        hint.append("MERGE(R)");
      }
      if(ctx.enableSubNoSwap){
        hint.append(" ").append(TranslateEngine.NO_SWAP_HINT);
      }
    }
    // Value tables in lexVars are joined after R in the given order, and their inputs are not
    // swapped, unless ctx.disableValueNoSwap.
    if(!ctx.disableValueNoSwap && !lexVars.isEmpty()){
      StringBuffer sb = new StringBuffer(" LEADING(R");
      StringBuffer sb2 = new StringBuffer("");
      for(String var : lexVars){
        sb.append(" ").append(var);
        sb2.append(" NO_SWAP_JOIN_INPUTS(").append(var).append(")");
      }
      sb.append(")");
      hint.append(sb).append(sb2);
    }
    // USE_HASH is chosen when bit 1 of finalValJoinFlag is set, otherwise USE_NL when bit 2 is; a
    // flag of 3 gives USE_HASH. Bit 4 adds NO_INDEX for each value table.
    if(!lexVars.isEmpty() && ((ctx.finalValJoinFlag&(1 | 2)) > 0 )){
      String method = "";
      if((ctx.finalValJoinFlag&1) > 0){
        method = " USE_HASH";
      }else {
        method = " USE_NL";
      }
      hint.append(" ").append(method).append("(");
      for(String lexVar : lexVars){
        hint.append(lexVar).append(" ");
      }
      hint.append(")");
    }
    if(!lexVars.isEmpty() && ((ctx.finalValJoinFlag&4) > 0)){
      for(String var : lexVars){
        hint.append(" NO_INDEX(").append(var).append(")");
      }
    }
    
    if(hint.length() > 0){
      hint.insert(0, "/*+ ");
      hint.append(" */");
    }
    return hint.toString();
  }
  
  /**
   * Builds the select list of the final select. A defined and projected var gets its columns
   * through buildTopSelectForVar. A defined but unprojected var gets only its id. An undefined var
   * gets typed nulls. A$ names are skipped, and a top select ends with SEM$ROWNUM.
   */
  private String buildFinalSelect(Set<String> aliasedVars, Map<String,List<String>> outerSelectComponents){    
    StringBuffer sb = new StringBuffer("");
    
    boolean priorNode = false;
    String tableAlias = "R";
    boolean addTerm = selDesc.getIsTopSelect();
    if(ctx.vcTerms){
      addTerm = false;
    }
    List<String> selectList = new ArrayList<String>(selDesc.getSelectList());
    //Graph Var must appear in select list, so manually add it
    if(graphQuery && activeGraph.type == 0){
      String graphAndAliasName = activeGraph.name.toUpperCase();
      if(unmaskGraph){
        graphAndAliasName = QueryUtils.unMaskVar(graphAndAliasName);
      }
      if(!selectList.contains(graphAndAliasName)){
        selectList.add(graphAndAliasName);
      }
    }
    int[] projectionVector = null;
    // A top select that projects RDF terms only emits just the id column of each var, and its term
    // flag is read at position 1 instead of 8.
    boolean slimTopNode = rdfTermsOnly && selDesc.getIsTopSelect();
    int termIndex = 8;
    if(slimTopNode){
      termIndex = 1;
    }
    int rdfTIndex = 0;
    int valIndex = 0;
    Set<String> lexVars = getAllLexVars();
    for(int i=0;i<selectList.size();i++){
      String v = selectList.get(i);
      // A local copy of the term flag, so a nested select can narrow it per var without changing
      // the field.
      boolean rdfTermsOnly = this.rdfTermsOnly || plusRDFTerms;
      boolean lexVar = lexVars.contains(v);
      if(v.startsWith("A$")){
        continue;
      }
      if(priorNode) {
        sb.append(",\n");
      }
      priorNode = true;
      
      if(definedVars.contains(v)){
        if(topProjVars.contains(v)){
          int[] colVector = new int[9];
          //projection vector is provided by the top level
          if(!selDesc.getIsTopSelect()){
            //for use in groups by and join later -- maintain full select descriptor
            projectionVector = ALL_COLUMN_VEC;
            rdfTermsOnly = lexVar;
          }else if(ctx.isPGQuery){
            projectionVector = ALL_COLUMN_VEC;
          }else{
            projectionVector = varProjVectors[i];
          }
          sb.append(buildTopSelectForVar(tableAlias,v,outerSelectComponents,aliasedVars,slimTopNode,projectionVector,rdfTermsOnly,
                                         (rdfTermsOnly && projectionVector[termIndex] == 0),addTerm,lexVar,false,"","",false,ctx.hashVids));
        }else{
          sb.append(buildTopSelectForVar(tableAlias,v,outerSelectComponents,aliasedVars,slimTopNode,ID_ONLY_VEC,rdfTermsOnly,
                                         true,addTerm,lexVar,false,"","",false,ctx.hashVids));
        }
      }else{
        sb.append(buildNullSelectForVar(v,slimTopNode,rdfTermsOnly || (lexVar && !selDesc.getIsTopSelect())));
      }
    }
    // The row number is the constant 1 unless ctx.disableRowNumOpt asks for ROWNUM, or ordering
    // has already produced R.SEM$ROWNUM.
    if(selDesc.getIsTopSelect()){
      String rowNum = "1";
      if(ctx.disableRowNumOpt){
        rowNum = "ROWNUM";
      }
      if(rowNumProjected){
        rowNum = "R.SEM$ROWNUM";
      }
      if(priorNode) {
        sb.append(",\n");
      }
      sb.append(rowNum).append(" AS SEM$ROWNUM");
    }
    // An empty list is replaced by NULL so the generated SELECT stays valid.
    if(sb.length() == 0){
      sb.append("NULL");
    }
    return sb.toString();
  }
  
  /**
   * Wraps the SQL to merge the masked and unmasked forms of the graph var. When both are defined
   * but only one was pushed, the other is joined back through the child so both can be combined.
   * Afterwards the state is updated: joined vars count as pushed, the unmasked name inherits a
   * pushed masked form, and definedVars swaps the masked name for the unmasked one.
   */
  private String wrapForGraphUnMask(String currSQL,Set<String>aggCardUnMasked){
    StringBuffer sb = new StringBuffer("");
    String unMaskedVar = QueryUtils.unMaskVar(activeGraph.name);
    String maskedVar = activeGraph.name;
    Set<String> match = new HashSet<String>();
    String tableAlias = "R";
    if(definedVars.contains(unMaskedVar) && definedVars.contains(maskedVar)){
      if(pushedVars.contains(unMaskedVar) && !pushedVars.contains(maskedVar)){
        match.add(maskedVar);
      }else if(!pushedVars.contains(unMaskedVar) && pushedVars.contains(maskedVar)){
        match.add(unMaskedVar);
      }
    }
    
    Map<String,List<String>> outerSelectComponents = new HashMap<String,List<String>>();
    Map<String,String>valueComponents = new HashMap<String,String>();
    String[] rAliasSuffix = new String[1];
    rAliasSuffix[0] = "";  
    String[] whereCondSuffix = new String[1];
    whereCondSuffix[0] = "";
    //generate join back from child to get graph alias vars
    SPARQLTreeNode child = getChild(0);
    if(!match.isEmpty() && child != null){
      child.genOuterSelectComponents(match,aggCardUnMasked,outerSelectComponents,rAliasSuffix,whereCondSuffix,valueComponents);
    }
    
    String outerHintSpecial = buildFinalValueJoinHint(valueComponents.values());
    boolean projectID = false;
    // Only when the unmasked name is selected are both forms combined and required to agree;
    // otherwise the single form is projected alone.
    if(selDesc.getSelectList().contains(unMaskedVar)){
      projectID = true;
    }
    Set<String> lexVars = getAllLexVars();
    boolean isLex = lexVars.contains(unMaskedVar) || lexVars.contains(maskedVar);
    Set<String> aliasedVars = new HashSet<String>();
    aliasedVars.add(unMaskedVar);
    aliasedVars.add(maskedVar);
    // Ordering may already have numbered the rows; otherwise ROWNUM numbers them here.
    String rowNumVal = "ROWNUM";
    if(rowNumProjected){
      rowNumVal = "SEM$ROWNUM";
    }
    String[] whereCond = new String[1];
    whereCond[0] = "";
    // All other defined vars pass through unchanged, and both graph forms are excluded here
    // because buildUnMaskForVar emits them.
    String valJoinSelect = buildValJoinSelect(definedVars,match,outerSelectComponents,rowNumVal,aliasedVars,null,null);
    String fSelect = valJoinSelect + ",\n";
    fSelect = fSelect + buildUnMaskForVar(tableAlias,unMaskedVar,outerSelectComponents,match,isLex,projectID,whereCond);
    sb.append("SELECT ").append(outerHintSpecial).append(" ");
    sb.append(fSelect).append("\n");
    sb.append("FROM (\n").append(currSQL).append(") R").append(rAliasSuffix[0]).append("\n");
    sb.append("WHERE (1=1) ").append(whereCondSuffix[0]).append(whereCond[0]);
   
    //modify projections for graph unmasking
    pushedVars.addAll(match);
    if(pushedVars.contains(maskedVar)){
      pushedVars.add(unMaskedVar);
    }
    definedVars.add(unMaskedVar);
    definedVars.remove(maskedVar);
    return sb.toString();
  }
  
  /**
   * Lists each defined var not in aliasedVars. Pushed vars and those in valVars get full columns
   * through buildTopSelectForVar; the rest only get their id column. A non-null rowNumVal adds
   * SEM$ROWNUM. A non-null third set switches to grouping mode, where full columns are wrapped in
   * MIN.
   */
  private String buildValJoinSelect(Set<String> definedVars,Set<String> valVars,Map<String,List<String>> outerSelectComponents,String rowNumVal,Set<String>aliasedVars,Set<String> unescapeCLobWrapVars, Set<String> unescapeVCWrapVars){
    StringBuffer sb = new StringBuffer("");
    boolean priorNode = false;
    Set<String> lexVars = getAllLexVars();
    String dVar = "";
    String alias = "";
    int count = 0;
    boolean clob = false;
    boolean vc = false;
    String aggPre = "";
    String aggSuf = "";
    boolean agg = false;
    if(unescapeCLobWrapVars != null){
      agg = true;
      aggPre = "MIN(";
      aggSuf = ")";
    }
    for(String v : definedVars){
      if(aliasedVars != null && aliasedVars.contains(v)){
        continue;
      }
      clob = false;
      if(unescapeCLobWrapVars != null && unescapeCLobWrapVars.contains(v)){
        clob = true;
      }
      vc = false;
      if(unescapeVCWrapVars != null && unescapeVCWrapVars.contains(v)){
        vc = true;
      }
      if(priorNode) {
        sb.append(",\n");
      }
      priorNode = true;
      // Vars in valVars take their components from outerSelectComponents, which the child filled
      // when it joined their values back.
      if(pushedVars.contains(v) || valVars.contains(v)){
        boolean lexVar = lexVars.contains(v);
        sb.append(buildTopSelectForVar("R",v,outerSelectComponents,valVars,false,ALL_COLUMN_VEC,lexVar,false,false,lexVar,clob,aggPre,aggSuf,vc,false));
      }else{
        //only the id column is needed for vars that are neither pushed nor joined
        dVar = "R." +v+finalCols[ID_COL_IDX];
        // In grouping mode, an id-only var outside the third set becomes a typed null, while a var
        // in that set keeps its raw id for the GROUP BY.
        if(!clob){
          if(agg){
            dVar = buildNullValueForVar(ID_COL_IDX,ID_COL_IDX,CLOB_COL_IDX);
          } else{
            dVar = aggPre + dVar + aggSuf;
          }
        }
        alias = v+finalCols[ID_COL_IDX];
        sb.append(QueryUtils.buildAliasExpr(ctx,dVar,alias));
      }
      count++;
    }
    if(rowNumVal != null){
      if(priorNode){
        sb.append(",\n");
      }
      sb.append(rowNumVal+" AS SEM$ROWNUM");
      priorNode = true;
    }
    if(sb.length() == 0){
      sb.append("NULL");
    }
    return sb.toString();
  }
  
  /**
   * Emits the aliased columns of var: finalCols positions sIdx..eIdx-1 (all 8, or only the id for
   * a slim top node), then an optional term column. Components come from the joined-back values
   * when var is in readyVars, or otherwise from R's own columns. A zero in the projection vector
   * gives a typed null.
   */
  private String buildTopSelectForVar(String tableAlias, 
                                      String var,
                                      Map<String, List<String>> outerSelectComponents,
                                      Set<String> readyVars,
                                      boolean slimTopNode,
                                      int[] projectionVector,
                                      boolean addTermCol,
                                      boolean addWrappedAnyTerm,
                                      boolean addTerms,
                                      boolean lexVar,
                                      boolean hedgeBet,
                                      String WRAP_PRE,
                                      String WRAP_SUF,
                                      boolean vcWrap,
                                      boolean wrapTopVids){
    StringBuffer sb = new StringBuffer("");
    String alias = "";
    String dVar = "";
    int sIdx = 0;
    int eIdx = 8;
    List<String> components = null;
    boolean clob = false;
    boolean unescapedVar = false;
    if(WRAP_PRE != null && WRAP_PRE.length() > 0){
      unescapedVar = true;
    }
    if(slimTopNode){
      sIdx = ID_COL_IDX;
      eIdx = PREFIX_COL_IDX;
    }
    // Computed once up front; used as the hashed id source for lexical vars, and as the argument
    // of the component functions when a lexical var is unescaped.
    String idTerm = buildRDFTForVar(tableAlias,var,outerSelectComponents,false,false,false,true);
    if(readyVars.contains(var)){
      components = outerSelectComponents.get(var);
    }else{
      components = new ArrayList<String>(8);
      for(int i=0;i<8;i++){
        // For lexical vars with wrapTopVids, the id column is a hash of the term column instead of
        // a stored id.
        if(i == ID_COL_IDX && lexVar && wrapTopVids){
          String buildVidHash = QueryUtils.buildVidHash(idTerm);
          components.add(buildVidHash);
        }else{
          components.add(tableAlias+"."+var+finalCols[i]);
        }
      }
    }
    for(int i=sIdx;i<eIdx;i++){
      if(i != CLOB_COL_IDX){
        dVar = components.get(i);
        if(!slimTopNode && projectionVector[i] <= 0){
          dVar = buildNullValueForVar(i,ID_COL_IDX,CLOB_COL_IDX);
        }
        // Wrapping is skipped under vcWrap; with hedgeBet, the id of a non-lexical var is also
        // left unwrapped. A wrap prefix without hedgeBet turns the column into null. A lexical var
        // under a wrap prefix nulls its id and computes each other column from the term with the
        // matching COMPONENT_FUNCS entry.
        if(!vcWrap && (!hedgeBet || lexVar || i != ID_COL_IDX)){
          if(unescapedVar && !hedgeBet){
            dVar = buildNullValueForVar(i,ID_COL_IDX,CLOB_COL_IDX);
          }else if(lexVar && WRAP_PRE != null && WRAP_PRE.length() > 0){
            //end client will project
            if(i == ID_COL_IDX){
              dVar = "NULL";
            }else{
              dVar = COMPONENT_FUNCS[i] + "(" + idTerm + ")";
            }
          }else{
            dVar = WRAP_PRE+dVar+WRAP_SUF;
          }
        }
        alias = var+finalCols[i];
        QueryUtils.appendToList(sb,QueryUtils.buildAliasExpr(ctx,dVar,alias), ", ", "");
      }else if(!slimTopNode){
        dVar = buildNullValueForVar(i,ID_COL_IDX,CLOB_COL_IDX);
        if(projectionVector[i] > 0){
          dVar = components.get(CLOB_COL_IDX);
          if(!WRAP_PRE.equals("") && !vcWrap){
            clob = true;
            if(hedgeBet && !lexVar && ctx.clobAggSupport){
              String idVal = components.get(ID_COL_IDX);
              String prefixVal = components.get(PREFIX_COL_IDX);
              if(!hedgeBet || lexVar){
                idVal = WRAP_PRE+idVal+WRAP_SUF;
              }
              dVar = buildSubQForCLOB(var,idVal,WRAP_PRE+prefixVal+WRAP_SUF);
            }else{
              dVar = buildNullValueForVar(i,ID_COL_IDX,CLOB_COL_IDX);
            }
          }
        }
        alias = var+finalCols[i];
        QueryUtils.appendToList(sb,QueryUtils.buildAliasExpr(ctx,dVar,alias), ", ", "");
      }
    }
    
    // The term column is null when addWrappedAnyTerm is set. Otherwise hedgeBet uses the canonical
    // term unless ctx.useExactForExpr, and the exact term is used in all other cases. The same
    // wrap rules apply, except that lexical hedgeBet vars stay unwrapped.
    if(addTermCol){
      sb.append(",\n");
      if(addWrappedAnyTerm){
        sb.append(buildNullRDFTForVar(var));
      }else{
        dVar = "";
        if(hedgeBet && !ctx.useExactForExpr){
          dVar = buildCanonRDFTForVar("R", var,outerSelectComponents,addTerms,!pushedVars.contains(var),clob,lexVar);
        }else{
          dVar = buildRDFTForVar("R", var,outerSelectComponents,addTerms,!pushedVars.contains(var),clob,lexVar);
        }
        if(!vcWrap && (!hedgeBet || !lexVar)){
          if(unescapedVar && !hedgeBet){
            dVar = "NULL";
          }else{
            dVar = WRAP_PRE+dVar+WRAP_SUF;
          }
        }
        sb.append(QueryUtils.buildAliasExpr(ctx,dVar,var+term_alias));
      }
    }
    return sb.toString();
  }
  
  /**
   * Builds columns aliased with the name passed as maskedVar, which combine that form with the
   * other form given by QueryUtils.maskVar. If neither form was pushed, only id columns exist, and
   * TO_NUMBER(NULL) stands in for an undefined first form. Otherwise each form has eight
   * components plus a generated term.
   */
  private String buildUnMaskForVar(String init,String maskedVar,Map<String,List<String>> outerSelectComponents,Set<String> readyVars,boolean isLexVar, boolean projectID, String[] whereCond){
    StringBuffer result = new StringBuffer();
    String unmaskedVar = QueryUtils.maskVar(maskedVar).name;
    boolean projectMask = definedVars.contains(maskedVar);
    List<String> unmaskedTerms = null;
    List<String> maskedTerms = null;
    if (!pushedVars.contains(maskedVar) && !pushedVars.contains(unmaskedVar)){
      maskedTerms = new ArrayList<String>(9);
      unmaskedTerms = new ArrayList<String>(9);
      for(int i=0;i<9;i++){
        //default init and term options are null
        if(i == ID_COL_IDX){
          if(projectMask){
            maskedTerms.add(init+"."+maskedVar+finalCols[i]);
          }else{
            maskedTerms.add("TO_NUMBER(NULL)");
          }
          unmaskedTerms.add(init+"."+unmaskedVar+finalCols[i]);
        }else{
          maskedTerms.add("NULL");
          unmaskedTerms.add("NULL");
        }
      }
    }else{
      //graph variable is expressed in the projected variable  
      if(readyVars.contains(maskedVar)){
        maskedTerms = outerSelectComponents.get(maskedVar);
      }else{
        maskedTerms = new ArrayList<String>(9);
        for(int i=0;i<8;i++){
          if(projectMask){
            maskedTerms.add(init+"."+maskedVar+finalCols[i]);
          }else{
            if(i==ID_COL_IDX){
              maskedTerms.add("TO_NUMBER(NULL)");
            }else{
              maskedTerms.add("NULL");
            }
          }
        }
      }
      //must be dynamically generated.
      maskedTerms.add(buildRDFTForVar(init,maskedVar,outerSelectComponents,false,readyVars.contains(maskedVar),false,false));
      if(readyVars.contains(unmaskedVar)){
        unmaskedTerms = outerSelectComponents.get(unmaskedVar);
      }else{
        unmaskedTerms = new ArrayList<String>(9);
        for(int i=0;i<8;i++){
          unmaskedTerms.add(init+"."+unmaskedVar+finalCols[i]); 
        }
      }
      //must be dynamically generated.
      unmaskedTerms.add(buildRDFTForVar(init,unmaskedVar,outerSelectComponents,false,readyVars.contains(unmaskedVar),false,false));
    }
    // Lexical forms are compared through their term column, so their id entries become numeric
    // nulls.
    if(isLexVar){
      maskedTerms.remove(ID_COL_IDX);
      maskedTerms.add(ID_COL_IDX,"TO_NUMBER(NULL)");
      unmaskedTerms.remove(ID_COL_IDX);
      unmaskedTerms.add(ID_COL_IDX,"TO_NUMBER(NULL)");
    }
    int start = 0;
    int end = 8;
    if(!pushedVars.contains(maskedVar) && !pushedVars.contains(unmaskedVar)){
      //only the id column is available when neither var was pushed
      start = 1;
      end = 2;
    }
    String dVar = "";
    for(int i=start;i<end;i++){
      // With projectID, each column takes the first form's value if non-null, and otherwise the
      // second form's.
      if(projectID){
        dVar = "COALESCE(" + maskedTerms.get(i)+","+unmaskedTerms.get(i)+")";
      }else{
        dVar = unmaskedTerms.get(i);
      }
      QueryUtils.appendToList(result, QueryUtils.buildAliasExpr(ctx,dVar, maskedVar+finalCols[i]), ", ", "");
    }
    if(isLexVar){
      if(projectID){
        dVar = "COALESCE(" + maskedTerms.get(8)+","+unmaskedTerms.get(8)+")";
      }else{
        dVar = unmaskedTerms.get(8);
      }
      QueryUtils.appendToList(result, QueryUtils.buildAliasExpr(ctx,dVar, maskedVar+term_alias), ", ", "");
    }
    
    // The added condition uses COALESCE with a fallback (0 for ids, 'RDF$NULL' for terms) so that
    // rows pass when either form is null and must match when both are set. Ids 5 and null give 5=5
    // and the row is kept; 5 and 7 give 5=7 and the row is dropped.
    if(projectID){
      int index = 1;
      String valVals = "0";
      if(isLexVar){
        index = 8;
        valVals = "'RDF$NULL'";
      }
      String wherePush =  "AND (COALESCE(" + unmaskedTerms.get(index) + "," 
             + maskedTerms.get(index) + "," + valVals + ") = COALESCE(" 
             + maskedTerms.get(index) + "," + unmaskedTerms.get(index) + "," + valVals + "))";
      whereCond[0] =  wherePush;
    }
    return result.toString();
  }
  
  /**
   * Typed null columns for a select var not defined below, so the column shape matches a defined
   * var: all eight, or the id only, plus a null term when addTerms.
   */
  private String buildNullSelectForVar(String var,boolean topNodeOnly,boolean addTerms){
    StringBuffer sb = new StringBuffer("");
    int start = 0;
    int end = 8;
    //all columns are selected per projected var unless only the id is needed
    if(topNodeOnly){
      start = 1;
      end = 2;
    }
    String dVar;
    for(int i=start;i<end;i++){
      dVar = buildNullValueForVar(i,ID_COL_IDX,CLOB_COL_IDX);
      QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx,dVar, var+finalCols[i]), ", ", "");
      
    }
    if(addTerms){
      sb.append(",\n");
      sb.append(buildNullRDFTForVar(var));
    }
    return sb.toString();
  }
  
  /**
   * Null term column under the var's term alias.
   */
  private String buildNullRDFTForVar(String var){
    return QueryUtils.buildAliasExpr(ctx,"NULL", var+term_alias);
  }

  //select list over all defined vars; a non-null aggregation set wraps columns in MIN for grouping
  private String buildWrapperSelect(Set<String> aggCardUnMasked,String dropRowNumCol,Set<String> dummyaddNonDefNull){
    String prefix = "";
    String postfix = "";
    if(aggCardUnMasked != null){
      prefix = "MIN(";
      postfix = ")";
    }
    StringBuffer sb = new StringBuffer("");
    String term = null;
    // These positions index varProjColumns, whose layout differs from finalCols: id at 0, prefix
    // at 3, CLOB at 7 and term at 8, matching COMPONENT_FUNCS_VPROJ.
    int idCol = 0;
    int clobCol = 7;
    int prefixCol = 3;
    Set<String> lexVars = getAllLexVars();
    for(String var : definedVars){
      //use extended colums for pushed vars
      int colCount = 1;
      int groupCol = 0;
      // A pushed lexical var carries nine columns and groups on its term; a pushed var carries
      // eight; anything else carries only its id.
      if(lexVars.contains(var) && pushedVars.contains(var)){
        colCount = 9;
        groupCol = 8;
      }else if(pushedVars.contains(var)){
        colCount = 8;
      }
      for(int i=0;i<colCount;i++){
        term = "R."+var+varProjColumns[i];
        if(i != clobCol){
          //the grouping column of a grouped var is kept as is
          if(aggCardUnMasked != null && (i != groupCol || !aggCardUnMasked.contains(var))){
            // With an aggregation set, vars outside it become nulls. Lexical vars in it rebuild
            // their components from MIN over nothing but the term column. Other vars take MIN of
            // each column.
            if(!aggCardUnMasked.contains(var)){
              term = buildNullValueForVar(i,idCol,clobCol);
            }else if(lexVars.contains(var) && prefix != null && prefix.length() > 0){
              if(i == idCol){
                term = buildNullValueForVar(i,idCol,clobCol);
              }else{
                term = COMPONENT_FUNCS_VPROJ[i]+"(R."+var+varProjColumns[8]+")";
              }
            }else{
              term = prefix+term+postfix;
            }
          }
        }else if(!prefix.equals("")){
          if(groupCol == idCol && aggCardUnMasked.contains(var)){
            term = buildSubQForCLOB(var,"R."+var+varProjColumns[idCol], prefix+"R."+var+varProjColumns[prefixCol]+postfix);
          }else{
            term = buildNullValueForVar(i,idCol,clobCol);
          }
        }
        QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx,term, var+varProjColumns[i]), ", ", "");
      }
    }
    // Extra vars get only a null id column, so DISTINCT can list select vars the child never
    // defines.
    if(dummyaddNonDefNull != null){
      for(String var : dummyaddNonDefNull){
        QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx,buildNullValueForVar(0,idCol,clobCol), var + varProjColumns[0]), ", ", "");
      }
    }
    // The row number column goes through MIN too, so in grouping each group keeps the lowest row
    // number of its rows.
    if(dropRowNumCol != null){
      QueryUtils.appendToList(sb, prefix+dropRowNumCol+postfix+" AS SEM$ROWNUM",", ","");
    }
    if(sb.length() == 0){
      sb.append("NULL");
    }
    return sb.toString();
  }
  
  //wrap inner sql and order mapped inner sql stream by R.SEM$ROWNUM
  private String wrapForReSort(String currSQL){
    StringBuffer sb = new StringBuffer("");
    // The inner select orders by the previous SEM$ROWNUM and the outer one renumbers with ROWNUM.
    // Rows numbered 2, 5 and 9 after DISTINCT become 1, 2 and 3, so LIMIT and OFFSET count the
    // distinct rows.
    String outerSelect = buildWrapperSelect(null,"ROWNUM",null);
    String innerSelect = buildWrapperSelect(null,null,null);
    sb.append("SELECT ").append(outerSelect).append("\n");
    sb.append("FROM (\n");
    sb.append("SELECT ").append(innerSelect).append("\n");
    sb.append("FROM (").append(currSQL).append(") R\n");
    sb.append("ORDER BY R.SEM$ROWNUM) R");
    return sb.toString();
  }
  
  /**
   * Builds the GROUP BY layer. It optionally outer-joins the input to a driving source, joins back
   * the values that expressions, GROUP BY and HAVING read, projects aggregates and groups, and
   * validates. Afterwards definedVars holds only the group vars and select-list names.
   */
  private String wrapForGrouping(String currSQL,Set<String> aggCardUnMasked) throws RDFException{
    StringBuffer sb = new StringBuffer("");
    boolean graphVarAgg = graphQuery && (activeGraph.type == 0);
    String currentFrom = currSQL;
    // With an unmasked graph and aggregates, the graph list from myBGP.distinctGraphsQuery drives
    // a left outer join, so every graph forms a group even without matching rows.
    if(graphQuery && unmaskGraph && selDesc.containsAggregate()){
      StringBuffer temp = new StringBuffer("");
      
      String unmaskVar = activeGraph.name;
      String matchLex = unmaskVar + vid_alias;
      if(getAllLexVars().contains(unmaskVar)){
        matchLex = activeGraph.name + term_alias;
      }
      String selectList = buildWrapperSelect(null,null,null);
      //G column can not be pushed down, but agg variables can, so componentize cases where
      // agg is projected as a single column.
      String newUnmaskVar = unmaskVar.replace("$", "\\$");
      String selectListAggMod = selectList.replaceAll("R\\."+newUnmaskVar+"(\\$|\\s|,)","DG."+newUnmaskVar+"$1");
      String graphSourceSelect = myBGP.distinctGraphsQuery(unmaskVar,pushedVars.contains(unmaskVar));
      
      temp.append("SELECT ").append(selectListAggMod).append("\n");
      temp.append("FROM (").append(graphSourceSelect).append(") DG\n");
      temp.append("LEFT OUTER JOIN\n");
      temp.append("(").append(currentFrom).append(") R\n");
      temp.append("ON (").append("DG.").append(matchLex);
      temp.append("=R.").append(matchLex).append(")");
      currentFrom = temp.toString();
      
      // Only the graph var is still certain after the outer join, and only if it was before.
      if(aggCardUnMasked.contains(unmaskVar)){
        aggCardUnMasked.clear();
        aggCardUnMasked.add(unmaskVar);
      }else{
        aggCardUnMasked.clear();
      }
    }else if(selDesc.containsAggregate() && ctx.strictAggCard){
      // A one-row source left-joined with ON (1=1) makes an empty input still produce one row for
      // the aggregates. No var is then certain, so the definite-bound set is emptied.
      StringBuffer temp = new StringBuffer("");
      temp.append("SELECT GB.*\n");
      temp.append("FROM (SELECT 1 FROM DUAL) DG\n");
      temp.append("LEFT OUTER JOIN\n");
      temp.append("(").append(currentFrom).append(") GB\n");
      temp.append("ON (1=1)");
      currentFrom = temp.toString();
      aggCardUnMasked.clear();
    }
     
    Set<String> matchCandidates = new HashSet<String>();
         
    //SELECT EXPR
    for(SelectExpression expr : selDesc.getSelectExpressions()){
      // Each expression is prepared against the defined vars. Its join vars that are defined but
      // not pushed must have their values joined back before they can be computed.
      if(ctx.allowUnDefVarsInExpr){
        expr.processUnDefVars(definedVars);
      }
      expr.setInScopeVars(definedVars);
      expr.setDefBoundVars(aggCardUnMasked);
      //sets expressions defBound vars and join vars.
      expr.prepareExpression();
      for(String var : expr.getJoinVars()){
        if(!pushedVars.contains(var) && definedVars.contains(var)){
          matchCandidates.add(var);
        }
      }
    }
   
    //group by
    if(ctx.allowUnDefVarsInExpr && (groupByExists || havingExist)){
      solnMod.processUnDefVarsForGroupBy(definedVars);
    }

    if(groupByExists || graphVarAgg){
      // The graph var joins the group vars when activeGraph.type is 0 and it is lexical, because
      // grouping then uses its term.
      Set<String> groupByVars = solnMod.getAllGroupByJoinVars();
      if(graphVarAgg && getAllLexVars().contains(activeGraph.name)){
        groupByVars.add(activeGraph.name);
      }
      for(String var : groupByVars){
        if(!pushedVars.contains(var) && definedVars.contains(var)){
          matchCandidates.add(var);
        }
      }
    }
  
    if(havingExist){
      Set<String> havingVars = solnMod.getHavingConds().getfJoinVars();
      for(String var : havingVars){
        if(!pushedVars.contains(var) && definedVars.contains(var)){
          matchCandidates.add(var);
        }
      }
    }
    
    Map<String,List<String>> outerSelectComponents = new HashMap<String,List<String>>();
    Map<String,String>valueComponents = new HashMap<String,String>();
    Map<String,String>varComponentMatch = new HashMap<String,String>();
    Map<String,String>valueAliases = new HashMap<String,String>();
    
    String[] rAliasSuffix = new String[1];
    rAliasSuffix[0] = "";  
    String[] whereCondSuffix = new String[1];
    whereCondSuffix[0] = "";

    // One call to the child joins back every candidate at once, and returns the components and
    // FROM and WHERE suffixes this layer uses.
    if(!matchCandidates.isEmpty() && getNumChildren() > 0){
      getChild(0).genOuterSelectComponents(matchCandidates,aggCardUnMasked,outerSelectComponents,rAliasSuffix,whereCondSuffix,valueComponents);
    }
   
    String outerHintSpecial = buildFinalValueJoinHint(valueComponents.values());
    //at this level the select expression variables and components are defined 
    //always expose
    for(String v : pushedVars){
      valueComponents.put(v,"R."+v);
    }
    // Expressions reference vars through their vid columns here, as R.<var> plus vid_alias.
    for(String v: definedVars){
      varComponentMatch.put(v,"R."+v+vid_alias);
    }
    Map<String,Integer> typeMap = new HashMap<String,Integer>();
    Map<String,List<String>> satComponents = new HashMap<String,List<String>>();
    // Each expression's SQL parts are reordered into a fixed 12-slot list. Slot 0 is parts 2 and 3
    // concatenated, and slots 1 to 11 take parts 0, 2, 3, 1, 6, 4, 5, 7, 8, 9 and 10.
    // addSRTselection and wrapForSRTdecomp read slots by these positions.
    for(SelectExpression se : selDesc.getSelectExpressions()){
      if(se.getExpr() == null){
        continue;
      }
      Filter expr = se.getExpr();
      typeMap.put(se.getVarStr(),Filter.getNodeRetType(expr.getFilterTree(), ctx.funcTypeMap,ctx));
      if(se.isBindSpecialCase()){
        expr = se.getBindVarExpr();
      }
      expr.setSQLGenCtx(ctx);
      String[] selExprsSql =  expr.toSelectExprSQL("R."+se.getVarStr()+srt_alias,valueComponents,varComponentMatch,ctx.funcTypeMap,ctx.funcHandMap);
      List<String> components = new ArrayList<String>(12);
      components.add(selExprsSql[2] + " || " + selExprsSql[3]);
      components.add(selExprsSql[0]);
      components.add(selExprsSql[2]);
      //add both value, suffix and srt for sort resolution on outer key.
      components.add(selExprsSql[3]);
      components.add(selExprsSql[1]);
      components.add(selExprsSql[6]);
      components.add(selExprsSql[4]);
      components.add(selExprsSql[5]);
      components.add(selExprsSql[7]);
      components.add(selExprsSql[8]);
      components.add(selExprsSql[9]);
      components.add(selExprsSql[10]);
      satComponents.put(se.getVarStr(),components);
    }
    
    // For a graph with activeGraph.type 0, its name is added to the group-var set used below, even
    // though GROUP BY did not list it.
    Set<String> groupByVars = solnMod.getGroupByVars();
    //add group by variable for graph that can only be pruned by graph source list
    if(graphVarAgg){
      groupByVars.add(activeGraph.name);
    }
    // Passing the group vars as the third set turns on MIN wrapping for every other column, while
    // group vars keep raw ids. Expression aliases are excluded and emitted by addSRTselection.
    String innerSelects = buildValJoinSelect(definedVars,matchCandidates,outerSelectComponents,null,satComponents.keySet(),groupByVars,satComponents.keySet());
    //project if select expression exists
    if(satComponents.size() > 0){
      innerSelects = addSRTselection(satComponents,innerSelects,typeMap);
    }
    StringBuffer groupBySB = new StringBuffer("");
    String term = "";
    Filter expr;
    Set<String> lexVars = getAllLexVars();
    if(groupByExists || graphVarAgg){
      groupBySB.append("GROUP BY ");
      List<SelectExpression> selectExprs = solnMod.getGroupByConds();
      // The graph var is put first in the GROUP BY conditions.
      if(graphVarAgg){
        SelectExpression se = new SelectExpression();
        se.setVar(activeGraph);
        //add graph group by
        selectExprs.add(0,se);
      }
      for(SelectExpression sExpr : selectExprs){
        term = "";
        if(sExpr.getExpr() != null){
          expr = sExpr.getExpr();
          expr.setSQLGenCtx(ctx);
          term = expr.toGroupBySQL(valueComponents,varComponentMatch,ctx.funcTypeMap,ctx.funcHandMap);
        }else{
          String v = sExpr.getVarStr();
          // Lexical vars group on a term, exact or canonical by ctx.useExactForExpr; other vars
          // group on the joined-back id or R's vid column.
          if(lexVars.contains(v)){
            if(ctx.useExactForExpr){
              term = (buildRDFTForVar("R", v,outerSelectComponents,false,matchCandidates.contains(v),false,true));
            }else{
              term = (buildCanonRDFTForVar("R", v,outerSelectComponents,false,matchCandidates.contains(v),false,true));
            }
          }else{
            term = matchCandidates.contains(v)?(outerSelectComponents.get(v)).get(1):"R."+v+vid_alias;
          }
        }
        QueryUtils.appendToList(groupBySB, term, ", ", "GROUP BY ");
      }
      groupBySB.append("\n");
    }
    StringBuffer havingSB = new StringBuffer("");
    if(havingExist){
      havingSB.append(solnMod.getHavingConds().getSQLForHavingCond(valueComponents,varComponentMatch, ctx.funcTypeMap, ctx.funcHandMap,groupByVars));
      havingSB.append("\n");
    }
    // Runs after the expressions were prepared and before pushedVars and definedVars change, so
    // the checks still see the child's vars.
    validateGrouping();
    pushedVars.addAll(matchCandidates);
    //build overall query from group by query
    sb.append("SELECT ").append(innerSelects).append("\n");
    sb.append("FROM (").append(currentFrom).append(") R\n").append(rAliasSuffix[0]).append("\n");
    sb.append("WHERE (1=1)").append(whereCondSuffix[0]).append("\n");
    sb.append(groupBySB);
    sb.append(havingSB);
    
    // Expression results are then split into full columns by the decomposition wrappers, and their
    // aliases count as pushed.
    if(satComponents.size() > 0){
      //wrap for SRT outer select
      wrapForSRTdecomp(definedVars,satComponents,sb,typeMap,null);
      pushedVars.addAll(satComponents.keySet());
    }
    // Above the grouping only group vars and select-list names exist, so later wrappers see
    // nothing else.
    definedVars.clear();
    definedVars.addAll(groupByVars);
    definedVars.addAll(selDesc.getSelectList());
    return sb.toString();
  }
 
  /**
   * Splits select expressions into layers so that an expression using an earlier alias is computed
   * one layer further out. For SELECT (?a+1 AS ?b) (?b*2 AS ?c), ?b goes in partition 0; ?c reads
   * ?b, which is not yet defined, so it starts partition 1. Each partition becomes a nested
   * wrapper, the first one innermost.
   */
  private String wrapSelectExpressions(String currSQL,Set<String> aggCardUnMasked) throws RDFException{
    String inner = currSQL;
    List<List<SelectExpression>> exprPartitions = new ArrayList<List<SelectExpression>>();
    List<Set<String>> defCond = new ArrayList<Set<String>>();
    Set<String> lastBind = new HashSet<String>();
    List<SelectExpression> currExpr = new ArrayList<SelectExpression>();
    //build a variable select expression for each defined var missing from the select list
    for(String def : definedVars){
      if(!selDesc.containsVar(def)){
        ASTTripleAtom atom = new ASTTripleAtom(73);
        atom.type = 0;
        atom.name = def;
        SelectExpression vSE = new SelectExpression();
        vSE.setVar(atom);
      }
    }
    
    //partition the expressions by their dependencies on earlier aliases
    for(SelectExpression expr : selDesc.getSelectExpressions()){
      //include any aliased previous vars
      Set<String> internalDef = new HashSet<String>(definedVars);
      // Earlier aliases are in scope even within the same partition, which lets an expression
      // refer to them.
      internalDef.addAll(lastBind);
      if(ctx.allowUnDefVarsInExpr){
        expr.processUnDefVars(internalDef);
      }
      expr.setInScopeVars(internalDef);
      expr.setDefBoundVars(aggCardUnMasked);
      //sets expressions defBound vars and join vars.
      expr.prepareExpression();
      // Bare vars without an expression are prepared but not placed in any partition.
      if(expr.getExpr() == null){
        continue;
      }
      // Crossing this boundary closes the current partition and marks all aliases so far as
      // defined; the snapshot in defCond is what the next layer may read.
      if(!definedVars.containsAll(expr.getVars())){
        //move to next partition index and clear
        exprPartitions.add(currExpr);
        currExpr = new ArrayList<SelectExpression>();
        definedVars.addAll(lastBind);
        defCond.add(new HashSet<String>(definedVars));
      }
      //update current
      currExpr.add(expr);
      lastBind.add(expr.getVarStr());
    }
    
    // The last open partition is closed here, and the final defined set includes all aliases.
    if(currExpr.size() > 0){
      //if last partition is a partition add to list
      exprPartitions.add(currExpr);
      definedVars.addAll(lastBind);
      defCond.add(new HashSet<String>(definedVars));
    }
    
    //check the BIND variables for naming conflicts
    validateSelectExpressions();
   
    //traverse from last to front so each partition carries the ancillary needs of later ones
    List<List<String[]>> ancInfo = new ArrayList<List<String[]>>(exprPartitions.size());
    for(int i=0;i<exprPartitions.size();i++){
      ancInfo.add(new ArrayList<String[]>());
    }
    
    // Walks from the last partition back. The ancillary columns needed by partition i are added to
    // every earlier partition: with three partitions, partition 2's go to 1 and 0, and partition
    // 1's go to 0. Inner layers thus carry ANC$ columns through to the outer layers that read
    // them.
    for(int i=exprPartitions.size()-1;i>=0;i--){
      List<String[]> curSet = new ArrayList<String[]>();
      for(SelectExpression se: exprPartitions.get(i)){
        Filter exp = se.getExpr();
        if(exp == null){
          continue;
        }
        curSet.addAll(exp.extractAncInfoForAnc());
      }
      //add to all predecessor participants
      for(int j=i-1;j>=0;j--){
        (ancInfo.get(j)).addAll(curSet);
      }
    }

    //generate nested select expressions with needed join ins
    for(int i=0;i<exprPartitions.size();i++){
      inner = wrapForSPARQLSelectExpr(inner,exprPartitions.get(i),aggCardUnMasked,defCond.get(i),ancInfo.get(i));
    }
    return inner;
  }
  
  private String wrapForSPARQLSelectExpr(String currSQL,List<SelectExpression> selectExprs,Set<String> aggCardUnMasked,Set<String> internalLocalUnMaskedDef, List<String[]> ancInfo) throws RDFException{
    StringBuffer sb = new StringBuffer("");
    // Bind special-case aliases that are not yet pushed are added as extra FROM items named by
    // their alias.
    Set<ASTTripleAtom.BindVar> aliasPush = new HashSet<ASTTripleAtom.BindVar>();
    
    Set<String> matchCandidates = new HashSet<String>();
     
    //SELECT EXPR
    for(SelectExpression expr : selectExprs){
      // Join vars defined at this layer but not pushed have their values joined back through the
      // child.
      for(String var : expr.getJoinVars()){
        if(!pushedVars.contains(var) && internalLocalUnMaskedDef.contains(var)){
          matchCandidates.add(var);
        }
      }
      if(expr.isBindSpecialCase() && !pushedVars.contains(expr.getVarStr())){
        aliasPush.add(expr.getVar().getBindVar());
      }
    }
    
    Map<String,List<String>> outerSelectComponents = new HashMap<String,List<String>>();
    Map<String,String>valueComponents = new HashMap<String,String>();
    Map<String,String>varComponentMatch = new HashMap<String,String>();
    
    String[] rAliasSuffix = new String[1];
    rAliasSuffix[0] = "";  
    String[]  whereCondSuffix = new String[1];
    whereCondSuffix[0] = "";

    if(!matchCandidates.isEmpty() && getNumChildren() > 0){
      getChild(0).genOuterSelectComponents(matchCandidates,aggCardUnMasked,outerSelectComponents,rAliasSuffix,whereCondSuffix,valueComponents);
    }
    
    String outerHintSpecial = buildFinalValueJoinHint(valueComponents.values());
    //at this level the select expression variables and components are defined 
    //always expose
    for(String v : pushedVars){
      valueComponents.put(v,"R."+v);
    }
    for(String v: internalLocalUnMaskedDef){
      varComponentMatch.put(v,"R."+v+vid_alias);
    }
    Map<String,Integer> typeMap = new HashMap<String,Integer>();
    Map<String,List<String>> satComponents = new HashMap<String,List<String>>();
    Set<String> preserveVarNull = new HashSet<String>();
    for(SelectExpression se : selectExprs){
      if(se.getExpr() == null){
        continue;
      }
      preserveVarNull.add(se.getVarStr());      
    }

    String init = "R";
    // Expression aliases are excluded from the pass-through columns, because addSRTselection emits
    // them below.
    String innerSelects = buildValJoinSelect(internalLocalUnMaskedDef,matchCandidates,outerSelectComponents,null,preserveVarNull,null,null);
    //add ancillary variables associated with the projected expressions
    if(ancInfo.size() > 0){
      StringBuffer ancSB = new StringBuffer("");
      // Ancillary columns needed by outer layers are passed through from R.
      if(addAncProjections(ancInfo,ancSB)){
        innerSelects += "\n," + ancSB.toString();
      }
    }
    // Kept apart so that each expression gets the complete query text through setCurrSQL, while sb
    // still holds only the FROM and WHERE part.
    String beginFrom = "SELECT " + outerHintSpecial + " " + innerSelects + "\n";
    sb.append("FROM (\n");
    sb.append(currSQL).append("\n) ").append(init).append("\n");
    if(!aliasPush.isEmpty()){
      for(ASTTripleAtom.BindVar b : aliasPush){
        sb.append(", "+b.getAlias()+" "+b.getAlias());
      }
      sb.append("\n");
    }
   
    if(!matchCandidates.isEmpty()){
      sb.append(rAliasSuffix[0]).append("\n");
      sb.append("WHERE (1=1) ").append(whereCondSuffix[0]).append("\n");
    }else{
      sb.append("WHERE (1=1)");
    }
    
    for(SelectExpression se : selectExprs){
      if(se.getExpr() == null){
        continue;
      }
      Filter expr = se.getExpr();
      //save type so that it can be extracted in the next level
      typeMap.put(se.getVarStr(),Filter.getNodeRetType(expr.getFilterTree(), ctx.funcTypeMap,ctx));
      if(se.isBindSpecialCase()){
        expr = se.getBindVarExpr();
      }
      expr.setSQLGenCtx(ctx);
      expr.setCurrSQL(beginFrom+sb.toString(),QueryUtils.getDistinctVars(internalLocalUnMaskedDef,preserveVarNull),pushedVars,getAllLexVars(),
                      internalLocalUnMaskedDef);
      String[] selExprsSql =  expr.toSelectExprSQL("R."+se.getVarStr()+srt_alias,valueComponents,varComponentMatch,ctx.funcTypeMap, ctx.funcHandMap);
      List<String> components = new ArrayList<String>(12);
      components.add(selExprsSql[2] + " || " + selExprsSql[3]);
      components.add(selExprsSql[0]);
      components.add(selExprsSql[2]);
      //add both value, suffix and srt for sort resolution on outer key.
      components.add(selExprsSql[3]);
      components.add(selExprsSql[1]);
      components.add(selExprsSql[6]);
      components.add(selExprsSql[4]);
      components.add(selExprsSql[5]);
      components.add(selExprsSql[7]);
      components.add(selExprsSql[8]);
      components.add(selExprsSql[9]);
      components.add(selExprsSql[10]);
      satComponents.put(se.getVarStr(),components);
    }
    
    if(satComponents.size() > 0){
      innerSelects = addSRTselection(satComponents, innerSelects, typeMap);
    }
    
    //build overall query from sat
    sb.insert(0,"SELECT " + outerHintSpecial + " " + innerSelects + "\n");
    pushedVars.addAll(matchCandidates);
    
    if(satComponents.size() > 0){
      wrapForSRTdecomp(internalLocalUnMaskedDef,satComponents,sb,typeMap,ancInfo);
      pushedVars.addAll(satComponents.keySet());
    }
    return sb.toString();
  }
  
  /**
   * Appends each expression's columns to innerSelects. For return types 4 or 12 these are nine
   * columns (slots 0 to 7, and slot 9 as the term). Any other type gets only the id slot 1 and
   * slot 10 under the srt alias. A lone NULL list is replaced rather than extended.
   */
  private String addSRTselection(Map<String,List<String>> satComponents, String innerSelects,Map<String,Integer> typeMap){
    boolean next = false;
    if(innerSelects.equals("NULL")){
      next = false;
      innerSelects = "";
    }else{
      next = true;
    }
    for(Map.Entry<String,List<String>> e : satComponents.entrySet()){
      innerSelects += "\n";
      String var = e.getKey();
      List<String> components = e.getValue();
      int retType = typeMap.get(e.getKey());
      if(retType == 4 || retType == 12){
        String[] projTerms = new String[9];
        String[] asTerms = new String[9];
        projTerms[0] = components.get(0);
        projTerms[1] = components.get(1);
        projTerms[2] = components.get(2);
        projTerms[3] = components.get(3);
        projTerms[4] = components.get(4);
        projTerms[5] = components.get(5);
        projTerms[6] = components.get(6);
        projTerms[7] = components.get(7);
        projTerms[8] = components.get(9);
        asTerms[0] = var+finalCols[0];
        asTerms[1] = var+finalCols[1];
        asTerms[2] = var+finalCols[2];
        asTerms[3] = var+finalCols[3];
        asTerms[4] = var+finalCols[4];
        asTerms[5] = var+finalCols[5];
        asTerms[6] = var+finalCols[6];
        asTerms[7] = var+finalCols[7];
        asTerms[8] = var+term_alias;
        for(int j=0;j < 9;j++){
          if(next){
            innerSelects += ", ";
          }
          innerSelects += QueryUtils.buildAliasExpr(ctx,projTerms[j],asTerms[j]);
          next = true;
        }
      }else{
        if(next){
          innerSelects+= ", ";
        }
        innerSelects += QueryUtils.buildAliasExpr(ctx,components.get(1),var+finalCols[1])+", ";
        innerSelects += QueryUtils.buildAliasExpr(ctx,components.get(10),var+srt_alias);
      }
      next = true;
    }
    return innerSelects;
  }
 
  /**
   * Appends R.ANC$ followed by the second field of each entry, comma-separated from any existing
   * text. It returns whether sb now has content, which callers use to decide on a following
   * separator.
   */
  private boolean addAncProjections(List<String[]> ancInfo,StringBuffer sb){
    boolean next = sb.length() > 0;
    if( ancInfo != null){
      for(String[] ancConds : ancInfo){
        if(next){
          sb.append(",");
        }
        sb.append("\n").append("R.ANC$"+ancConds[1]);
        next = true;
      }
    }
    return next;
  }
  
  /**
   * Wraps sb in up to three selects, each repeating the columns of the other defined vars and the
   * ANC$ columns. The first renames expression columns, the second derives value, CLOB and term
   * columns, and the third, unless ctx.useExactForExpr, rebuilds components from the term. Each
   * layer is inserted in front of sb and closed with ) R WHERE (1=1).
   */
  private void wrapForSRTdecomp(Set<String> definedVars, Map<String,List<String>> satComponents, StringBuffer sb, Map<String,Integer> typeMap, List<String[]> ancInfo){
    String init = "R";
    String decompSelect = buildValJoinSelect(definedVars,new HashSet<String>(),null,null,satComponents.keySet(),null,null);
    if(decompSelect.equals("NULL")){
      decompSelect = "";
    }
    String[] projTerms = new String[9];
    String[] asTerms = new String[9];
    int type;
    boolean next;
    StringBuffer sb2 = new StringBuffer("");
    sb2.append(decompSelect);
    next = true;
    if(sb2.length() == 0){
      next = false;
    }
    ////////////////////////
    // generate outer with SRT
    ////////////////////////
    for(Map.Entry<String,List<String>> e: satComponents.entrySet()){
      sb2.append("\n");
      String var = e.getKey();
      List<String> components = e.getValue();
      type = typeMap.get(e.getKey());
      int size = 2;
      if(type == 4 || type == 12){
        size = 9;
        projTerms[0] = init+"."+var+finalCols[0];
        projTerms[1]=init+"."+var+finalCols[1];
        projTerms[2]=init+"."+var+finalCols[2];
        projTerms[3]=init+"."+var+finalCols[3];
        projTerms[4]=init+"."+var+finalCols[4];
        projTerms[5]=init+"."+var+finalCols[5];
        projTerms[6]=init+"."+var+finalCols[6];
        projTerms[7]=init+"."+var+finalCols[7];
        projTerms[8]=init+"."+var+term_alias;
        //asTerms[0] need to match columns
        asTerms[0]=var+finalCols[0];
        asTerms[1]=var+finalCols[1];
        asTerms[2]=var+finalCols[2];
        asTerms[3]=var+finalCols[3];
        asTerms[4]=var+finalCols[4];
        asTerms[5]=var+finalCols[5];
        asTerms[6]=var+finalCols[6];
        asTerms[7]=var+finalCols[7];
        asTerms[8]=var+term_alias;
      }else{
        // For types other than 4 and 12, only the id and slot 11 under the srt alias pass through
        // the first layer.
        size = 2;
        projTerms[0] = init+"."+var+finalCols[1];
        projTerms[1] = components.get(11);
        //asTerms[0] need to match columns
        asTerms[0]=var+finalCols[1];
        asTerms[1]=var+srt_alias;
      }
      for(int j=0;j<size;j++){
        if(next){
          sb2.append(", ");
        }
        sb2.append(QueryUtils.buildAliasExpr(ctx,projTerms[j],asTerms[j]));
        next = true;
      }
      next = true;
    }
    if(addAncProjections(ancInfo,sb2)){
      next = true;
    }
    String decompForNoMerge = "";
    // NO_MERGE keeps each layer a separate subquery unless ctx.disableSelExprNoMerge; with bit 8
    // of contextFlags MERGE is requested instead.
    if(!ctx.disableSelExprNoMerge){
      decompForNoMerge = "/*+ NO_MERGE(R) */ ";
    }else if((ctx.contextFlags & 8) > 0){
      decompForNoMerge = "/*+ MERGE(R) */ ";
    }
    decompForNoMerge = "SELECT " + decompForNoMerge;
    sb.insert(0,decompForNoMerge+sb2.toString() + "\nFROM (\n");
    sb.append("\n) R\n");
    sb.append("WHERE (1=1)");
    
    ////////////////////////
    // generate RDF_T
    ////////////////////////
    sb2 = new StringBuffer(decompSelect);
    next = true;
    if(sb2.length() == 0){
      next = false;
    }
    for(Map.Entry<String,List<String>> e: satComponents.entrySet()){
      sb2.append("\n");
      String var = e.getKey();
      type = typeMap.get(e.getKey());
      int size = 3;
      if(type != 4 && type != 12){
        List<String> components = e.getValue();
        // Types 21, 23 and 25 are treated as CLOB values and are split by length using the helpers
        // below.
        boolean clobType = type == 21 || type == 23 || type == 25;
        if(ctx.useExactForExpr){
          if(!clobType){
            projTerms[0] = components.get(0);
            projTerms[2] = components.get(2);
            projTerms[5] = components.get(5);
          }else{
            projTerms[0] = buildVcFromClobExpr(components.get(5),components.get(7),components.get(6));
            projTerms[2] = buildVcFromClobExpr(components.get(5),components.get(7),components.get(6));
            projTerms[5] = buildClobFromClobExpr(components.get(5),components.get(7),components.get(6));
          }
          size = 9;
          projTerms[1] = init+"."+var+finalCols[1];
          projTerms[3] = components.get(3);
          projTerms[4] = components.get(4);
          projTerms[6] = components.get(6);
          projTerms[7] = components.get(7);
          projTerms[8] = components.get(9);
          
          //remove chr0 from value name, prefix and suffix for these types
          if(type == 5 || type == 6 || type == 7 || type == 8 || type == 9
             || type == 10 || type == 11 || type == 20 || type == 27 || type == 28){
            projTerms[0] = removeChr0(projTerms[0]);
            projTerms[2] = removeChr0(projTerms[2]);
            projTerms[3] = removeChr0(projTerms[3]);
          }
          
          asTerms[0] = var+finalCols[0];
          asTerms[1] = var+finalCols[1];
          asTerms[2] = var+finalCols[2];
          asTerms[3] = var+finalCols[3];
          asTerms[4] = var+finalCols[4];
          asTerms[5] = var+finalCols[5];
          asTerms[6] = var+finalCols[6];
          asTerms[7] = var+finalCols[7];
          asTerms[8] = var+term_alias;
        }else{
          // Without the exact mode only three columns remain: id, CLOB value and term. The
          // components are rebuilt from the term in the third layer.
          size = 3;
          if(!clobType){
            projTerms[1] = components.get(5);
          }else{
            projTerms[1] = buildClobFromClobExpr(components.get(5),components.get(7),components.get(6));
          }
          projTerms[0] = init+"."+var+finalCols[1];
          projTerms[2] = components.get(9);
          asTerms[0] = var+finalCols[1];
          asTerms[1] = var+finalCols[5];
          asTerms[2] = var+term_alias;
        }
      }else{
        // Types 4 and 12 already have all their columns, so they are only passed through by name.
        if(ctx.useExactForExpr){
          size = 9;
          projTerms[0] = init+"."+var+finalCols[0];
          projTerms[1] = init+"."+var+finalCols[1];
          projTerms[2] = init+"."+var+finalCols[2];
          projTerms[3] = init+"."+var+finalCols[3];
          projTerms[4] = init+"."+var+finalCols[4];
          projTerms[5] = init+"."+var+finalCols[5];
          projTerms[6] = init+"."+var+finalCols[6];
          projTerms[7] = init+"."+var+finalCols[7];
          projTerms[8] = init+"."+var+term_alias;
          asTerms[0] = var+finalCols[0];
          asTerms[1] = var+finalCols[1];
          asTerms[2] = var+finalCols[2];
          asTerms[3] = var+finalCols[3];
          asTerms[4] = var+finalCols[4];
          asTerms[5] = var+finalCols[5];
          asTerms[6] = var+finalCols[6];
          asTerms[7] = var+finalCols[7];
          asTerms[8] = var+term_alias;
        }else{
          size = 3;
          projTerms[0] = init+"."+var+finalCols[1];
          projTerms[1] = init+"."+var+term_alias;
          projTerms[2] = init+"."+var+finalCols[5];
          asTerms[0] = var+finalCols[1];
          asTerms[1] = var+term_alias;
          asTerms[2] = var+finalCols[5];
        }
      }
      for(int j=0;j<size;j++){
        if(next){
          sb2.append(", ");
        }
        sb2.append(QueryUtils.buildAliasExpr(ctx,projTerms[j],asTerms[j]));
        next = true;
      }
      next = true;
    }
    if(addAncProjections(ancInfo,sb2)){
      next = true;
    }
    
    sb.insert(0,decompForNoMerge+sb2.toString() + "\nFROM (\n");
    sb.append("\n) R\n");
    sb.append("WHERE (1=1)");
    
    ////////////////////////
    // generate runtime term closure for lexicals
    ////////////////////////
    
    if(!ctx.useExactForExpr){
      sb2 = new StringBuffer(decompSelect);
      next = true;
      if(sb2.length() == 0){
        next = false;
      }
      for(Map.Entry<String,List<String>> e: satComponents.entrySet()){
        sb2.append("\n");
        String var = e.getKey();
        type = typeMap.get(e.getKey());
        int size = 9;
        // Rebuilds the components from the term column. VTYPE fills position 4; VNAME, VNPFX and
        // VNSFX fill 0, 2 and 3, or are nulled when the CLOB column 5 is set. LTYPE fills 6 and
        // LATAG fills 7.
        projTerms[0] = init+"."+var+finalCols[1];
        projTerms[1] = "MDSYS.SDO_RDF.VTYPE("+init+"."+var+term_alias+")";
        projTerms[2] = "NVL2("+init+"."+var+finalCols[5]+",NULL,MDSYS.SDO_RDF.VNAME("+init+"."+var+term_alias+"))";
        projTerms[3] = "NVL2("+init+"."+var+finalCols[5]+",NULL,MDSYS.SDO_RDF.VNPFX("+init+"."+var+term_alias+"))";
        projTerms[4] = "NVL2("+init+"."+var+finalCols[5]+",NULL,MDSYS.SDO_RDF.VNSFX("+init+"."+var+term_alias+"))";
        projTerms[5] = "MDSYS.SDO_RDF.LTYPE("+init+"."+var+term_alias+")";
        projTerms[6] = "MDSYS.SDO_RDF.LATAG("+init+"."+var+term_alias+ ")";
        projTerms[7] = init+"."+var+finalCols[5];
        projTerms[8] = init+"."+var+term_alias;
        //asTerms need to match the projected terms
        asTerms[0]=var+finalCols[1];
        asTerms[1]=var+finalCols[4];
        asTerms[2]=var+finalCols[0];
        asTerms[3]=var+finalCols[2];
        asTerms[4]=var+finalCols[3];
        asTerms[5]=var+finalCols[6];
        asTerms[6]=var+finalCols[7];
        asTerms[7]=var+finalCols[5];
        asTerms[8]=var+term_alias;
        for(int j=0;j<size;j++){
          if(next){
            sb2.append(", ");
          }
          sb2.append(QueryUtils.buildAliasExpr(ctx,projTerms[j],asTerms[j]));
          next = true;
        }
        next = true;
      }
      if(addAncProjections(ancInfo,sb2)){
        next = true;
      }
      sb.insert(0,decompForNoMerge+sb2.toString() + "\nFROM (\n");
      sb.append("\n) R\n");
      sb.append("WHERE (1=1)");
    }
  }
  
  private String removeChr0(String expr){
    // REPLACE with no replacement argument removes every CHR(0) character.
    return "REPLACE("+expr+",CHR(0))";
  }
  
  private String buildVcFromClobExpr(String clob,String len1,String len2){
    // Gives the text form of a CLOB when its computed term length is at most 4000, and NULL
    // otherwise. buildClobFromClobExpr covers the longer case, so the 4000 threshold puts each
    // non-null value into one column or the other.
    return "(NVL2("+clob+",(CASE WHEN "+QueryUtils.computeClobTermLen(clob,len1,len2)+" <= "+4000+" THEN TO_CHAR("+clob+") ELSE NULL END), NULL))";
  }
  
  private String buildClobFromClobExpr(String clob,String len1,String len2){
    return "(NVL2("+clob+",(CASE WHEN "+QueryUtils.computeClobTermLen(clob,len1,len2)+" > "+4000+" THEN "+clob+" ELSE NULL END), NULL))";
  }
  
  /**
   * Performs DISTINCT as a GROUP BY over the select vars, using the id column, or the term column
   * for lexical vars. Other columns take MIN, and defined vars outside the select list become
   * nulls. Select vars the child never defines first get null id columns so they can be grouped.
   */
  private String wrapForSPARQLDistinct(String currSQL){
    StringBuffer sb = new StringBuffer("");
    Set<String> lexVars = getAllLexVars();
    Set<String> selectListVars = new HashSet<String>();
    selectListVars.addAll(selDesc.getSelectList());
    Set<String> nonDefVars = new HashSet<String>();
    for(String v : selectListVars){
      if(!definedVars.contains(v)){
        nonDefVars.add(v);
      }
    }
    String wrapRowNumVal = null;
    // When rows are numbered, MIN keeps each group's lowest SEM$ROWNUM for wrapForReSort.
    if(rowNumProjected){
      wrapRowNumVal = "R.SEM$ROWNUM";
    }
    StringBuffer distinctInx = new StringBuffer("");
    if(nonDefVars.isEmpty()){
      distinctInx.append(currSQL);
    }else{
      distinctInx.append("SELECT ");
      distinctInx.append(buildWrapperSelect(null,wrapRowNumVal,nonDefVars)).append("\n");
      distinctInx.append("FROM (").append(currSQL).append(") R");
    }
    StringBuffer innerSelect = new StringBuffer("SELECT "+buildWrapperSelect(selectListVars,wrapRowNumVal,null));
    StringBuffer groupBy = new StringBuffer("GROUP BY ");
    String term;
    for(String v : selectListVars){
      int index = 0;
      if(lexVars.contains(v)){
        index = 8;
      }
      term = "R."+v+varProjColumns[index];
      QueryUtils.appendToList(groupBy,term,", ", "GROUP BY ");
    }
    String inner = "FROM (" + distinctInx.toString() + ") R";
    sb.append(innerSelect).append("\n").append(inner).append("\n");
    sb.append(groupBy);
    return sb.toString();
  }
  
  private String wrapForSPARQLOrderBy(String currSQL,Set<String> aggCardUnMasked,boolean applyLimit) throws RDFException{
    StringBuffer sb = new StringBuffer("");
    // The order conditions are cleaned against the currently defined vars before their vars are
    // read.
    this.solnMod.cleanupOrderConds(definedVars, ctx.funcTypeMap);
    //determines orderBy variable pushdown
    Set<String> allOrderVars = this.solnMod.getVars();
    //for order by force top projected vars to be projected down 
    if(orderByExists){
      // With ORDER BY, the top projected vars are also joined back here, so their values are
      // present below the numbering layer.
      allOrderVars.addAll(topProjVars);
    }
    //projected if defined and not previously pushed
    Set<String> projVars = new HashSet<String>();
    for(String v : allOrderVars){
      if(!pushedVars.contains(v) && definedVars.contains(v)){
        projVars.add(v);
      }
    }
    Map<String,List<String>> outerSelectComponents = new HashMap<String,List<String>>();
    Map<String,String>valueComponents = new HashMap<String,String>();
    String[] rAliasSuffix = new String[1];
    rAliasSuffix[0] = "";
    String[]  whereCondSuffix = new String[1];
    whereCondSuffix[0] = "";
    if(!projVars.isEmpty() && getNumChildren() > 0){
      getChild(0).genOuterSelectComponents(projVars,aggCardUnMasked,outerSelectComponents,rAliasSuffix,whereCondSuffix,valueComponents);
    }
    String outerHintSpecial = buildFinalValueJoinHint(valueComponents.values());
    //at this level the select expression variables and components are defined 
    //always expose
    for(String v : pushedVars){
      valueComponents.put(v,"R."+v);
    }
    int limit = -1;
    // The limit covers the rows the offset skips: LIMIT 10 OFFSET 20 keeps ROWNUM <= 30, and the
    // outer SEM$ROWNUM > 20 leaves rows 21 to 30.
    if(applyLimit && limitExists){
      limit = solnMod.getLimit();
      int offset = solnMod.getOffset();
      if(limit >= 0 && offset >= 0){
        limit += offset;
      }
    }
    String orderBy = buildSPARQLOrderBy(valueComponents);
    String innerSelect = buildValJoinSelect(definedVars,projVars,outerSelectComponents,null,null,null,null);
    //push projVars to inner for extended order by
    pushedVars.addAll(projVars);
    String outerSelect = buildWrapperSelect(null,"ROWNUM",null);
    sb.append("SELECT ").append(outerHintSpecial).append(" ").append(outerSelect).append("\n");
    sb.append("FROM (\n");
    // Without order conditions the inner ordering layer is omitted; the rows are only numbered,
    // for example for an OFFSET without ORDER BY.
    if(orderBy.length() > 0){
      sb.append("SELECT ").append(innerSelect).append("\n");
      sb.append("FROM (\n");
    }
    sb.append(currSQL).append("\n) R\n");
    if(orderBy.length() > 0){
      sb.append(rAliasSuffix[0]).append("\n");
      sb.append("WHERE (1=1) ").append(whereCondSuffix[0]).append("\n");
      sb.append(orderBy).append("\n) R\n");
    }
    sb.append("WHERE (1=1)");
    if(limit >= 0){
      sb.append(" AND ROWNUM <= " + Integer.toString(limit));
    }
    return sb.toString();
  }
  
  /**
   * Joins the SQL of each order condition. When activeGraph.type is 0, the graph's vid, or its
   * term if lexical, is put first. This makes each graph's rows get consecutive SEM$ROWNUM values,
   * which the per-graph window in wrapForLimitOffset counts from.
   */
  private String buildSPARQLOrderBy(Map<String,String> valueComponents) throws RDFException{
    StringBuffer sb = new StringBuffer("");
    for(OrderCond oCond : solnMod.getOrderConds()){
      QueryUtils.appendToList(sb, oCond.toSQL(valueComponents,ctx.funcTypeMap, ctx.funcHandMap), ",\n", "");
    }
    //order by graph first
    if(graphQuery && activeGraph.type == 0){
      String name = activeGraph.name;
      String term1 = name+vid_alias;
      Set<String> lexVars = getAllLexVars();
      if(lexVars.contains(name)){
        term1 = name+term_alias;
      }
      if(sb.length() > 0){
        term1 += ", ";
      }
      sb.insert(0, term1);
    }
    if(sb.length() > 0){
      sb.insert(0, " ORDER BY ");
    }
    return sb.toString();
  }
  
  /**
   * Applies LIMIT and OFFSET over SEM$ROWNUM. When activeGraph.type is 0 they apply per graph,
   * starting from each graph's lowest row number. Otherwise they apply once over all rows, as in
   * the final select.
   */
  private String wrapForLimitOffset(String currSQL,boolean handledLimit){
    StringBuffer sb = new StringBuffer("");
    if(graphQuery && activeGraph.type == 0){
      String outerSelect = buildWrapperSelect(null,"SEM$ROWNUM",null);
      String graphCol = activeGraph.name+vid_alias;
      Set<String> lexVars = getAllLexVars();
      if(lexVars.contains(activeGraph.name)){
        graphCol = activeGraph.name+term_alias;
      }
      // R_MIN holds each graph's smallest SEM$ROWNUM minus 1. For a graph numbered 11 to 20 with
      // OFFSET 2 LIMIT 3, the minimum is 10, and the rows kept are those above 12 and up to 15,
      // that is 13 to 15.
      String minRnum = "(SELECT "+graphCol+", (MIN(SEM$ROWNUM) - 1) MIN$ROWNUM\nFROM ("+currSQL+")\nGROUP BY "+graphCol+")";
      sb.append("SELECT ").append(outerSelect).append("\n");
      sb.append("FROM ("+currSQL+") R,\n");
      sb.append(minRnum + " R_MIN\n");
      sb.append("WHERE R." + graphCol + "=R_MIN." + graphCol);
      int offset = -1;
      int limit = -1;
      if(limitExists || offsetExists){
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();
        if(offset >= 0){
          sb.append(" AND R.SEM$ROWNUM > (R_MIN.MIN$ROWNUM + ").append(offset).append(")");
        }
        if(limit >= 0 && !handledLimit){
          if(offset >= 0){
            limit = limit + offset;
          }
          sb.append(" AND R.SEM$ROWNUM <= (R_MIN.MIN$ROWNUM + ").append(limit).append(")");
        }
      }
    }else{
      String outerSelect = buildWrapperSelect(null,"SEM$ROWNUM",null);
      sb.append("SELECT ").append(outerSelect).append("\n");
      sb.append("FROM (").append(currSQL).append(") R\n");
      sb.append("WHERE (1=1)");
      int offset = -1;
      int limit = -1;
      if(limitExists || offsetExists){
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();
        if(offset >= 0){
          sb.append(" AND R.SEM$ROWNUM > ").append(offset);
        }
        if(limit >= 0 && !handledLimit){
          sb.append(" AND ROWNUM <= ").append(limit);
        }
      }
    }
    return sb.toString();
  }
   
  private boolean needResort(){
    // LIMIT and OFFSET count the rows after DISTINCT, so these are numbered again in their order.
    return distinctExists && (solnMod.hasLimit() || solnMod.hasOffset());
  }
  
  private boolean isNGLimitSpecialCase(){
    // True for LIMIT or OFFSET in a graph query whose activeGraph.type is 0. toSQL then routes
    // both through wrapForLimitOffset, and the limit is not pushed to the child.
    return (limitExists || offsetExists) && graphQuery && (activeGraph.type == 0);
  }

  /**
   * Debug dump of this node: type, projections, descriptors, graph, var sets, BGP and filters,
   * followed by each child indented two more spaces.
   */
  public String toString(String prefix){
    String res = prefix+getClass().getName()+": Type ["+type+"]\n";
    res += prefix+"Projections: " + projectVars + "\n"; 
    res += selDesc.toString(prefix);
    res += solnMod.toString(prefix);
    if(isGraphQuery()){
      res += prefix + "GRAPH: [" + activeGraph.name + "]" + " [unmaskGraph=" + unmaskGraph + "]\n"; 
    }
    res += prefix+"Required Lex Vars: [";
    // The lexical var sets are printed only when they have been computed; otherwise empty brackets
    // appear.
    if(myRequiredLexVars != null){
      for(String s : myRequiredLexVars){
        res += s + " ";
      }
    }
    res += "]\n";
    res += prefix+"Lex Vars: [";
    if(myAllLexVars != null){
      for(String s : myAllLexVars){
        res += s + " ";
      }
    }
    res += "]\n";
    res += prefix+"PLS Vars: [";
    for(String s : plsVars){
      res += s + " ";
    }
    res += "]\n";
    res += prefix+"BGP: \n";
    res += myBGP.toString(prefix)+"\n";
    for(Filter f : myFilters){
      res += f.toString(prefix) + "\n";
    }
    for(SPARQLTreeNode child : children){
      res += child.toString(prefix + "  ") + "\n"; 
    }
    return res;
  }
}
