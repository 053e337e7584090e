/*
 * Prints a data block in which the leading variable atoms (type 0) form a header and the remaining
 * children are grouped into rows of the header's length.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 * Data Block
 *
 */
public class ASTDataBlock extends SimpleNode {

	public ASTDataBlock(int id) {
		super(id);
	}

	public ASTDataBlock(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * ( vars ) { ( row ) ... }: the leading variable atoms give the row length.
	 */
	public String printSPARQLText() throws ParseException {
		// For example, two variables followed by four values print as ( ?a ?b ) { ( 1 2 ) ( 3 4 )
		// }, and with only variables the body is an empty { }.
		int nv = 0;
		while (nv < jjtGetNumChildren() && children[nv] instanceof ASTTripleAtom && ((ASTTripleAtom) children[nv]).type == 0) nv++;
		StringBuffer sb = new StringBuffer("( ");
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			if (i == nv) sb.append(") { ");
			if (i >= nv && (i - nv) % nv == 0) sb.append(i > nv ? ") ( " : "( ");
			sb.append(children[i].printSPARQLText());
		}
		return sb.append(nv < jjtGetNumChildren() ? ") } " : ") { } ").toString();
	}
}
