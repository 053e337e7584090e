/*
 * Prints a logical OR by joining the text of each non-null child with || inside parentheses; for
 * example, children a, b and c give (a || b || c).
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 * ConditionalOrExpression
 *
 */
public class ASTConditionalOrExpression extends SimpleNode {
	public ASTConditionalOrExpression(int id) {
		super(id);
	}

	public ASTConditionalOrExpression(sparqlParse p, int id) {
		super(p, id);
	}

	public String printSPARQLText() throws ParseException{
		StringBuffer sb = new StringBuffer("(");
		if( children != null ){
			Node og = children[0];
			if( og != null ){
				sb.append( og.printSPARQLText() );
			}
			// A null first child leaves out the leading operand, while a null later child is
			// skipped together with its operator.
			for(int i=1;i<children.length;i++){
				Node n = children[i];
				if( n != null ){
					sb.append( " || " );
					sb.append( n.printSPARQLText() );
				}
			}
		}
		sb.append(")");
		return( sb.toString() );
	}
}
