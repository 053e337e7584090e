package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTBooleanSpecialNode;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Replaces the variables of an expression that are not defined in its scope by an unbound
 * term, and folds the expression around them: an expression over an unbound variable is an
 * error, BOUND of it is false, COALESCE skips it, IF takes the branch its condition gives,
 * and ||, && and IN keep what is left. An error fails a filter as false does, and under ! as
 * true does: there it is folded as such. What cannot be folded further becomes a
 * BooleanSpecialNode (-1) whose SQL is (1=1) or (1=0).
 */
public class UnDefVarFilterOptimizer implements SparqlFilterOptimizer {

    /**
     * SQL conditions that are always true and always false.
     */
    private static final String SQL_TRUE = "(1=1)";
    private static final String SQL_FALSE = "(1=0)";

    // Results of folding a subtree: a constant, or KEEP for a subtree left as it is
    private static final int KEEP = 0;
    private static final int TRUE = 1;
    private static final int FALSE = 2;
    private static final int ERROR = 3;

    // The context of a subtree: a filter's condition (POS), the operand of a ! in one (NEG), or
    // a value used as it is (EXACT)
    private static final int POS = 0;
    private static final int NEG = 1;
    private static final int EXACT = 2;

    /** Defined variables, upper-cased */
    private Set<String> definedVars = new HashSet<String>();

    /** The root of the expression being folded */
    private Node root;

    /**
     * @param vars the variables defined where the expression is evaluated
     * @param funcTypeMap function return types (the folding needs no types)
     */
    public UnDefVarFilterOptimizer(Set<String> vars, Map<String,String> funcTypeMap) {
        // With no outside variables, only the given variables count as defined.
        this(vars, funcTypeMap, new HashSet<String>(), new HashSet<String>());
    }

    /**
     * @param inScopeVars the variables in scope of the filter's group
     * @param funcTypeMap function return types
     * @param allInScopeVars the variables of the whole query; a variable outside the filter's
     *          scope is unbound there whether or not the query binds it elsewhere
     * @param topLevelInScopeVars variables given from outside the query, in scope of
     *          top-level filters only (empty for the others)
     */
    public UnDefVarFilterOptimizer(Set<String> inScopeVars, Map<String,String> funcTypeMap,
                                   Set<String> allInScopeVars, Set<String> topLevelInScopeVars) {
        // Names are upper-cased so that the lookup in fold ignores case.
        for (String v : inScopeVars)
            definedVars.add(v.toUpperCase());
        for (String v : topLevelInScopeVars)
            definedVars.add(v.toUpperCase());
    }

    public Node optimizeFilter(Node filterRoot) throws FilterException {
        root = filterRoot;
        // The top of a filter expression is a condition, so it is folded in POS context.
        int r = fold(filterRoot, POS);
        if (r == KEEP)
            return root;
        // ERROR also becomes (1=0): in a filter an error fails just as false does.
        return constNode(r);
    }

