package oracle.spatial.rdf.server.parser.sparql;

/**
 *
 * A addition or subtract operator
 * node. For example: +, -
 * 
 */
public class ASTAdditiveOperator extends SimpleNode
{
	/** Node's operator, i.e. "+", "-". */
	public String name;

	public ASTAdditiveOperator(int id) {
		super(id);
	}

	public ASTAdditiveOperator(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * The clone copies only the operator text; children and parent are cleared so the caller can
	 * attach the copy elsewhere in a new tree.
	 */
	public Node cloneNode( ) {
		ASTAdditiveOperator clone = new ASTAdditiveOperator( parser, id);
		clone.children = null;
		clone.parent = null;
		clone.name = name;
		return( clone);
	}

	public String toString() {
		return( super.toString() + ": " + name);
	}

	/**
	 * Prints The SPARQL text of this  operator
	 *
	 * @return String of the SPARQL text for this operator
	 */
	public String printSPARQLText(){
		// The trailing space keeps the operator apart from the next operand when sibling texts are
		// joined, e.g. "+ " then "?b".
		return( this.name + " ");
	}
}
