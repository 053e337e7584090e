package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import oracle.spatial.rdf.server.parser.ASTTripleAtom;

public class RelationalSPARQLTreeNode implements SPARQLTreeNode{
  protected static final String LHS_ALIAS = "r1";
  protected static final String RHS_ALIAS = "r2";
  protected static final String MAIN_ALIAS = "R";

  protected SQLGenContext ctx;

  protected int type;
  protected SPARQLBGP myBGP;
  protected List<Filter> myFilters;

  protected SPARQLTreeNode parent;
  protected List<SPARQLTreeNode> children;


  protected Set<String> projectVars;


  protected List<Filter> localBGPFilters;          // Local filters that have to be done in a BGP query
  protected List<Filter> localNonBGPFilters;       // Local filters that have to be done outside a BGP query
  protected List<List<Filter>> childJoinFilters;   // join filters for each of the children

  protected Set<String> bgpProjectSuperSet;
  protected List<Set<String>> childProjectSuperSets;


  protected String vid_alias = "$RDFVID";
  protected String vtype_alias = "$RDFVTYP";
  protected String prefix_alias = "$_PREFIX"; /* for LID */
  protected String suffix_alias = "$_SUFFIX"; /* for LID */
  protected String litType_alias = "$RDFLTYP";
  protected String langType_alias = "$RDFLANG";
  protected String longLit_alias = "$RDFCLOB";

  protected int limit;

  // Used for projections
  protected String[] varProjColumns;

  protected boolean graphQuery = false;
  protected ASTTripleAtom activeGraph = null;

  //TODO: Add Parser.Op type information
  public RelationalSPARQLTreeNode( int type, SQLGenContext ctx, int contextFlags ) {
    this.ctx = ctx;

    this.type = type;
    this.myBGP = new RelationalBGP( contextFlags, ctx );
    this.myFilters = new ArrayList<Filter>();
    this.projectVars = new HashSet<String>();
    this.parent = null;
    this.children = new ArrayList<SPARQLTreeNode>();
    
    this.localBGPFilters = new ArrayList<Filter>();
    this.localNonBGPFilters = new ArrayList<Filter>();
    this.childJoinFilters = new ArrayList<List<Filter>>();

    this.bgpProjectSuperSet = new HashSet<String>();
    this.childProjectSuperSets = new ArrayList<Set<String>>();

    this.varProjColumns = new String[7];
    this.varProjColumns[0] = vid_alias;
    this.varProjColumns[1] = "";
    this.varProjColumns[2] = vtype_alias;
    // LID
    this.varProjColumns[3] = prefix_alias;
    this.varProjColumns[4] = suffix_alias;
    // ~LID
    this.varProjColumns[5] = litType_alias;
    this.varProjColumns[6] = langType_alias;

    graphQuery = false;
    activeGraph = null;
  }


  public void setType( int type ) {
    this.type = type;
  }
  public void setParent( SPARQLTreeNode parent ) {
    this.parent = parent;
  }
  public void addChild( SPARQLTreeNode child ) {
    children.add( child );
  }

  public void addChild( SPARQLTreeNode child, int pos ) {
    children.add( pos, child );
  }

  public void addTriplesBlock( SPARQLTriplesBlock triples ) {
    myBGP.addTriplesBlock( triples );
  }

  public void addFilter( Filter filter ) {
    myFilters.add( filter );
  }
  public void addUserHint( String hint ) {
    myBGP.addUserHint( hint );
  }
  public String getJoinHint( String var1, String var2 ) { return ""; }

  public void pushBGP( SPARQLBGP pushedBGP, String pushCandidateVar ) {
    // A BGP is pushed only into a node that has triples of its own; otherwise the call does
    // nothing.
    if( myBGP.getNumTriples() > 0 ) {
      myBGP.pushBGP( pushedBGP, pushCandidateVar );
    }
  }

  /**
   * With no local triples, the answer comes from the children; otherwise the BGP alone decides.
   */
  public boolean needsParentBGPPushDown() {
    boolean ret = false;
    if( myBGP.getNumTriples() <= 0 ) {
      for( int i=0; i<this.getNumChildren(); i++ ) {
        if( this.getChild(i).needsParentBGPPushDown() ) return true;
      }
    }
    else {
      ret = myBGP.needsParentBGPPushDown();
    }
    return ret;
  }

