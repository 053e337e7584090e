package oracle.spatial.rdf.server.parser.sparql;

/*
 *  COPY SILENT grpId1 TO grpId2
 *    Grammar:
 *       COPY SILENT? ( graph_or_default ) TO ( graph_or_default )
 */
public class ASTCopy extends SimpleNode {
	/**
	 * Source and target graphs are kept as child nodes, source first.
	 */
	public ASTCopy(int id) {
		super(id);
	}

	public ASTCopy(sparqlParse p, int id) {
		super(p, id);
	}
}
