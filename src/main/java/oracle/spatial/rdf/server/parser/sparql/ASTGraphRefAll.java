package oracle.spatial.rdf.server.parser.sparql;

/**
 * Target of CLEAR and DROP: one GraphRef child, or none and name "DEFAULT", "NAMED" or "ALL".
 */
public class ASTGraphRefAll extends SimpleNode {

    public String name;

    public ASTGraphRefAll(int id) {
        super(id);
    }

    public ASTGraphRefAll(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTGraphRefAll clone = new ASTGraphRefAll(parser, id);
        // Copies only the name; the clone gets no children here.
        clone.name = name;
        return clone;
    }

    public String toString() {
        return super.toString() + ": " + name;
    }

    public String printSPARQLText() throws ParseException {
        // With a GraphRef child the name is ignored; without one, the name is printed as it
        // stands, e.g. "ALL ".
        return jjtGetNumChildren() > 0 ? super.printSPARQLText() : name + " ";
    }
}
