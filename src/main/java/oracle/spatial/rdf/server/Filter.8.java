package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.SimpleNode;

public class Filter implements Cloneable
{

  private SimpleNode filterRoot;
  private Set<String> vars;
  private Set<String> fJoinVars;
  private Set<String> lexVars;
  private Set<ASTTripleAtom.BindVar> bindVars;
  
  private Set<String> depVars;

  private boolean pushedToJoin = false;
  private int specialCases=0;
  private int pushCnt;
  private boolean wrapForHaving = false;


  public String sparqlIFList(SimpleNode  filterAtom, SimpleNode otherSide,
                             String[] elems, Map<String, String> nsAliases)
    throws RDFException
  {
    String r="";
    // Indexed as [side][component][0]: side 0 is filterAtom, side 1 is otherSide. Each one-element
    // array receives one of the six components that decomposeRDFTerm fills in.
    String[][][] c1Arr = new String[2][6][1];
    
    // elems[1] belongs to filterAtom and elems[2] to otherSide; elems[0] is not read, so elems
    // needs at least three entries.
    decomposeRDFTerm(filterAtom, elems[1], nsAliases,
                     c1Arr[0][0], c1Arr[0][1], c1Arr[0][2],
                     c1Arr[0][3], c1Arr[0][4], c1Arr[0][5]);

    decomposeRDFTerm(otherSide, elems[2], nsAliases,
                     c1Arr[1][0], c1Arr[1][1], c1Arr[1][2],
                     c1Arr[1][3], c1Arr[1][4], c1Arr[1][5]);
    
    // Each list pairs the same component from both sides. The first five go into varchar2 lists
    // and the sixth into RDF_CLOBS.
    r=   " SYS.ODCIVarchar2List(" + c1Arr[0][0][0] + ", " + c1Arr[1][0][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][1][0] + ", " + c1Arr[1][1][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][2][0] + ", " + c1Arr[1][2][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][3][0] + ", " + c1Arr[1][3][0] + "),\n " +
    		"SYS.ODCIVarchar2List(" + c1Arr[0][4][0] + ", " + c1Arr[1][4][0] + "),\n " +
    		"MDSYS.RDF_CLOBS     (" + c1Arr[0][5][0] + ", " + c1Arr[1][5][0] + ")";

     return r;

  }


  public String sparqlCOALESCEList(ASTBuiltInCall fAst, String[] elements, Map<String,String> nsAliases)
    throws RDFException {
   String r="";
   // Reused for every child: each decomposeRDFTerm call overwrites slot 0 before it is appended.
   String [][] decomposedArr = new String[6][1];
   String [] resultArr = new String [] { "", "", "","","",""};
   SimpleNode node;
  
   // elements must have at least as many entries as fAst has children. With no children, every
   // list is left empty.
   for (int i=0; i < fAst.jjtGetNumChildren(); i++) {
     node = (SimpleNode) fAst.jjtGetChild(i);
     decomposeRDFTerm(node, elements[i], nsAliases, decomposedArr[0], decomposedArr[1], decomposedArr[2], decomposedArr[3], decomposedArr[4], decomposedArr[5]);
     for (int j=0; j < 6; j++) {
       // Commas go only between values, so three children give "a,b,c" for each component.
       if (i>0) { resultArr[j]+=",";}
       resultArr[j]+= decomposedArr[j][0];
     }
   }

   r= " SYS.ODCIVarchar2List(" + resultArr[0] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[1] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[2] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[3] + "),\n " +
		    "SYS.ODCIVarchar2List(" + resultArr[4] + "),\n " +
		    "MDSYS.RDF_CLOBS     (" + resultArr[5] + ")";
   
   return r;
  }


  public boolean isNonLex(SimpleNode n) {
	int nType = n.id;
	boolean result = true;
	// 70 is the triple atom node type; only variables are checked here
	if (nType == 70 && isVarAtom(((ASTTripleAtom)n).type)){
	  String var = ((ASTTripleAtom) n).name;
      	  // lexVars must be set before a variable atom is passed. Only a variable named in lexVars
      	  // counts as lex; every other node returns true.
      	  if ( lexVars.contains(var)) result = false; 
	}
	return result;
  }

