package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Completes CONSTRUCT queries for translation (the parser gives CONSTRUCT WHERE { T } its
 * template T): the quad blocks of DELETE WHERE, which stand directly under the construct,
 * become its template and pattern; and the blank nodes of a template, which are variables B$n
 * after the blank node rewrite, get a new blank node for each solution: they are renamed B$$n in the template, and the pattern P
 * becomes the sub-select { SELECT ... (BNODE() AS ?B$$n) { P } }.
 */
public class ConstructExpandOptimizer implements SparqlQueryOptimizer {

    public ConstructExpandOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> constructs = new ArrayList<Node>();
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // Constructs are collected first and expanded afterwards, so the walk does not run
            // into the nodes that expand adds.
            if (((SimpleNode)n).id == 10)
                constructs.add(n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        for (Node cq : constructs)
            expand(cq);
        return root;
    }

    private void expand(Node cq) throws ParseException {
        // A construct with children but neither template nor pattern holds quad blocks only, the
        // DELETE WHERE form.
        if (cq.jjtGetNumChildren() > 0 && CntDistStarRewriteOptimizer.childOfType(cq, 48) == null
            && CntDistStarRewriteOptimizer.childOfType(cq, 59) == null)
            quadsAsTemplateAndPattern(cq);
        Node where = CntDistStarRewriteOptimizer.childOfType(cq, 48);
        if (where == null)
            return;
        Node template = CntDistStarRewriteOptimizer.childOfType(cq, 59);
        List<String> bnames = OptimizerUtils.collectBNVars(template);
        // With no blank nodes in the template, the pattern stays as it is.
        if (bnames.isEmpty())
            return;
        // the pattern as a select, which then also binds the blank nodes
        ASTSelectQuery sel;
        // A pattern that is a single sub-select gets a wrapper select over it instead of a new
        // select over its members.
        if (where.jjtGetNumChildren() == 1 && ((SimpleNode)where.jjtGetChild(0)).id == 7) {
            sel = OptimizerUtils.genWrapperSelect((ASTSelectQuery)where.jjtGetChild(0), null);
        } else {
            List<Node> members = new ArrayList<Node>();
            for (int i = 0; i < where.jjtGetNumChildren(); i++)
                members.add(where.jjtGetChild(i));
            sel = OptimizerUtils.genSelectQuery(members, new ArrayList<Node>());
        }
        sel.noGraphMask = true;
        Node selClause = sel.jjtGetChild(0);
        for (Node bn : OptimizerUtils.buildBNListFromBNVars(bnames)) {
            // The parent links of the expression and alias are set to bn before bn joins the
            // select clause.
            bn.jjtGetChild(0).jjtSetParent(bn);
            bn.jjtGetChild(1).jjtSetParent(bn);
            PropertyPathZeroRewriteOptimizer.setChild(selClause, selClause.jjtGetNumChildren(), bn);
            // The (BNODE() AS ?B$$n) selection is also registered in the descriptor, which is then
            // marked as having expressions.
            sel.getselDesc().addSelection((ASTTripleAtom)bn.jjtGetChild(1), bn.jjtGetChild(0));
        }
        sel.getselDesc().setHasExpression();
        where.jjtSetInitCapacity(1);
        PropertyPathZeroRewriteOptimizer.setChild(where, 0, sel);
    }

    // The quad blocks that stand for themselves (DELETE WHERE) become the template, and a copy of
    // them the pattern, where GRAPH g { t } is the graph pattern of g.
    private void quadsAsTemplateAndPattern(Node cq) {
        ASTConstructTemplate template = new ASTConstructTemplate(59);
        ASTGroupGraphPattern where = new ASTGroupGraphPattern(48);
        for (int i = 0; i < cq.jjtGetNumChildren(); i++) {
            Node c = cq.jjtGetChild(i);
            // The pattern gets a clone, since c itself moves into the template and a node has one
            // parent.
            Node w = c.cloneSubTree();
            if (((SimpleNode)c).id == 46) {
                ASTGroupGraphPattern g = new ASTGroupGraphPattern(48);
                // Child 0 of a quad block is the graph term and its triples follow from 1, so j -
                // 1 puts them from 0 in g.
                for (int j = 1; j < w.jjtGetNumChildren(); j++)
                    PropertyPathZeroRewriteOptimizer.setChild(g, j - 1, w.jjtGetChild(j));
                ASTGraphGraphPattern gg = new ASTGraphGraphPattern(51);
                PropertyPathZeroRewriteOptimizer.setChild(gg, 0, w.jjtGetChild(0));
                PropertyPathZeroRewriteOptimizer.setChild(gg, 1, g);
                w = new ASTGraphPatternNotTriples(49);
                PropertyPathZeroRewriteOptimizer.setChild(w, 0, gg);
            }
            PropertyPathZeroRewriteOptimizer.setChild(template, i, c);
            PropertyPathZeroRewriteOptimizer.setChild(where, i, w);
        }
        // The quad blocks are replaced by exactly two children, template and pattern.
        cq.jjtSetInitCapacity(2);
        PropertyPathZeroRewriteOptimizer.setChild(cq, 0, template);
        PropertyPathZeroRewriteOptimizer.setChild(cq, 1, where);
    }
}
