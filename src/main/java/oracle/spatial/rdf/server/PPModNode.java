/*
 * Holds one property-path modifier node: a modifier code with an exact flag and minimum and
 * maximum occurrence bounds, set together through setModDetails, plus optional start and end atoms
 * stored in the inherited sNode and tNode fields. accept translates the subtree bottom-up by
 * sending each child through the visitor first and then handing their results to the visitor for
 * this node. toString shows the direction, the modifier, any constrained start or end, and the
 * children indented one level deeper.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * This class represents the node in the Property Path AST 
 * that represents Modifiers.
 */
public class PPModNode extends AbstractPPNode implements PPNode {
  
  /**
   * A value of -1 means no modifier is set; toString then prints an empty modifier, because -1
   * matches none of the constants 0 to 3.
   */
  private int modifier = -1;
  private boolean exact = false;
  /**
   * Both bounds stay at -1 until setModDetails supplies them.
   */
  private int minOcc = -1;
  private int maxOcc = -1;
   
  public void setStartNode(ASTTripleAtom sNode) {
    this.sNode = sNode;
  }
  
  public void setEndNode(ASTTripleAtom tNode) {
    this.tNode = tNode;
  }
  
  public void setModDetails(int modifier,
      boolean exact,
      int minOcc,
      int maxOcc) {
    this.modifier = modifier;
    this.exact = exact;
    this.minOcc = minOcc;
    this.maxOcc = maxOcc;
  }
  
  public int getModifier() {
    return modifier;
  }
  
  public boolean isExactRange() {
    return exact;
  }
  
  public int getMinOcc() {
    return minOcc;
  }
  
  public int getMaxOcc() {
    return maxOcc;
   }
  
  public String accept(PPSQLTransVisitor t) throws RDFException {
    String retStr = "";
    int numberOfChildren = getNumChildren();
    // Children are translated in index order before this node. With no children the visitor gets
    // null, not an empty array.
    if (numberOfChildren > 0) {
      String[] childResults = new String[numberOfChildren];
      for (int ctr = 0; ctr < numberOfChildren; ctr++) {
        childResults[ctr] = getChild(ctr).accept(t);
      }
      retStr = t.visit(this, childResults);
    } else {
      retStr = t.visit(this, null);
    }
    return retStr;
  }
  
  public String toString(String INDENT) {
    String s = "";
    s += INDENT + getClass().getName() + ": Direction [" + direction + "]\n";
    
    String mod = "";
    switch (modifier) {
    case QUESTION: mod = "?"; break; 
    case STAR: mod = "*"; break;
    case PLUS: mod = "+"; break;
    case RANGE: mod = "Range"; break;
    }
    s += INDENT + "Modifier[" + mod + "] exact[" + exact + "] minOcc[" + minOcc + "] maxOcc[" + maxOcc + "]\n";
    if (hasConstrainedStart()) {
      s += INDENT + "START [" + getStartNode().toString("") + "]\n";
    }
    if (hasConstrainedEnd()) {
      s += INDENT + "End [" + getEndNode().toString("") + "]\n";
    }
    for (int ii = 0; ii < getNumChildren(); ii++) {
      s += getChild(ii).toString(INDENT+"  ") + "\n";
    }
    return s;
  }
}
