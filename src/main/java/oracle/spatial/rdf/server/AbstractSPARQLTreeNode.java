package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Base of the tree nodes: the node's basic graph pattern (myBGP), its filters and children, the
 * variable sets computed from them, the preparation steps of SPARQLEngine.prepareSTreeForTrans
 * and the column helpers the subclasses build their SQL with. Each subclass gives its own
 * setProjections and toSQL.
 */
public abstract class AbstractSPARQLTreeNode implements SPARQLTreeNode{
  /**
   * Positions, in a term's components in the order of finalCols, of the arguments of
   * SEM_APIS.COMPOSE_RDF_TERM: value name, value type, literal type and language, and for the
   * CLOB form also the long value.
   */
  protected static final int[] RDFT_VC_COLS = { 0, 4, 6, 7 };
  protected static final int[] RDFT_CLOB_COLS = { 0, 4, 6, 7, 5 };

  protected SQLGenContext ctx;

  /**
   * 0 group, 1 OPTIONAL, 2 MINUS; the checks below compare against these numbers.
   */
  protected int type;
  protected int bgpId;
  protected SPARQLBGP myBGP;
  protected List<Filter> myFilters;

  protected SPARQLTreeNode parent;
  protected List<SPARQLTreeNode> children;


  protected Set<String> projectVars;
  protected Set<String> addedLexVars;              // lexical variables asked for by the parent
  protected Set<String> inScopeLexVars;            // lexical variables of the groups around


  protected List<Filter> localBGPFilters;          // Local filters that have to be done in a BGP query
  protected List<Filter> localNonBGPFilters;       // Local filters that have to be done outside a BGP query
  protected List<Filter> rejectedBGPFilters;       // Local BGP filters the BGP query cannot apply (EXISTS)
  protected List<List<Filter>> childJoinFilters;   // join filters for each of the children

  // Variable sets, computed on first use and cleared by resetVarLists
  protected Set<String> myRequiredLexVars;
  protected Set<String> myAllLexVars;
  protected Set<String> myDefBoundVars;
  protected Set<String> myCumulativeVars;
  protected Set<String> myPushCandidates;
  protected Set<String> myCumulativeBindVars;
  protected Set<String> myCumulativeAndPushedVars;
  protected Set<String> myDefBoundAndPushedVars;
  protected Set<String> myCumulativeHintVars;
  protected Set<String> myProjectVars;
  protected Set<String> plsVars;


  protected String vid_alias = "$RDFVID";
  protected String vtype_alias = "$RDFVTYP";
  protected String prefix_alias = "$_PREFIX"; /* for LID */
  protected String suffix_alias = "$_SUFFIX"; /* for LID */
  protected String litType_alias = "$RDFLTYP";
  protected String langType_alias = "$RDFLANG";
  protected String longLit_alias = "$RDFCLOB";
  protected String term_alias = "$RDFTERM";
  protected String srt_alias = RDFConstants.srtSuffix;

  protected int limit;

  // Used for projections
  protected String[] varProjColumns;
  // Columns of a variable in the final projection of a query
  protected String[] finalCols;

  protected boolean graphQuery = false;
  protected boolean unmaskGraph = false;
  protected ASTTripleAtom activeGraph = null;

  // The BGP is given to children as a WITH clause (BGP_PUSH_DOWN)
  protected boolean pushingMyBGP = false;
  protected String myBgpWithAlias = null;

  protected String sparqlText;
  protected SortedSet<Integer> bindIds;
  protected int overloadedServiceInfo;
  protected String userHints;

