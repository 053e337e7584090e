package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTAskQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * With bind variables on (USE_BIND_VAR), each BIND(constant AS ?v) stands for a value the
 * caller binds at execution: the BIND and its alias get the bind id n (1, 2, ... in query
 * order), the alias becomes a bind-variable atom (type 9, translated as BV&lt;n&gt;), and the id
 * is registered on the outermost SELECT or ASK, which builds the BV&lt;n&gt; sources.
 */
public class BindVarRewriteOptimizer implements SparqlQueryOptimizer {

    public BindVarRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        // the BIND nodes in query order
        List<ASTBind> binds = new ArrayList<ASTBind>();
        // Children are pushed last to first so they pop first to last, giving a pre-order walk in
        // query order; bind ids follow that order.
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            if (((SimpleNode)n).id == 53)
                binds.add((ASTBind)n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }

        int bindId = 0;
        for (ASTBind b : binds) {
            // Only BIND(constant AS variable atom) qualifies; any other BIND is left as is and
            // uses up no id, so ids run 1..k without gaps.
            if (b.jjtGetNumChildren() != 2 || !isConstant(b.jjtGetChild(0))
                    || ((SimpleNode)b.jjtGetChild(1)).id != 73)
                continue;
            Node top = null;
            // The walk goes on to the root and keeps overwriting top, so the outermost SELECT or
            // ASK wins, even for a BIND inside a sub-select.
            for (Node p = b.jjtGetParent(); p != null; p = p.jjtGetParent()) {
                if (((SimpleNode)p).id == 7 || ((SimpleNode)p).id == 12)
                    top = p;
            }
            // only a SELECT or ASK builds the bind variable sources; elsewhere the BIND stays
            if (top == null)
                continue;
            bindId++;
            b.bindId = bindId;
            ASTTripleAtom alias = (ASTTripleAtom)b.jjtGetChild(1);
            alias.type = ASTTripleAtom.ATOM_TYPE_BIND_VAR;
            alias.bindId = bindId;
            if (top instanceof ASTSelectQuery)
                ((ASTSelectQuery)top).addBindVar(bindId);
            else if (top instanceof ASTAskQuery)
                ((ASTAskQuery)top).addBindVar(bindId);
        }
        return root;
    }

    /** An IRI or literal term */
    static boolean isConstant(Node n) {
        if (((SimpleNode)n).id != 73)
            return false;
        int type = ((ASTTripleAtom)n).type;
        return type >= ASTTripleAtom.ATOM_TYPE_URI
            && type <= ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED;
    }
}
