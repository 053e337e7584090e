package oracle.spatial.rdf.server.parser.sparql;

/*
 * CLEAR SILENT DEFAULT
 *  Grammar:  CLEAR [ SILENT ] ( DEFAULT | GRAPH IRIref | ALL | NAMED )
 *                   ^                ^
 *                   Optional         Single child -> Variable (i.e. list of IRIref)
 *                                    No Children Terms -> Default or All
 */
public class ASTClear extends SimpleNode {
	/**
	 * With one child, that child names the graph target; with none, the target is DEFAULT or ALL.
	 */
	public ASTClear(int id) {
		super(id);
	}

	public ASTClear(sparqlParse p, int id) {
		super(p, id);
	}
}
