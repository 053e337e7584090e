package oracle.spatial.rdf.server.parser.sparql;

/**
 * Node representing a built-in function call, for example BOUND(?x) or EXISTS.
 */
public class ASTBuiltInCall extends SimpleNode {
	/**
	 * Function name, i.e. "BOUND", "EXISTS".
	 */
	public String name;

	public ASTBuiltInCall(int id) {
		super(id);
	}

	public ASTBuiltInCall(sparqlParse p, int id) {
		super(p, id);
	}

	public Node cloneNode( ) {
		ASTBuiltInCall clone = new ASTBuiltInCall( parser, id);
		clone.children = null;
		clone.parent = null;
		clone.name = name;
		return( clone);
	}

	public String toString() { /* Dump Obj and this call's function name */
		return( super.toString() + ": " + name);
	}

	public String printSPARQLText() throws ParseException {
		// Each call starts on a new line, so several calls in one expression print on separate
		// lines.
		StringBuffer sb = new StringBuffer( "\n" );
		sb.append( name );
		// EXISTS and NOT EXISTS take a group pattern rather than an argument list, so no
		// parentheses are added for them.
		if( !name.equals( "NOT EXISTS" ) && !name.equals( "EXISTS" ) ){
			sb.append( "(" );
		}
		if( children != null ){
			for (int i = 0; i < children.length; i++) {
				Node n = children[i];
				if (n != null) {
					sb.append(n.printSPARQLText());
					// A comma goes only before the last index, so a null last child leaves a
					// trailing comma after the one before it.
					if( i < (children.length - 1) ){
						sb.append(",");
					}
				}
			}
		}
		if( !name.equals( "NOT EXISTS" ) && !name.equals( "EXISTS" ) ){
			sb.append( ")" );
		}

		return( sb.toString() );
	}
}
