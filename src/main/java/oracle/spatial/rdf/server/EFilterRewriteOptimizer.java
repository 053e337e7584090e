package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * Rewrites the EFILTER of a triple into an ordinary FILTER of the group that holds the triple:
 * the predicate [p, EFILTER(c)] becomes p, and FILTER(c) follows the triple's chain of blocks.
 * A triple outside a group pattern is left as it is.
 */
public class EFilterRewriteOptimizer implements SparqlQueryOptimizer {

    public EFilterRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> blocks = new ArrayList<Node>();
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // Blocks are collected first, since the rewrite rebuilds member lists of groups.
            if (OptimizerUtils.isRewritableEFilterTB(n))
                blocks.add(n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        for (Node tb : blocks) {
            Node group = PropertyPathZeroRewriteOptimizer.groupOf(tb);
            // A block with no enclosing group keeps its EFILTER.
            if (group == null)
                continue;
            Node pred = tb.jjtGetChild(1);
            // Child 0 of the predicate is the plain predicate, child 1 the EFILTER, whose child 0
            // is the constraint.
            Node constraint = pred.jjtGetChild(1).jjtGetChild(0);
            PropertyPathZeroRewriteOptimizer.setChild(tb, 1, pred.jjtGetChild(0));

            ASTFilter filter = new ASTFilter(56);
            PropertyPathZeroRewriteOptimizer.setChild(filter, 0, constraint);
            ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
            PropertyPathZeroRewriteOptimizer.setChild(gpnt, 0, filter);

            // the filter goes right after the chain
            Node head = tb;
            // A block deep in a chain is climbed up to the member of the group that heads the
            // chain.
            while (head.jjtGetParent() != group)
                head = head.jjtGetParent();
            List<Node> members = new ArrayList<Node>();
            for (int i = 0; i < group.jjtGetNumChildren(); i++) {
                members.add(group.jjtGetChild(i));
                // The filter follows the head directly; the other members keep their order.
                if (group.jjtGetChild(i) == head)
                    members.add(gpnt);
            }
            group.jjtSetInitCapacity(members.size());
            for (int i = 0; i < members.size(); i++)
                PropertyPathZeroRewriteOptimizer.setChild(group, i, members.get(i));
        }
        return root;
    }
}
