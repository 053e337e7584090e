package oracle.spatial.rdf.server.parser.sparql;

/**
 * Triples sharing a subject: [subject, predicate, object, next TriplesBlock?]. As parsed, the
 * predicate slot may hold a property list and the object slot an object list.
 */
public class ASTTriplesBlock extends SimpleNode {

    public ASTTriplesBlock(int id) {
        super(id);
    }

    public ASTTriplesBlock(sparqlParse p, int id) {
        super(p, id);
    }

    public String printSPARQLText() throws ParseException {
        // a triple of the parenthesized form (node 3) prints in its parentheses
        if (parent != null && ((SimpleNode) parent).id == 3) return "( " + super.printSPARQLText() + ") ";
        StringBuffer sb = new StringBuffer();
        boolean dot = false;
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            // A child with id 47 is preceded by ". ", which ends the triple before it.
            if (((SimpleNode) children[i]).id == 47) {
                sb.append(". ");
                dot = true;
            }
            sb.append(children[i].printSPARQLText());
        }
        // A block with no such child adds its own closing dot, so a chain of two prints as "s p o
        // . s2 p2 o2 . ".
        return dot ? sb.toString() : sb.append(". ").toString();
    }
}
