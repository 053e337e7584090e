/*
 * Node for DELETE DATA that relies entirely on SimpleNode.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 * DELETE DATA QuadData
 */
public class ASTDeleteData extends SimpleNode {
	public ASTDeleteData(int id) {
		super(id);
	}

	public ASTDeleteData(sparqlParse p, int id) {
		super(p, id);
	}
}
