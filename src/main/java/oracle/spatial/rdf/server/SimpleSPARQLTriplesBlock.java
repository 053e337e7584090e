package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/** Simple triple; three tokens.  Note that this can
 * arise because of typical syntax and also from "unrolled"
 * property path expressions.
 */
public class SimpleSPARQLTriplesBlock implements SPARQLTriplesBlock {
  private ASTTripleAtom subj;
  private ASTTripleAtom pred;
  private ASTTripleAtom obj;
  private PPNode ppNode;
  
  /**
   * Constructor (for typical three token patterns)
   * @param subj
   * @param pred
   * @param obj
   */
  public SimpleSPARQLTriplesBlock( ASTTripleAtom subj,
                                   ASTTripleAtom pred,
                                   ASTTripleAtom obj ) {
    this.subj = subj ;
    this.pred = pred ;
    this.obj = obj ;
    this.ppNode = null; 
  }
  
  /**
   * Constructor (for property paths as property)
   * @param subj
   * @param pPathValue
   * @param obj
   */
  public SimpleSPARQLTriplesBlock( ASTTripleAtom subj,
                                   PPNode pPathValue,
                                   ASTTripleAtom obj ) {
    this.subj = subj ;
    this.ppNode = pPathValue; 
    this.obj = obj ;
    
    // For convenience, define a predicate which
    // indicates that a property path is present
    // as the predicate slot.
    this.pred = new ASTTripleAtom(73) ;
    this.pred.type = 8 ;
    this.pred.name = "http://xmlns.oracle.com/propertyPath" ;
  }

  public ASTTripleAtom getSubject() {
    return subj;
  }

  public ASTTripleAtom getPredicate() {
    return pred;
  }

  public ASTTripleAtom getObject() {
    return obj;
  }
  
  public PPNode getPath() {
    return ppNode;
  }

  /**
   * Both constructors set pred, so this returns true only if pred is later set to null elsewhere;
   * check getPath() instead.
   */
  public boolean containsPropertyPath() {
    return pred == null;
  }

}
