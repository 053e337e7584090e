/*
 * Turns every node of id 11 in a SPARQL parse tree into a CONSTRUCT node of id 10, which takes the
 * old node's place in its parent or becomes the new root. optimizeQuery first collects the nodes,
 * then calls rewrite for each one. For every described resource, rewrite adds one template triple
 * with new predicate and object variables numbered by position, and one pattern branch. Resources
 * that the pattern's top-level triples bind join the pattern together, in a UNION when there are
 * several; each other variable gets its own branch with a filtered sub-select. The includeNG flag,
 * fixed in the constructor, decides whether graphTemplate and graphPattern wrap each triple in
 * GRAPH ?DESC$G.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites DESCRIBE into CONSTRUCT: the description of a resource ?r is the set of triples
 * that have it as subject. DESCRIBE ?r &lt;x&gt; WHERE { P } becomes
 * CONSTRUCT { ?r ?DESC$P1 ?DESC$O1 . &lt;x&gt; ?DESC$P2 ?DESC$O2 }
 * WHERE { P { ?r ?DESC$P1 ?DESC$O1 } UNION { &lt;x&gt; ?DESC$P2 ?DESC$O2 } }.
 * DESCRIBE * describes every variable of the pattern. A variable that the pattern's own triples
 * do not bind in every row describes only the rows that bind it, in a branch of its own:
 * { { SELECT ?r { P FILTER (BOUND(?r)) } } ?r ?DESC$P1 ?DESC$O1 }. With named graphs included, template
 * and pattern are put in GRAPH ?DESC$G.
 */
public class DescribeRewriteOptimizer implements SparqlQueryOptimizer {

    private boolean includeNG;

