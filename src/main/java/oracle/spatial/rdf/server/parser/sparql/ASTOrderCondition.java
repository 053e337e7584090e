package oracle.spatial.rdf.server.parser.sparql;

/**
 * One ORDER BY condition: child 0 is the expression or variable; dir is 0 for ASC, otherwise
 * DESC.
 */
public class ASTOrderCondition extends SimpleNode {

    public int dir = 0;

    public ASTOrderCondition(int id) {
        super(id);
    }

    public ASTOrderCondition(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTOrderCondition clone = new ASTOrderCondition(parser, id);
        // Copies only the direction; the clone gets no children here.
        clone.dir = dir;
        return clone;
    }

    public String printSPARQLText() throws ParseException {
        // An ascending condition whose child has id 58 prints bare; any dir other than 0 prints as
        // DESC( ... ).
        if (dir == 0 && ((SimpleNode) children[0]).id == 58) return super.printSPARQLText();
        return (dir == 0 ? "ASC( " : "DESC( ") + super.printSPARQLText() + ") ";
    }
}