  public void setIsGraphQuery( boolean graphQuery ) {
    this.graphQuery = graphQuery;
    this.myBGP.setIsGraphQuery(graphQuery);
  }
  public boolean isGraphQuery() {
    return graphQuery;
  }

  public void setActiveGraph( ASTTripleAtom activeGraph ) {
    this.activeGraph = activeGraph;
    myBGP.setActiveGraph( activeGraph ); 
  }
  public ASTTripleAtom getActiveGraph() {
    return activeGraph;
  }

  public void addJoinVarsForHint( Set<String> varSet ) {
    // Need to build a set of var names for which we have to add joins
    myBGP.addJoinVarsForHint( varSet );
  }

  public void setPushedBGPs() throws RDFException { return; }
  public void setLexVars() throws RDFException { return; }
  public void setInScopeLexVars( Set<String> lexVars ) throws RDFException { return; }
  public void initFilters() throws RDFException { return; }
  public void verifyPushedBGPs() throws RDFException { return; }
  public void propagateLexVars() throws RDFException { return; }
  public void markForUnmask() { return; }
  public void unmarkForUnmask() { return; }
  public boolean isFromBindingsTrans() { return false; }
  public void setFromBindingsTrans( boolean fromBindingsTrans ) { return; }
  public void setInScopeVars( Set<String> inScopeVars ) throws RDFException {return; }

  public void setBindIds( SortedSet<Integer> ids ) { return; }
  public SortedSet<Integer> getBindIds() { return null; }

  public void addProjectVars( Set<String> projVars ) { projectVars.addAll( projVars ); }
  public void addProjectVar( String projVar ) { projectVars.add( projVar ); }

  public Set<String> getAllLexVars() { return new HashSet<String>(); }
  public Set<String> getRequiredLexVars() { return new HashSet<String>(); }

  public void addLexVar( String lexVar ) { return; }
  public void addLexVars( Set<String> lexVars ) { return; }

  public boolean isEmpty() {
    // A node under a union is never reported empty, even with no triples and no children.
    if( this.getParent() instanceof UnionSPARQLTreeNode ) {
      return false;
    }
    if( (this.getNumChildren() == 0) && 
        ( (myBGP == null) || (myBGP.getNumTriples() == 0) ) ) {
      return true;
    }
    return false;
  }
  public boolean containsEmptyBGP() {
    if( (myBGP == null) || (myBGP.getNumTriples() == 0) ) {
      return true;
    }

    for( int i=0; i<getNumChildren(); i++ ) {
      if( getChild(i).containsEmptyBGP() ) return true;
    }
    return false;
  }

  public boolean containsEmptyLocalBGP() {
    // Context-aware queries (bit 1 or 2) always report false here, so the empty-local-BGP case is
    // not optimized for them.
    if( (ctx.contextFlags & 3) > 0 ) {
       // FOR NOW: Do not optimize context aware queries.
       return false;
    }
    if( (myBGP == null) || (myBGP.getNumTriples() == 0) ) {
      return true;
    }
    return false;
  }

  // Unclear what this algorithm is - get all the definite variables that I can
  // find
  public Set<String> getDefiniteBoundVars() {
    Set<String> boundVars = new HashSet<String>();

    boundVars.addAll( getBGPVars() );

    return boundVars;
  }

  public Set<String> getDefiniteBoundAndPushedVars() {
    Set<String> boundVars = new HashSet<String>();

    boundVars.addAll( getBGPAndPushedVars() );

    return boundVars;
  }


  public int getType() { return type; }
  public SPARQLTreeNode getParent() { return parent; }
  public SPARQLTreeNode getChild( int i ) { return children.get(i); }
  public SPARQLTreeNode removeChild( int i ) { return children.remove(i); }
  public int getNumChildren() { return children.size(); }

