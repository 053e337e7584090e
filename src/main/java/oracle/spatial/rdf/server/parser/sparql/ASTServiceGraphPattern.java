package oracle.spatial.rdf.server.parser.sparql;

/**
 * SERVICE node. Child 0 is read as the endpoint atom and child 1 as the graph pattern.
 */
public class ASTServiceGraphPattern extends SimpleNode {

    /** SERVICE <endpoint> {  graph pattern } */

    private boolean silent = false;

    /** comment to send to the Service Endpoint */
    private String comment = "";

    /** The SPARQL Parser constructor. */
    public ASTServiceGraphPattern(int id)
    {
        super(id);
    }

    /** The SPARQL Parser constructor. */
    public ASTServiceGraphPattern(sparqlParse p, int id)
    {
        super(p, id);
    }

    /**
     * creates a copy of this node
     * without parent and children
     */
    public Node cloneNode() {
    	// The silent flag and comment are copied here because the generic clone would not copy
    	// them. cloneSubTree re-adds the children.
    	ASTServiceGraphPattern n = new ASTServiceGraphPattern(parser, id);
        n.children = null;
        n.parent = null;
        n.silent = silent;
        n.comment = comment;

    	return n;
    }

    @Override
    public String printSPARQLText() throws ParseException {
        StringBuffer node_text = new StringBuffer("SERVICE ");
        if (silent) {
            node_text.append("SILENT ");
        }
        // The children print the endpoint and the pattern, so their text follows "SERVICE " or
        // "SERVICE SILENT ".
        node_text.append(super.printSPARQLText());

        return(node_text.toString());
   }

   /**
    * returns the endpoint used in the SERVICE or
    * "" if none.
    */
   public String getEndpoint() throws ParseException {
        String endp = "";
        // A variable endpoint is rejected here rather than at parse time, so any caller of
        // getEndpoint can get the exception.
        if ( (children != null) && (children[0] != null) ) {
            /* OPT -- check to be sure the first child is an endpoint ? */
            endp = ((ASTTripleAtom)children[0]).name;
            /* variables are not allowed as endpoints */
            if ((((ASTTripleAtom)children[0]).type == ASTTripleAtom.ATOM_TYPE_VAR)) {
                throw new ParseException("Variable used as SERVICE endpoint");
            }
        }
        return (endp);
   }

   /**
    * returns the graph pattern used in the SERVICE or
    * "" if none.
    */
   public String getGraphPattern() throws ParseException {
        String gp = "";
        if ( (children != null) && (children[1] != null) ) {
            /* OPT -- check to be sure the second child is a graph pattern ? */
           gp = children[1].printSPARQLText();
        }
        return (gp);
   }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
    public boolean getSilent() {
        return(silent);
    }
   public void setComment(String c) {
       comment = c;
   }
   public String getComment() {
       return(comment);
   }

}
