package oracle.spatial.rdf.server;

/**
 * Node for a negated property set !(p1|^p2|...): one hop over any predicate that is not one of
 * its children. The children are PPIRINodes; the visitor reads their predicates directly, so
 * they are not translated on their own.
 */
public class PPNegatedNode extends AbstractPPNode implements PPNode {

  public PPNegatedNode() {
    super();
  }

  public String accept(PPSQLTransVisitor t) throws RDFException {
    // The children are not visited here, so the visitor always receives null as childSQL and reads
    // them itself.
    return t.visit(this, null);
  }
}
