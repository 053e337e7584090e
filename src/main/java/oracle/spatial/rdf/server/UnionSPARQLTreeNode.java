package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tree node for a UNION: each child is one branch. Its SQL is the UNION ALL of the SQL of the
 * branches, each given the same columns: a variable that a branch does not bind comes as typed
 * NULLs.
 */
public class UnionSPARQLTreeNode extends AbstractSPARQLTreeNode 
                                 implements SPARQLTreeNode {

    /**
     * The parent keeps the type, context and id; a union node adds no state of its own beyond the
     * cached variable sets.
     */
    public UnionSPARQLTreeNode(int type, SQLGenContext ctx, int id) {
        super(type, ctx, id);
    }

    /**
     * Only the variables bound in every branch are bound in every row.
     */
    public Set<String> getDefiniteBoundVars() {
        // The set is computed on the first call and cached, so children added after that are not
        // reflected.
        if (myDefBoundVars == null)
            myDefBoundVars = boundInEveryBranch(false);
        return myDefBoundVars;
    }

    public Set<String> getDefiniteBoundAndPushedVars() {
        if (myDefBoundAndPushedVars == null)
            myDefBoundAndPushedVars = boundInEveryBranch(true);
        return myDefBoundAndPushedVars;
    }

    /**
     * Intersects the children's sets, e.g. branches binding {x, y} and {x, z} give {x}. With no
     * children the result is empty, and it is always unmodifiable.
     */
    private Set<String> boundInEveryBranch(boolean withPushed) {
        Set<String> boundVars = null;
        for (SPARQLTreeNode child : children) {
            Set<String> vars = withPushed ? child.getDefiniteBoundAndPushedVars()
                                          : child.getDefiniteBoundVars();
            // The first branch seeds a copy, so retainAll never alters a child's own set.
            if (boundVars == null)
                boundVars = new HashSet<String>(vars);
            else
                boundVars.retainAll(vars);
        }
        if (boundVars == null)
            boundVars = new HashSet<String>();
        return Collections.unmodifiableSet(boundVars);
    }

    /**
     * The union itself has no triples; only its branches may hold an empty BGP.
     */
    public boolean containsEmptyBGP() {
        for (int i = 0; i < getNumChildren(); i++) {
            if (getChild(i).containsEmptyBGP())
                return true;
        }
        return false;
    }

    /**
     * Each branch projects the projected variables it binds.
     */
    public void setProjections() throws RDFException {
        // All branches get their projections before any branch recurses, so each child's
        // setProjections already sees the variables added here.
        for (SPARQLTreeNode child : children) {
            child.addProjectVars(getCommonVars(getProjectVars(), child.getCumulativeVars()));
        }
        for (SPARQLTreeNode child : children) {
            child.setProjections();
        }
    }

    /**
     * The columns of every branch, in one order: for each variable of the union its VID and, when
     * projected, the other value columns and, when also lexical, the term. A branch that gives a
     * variable but not its term composes the term from the other columns.
     */
    public String toSQL() throws RDFException {
        StringBuffer sqlBuf = new StringBuffer("");

        // Sorting the names gives every branch the same column order, which UNION ALL needs
        // because it matches columns by position.
        List<String> vars = new ArrayList<String>(new TreeSet<String>(getCumulativeAndPushedVars()));
        Set<String> projections = getProjectVars();
        Set<String> lexVars = getAllLexVars();

        for (int i = 0; i < getNumChildren(); i++) {
            SPARQLTreeNode child = getChild(i);
            String alias = "U" + i;
            String childSQL = child.toSQL();
            Set<String> childVars = child.getCumulativeAndPushedVars();
            Set<String> composeTerms = getDistinctVars(lexVars, child.getAllLexVars());

            StringBuffer selectBuf = new StringBuffer("");
            for (String var : vars) {
                String t;
                if (childVars.contains(var))
                    t = buildSelectForVar(alias, var, projections, lexVars, composeTerms);
                else
                    t = buildNullSelectForVar(var, projections, lexVars);
                QueryUtils.appendToList(selectBuf, t, ",\n", "");
            }
            // The context column is added to every branch alike, so column counts still match
            // across the UNION ALL.
            if ((ctx.contextFlags & 3) > 0)
                QueryUtils.appendToList(selectBuf, alias + ".T0_CTXT2 AS T0_CTXT2", ",\n", "");
            // A branch with no columns still needs a select list, so the constant 1 takes its
            // place.
            if (selectBuf.length() == 0)
                selectBuf.append("1");

            if (i > 0)
                sqlBuf.append("\nUNION ALL\n");
            sqlBuf.append("SELECT ").append(selectBuf).append("\n");
            sqlBuf.append("FROM (").append(childSQL).append(") ").append(alias);
        }

        return sqlBuf.toString();
    }

    /**
     * The columns of buildSelectForVar for a variable the branch does not bind, as typed NULLs.
     */
    private String buildNullSelectForVar(String var, Set<String> projections,
                                         Set<String> lexVars) {
        StringBuffer selBuf = new StringBuffer("");
        // One column (the VID) when the variable is not projected, 8 when projected, 9 when it is
        // also lexical. The count must match what buildSelectForVar gives for a bound variable, or
        // the branches' columns fall out of line.
        int endPos = 1;
        if (projections.contains(var)) {
            endPos = 8;
            if (lexVars.contains(var))
                endPos = 9;
        }
        for (int i = 0; i < endPos; i++) {
            String expr = QueryUtils.buildAliasExpr(ctx, buildNullValueForVar(i, 0, 7),
                                                    var + varProjColumns[i]);
            QueryUtils.appendToList(selBuf, expr, ", ", "");
        }
        return selBuf.toString();
    }
}
