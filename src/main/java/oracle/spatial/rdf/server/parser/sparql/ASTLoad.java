/*
 * A LOAD update node whose SILENT flag is copied by cloneNode and printed right after LOAD.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * LOAD SILENT? iri ( INTO GRAPH iri )?: child 0 is the document IRI, child 1 the optional GraphRef.
 */
public class ASTLoad extends SimpleNode {

    boolean silent = false;

    public ASTLoad(int id) {
        super(id);
    }

    public ASTLoad(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTLoad clone = new ASTLoad(parser, id);
        clone.silent = silent;
        return clone;
    }

    public boolean getSilent() {
        return silent;
    }

    public String printSPARQLText() throws ParseException {
        StringBuffer sb = new StringBuffer(silent ? "LOAD SILENT " : "LOAD ");
        // Only the second child, the target graph, gets "INTO " before it; with one child the text
        // is just LOAD and the document IRI.
        for (int i = 0; i < jjtGetNumChildren(); i++)
            sb.append(i > 0 ? "INTO " : "").append(children[i].printSPARQLText());
        return sb.toString();
    }
}