  /**
   * @param type 0 group, 1 OPTIONAL, 2 MINUS
   * @param ctx the context
   * @param id the node counter
   */
  public AbstractSPARQLTreeNode( int type, SQLGenContext ctx, int id ) {
    this.ctx = ctx;

    this.type = type;
    this.bgpId = id;
    this.myBGP = new RelationalBGP( id, ctx );
    this.myFilters = new ArrayList<Filter>();
    this.projectVars = new HashSet<String>();
    this.addedLexVars = new HashSet<String>();
    this.inScopeLexVars = new HashSet<String>();
    this.plsVars = new HashSet<String>();
    this.parent = null;
    this.children = new ArrayList<SPARQLTreeNode>();
    
    this.localBGPFilters = new ArrayList<Filter>();
    this.localNonBGPFilters = new ArrayList<Filter>();
    this.rejectedBGPFilters = new ArrayList<Filter>();
    this.childJoinFilters = new ArrayList<List<Filter>>();

    // The order counts: buildSelectForVar takes index 0 alone for a variable that is not projected
    // and indexes 0 to 7 for a projected one. Index 8, the term, is added apart from those.
    this.varProjColumns = new String[9];
    this.varProjColumns[0] = vid_alias;
    this.varProjColumns[1] = "";
    this.varProjColumns[2] = vtype_alias;
    // LID
    this.varProjColumns[3] = prefix_alias;
    this.varProjColumns[4] = suffix_alias;
    // ~LID
    this.varProjColumns[5] = litType_alias;
    this.varProjColumns[6] = langType_alias;
    this.varProjColumns[7] = longLit_alias;
    this.varProjColumns[8] = term_alias;

    // This order differs from varProjColumns. wrapForUnescape skips indexes 1 (VID) and 4 (value
    // type) and treats 5 as the CLOB, and RDFT_VC_COLS and RDFT_CLOB_COLS index this array.
    this.finalCols = new String[] { "", vid_alias, prefix_alias, suffix_alias, vtype_alias,
                                    longLit_alias, litType_alias, langType_alias };

    this.limit = -1;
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
    if( hint != null ) {
      // All hints are kept space-separated so that getJoinHint and getAntiJoinHint can parse them
      // again; the BGP receives each hint as given, null included.
      userHints = (userHints == null) ? hint : userHints + " " + hint;
    }
    myBGP.addUserHint( hint );
  }

  /**
   * The keywords of the last BGP_JOIN( ... ) hint of this node, each applied to the right side of
   * the join: BGP_JOIN( USE_NL ) gives the hint USE_NL(r2).
   */
  public String getJoinHint( String var1, String var2 ) {
    StringBuffer hint = new StringBuffer( "" );
    for( Hint h : Hint.parse( userHints ) ) {
      if( h.name.equals( "BGP_JOIN" ) ) {
        // Each BGP_JOIN starts the list again. Arguments match the known join hints ignoring case,
        // unknown ones are dropped, and the hint's own name is emitted.
        hint = new StringBuffer( "" );
        for( String arg : h.args ) {
          for( Hint.JoinHint jh : Hint.JoinHint.values() ) {
            if( jh.getName().equalsIgnoreCase( arg ) ) {
              QueryUtils.appendToList( hint, jh.getName() + "(" + var2 + ")", " ", "" );
            }
          }
        }
      }
    }
    // When no known keyword was found, nothing is returned rather than an empty hint comment.
    return (hint.length() == 0) ? "" : "/*+ " + hint.toString() + " */";
  }

  /**
   * The keywords of the last ANTI_JOIN( ... ) hint of this node, for the subquery of the MINUS:
   * ANTI_JOIN( HASH_AJ ) gives the hint HASH_AJ.
   */
  public String getAntiJoinHint() {
    StringBuffer hint = new StringBuffer( "" );
    for( Hint h : Hint.parse( userHints ) ) {
      if( h.name.equals( "ANTI_JOIN" ) ) {
        hint = new StringBuffer( "" );
        for( String arg : h.args ) {
          for( Hint.AntiJoinHint ajh : Hint.AntiJoinHint.values() ) {
            if( ajh.getName().equalsIgnoreCase( arg ) ) {
              QueryUtils.appendToList( hint, ajh.getName(), " ", "" );
            }
          }
        }
      }
    }
    return (hint.length() == 0) ? "" : "/*+ " + hint.toString() + " */";
  }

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
      // The first child that needs the push decides. With no triples and no children the answer is
      // false.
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

  /**
   * The children that ask for it (BGP_PUSH_DOWN) get this node's BGP, which is then given once
   * as the WITH clause myBgpWithAlias (see SimpleSPARQLTreeNode.toSQL). A MINUS is not joined
   * and gets none.
   */
  public void setPushedBGPs() throws RDFException {
    if( myBGP.getNumTriples() > 0 ) {
      for( SPARQLTreeNode child : children ) {
        // Every qualifying child receives the same BGP under the same alias, e.g. bgpId 3 gives
        // "BGP$W3". This node pushes before its children recurse, so each child has already
        // received its parent's BGP by then.
        if( child.getType() != 2 && child.needsParentBGPPushDown() ) {
          pushingMyBGP = true;
          myBgpWithAlias = "BGP$W" + bgpId;
          child.pushBGP( myBGP, myBgpWithAlias );
        }
      }
    }
    for( SPARQLTreeNode child : children ) {
      child.setPushedBGPs();
    }
  }

