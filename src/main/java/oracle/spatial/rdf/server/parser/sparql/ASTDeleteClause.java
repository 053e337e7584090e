/*
 * Node for a DELETE clause that relies on SimpleNode for all its behavior.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 * DELETE {( QuadPatten | QuadData)}
 */
public class ASTDeleteClause extends SimpleNode {
	public ASTDeleteClause(int id) {
		super(id);
	}

	public ASTDeleteClause(sparqlParse p, int id) {
		super(p, id);
	}
}