  private boolean isExistsNode(SimpleNode n) {
	boolean result = false;
	// 81 is the built-in call node type
	if (n.id == 81) {
	  // The match is exact and case-sensitive.
	  String bicName = ((ASTBuiltInCall)n).name;
	  if (bicName.equals("EXISTS") || bicName.equals("NOT EXISTS"))
		result = true;
	}
	return result;
  }
  
  /*
   * getter method to retrieve filter specialCases value
   */
  public int getSpecialCaseFlags() {
	return specialCases;
  }

  /*
   * method to set filter specialCases value; the given value is added
   * to the existing one.
   */
  public void setSpecialCase(int s) {
      // Repeated calls accumulate, so adding the same value twice counts it twice.
      specialCases += s;
  }
  
  /*
   * method to reset the filter's specialcase field 
   */
  public void clearSpecialCase() {
	specialCases=0;
  }

  /*
   * Return filter root
   */
  public SimpleNode getFilterTree() {
    return filterRoot;
  }

  /*
   * Return filter vars
   */
  public Set<String> getVars() {
    return vars;
  }

  /*
   * Return filter fJoin vars
   */
  public Set<String> getfJoinVars() {
    return fJoinVars;
  }

  /*
   * Return filter binds. Consistent with get vars
   * returning a set of strings, and not objects
   */
  public Set<String> getBindVars() {
	// A new set is built on each call, so changing it leaves bindVars untouched.
	Set<String> result= new HashSet<String>();
	for (ASTTripleAtom.BindVar b : bindVars) {
	   result.add(b.bvName);
	}
	return result;
  }
  
  /* Same as above, but this method returns BindVar objects, and not strings
   */ 
  public Set<ASTTripleAtom.BindVar> getBindVarObjs() {
	return bindVars;
  }
  

  /*
   * Set the dep variables, those that are directly
   * or indirectly referenced by BINDs in the filter
   */
  public void setDepVars(Set<String> depFVars) {
    this.depVars= depFVars;
  }

  /*
   * Add an individual var name to dep vars
   */
  public void addDepVar(String depVar) {
    // setDepVars must be called first. This adds to the very set that was passed there.
    this.depVars.add(depVar);
  }

  /*
   * Add a complete (dep) var set to dep vars
   */
  public void addDepVarSet(Set<String> depVarSet) {
    this.depVars.addAll(depVarSet);
  }

  /*
   * Return populated set of dep vars for this filter
   */
  public Set<String> getDepVars() {
    return this.depVars;
  }

  /*
   * count how many times a filter has already been pushed down
   */
  public int getPushCnt() {
	return this.pushCnt;
  }
 
  /*
   * count how many times a filter has already been pushed down, increment...
   */
  public void incrementPushCnt() {
	this.pushCnt=pushCnt+1;
  }

  /*
   * explicitly set pushcnt to the given value
   */
  public void setPushCnt(int v) {
	this.pushCnt = v;
  }
 
  /*
   * get method to record if filter was pushed down to a join
   */
  public boolean getPushedToJoin() {
    return pushedToJoin;
  }

  /*
   * set method to record if filter was pushed down to a join
   */
  public void setPushedToJoin(boolean pToJoin) {
    this.pushedToJoin = pToJoin;
  }

  public void setWrapForHaving(boolean wfh) {
	this.wrapForHaving = wfh;
  }
  
  public boolean getWrapForHaving() {
	return this.wrapForHaving;
  }
  
  /*
   * Returns 82 if any node below the filter root has node type 82,
   * otherwise the type of the filter root.
   */
  public int getNodeType() {
	
	if (filterRoot.jjtGetNumChildren() > 0 ) {
	  for (int j=0; j < filterRoot.jjtGetNumChildren(); j++) {
		if (getNodeType((SimpleNode) filterRoot.jjtGetChild(j)) == 82)
		return 82;
	  }
	}
	return filterRoot.id;
  }
  
	/**
	 * Returns 82 when n or any node below it has type 82, checking children in order and stopping
	 * at the first hit. Otherwise it returns n's own type.
	 */
	private int getNodeType (SimpleNode n) {
	if (n.jjtGetNumChildren() > 0) {
	  for (int i=0; i < n.jjtGetNumChildren(); i++) {
		if (getNodeType(((SimpleNode)n.jjtGetChild(i))) == 82)
		  return 82;
	  }
	}
	return n.id;
	}
} //class Filter end
