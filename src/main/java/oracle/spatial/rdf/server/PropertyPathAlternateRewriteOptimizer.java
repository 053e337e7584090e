package oracle.spatial.rdf.server;

import java.util.LinkedList;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites an alternative property path in a triples block into a UNION with one branch per
 * alternative: ?s (p1|p2) ?o becomes { ?s p1 ?o } UNION { ?s p2 ?o }. An alternative that is
 * a sequence is split into a chain of triples joined by generated variables (PP$A$n).
 */
public class PropertyPathAlternateRewriteOptimizer implements SparqlQueryOptimizer {

    /**
     * Numbering is per optimizer instance, so generated names stay distinct across every rewrite
     * done by one instance.
     */
    private int varCntr = 0;

    public PropertyPathAlternateRewriteOptimizer() {
        this.varCntr = 0;
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        SimpleNode tb;
        // Each rewrite replaces the block it found, so the search restarts from the root and the
        // loop ends when no block matches.
        while ((tb = findAlternative(root)) != null)
            rewrite(tb);
        return root;
    }

    // a triples block in a group whose predicate is a path alternative without EFILTER
    private SimpleNode findAlternative(Node root) {
        // The search is breadth-first, so the match nearest the root is rewritten first.
        Queue<Node> q = new LinkedList<Node>();
        q.add(root);
        while (!q.isEmpty()) {
            SimpleNode n = (SimpleNode)q.remove();
            // A match needs a subject, predicate and object, and a group above its chain, since
            // replaceInChain has no other place to put the UNION.
            if (n.id == 47 && n.jjtGetNumChildren() >= 3
                    && ((SimpleNode)n.jjtGetChild(1)).id == 65
                    && !OptimizerUtils.containsNodeType(n.jjtGetChild(1), 57)
                    && PropertyPathZeroRewriteOptimizer.groupOf(n) != null)
                return n;
            for (int i = 0; i < n.jjtGetNumChildren(); i++)
                q.add(n.jjtGetChild(i));
        }
        return null;
    }

    private void rewrite(SimpleNode tb) {
        Node subj = tb.jjtGetChild(0);
        Node alt = tb.jjtGetChild(1);
        Node obj = tb.jjtGetChild(2);
        // Branch i holds alternative i, so the UNION keeps the order of the alternatives.
        ASTUnionGraphPattern union = new ASTUnionGraphPattern(55);
        for (int i = 0; i < alt.jjtGetNumChildren(); i++) {
            ASTGroupGraphPattern branch = new ASTGroupGraphPattern(48);
            // Subject and object are cloned for each branch: setChild sets the node's parent, so a
            // node shared by branches would point only to the last one.
            PropertyPathZeroRewriteOptimizer.setChild(branch, 0,
                branchTriples(tb, subj.cloneNode(), alt.jjtGetChild(i), obj.cloneNode()));
            PropertyPathZeroRewriteOptimizer.setChild(union, i, branch);
        }
        ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
        PropertyPathZeroRewriteOptimizer.setChild(gpnt, 0, union);
        // The rest of the chain after tb is kept after the UNION by replaceInChain.
        PropertyPathZeroRewriteOptimizer.replaceInChain(tb, gpnt);
    }

    /**
     * The triple subj path obj, or for a sequence a/b/c the chain
     * subj a ?PP$A$0 . ?PP$A$0 b ?PP$A$1 . ?PP$A$1 c obj
     */
    private ASTTriplesBlock branchTriples(SimpleNode tb, Node subj, Node path, Node obj) {
        ASTTriplesBlock first = new ASTTriplesBlock(tb.parser, 47);
        if (((SimpleNode)path).id != 66) {
            PropertyPathZeroRewriteOptimizer.setChild(first, 0, subj);
            PropertyPathZeroRewriteOptimizer.setChild(first, 1, path);
            PropertyPathZeroRewriteOptimizer.setChild(first, 2, obj);
            return first;
        }
        ASTTriplesBlock block = first;
        Node from = subj;
        int n = path.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            Node to = obj;
            // Only the last hop ends at obj; each earlier hop gets a fresh variable. For a/b/c,
            // n=3 gives two variables, PP$A$0 and PP$A$1 on a new instance.
            if (i < n - 1) {
                ASTTripleAtom v = new ASTTripleAtom(73);
                v.type = 0;
                v.name = OptimizerUtils.PP_ALT_VAR_PREFIX + Integer.toString(varCntr++);
                to = v;
            }
            PropertyPathZeroRewriteOptimizer.setChild(block, 0, from);
            PropertyPathZeroRewriteOptimizer.setChild(block, 1, path.jjtGetChild(i));
            PropertyPathZeroRewriteOptimizer.setChild(block, 2, to);
            if (i < n - 1) {
                ASTTriplesBlock next = new ASTTriplesBlock(tb.parser, 47);
                // Each triple links to the next as its fourth child, which is the chain form that
                // groupOf and replaceInChain walk.
                PropertyPathZeroRewriteOptimizer.setChild(block, 3, next);
                block = next;
                // The next hop starts at a clone of the variable, so each node keeps a single
                // parent.
                from = to.cloneNode();
            }
        }
        return first;
    }
}
