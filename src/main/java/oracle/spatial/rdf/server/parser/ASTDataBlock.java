package oracle.spatial.rdf.server.parser;

/*
 * Data Block
 *
 */
public class ASTDataBlock extends SimpleNode {

	/**
	 * The block's contents are kept entirely as child nodes.
	 */
	public ASTDataBlock(int id) {
		super(id);
	}

	public ASTDataBlock(sparqlParse p, int id) {
		super(p, id);
	}
}