    public DescribeRewriteOptimizer(boolean includeNG) {
        this.includeNG = includeNG;
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> describes = new ArrayList<Node>();
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        // The whole tree is collected before anything is replaced, so the walk never sees a
        // half-rewritten tree. Pushing children in reverse gives a pre-order, so an outer node
        // comes before the nodes nested in it.
        while (!s.isEmpty()) {
            Node n = s.pop();
            if (((SimpleNode)n).id == 11)
                describes.add(n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        for (Node d : describes) {
            Node cq = rewrite(d);
            Node p = d.jjtGetParent();
            // A node with no parent was the root, so the construct that replaces it is what the
            // method returns.
            if (p == null) {
                root = cq;
                continue;
            }
            // The match is by identity, so every slot of the parent that holds d is replaced.
            for (int i = 0; i < p.jjtGetNumChildren(); i++) {
                if (p.jjtGetChild(i) == d)
                    PropertyPathZeroRewriteOptimizer.setChild(p, i, cq);
            }
        }
        return root;
    }

    private Node rewrite(Node d) throws ParseException {
        Node where = CntDistStarRewriteOptimizer.childOfType(d, 48);
        List<ASTTripleAtom> resources = new ArrayList<ASTTripleAtom>();
        for (int i = 0; i < d.jjtGetNumChildren(); i++) {
            if (((SimpleNode)d.jjtGetChild(i)).id == 73)
                resources.add((ASTTripleAtom)d.jjtGetChild(i));
        }
        // DESCRIBE with neither listed atoms nor a pattern leaves resources empty, which gives an
        // empty template.
        if (CntDistStarRewriteOptimizer.childOfType(d, 73) == null && where != null) // DESCRIBE *
            resources.addAll(OptimizerUtils.collectVisibleVars(where));

        ASTConstructQuery cq = new ASTConstructQuery(10);
        // The construct takes over the describe's select, source and solution-modifier
        // descriptors, so dataset and modifiers carry over.
        cq.setselDesc(((ASTTopLevelQueryNode)d).getselDesc());
        cq.setsourceDesc(((ASTTopLevelQueryNode)d).getsourceDesc());
        cq.setsolnMod(((ASTTopLevelQueryNode)d).getsolnMod());
        cq.getselDesc().setFromConstruct(true);
        // Without WHERE an empty group stands in, so the descriptions of constants still get a
        // pattern to extend.
        if (where == null)
            where = new ASTGroupGraphPattern(48);
        // the variables that the pattern's own triples bind in every row
        Set<String> bound = new HashSet<String>();
        // Only direct triples blocks count, so a variable bound only in an OPTIONAL, UNION or
        // nested group is treated as possibly unbound.
        for (int i = 0; i < where.jjtGetNumChildren(); i++) {
            if (((SimpleNode)where.jjtGetChild(i)).id == 47)
                bound.addAll(OptimizerUtils.collectVisibleVarNames(where.jjtGetChild(i)));
        }

        ASTConstructTemplate template = new ASTConstructTemplate(59);
        ASTUnionGraphPattern union = new ASTUnionGraphPattern(55);
        ASTUnionGraphPattern alone = new ASTUnionGraphPattern(55);
        for (int i = 0; i < resources.size(); i++) {
            ASTTripleAtom r = resources.get(i);
            // Position numbering keeps the variables apart: DESCRIBE ?a <x> uses DESC$P1 and
            // DESC$O1 for ?a, and DESC$P2 and DESC$O2 for <x>.
            String p = "DESC$P" + (i + 1);
            String o = "DESC$O" + (i + 1);
            addLast(template, graphTemplate(triple(r, p, o)));

            ASTGroupGraphPattern branch = new ASTGroupGraphPattern(48);
            if (r.type == 0 && !bound.contains(r.name)) {
                // a variable that a row may leave unbound, where its triple would match every
                // subject: { SELECT ?r { P FILTER (BOUND(?r)) } } on its own, not joined with P
                Node copy = where.cloneSubTree();
                List<Node> members = new ArrayList<Node>();
                for (int j = 0; j < copy.jjtGetNumChildren(); j++)
                    members.add(copy.jjtGetChild(j));
                ASTBuiltInCall isBound = new ASTBuiltInCall(88);
                isBound.name = "BOUND";
                addLast(isBound, r.cloneNode());
                ASTFilter filter = new ASTFilter(56);
                addLast(filter, isBound);
                ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
                addLast(gpnt, filter);
                members.add(gpnt);
                gpnt = new ASTGraphPatternNotTriples(49);
                // The sub-select projects only the described variable, so its branch joins with
                // the describing triple on that variable alone.
                addLast(gpnt, OptimizerUtils.genSelectQuery(members, new ArrayList<Node>(), true,
                                                            Collections.singleton(r.name)));
                addLast(branch, gpnt);
                addLast(branch, graphPattern(triple(r, p, o)));
                addLast(alone, branch);
                continue;
            }
            addLast(branch, graphPattern(triple(r, p, o)));
            addLast(union, branch);
        }
        // A single branch needs no UNION: its triple or graph pattern is appended straight to the
        // pattern and joins with it.
        if (union.jjtGetNumChildren() == 1) {
            Node branch = union.jjtGetChild(0);
            addLast(where, branch.jjtGetChild(0));
        } else if (union.jjtGetNumChildren() > 1) {
            ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
            addLast(gpnt, union);
            addLast(where, gpnt);
        }
        if (alone.jjtGetNumChildren() > 0) {
            if (union.jjtGetNumChildren() > 0) { // P with the other descriptions, as one more branch
                // The original pattern, now extended, becomes the first branch beside the
                // standalone ones. With ?a bound and ?b optional this gives { { P ?a ?DESC$P1
                // ?DESC$O1 } UNION { { SELECT ?b { P FILTER (BOUND(?b)) } } ?b ?DESC$P2 ?DESC$O2 }
                // }.
                Node first = where;
                where = new ASTGroupGraphPattern(48);
                alone.addFirstChild(first);
                first.jjtSetParent(alone);
            } else
                where = new ASTGroupGraphPattern(48);
            ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
            addLast(gpnt, alone);
            // A single standalone branch needs no UNION, so its members are spliced into the new
            // group.
            if (alone.jjtGetNumChildren() > 1)
                addLast(where, gpnt);
            else
                for (int j = 0; j < alone.jjtGetChild(0).jjtGetNumChildren(); j++)
                    addLast(where, alone.jjtGetChild(0).jjtGetChild(j));
        }
        // The template is the construct's first child and the pattern its second.
        addLast(cq, template);
        addLast(cq, where);
        return cq;
    }

    private ASTTriplesBlock triple(ASTTripleAtom r, String p, String o) {
        ASTTriplesBlock tb = new ASTTriplesBlock(47);
        // The subject is a clone, so the template and each pattern branch hold separate nodes for
        // the same resource.
        addLast(tb, r.cloneNode());
        addLast(tb, var(p));
        addLast(tb, var(o));
        return tb;
    }

    // GRAPH ?DESC$G { t } in the template
    private Node graphTemplate(ASTTriplesBlock t) {
        if (!includeNG)
            return t;
        // In the template, a graph appears as a quads node of a variable and its triples.
        ASTQuadsNotTriples q = new ASTQuadsNotTriples(46);
        addLast(q, var("DESC$G"));
        addLast(q, t);
        return q;
    }

    // GRAPH ?DESC$G { t } in the pattern
    private Node graphPattern(ASTTriplesBlock t) {
        if (!includeNG)
            return t;
        // In the pattern, the same variable DESC$G names the graph, so each template quad gets the
        // graph in which its triple matched.
        ASTGroupGraphPattern g = new ASTGroupGraphPattern(48);
        addLast(g, t);
        ASTGraphGraphPattern gg = new ASTGraphGraphPattern(51);
        addLast(gg, var("DESC$G"));
        addLast(gg, g);
        ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
        addLast(gpnt, gg);
        return gpnt;
    }

    private ASTTripleAtom var(String name) {
        ASTTripleAtom v = new ASTTripleAtom(73);
        v.type = ASTTripleAtom.ATOM_TYPE_VAR;
        v.name = name;
        return v;
    }

    private void addLast(Node parent, Node child) {
        // Setting the child at index equal to the current count appends it after the last child.
        PropertyPathZeroRewriteOptimizer.setChild(parent, parent.jjtGetNumChildren(), child);
    }
}
