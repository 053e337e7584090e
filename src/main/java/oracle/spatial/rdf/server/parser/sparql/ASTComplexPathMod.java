package oracle.spatial.rdf.server.parser.sparql;

/**
 * Represents a path modifier with a minimum and maximum number of occurrences
 */
public class ASTComplexPathMod extends SimpleNode {
	/**
	 * -1 means the bound is not set; the clone copies both bounds and the exact flag as they are.
	 */
	public int minOcc = -1;
	public int maxOcc = -1;
	/**
	 * The flag is stored and copied separately from the two bounds, which are never checked
	 * against each other here.
	 */
	public boolean exact = false;

	public ASTComplexPathMod(int id) {
		super(id);
	}

	public ASTComplexPathMod(sparqlParse p, int id) {
		super(p, id);
	}

	public Node cloneNode( ) {
		ASTComplexPathMod clone = new ASTComplexPathMod( parser, id);
		clone.children = null;
		clone.parent = null;
		clone.minOcc = minOcc;
		clone.maxOcc = maxOcc;
		clone.exact = exact;
		return( clone);
	}

	public String toString() { /* Dump Obj and this modifier's occurrence bounds */
		// Dump format is "{min,max} exact [flag]", e.g. "{2,-1} exact [false]" when only a lower
		// bound is set.
		return( super.toString() + ": {" + minOcc + "," + maxOcc + "} exact [" + exact + "]");
	}

	public String printSPARQLText() {
		return exact ? "{" + minOcc + "} " : "{" + (minOcc > 0 ? minOcc : 0) + "," + (maxOcc >= 0 ? "" + maxOcc : "") + "} ";
	}
}
