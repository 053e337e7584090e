package oracle.spatial.rdf.server;

/**
 * Rewrites a built SPARQL tree before its translation (SPARQLEngine.prepareSTreeForTrans).
 */
public interface SPARQLTreeOptimizer {

  /**
   * @param root the root of the tree
   * @return the root of the rewritten tree, which may be a new node
   */
  public SPARQLTreeNode optimizeTree(SPARQLTreeNode root) throws TypeException, RDFException;
}
