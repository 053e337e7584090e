/*
 * A path modifier leaf. cloneNode copies its name, toString shows it, and printing adds a space,
 * so "+" prints as "+ ".
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Path modifier "?", "*" or "+".
 */
public class ASTSimplePathMod extends SimpleNode {

    public String name;

    public ASTSimplePathMod(int id) {
        super(id);
    }

    public ASTSimplePathMod(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTSimplePathMod clone = new ASTSimplePathMod(parser, id);
        clone.name = name;
        return clone;
    }

    public String toString() {
        return super.toString() + ": " + name;
    }

    public String printSPARQLText() {
        return name + " ";
    }
}
