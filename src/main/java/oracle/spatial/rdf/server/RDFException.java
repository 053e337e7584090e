/*
 * A checked exception carrying only a message, declared by accept in PPSeqNode.
 */
package oracle.spatial.rdf.server;

public class RDFException extends Exception {  
    
    public RDFException(String message){
        super(message);
    }
    
    
}
