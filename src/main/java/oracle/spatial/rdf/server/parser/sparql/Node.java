package oracle.spatial.rdf.server.parser.sparql;

/**
 * A node of the SPARQL syntax tree. Besides the members the generated parser calls, a node
 * prints itself back as SPARQL text and clones itself alone or with its subtree.
 */
public interface Node {

    public void jjtOpen();

    public void jjtClose();

    public void jjtSetParent(Node n);

    public Node jjtGetParent();

    /** Adds n as child i, growing the children to i + 1 slots. */
    public void jjtAddChild(Node n, int i);

    /**
     * Index i runs from 0 to jjtGetNumChildren() - 1, as every caller's loop uses it.
     */
    public Node jjtGetChild(int i);

    public int jjtGetNumChildren();

    /** Replaces the children with num empty slots. */
    public void jjtSetInitCapacity(int num);

    /**
     * Returns this node as SPARQL text; a ParseException is passed on to the caller.
     */
    public String printSPARQLText() throws ParseException;

    /** A copy of this node, without parent and children. */
    public Node cloneNode();

    /** A copy of this node with copies of all its descendants. */
    public Node cloneSubTree();
}
