package oracle.spatial.rdf.server;

/**
 * Translates a property path tree to SQL. Each visit receives the SQL of the node's children (null
 * for a leaf) and returns a query of the columns START_NODE_ID, the link object column and G_ID.
 */
public interface PPSQLTransVisitor {
  /**
   * There is one overload per node type, and each node's accept calls the one for its own type, so
   * a new node type needs its own visit here.
   */
  public String visit(PPModNode node, String[] childSQL) throws RDFException;
  public String visit(PPSeqNode node, String[] childSQL) throws RDFException;
  public String visit(PPAltNode node, String[] childSQL) throws RDFException;
  public String visit(PPNegatedNode node, String[] childSQL) throws RDFException;
  public String visit(PPIRINode node, String[] childSQL) throws RDFException;

  /** The WITH clause declaring the sub-queries the visits used, or "" when there are none. */
  public String getWITHClauses() throws RDFException;
}