  /**
   * A filter is local when all its variables occur in this node's BGP or below; getNonLocalFilters
   * returns exactly the rest of myFilters.
   */
  public List<Filter> getLocalFilters() {
    // Only look at the filters listed at this and child levels.
    // To determine local, take all the the filter variables and make sure they 
    // are contained in one of the cumulative vars of the children and the BGP.
    // If we can find a parent node with the variables then we must be
    // local.
    // EXTEND Later if we localize vars under subq.

    Set<String> cumulativeVars = getCumulativeVars();
    List<Filter> localFilters = new ArrayList<Filter>();

    
    for( Filter f: myFilters ) {
      if( cumulativeVars.containsAll( f.getVars() ) ) {
        localFilters.add( f );
      }
    }

    return localFilters;
  }

  public List<Filter> getNonLocalFilters() {
    // See getLocalFilters

    Set<String> cumulativeVars = getCumulativeVars();

    List<Filter> nonLocalFilters = new ArrayList<Filter>();

    for( Filter f: myFilters ) {
      if( !cumulativeVars.containsAll( f.getVars() ) ) {
        nonLocalFilters.add( f );
      }
    }

    return nonLocalFilters;
  }

  public List<Filter> getAllFilters() { return myFilters; }


  public Set<String> getBGPVars() { return myBGP.getBGPVars(); }
  public Set<String> getBGPAndPushedVars() { return myBGP.getBGPAndPushedVars(); }

  /**
   * Only plain BGP variables are counted here, so variables pushed into a BGP never make a filter
   * look local.
   */
  public Set<String> getCumulativeVars() {
    Set<String> cumulativeVars = new HashSet<String>();

    for( SPARQLTreeNode child : children ) {
      cumulativeVars.addAll( child.getCumulativeVars() );
    }

    // This should be getBGPVars() since we dont (and shouldn't) 
    // add in the pushed vars.
    cumulativeVars.addAll( myBGP.getBGPVars() );

    return cumulativeVars;
  }

  public Set<String> getCumulativeAndPushedVars() {
    Set<String> cumulativeVars = new HashSet<String>();

    for( SPARQLTreeNode child : children ) {
      cumulativeVars.addAll( child.getCumulativeAndPushedVars() );
    }

    cumulativeVars.addAll( myBGP.getBGPAndPushedVars() );

    return cumulativeVars;
  }

  /**
   * Collects every filter variable in this subtree, whether local or not.
   */
  public Set<String> getPushCandidates() {
    Set<String> candidates = new HashSet<String>();

    for( Filter f : myFilters ) {
      candidates.addAll( f.getVars() );
    }
    for( SPARQLTreeNode child : children ) {
      candidates.addAll( child.getPushCandidates() );
    }

    return candidates;
  }

  /*
   * Returns all of the hint variables from this node and its children
   */
  public Set<String> getCumulativeHintVars() {
    Set<String> hintVars = new HashSet<String>();

    if( myBGP != null ) {
      hintVars.addAll( myBGP.getHintVars() );
    }
    for( SPARQLTreeNode child : children ) {
      hintVars.addAll( child.getCumulativeHintVars() );
    }

    return hintVars;
  }

  public Set<String> getProjectVars() { return projectVars; }

  public void genOuterSelectComponents( Set<String> projectVars, 
                               Set<String> filterVars, 
                               Map<String, List<String> > filterMap,
                               String[] prefixArray, 
                               String[] suffixArray,
                               Map<String,String> lidMap ) {

    // TODO: Clean up this interface. Visitor candidate??
    myBGP.genOuterSelectComponents( projectVars, filterVars, filterMap, 
                                    prefixArray, suffixArray, lidMap );
  }

  public String buildSubQForCLOB( String lexVar, String lexSignature, 
                                  String confMaskParam ) {
    return myBGP.buildSubQForCLOB( lexVar, lexSignature, confMaskParam );
  }

  public void pushJoinVarsForHint( ) {
    return;
  }

  public void setLimit( int limit ) {
    this.limit = limit;
  }



