package oracle.spatial.rdf.server;

/**
 * Drops the empty nodes of a SPARQL tree: a group with no triples, no children and no filters
 * joins as a single empty solution and changes nothing, so it is removed from its parent. The
 * branches of a UNION and the nodes of context-aware queries are kept (isEmpty and
 * containsEmptyLocalBGP say so), and so is the rest of the tree.
 */
public class EmptySPARQLTreeOptimizer implements SPARQLTreeOptimizer {

  public EmptySPARQLTreeOptimizer() {
  }

  public SPARQLTreeNode optimizeTree(SPARQLTreeNode root) throws TypeException, RDFException {
    removeEmptyChildren(root);
    return root;
  }

  /**
   * Children are cleared first, so a node whose children were all empty is dropped in turn.
   */
  private void removeEmptyChildren(SPARQLTreeNode node) {
    // Going backwards, removing child i does not shift children not yet visited.
    for (int i = node.getNumChildren() - 1; i >= 0; i--) {
      SPARQLTreeNode child = node.getChild(i);
      removeEmptyChildren(child);
      // All three must hold; a node with filters stays even without triples or children.
      if (child.isEmpty() && child.containsEmptyLocalBGP() &&
          child.getAllFilters().isEmpty()) {
        node.removeChild(i);
      }
    }
  }
}
