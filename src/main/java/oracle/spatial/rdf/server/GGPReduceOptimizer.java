package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Removes group patterns that only wrap other patterns, where that changes no scope:
 * a group whose only member is a nested group takes the nested group's members,
 * { { A OPTIONAL { B } } } becomes { A OPTIONAL { B } };
 * a nested group of triples only is spliced into its group, { A { B } } becomes { A B };
 * and a nested group that only wraps a UNION, a sub-select, a GRAPH, a SERVICE, inline
 * data or a group is replaced by it, { { {A} UNION {B} } } becomes { {A} UNION {B} }.
 * Groups that carry a hint comment stay, and so does a group with a filter in an OPTIONAL.
 */
public class GGPReduceOptimizer implements SparqlQueryOptimizer {

    public GGPReduceOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        // Passes repeat until one changes nothing, since a reduction can make another possible in
        // a group already visited.
        boolean changed = true;
        while (changed) {
            changed = false;
            Stack<Node> s = new Stack<Node>();
            s.push(root);
            while (!s.isEmpty()) {
                Node n = s.pop();
                if (((SimpleNode)n).id == 48)
                    changed |= reduce(n);
                for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                    s.push(n.jjtGetChild(i));
            }
        }
        return root;
    }

    private boolean reduce(Node group) {
        boolean changed = false;
        List<Node> members = new ArrayList<Node>();
        int n = group.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            Node m = group.jjtGetChild(i);
            Node inner = nestedGroup(m);
            // A nested group is spliced when it is the only member, unless that would move a
            // filter into an OPTIONAL's group, or when it holds triples only.
            if (inner != null && ((n == 1 && !filterIntoOptional(group, inner)) || onlyTriples(inner))) {
                for (int j = 0; j < inner.jjtGetNumChildren(); j++)
                    members.add(inner.jjtGetChild(j));
                changed = true;
                continue;
            }
            // Otherwise a nested group that only wraps one node of the listed kinds is replaced by
            // that node inside m.
            if (inner != null && inner.jjtGetNumChildren() == 1
                    && ((SimpleNode)inner.jjtGetChild(0)).id == 49
                    && inner.jjtGetChild(0).jjtGetNumChildren() == 1) {
                int id = ((SimpleNode)inner.jjtGetChild(0).jjtGetChild(0)).id;
                if (id == 55 || id == 7 || id == 51 || id == 52 || id == 24 || id == 48) {
                    PropertyPathZeroRewriteOptimizer.setChild(m, 0, inner.jjtGetChild(0).jjtGetChild(0));
                    changed = true;
                }
            }
            members.add(m);
        }
        // The member list is rebuilt only on a change.
        if (changed) {
            group.jjtSetInitCapacity(members.size());
            for (int i = 0; i < members.size(); i++)
                PropertyPathZeroRewriteOptimizer.setChild(group, i, members.get(i));
        }
        return changed;
    }

    /** The group wrapped by the member m (49 holding a 48 without a hint), or null */
    private Node nestedGroup(Node m) {
        if (((SimpleNode)m).id != 49 || m.jjtGetNumChildren() != 1
                || ((SimpleNode)m.jjtGetChild(0)).id != 48)
            return null;
        ASTGroupGraphPattern g = (ASTGroupGraphPattern)m.jjtGetChild(0);
        // A group with a hint comment is never unwrapped, so its hint keeps its place.
        return (g.comment == null || g.comment.length() == 0) ? g : null;
    }

    /**
     * The group of an OPTIONAL would take the filters of inner, which then see the variables of
     * the optional's left side: OPTIONAL { { A FILTER(f) } } is not OPTIONAL { A FILTER(f) }.
     */
    private boolean filterIntoOptional(Node group, Node inner) {
        // Only a group directly under an OPTIONAL can take filters this way.
        if (group.jjtGetParent() == null || ((SimpleNode)group.jjtGetParent()).id != 50)
            return false;
        for (int i = 0; i < inner.jjtGetNumChildren(); i++) {
            Node m = inner.jjtGetChild(i);
            if (((SimpleNode)m).id == 49 && m.jjtGetNumChildren() == 1
                    && ((SimpleNode)m.jjtGetChild(0)).id == 56)
                return true;
        }
        return false;
    }

    private boolean onlyTriples(Node g) {
        for (int i = 0; i < g.jjtGetNumChildren(); i++) {
            if (((SimpleNode)g.jjtGetChild(i)).id != 47)
                return false;
        }
        // An empty group does not count as triples only, so next to other members it stays.
        return g.jjtGetNumChildren() > 0;
    }
}
