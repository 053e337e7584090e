/*
 * Holds one item of a SELECT list: either a bare output variable, or a parsed expression tree
 * bound to an alias variable. initExpression wraps the tree in a Filter and stores the SQL
 * generation context. prepareExpression, validateFilter, processUnDefVars and the variable-set
 * helpers act on that Filter, so they do nothing until initExpression has run, and getBindVarExpr
 * depends on the stored context. processUnDefVars rewrites the Filter and copies its tree back, so
 * the later text output shows the rewritten form.
 */
package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/** Contains information about a SELECT expression.
 */
public class SelectExpression {
  /**
   * Output variable; when exprTree is null the item is just this variable.
   */
  private ASTTripleAtom var;
  /**
   * Parser tree of the expression, or null for a bare variable; isConstant and isBoundVarAlias
   * cast its root to SimpleNode.
   */
  private Node exprTree;
  /**
   * Filter built from exprTree by initExpression; null before that or when there is no expression.
   */
  private Filter expr;
  private SQLGenContext ctx;
  /**
   * Comment text whose hint contents isDefBound reads; clone copies it as is.
   */
  private String comment;

  public SelectExpression() {
    var = null;
    exprTree = null;
    expr = null;
    comment = null;
  }

  /**
   * Deep-copies the variable, tree and Filter through their own clone methods; ctx is not copied,
   * so the copy needs initExpression before any call that uses the context. If cloning the Filter
   * fails, the copy is returned without one.
   */
  public Object clone()
    throws CloneNotSupportedException {
    SelectExpression se = new SelectExpression();

    if( var != null )
      se.setVar((ASTTripleAtom)var.cloneNode());
    if( exprTree != null )
      se.setExprTree(exprTree.cloneSubTree());
    if( expr != null ) {
      try {
        Filter tempFilter = (Filter) (expr.clone());
        se.setExpr(tempFilter);
      } catch( CloneNotSupportedException e ) {
        e.printStackTrace();
      }
    }
    se.setComment(comment);
    
    return se;
  }
  
  /**
   * Each call builds a fresh Filter, replacing any earlier one; ctx is stored even when there is
   * no tree.
   */
  public void initExpression(SQLGenContext ctx) {
    if( exprTree != null )
      expr = new Filter((SimpleNode)exprTree, ctx);
    this.ctx = ctx;
  }
  
  public void prepareExpression() {
    if( expr != null )
      expr.init();
  }

  /**
   * True for an aggregate parser node anywhere in the tree, or a user-defined or spatial
   * aggregate.
   */
  public boolean containsAggregate() {
    boolean ret = false;
    // 89 is the parser node id for aggregates
    if( exprTree != null && 
        (OptimizerUtils.containsNodeType(exprTree, 89) ||
         OptimizerUtils.containsUserDefinedOrSpatialAggregate(exprTree)) )
      ret = true;
    return ret;
  }

  public boolean containsBooleanSpecialNode() {
    boolean ret = false;
    if( exprTree != null &&
        OptimizerUtils.containsNodeType(exprTree, -1) ) 
      ret = true;
    return ret;
  }
  
  public boolean isBindSpecialCase() {
    if( this.var.type == 9 )
      return true;
    else
      return false;
  }
  
  /**
   * Only a root that is itself a single URI or literal atom counts, so a function applied to a
   * constant returns false.
   */
  public boolean isConstant() {
    if( exprTree != null ) {
      SimpleNode tmpSimpNd = (SimpleNode)exprTree;
      // 73 is the parser node id for triple atoms
      if( tmpSimpNd.id == 73 ) {
        ASTTripleAtom tmpTA = (ASTTripleAtom)tmpSimpNd;
        // URI and literal term types
        switch( tmpTA.type ) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            return true;
        }
      }
    }
    
