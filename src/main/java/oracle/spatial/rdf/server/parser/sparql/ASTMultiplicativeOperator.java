/*
 * An operator leaf of a multiplicative expression. cloneNode copies its name, toString shows it,
 * and printing adds one space, so "*" prints as "* ".
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Operator node of a multiplicative expression: "*", "/".
 */
public class ASTMultiplicativeOperator extends SimpleNode {

    public String name;

    public ASTMultiplicativeOperator(int id) {
        super(id);
    }

    public ASTMultiplicativeOperator(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTMultiplicativeOperator clone = new ASTMultiplicativeOperator(parser, id);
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
