package oracle.spatial.rdf.server;

/**
 * Exception during SPARQL Filter processing
 */
public class FilterException extends Exception {

    /**
     * Create exception with the supplied string message .
     * @param str informative message
     */
    public FilterException(String str)
    {
        // FilterScopeOptimizer rethrows this as an RDFException with the same message.
        super(str);
    }
}