    return false;
  }

  /**
   * True only when the whole expression is a plain variable found in boundVars, as in (?a AS ?b)
   * with "a" in the set; the lookup uses the atom's name without upper-casing.
   */
  public boolean isBoundVarAlias(Set<String> boundVars) {
    boolean retBool = false;
    
    if( exprTree != null ) {
      SimpleNode tmpSimpNd = (SimpleNode)exprTree;
      if( tmpSimpNd.id == 73 ) {
        ASTTripleAtom tmpTA = (ASTTripleAtom)tmpSimpNd;
        // type 0 is a variable
        if( tmpTA.type == 0 ) 
          if( boundVars.contains(tmpTA.name) )
            retBool = true;
      } 
    }
    
    return retBool;
  }

  /**
   * The hint is checked first, and it is applied to the caller's HintGenerator, which is changed
   * by this call. Any one of the four tests is enough to treat the item as definitely bound.
   */
  public boolean isDefBound(HintGenerator hGen, Set<String> boundVars) {
    boolean defBound = false;

    if( comment != null ) {
      hGen.setUserHint(QueryUtils.extractHint0Contents(comment));
      hGen.generateHint();
    
      defBound = 
        hGen.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL);
    } 

    return (defBound ||
            isBindSpecialCase() || 
            isConstant() ||
            isBoundVarAlias(boundVars));
  }
  
  public void validateFilter() throws RDFException, TypeException {
    if( expr != null )
      expr.validateFilter(ctx.funcTypeMap);
  }
  
  /**
   * The rewritten Filter tree replaces exprTree so that printSPARQLText and toString show the
   * rewrite.
   */
  public void processUnDefVars(Set<String> varsToProcess)
    throws RDFException {
    if( expr != null ) {
      QueryUtils.processUnDefVars(expr, varsToProcess, ctx.funcTypeMap);
      exprTree = expr.getFilterTree();
    }
  }

  public String toString() {
    return toString("");
  }
  
  public String toString(String indentStr) {
    String ret = indentStr + "SelectExpression Comment:[" + comment + "]\n";
    if( var != null )
      ret += indentStr + "\tVar: " + var.name + "\n";
    if( exprTree != null )
      ret += indentStr + "\tExpr:\n" + ((SimpleNode)exprTree).dumpToStr(indentStr) + "\n";

    return ret;
  }
  
  /**
   * Gives "(<expr> AS ?v) " for an aliased expression and "?v " for a bare variable; the trailing
   * space separates items that are appended together.
   */
  public String printSPARQLText()
    throws ParseException {
    StringBuffer ret = new StringBuffer();

    if( exprTree != null ) {
      ret.append("(");
      ret.append(exprTree.printSPARQLText());
      ret.append(" AS ?");
      ret.append(var.name);
      ret.append(") ");
    } else {
      ret.append("?");
      ret.append(var.name);
      ret.append(" ");
    }

    return ret.toString();

  }

  public ASTTripleAtom getVar() { return var; }
  public String getVarStr() { 
    if( var != null )
      return var.name.toUpperCase();
    else
      return null;
  }
  public Node getExprTree() { return exprTree; }
  public Filter getExpr() { return expr; }
  /**
   * Builds a new, initialized Filter over the output variable alone, using the context stored by
   * initExpression.
   */
  public Filter getBindVarExpr() { 
    Filter tmpFilt = new Filter(var, ctx); 
    tmpFilt.init();
    return tmpFilt;
  }
  
  /**
   * With no Filter the set holds only the upper-cased output variable, so an expression item that
   * was never initialized reports just its alias.
   */
  public Set<String> getVars() {
    Set<String> vars = new HashSet<String>();

    if( expr != null )
      vars.addAll(expr.getVars());
    else
      vars.add(var.name.toUpperCase());

    return vars;
  }

  /**
   * Empty when there is no Filter.
   */
  public Set<String> getJoinVars() {
    Set<String> vars = new HashSet<String>();

    if( expr != null )
      vars.addAll(expr.getfJoinVars());

    return vars;
  }

  public void setLexVars(Set<String> lexVars) {
    if( expr != null )
      expr.setLexVars(lexVars);
  }

  public void setInScopeVars(Set<String> inScopeVars) {
    // The same set is passed for both of the Filter's parameters.
    if( expr != null )
      expr.setInScopeVars(inScopeVars, inScopeVars);
  }

  public void setDefBoundVars(Set<String> defBoundVars) {
    if( expr != null )
      expr.setDefBoundVars(defBoundVars);
  }
  
  public void setVar(ASTTripleAtom var) { this.var = var; }
  public void setExprTree(Node exprTree) { this.exprTree = exprTree; }
  public void setExpr(Filter expr) { this.expr = expr; }
  
  public boolean isAliased() {
    boolean ret = false;
    if( getExprTree() != null && getVar() != null )
      ret = true;
    
    return ret;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
  
  

}
