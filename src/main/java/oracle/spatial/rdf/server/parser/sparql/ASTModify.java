/*
 * An update node that holds select, source and solution-modifier descriptors. When it prints
 * itself back as SPARQL, it takes the WITH and USING parts from the source descriptor and the rest
 * from its children.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * DELETE/INSERT ... WHERE: [DeleteClause?, InsertClause?, UsingClause*, GroupGraphPattern]. The
 * WITH graph and the USING graphs are held in the source descriptor.
 */
public class ASTModify extends SimpleNode implements ASTTopLevelQueryNode {

    private SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();
    private SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();
    private SparqlSolnModDesc solnMod = new SparqlSolnModDesc();

    public ASTModify(int id) {
        super(id);
    }

    public ASTModify(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTModify clone = new ASTModify(parser, id);
        // Only the source descriptor is copied into the clone; its select and solution-modifier
        // descriptors are the fresh ones from the field initializers. If the copy fails, the error
        // is printed and the clone keeps its own new source descriptor.
        try {
            clone.sourceDesc = (SparqlSourceDescriptor) sourceDesc.clone();
        } catch (CloneNotSupportedException cle) {
            System.out.println("Error cloning query tree [ASTModify]");
            cle.printStackTrace();
        }
        return clone;
    }

    public String printSPARQLText() throws ParseException {
        StringBuffer sb = new StringBuffer();
        // WITH is written only when a WITH graph is set and getDefaultFromWith() is false; the
        // graph is wrapped in angle brackets here.
        if (sourceDesc.getWithGraph() != null && !sourceDesc.getDefaultFromWith())
            sb.append("WITH <").append(sourceDesc.getWithGraph()).append("> ");
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            int cid = ((SimpleNode) children[i]).id;
            // A child with id 40 prints nothing.
            if (cid == 40) continue;
            // Just before the child with id 48 come the USING clauses for the default graphs, then
            // the USING NAMED clauses, then WHERE; the graph strings are appended as stored.
            if (cid == 48) {
                for (String g : sourceDesc.getDefaultGraphs()) sb.append("USING ").append(g).append(' ');
                for (String g : sourceDesc.getNamedGraphs()) sb.append("USING NAMED ").append(g).append(' ');
                sb.append("WHERE ");
            }
            sb.append(children[i].printSPARQLText());
        }
        return sb.toString();
    }

    public SparqlSelectDescriptor getselDesc() {
        return selDesc;
    }

    public SparqlSourceDescriptor getsourceDesc() {
        return sourceDesc;
    }

    public void setsourceDesc(SparqlSourceDescriptor new_sourceDesc) {
        this.sourceDesc = new_sourceDesc;
    }

    public SparqlSolnModDesc getsolnMod() {
        return solnMod;
    }
}
