/*
 * Translates a SPARQL VALUES block into a static SQL query when the node is built, and answers the
 * SQL generator's questions about which variables the block binds. The constructor copies the
 * variable list into a set with a read-only view and then calls translateSQL. That method builds
 * one SELECT ... FROM SYS.DUAL per row, joins the rows with UNION ALL and projects nine columns
 * per variable; toSQL returns the cached text. Constants with no ID in the context maps mark their
 * variable as needing lexical values, which getRequiredLexVars reports. Definitely-bound variables
 * are computed lazily and cached until resetVarLists.
 */
package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class ValuesSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

  /** List of variable names appearing in VALUES clause */
  private List<String>   vars;

  /** Set of all variables appearing in VALUES clause.
   *  Used for object return value from getCumulativeVars(), etc.
   */
  private Set<String>    varSet;
  /**
   * Read-only view over varSet, returned by getCumulativeVars, getProjectVars and
   * getPushCandidates so that callers cannot change this node's variables.
   */
  private Set<String>    varSetView;

  /** Array of values.
   *  First index is row index, second index is column index.
   *  The value will be one of ASTTripleAtom or ASTNull. */
  private Node[][]       valuesArray;

  /**
   * Built once by translateSQL during construction; toSQL returns it unchanged on every call.
   */
  private String         sqlTrans;

  
  /**
   * translateSQL pairs rowNodes[c] with vars.get(c), so each row of valuesArray must hold one node
   * per variable, in the order of vars. Duplicate names in vars collapse to one entry in varSet.
   */
  public ValuesSPARQLTreeNode(int _id, SQLGenContext _ctx, int _uid, List<String> vars, Node[][] valuesArray) throws RDFException {
    super(_id, _ctx, _uid); 
    this.vars=vars;
    this.valuesArray=valuesArray;
    varSet     = new HashSet<String>(vars);
    varSetView = Collections.unmodifiableSet(varSet);
      
    // Must run after vars and valuesArray are assigned. It also fills myRequiredLexVars, so
    // getRequiredLexVars only returns a set once construction has finished.
    translateSQL();

  }
  
  /**
   * Example: vars [x, y] with rows (<a>, UNDEF) and (<b>, "c") gives {x}, because the first row
   * clears y. With zero rows no variable is cleared, so all of them are returned.
   */
  public Set<String> getDefiniteBoundVars() {
    if (myDefBoundVars==null) {
      myDefBoundVars=new HashSet<String>();
      // Note: only a variable that has no UNDEF value in any row is definitely bound.
      int numVars=vars.size();
      boolean[] varBound = new boolean[numVars];
      for (int i=0; i<numVars; i++) {
        varBound[i]=true;
      }
      // Scan VALUES array for UNDEF values (node id 91) and unmark those variables
      for (int i=0; i<numVars; i++) {
        for (int sr=0; sr<valuesArray.length; sr++) {
          // One UNDEF is enough to clear the variable, so the scan of its column stops there.
          if (((SimpleNode)valuesArray[sr][i]).id==91) {
            varBound[i]=false;
            break;
          }
        }
      }
      for (int i=0; i<numVars; i++) {
        if (varBound[i]) {
          myDefBoundVars.add(vars.get(i));
        }
      }
      
      // The cached set is read-only and stays in place until resetVarLists sets myDefBoundVars
      // back to null.
      myDefBoundVars = Collections.unmodifiableSet(myDefBoundVars);
    }
      
    return myDefBoundVars;
  }
  
  public Set<String> getDefiniteBoundAndPushedVars() {
    // Same as normal def-bound vars
    return getDefiniteBoundVars();
  }

  public boolean isEmpty() {
    // A VALUES will never be empty
    return false;
  }

  public boolean containsEmptyBGP() {
    return false;
  }
  
  public void setProjections() throws RDFException {
   // no-op.
  }

  public Set<String> getAllLexVars() {
    return getRequiredLexVars();
  }

  
  public Set<String> getRequiredLexVars() {
    return myRequiredLexVars;
  }

  public Set<String> getCumulativeVars() {
    return varSetView;
  }

  public Set<String> getCumulativeAndPushedVars() {
    // Same as normal cumulative vars
    return getCumulativeVars();
  }

  public Set<String> getProjectVars() {
    return varSetView;
  }

  public Set<String> getPushCandidates() {
    // Push candidates are offered only when ctx.useExactForExpr is set; otherwise the immutable
    // empty set is returned.
    if (!ctx.useExactForExpr) {
      return Collections.emptySet();
    }
    return varSetView;
  }
  
  /**
   * Only myDefBoundVars among these fields is recomputed by this class, on its next
   * getDefiniteBoundVars call. The other getters here return varSetView or myRequiredLexVars
   * directly, and neither those nor sqlTrans are touched, because they come only from the
   * constructor.
   */
  public void resetVarLists() {
    // Reset variable lists
    myCumulativeVars        = null;
    myCumulativeAndPushedVars  = null;
    myAllLexVars            = null;
    myDefBoundVars          = null;
    myDefBoundAndPushedVars = null;
    myPushCandidates        = null;
    myCumulativeHintVars    = null;
    myProjectVars           = null;
    myCumulativeBindVars    = null;

    // Pass through on any children.
    for (int i=0; i<getNumChildren(); i++) {
      getChild(i).resetVarLists();
    }
    
  }

  public String toSQL() throws RDFException {

    return sqlTrans;
  }
  
  /**
   *  Internal helper method to create static SQL
   *  Sets member {@code sqlTrans} as a side effect
   *  
   *  @throws RDFException
   */
  private void translateSQL() throws RDFException {

    // Scan through VALUES and find any URIs or literals that do not map to a 
    // known VID. Mark the VID lexical variables as necessary.
    myRequiredLexVars = new HashSet<>();

    StringBuffer sb = new StringBuffer("");
    // One-element array used as an out-parameter, so that buildProjectForNode can report whether a
    // constant had no known ID.
    boolean[] inmem = new boolean[1];
    inmem[0]=false;
    
    // Iterate over rows in VALUES map
    for (int i=0; i<valuesArray.length; i++) {
      if (i>0) {
        sb.append("UNION ALL\n");
      }

      Node[] rowNodes = valuesArray[i];
      // generate SQL select for all columns in row
      sb.append("SELECT\n");
      for (int c=0;c<rowNodes.length;c++) {
        if (c>0) {
          sb.append(",\n");
        }
        
        // Reset for each column so that a flag set by the previous column does not mark this
        // variable.
        inmem[0]=false;
        sb.append(buildProjectForNode(vars.get(c), rowNodes[c], inmem));
        // Example: a URI missing from ctx.URImap projects TO_NUMBER(NULL) as its ID and sets the
        // flag, so its variable is added to the required lexical variables.
        if (inmem[0]) {
          myRequiredLexVars.add(vars.get(c));
        }
      }
      // Build select from dual
      sb.append("\nFROM SYS.DUAL\n");
    }
    // With no rows, a row of NULLs that WHERE 1=0 drops keeps the columns.
    if (valuesArray.length == 0) {
      sb.append("SELECT\n");
      for (int c=0;c<vars.size();c++)
        sb.append(c>0 ? ",\n" : "").append(buildProjectForNull(vars.get(c)));
      sb.append("\nFROM SYS.DUAL WHERE 1=0\n");
    }
    
    // From here on the set is read-only; getAllLexVars and getRequiredLexVars both return this
    // same object.
    myRequiredLexVars = Collections.unmodifiableSet(myRequiredLexVars);
    sqlTrans = sb.toString();
  }
  
  /**
   * Returns nine comma-separated "expression alias" pairs for one cell. Constants and UNDEF
   * produce the same aliases in the same order, so the UNION ALL branches line up. Any other node
   * kind throws.
   */
  private String buildProjectForNode(String varName, Node node, boolean[] inmem) throws RDFException {
    switch (((SimpleNode)node).id) {
      case 73 :
        // constant term
        return buildProjectForConst(varName, (ASTTripleAtom)node, inmem);
      case 91  :
        // UNDEF projects NULLs for all columns
        inmem[0]=false;
        return buildProjectForNull(varName);
      default :
        throw new RDFException("Illegal value in VALUES clause");
    }
  }

  private String buildProjectForConst(String varName, ASTTripleAtom tripleAtom, boolean[] inmem) throws RDFException {
    // term is the full written form from buildTermForConst and rdfvterm is the bare name; both are
    // escaped for use inside single-quoted SQL literals.
    String term       = QueryUtils.escapeSingleQuotes(buildTermForConst(tripleAtom));
    String rdfvterm   = QueryUtils.escapeSingleQuotes(tripleAtom.name);
    String preStr     = "";
    String suffStr    = "";
    String langStr    = "";
    String typeStr    = "";
    String typevStr   = "";
    if (tripleAtom.type==1) {
      typevStr="'URI'";
      // The mapped ID string is inserted into the SQL as-is, as the expression for the $RDFVID
      // column.
      String vid = ctx.URImap.get(tripleAtom.name);
      inmem[0]=false;
      if (vid==null) {
        vid="TO_NUMBER(NULL)";
        inmem[0]=true;
      }
      // For URIs, prefix and suffix come from SDO_RDF.VNPFX and VNSFX applied to the full term.
      // Literal type and language are NULL here.
      return new StringBuilder()
          .append(vid).append(" ").append(varName).append("$RDFVID")
          .append(", '").append(rdfvterm).append("' ").append(varName)
          .append(", ").append(typevStr).append(" ").append(varName).append("$RDFVTYP")
          .append(", ").append("SDO_RDF.VNPFX('"+term+"')").append(" ").append(varName).append("$_PREFIX")
          .append(", ").append("SDO_RDF.VNSFX('"+term+"')").append(" ").append(varName).append("$_SUFFIX")
          .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFLTYP")
          .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFLANG")
          .append(", ").append("TO_CLOB(NULL)").append(" ").append(varName).append("$RDFCLOB")
          .append(", '").append(term).append("' ").append(varName).append("$RDFTERM")
          .toString();

    }
    else {
      typevStr="'LIT'";
      String vid = ctx.litMap.get(tripleAtom);
      inmem[0]=false;
      if (vid==null) {
        vid="TO_NUMBER(NULL)";
        inmem[0]=true;
      }
      // For literals, the whole escaped name becomes the prefix and the suffix is NULL. Unlike
      // URIs, no SQL function is called to split it.
      preStr="'" + QueryUtils.escapeSingleQuotes(tripleAtom.name) + "'";
      suffStr="TO_CHAR(NULL)";
      if (tripleAtom.litType!=null) {
        typeStr="'" + QueryUtils.escapeSingleQuotes(tripleAtom.litType) + "'";
      }
      else {
        typeStr="TO_CHAR(NULL)";
      }
      if (tripleAtom.litLang!=null) {
        langStr="'" + QueryUtils.escapeSingleQuotes(tripleAtom.litLang) + "'";
      }
      else {
        langStr="TO_CHAR(NULL)";
      }
      
      
      return new StringBuilder()
          .append(vid).append(" ").append(varName).append("$RDFVID")
          .append(", '").append(rdfvterm).append("' ").append(varName)
          .append(", ").append(typevStr).append(" ").append(varName).append("$RDFVTYP")
          .append(", ").append(preStr).append(" ").append(varName).append("$_PREFIX")
          .append(", ").append(suffStr).append(" ").append(varName).append("$_SUFFIX")
          .append(", ").append(typeStr).append(" ").append(varName).append("$RDFLTYP")
          .append(", ").append(langStr).append(" ").append(varName).append("$RDFLANG")
          .append(", ").append("TO_CLOB(NULL)").append(" ").append(varName).append("$RDFCLOB")
          .append(", '").append(term).append("' ").append(varName).append("$RDFTERM")
          .toString();
    }
    
  }

  /**
   * Projects an all-NULL cell for UNDEF and for the empty-VALUES query. Each NULL is typed through
   * TO_NUMBER, TO_CHAR or TO_CLOB so that its column types match the constant projections.
   */
  private String buildProjectForNull(String varName) {
    return new StringBuilder()
        .append("TO_NUMBER(NULL)").append(" ").append(varName).append("$RDFVID")
        .append(", ").append("TO_CHAR(NULL)").append(" ").append(varName)
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFVTYP")
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$_PREFIX")
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$_SUFFIX")
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFLTYP")
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFLANG")
        .append(", ").append("TO_CLOB(NULL)").append(" ").append(varName).append("$RDFCLOB")
        .append(", ").append(("TO_CHAR(NULL)")).append(" ").append(varName).append("$RDFTERM")
       .toString();

  }
  
  private String buildTermForConst(ASTTripleAtom tripleAtom) throws RDFException {
    StringBuffer sb = new StringBuffer();
    
    switch(tripleAtom.type) {
      case 1 :
        // URI
        sb.append("<");
        sb.append(tripleAtom.name);
        sb.append(">");
        break;
      case 2 :
      case 5 :
        // typed literals
        sb.append("\"");
        sb.append(tripleAtom.name);
        sb.append("\"^^<");
        sb.append(tripleAtom.litType);
        sb.append(">");
        break;
      case 3 :
        // plain literal
        sb.append("\"");
        sb.append(tripleAtom.name);
        sb.append("\"");
        break;
      case 4 :
        // language-tagged literal
        sb.append("\"");
        sb.append(tripleAtom.name);
        sb.append("\"@");
        sb.append(tripleAtom.litLang);
        break;
      default :
        throw new RDFException("Illegal value in VALUES clause");
    }
    return sb.toString();
  }

}
