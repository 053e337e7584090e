package oracle.spatial.rdf.server.parser.sparql;

/**
 * Represents aggregate functions and their parameters.
 *
 * For example, AVG( DISTINCT ?a ) . The name for this node
 * is "AVG", distinct holds the DISTINCT keyword and ?a is a child node
 */
public class ASTAggregate extends SimpleNode {
	/** Function name's. For example, "AVG" */
	public String name="";
        /**
         * Holds the DISTINCT keyword or stays empty; it is written right after the opening
         * parenthesis.
         */
        public String distinct="";
        /** Separator for GROUP_CONCAT, otherwise text appended after the arguments */
        public String modifier=" ";

	public ASTAggregate(int id) {
		super(id);
	}

	public ASTAggregate(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * Copies name, distinct and modifier but not children or parent, so the copy starts detached.
	 */
	public Node cloneNode() {
		ASTAggregate clone = new ASTAggregate( parser, id);
		clone.children = null;
		clone.parent = null;
		clone.name = name;
		clone.distinct = distinct;
		clone.modifier = modifier;
		return( clone);
	}

	public String toString() {
		return( super.toString() + ": " + name);
	}

	public String printSPARQLText() throws ParseException {
		StringBuffer sb = new StringBuffer( name );
		sb.append( "(");
		sb.append( distinct );
		sb.append( " ");
		sb.append(super.printSPARQLText());
                // GROUP_CONCAT prints the modifier as a quoted separator clause, skipped when
                // empty; other aggregates append it raw, where the default is a single space.
                if( name.equals( "GROUP_CONCAT" ) ){
                    if( !modifier.equals("") ) {
                        sb.append("; separator =\"").append(modifier).append("\"");
                    }
                }else{
                    sb.append( modifier );
                }
		sb.append( ")");
		return sb.toString();
	}
}