  // SQL for this node, joining the BGP with each child in turn
  public String toSQL() throws RDFException {
    StringBuffer sql = new StringBuffer( "" );
    String lSQL, rSQL, lAlias, rAlias;
    lSQL = rSQL = "";
    lAlias = rAlias = "";
    Set<String> lVars = null;
    Set<String> rVars = null;
    Set<String> lDefNewVars = null;

    // Needed in toSQL
    // TODO: Reorg for prop
    allocateFilters();
    setProjections();

    int i, numChildren;
    SPARQLTreeNode ithChild = null;

    
    numChildren = getNumChildren();
    i = 0;


    lSQL = myBGP.toSQL();


    lVars = myBGP.getBGPVars();
    // lVars and lDefNewVars are the same set object when getBGPVars returns one set, so adding
    // rVars to lVars below would also add them to lDefNewVars, and both may write back into the
    // BGP's own variable set.
    lDefNewVars = myBGP.getBGPVars();
    boolean lChildHasEmptyBGP = (myBGP.getNumTriples() == 0);

    for( ; i < numChildren; i++ ) {
      ithChild = getChild(i);
      rSQL = ithChild.toSQL();
      rVars = ithChild.getCumulativeVars();

      Set<String> rDefNewVars = ithChild.getDefiniteBoundVars();
      // Once any joined side has an empty BGP, the flag stays true for every later child, which
      // switches buildOn to the null-tolerant context comparison.
      lChildHasEmptyBGP = (lChildHasEmptyBGP || ithChild.containsEmptyBGP());

      lAlias = LHS_ALIAS;
      rAlias = RHS_ALIAS;

      // Each join wraps the previous result as r1 and the next child as r2, so n children give n
      // nested SELECT ... FROM (...) r1 JOIN (...) r2 levels.
      String selectStml = buildSelect( lVars, rVars, childProjectSuperSets.get(i), lAlias, rAlias );
      String fromStml = buildFrom( lSQL, rSQL, ithChild.getType() );
      String onStml = buildOn( lVars, 
                               rVars, 
                               lDefNewVars, 
                               rDefNewVars, 
                               childJoinFilters.get(i), 
                               lChildHasEmptyBGP );


      // The combined query becomes the left side of the next join, so every later child is joined
      // against all columns selected so far.
      lSQL = selectStml + "\n" + fromStml + "\n" + onStml;
        
      // Update current set of seen variables
      lVars.addAll( rVars );
      // Only type 0 children add their definite variables; for other types, such as the left outer
      // join built for type 1, right-side variables may be NULL, so later joins keep the IS NULL
      // escape for them.
      if( ithChild.getType() == 0 ) {
        lDefNewVars.addAll( rDefNewVars );
      }
    }

    // Filters that span the BGP and children cannot go into any single join, so they are applied
    // in an extra wrapping query over the alias R.
    if( localNonBGPFilters.isEmpty() ) {
      sql.append( lSQL );
    }
    else {
      // CREATE 2 alias, MAIN
      //      
      // Make sure to project all of the variables for the filter
      // 
      // Final select = index all columns using MAIN alias, project all of them 
      // anyway
      // where from = '(' + lSQL + ') MAIN'
      // where where = let all normal filters through
      //
      String finalSelect = buildSelect( lVars, new HashSet<String>(), projectVars, MAIN_ALIAS, "" );
      String finalFrom = "FROM (" + lSQL + ") " + MAIN_ALIAS;
      String finalWhere = buildFinalWhere();
      sql.append( finalSelect );
      sql.append( "\n" );
      sql.append( finalFrom );
      sql.append( "\n" );
      sql.append( finalWhere );
    }

    return sql.toString();
  }

  protected Set<String> getCommonVars( Set<String> lhsVars, Set<String> rhsVars ) {
    Set<String> out = new HashSet<String>();

    for( String var : lhsVars ) {
      if( rhsVars.contains( var ) ) {
        out.add( var );
      }
    }

    return out;
  }

  protected Set<String> getDistinctVars( Set<String> lhsVars, Set<String> rhsVars ) {
    Set<String> out = new HashSet<String>();

    for( String var : lhsVars ) {
      if( !rhsVars.contains( var ) ) {
        out.add( var );
      }
    }

    return out;
  }

