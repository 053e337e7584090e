package oracle.spatial.rdf.server.parser.sparql;

/*
 * Create graph:  CREATE SILENT GRAPH IRIref
 *   Grammar:  CREATE SILENT? GRAPH IRIref
 *   Note: This node has a single defined child node: IRIref
 */
public class ASTCreate extends SimpleNode {
	/**
	 * The single IRIref child names the graph to create.
	 */
	public ASTCreate(int id) {
		super(id);
	}

	public ASTCreate(sparqlParse p, int id) {
		super(p, id);
	}
}
