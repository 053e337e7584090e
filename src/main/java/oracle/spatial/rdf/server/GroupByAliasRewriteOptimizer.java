package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTGroupCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites the aliased group conditions GROUP BY (expr AS ?v): the expressions are bound in a
 * sub-select over the query's pattern, and the query groups by their variables:
 * SELECT ... { P } GROUP BY (e AS ?v) becomes SELECT ... { { SELECT ... (e AS ?v) { P } } } GROUP BY ?v.
 */
public class GroupByAliasRewriteOptimizer implements SparqlQueryOptimizer {

    public GroupByAliasRewriteOptimizer() {
    }

    public Node optimizeQuery(Node node) throws RDFException, ParseException {
        // Only nodes of id 7, cast to ASTSelectQuery, are rewritten.
        if (((SimpleNode)node).id == 7)
            rewriteSelect((ASTSelectQuery)node);
        // Children are walked after the rewrite, so the walk includes the nodes that wrapPattern
        // has built.
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
            optimizeQuery(node.jjtGetChild(i));
        return node;
    }

    private void rewriteSelect(ASTSelectQuery q) throws ParseException {
        Node ggp = CntDistStarRewriteOptimizer.childOfType(q, 48);
        Node solnMod = CntDistStarRewriteOptimizer.childOfType(q, 13);
        Node groupClause = (solnMod == null) ? null : CntDistStarRewriteOptimizer.childOfType(solnMod, 14);
        if (ggp == null || groupClause == null)
            return;
        // [expression, copy of the alias] for each aliased condition
        List<Node> exprs = new ArrayList<Node>();
        for (int i = 0; i < groupClause.jjtGetNumChildren(); i++) {
            Node cond = groupClause.jjtGetChild(i);
            // An aliased condition has the expression as child 0 and the alias as child 1; a plain
            // ?v condition is left as is.
            if (cond.jjtGetNumChildren() > 1) {
                ASTGroupCondition e = new ASTGroupCondition(15);
                // The expression node itself is moved, because the condition loses it below; the
                // alias is cloned, because the condition keeps its own.
                e.jjtAddChild(cond.jjtGetChild(0), 0);
                e.jjtAddChild(cond.jjtGetChild(1).cloneNode(), 1);
                exprs.add(e);
            }
        }
        // No aliased condition: the query is left untouched.
        if (exprs.isEmpty())
            return;

        CntDistStarRewriteOptimizer.wrapPattern(ggp, exprs, null);

        // the conditions keep only their aliases, and so do the descriptor's
        OptimizerUtils.removeAliasedExpressions(groupClause);
        List<SelectExpression> conds = q.getsolnMod().getGroupByConds();
        for (int i = 0; i < conds.size(); i++) {
            SelectExpression se = conds.get(i);
            // Only entries that have both an alias and an expression are replaced; set keeps each
            // at its position.
            if (se.getVar() != null && se.getExprTree() != null) {
                SelectExpression plain = new SelectExpression();
                plain.setVar(se.getVar());
                conds.set(i, plain);
            }
        }
    }
}
