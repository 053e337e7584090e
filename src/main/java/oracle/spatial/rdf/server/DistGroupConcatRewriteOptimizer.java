package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * Rewrites GROUP_CONCAT(DISTINCT ?x) into a plain GROUP_CONCAT(?x) over a DISTINCT sub-select
 * of the grouping variables and ?x:
 * SELECT ?g (GROUP_CONCAT(DISTINCT ?x) AS ?c) { P } GROUP BY ?g becomes
 * SELECT ?g (GROUP_CONCAT(?x) AS ?c) { { SELECT DISTINCT ?g ?x { P } } } GROUP BY ?g.
 * This holds only when every aggregate of the query is DISTINCT over the same variable and
 * the query groups by variables only, so the query is rewritten only then.
 */
public class DistGroupConcatRewriteOptimizer implements SparqlQueryOptimizer {

    public DistGroupConcatRewriteOptimizer() {
    }

    public Node optimizeQuery(Node node) throws RDFException, ParseException {
        // A new inner select is visited too, but it holds no aggregate, so the checks below leave
        // it alone.
        if (((SimpleNode)node).id == 7)
            rewriteSelect((ASTSelectQuery)node);
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
            optimizeQuery(node.jjtGetChild(i));
        return node;
    }

    private void rewriteSelect(ASTSelectQuery q) throws ParseException {
        Node selClause = CntDistStarRewriteOptimizer.childOfType(q, 8);
        Node ggp = CntDistStarRewriteOptimizer.childOfType(q, 48);
        if (selClause == null || ggp == null
                || OptimizerUtils.containsUserDefinedOrSpatialAggregate(selClause))
            return;
        // the aggregates of the select and of HAVING / ORDER BY
        List<ASTAggregate> aggs = new ArrayList<ASTAggregate>();
        CntDistStarRewriteOptimizer.collectAggregates(selClause, aggs);
        Node solnMod = CntDistStarRewriteOptimizer.childOfType(q, 13);
        if (solnMod != null)
            CntDistStarRewriteOptimizer.collectAggregates(solnMod, aggs);
        String var = null;
        boolean hasGroupConcat = false;
        for (ASTAggregate a : aggs) {
            // One aggregate that is not DISTINCT over a single variable stops the rewrite, e.g.
            // COUNT(?y) next to GROUP_CONCAT(DISTINCT ?x).
            if (!CntDistStarRewriteOptimizer.isDistinct(a) || a.jjtGetNumChildren() != 1
                    || ((SimpleNode)a.jjtGetChild(0)).id != 73
                    || ((ASTTripleAtom)a.jjtGetChild(0)).type != 0)
                return;
            String name = ((ASTTripleAtom)a.jjtGetChild(0)).name;
            // All aggregates must share one variable: COUNT(DISTINCT ?x) with
            // GROUP_CONCAT(DISTINCT ?x) is rewritten, with COUNT(DISTINCT ?y) it is not.
            if (var != null && !var.equals(name))
                return;
            var = name;
            if (a.name.equalsIgnoreCase("GROUP_CONCAT"))
                hasGroupConcat = true;
        }
        // Without a GROUP_CONCAT nothing changes, even when every aggregate qualifies.
        if (!hasGroupConcat)
            return;

        // the grouping variables; a grouping expression stops the rewrite
        Set<String> vars = new LinkedHashSet<String>();
        Node groupClause = (solnMod == null) ? null : CntDistStarRewriteOptimizer.childOfType(solnMod, 14);
        if (groupClause != null) {
            for (int i = 0; i < groupClause.jjtGetNumChildren(); i++) {
                Node cond = groupClause.jjtGetChild(i);
                if (cond.jjtGetNumChildren() != 1 || ((SimpleNode)cond.jjtGetChild(0)).id != 73
                        || ((ASTTripleAtom)cond.jjtGetChild(0)).type != 0)
                    return;
                vars.add(((ASTTripleAtom)cond.jjtGetChild(0)).name);
            }
        }
        // Without GROUP BY the inner select is just SELECT DISTINCT ?x.
        vars.add(var);

        ASTSelectQuery inner =
            CntDistStarRewriteOptimizer.wrapPattern(ggp, new ArrayList<Node>(), vars);
        inner.getselDesc().setSelectModifier(SparqlSelectDescriptor.DISTINCT);
        // DISTINCT is dropped, since the inner select already removes duplicate pairs of groups
        // and ?x.
        for (ASTAggregate a : aggs)
            a.distinct = "";
        // The descriptor is rebuilt after the pattern and the aggregates changed.
        CntDistStarRewriteOptimizer.refreshSelDesc(q);
    }
}