  /**
   * The variables that this node's BGP shares with the children and with the parent's BGP are
   * the ones the BGP is joined on; its hint is built for them.
   */
  public void pushJoinVarsForHint() throws RDFException {
    Set<String> joinVars = new HashSet<String>();
    Set<String> bgpVars = getBGPVars();
    for( SPARQLTreeNode child : children ) {
      joinVars.addAll( getCommonVars( bgpVars, child.getCumulativeAndPushedVars() ) );
    }
    if( parent != null ) {
      joinVars.addAll( getCommonVars( bgpVars, parent.getBGPVars() ) );
    }
    addJoinVarsForHint( joinVars );
    for( SPARQLTreeNode child : children ) {
      child.pushJoinVarsForHint();
    }
  }

  /**
   * A child without triples of its own drops a pushed BGP (pushBGP). When no child took this
   * node's BGP, it is not given as a WITH clause after all, and false is returned: the variable
   * lists computed so far counted it.
   */
  public boolean verifyPushedBGPs() throws RDFException {
    boolean verified = true;
    for( SPARQLTreeNode child : children ) {
      // The child call comes first so that && never skips it: every subtree is verified even after
      // a failure.
      verified = child.verifyPushedBGPs() && verified;
    }
    if( pushingMyBGP ) {
      boolean taken = false;
      for( SPARQLTreeNode child : children ) {
        if( child.getType() != 2 && child.needsParentBGPPushDown() &&
            child.getCumulativeAndPushedVars().containsAll( getBGPVars() ) ) {
          taken = true;
        }
      }
      if( !taken ) {
        pushingMyBGP = false;
        myBgpWithAlias = null;
        verified = false;
      }
    }
    return verified;
  }

  public void setLexVars() throws RDFException {
    // Each child gives the lexical values of its own variables
    Set<String> lexVars = getAllLexVars();
    for( SPARQLTreeNode child : children ) {
      // Only the variables a child binds are asked of it. All children are updated before any of
      // them recurses, because a child's getAllLexVars includes what it was asked for.
      child.addLexVars( getCommonVars( lexVars, child.getCumulativeVars() ) );
    }
    for( SPARQLTreeNode child : children ) {
      child.setLexVars();
    }
  }

  /**
   * The lexical variables of the groups around this one; the filters of this node and the join
   * filters of its children may use them.
   */
  public void setInScopeLexVars( Set<String> lexVars ) throws RDFException {
    // A copy is kept, so it holds only the enclosing groups' variables; the children also get this
    // node's own.
    inScopeLexVars = new HashSet<String>( lexVars );
    Set<String> scopeLexVars = new HashSet<String>( lexVars );
    scopeLexVars.addAll( getAllLexVars() );
    for( SPARQLTreeNode child : children ) {
      child.setInScopeLexVars( scopeLexVars );
    }
  }

  /**
   * Initializes the filters; their variables, EXISTS patterns included, are read only now that
   * the scopes are set.
   */
  public void initFilters() throws RDFException {
    for( Filter f : myFilters ) {
      f.init();
      f.setIsLocal( getCumulativeVars() );
      f.setUsesBound();
    }
    for( SPARQLTreeNode child : children ) {
      child.initFilters();
    }
  }

  public void propagateLexVars() throws RDFException {
    // The copy leaves inScopeLexVars unchanged when this node's own lexical variables are added.
    Set<String> lexVars = new HashSet<String>( inScopeLexVars );
    lexVars.addAll( getAllLexVars() );
    for( Filter f : myFilters ) {
      f.setLexVars( lexVars );
    }
    for( SPARQLTreeNode child : children ) {
      child.propagateLexVars();
    }
  }

  public void markForUnmask() { unmaskGraph = true; }
  public void unmarkForUnmask() { unmaskGraph = false; }
  public boolean isFromBindingsTrans() { return false; }
  public void setFromBindingsTrans( boolean fromBindingsTrans ) { return; }

  /**
   * The filters of this group see its variables and those of the groups around it; the filters of
   * an EXISTS inside them are scoped with these sets (Filter.extractVars).
   */
  public void setInScopeVars( Set<String> inScopeVars ) throws RDFException {
    Set<String> scopeVars = new HashSet<String>( inScopeVars );
    scopeVars.addAll( getCumulativeVars() );
    for( Filter f : myFilters ) {
      f.setInScopeVars( scopeVars, getCumulativeVars() );
      f.setDefBoundVars( getDefiniteBoundVars() );
    }
    for( SPARQLTreeNode child : children ) {
      child.setInScopeVars( scopeVars );
    }
  }

  public void setBindIds( SortedSet<Integer> ids ) { bindIds = ids; }
  public SortedSet<Integer> getBindIds() { return bindIds; }

  public void setOverloadedServiceInfo( int info ) { overloadedServiceInfo = info; }
  public int getOverloadedServiceInfo() { return overloadedServiceInfo; }

  public void setSparqlText( String sparqlText ) { this.sparqlText = sparqlText; }
  public String getSparqlText() { return sparqlText; }

