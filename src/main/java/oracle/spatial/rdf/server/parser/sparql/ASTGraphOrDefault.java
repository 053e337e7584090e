package oracle.spatial.rdf.server.parser.sparql;

/**
 * Graph of ADD, MOVE and COPY: no child for DEFAULT, otherwise child 0 is the graph IRI.
 */
public class ASTGraphOrDefault extends SimpleNode {

    public ASTGraphOrDefault(int id) {
        super(id);
    }

    public ASTGraphOrDefault(sparqlParse p, int id) {
        super(p, id);
    }

    public String printSPARQLText() throws ParseException {
        // With no child the text is "DEFAULT "; otherwise "GRAPH " comes before the inherited text
        // of the IRI child.
        return jjtGetNumChildren() > 0 ? "GRAPH " + super.printSPARQLText() : "DEFAULT ";
    }
}
