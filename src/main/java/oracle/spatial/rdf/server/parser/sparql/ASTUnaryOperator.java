/*
 * An operator leaf of a unary expression. cloneNode copies its name, toString shows it, and
 * printing adds a space, so "-" prints as "- ".
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Operator node of a unary expression: "!", "+", "-".
 */
public class ASTUnaryOperator extends SimpleNode {

    public String name;

    public ASTUnaryOperator(int id) {
        super(id);
    }

    public ASTUnaryOperator(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTUnaryOperator clone = new ASTUnaryOperator(parser, id);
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
