package oracle.spatial.rdf.server.parser.ttl;

/**
 * Raised when a Turtle, TriG, N-Triples or N-Quads document cannot be read, or when a
 * QuadHandler cannot take a quad.
 */
public class ParseException extends Exception {

  /**
   * Only the message is kept; the cause of the failure is not attached.
   */
  public ParseException(String message) {
    super(message);
  }
}
