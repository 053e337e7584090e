package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTDataBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Moves the trailing BINDINGS / VALUES clause of a query into its pattern, as inline data
 * that is joined with the pattern: SELECT ... { P } VALUES ?x { ... } becomes
 * SELECT ... { P VALUES ?x { ... } }. The clause (23) ends a sub-select or follows the query
 * form; it holds the data block, or the variables and values themselves. In a query with
 * GROUP BY, HAVING or aggregates the data joins the groups instead, outside the query.
 */
public class BindingsRewriteOptimizer implements SparqlQueryOptimizer {

    public BindingsRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> clauses = new ArrayList<Node>();
        // All clauses are collected before any is moved, so the tree is not changed during the
        // walk.
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            if (((SimpleNode)n).id == 23)
                clauses.add(n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        for (Node clause : clauses) {
            // the clause ends a sub-select, or follows the query form under the query
            SimpleNode query = (SimpleNode)clause.jjtGetParent();
            // The group pattern (48) sits directly under a sub-select, or under its 7, 10 or 12
            // child when the clause follows the query form.
            Node ggp = (query == null) ? null : CntDistStarRewriteOptimizer.childOfType(query, 48);
            for (int i = 0; ggp == null && query != null && i < query.jjtGetNumChildren(); i++) {
                int id = ((SimpleNode)query.jjtGetChild(i)).id;
                if (id == 7 || id == 10 || id == 12)
                    ggp = CntDistStarRewriteOptimizer.childOfType(query.jjtGetChild(i), 48);
            }
            // A clause with no group pattern to join is left where it is.
            if (ggp == null)
                continue;
            Node data;
            // A clause that holds exactly one data block (25) reuses it; otherwise its children go
            // into a new block in the same order.
            if (clause.jjtGetNumChildren() == 1 && ((SimpleNode)clause.jjtGetChild(0)).id == 25) {
                data = clause.jjtGetChild(0);
            } else {
                data = new ASTDataBlock(25);
                for (int i = 0; i < clause.jjtGetNumChildren(); i++)
                    PropertyPathZeroRewriteOptimizer.setChild(data, i, clause.jjtGetChild(i));
            }
            // Removes the clause by identity, scanning from the end so a removal does not shift
            // indices still to be visited.
            for (int i = query.jjtGetNumChildren() - 1; i >= 0; i--) {
                if (query.jjtGetChild(i) == clause)
                    query.jjtRemoveChild(i);
            }
            // Grouping is checked only when the group belongs directly to a SELECT (7); under any
            // other parent the data is always inlined.
            ASTSelectQuery q = (((SimpleNode)ggp.jjtGetParent()).id == 7)
                ? (ASTSelectQuery)ggp.jjtGetParent() : null;
            if (q != null && (q.solnMod.hasGroupBy() || q.solnMod.hasHaving()
                              || q.getselDesc().containsAggregate())) {
                joinAfterGrouping(q, data);
                continue;
            }
            // Appended last, so the data joins after the pattern's existing members.
            PropertyPathZeroRewriteOptimizer.setChild(ggp, ggp.jjtGetNumChildren(),
                                                      OptimizerUtils.nestDataBlock(data));
        }
        return root;
    }

    /**
     * The data of an aggregate query joins its groups, not the rows of its pattern:
     * SELECT L { P } GROUP BY G ORDER BY O LIMIT n VALUES D becomes
     * SELECT L { { SELECT L { P } GROUP BY G } VALUES D } ORDER BY O LIMIT n, where the
     * sub-select also projects the group keys that D or O name.
     */
    private void joinAfterGrouping(ASTSelectQuery q, Node data) throws ParseException {
        Node parent = q.jjtGetParent();
        int at = 0;
        // Position of q in its parent, so the wrapper takes q's place there.
        while (parent.jjtGetChild(at) != q)
            at++;
        ASTSelectQuery outer = OptimizerUtils.genWrapperSelect(q,
            new ArrayList<Node>(Collections.singletonList(OptimizerUtils.nestDataBlock(data))));
        PropertyPathZeroRewriteOptimizer.setChild(parent, at, outer);
        // The wrapper keeps q's dataset and select modifier, so a DISTINCT still applies to the
        // joined rows.
        outer.setsourceDesc(q.getsourceDesc());
        outer.getselDesc().setSelectModifier(q.getselDesc().getSelectModifier());
        // Group keys named by the data, plus variables of the solution modifiers, minus those
        // already projected. With GROUP BY ?a ?b, VALUES ?b and SELECT ?a (COUNT(*) AS ?n), keys
        // is {?b}.
        Set<String> keys = new HashSet<String>(q.solnMod.getGroupByVars());
        keys.retainAll(OptimizerUtils.collectVisibleVarNames(data));
        keys.addAll(q.solnMod.getVars());
        keys.removeAll(q.getselDesc().getSelectList());
        Node selClause = CntDistStarRewriteOptimizer.childOfType(q, 8);
        for (String k : keys) {
            ASTTripleAtom v = new ASTTripleAtom(73);
            v.name = k;
            PropertyPathZeroRewriteOptimizer.setChild(selClause, selClause.jjtGetNumChildren(), v);
        }
        CntDistStarRewriteOptimizer.refreshSelDesc(q);
        // ORDER BY, LIMIT and OFFSET apply to the joined rows
        outer.solnMod.setOrderConds(q.solnMod.getOrderConds());
        outer.solnMod.setLimit(q.solnMod.getLimit());
        outer.solnMod.setOffset(q.solnMod.getOffset());
        outer.solnMod.setSolnModExists(q.solnMod.solnModExists());
        // Left on q, a LIMIT would cut groups before the data is joined.
        q.solnMod.setOrderConds(new ArrayList<OrderCond>());
        q.solnMod.setLimit(-1);
        q.solnMod.setOffset(-1);
        SimpleNode mod = (SimpleNode)CntDistStarRewriteOptimizer.childOfType(q, 13);
        ASTSolutionModifier outerMod = new ASTSolutionModifier(13);
        // Children 18 and 20 move from q's modifier to the wrapper's; i-- stays on the child that
        // slides into the removed slot.
        for (int i = 0; mod != null && i < mod.jjtGetNumChildren(); i++) {
            int id = ((SimpleNode)mod.jjtGetChild(i)).id;
            if (id == 18 || id == 20) {
                PropertyPathZeroRewriteOptimizer.setChild(outerMod, outerMod.jjtGetNumChildren(),
                                                          mod.jjtGetChild(i));
                mod.jjtRemoveChild(i--);
            }
        }
        // The wrapper gets a modifier node only when something moved.
        if (outerMod.jjtGetNumChildren() > 0)
            PropertyPathZeroRewriteOptimizer.setChild(outer, outer.jjtGetNumChildren(), outerMod);
    }
}
