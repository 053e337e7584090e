package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Puts the value of a constant BIND into the triple patterns that join with it. After the
 * bind rewrite, BIND(c AS ?v) is the select expression (c AS ?v) of a sub-select in a group;
 * in the triples blocks of that group, ?v is replaced by c, or by the bind variable when ?v is
 * one. The sub-select still binds ?v, so the solutions do not change:
 * { { SELECT (&lt;a&gt; AS ?s) {} } ?s :p ?o } becomes { { SELECT (&lt;a&gt; AS ?s) {} } &lt;a&gt; :p ?o }.
 */
public class ConstBindRewriteOptimizer implements SparqlQueryOptimizer {

    public ConstBindRewriteOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            Node n = s.pop();
            // Each group is handled when it is popped, before its children are pushed, so nested
            // groups are handled in turn with their own sub-selects only.
            if (((SimpleNode)n).id == 48)
                substitute(n);
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        return root;
    }

    private void substitute(Node group) {
        // variable name -> the term that replaces it
        Map<String,ASTTripleAtom> values = new HashMap<String,ASTTripleAtom>();
        for (int i = 0; i < group.jjtGetNumChildren(); i++) {
            Node sel = group.jjtGetChild(i);
            // A member that wraps a single node is unwrapped, so a sub-select under it is found.
            if (((SimpleNode)sel).id == 49 && sel.jjtGetNumChildren() == 1)
                sel = sel.jjtGetChild(0);
            if (((SimpleNode)sel).id != 7)
                continue;
            Node clause = CntDistStarRewriteOptimizer.childOfType(sel, 8);
            for (int j = 0; clause != null && j < clause.jjtGetNumChildren(); j++) {
                Node expr = clause.jjtGetChild(j);
                if (((SimpleNode)expr).id != 9 || expr.jjtGetNumChildren() != 2)
                    continue;
                // When two sub-selects of the group bind the same name, the one that comes last
                // wins.
                ASTTripleAtom alias = (ASTTripleAtom)expr.jjtGetChild(1);
                if (alias.type == ASTTripleAtom.ATOM_TYPE_BIND_VAR)
                    values.put(alias.name, alias);
                else if (BindVarRewriteOptimizer.isConstant(expr.jjtGetChild(0)))
                    values.put(alias.name, (ASTTripleAtom)expr.jjtGetChild(0));
            }
        }
        if (values.isEmpty())
            return;
        for (int i = 0; i < group.jjtGetNumChildren(); i++) {
            // Child 3 of a block is the next block of its chain, so the whole chain of the member
            // is walked.
            for (Node tb = group.jjtGetChild(i); tb != null && ((SimpleNode)tb).id == 47;
                 tb = (tb.jjtGetNumChildren() > 3) ? tb.jjtGetChild(3) : null) {
                // Only the first three children are replaced; child 3 is the link to the next
                // block.
                for (int k = 0; k < 3 && k < tb.jjtGetNumChildren(); k++) {
                    if (((SimpleNode)tb.jjtGetChild(k)).id != 73)
                        continue;
                    ASTTripleAtom a = (ASTTripleAtom)tb.jjtGetChild(k);
                    // Only plain variables are replaced; an atom of another type with the same
                    // name keeps its value.
                    ASTTripleAtom v = (a.type == ASTTripleAtom.ATOM_TYPE_VAR) ? values.get(a.name) : null;
                    if (v != null) {
                        // Each occurrence gets its own clone, so no node has two parents, and
                        // keeps the flags of the atom it replaces.
                        ASTTripleAtom c = (ASTTripleAtom)v.cloneNode();
                        c.flags = a.flags;
                        PropertyPathZeroRewriteOptimizer.setChild(tb, k, c);
                    }
                }
            }
        }
    }
}