  public void addProjectVars( Set<String> projVars ) { projectVars.addAll( projVars ); }
  public void addProjectVar( String projVar ) { projectVars.add( projVar ); }

  /**
   * The variables given as lexical values: those this node needs, those asked for by the parent
   * and those its BGP and children give so.
   */
  public Set<String> getAllLexVars() {
    if( myAllLexVars == null ) {
      Set<String> lexVars = new HashSet<String>( getRequiredLexVars() );
      lexVars.addAll( addedLexVars );
      lexVars.addAll( myBGP.getAllLexVars() );
      for( SPARQLTreeNode child : children ) {
        // A MINUS operand supplies no values to the group. A child's lexical variables count only
        // where the child binds them.
        if( child.getType() != 2 ) {
          lexVars.addAll( getCommonVars( child.getAllLexVars(), child.getCumulativeVars() ) );
        }
      }
      // The cached sets are unmodifiable, so callers copy them before adding, as the code here
      // does.
      myAllLexVars = Collections.unmodifiableSet( lexVars );
    }
    return myAllLexVars;
  }

  public Set<String> getRequiredLexVars() {
    if( myRequiredLexVars == null ) {
      Set<String> lexVars = new HashSet<String>( myBGP.getRequiredLexVars() );
      // A child's required lexical variables count here only if it binds them.
      for( SPARQLTreeNode child : children ) {
        lexVars.addAll( getCommonVars( child.getRequiredLexVars(), child.getCumulativeVars() ) );
      }
      for( Filter f : myFilters ) {
        lexVars.addAll( f.getRequiredLexVars() );
      }
      myRequiredLexVars = Collections.unmodifiableSet( lexVars );
    }
    return myRequiredLexVars;
  }

  public void addLexVar( String lexVar ) {
    // The cached set is cleared because addedLexVars feeds it. Only variables bound in this
    // subtree are projected; the rest are only recorded.
    addLexVars( Collections.singleton( lexVar ) );
  }
  /**
   * The parent reads the lexical values of these variables from this node's columns, so the ones
   * bound here are projected too.
   */
  public void addLexVars( Set<String> lexVars ) {
    addedLexVars.addAll( lexVars );
    projectVars.addAll( getCommonVars( lexVars, getCumulativeVars() ) );
    myAllLexVars = null;
  }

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

  /**
   * The variables bound in every row: those of the BGP and of the children joined as a group.
   * An OPTIONAL may leave its variables unbound and a MINUS binds none.
   */
  public Set<String> getDefiniteBoundVars() {
    if( myDefBoundVars == null ) {
      Set<String> boundVars = new HashSet<String>();

      boundVars.addAll( myBGP.getDefiniteBoundVars() );
      for( SPARQLTreeNode child : children ) {
        // Only plain group children count; OPTIONAL and MINUS are left out.
        if( child.getType() == 0 ) boundVars.addAll( child.getDefiniteBoundVars() );
      }

      myDefBoundVars = Collections.unmodifiableSet( boundVars );
    }
    return myDefBoundVars;
  }

  public Set<String> getDefiniteBoundAndPushedVars() {
    if( myDefBoundAndPushedVars == null ) {
      Set<String> boundVars = new HashSet<String>();

      boundVars.addAll( myBGP.getDefiniteBoundAndPushedVars() );
      for( SPARQLTreeNode child : children ) {
        if( child.getType() == 0 ) boundVars.addAll( child.getDefiniteBoundAndPushedVars() );
      }

      myDefBoundAndPushedVars = Collections.unmodifiableSet( boundVars );
    }
    return myDefBoundAndPushedVars;
  }


  public int getType() { return type; }
  public int getBGPId() { return bgpId; }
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
      // A filter with no variables is always local, since every set contains the empty set.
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

  public boolean hasExistsFilter() {
    for( Filter f : myFilters ) {
      if( f.containsExists() ) return true;
    }
    return false;
  }

  /**
   * True when a filter of this node uses a variable that only a child binds, so that it is
   * applied over the joins with the children.
   */
  public boolean hasChildVarFilter() {
    Set<String> bgpVars = getBGPVars();
    for( Filter f : myFilters ) {
      for( String var : f.getVars() ) {
        // A variable that the BGP also binds does not count, even if a child binds it too.
        if( bgpVars.contains( var ) ) continue;
        for( SPARQLTreeNode child : children ) {
          if( child.getCumulativeVars().contains( var ) ) return true;
        }
      }
    }
    return false;
  }


  public Set<String> getBGPVars() { return myBGP.getBGPVars(); }
  public Set<String> getBGPAndPushedVars() { return myBGP.getBGPAndPushedVars(); }

