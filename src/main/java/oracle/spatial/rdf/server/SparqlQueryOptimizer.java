package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A rewrite of the parsed query (AST). SPARQLEngine.buildSPARQLTree, TranslateEngine and
 * UpdateEngine apply a list of these in order, each on the tree the previous one returned.
 */
public interface SparqlQueryOptimizer {

    /**
     * Rewrites the tree under root, in place where possible.
     * @param root the AST root
     * @return the root of the rewritten tree
     */
    public Node optimizeQuery(Node root) throws RDFException, ParseException;
}