    /**
     * Folds the subtree under n in place; a constant result is left for the caller to place.
     */
    private int fold(Node n, int ctx) throws FilterException {
        SimpleNode sn = (SimpleNode) n;
        if (sn.id == 73) {
            ASTTripleAtom a = (ASTTripleAtom) sn;
            // Only a variable (type 0) can be undefined; constants are kept.
            if (a.type == 0 && !definedVars.contains(a.name.toUpperCase()))
                return ERROR;
            return KEEP;
        }
        // the pattern of EXISTS binds its own variables
        if (OptimizerUtils.isExistsNode(sn))
            return KEEP;

        int nc = n.jjtGetNumChildren();
        // Node 86 with two children whose first is the unary "!" is a negation.
        boolean not = sn.id == 86 && nc == 2 && ((SimpleNode) n.jjtGetChild(0)).id == 87
            && "!".equals(((ASTUnaryOperator) n.jjtGetChild(0)).name);
        // FILTER children are conditions; || and && pass the context on; ! swaps POS and NEG; any
        // other operand is a value used as it is (EXACT).
        int childCtx = (sn.id == 56) ? POS : (sn.id == 78 || sn.id == 79) ? ctx
            : (not && ctx != EXACT) ? (ctx == POS ? NEG : POS) : EXACT;
        int[] r = new int[nc];
        for (int i = 0; i < nc; i++)
            r[i] = fold(n.jjtGetChild(i), childCtx);
        // what an error counts as in this context
        int err = (ctx == POS) ? FALSE : (ctx == NEG) ? TRUE : ERROR;

        // a FILTER node keeps its constraint, folded to a special node if need be
        if (sn.id == 56) {
            // The FILTER node itself is never folded away; only its children are replaced.
            for (int i = 0; i < nc; i++) {
                if (r[i] != KEEP)
                    PropertyPathZeroRewriteOptimizer.setChild(sn, i, constNode(r[i]));
            }
            return KEEP;
        }
        String name = (sn.id == 88 && ((ASTBuiltInCall) sn).name != null)
            ? ((ASTBuiltInCall) sn).name.toUpperCase() : null;
        // BOUND of an undefined variable is false in every context.
        if ("BOUND".equals(name) && nc == 1 && r[0] == ERROR)
            return FALSE;
        if ("COALESCE".equals(name))
            return foldList(sn, r, ERROR, -1, false);
        if ("IF".equals(name) && nc == 3) {
            // An erroneous condition makes the whole IF an error.
            if (r[0] == ERROR)
                return ERROR;
            if (r[0] == TRUE || r[0] == FALSE)
                return pick(sn, r[0] == TRUE ? 1 : 2, r);
            // When the condition is unknown, an erroneous branch can still be read as err in a
            // condition context.
            if (r[0] == KEEP && err != ERROR) {
                for (int i = 1; i < nc; i++)
                    r[i] = (r[i] == ERROR) ? err : r[i];
            }
        }
        // In a condition, an error in an operand of || or && is read as err. In POS, ?u > 1 || ?x
        // becomes ?x.
        if ((sn.id == 78 || sn.id == 79) && err != ERROR) {
            for (int i = 0; i < nc; i++)
                r[i] = (r[i] == ERROR) ? err : r[i];
        }
        if (sn.id == 78) // ||
            return foldList(sn, r, FALSE, TRUE, false);
        if (sn.id == 79) // &&
            return foldList(sn, r, TRUE, FALSE, true);
        // Child 0 is the tested value, child 1 the operator, and the items start at 2. There is no
        // folding when the tested value is an error or the context is EXACT.
        if (sn.id == 80 && nc > 2 && r[0] != ERROR && err != ERROR && ((SimpleNode) n.jjtGetChild(1)).id == 81
                && ((ASTComparisonOperator) n.jjtGetChild(1)).name.toUpperCase().endsWith("IN"))
            return foldIn(sn, r, err,
                          !((ASTComparisonOperator) n.jjtGetChild(1)).name.toUpperCase().startsWith("NOT"));
        if (not) {
            if (r[1] == TRUE)
                return FALSE;
            if (r[1] == FALSE)
                return TRUE;
        }
        // Any error that is left propagates to the parent.
        for (int i = 0; i < nc; i++) {
            if (r[i] == ERROR)
                return ERROR;
        }
        // constants that stay inside an expression become special nodes
        for (int i = 0; i < nc; i++) {
            // Constant results that stay inside the expression become special nodes.
            if (r[i] != KEEP)
                PropertyPathZeroRewriteOptimizer.setChild(sn, i, constNode(r[i]));
        }
        return KEEP;
    }

