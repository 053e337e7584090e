package oracle.spatial.rdf.server.parser.sparql;

/**
 * Empty list node: "(" ")" or a list of expression nodes: "(" Expression
 * ("," Expression)* ")"
 */
public class ASTArgList extends SimpleNode {
	/**
	 * Holds the call arguments as child nodes; it has no state of its own and no children when the
	 * list is empty.
	 */
	public ASTArgList(int id) {
		super(id);
	}

	public ASTArgList(sparqlParse p, int id) {
		super(p, id);
	}
}
