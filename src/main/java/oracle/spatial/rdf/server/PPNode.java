/*
 * Defines the contract for nodes in a property-path tree: parent and child links, a direction,
 * optional constrained start and end atoms, translation to an SQL string through a visitor, and an
 * indented text dump.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Property Path Node interface.
 */
public interface PPNode {
  // property path direction constants.
  public static final int FORWARD = 0;
  public static final int REVERSE = 1;
  
  // property path modifier constants.
  public static final int QUESTION = 0;    //?
  public static final int STAR = 1;        //*
  public static final int PLUS = 2;        //+
  public static final int RANGE = 3;
  
  public static final String PP_NAME_URI = "http://xmlns.oracle.com/propertyPath";
  
  public void addChild(PPNode n);
  public int getNumChildren();
  public PPNode getChild(int index);
  public void setParent(PPNode n);
  public PPNode getParent();
  public void setDirection(int dir);
  public int getDirection();
  public void setStartNode(ASTTripleAtom sNode);
  public boolean hasConstrainedStart();
  public ASTTripleAtom getStartNode();
  public void setEndNode(ASTTripleAtom tNode);
  public boolean hasConstrainedEnd();
  public ASTTripleAtom getEndNode();
  
  /**
   * Returns the visitor's SQL for this node, with child results computed first.
   */
  public String accept(PPSQLTransVisitor t) throws RDFException;
  public String toString(String INDENT);
}
