package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A parsed triple pattern of a basic graph pattern. When the predicate is a property path,
 * getPath() returns its root and getPredicate() a placeholder atom.
 */
public interface SPARQLTriplesBlock {
  public ASTTripleAtom getSubject();
  public ASTTripleAtom getPredicate();
  public ASTTripleAtom getObject();
  /**
   * The root of the property path. When there is one, the predicate atom is only a placeholder and
   * the path is what gets matched.
   */
  public PPNode getPath();
}
