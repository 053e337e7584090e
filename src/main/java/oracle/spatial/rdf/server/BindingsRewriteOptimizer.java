package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTDataBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Moves the trailing BINDINGS / VALUES clause of a query into its pattern, as inline data
 * that is joined with the pattern: SELECT ... { P } VALUES ?x { ... } becomes
 * SELECT ... { P VALUES ?x { ... } }. The clause (23) ends a sub-select or follows the query
 * form; it holds the data block, or the variables and values themselves.
 */
public class BindingsRewriteOptimizer implements SparqlQueryOptimizer {

    public BindingsRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        List<Node> clauses = new ArrayList<Node>();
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
            Node ggp = (query == null) ? null : CntDistStarRewriteOptimizer.childOfType(query, 48);
            for (int i = 0; ggp == null && query != null && i < query.jjtGetNumChildren(); i++) {
                int id = ((SimpleNode)query.jjtGetChild(i)).id;
                if (id == 7 || id == 10 || id == 12)
                    ggp = CntDistStarRewriteOptimizer.childOfType(query.jjtGetChild(i), 48);
            }
            if (ggp == null)
                continue;
            Node data;
            if (clause.jjtGetNumChildren() == 1 && ((SimpleNode)clause.jjtGetChild(0)).id == 25) {
                data = clause.jjtGetChild(0);
            } else {
                data = new ASTDataBlock(25);
                for (int i = 0; i < clause.jjtGetNumChildren(); i++)
                    PropertyPathZeroRewriteOptimizer.setChild(data, i, clause.jjtGetChild(i));
            }
            for (int i = query.jjtGetNumChildren() - 1; i >= 0; i--) {
                if (query.jjtGetChild(i) == clause)
                    query.jjtRemoveChild(i);
            }
            PropertyPathZeroRewriteOptimizer.setChild(ggp, ggp.jjtGetNumChildren(),
                                                      OptimizerUtils.nestDataBlock(data));
        }
        return root;
    }
}
