package oracle.spatial.rdf.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A node of the SPARQL tree that SPARQLEngine builds from the AST: a group with its basic graph
 * pattern, filters and child nodes, or a query form (SELECT, CONSTRUCT, ASK, {}), a UNION, a
 * VALUES block or a SERVICE call. After the preparation sequence of
 * SPARQLEngine.prepareSTreeForTrans, toSQL returns the SQL of the node. Each variable comes out
 * as the column &lt;VAR&gt;$RDFVID and, when projected, the other value columns (see
 * AbstractSPARQLTreeNode.varProjColumns).
 */
public interface SPARQLTreeNode {

  // ---------------- building the tree ----------------

  public void setParent( SPARQLTreeNode parent );
  public void addChild( SPARQLTreeNode child );
  public SPARQLTreeNode getChild( int i );
  public SPARQLTreeNode removeChild( int i );
  public int getNumChildren();

  public void addTriplesBlock( SPARQLTriplesBlock triples );
  public void addFilter( Filter filter );
  /** The contents of a HINT0={...}; null when there is none. */
  public void addUserHint( String hint );

  public void setIsGraphQuery( boolean graphQuery );
  public void setActiveGraph( ASTTripleAtom activeGraph );
  /** The graph variable of this sub-select is masked below it and unmasked here. */
  public void markForUnmask();
  /** The ids of the bind variables (BV&lt;id&gt;) of the query. */
  public void setBindIds( SortedSet<Integer> ids );
  /** Bit mask of an overloaded SERVICE: 1 overloaded, 2 push-down (NL), 4 join push-down. */
  public void setOverloadedServiceInfo( int info );
  /**
   * The bits are independent, so 7 is an overloaded SERVICE with both push-downs. Test single bits
   * with &.
   */
  public int getOverloadedServiceInfo();

  /** 0 group, 1 OPTIONAL, 2 MINUS. */
  public int getType();
  /** The node counter; the SQL names the node's match column BGP$&lt;id&gt;. */
  public int getBGPId();
  public void setLimit( int limit );

  // ---------------- preparation (SPARQLEngine.prepareSTreeForTrans) ----------------

  public void setPushedBGPs() throws RDFException;
  public void pushJoinVarsForHint() throws RDFException;
  public void addLexVars( Set<String> lexVars ) throws RDFException;
  public void setLexVars() throws RDFException;
  public void setInScopeVars( Set<String> inScopeVars ) throws RDFException;
  public void setInScopeLexVars( Set<String> lexVars ) throws RDFException;
  public void propagateLexVars() throws RDFException;
  public void initFilters() throws RDFException;
  public void allocateFilters() throws RDFException;
  public void setProjections() throws RDFException;
  /** False when the variable lists may have changed, so that they are computed again. */
  public boolean verifyPushedBGPs() throws RDFException;
  /**
   * Makes the next preparation pass compute the variable lists again, as needed when
   * verifyPushedBGPs returns false.
   */
  public void resetVarLists();

  /**
   * prefix is the WITH alias prefix under which the parent's pattern is available, as in
   * SPARQLBGP.pushBGP.
   */
  public void pushBGP( SPARQLBGP pushedBGP, String prefix );
  public boolean needsParentBGPPushDown();

  // ---------------- filters ----------------

  public List<Filter> getAllFilters();
  /** The filters that use a variable bound outside this node; the parent applies them. */
  public List<Filter> getNonLocalFilters();
  public boolean hasExistsFilter();
  public boolean hasChildVarFilter();

  // ---------------- variables ----------------

  public void addProjectVars( Set<String> projVars );
  public void addProjectVar( String projVar );

  public Set<String> getProjectVars();
  public Set<String> getBGPVars();
  public Set<String> getCumulativeVars();
  public Set<String> getCumulativeAndPushedVars();
  public Set<String> getDefiniteBoundVars();
  public Set<String> getDefiniteBoundAndPushedVars();
  public Set<String> getPushCandidates();
  public Set<String> getRequiredLexVars();
  public Set<String> getAllLexVars();
  public Set<String> getCumulativeBindVars();
  public Set<String> getCumulativeHintVars();

  public boolean isEmpty();
  public boolean containsEmptyBGP();
  public boolean containsEmptyLocalBGP();

  // ---------------- SQL ----------------

  public String toSQL() throws RDFException;

  /** Value table joins, over the result R, for the variables vcols (see SPARQLBGP). */
  public void genOuterSelectComponents( Set<String> vcols,
                                        Set<String> lvars,
                                        Map<String, List<String>> colExprs,
                                        String[] fromRet,
                                        String[] whereRet,
                                        Map<String, String> colAliases );

  /** The SQL hint of a join of this node as the right side rightAlias. */
  public String getJoinHint( String leftAlias, String rightAlias );
  /** The SQL hint of the anti-join of this node as a MINUS. */
  public String getAntiJoinHint();

  public String toString( String indent );
}
