package oracle.spatial.rdf.server;

/**
 * Node for an alternative path (p1|p2|...): a path of any of its children.
 */
public class PPAltNode extends AbstractPPNode implements PPNode {

  public PPAltNode() {
    super();
  }

  /**
   * Children are translated first, in order, and the visitor receives their SQL.
   */
  public String accept(PPSQLTransVisitor t) throws RDFException {
    int numChildren = getNumChildren();
    // With no children the visitor receives null, as for a leaf, not an empty array.
    if (numChildren == 0) {
      return t.visit(this, null);
    }
    String[] childSQL = new String[numChildren];
    // Children are translated in order, so childSQL[i] always holds the SQL of child i.
    for (int i = 0; i < numChildren; i++) {
      childSQL[i] = getChild(i).accept(t);
    }
    return t.visit(this, childSQL);
  }
}
