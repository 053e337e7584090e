/*
 * Holds a BIND node whose first child is the bound expression and whose second child is the target
 * variable, together with a bind id that is -1 until set and a comment string.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 *
 * BIND( expression AS aliasVariable )
 * 
 */
public class ASTBind extends SimpleNode {

    /**
     * ID of the bind variable
     */
    public int bindId = -1;

    /** Hint comments written inside the parentheses. */
    private String comment = "";

    public ASTBind( int id ) {
        super( id );
        bindId = -1;
    }

    public ASTBind(sparqlParse p, int id) {
        super(p, id);
        bindId = -1;
    }

    /**
     * Copies only bindId and comment; no children or parent are attached to the new node.
     */
    @Override
    public Node cloneNode( ) {
        ASTBind clone = new ASTBind( parser, id);
        clone.bindId = this.bindId;
        clone.comment = this.comment;
        return( clone );
    }

    public void setComment(String c) {
        comment = c;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Produces BIND( expr AS var ) followed by a newline, and a non-null children array must hold
     * at least two entries. With no children it produces "BIND( )". The comment is never printed.
     */
    public String printSPARQLText() throws ParseException{
        StringBuffer sb = new StringBuffer( "BIND( " );
        if( children != null ){
            Node n = children[0];
            if( n != null ){
                sb.append( n.printSPARQLText() );
            }
            sb.append( "AS " );
            Node nv = children[1];
            if( nv != null ){
                sb.append( nv.printSPARQLText() );
            }
        }
        sb.append( ")\n" );
        return( sb.toString() );
    }
}