    /**
     * Folds an operator over a list: a child equal to absorbing decides the result, and so does
     * an error when errors propagate (&&); otherwise children equal to neutral and errors drop
     * out. A single remaining child replaces the node.
     */
    private int foldList(SimpleNode n, int[] r, int neutral, int absorbing, boolean errorPropagates)
        throws FilterException {
        boolean hadError = false;
        int keep = 0;
        for (int i = 0; i < r.length; i++) {
            // One absorbing child decides the result, even when other children are errors.
            if (r[i] == absorbing)
                return absorbing;
            if (r[i] == ERROR)
                hadError = true;
            else if (r[i] != neutral)
                keep++;
        }
        if (hadError && errorPropagates)
            return ERROR;
        // With nothing left the result is the neutral value, or ERROR if any child was an error;
        // in EXACT, || of [FALSE, ERROR] gives ERROR.
        if (keep == 0)
            return hadError ? ERROR : neutral;
        Node[] kept = new Node[keep];
        int k = 0;
        for (int i = 0; i < r.length; i++) {
            if (r[i] != ERROR && r[i] != neutral)
                kept[k++] = (r[i] == KEEP) ? n.jjtGetChild(i) : constNode(r[i]);
        }
        // A single remaining child takes the place of the node, except under a built-in call (88),
        // which keeps its call.
        if (keep == 1 && n.id != 88) {
            replace(n, kept[0]);
            return KEEP;
        }
        n.jjtSetInitCapacity(keep);
        for (int i = 0; i < keep; i++)
            PropertyPathZeroRewriteOptimizer.setChild(n, i, kept[i]);
        return KEEP;
    }

    /**
     * ?x IN (a, b) is ?x = a || ?x = b, and ?x NOT IN (a, b) is ?x != a && ?x != b: an item that
     * is an error counts as err, which decides an IN when true and a NOT IN when false, and
     * otherwise drops out.
     */
    private int foldIn(SimpleNode n, int[] r, int err, boolean in) {
        int keep = 0;
        for (int i = 2; i < r.length; i++) {
            // In NEG, an erroneous item makes IN true; in POS, it makes NOT IN false. Otherwise
            // the item drops out.
            if (r[i] == ERROR && in == (err == TRUE))
                return err;
            if (r[i] != ERROR)
                keep++;
        }
        // With every item gone, IN of an empty list is false and NOT IN is true.
        if (keep == 0)
            return in ? FALSE : TRUE;
        // The two extra slots hold the tested value and the operator, which are copied as they
        // are.
        Node[] kept = new Node[keep + 2];
        int k = 0;
        for (int i = 0; i < r.length; i++) {
            if (i < 2 || r[i] == KEEP)
                kept[k++] = n.jjtGetChild(i);
            else if (r[i] != ERROR)
                kept[k++] = constNode(r[i]);
        }
        n.jjtSetInitCapacity(kept.length);
        for (int i = 0; i < kept.length; i++)
            PropertyPathZeroRewriteOptimizer.setChild(n, i, kept[i]);
        return KEEP;
    }

    /** Replaces n by its child i, or returns that child's constant. */
    private int pick(SimpleNode n, int i, int[] r) {
        // A constant branch is returned for the caller to place, not put in the tree here.
        if (r[i] != KEEP)
            return r[i];
        replace(n, n.jjtGetChild(i));
        return KEEP;
    }

    /** Puts c in the place of n; replacing the root makes c the result. */
    private void replace(SimpleNode n, Node c) {
        Node p = n.jjtGetParent();
        c.jjtSetParent(p);
        // The root has no slot in a parent; optimizeFilter returns the new root instead.
        if (n == root) {
            root = c;
            return;
        }
        for (int i = 0; i < p.jjtGetNumChildren(); i++) {
            if (p.jjtGetChild(i) == n)
                PropertyPathZeroRewriteOptimizer.setChild(p, i, c);
        }
    }

    private Node constNode(int r) {
        ASTBooleanSpecialNode b = new ASTBooleanSpecialNode(ASTBooleanSpecialNode.BSN_ID);
        // Any result other than TRUE, ERROR included, gives (1=0).
        b.name = (r == TRUE) ? SQL_TRUE : SQL_FALSE;
        return b;
    }
}
