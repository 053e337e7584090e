/*
 * Prints an addition or subtraction expression by wrapping the text that the inherited printer
 * builds from the children in parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

/*
 * <i>Add - Subtract</i> expression.
 */
public class ASTAdditiveExpression extends SimpleNode {
	public ASTAdditiveExpression(int id) {
		super(id);
	}

	public ASTAdditiveExpression(sparqlParse p, int id) {
		super(p, id);
	}

	public String printSPARQLText() throws ParseException {
		StringBuffer sb = new StringBuffer();
		sb.append( "( ");   
		sb.append(super.printSPARQLText());
		sb.append( ")"); 
		return sb.toString();
	}
}
