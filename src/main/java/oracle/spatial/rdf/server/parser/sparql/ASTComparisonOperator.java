package oracle.spatial.rdf.server.parser.sparql;

/**
 *
 * A comparison operator
 * node. For example: <, >
 * 
 */
public class ASTComparisonOperator extends SimpleNode
{
	/** Node's operator, i.e. "<", ">", ">=". */
	public String name;

	public ASTComparisonOperator(int id) {
		super(id);
	}

	public ASTComparisonOperator(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * Copies only the operator text; the clone has no parent or children until it is placed in a
	 * tree.
	 */
	public Node cloneNode( ) {
		ASTComparisonOperator clone = new ASTComparisonOperator( parser, id);
		clone.children = null;
		clone.parent = null;
		clone.name = name;
		return( clone);
	}

	public String toString() {
		return( super.toString() + ": " + name);
	}

	/**
	 * Prints The SPARQL text of this comparison operator
	 *
	 * @return String of the SPARQL text for this operator
	 */
	public String printSPARQLText(){
		// The trailing space separates the operator from the right operand, e.g. "<= " then "?y".
		return( this.name + " ");
	}
}
