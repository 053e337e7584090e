package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * The basic graph pattern of a tree node: its triple patterns, the filters pushed into it and
 * the SQL that matches them. Each variable is returned in the columns &lt;VAR&gt;$RDFVID and, when
 * projected or lexical, the other columns of the tree node's varProjColumns.
 */
public interface SPARQLBGP {

  /**
   * A property path arrives as the block's path, not as its predicate (see SPARQLTriplesBlock).
   */
  public void addTriplesBlock(SPARQLTriplesBlock triples);
  /** The contents of a HINT0={...} given to this pattern. */
  public void addUserHint(String hint);
  /** A filter whose variables all occur in this pattern; it goes into its WHERE clause. */
  public void addFilter(Filter filter);
  /** Joins the pattern of a parent, available as the WITH alias prefix, into this one. */
  public void pushBGP(SPARQLBGP pushedBGP, String prefix);
  /**
   * When true, the parent's pattern is to be joined in through pushBGP.
   */
  public boolean needsParentBGPPushDown();
  public void setIsGraphQuery(boolean graphQuery);
  public void setActiveGraph(ASTTripleAtom activeGraph);
  /**
   * getHintVars returns a Set, so a variable added more than once is listed once.
   */
  public void addJoinVarsForHint(Set<String> varSet);
  public Set<String> getHintVars();

  public int getNumTriples();
  /** True when a constant of the pattern is not in the data, so the pattern has no match. */
  public boolean refsNonExistingTerm();

  public Set<String> getBGPVars();
  public Set<String> getBGPAndPushedVars();
  public Set<String> getDefiniteBoundVars();
  public Set<String> getDefiniteBoundAndPushedVars();
  public Set<String> getRequiredLexVars();
  public Set<String> getAllLexVars();
  public Set<String> getBindVars();
  public Set<String> getProjectVars();

  /** Adds the projections it can give and returns the variables it rejects. */
  public Set<String> addProjectVars(Set<String> projVars);
  /** Returns false when the variable is rejected. */
  public boolean addProjectVar(String projVar);
  /** Adds the lexical variables it can give and returns the variables it rejects. */
  public Set<String> addLexVars(Set<String> lexVars);

  public String toSQL() throws RDFException;
  public String toString(String indent);

  /** The hint for joining the value table aliases valueAliases to the row source alias. */
  public String getValueJoinHint(Collection<String> valueAliases, String alias);
  /** A query of the distinct graphs of the named graph source, as the column(s) of graphVar. */
  public String distinctGraphsQuery(String graphVar, boolean allColumns);

  /** Value table joins over the result R for the variables vcols (see QueryUtils). */
  public void genOuterSelectComponents(Set<String> vcols, Set<String> lvars,
                                       Map<String, List<String>> colExprs,
                                       String[] fromRet, String[] whereRet,
                                       Map<String, String> colAliases);
  public String buildSubQForCLOB(String lexVar, String lexSignature, String confMaskParam);
}