  /**
   * Only plain BGP variables are counted here, so variables pushed into a BGP never make a filter
   * look local. The variables of a MINUS operand are not bound by the group.
   */
  public Set<String> getCumulativeVars() {
    if( myCumulativeVars == null ) {
      Set<String> cumulativeVars = new HashSet<String>();

      for( SPARQLTreeNode child : children ) {
        if( child.getType() != 2 ) cumulativeVars.addAll( child.getCumulativeVars() );
      }

      // This should be getBGPVars() since we dont (and shouldn't) 
      // add in the pushed vars.
      cumulativeVars.addAll( myBGP.getBGPVars() );

      myCumulativeVars = Collections.unmodifiableSet( cumulativeVars );
    }
    return myCumulativeVars;
  }

  public Set<String> getCumulativeAndPushedVars() {
    if( myCumulativeAndPushedVars == null ) {
      Set<String> cumulativeVars = new HashSet<String>();

      for( SPARQLTreeNode child : children ) {
        if( child.getType() != 2 ) cumulativeVars.addAll( child.getCumulativeAndPushedVars() );
      }

      cumulativeVars.addAll( myBGP.getBGPAndPushedVars() );

      myCumulativeAndPushedVars = Collections.unmodifiableSet( cumulativeVars );
    }
    return myCumulativeAndPushedVars;
  }

  /**
   * The variables whose values this subtree reads anyway: the filter variables that need their
   * values, the bind variables and those of the children. Projecting them costs no extra join.
   */
  public Set<String> getPushCandidates() {
    if( myPushCandidates == null ) {
      Set<String> candidates = new HashSet<String>();

      for( Filter f : myFilters ) {
        candidates.addAll( f.getfJoinVars() );
        candidates.addAll( f.getBindVars() );
      }
      for( SPARQLTreeNode child : children ) {
        // All children count here, MINUS ones included, unlike getCumulativeVars.
        candidates.addAll( child.getPushCandidates() );
      }
      candidates.addAll( getCumulativeBindVars() );

      myPushCandidates = Collections.unmodifiableSet( candidates );
    }
    return myPushCandidates;
  }

  public Set<String> getCumulativeBindVars() {
    if( myCumulativeBindVars == null ) {
      Set<String> bindVars = new HashSet<String>( myBGP.getBindVars() );
      for( SPARQLTreeNode child : children ) {
        bindVars.addAll( child.getCumulativeBindVars() );
      }
      myCumulativeBindVars = Collections.unmodifiableSet( bindVars );
    }
    return myCumulativeBindVars;
  }

  /*
   * Returns all of the hint variables from this node and its children
   */
  public Set<String> getCumulativeHintVars() {
    if( myCumulativeHintVars == null ) {
      Set<String> hintVars = new HashSet<String>();

      if( myBGP != null ) {
        hintVars.addAll( myBGP.getHintVars() );
      }
      for( SPARQLTreeNode child : children ) {
        hintVars.addAll( child.getCumulativeHintVars() );
      }

      myCumulativeHintVars = Collections.unmodifiableSet( hintVars );
    }
    return myCumulativeHintVars;
  }

  public Set<String> getProjectVars() { return projectVars; }

  /**
   * Clears the computed variable sets, here and below, so they are computed again on next use.
   */
  public void resetVarLists() {
    myRequiredLexVars         = null;
    myAllLexVars              = null;
    myDefBoundVars            = null;
    myCumulativeVars          = null;
    myPushCandidates          = null;
    myCumulativeBindVars      = null;
    myCumulativeAndPushedVars = null;
    myDefBoundAndPushedVars   = null;
    myCumulativeHintVars      = null;
    // Only the computed caches are cleared; projectVars, addedLexVars and the filter lists are
    // kept.
    myProjectVars             = null;
    for( SPARQLTreeNode child : children ) {
      child.resetVarLists();
    }
  }

  public void genOuterSelectComponents( Set<String> projectVars, 
                               Set<String> filterVars, 
                               Map<String, List<String> > filterMap,
                               String[] fromRet, 
                               String[] whereRet,
                               Map<String,String> lidMap ) {

    // TODO: Clean up this interface. Visitor candidate??
    myBGP.genOuterSelectComponents( projectVars, filterVars, filterMap, 
                                    fromRet, whereRet, lidMap );
  }

  public String buildSubQForCLOB( String lexVar, String lexSignature, 
                                  String confMaskParam ) {
    return myBGP.buildSubQForCLOB( lexVar, lexSignature, confMaskParam );
  }

  public void setLimit( int limit ) {
    this.limit = limit;
  }


