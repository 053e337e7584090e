package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Leaf of a property path: one predicate IRI, followed forward or, with direction 1, inverse.
 */
public class PPIRINode extends AbstractPPNode implements PPNode {

  private ASTTripleAtom predAtom;

  public PPIRINode(ASTTripleAtom pred) {
    super();
    this.predAtom = pred;
  }

  public ASTTripleAtom getPredAtom() {
    return predAtom;
  }

  /**
   * A leaf: the visitor always receives null as childSQL.
   */
  public String accept(PPSQLTransVisitor t) throws RDFException {
    return t.visit(this, null);
  }

  /**
   * predAtom is read directly, so it must be non-null when this is printed.
   */
  public String toString(String INDENT) {
    return INDENT + getClass().getName() + ": Direction [" + direction + "] IRI [" +
           predAtom.name + "]\n";
  }
}
