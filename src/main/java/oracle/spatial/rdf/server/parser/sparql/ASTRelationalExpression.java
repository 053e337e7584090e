/*
 * Prints a comparison back as SPARQL text wrapped in parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * [left, ComparisonOperator, right], or [left, ComparisonOperator IN / NOT IN, item...].
 */
public class ASTRelationalExpression extends SimpleNode {

    public ASTRelationalExpression(int id) {
        super(id);
    }

    public ASTRelationalExpression(sparqlParse p, int id) {
        super(p, id);
    }

    public String printSPARQLText() throws ParseException {
        StringBuffer sb = new StringBuffer("( ");
        sb.append(children[0].printSPARQLText()).append(children[1].printSPARQLText());
        // Any operator name containing "IN" selects the list form. The items from child 2 on go
        // inside an extra pair of parentheses, separated by commas, as in ( left op ( a, b) ).
        // Otherwise the single right operand follows the operator directly.
        boolean in = ((ASTComparisonOperator) children[1]).name.contains("IN");
        if (in) sb.append("( ");
        for (int i = 2; i < jjtGetNumChildren(); i++)
            sb.append(in && i > 2 ? ", " : "").append(children[i].printSPARQLText());
        return sb.append(in ? ") ) " : ") ").toString();
    }
}