  protected String buildFinalWhere() throws RDFException {
    StringBuffer whereStatement = new StringBuffer("");

    // I want all the conflict vars
    Set<String> excProjSet = new HashSet<String>();
    Set<String> bgpVars = getCumulativeVars();

    // Passing an empty right set and alias maps every cumulative variable to R.var.
    Map<String,String> filterMap = 
      buildFilterAliasMap( bgpVars, excProjSet, MAIN_ALIAS, "" );

    for( Filter f : localNonBGPFilters ) {
      String sql =  "(" + f.toSQL( filterMap, this.ctx.funcTypeMap, this.ctx.funcHandMap ) + ")";
      GenerateQuery.appendToList( whereStatement, 
                                  sql,
                                  " AND\n", "" );
    }

    // (1=1) keeps the WHERE clause valid when no filter produced text.
    if( whereStatement.length() == 0 ) {
      whereStatement.append( "(1=1)" );
    }

    return "WHERE " + whereStatement.toString();
  }

  /**
   * The filter lists are rebuilt from scratch on each call. The BGP's addFilter has no such reset,
   * so calling this twice adds the same BGP filters to myBGP again.
   */
  public void allocateFilters() throws RDFException {
    int i, numChildren;

    localBGPFilters = new ArrayList<Filter>();
    localNonBGPFilters = new ArrayList<Filter>();
    childJoinFilters = new ArrayList<List<Filter>>();

    //----------------- Build pushdown filters --------------------------
    Set<String> ourBGPVars = getBGPVars();
    // A local filter whose variables are all in this BGP goes into the BGP query; any other local
    // filter needs child columns and is applied above the joins.
    for( Filter f : getLocalFilters() ) {
      if( ourBGPVars.containsAll( f.getVars() ) ) {
        localBGPFilters.add( f );
      }
      else {
        localNonBGPFilters.add( f );
      }
    }


    // Set this nodes filters
    for( Filter f : localBGPFilters ) {
      this.myBGP.addFilter( f );
    }


    // Set the child filters
    numChildren = getNumChildren();
    for( i=0; i<numChildren; i++ ) {
      SPARQLTreeNode ithChild = getChild(i);
      List<Filter> ithChildFilters = new ArrayList<Filter>();

      // TODO: SIGH, recalc each time
      List<Filter> childLocalFilters = ithChild.getNonLocalFilters();
      ithChildFilters.addAll( childLocalFilters );

      childJoinFilters.add( ithChildFilters );
    }
  }

  // TODO: ERROR CHECK BGPQuerySet in toSQL
  public void setProjections() throws RDFException {

    // ---------------------- Set my project vars ---------------

    Set<String> superSet = new HashSet<String>();
    Set<String> childFilterVars = new HashSet<String>();

    superSet.addAll( getProjectVars() );

    for( Filter f : localNonBGPFilters ) {
      superSet.addAll( f.getVars() );
    }

    // Set all my children to the base superSet
    int numChildren = getNumChildren();
    for( int i=0; i<numChildren; i++ ) {
      Set<String> ithChildSet = new HashSet<String>();
      ithChildSet.addAll( superSet );
      childProjectSuperSets.add( ithChildSet );
    }

    // Right to left, build the children super sets from any children who
    // have non local filters.
    for( int i=numChildren-1; i>=0; i-- ) {
      SPARQLTreeNode ithChild = getChild(i);

      List<Filter> nonLocalFilters = ithChild.getNonLocalFilters();
      for( Filter f : nonLocalFilters ) {
        childFilterVars.addAll( f.getVars() );
      }

      childProjectSuperSets.get(i).addAll( childFilterVars );
    }


    // Union all projections and non local vars.
    bgpProjectSuperSet = new HashSet<String>();
    bgpProjectSuperSet.addAll( superSet );
    bgpProjectSuperSet.addAll( childFilterVars );

    // Add project vars to BGP
    Set<String> pVars = getCommonVars( bgpProjectSuperSet, myBGP.getBGPVars() );
    this.myBGP.addProjectVars( pVars );

    // Add out prjection var col for each child set
    for( int i=0; i<numChildren; i++ ) {
      SPARQLTreeNode ithChild = getChild(i);

      pVars = getCommonVars( childProjectSuperSets.get(i), ithChild.getCumulativeVars() );
      ithChild.addProjectVars( pVars );
    }
  }



