package oracle.spatial.rdf.server.parser.sparql;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Root of every parse. collect() gathers the plain triples of the tree (subject, predicate and
 * object atoms) for the callers that read a pattern as a list of triples.
 */
public class ASTInput extends SimpleNode {

    private Vector triples = new Vector();
    private int nVars = 0;

    public ASTInput(int id) {
        super(id);
    }

    public ASTInput(sparqlParse p, int id) {
        super(p, id);
    }

    /** Collects every triple block whose first three children are atoms. */
    public void collect() {
        // Each call starts a fresh list, so repeated calls do not pile up triples.
        triples = new Vector();
        Set<String> vars = new HashSet<String>();
        collect(this, vars);
        nVars = vars.size();
    }

    private void collect(Node n, Set<String> vars) {
        // Only nodes with id 47 and at least three children are candidates.
        if (((SimpleNode) n).id == 47 && n.jjtGetNumChildren() >= 3) {
            ASTTripleAtom[] t = new ASTTripleAtom[3];
            // The loop stops at the first child that is not an atom, so t[2] is set only when all
            // three are atoms.
            for (int i = 0; i < 3 && n.jjtGetChild(i) instanceof ASTTripleAtom; i++)
                t[i] = (ASTTripleAtom) n.jjtGetChild(i);
            if (t[2] != null) {
                triples.add(t);
                for (ASTTripleAtom a : t)
                    if (a.type == ASTTripleAtom.ATOM_TYPE_VAR) vars.add(a.name);
            }
        }
        // Every child is visited, so triples nested at any depth are collected too.
        for (int i = 0; i < n.jjtGetNumChildren(); i++)
            collect(n.jjtGetChild(i), vars);
    }

    /** The collected triples, each an ASTTripleAtom[3]. */
    public Vector getTriples() {
        // Returns the live list, not a copy.
        return triples;
    }

    public int getNTriples() {
        return triples.size();
    }

    /** Number of distinct variables in the collected triples. */
    public int getNVars() {
        return nVars;
    }
}
