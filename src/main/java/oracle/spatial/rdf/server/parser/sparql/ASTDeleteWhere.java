/*
 * Node for DELETE WHERE that adds no state or behavior beyond SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 *  DELETE WHERE (QuadPattern)
 *
 */
 public class ASTDeleteWhere extends SimpleNode {
	public ASTDeleteWhere(int id) {
		super(id);
	}

	public ASTDeleteWhere(sparqlParse p, int id) {
		super(p, id);
	}
}
