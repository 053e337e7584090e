package oracle.spatial.rdf.server.parser.sparql;

/**
 * { ... } group graph pattern. comment holds the comments written right after the opening brace
 * (hints such as HINT0={...}); it is never null.
 */
public class ASTGroupGraphPattern extends SimpleNode {

    public String comment = "";

    public ASTGroupGraphPattern(int id) {
        super(id);
    }

    public ASTGroupGraphPattern(sparqlParse p, int id) {
        super(p, id);
    }

    public Node cloneNode() {
        ASTGroupGraphPattern clone = new ASTGroupGraphPattern(parser, id);
        // The comment is copied so that hints survive cloning.
        clone.comment = comment;
        return clone;
    }

    public String printSPARQLText() throws ParseException {
        // A non-empty comment is printed as a line comment ending in a newline, so the pattern
        // text after it is not commented out.
        return "{ " + (comment.length() > 0 ? "# " + comment + "\n" : "") + super.printSPARQLText() + "} ";
    }
}
