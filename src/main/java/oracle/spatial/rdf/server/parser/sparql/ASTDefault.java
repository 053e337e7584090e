package oracle.spatial.rdf.server.parser.sparql;

/*
 * The DEFAULT clause in SPARQL update
 */
public class ASTDefault extends SimpleNode {
	/**
	 * Marks the default graph; it has no fields or children of its own.
	 */
	public ASTDefault(int id) {
		super(id);
	}

	public ASTDefault(sparqlParse p, int id) {
		super(p, id);
	}
}
