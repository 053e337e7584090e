package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * A rewrite of one filter expression tree (the constraint under a FILTER, a select
 * expression or an order condition).
 */
public interface SparqlFilterOptimizer {

    /**
     * @param filterRoot the root of the expression tree
     * @return the root of the rewritten expression, which may be a new node
     */
    public Node optimizeFilter(Node filterRoot) throws FilterException;
}
