package oracle.spatial.rdf.server;

import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Brings the templates of DELETE WHERE (36) and of the DELETE (38) and INSERT (39) clauses of
 * a modify operation into the form the update translation reads: one QuadPattern (44) child
 * holding the triples blocks (47) and GRAPH blocks (46). A template given as QuadData (45),
 * or as blocks without a QuadPattern, is put in one. The optimizer keeps no state between
 * calls.
 */
public class ModifyRewriteOptimizer implements SparqlQueryOptimizer {

    public ModifyRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        // An explicit stack; children are pushed in reverse, so siblings are visited left to
        // right.
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            int id = ((SimpleNode)n).id;
            if (id == 36 || id == 38 || id == 39) {
                normalizeTemplate(n);
                // The subtree of a template is not searched further.
                continue;
            }
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        return root;
    }

    private void normalizeTemplate(Node clause) {
        // A clause already holding just one QuadPattern is left as is, so a second run changes
        // nothing.
        if (clause.jjtGetNumChildren() == 1 && ((SimpleNode)clause.jjtGetChild(0)).id == 44)
            return;
        // the quads: the children of a QuadData, or the clause's own children
        Node quads = clause;
        // Any other shape, including a mix of blocks or no children, uses the clause's own
        // children; an empty clause gets an empty QuadPattern.
        if (clause.jjtGetNumChildren() == 1 && ((SimpleNode)clause.jjtGetChild(0)).id == 45)
            quads = clause.jjtGetChild(0);
        // qp is filled first because quads can be the clause itself, whose children are replaced
        // next.
        ASTQuadPattern qp = new ASTQuadPattern(44);
        for (int i = 0; i < quads.jjtGetNumChildren(); i++)
            PropertyPathZeroRewriteOptimizer.setChild(qp, i, quads.jjtGetChild(i));
        clause.jjtSetInitCapacity(1);
        PropertyPathZeroRewriteOptimizer.setChild(clause, 0, qp);
    }
}
