package oracle.spatial.rdf.server;

/**
 * Exception raised when a FILTER expression fails its type check (Filter.validateFilter).
 */
public class TypeException extends Exception {

    /**
     * Create exception with the supplied string message.
     * @param str informative message
     */
    public TypeException(String str)
    {
        // The message is the one getMessage returns.
        super(str);
    }
}
