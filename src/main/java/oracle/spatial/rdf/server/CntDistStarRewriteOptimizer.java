package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * Rewrites COUNT(DISTINCT *), which has no SQL form, into COUNT(*) over a sub-select
 * SELECT DISTINCT * of the query's pattern:
 * SELECT (COUNT(DISTINCT *) AS ?c) { P } becomes SELECT (COUNT(*) AS ?c) { { SELECT DISTINCT * { P } } }.
 * Removing duplicate solutions leaves the other aggregates of the query unchanged only when
 * they are DISTINCT, MIN, MAX or SAMPLE, so the query is rewritten only then.
 */
public class CntDistStarRewriteOptimizer implements SparqlQueryOptimizer {

    public CntDistStarRewriteOptimizer() {
    }

    /**
     * Recursion runs after the rewrite, so nested SELECTs are visited too, including the new inner
     * one, which has no aggregates and is left alone.
     */
    public Node optimizeQuery(Node node) throws RDFException, ParseException {
        if (((SimpleNode)node).id == 7)
            rewriteSelect((ASTSelectQuery)node);
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
            optimizeQuery(node.jjtGetChild(i));
        return node;
    }

    private void rewriteSelect(ASTSelectQuery q) throws ParseException {
        Node selClause = childOfType(q, 8);
        Node ggp = childOfType(q, 48);
        // Queries with user-defined or spatial aggregates are never rewritten.
        if (selClause == null || ggp == null
                || OptimizerUtils.containsUserDefinedOrSpatialAggregate(selClause))
            return;
        // the aggregates of the select and of HAVING / ORDER BY
        List<ASTAggregate> aggs = new ArrayList<ASTAggregate>();
        collectAggregates(selClause, aggs);
        Node solnMod = childOfType(q, 13);
        if (solnMod != null)
            collectAggregates(solnMod, aggs);
        List<ASTAggregate> cntDistStar = new ArrayList<ASTAggregate>();
        for (ASTAggregate a : aggs) {
            // Any other aggregate that is not DISTINCT and not MIN, MAX or SAMPLE would change on
            // deduplicated rows, e.g. SUM(?x) over rows 1, 1 gives 2 but gives 1 after DISTINCT,
            // so the query is left unchanged.
            if (isDistinct(a) && a.name.equalsIgnoreCase("COUNT") && a.modifier.trim().equals("*"))
                cntDistStar.add(a);
            else if (!isDistinct(a) && !a.name.equalsIgnoreCase("MIN")
                     && !a.name.equalsIgnoreCase("MAX") && !a.name.equalsIgnoreCase("SAMPLE"))
                return;
        }
        if (cntDistStar.isEmpty())
            return;

        // A null variable set makes the sub-select project every visible variable, which is what
        // SELECT DISTINCT * needs.
        ASTSelectQuery inner = wrapPattern(ggp, new ArrayList<Node>(), null);
        inner.getselDesc().setSelectModifier(SparqlSelectDescriptor.DISTINCT);
        // With distinct cleared, each becomes COUNT(*) over the already distinct rows.
        for (ASTAggregate a : cntDistStar)
            a.distinct = "";
        // The select clause changed, so its descriptor is rebuilt.
        refreshSelDesc(q);
    }

    /**
     * Moves the members of the group ggp into a new sub-select, which becomes the group's
     * only member. The sub-select projects localVarNames, or every visible variable if null,
     * and the select expressions exprs.
     */
    static ASTSelectQuery wrapPattern(Node ggp, List<Node> exprs,
                                      java.util.Set<String> localVarNames) throws ParseException {
        // Members are collected first, because the group is reset below to hold only the wrapper.
        List<Node> members = new ArrayList<Node>();
        for (int i = 0; i < ggp.jjtGetNumChildren(); i++)
            members.add(ggp.jjtGetChild(i));
        ASTSelectQuery inner = OptimizerUtils.genSelectQuery(members, exprs, true, localVarNames);
        ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
        gpnt.jjtAddChild(inner, 0);
        inner.jjtSetParent(gpnt);
        ggp.jjtSetInitCapacity(1);
        ggp.jjtAddChild(gpnt, 0);
        gpnt.jjtSetParent(ggp);
        return inner;
    }

    /**
     * Rebuilds the select descriptor of q from its select clause after the clause's
     * expressions were rewritten, keeping the descriptor's flags.
     */
    static void refreshSelDesc(ASTSelectQuery q) {
        SparqlSelectDescriptor old = q.getselDesc();
        SparqlSelectDescriptor d = new SparqlSelectDescriptor();
        // The select list and flags are copied; the expressions are re-derived from the clause by
        // populateSelDesc.
        for (String v : old.getSelectList())
            d.addVar(v);
        d.setSelectModifier(old.getSelectModifier());
        d.setSelectAll(old.getSelectAll());
        d.setIsTopSelect(old.getIsTopSelect());
        d.setFromConstruct(old.isFromConstruct());
        d.setDescribeAll(old.isDescribeAll());
        if (old.containsExpression())
            d.setHasExpression();
        d.populateSelDesc(q, false);
        q.selDesc = d;
    }

    static boolean isDistinct(ASTAggregate a) {
        // Null or a blank string, e.g. " ", means not distinct.
        return a.distinct != null && a.distinct.trim().length() > 0;
    }

    static void collectAggregates(Node n, List<ASTAggregate> aggs) {
        if (((SimpleNode)n).id == 89)
            aggs.add((ASTAggregate)n);
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
            collectAggregates(n.jjtGetChild(i), aggs);
    }

    static Node childOfType(Node n, int id) {
        // Only direct children are searched; the first match wins, null if none.
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            if (((SimpleNode)n.jjtGetChild(i)).id == id)
                return n.jjtGetChild(i);
        }
        return null;
    }
}
