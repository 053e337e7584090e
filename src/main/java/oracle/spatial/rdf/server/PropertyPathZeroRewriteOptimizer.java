package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTRelationalExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites the paths p? and p* that may match with length zero, when one end of the triple
 * is a constant: the triple becomes a UNION of the zero-length case, which binds the variable
 * end to the constant, and of p (for p?) or p+ (for p*) without the constant, which the first
 * case gives once: ?s :p* &lt;c&gt; becomes
 * { SELECT (&lt;c&gt; AS ?s) {} } UNION { ?s :p+ &lt;c&gt; FILTER (?s != &lt;c&gt;) }.
 * With two constants the zero-length case holds, alone, when they are equal. In GRAPH ?g the
 * path is left to the translator.
 */
public class PropertyPathZeroRewriteOptimizer implements SparqlQueryOptimizer {

    public PropertyPathZeroRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        SimpleNode tb;
        while ((tb = findZeroPathTriple(root)) != null)
            rewrite(tb);
        return root;
    }

    private SimpleNode findZeroPathTriple(Node root) {
        Queue<Node> q = new LinkedList<Node>();
        q.add(root);
        while (!q.isEmpty()) {
            SimpleNode n = (SimpleNode)q.remove();
            if (n.id == 47 && n.jjtGetNumChildren() >= 3
                    && ((SimpleNode)n.jjtGetChild(1)).id == 67
                    && n.jjtGetChild(1).jjtGetNumChildren() == 2
                    && ((SimpleNode)n.jjtGetChild(1).jjtGetChild(1)).id == 69) {
                String mod = ((ASTSimplePathMod)n.jjtGetChild(1).jjtGetChild(1)).name;
                boolean constEnd = BindVarRewriteOptimizer.isConstant(n.jjtGetChild(0))
                    || BindVarRewriteOptimizer.isConstant(n.jjtGetChild(2));
                if ((mod.equals("?") || mod.equals("*")) && constEnd && isVarOrConstant(n.jjtGetChild(0))
                        && isVarOrConstant(n.jjtGetChild(2)) && groupOf(n) != null && !inVarGraph(n))
                    return n;
            }
            for (int i = 0; i < n.jjtGetNumChildren(); i++)
                q.add(n.jjtGetChild(i));
        }
        return null;
    }

    /**
     * In GRAPH ?g the zero-length case binds ?g to each graph, which the translator of the path
     * does and a select of the constant does not.
     */
    private boolean inVarGraph(Node n) {
        for (Node p = n.jjtGetParent(); p != null; p = p.jjtGetParent()) {
            if (((SimpleNode)p).id == 51 && ((ASTTripleAtom)p.jjtGetChild(0)).type == 0)
                return true;
        }
        return false;
    }

    private boolean isVarOrConstant(Node n) {
        return BindVarRewriteOptimizer.isConstant(n)
            || (((SimpleNode)n).id == 73 && ((ASTTripleAtom)n).type == 0);
    }

    private void rewrite(SimpleNode tb) throws ParseException {
        ASTTripleAtom subj = (ASTTripleAtom)tb.jjtGetChild(0);
        Node elt = tb.jjtGetChild(1);
        ASTTripleAtom obj = (ASTTripleAtom)tb.jjtGetChild(2);
        ASTSimplePathMod mod = (ASTSimplePathMod)elt.jjtGetChild(1);
        // p? continues as p, p* as p+
        Node path = elt;
        if (mod.name.equals("?"))
            path = elt.jjtGetChild(0);
        else
            mod.name = "+";

        // the zero-length case
        ASTGroupGraphPattern zero = null;
        ASTGraphPatternNotTriples notConst = new ASTGraphPatternNotTriples(49);
        if (subj.type != 0 && obj.type != 0) {
            if (subj.equals(obj)) { // length zero matches, once: an empty group alone
                ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
                setChild(gpnt, 0, new ASTGroupGraphPattern(48));
                replaceInChain(tb, gpnt);
                return;
            }
        } else {
            ASTTripleAtom var = (subj.type == 0) ? subj : obj;
            ASTTripleAtom val = (subj.type == 0) ? obj : subj;
            List<Node> vars = new ArrayList<Node>();
            vars.add(var);
            List<Node> vals = new ArrayList<Node>();
            vals.add(val);
            zero = OptimizerUtils.buildSingleSelect(vars, vals);
            // the path case leaves out the constant, which the zero-length case gives
            ASTComparisonOperator ne = new ASTComparisonOperator(81);
            ne.name = "!=";
            ASTRelationalExpression notVal = new ASTRelationalExpression(80);
            setChild(notVal, 0, var.cloneNode());
            setChild(notVal, 1, ne);
            setChild(notVal, 2, val.cloneNode());
            ASTFilter filter = new ASTFilter(56);
            setChild(filter, 0, notVal);
            setChild(notConst, 0, filter);
        }
        if (zero == null) {
            // two different constants: only the path case is left
            setChild(tb, 1, path);
            return;
        }

        ASTTriplesBlock pathTriple = new ASTTriplesBlock(tb.parser, 47);
        setChild(pathTriple, 0, subj);
        setChild(pathTriple, 1, path);
        setChild(pathTriple, 2, obj);
        ASTGroupGraphPattern pathGroup = new ASTGroupGraphPattern(48);
        setChild(pathGroup, 0, pathTriple);
        setChild(pathGroup, 1, notConst);

        ASTUnionGraphPattern union = new ASTUnionGraphPattern(55);
        setChild(union, 0, zero);
        setChild(union, 1, pathGroup);
        ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
        setChild(gpnt, 0, union);
        replaceInChain(tb, gpnt);
    }

    /**
     * The group (48) that holds the chain of triples blocks tb belongs to, or null.
     */
    static Node groupOf(Node tb) {
        Node head = tb;
        while (head.jjtGetParent() != null && ((SimpleNode)head.jjtGetParent()).id == 47)
            head = head.jjtGetParent();
        Node g = head.jjtGetParent();
        return (g != null && ((SimpleNode)g).id == 48) ? g : null;
    }

    /**
     * Takes the triples block tb out of its chain and puts repl in its place in the group: the
     * blocks before tb stay where the chain stood, repl follows them, and the blocks after tb
     * follow repl.
     */
    static void replaceInChain(Node tb, Node repl) {
        Node head = tb;
        while (((SimpleNode)head.jjtGetParent()).id == 47)
            head = head.jjtGetParent();
        Node group = head.jjtGetParent();

        List<Node> inserted = new ArrayList<Node>();
        if (head != tb) {
            Node prev = tb.jjtGetParent();
            for (int i = prev.jjtGetNumChildren() - 1; i >= 0; i--) {
                if (prev.jjtGetChild(i) == tb)
                    ((SimpleNode)prev).jjtRemoveChild(i);
            }
            inserted.add(head);
        }
        inserted.add(repl);
        if (tb.jjtGetNumChildren() > 3) {
            inserted.add(tb.jjtGetChild(3));
            ((SimpleNode)tb).jjtRemoveChild(3);
        }

        List<Node> members = new ArrayList<Node>();
        for (int i = 0; i < group.jjtGetNumChildren(); i++) {
            if (group.jjtGetChild(i) == head)
                members.addAll(inserted);
            else
                members.add(group.jjtGetChild(i));
        }
        group.jjtSetInitCapacity(members.size());
        for (int i = 0; i < members.size(); i++)
            setChild(group, i, members.get(i));
    }

    static void setChild(Node parent, int i, Node child) {
        parent.jjtAddChild(child, i);
        child.jjtSetParent(parent);
    }
}
