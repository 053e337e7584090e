/*
 * A SELECT query node carrying select, solution-modifier and source descriptors plus a sorted set
 * of bind variable numbers. cloneNode copies all of these through copyInto, which subclasses reuse
 * with their own instance. printSPARQLText rebuilds the query from the children and adds the text
 * that only the descriptors hold.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * SELECT query or sub-select: [SelectClause, GroupGraphPattern, SolutionModifier?, ValuesClause?],
 * with its descriptors.
 */
public class ASTSelectQuery extends SimpleNode implements ASTTopLevelQueryNode {

    public SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();
    public SparqlSolnModDesc solnMod = new SparqlSolnModDesc();
    public SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();
    /** Set when a graph variable must not be masked for this sub-select. */
    public boolean noGraphMask = false;
    /**
     * The TreeSet keeps the numbers in ascending order, with no duplicates.
     */
    protected SortedSet<Integer> bindVars = new TreeSet<Integer>();

    public ASTSelectQuery(int id) {
        super(id);
    }

    public ASTSelectQuery(sparqlParse p, int id) {
        super(p, id);
    }

    /** The clone gets its own copies of the descriptors and bind variables. */
    public Node cloneNode() {
        return copyInto(new ASTSelectQuery(parser, id));
    }

    /**
     * Fills the given node and returns it, so ASTDescribeQuery can pass in a new instance of
     * itself. If one descriptor fails to clone, the error is printed, and that descriptor and the
     * ones after it keep the clone's fresh defaults.
     */
    protected ASTSelectQuery copyInto(ASTSelectQuery clone) {
        clone.noGraphMask = noGraphMask;
        clone.bindVars.addAll(bindVars);
        try {
            clone.selDesc = (SparqlSelectDescriptor) selDesc.clone();
            clone.sourceDesc = (SparqlSourceDescriptor) sourceDesc.clone();
            clone.solnMod = (SparqlSolnModDesc) solnMod.clone();
        } catch (CloneNotSupportedException cle) {
            System.out.println("Error cloning query tree [" + toString() + "]");
            cle.printStackTrace();
        }
        return clone;
    }

    public String printSPARQLText() throws ParseException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            int cid = ((SimpleNode) children[i]).id;
            // The source descriptor's text is written just before the child with id 48.
            if (cid == 48) sb.append(sourceDesc.printSPARQLText());
            // Before the child with id 8 comes the SELECT keyword, with DISTINCT, REDUCED or no
            // modifier; if that child has no children, * is printed.
            if (cid == 8) {
                int m = selDesc.getSelectModifier();
                sb.append(m == SparqlSelectDescriptor.DISTINCT ? "SELECT DISTINCT " : m == SparqlSelectDescriptor.REDUCED ? "SELECT REDUCED " : "SELECT ");
                if (children[i].jjtGetNumChildren() == 0) sb.append("* ");
            }
            sb.append(children[i].printSPARQLText());
        }
        return sb.toString();
    }

    public SparqlSelectDescriptor getselDesc() {
        return selDesc;
    }

    public void setselDesc(SparqlSelectDescriptor new_selDesc) {
        this.selDesc = new_selDesc;
    }

    public SparqlSourceDescriptor getsourceDesc() {
        return sourceDesc;
    }

    public void setsourceDesc(SparqlSourceDescriptor new_sourceDesc) {
        this.sourceDesc = new_sourceDesc;
    }

    public SparqlSolnModDesc getsolnMod() {
        return solnMod;
    }

    public void addBindVar(int v) {
        bindVars.add(Integer.valueOf(v));
    }

    /**
     * This is the node's live set, so a caller that changes it changes the node.
     */
    public SortedSet<Integer> getBindVars() {
        return bindVars;
    }
}
