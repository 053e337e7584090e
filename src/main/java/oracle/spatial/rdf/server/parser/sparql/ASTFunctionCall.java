package oracle.spatial.rdf.server.parser.sparql;

/**
 * Function call as a FILTER constraint or GROUP BY condition; same layout as ASTFunctionArgs.
 */
public class ASTFunctionCall extends ASTFunctionArgs {

    /**
     * Inherits printing and the distinct flag; cloning yields this class only when the id is 58.
     */
    public ASTFunctionCall(int id) {
        super(id);
    }

    public ASTFunctionCall(sparqlParse p, int id) {
        super(p, id);
    }
}