  /**
   * Right-side variables are mapped first. Shared variables then resolve to the right alias, and
   * the left alias is used only for variables found on the left alone.
   */
  protected Map<String,String> buildFilterAliasMap( Set<String> leftVars, 
                                                    Set<String> rightVars, 
                                                    String leftAlias, 
                                                    String rightAlias ) {
    Map<String,String> map = new HashMap<String,String>();

    // First build right vars, so that left only maps unique vars
    for( String var : rightVars ) {
      map.put( var, rightAlias + "." + var );
    }
    for( String var : getDistinctVars( leftVars, rightVars ) ) {
      map.put( var, leftAlias + "." + var );
    }
    return map;
  }




  /**
   * Non-projected variables carry only the VID column, which joins need. Projected ones carry all
   * 7 columns; index 1 is the empty suffix, so the bare variable column is included too.
   */
  protected String buildSelectForVar( String alias, String var, Set<String> projectSet ) {
    StringBuffer select = new StringBuffer( "" );
    // Example: var x in the project set yields x$RDFVID, x, x$RDFVTYP, x$_PREFIX, x$_SUFFIX,
    // x$RDFLTYP and x$RDFLANG; otherwise it yields x$RDFVID only.
    int endPos = 1;
    if( projectSet.contains( var ) ) endPos = 7;

    for( int i=0; i<endPos; i++ ) {
      String sql = alias+"."+var+varProjColumns[i]+" AS "+var+varProjColumns[i];

      GenerateQuery.appendToList( select, sql, ", ", "" );

    }

    return select.toString();
  }

  /**
   * A shared variable may be NULL on either side, after an outer join or an IS NULL join match, so
   * COALESCE takes the left value first and falls back to the right.
   */
  protected String buildCoalesceForVar( String lhsAlias, String rhsAlias, String var, Set<String> projectSet ) {
    StringBuffer coalesce = new StringBuffer( "" );
    int endPos = 1;

    // Just always output the vid

    if( projectSet.contains( var ) ) endPos = 7;

    for( int i=0; i<endPos; i++ ) {
      String sql = "COALESCE ("+lhsAlias+"."+var+varProjColumns[i]+", "+rhsAlias+"."+var+varProjColumns[i]+") AS "+var+varProjColumns[i];

      GenerateQuery.appendToList( coalesce, sql, ", ", "" );
    }

    return coalesce.toString();
  }

  protected String buildSelect( Set<String> leftVars, 
                                Set<String> rightVars, 
                                Set<String> projectSet, 
                                String leftAlias, 
                                String rightAlias ) {
    StringBuffer stmtBuf = new StringBuffer( "" );

    

    Set<String> distinctLeft = getDistinctVars( leftVars, rightVars );
    Set<String> distinctRight = getDistinctVars( rightVars, leftVars );
    Set<String> commonVars = getCommonVars( leftVars, rightVars );

    for( String var : distinctLeft ) {
      GenerateQuery.appendToList( stmtBuf, 
                                  buildSelectForVar( leftAlias, var, projectSet ),
                                  ",\n", "" );
    }

    for( String var : commonVars ) {
      GenerateQuery.appendToList( stmtBuf, 
                                  buildCoalesceForVar( leftAlias, 
                                                       rightAlias, 
                                                       var, 
                                                       projectSet ),
                                  ",\n", "" );
    }

    for( String var : distinctRight ) {
      GenerateQuery.appendToList( stmtBuf, 
                                  buildSelectForVar( rightAlias, var, projectSet ),
                                  ",\n", "" );
    }

    // Context-aware queries carry T0_CTXT2 through every level. A blank right alias marks the
    // final wrap over R, where only one side exists.
    if( (ctx.contextFlags & 3) > 0 ) {
      if( rightAlias.equals("") ) {
        GenerateQuery.appendToList( stmtBuf, " "+leftAlias+".T0_CTXT2 as T0_CTXT2 ", ",\n ", "");
      }
      else {
        GenerateQuery.appendToList( stmtBuf, " nvl("+leftAlias+".T0_CTXT2, "+rightAlias+".T0_CTXT2) as T0_CTXT2 ", ",\n ", "");
      }
    }

    // When there are no variables and no context column, selecting 1 keeps the SELECT list valid.
    if( stmtBuf.length() == 0 ) {
      stmtBuf.append( "1\n" );
    }

    return "SELECT " + stmtBuf.toString();
  }

