package oracle.spatial.rdf.server.parser.sparql;

/*
 * A query surrounded by curly braces.
 */
public class ASTCurlyBraceQuery extends SimpleNode {
	/**
	 * The inner query is kept as a child; this node stores nothing else.
	 */
	public ASTCurlyBraceQuery(int id) {
		super(id);
	}

	public ASTCurlyBraceQuery(sparqlParse p, int id) {
		super(p, id);
	}
}
