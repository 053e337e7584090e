package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Expands RDF collections ( a b ... ) into their list triples. The collection node is replaced
 * by a blank node _:c1 (rdf:nil for an empty list), and the triples
 * _:c1 rdf:first a . _:c1 rdf:rest _:c2 . _:c2 rdf:first b . _:c2 rdf:rest rdf:nil
 * are chained into the triples block that held the collection. Nested collections are
 * expanded in turn. The optimizer keeps no state between calls.
 */
public class CollectionExpandOptimizer implements SparqlQueryOptimizer {

    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public CollectionExpandOptimizer() {
    }

    public Node optimizeQuery(Node root) throws RDFException, ParseException {
        SimpleNode coll;
        // Each expand takes one collection node out of the tree, so the loop ends. Nested
        // collections remain as rdf:first objects and are found in later rounds.
        while ((coll = findCollection(root)) != null)
            expand(coll);
        return root;
    }

    private SimpleNode findCollection(Node root) {
        Stack<Node> s = new Stack<Node>();
        s.push(root);
        while (!s.isEmpty()) {
            SimpleNode n = (SimpleNode)s.pop();
            if (n.id == 76 || n.id == 77)
                return n;
            for (int i = n.jjtGetNumChildren() - 1; i >= 0; i--)
                s.push(n.jjtGetChild(i));
        }
        return null;
    }

    private void expand(SimpleNode coll) throws RDFException {
        SimpleNode parent = (SimpleNode)coll.jjtGetParent();
        SimpleNode tb = parent;
        // The nearest enclosing triples block (47) receives the list triples.
        while (tb != null && tb.id != 47)
            tb = (SimpleNode)tb.jjtGetParent();
        if (tb == null)
            throw new RDFException("Syntax Tree Error: collection outside of a triple pattern");

        int n = coll.jjtGetNumChildren();
        if (n == 0) {
            // An empty list is just rdf:nil and adds no triples.
            replaceChild(parent, coll, iri("nil"));
            return;
        }
        // one blank node per list cell
        List<String> cells = new ArrayList<String>(n);
        for (int i = 0; i < n; i++)
            cells.add("_:c" + UUID.randomUUID().toString());
        replaceChild(parent, coll, blankNode(cells.get(0)));

        // _:ci rdf:first item_i . _:ci rdf:rest _:ci+1 (or rdf:nil), chained through child 3
        ASTTriplesBlock first = null;
        ASTTriplesBlock last = null;
        for (int i = 0; i < n; i++) {
            ASTTriplesBlock f = triple(tb, blankNode(cells.get(i)), iri("first"), coll.jjtGetChild(i));
            Node next = (i + 1 < n) ? blankNode(cells.get(i + 1)) : iri("nil");
            ASTTriplesBlock r = triple(tb, blankNode(cells.get(i)), iri("rest"), next);
            // Child 3 of a triple block chains to the next block. For (a b) the chain is
            // first(_:c1) → rest(_:c1) → first(_:c2) → rest(_:c2, rdf:nil).
            addLastChild(f, r);
            if (last == null)
                first = f;
            else
                addLastChild(last, f);
            last = r;
        }

        // an existing next block moves to the end of the new chain
        int lastIdx = tb.jjtGetNumChildren() - 1;
        Node tail = tb.jjtGetChild(lastIdx);
        // A trailing block that is not the block's only child holds the triples that followed; it
        // moves after the last rest triple so the chain stays in one line.
        if (lastIdx > 0 && ((SimpleNode)tail).id == 47) {
            tb.jjtRemoveChild(lastIdx);
            addLastChild(last, tail);
        }
        if (tb.jjtGetNumChildren() == 1) {
            // the collection stood alone, ( a b ) . : the block takes the first triple
            for (int i = 1; i < first.jjtGetNumChildren(); i++)
                addLastChild(tb, first.jjtGetChild(i));
        } else {
            // The block is a full triple, so the list chain goes into its chain slot at index 3.
            addLastChild(tb, first);
        }
    }

    private ASTTriplesBlock triple(SimpleNode tb, Node s, Node p, Node o) {
        ASTTriplesBlock t = new ASTTriplesBlock(tb.parser, 47);
        addLastChild(t, s);
        addLastChild(t, p);
        addLastChild(t, o);
        return t;
    }

    private ASTTripleAtom iri(String localName) {
        ASTTripleAtom a = new ASTTripleAtom(73);
        a.type = ASTTripleAtom.ATOM_TYPE_URI;
        a.name = RDF_NS + localName;
        return a;
    }

    private ASTTripleAtom blankNode(String name) {
        ASTTripleAtom a = new ASTTripleAtom(73);
        a.type = ASTTripleAtom.ATOM_TYPE_BLANK_NODE;
        a.name = name;
        return a;
    }

    private void replaceChild(Node parent, Node old, Node repl) {
        // Every slot holding old, by identity, is overwritten; if none matches, parent is
        // unchanged.
        for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
            if (parent.jjtGetChild(i) == old) {
                parent.jjtAddChild(repl, i);
                repl.jjtSetParent(parent);
            }
        }
    }

    private void addLastChild(Node parent, Node child) {
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
        child.jjtSetParent(parent);
    }
}
