package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Expands the Turtle shorthands of a triples block, the predicate-object lists (;) and the
 * object lists (,), into one triples block per triple:
 * ?s :p ?a, ?b ; :q ?c becomes the chain [?s :p ?a [?s :p ?b [?s :q ?c]]], each block holding
 * subject, predicate, object and the next block. The optimizer keeps no state between calls.
 */
public class TurtleExpandOptimizer implements SparqlQueryOptimizer {

    public TurtleExpandOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // Node 47 is a triples block. It is expanded before its children are pushed, so the
            // new blocks of the chain are visited too. They come out final and are left as they
            // are.
            if (((SimpleNode)n).id == 47)
                expand((SimpleNode)n);
            // Children are pushed in reverse so that they pop in source order.
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        return root;
    }

    private void expand(SimpleNode tb) {
        int nc = tb.jjtGetNumChildren();
        // verbs and objects in order, and the blocks that follow
        List<Node> items = new ArrayList<Node>();
        List<Node> next = new ArrayList<Node>();
        // Subject, verb and object, plus an optional following block at index 3, is already a
        // single triple.
        boolean isFinal = (nc == 3 || nc == 4);
        for (int i = 1; i < nc; i++) {
            SimpleNode c = (SimpleNode)tb.jjtGetChild(i);
            if (c.id == 47) {
                next.add(c);
                // A following block keeps the node final only when it sits at index 3.
                isFinal = isFinal && i == 3;
            } else if (c.id == 60 || c.id == 63) {
                for (int j = 0; j < c.jjtGetNumChildren(); j++)
                    items.add(c.jjtGetChild(j));
                isFinal = false;
            } else {
                if (c.id == 61 || c.id == 62 || i == 3)
                    isFinal = false;
                items.add(c);
            }
        }
        // With fewer than two items there is no verb-object pair to split.
        if (isFinal || items.size() < 2)
            return;

        // one [verb, object] pair per triple; a verb shared by several objects is copied
        List<Node[]> triples = new ArrayList<Node[]>();
        Map<Node,Node> used = new IdentityHashMap<Node,Node>();
        // An odd trailing item is ignored.
        for (int k = 0; k + 1 < items.size(); k += 2) {
            Node verb = items.get(k);
            SimpleNode obj = (SimpleNode)items.get(k + 1);
            List<Node> objects = new ArrayList<Node>();
            if (obj.id == 61 || obj.id == 62) {
                for (int j = 0; j < obj.jjtGetNumChildren(); j++)
                    objects.add(obj.jjtGetChild(j));
            } else {
                objects.add(obj);
            }
            for (Node o : objects) {
                // A node has one parent, so a verb that is reused for a second object is cloned;
                // its first use keeps the original.
                Node v = used.containsKey(verb) ? verb.cloneSubTree() : verb;
                used.put(verb, verb);
                triples.add(new Node[] { v, o });
            }
        }

        Node subject = tb.jjtGetChild(0);
        SimpleNode block = tb;
        for (int t = 0; t < triples.size(); t++) {
            if (t > 0) {
                ASTTriplesBlock nb = new ASTTriplesBlock(tb.parser, 47);
                // Each further triple becomes a new block at index 3 of the previous one.
                PropertyPathZeroRewriteOptimizer.setChild(block, 3, nb);
                block = nb;
            }
            block.jjtSetInitCapacity(3);
            // The subject is cloned for every block after the first, for the same reason as the
            // verbs.
            PropertyPathZeroRewriteOptimizer.setChild(block, 0, (t == 0) ? subject : subject.cloneSubTree());
            PropertyPathZeroRewriteOptimizer.setChild(block, 1, triples.get(t)[0]);
            PropertyPathZeroRewriteOptimizer.setChild(block, 2, triples.get(t)[1]);
        }
        // the following blocks hang after the last triple, one after the other
        for (Node n : next) {
            // For ?s :p ?a, ?b followed by block B, the result is [?s :p ?a [?s :p ?b B]].
            PropertyPathZeroRewriteOptimizer.setChild(block, block.jjtGetNumChildren(), n);
            block = (SimpleNode)n;
        }
    }
}
