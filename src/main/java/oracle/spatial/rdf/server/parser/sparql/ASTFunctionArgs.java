/*
 * A function-call node that keeps its DISTINCT flag through cloning and prints back as the
 * function name followed by its arguments in parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Function call in an expression: [TripleAtom function IRI, argument...]; distinct is set by
 * iri(DISTINCT ...).
 */
public class ASTFunctionArgs extends SimpleNode {

    boolean distinct = false;

    public ASTFunctionArgs(int id) {
        super(id);
    }

    public ASTFunctionArgs(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        // A node with id 58 is cloned as an ASTFunctionCall, so the subclass survives; any other
        // id gives an ASTFunctionArgs.
        ASTFunctionArgs clone = id == 58 ? new ASTFunctionCall(parser, id) : new ASTFunctionArgs(parser, id);
        clone.distinct = distinct;
        return clone;
    }

    public boolean getDistinct() {
        return distinct;
    }

    public String printSPARQLText() throws ParseException {
        // Child 0 is the function name, and the arguments start at child 1, so [f, a, b] prints as
        // f( a, b) from each child's own text.
        StringBuffer sb = new StringBuffer(children[0].printSPARQLText());
        sb.append(distinct ? "( DISTINCT " : "( ");
        for (int i = 1; i < jjtGetNumChildren(); i++)
            sb.append(i > 1 ? ", " : "").append(children[i].printSPARQLText());
        return sb.append(") ").toString();
    }
}
