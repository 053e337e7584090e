package oracle.spatial.rdf.server.parser.sparql;

/**
 * ( expression AS ?var ) in a SELECT clause: [expression, TripleAtom alias]. comment holds the
 * hint comments written inside the parentheses.
 */
public class ASTSelectExpression extends SimpleNode {

    private String comment = "";

    public ASTSelectExpression(int id) {
        super(id);
    }

    public ASTSelectExpression(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTSelectExpression clone = new ASTSelectExpression(parser, id);
        // The hint comment is copied; the clone gets no children here.
        clone.comment = comment;
        return clone;
    }

    public void setComment(String c) {
        // This class does not print the comment; it is only stored and read through the getter.
        comment = c;
    }

    public String getComment() {
        return comment;
    }
}
