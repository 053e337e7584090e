package oracle.spatial.rdf.server.parser.sparql;

/**
 * Operands interleaved with MultiplicativeOperator nodes.
 */
public class ASTMultiplicativeExpression extends SimpleNode {

    public ASTMultiplicativeExpression(int id) {
        super(id);
    }

    public ASTMultiplicativeExpression(sparqlParse p, int id) {
        super(p, id);
    }

    /**
     * Bare inside an additive expression, where it binds tighter anyway and may follow a signed
     * number with no operator between; in parentheses elsewhere.
     */
    public String printSPARQLText() throws ParseException {
        String s = super.printSPARQLText();
        // A null parent counts as "elsewhere", so a detached node prints in parentheses, e.g. "(
        // ?a * ?b ) ".
        return (parent != null && ((SimpleNode) parent).id == 82) ? s : "( " + s + ") ";
    }
}
