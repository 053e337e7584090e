/*
 * Defines a callback interface taking quads as four strings, each method able to throw
 * ParseException.
 */
package oracle.spatial.rdf.server.parser.ttl;

/**
 * Handler on quad basis
 */
public interface QuadHandler {
  public void init() throws ParseException;
  public void processQuad(String subject, String predicate, String object, String g) throws ParseException;
  public void commit() throws ParseException;
}