  public abstract void setProjections() throws RDFException;

  public abstract String toSQL() throws RDFException;


  /**
   * The intersection, as a new set; the arguments are left unchanged.
   */
  protected Set<String> getCommonVars( Set<String> lhsVars, Set<String> rhsVars ) {
    Set<String> out = new HashSet<String>();

    for( String var : lhsVars ) {
      if( rhsVars.contains( var ) ) {
        out.add( var );
      }
    }

    return out;
  }

  /**
   * The variables of lhsVars that rhsVars lacks, as a new set.
   */
  protected Set<String> getDistinctVars( Set<String> lhsVars, Set<String> rhsVars ) {
    Set<String> out = new HashSet<String>();

    for( String var : lhsVars ) {
      if( !rhsVars.contains( var ) ) {
        out.add( var );
      }
    }

    return out;
  }

  /**
   * The filters are split into those the BGP query applies (localBGPFilters; an EXISTS among them
   * goes to rejectedBGPFilters, as it needs the SQL of the group), the other local ones
   * (localNonBGPFilters, applied over the joins) and, per child, its non-local filters, which
   * become conditions of the join with that child. The lists are rebuilt on each call; the BGP's
   * addFilter ignores a filter it already has.
   */
  public void allocateFilters() throws RDFException {
    int i, numChildren;

    // Fresh lists, so calling this again does not duplicate entries here.
    localBGPFilters = new ArrayList<Filter>();
    localNonBGPFilters = new ArrayList<Filter>();
    rejectedBGPFilters = new ArrayList<Filter>();
    childJoinFilters = new ArrayList<List<Filter>>();

    //----------------- Build pushdown filters --------------------------
    Set<String> ourBGPVars = getBGPVars();
    // A local filter whose variables are all in this BGP goes into the BGP query; any other local
    // filter needs child columns and is applied above the joins.
    for( Filter f : getLocalFilters() ) {
      // A node without triples has no BGP query, so all of its local filters are applied above the
      // joins.
      if( myBGP.getNumTriples() > 0 && ourBGPVars.containsAll( f.getVars() ) ) {
        localBGPFilters.add( f );
      }
      else {
        localNonBGPFilters.add( f );
      }
    }


    // Set this nodes filters
    for( Filter f : localBGPFilters ) {
      // An EXISTS filter is never given to the BGP, even when its variables are all there.
      if( f.containsExists() ) {
        rejectedBGPFilters.add( f );
      }
      else {
        this.myBGP.addFilter( f );
      }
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

    for( i=0; i<numChildren; i++ ) {
      // The children are allocated only after this node has taken its lists from them.
      getChild(i).allocateFilters();
    }
  }

  protected Set<String> getJoinVarsForFilters( List<Filter> filters ) {
    Set<String> vars = new HashSet<String>();
    for( Filter f : filters ) {
      vars.addAll( f.getfJoinVars() );
    }
    return vars;
  }

  protected Set<String> getBindVarsForFilters( List<Filter> filters ) {
    Set<String> vars = new HashSet<String>();
    for( Filter f : filters ) {
      vars.addAll( f.getBindVars() );
    }
    return vars;
  }

  protected Set<ASTTripleAtom.BindVar> getBindVarObjsForFilters( List<Filter> filters ) {
    Set<ASTTripleAtom.BindVar> vars = new HashSet<ASTTripleAtom.BindVar>();
    for( Filter f : filters ) {
      vars.addAll( f.getBindVarObjs() );
    }
    return vars;
  }


  /**
   * Every variable carries its VID column, which joins need. A projected one carries the other
   * value columns of varProjColumns too, and a projected lexical one its term: from the alias, or
   * composed from the other columns when it is in composeTerms.
   */
  protected String buildSelectForVar( String alias, String var, Set<String> projectSet,
                                      Set<String> lexSet, Set<String> composeTerms ) {
    StringBuffer select = new StringBuffer( "" );
    // Example: var x in the project set yields x$RDFVID, x, x$RDFVTYP, x$_PREFIX, x$_SUFFIX,
    // x$RDFLTYP, x$RDFLANG and x$RDFCLOB; otherwise it yields x$RDFVID only.
    int endPos = 1;
    // 8 stops before index 8, the term; that is added below only for a projected lexical variable.
    if( projectSet.contains( var ) ) endPos = 8;

    for( int i=0; i<endPos; i++ ) {
      String sql = QueryUtils.buildAliasExpr( ctx, alias+"."+var+varProjColumns[i], var+varProjColumns[i] );

      QueryUtils.appendToList( select, sql, ", ", "" );

    }

    if( projectSet.contains( var ) && lexSet.contains( var ) ) {
      String term = alias+"."+var+term_alias;
      if( composeTerms.contains( var ) ) {
        // With no components and ready false, the term is composed as VARCHAR from the alias
        // columns; for alias T these are T.x, T.x$RDFVTYP, T.x$RDFLTYP and T.x$RDFLANG.
        term = composeRDFTForVar( alias, var, null, false, false, false, false );
      }
      QueryUtils.appendToList( select, QueryUtils.buildAliasExpr( ctx, term, var+term_alias ), ", ", "" );
    }

    return select.toString();
  }

  /**
   * A typed NULL for column col of a variable: a number for the VID column idCol, a CLOB for the
   * long value column clobCol, a plain NULL otherwise.
   */
  protected String buildNullValueForVar( int col, int idCol, int clobCol ) {
    if( col == idCol ) {
      return "TO_NUMBER(NULL)";
    }
    if( col == clobCol ) {
      return "TO_CLOB(NULL)";
    }
    return "NULL";
  }

  /**
   * The components of a variable's term, in the order of finalCols: those of the value table
   * join in components when ready, else the variable's columns under alias.
   */
  private List<String> getTermComponents( String alias, String var,
                                          Map<String, List<String>> components,
                                          boolean ready ) {
    if( ready && components != null ) {
      List<String> comps = components.get( var );
      // The name is tried as given first, then upper-cased.
      if( comps == null ) comps = components.get( var.toUpperCase() );
      if( comps != null ) return comps;
    }
    // With an empty alias the columns are unqualified. With alias R and var x they are R.x,
    // R.x$RDFVID, R.x$_PREFIX, R.x$_SUFFIX, R.x$RDFVTYP, R.x$RDFCLOB, R.x$RDFLTYP and R.x$RDFLANG.
    String pref = (alias.length() > 0) ? alias + "." + var : var;
    List<String> comps = new ArrayList<String>( 8 );
    for( int i=0; i<finalCols.length; i++ ) {
      comps.add( pref + finalCols[i] );
    }
    return comps;
  }

  /**
   * The RDF term of a variable, composed by composeFunc from its components (see
   * getTermComponents). clobTerm (or clob) gives the full term with the long value, else the
   * VARCHAR term. A lexical variable already carries its term in alias.var$RDFTERM, which is used
   * unless its components are ready or composeLex asks to compose it too.
   */
  protected String buildRDFTForVar( String alias, String var,
                                    Map<String, List<String>> components,
                                    boolean clobTerm, boolean ready, boolean clob,
                                    boolean lexVar, boolean composeLex, String composeFunc ) {
    boolean haveComps = ready && components != null &&
      (components.containsKey( var ) || components.containsKey( var.toUpperCase() ));
    // The stored term is used only when neither ready components nor composeLex call for
    // composing.
    if( lexVar && !haveComps && !composeLex ) {
      return ((alias.length() > 0) ? alias + "." : "") + var + term_alias;
    }
    int[] cols = (clobTerm || clob) ? RDFT_CLOB_COLS : RDFT_VC_COLS;
    return QueryUtils.buildFuncCall( composeFunc, cols,
                                     getTermComponents( alias, var, components, ready ) );
  }

  protected String buildRDFTForVar( String alias, String var,
                                    Map<String, List<String>> components,
                                    boolean clobTerm, boolean ready, boolean clob,
                                    boolean lexVar ) {
    return buildRDFTForVar( alias, var, components, clobTerm, ready, clob, lexVar, false,
                            "SEM_APIS.COMPOSE_RDF_TERM" );
  }

  /** As buildRDFTForVar, with the canonical form of the term. */
  protected String buildCanonRDFTForVar( String alias, String var,
                                         Map<String, List<String>> components,
                                         boolean clobTerm, boolean ready, boolean clob,
                                         boolean lexVar ) {
    return buildRDFTForVar( alias, var, components, clobTerm, ready, clob, lexVar, false,
                            "SEM_APIS.COMPOSE_CANON_TERM" );
  }

  /** The RDF term composed from the variable's columns, even for a lexical variable. */
  protected String composeRDFTForVar( String alias, String var,
                                      Map<String, List<String>> components,
                                      boolean clobTerm, boolean ready, boolean clob,
                                      boolean lexVar ) {
    return buildRDFTForVar( alias, var, components, clobTerm, ready, clob, lexVar, true,
                            "SEM_APIS.COMPOSE_RDF_TERM" );
  }

  /** The VID of an RDF term, looked up in the value table valuesTab. */
  protected String buildRes2VidCall( String term, String ltyp, String lang, String valuesTab ) {
    // Only valuesTab becomes a quoted SQL string, with its single quotes escaped. term, ltyp and
    // lang are put in as SQL expressions.
    return "sem_apis.res2vid('" + QueryUtils.escapeSingleQuotes( valuesTab ) + "', " + term +
           ", " + ltyp + ", " + lang + ")";
  }

  /**
   * The WITH clause of the bind variables of the query: BV&lt;id&gt; holds the TERM bound to its
   * parameter and the VALUE_ID of that term, which the patterns and filters join with. The
   * parameters come in the order of the ids.
   */
  protected String buildWithForBind() {
    if( bindIds == null || bindIds.isEmpty() ) {
      return "";
    }
    String valuesTab = QueryUtils.getLocalValueDollarName( ctx.pfxForRdfObjName );
    // ctx.localValues, when set, replaces the default value table.
    if( ctx.localValues != null ) valuesTab = ctx.localValues;
    StringBuffer with = new StringBuffer( "" );
    // A SortedSet iterates in ascending id order, and each entry has exactly one "?". With ids {2,
    // 5}, the first parameter binds id 2 and the second binds id 5.
    for( Integer id : bindIds ) {
      String alias = new ASTTripleAtom.BindVar( id.intValue(), "" ).getAlias();
      String vid = buildRes2VidCall( "B.TERM", "MDSYS.SDO_RDF.LTYPE(B.TERM)",
                                     "MDSYS.SDO_RDF.LATAG(B.TERM)", valuesTab );
      QueryUtils.appendToList( with, alias + " AS (SELECT B.TERM, " + vid + " AS VALUE_ID" +
                               " FROM (SELECT ? AS TERM FROM SYS.DUAL) B)", ",\n", "" );
    }
    // A trailing newline separates the WITH clause from the query that follows.
    return "WITH " + with.toString() + "\n";
  }

  /** The hint of the final select that joins the value table aliases lexVars to R. */
  protected String buildFinalValueJoinHint( Collection<String> lexVars ) {
    return myBGP.getValueJoinHint( lexVars, "R" );
  }

  protected String unescapeColumn( String func, String col ) {
    return func + "(" + col + ")";
  }

  /**
   * Wraps a final query so that the values it returns are unescaped: the value columns of each
   * variable of vars (with its term column for a SELECT that projects terms) go through the
   * SEM_APIS unescape functions, the other columns and rowNumCol pass as they are. curly marks
   * the eight columns a variable has in a {} query.
   */
  protected String wrapForUnescape( String sql, List<String> vars, String rowNumCol,
                                    boolean curly ) {
    StringBuffer select = new StringBuffer( "" );
    for( String var : vars ) {
      // internal variables are not in the result
      if( var.startsWith( "A$" ) ) continue;
      String col = "R." + var;
      // A SELECT that returns only terms carries just the VID of each variable, next to its term.
      if( !curly && ctx.rdfTermsOnly ) {
        QueryUtils.appendToList( select, col + vid_alias + " AS " + var + vid_alias, ",\n", "" );
      }
      else {
        for( int i=0; i<finalCols.length; i++ ) {
          String expr = col + finalCols[i];
          if( i == 5 ) {
            expr = unescapeColumn( "SEM_APIS.unescape_clob_value", expr );
          }
          else if( i != 1 && i != 4 ) {
            expr = unescapeColumn( "SEM_APIS.unescape_rdf_value", expr );
          }
          QueryUtils.appendToList( select, expr + " AS " + var + finalCols[i], ",\n", "" );
        }
      }
      if( !curly && (ctx.rdfTermsOnly || ctx.plusRDFTerms) ) {
        QueryUtils.appendToList( select, unescapeColumn( "SEM_APIS.unescape_rdf_term",
                                 col + term_alias ) + " AS " + var + term_alias, ",\n", "" );
      }
    }
    // Bit 1 or 2 of the context flags adds the context column to a {} query.
    if( curly && (ctx.contextFlags & 3) > 0 ) {
      QueryUtils.appendToList( select, "R.T0_CTXT2 AS T0_CTXT2", ",\n", "" );
    }
    if( rowNumCol != null ) {
      QueryUtils.appendToList( select, "R." + rowNumCol + " AS " + rowNumCol, ",\n", "" );
    }
    // NULL keeps the SELECT list from being empty when every variable is internal and there is no
    // row number column.
    if( select.length() == 0 ) {
      select.append( "NULL" );
    }
    return "SELECT " + select.toString() + "\nFROM (" + sql + ") R";
  }


  public String toString( String indent ) {
    String out = "";
    out += indent + getClass().getName() + ": Type [" + type + "] BGP$" + bgpId + "\n";
    out += indent + "Projections: " + projectVars + "\n";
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
