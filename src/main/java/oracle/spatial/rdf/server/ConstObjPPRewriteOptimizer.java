package oracle.spatial.rdf.server;

import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTPathEltOrInverse;
import oracle.spatial.rdf.server.parser.sparql.ASTPathOneInPropertySet;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Turns a property path triple with a variable subject and a constant object around, so that
 * the path is evaluated from the constant: ?s path &lt;c&gt; becomes &lt;c&gt; ^path ?s. This is
 * done for a path element with a modifier (p*, p+, p?, p{n,m}), an inverse path and a negated
 * property set; sequences and alternatives are left to their own rewrites, which split them.
 * The inverse is pushed down to the path's IRIs (^(a/b) is ^b/^a, ^(p*) is (^p)*, ^^p is p),
 * so the path keeps the node types the later path rewrites look for.
 */
public class ConstObjPPRewriteOptimizer implements SparqlQueryOptimizer {

    public ConstObjPPRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // The triple is turned before its children are pushed, so the walk then visits the
            // moved subject, the inverted path and the moved object.
            if (isConstObjPPTriple((SimpleNode)n)) {
                // Subject and object are read before any child is set, since setting child 0
                // overwrites the subject.
                Node subj = n.jjtGetChild(0);
                Node obj = n.jjtGetChild(2);
                PropertyPathZeroRewriteOptimizer.setChild(n, 0, obj);
                PropertyPathZeroRewriteOptimizer.setChild(n, 1, invert(n.jjtGetChild(1)));
                PropertyPathZeroRewriteOptimizer.setChild(n, 2, subj);
            }
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        return root;
    }

    private boolean isConstObjPPTriple(SimpleNode n) {
        if (n.id != 47 || n.jjtGetNumChildren() < 3)
            return false;
        int p = ((SimpleNode)n.jjtGetChild(1)).id;
        // Only the three path forms of the class comment; sequences, alternatives and plain IRIs
        // are left out.
        if (p != 67 && p != 68 && p != 71)
            return false;
        if (OptimizerUtils.containsNodeType(n.jjtGetChild(1), 57))
            return false;
        if (((SimpleNode)n.jjtGetChild(0)).id != 73 || ((ASTTripleAtom)n.jjtGetChild(0)).type != 0)
            return false;
        return BindVarRewriteOptimizer.isConstant(n.jjtGetChild(2));
    }

    /** The inverse of a path */
    private Node invert(Node path) {
        SimpleNode p = (SimpleNode)path;
        switch (p.id) {
        case 68: // ^x
            // Inverting an inverse drops the wrapper: ^^p is p, with no new node.
            return p.jjtGetChild(0);
        case 67: // x*, x+, x?, x{n,m}
            // The node is reused in place and the modifier stays outside: ^(p*) is (^p)*.
            PropertyPathZeroRewriteOptimizer.setChild(p, 0, invert(p.jjtGetChild(0)));
            return p;
        case 66: { // a/b/c is inverted to ^c/^b/^a
            int n = p.jjtGetNumChildren();
            // The inverted steps go into an array first, since setting children of p while reading
            // them would read replaced ones. For a/b/c, n = 3: steps[2] = ^a, steps[1] = ^b,
            // steps[0] = ^c.
            Node[] steps = new Node[n];
            for (int i = 0; i < n; i++)
                steps[n - 1 - i] = invert(p.jjtGetChild(i));
            for (int i = 0; i < n; i++)
                PropertyPathZeroRewriteOptimizer.setChild(p, i, steps[i]);
            return p;
        }
        case 65: // a|b
            for (int i = 0; i < p.jjtGetNumChildren(); i++)
                PropertyPathZeroRewriteOptimizer.setChild(p, i, invert(p.jjtGetChild(i)));
            return p;
        case 71: // !(a|^b) is inverted to !(^a|b)
            for (int i = 0; i < p.jjtGetNumChildren(); i++) {
                SimpleNode c = (SimpleNode)p.jjtGetChild(i);
                // An inverted member of the set loses its wrapper; any other member gets one.
                PropertyPathZeroRewriteOptimizer.setChild(p, i, (c.id == 72) ? c.jjtGetChild(0) : wrap(c, 72));
            }
            return p;
        default: // an IRI
            return wrap(p, 68);
        }
    }

    private Node wrap(Node n, int id) {
        // Only 68 and 72 are passed: 68 gives an inverse path element, and anything else a member
        // of a property set.
        SimpleNode inv = (id == 68) ? new ASTPathEltOrInverse(68) : new ASTPathOneInPropertySet(72);
        PropertyPathZeroRewriteOptimizer.setChild(inv, 0, n);
        return inv;
    }
}
