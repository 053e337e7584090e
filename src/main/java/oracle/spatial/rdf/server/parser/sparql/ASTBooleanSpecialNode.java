/*
 * Marker node whose printSPARQLText always throws a ParseException about a FILTER inside a SERVICE
 * clause. Any query tree that still contains this node therefore cannot be turned back into text.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * BooleanSpecialNode
 */
public class ASTBooleanSpecialNode extends SimpleNode {

    public static final String BSN_LABEL = "BooleanSpecialNode";
    public static final int BSN_ID = -1;
    public String name;

    public ASTBooleanSpecialNode(int id) {
        super(id);
    }

    public ASTBooleanSpecialNode(sparqlParse p, int id) {
        super(p, id);
    }

    @Override
    public Node cloneNode() {
        // Copies only name, with children and parent cleared.
        ASTBooleanSpecialNode clone = new ASTBooleanSpecialNode(parser, id);
        clone.children = null;
        clone.parent = null;
        clone.name = name;
        return (clone);
    }

    @Override
    public String toString() {
        // Returns this fixed label instead of the usual node dump.
        return BSN_LABEL;
    }

    @Override
    public String printSPARQLText() throws ParseException {
        throw new ParseException("FILTER referencing an undefined variable found inside SERVICE clause");
    }
}
