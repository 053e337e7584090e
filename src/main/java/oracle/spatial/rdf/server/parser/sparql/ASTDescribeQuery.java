package oracle.spatial.rdf.server.parser.sparql;

/**
 * DESCRIBE query: [described atoms..., GroupGraphPattern?, SolutionModifier?]; DESCRIBE * sets
 * describeAll in the select descriptor.
 */
public class ASTDescribeQuery extends ASTSelectQuery {

    public ASTDescribeQuery(int id) {
        super(id);
    }

    public ASTDescribeQuery(sparqlParse p, int id) {
        super(p, id);
    }

    /**
     * copyInto gives the clone its own descriptors and bind variables while keeping it a DESCRIBE
     * node.
     */
    public Node cloneNode() {
        return copyInto(new ASTDescribeQuery(parser, id));
    }

    public String printSPARQLText() throws ParseException {
        // "* " goes between the keyword and the inherited text only when describeAll is set.
        return "DESCRIBE " + (selDesc.isDescribeAll() ? "* " : "") + super.printSPARQLText();
    }
}
