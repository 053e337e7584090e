/*
 * Holds a parsed ASK query as a tree node. Besides its children it carries a modifier name,
 * select, source and solution-modifier descriptors, and a sorted set of bind-variable ids. The
 * parser or later passes fill this state through the setters and addBindVar. cloneNode copies the
 * state into a detached node, toString and toString(prefix) dump it for debugging, and
 * printSPARQLText rebuilds query text from the source descriptor and the children.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * @see oracle.spatial.rdf.server.parser.sparql.sparqlParse
 */
public class ASTAskQuery extends SimpleNode implements ASTTopLevelQueryNode{

    /**
     * Type of this ASK query ( * or ALL(default) or DISTINCT)
     */
    private String name = "";

    /**
     * Descriptor for where the SELECT came from
     * @see oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor
     */
    private SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

    /**
     * Descriptor for where the query's FROM came from
     * @see oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor
     */
    private SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();

    /**
     * Descriptor for where solution modifers came from
     * @see oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc
     */
    private SparqlSolnModDesc solnMod = new SparqlSolnModDesc();

    /**
     * Binded variables in this query
     */
    private SortedSet<Integer> bindVars = new TreeSet<Integer>();

    /**
     * Both constructors reset all five fields to fresh empty values, so each node starts with its
     * own descriptors and bind set rather than sharing them.
     */
    public ASTAskQuery(int id) {
        super(id);
        name = "";
        selDesc = new SparqlSelectDescriptor();
        sourceDesc = new SparqlSourceDescriptor();
        solnMod = new SparqlSolnModDesc();
        bindVars = new TreeSet<Integer>();
    }

    public ASTAskQuery(sparqlParse p, int id) {
        super(p, id);
        name = "";
        selDesc = new SparqlSelectDescriptor();
        sourceDesc = new SparqlSourceDescriptor();
        solnMod = new SparqlSolnModDesc();
        bindVars = new TreeSet<Integer>();
    }

    /**
     * Copies this node's own state but not its subtree. Children and parent are cleared, so the
     * caller must attach the copy and any cloned children. Bind ids are re-added one at a time so
     * the copy owns a separate TreeSet, and each descriptor is copied through its clone method.
     */
    public Node cloneNode() {
        ASTAskQuery clone = new ASTAskQuery(parser, id);

        clone.children = null;
        clone.parent = null;
        clone.name = name;
        for (Integer i : bindVars) {
            clone.addBindVar(i.intValue());
        }

        try {

            clone.selDesc = (SparqlSelectDescriptor) selDesc.clone();
            clone.sourceDesc = (SparqlSourceDescriptor) sourceDesc.clone();
            clone.solnMod = (SparqlSolnModDesc) solnMod.clone();

        } catch (CloneNotSupportedException cle) {
            // If a descriptor cannot be cloned, the error is printed and the copy keeps the empty
            // descriptors its constructor created, so a node is still returned.
            System.out.println( "Error cloning query tree [ASTAskQuery]" );
            cle.printStackTrace();
        }

        return (clone);
    }

    @Override
    public String toString() { /* Dump Obj, SPARQL select clause, from clause(s), and soln modifiers */

        String dump = "";

        dump += super.toString() + " askModifier: " + this.name;

        dump += "\n ASK [\n" + selDesc.toString() + "]\n";
        dump += "\n FROM [\n" + sourceDesc.toString() + "]\n";
        dump += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";
        dump += "\n BIND VARS " + bindVars.toString() + "\n";

        return (dump);
    }

    @Override
    public String toString(String prefix) { /* Dump Obj, SPARQL select clause, from clause(s), and soln modifiers */

        // Gives the same dump as toString, but each section line starts with prefix, so a nested
        // query can be shown indented inside its parent's dump.
        String dump = prefix;

        dump += super.toString() + " askModifier: " + this.name;

        dump += "\n" + prefix + "ASK [\n" + selDesc.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "FROM [\n" + sourceDesc.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "SOLN MOD [\n" + solnMod.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "BIND VARS " + prefix + bindVars.toString() + "\n";
        dump += "\n" + prefix + "========================\n";

        dump += "\n" + prefix + "]\n";

        return (dump);
    }

    /**
     * Returns the SPARQL text of this ASK clause
     * 
     * @return The SPARQL text of this ASK clause
     */
    public String printSPARQLText() throws ParseException {

        // The text is built only from the source descriptor and the children. The select
        // descriptor, solution modifiers and bind set play no part in it.
        StringBuffer sb = new StringBuffer( "ASK ");
        sb.append( this.sourceDesc.printSPARQLText() );
        sb.append( super.printSPARQLText() );

        return( sb.toString() );
    }

    // -----------------------------------
    //
    // Getters and Setters
    //
    // -----------------------------------
    public String getName() {
        return name;
    }

    public void setName(String new_name) {
        this.name = new_name;
    }

    /**
     * Getters return the stored descriptor object itself, so edits made through it change this
     * node, while setters replace the object outright.
     */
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

    public void setsolnMod(SparqlSolnModDesc new_solnMod) {
        this.solnMod = new_solnMod;
    }

    /**
     * Returns a constant false whatever the query contains.
     */
    public boolean getType() {
        return false;
    }

    /**
     * The set drops duplicates and keeps ids in ascending order; for example, adding 5, 2, 5
     * leaves [2, 5].
     */
    public void addBindVar(int v) {
        bindVars.add(Integer.valueOf(v));
    }

    /**
     * Returns the live set rather than a copy, so changes made through it alter this node's bind
     * variables.
     */
    public SortedSet<Integer> getBindVars() {
        return bindVars;
    }
}
