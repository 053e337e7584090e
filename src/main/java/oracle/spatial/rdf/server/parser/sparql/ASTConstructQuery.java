/*
 * Holds a parsed CONSTRUCT query as a tree node. Alongside its children it carries a modifier
 * name, select, source and solution-modifier descriptors, and a sorted set of bind-variable ids.
 * Setters and addBindVar fill this state, and cloneNode copies it into a detached node. The two
 * toString forms dump it for debugging, and printSPARQLText rebuilds the query text from the
 * children, splicing in the source descriptor's text.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A Construct clause for a full query 
 * Grammar:
 *  ConstructQuery ::= 'CONSTRUCT' ( ConstructTemplate DatasetClause* WhereClause
 *                   { SolutionModifier } )? DatasetClause*
 * @see oracle.spatial.rdf.server.parser.sparql.sparqlParse
 */
public class ASTConstructQuery extends SimpleNode implements ASTTopLevelQueryNode{

    /**
     * Type of this CONSTRUCT query ( * or ALL(default) or DISTINCT)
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
     * Both constructors reset all five fields to fresh empty values, so each node owns its
     * descriptors and bind set.
     */
    public ASTConstructQuery(int id) {
        super(id);
        name = "";
        selDesc = new SparqlSelectDescriptor();
        sourceDesc = new SparqlSourceDescriptor();
        solnMod = new SparqlSolnModDesc();
        bindVars = new TreeSet<Integer>();
    }

    public ASTConstructQuery(sparqlParse p, int id) {
        super(p, id);
        name = "";
        selDesc = new SparqlSelectDescriptor();
        sourceDesc = new SparqlSourceDescriptor();
        solnMod = new SparqlSolnModDesc();
        bindVars = new TreeSet<Integer>();
    }

    /**
     * Copies this node's state but not its subtree. Children and parent are cleared, so the caller
     * must attach the copy and any cloned children. Bind ids are re-added so the copy gets its own
     * TreeSet, and the three descriptors are copied through their clone methods.
     */
    public Node cloneNode() {
        ASTConstructQuery clone = new ASTConstructQuery(parser, id);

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
            // descriptors from its constructor, so a node is still returned.
            System.out.println( "Error cloning query tree [ASTConstructQuery]" );
            cle.printStackTrace();
        }

        return (clone);
    }

    @Override
    public String toString() { /* Dump Obj, SPARQL select clause, from clause(s), and soln modifiers */

        String dump = "";

        dump += super.toString() + " ConstructModifier: " + this.name;

        dump += "\n CONSTRUCT [\n" + selDesc.toString() + "]\n";
        dump += "\n FROM [\n" + sourceDesc.toString() + "]\n";
        dump += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";
        dump += "\n BIND VARS " + bindVars.toString() + "\n";

        return (dump);
    }

    @Override
    public String toString(String prefix) { /* Dump Obj, SPARQL select clause, from clause(s), and soln modifiers */

        // Gives the same dump as toString, with prefix at the start of each section line, so a
        // nested query can be shown indented.
        String dump = prefix;

        dump += super.toString() + " ConstructModifier: " + this.name;

        dump += "\n" + prefix + "CONSTRUCT [\n" + selDesc.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "FROM [\n" + sourceDesc.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "SOLN MOD [\n" + solnMod.toString(prefix) + prefix + "]\n";
        dump += "\n" + prefix + "BIND VARS " + prefix + bindVars.toString() + "\n";
        dump += "\n" + prefix + "========================\n";

        dump += "\n" + prefix + "]\n";

        return (dump);
    }

    /**
     * Returns the SPARQL text of this CONSTRUCT query; the sources go before the pattern.
     */
    public String printSPARQLText() throws ParseException {
        // Children are printed in order, and the source descriptor's text is inserted just before
        // any child whose node id is 48. If no child has that id, no source text appears. The
        // select descriptor, solution modifiers and bind set are not used here.
        StringBuffer sb = new StringBuffer("CONSTRUCT ");
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            if (((SimpleNode) children[i]).id == 48) sb.append(sourceDesc.printSPARQLText());
            sb.append(children[i].printSPARQLText());
        }
        return sb.toString();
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
     * Getters return the stored descriptor itself, so edits made through it change this node,
     * while setters replace it outright.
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
     * Duplicates are dropped and ids stay in ascending order; for example, adding 7, 3, 7 leaves
     * [3, 7].
     */
    public void addBindVar(int v) {
        bindVars.add(Integer.valueOf(v));
    }

    /**
     * Returns the live set rather than a copy, so changes made through it alter this node.
     */
    public SortedSet<Integer> getBindVars() {
        return bindVars;
    }
}
