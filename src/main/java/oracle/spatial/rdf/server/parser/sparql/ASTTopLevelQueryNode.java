package oracle.spatial.rdf.server.parser.sparql;

/**
 * A query node that carries the descriptors of its query: projection, sources and solution
 * modifiers.
 */
public interface ASTTopLevelQueryNode {

    public SparqlSelectDescriptor getselDesc();

    public SparqlSourceDescriptor getsourceDesc();

    /**
     * Through this interface only the sources can be replaced; the other descriptors are
     * read-only.
     */
    public void setsourceDesc(SparqlSourceDescriptor new_sourceDesc);

    public SparqlSolnModDesc getsolnMod();
}
