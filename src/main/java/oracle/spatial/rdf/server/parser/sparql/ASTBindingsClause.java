/*
 * Node for a BINDINGS clause that adds nothing beyond what SimpleNode provides.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 *  BINDINGS Var Values
 */
public class ASTBindingsClause extends SimpleNode {

	public ASTBindingsClause(int id) {
		super(id);
	}

	public ASTBindingsClause(sparqlParse p, int id) {
		super(p, id);
	}
}