  protected String buildFrom( String lhsSQL, String rhsSQL, int joinType ) {
    String joinSQL = "INNER JOIN";
    // Join type 1 means an optional side, so its rows may be missing; every other type value joins
    // with INNER JOIN.
    if( joinType == 1 ) {
      joinSQL = "LEFT OUTER JOIN";
    }
    return "FROM (" + lhsSQL + ") " + LHS_ALIAS + 
           "\n" + joinSQL + "\n(" + rhsSQL + ") " + RHS_ALIAS;
  }

  protected String buildOn( Set<String> leftVars, 
                            Set<String> rightVars, 
                            Set<String> lDefNewVars, 
                            Set<String> rDefNewVars, 
                            List<Filter> filters,
                            boolean lChildHasEmptyBGP ) throws RDFException {
    StringBuffer onBuf = new StringBuffer( "" );

    Set<String> joinVars = getCommonVars( leftVars, 
                                          rightVars );
    // Shared variables are equated by VID. Example: x bound on the left but not definitely on the
    // right gives (r1.x$RDFVID = r2.x$RDFVID OR r2.x$RDFVID IS NULL).
    for( String var : joinVars ) {
      String eq = "(" + LHS_ALIAS + "." + var + vid_alias + " = " +
                        RHS_ALIAS + "." + var + vid_alias;

      // If the var is not definitely bound on a side, a NULL there also joins.
      if( !lDefNewVars.contains(var) ) {
        eq += " OR " + LHS_ALIAS + "." + var + vid_alias + " IS NULL";
      }
      if( !rDefNewVars.contains(var) ) {
        eq += " OR " + RHS_ALIAS + "." + var + vid_alias + " IS NULL";
      }
      eq += ")";

      GenerateQuery.appendToList( onBuf, eq, " AND\n", "" );
    }

    // With bit 2 set, or when an empty BGP occurred under bit 1, a side may lack a context. The
    // coalesces make a NULL context match the other side, and 'RDFCTX$NULLCTX' makes two NULL
    // contexts match each other.
    if( (lChildHasEmptyBGP && ((ctx.contextFlags & 3) > 0))
       || ((ctx.contextFlags & 2) > 0) ) {
      GenerateQuery.appendToList( onBuf, "(coalesce("+LHS_ALIAS+".T0_CTXT2,"+RHS_ALIAS+".T0_CTXT2,'RDFCTX$NULLCTX') = "+
                                         "coalesce("+RHS_ALIAS+".T0_CTXT2,"+LHS_ALIAS+".T0_CTXT2,'RDFCTX$NULLCTX'))", 
                                        " AND\n", "" );
    }
    else if( (ctx.contextFlags & 1) > 0 ) {
      GenerateQuery.appendToList( onBuf, "(" + LHS_ALIAS + ".T0_CTXT2 = " + RHS_ALIAS + ".T0_CTXT2)", " AND\n", "" );
    }

    Map<String,String> filterMap = 
      buildFilterAliasMap( leftVars, rightVars, LHS_ALIAS, RHS_ALIAS );
    for( Filter f : filters ) {
      GenerateQuery.appendToList( onBuf, "(" + f.toSQL( filterMap, this.ctx.funcTypeMap, this.ctx.funcHandMap ) + ")", 
                                  " AND\n", "" );
    }

    // With no shared variables, context or filters, (1=1) produces a cross join while keeping the
    // ON clause valid.
    if( onBuf.length() == 0 ) {
      onBuf.append( "(1=1)" );
    }

    return "ON (" + onBuf.toString() + ")";
  }


  public String toString( String indent ) {
    String out = "";
    out += indent + getClass().getName() + ": Type [" + type + "]\n";
    out += indent + "BGP: \n";
    out += myBGP.toString( indent ) + "\n";
    for( Filter f : myFilters ) {
      out += f.toString( indent ) + "\n";
    }

    for( SPARQLTreeNode v : children ) {
      out += v.toString( indent + "  " ) + "\n";
    }

    return out;
  }

}
