/*
 * Rewrites the tree in two passes. An iterative depth-first walk collects each node that heads a
 * fixed chain of node ids. Each collected node is then swapped, in its parent, for the union that
 * OptimizerUtils.buildUnionGGP builds from the innermost node of the chain. Collecting first means
 * the tree is not changed while it is being walked.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites inline data (VALUES in a pattern) into a UNION with one single-row select per row:
 * VALUES (?x ?y) { (1 2) (3 UNDEF) } becomes
 * { { SELECT (1 AS ?x) (2 AS ?y) {} } UNION { SELECT (3 AS ?x) {} } }.
 */
public class ValuesRewriteOptimizer implements SparqlQueryOptimizer {

    public ValuesRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> gpnts = new ArrayList<Node>();
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // Only the exact chain matches: id 49 with one child of id 24, which has one child of
            // id 25; a node with any extra child is left as it is.
            if (((SimpleNode)n).id == 49 && n.jjtGetNumChildren() == 1
                    && ((SimpleNode)n.jjtGetChild(0)).id == 24
                    && n.jjtGetChild(0).jjtGetNumChildren() == 1
                    && ((SimpleNode)n.jjtGetChild(0).jjtGetChild(0)).id == 25)
                gpnts.add(n);
            // Children are pushed last to first so they pop left to right, which makes the
            // collected list pre-order.
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        for (Node gpnt : gpnts) {
            Node union = OptimizerUtils.buildUnionGGP(gpnt.jjtGetChild(0).jjtGetChild(0));
            Node p = gpnt.jjtGetParent();
            // The parent's slots are compared by identity, and every slot holding the matched node
            // gets the union.
            for (int i = 0; i < p.jjtGetNumChildren(); i++) {
                if (p.jjtGetChild(i) == gpnt)
                    PropertyPathZeroRewriteOptimizer.setChild(p, i, union);
            }
        }
        return root;
    }
}
