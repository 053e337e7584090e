package oracle.spatial.rdf.server;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.ASTAggregate;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.Node;
import oracle.spatial.rdf.server.parser.SimpleNode;

/**
 * A FILTER expression tree with the variable sets gathered from it and the scope state used to
 * translate it. The sets read from the tree are built only by init() (or lazily by toString), so
 * callers set lexical and in-scope variables first and then call init().
 */
public class Filter implements Cloneable {
  // root of the filter expression tree
  private SimpleNode filterRoot;

  // variables used by the filter
  private Set<String> vars;
  
  // variables used by the filter that would prevent programmatically generated FILTER (ex: non-lexical)
  // from being added to a join.
  private Set<String> fJoinVars;
  
  // dependent variables
  private Set<String> depVars;
  
  // special cases
  private int specialCases;
  
  // lexical variables in this scope
  private Set<String> lexVars;
  
  // variables in this scope
  private Set<String> inScopeVars;

  // further in scope variables, passed on together with inScopeVars
  private Set<String> pfInScopeVars;
  
  // activeGraph for nested filters
  private ASTTripleAtom activeGraph;

  // number of times the filter has been pushed down
  private int pushCnt;

  // has this been pushed to a join
  private boolean pushedToJoin;

  // reference to SQL gen context
  private SQLGenContext ctx;
  
  // has this been wrapped for HAVING
  private boolean wrapForHaving;
  
  // group by vars
  private Set<String> groupByVars;
  
  // vars set by BIND
  private Set<ASTTripleAtom.BindVar> bindVars;
  
  // variables known to be bound
  private Set<String> defBoundVars;

  // SQL of current graph pattern
  private String currGpSQL;
  
  // Vars of current graph pattern
  private Set<String> gpVars;
  
  // GP proj vars
  private Set<String> gpProjVars;
  
  // lex vars of current graph pattern - gpLexVars
  private Set<String> gpLexVars;

  // gpNonPushVars of current graph pattern
  private Set<String> gpNonPushVars;  
  
  
  protected static boolean isCalendarType(int nodeType)
    {
      boolean isCal = false;

      switch(nodeType)
        {
          // These are the same return types that getCompFamily maps to families 1 to 6. Type 26
          // shares family 4 with 17.
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 26:
            isCal = true;
            break;
          default:
            isCal = false;
        }

      return isCal;
    }

  /**
   * Returns the comparison family for the given return type
   *
   * @param retType
   * @return 
   */
  protected static int getCompFamily (int retType)
    {
      int lFamily = -1;

      switch (retType)
        {
          case 1:
          case 2:
          case 13:
            lFamily = 8;
            break;
          case 3:
          case 12:
            lFamily = 0;
            break;
          case 4:
            lFamily = 12;
            break;
          case 5:
          case 6:
            lFamily = 9;
            break;
          case 8:
          case 11:
          case 20:
            lFamily = 7;
            break;
          case 9:
            lFamily = 10;
            break;
          case 10:
          case 22:
          case 24:
            lFamily = 11;
            break;
          case 14:
            lFamily = 1;
            break;
          case 15:
            lFamily = 2;
            break;
          case 16:
            lFamily = 3;
            break;
          case 17:
          case 26:
            lFamily = 4;
            break;
          case 18:
            lFamily = 5;
            break;
          case 19:
            lFamily = 6;
            break;
          case 27:
            lFamily = 14;
            break;
          case 28:
            lFamily = 15;
            break;
          // Types not listed, such as 7, 21, 23 and 25, fall into family 13. The start value -1 is
          // never returned.
          default:
            lFamily = 13;
        }
        return lFamily;
    }

  protected static int litFamily (String dt)
    {
      // Any datatype outside the XSD namespace, or an XSD local name not listed below, stays in
      // family 6. A null dt throws from startsWith.
      int family = 6;

      if (dt.startsWith("http://www.w3.org/2001/XMLSchema#"))
        {
          String xsdType = dt.substring(33);

          if (xsdType.equals("string")) family = 0;
          else if (xsdType.equals("normalizedString")) family = 0;
          else if (xsdType.equals("token")) family = 0;
          else if (xsdType.equals("language")) family = 0;
          else if (xsdType.equals("Name")) family = 0;
          else if (xsdType.equals("NCName")) family = 0;
          else if (xsdType.equals("NMTOKEN"))family = 0;

        else if (xsdType.equals("double")) family = 1;
        else if (xsdType.equals("float")) family = 1;
        else if (xsdType.equals("decimal"))family = 1;
        else if (xsdType.equals("integer"))family = 1;
        else if (xsdType.equals("nonPositiveInteger")) family = 1;
        else if (xsdType.equals("negativeInteger"))family = 1;
        else if (xsdType.equals("long")) family = 1;
        else if (xsdType.equals("int")) family = 1;
        else if (xsdType.equals("short"))family = 1;
        else if (xsdType.equals("byte")) family = 1;
        else if (xsdType.equals("nonNegativeInteger"))family = 1;
        else if (xsdType.equals("unsignedLong"))family = 1;
        else if (xsdType.equals("unsignedInt"))family = 1;
        else if (xsdType.equals("unsignedShort"))family = 1;
        else if (xsdType.equals("unsignedByte"))family = 1;
        else if (xsdType.equals("positiveInteger"))family = 1;

        else if (xsdType.equals("boolean"))family = 5;
        else if (xsdType.equals("date"))family = 3;
        else if (xsdType.equals("dateTime"))family = 2;
        else if (xsdType.equals("time"))family = 4;

        else family = 6;
        }

      return family;
    }

  protected static String normalizeBoolean(String c)
    {
      String outCol = "NULL";
      // The input is compared with its quotes, after upper-casing. So 'true', 'TRUE', 'True' and
      // '1' give the true literal. Everything else, including an unquoted TRUE, gives false, and
      // the "NULL" start value is never returned.
      if (c.toUpperCase().equals("'TRUE'") || 
          c.toUpperCase().equals("'1'"))
        outCol = "\'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
      else
        outCol = "\'\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>\'";
        
      return outCol;
    }

  /**
   * Checks BIF for aggregate(s). Can the current SQL generation context support
   * this construct? Or does it require special case.
   *
   * @param aggNode
   * @return
   */
  private static int isAggregateSpecialCase (ASTAggregate aggNode, Map<String, String> termMap, SQLGenContext ctx) throws RDFException
    {
      int rc = 0;
      // Returns 0 when no special case applies. The tests run in order, and all of them require
      // ctx.clobAggSupport to be false.
      String name = aggNode.name;   
      boolean isDistinct = false;
      int childType = 0;
      
      if (aggNode.distinct != "") isDistinct = true;
      
      // Only the first child's type is checked. With no children childType stays 0, which for MIN
      // or MAX meets the rc 2 test.
      if (aggNode.jjtGetNumChildren() > 0)
        childType = getNodeRetType ((SimpleNode) aggNode.jjtGetChild(0), termMap);
      
      // GROUP_CONCAT is flagged only when it is not DISTINCT.
      if (name.equals("GROUP_CONCAT") && !ctx.clobAggSupport
          && !isDistinct && childType == 8)
        rc = 1;
      else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 3 || childType == 0) )
        rc = 2;
       else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 8 ) )
        rc = 3;
       else if ( (name.equals("MIN") || name.equals("MAX")) && !ctx.clobAggSupport
              && (childType == 26) )
        rc = 4;            
      
      return rc;
    }

  /**
   * Creates a new Filter object given the root of the expression tree
   *
   * @param logicalExpr - Node that represents the filter expression
   */
  public Filter (SimpleNode logicalExpr)
    {
      // A fresh SQLGenContext is used, with no active graph.
      this (logicalExpr,new SQLGenContext(),null);
    }

  /**
   * Creates a new Filter object given the root of the expression tree and the
   * SQLGenContext
   *
   * @param logicalExpr - Node that represents the filter expression
   * @param ctx - Reference to the SQLGenContext
   */
  public Filter (SimpleNode logicalExpr, SQLGenContext ctx)
    {
      this (logicalExpr, ctx, null);
    }

  /**
   * Creates a new Filter object given the root of the expression tree and the
   * SQLGenContext
   *
   * @param logicalExpr - Node that represents the filter expression
   * @param ctx - Reference to the SQLGenContext
   * @param ag - activeGraph for nested FILTERs in EXISTS
   */
  public Filter (SimpleNode logicalExpr, SQLGenContext ctx, ASTTripleAtom ag)
    {
      super ();
      filterRoot = logicalExpr;
      this.ctx = ctx;
      lexVars = new HashSet<String> ();
      inScopeVars = new HashSet<String>();
      pfInScopeVars = new HashSet<String>();
      depVars = new HashSet<String>();
      specialCases = 0;
      pushCnt = 0;
      pushedToJoin = false;
      wrapForHaving = false;
      activeGraph = ag;
      groupByVars = null;
      defBoundVars = new HashSet<String>();
      
      currGpSQL = null;
      gpVars = null;
      gpProjVars = null;
      gpLexVars = null;
      gpNonPushVars = null;
      
    }

  /**
   * Set the SQLGenContext object of the Filter
   *
   * @param ctx
   */
  public void setSQLGenCtx (SQLGenContext ctx)
    {
      this.ctx = ctx;
    }

  /**
   * Sets lexical variables that are in scope supporting the this filter
   *
   * @param lexVars
   */
  public void setLexVars (Set<String> lexVars)
    {
      // Adds to the current set and never replaces it. Use clearLexVars to start over.
      this.lexVars.addAll (lexVars);
    }

  /**
   * Returns the set of lexical variables that need to be on to support EXISTS
   * filter
   */
  public Set<String> getRequiredLexVars ()
    {
      Set<String> reqLexVars = new HashSet<String> ();
      // Unlike extractVars, EXISTS subtrees here are built with empty in-scope sets, not this
      // filter's own.
      Set<String> inScopeVars = Collections.<String>emptySet(); // in scope vars
      Set<String> pfInScopeVars = Collections.<String>emptySet();
      
      Node n;
      // look for EXISTS nodes
      Stack<Node> stk = new Stack<Node> ();
      stk.push (filterRoot);
      while (!stk.isEmpty ())
        {
          n = stk.pop ();
          // Children of an EXISTS node are not pushed, so an EXISTS nested inside it counts only
          // through root.getRequiredLexVars().
          if (isExistsNode ((SimpleNode) n))
            {
              try {
              SPARQLTreeNode root = GenerateQuery.buildSPARQLTree(n,ctx,activeGraph,inScopeVars,pfInScopeVars);
              reqLexVars.addAll(root.getRequiredLexVars());
              }
              catch (RDFException exp)
                {
                  // An EXISTS whose tree cannot be built adds nothing, and the partial set is
                  // still returned.
                  exp.printStackTrace();
                }
            }
          else
          for (int i = 0; i < n.jjtGetNumChildren (); i++)
            stk.push (n.jjtGetChild (i));
        }
      return reqLexVars;
    }

  /**
   * Does this Filter have EXISTS/NOT EXISTS construct in it
   *
   * @return true if yes, false otherwise
   */
  public boolean containsExists ()
    {
      boolean rc = false;
      Node n;
      // look for EXISTS nodes
      Stack<Node> stk = new Stack<Node> ();
      stk.push (filterRoot);
      while (!stk.isEmpty ())
        {
          n = stk.pop ();
          if (isExistsNode ((SimpleNode) n))
            {
              rc = true;
              break;
            }
          else
          for (int i = 0; i < n.jjtGetNumChildren (); i++)
            stk.push (n.jjtGetChild (i));
        }
      return rc;
    }

  /**
   * Removes lexical variables supporting this filter
   */
  public void clearLexVars ()
    {
      lexVars.clear ();
    }

  /**
   * Sets in scope variables supporting this Filter
   *
   * @param inScopeVars
   * @param pfInScopeVars
   */
  public void setInScopeVars(Set<String> inScopeVars, Set<String> pfInScopeVars)
    {
      // Both sets accumulate across calls.
      this.inScopeVars.addAll (inScopeVars);
      this.pfInScopeVars.addAll(pfInScopeVars);
    }
  
  public void setDefBoundVars(Set<String> bVars)
  {
    defBoundVars.addAll(bVars);
  }
  
  /**
   * The set references are stored as given, not copied.
   */
  public void setCurrSQL(String sql, Set<String> gpVs, Set<String> gpPv, Set<String> gpLv, Set<String> gpNpv)
  {
    currGpSQL = sql;
    gpVars = gpVs;
    gpProjVars = gpPv;
    gpLexVars = gpLv;
    gpNonPushVars = gpNpv;
  }


  /**
   * Extracts the variables used by this Filter.
   */
  public void init ()
    {
      extractVars ();
    }

  /**
   * Clones the filter
   *
   * @return Object that is a new Filter
   * @throws java.lang.CloneNotSupportedException
   */
  @Override
  public Object clone () throws CloneNotSupportedException
    {
      Filter newfilter;
      SimpleNode newRoot;
      newRoot = (SimpleNode) filterRoot.cloneSubTree ();
      // The clone shares ctx with this filter.
      newfilter = new Filter (newRoot,ctx);
      // Each dependent variable is copied into a new String before it is added to the clone.
      for (String dv : getDepVars()) 
        newfilter.addDepVar (new String(dv));
      newfilter.setLexVars (lexVars);
      newfilter.setInScopeVars (inScopeVars, pfInScopeVars);
      // init must run after setLexVars and setInScopeVars, because extractVars passes these sets
      // when it builds EXISTS subtrees. Running it earlier would build them against empty sets.
      newfilter.init ();
      newfilter.setSpecialCase (getSpecialCaseFlags ());
      newfilter.setPushCnt (getPushCnt ());
      newfilter.setPushedToJoin (getPushedToJoin());
      newfilter.setWrapForHaving (getWrapForHaving());
      newfilter.setDefBoundVars(defBoundVars);
      return newfilter;
    }
  
  private String wrapVColForAgg(String vName, String col, boolean lexOnly, boolean setToNull)
  {
    String rc = col;
    
    // Only variables listed in groupByVars are changed. While groupByVars is null (as after
    // construction), col is returned as is. For example, with "x" grouped and col "T1.VAL", the
    // result is "MIN (T1.VAL)", or "NULL" when setToNull is true. With lexOnly true, x must also
    // be in lexVars.
    if (groupByVars != null && groupByVars.contains(vName))
    {
      if (!(lexOnly) || lexVars.contains(vName))
      {
        if (setToNull)
          rc = "NULL";
        else
          rc = "MIN (" + col + ")";
      }
    }
    
    return rc;
  }
  
  private void updateAliasesForBindVars(Map<String, String> termCols,
      Map<String, String> idCols)
  {
    // Reads bindVars, which extractVars fills, so init must have run first. idCols may be null,
    // and then only termCols gets the BIND aliases.
    for (ASTTripleAtom.BindVar b : bindVars)
      termCols.put(b.bvName, b.getTermCol());
    if (idCols != null)
      for (ASTTripleAtom.BindVar b : bindVars)
        idCols.put(b.bvName, b.getIdCol());
  }

  /**
   * runs through the ASTTripleAtoms in the Filter and performs following
   * tasks.<br > 1. Builds the list of vars used by Filter<br> 2. Looks
   * for various special cases in the filter
   */
  private void extractVars ()
    {
      // The sets are replaced on every call, so calling init again rebuilds them rather than
      // adding to them.
      vars = new HashSet<String> ();
      fJoinVars = new HashSet<String>();
      Stack<Node> stk = new Stack<Node> ();
      
      bindVars = new HashSet<ASTTripleAtom.BindVar>();

      stk.push (filterRoot);
      while (!stk.empty ())
        {
          SimpleNode n = (SimpleNode) stk.pop ();
          // For an EXISTS node, the subtree's non-local filter variables and its getCommonVars
          // results with inScopeVars are merged in. Its children are never walked here.
          if (isExistsNode (n))
            {
              try {
              SPARQLTreeNode stree = GenerateQuery.buildSPARQLTree(n,ctx,activeGraph,inScopeVars,pfInScopeVars);
              try {
                GenerateQuery.prepareSTreeForTrans(stree,ctx,lexVars);
              }
              catch (TypeException te)
               {
                 // Rethrown as RDFException so the catch below handles both kinds of failure the
                 // same way.
                 throw new RDFException(te.getMessage());
               }
              for (Filter f : stree.getNonLocalFilters())
                { vars.addAll(f.getVars()); fJoinVars.addAll(f.getfJoinVars()); }
              vars.addAll(GenerateQuery.getCommonVars(stree.getCumulativeVars() , inScopeVars) );
              fJoinVars.addAll(GenerateQuery.getCommonVars(stree.getRequiredLexVars(),inScopeVars));
              }
              catch(RDFException re)
                {
                  // On failure, any variables already added from this EXISTS are kept, and the
                  // walk goes on with the next node.
                  re.printStackTrace();
                }
              // the children of an EXISTS node are not visited
              continue;
            }
          // node id 70: triple atom
          else if (n.id == 70)
              {
                ASTTripleAtom ta = (ASTTripleAtom) n;
                
                // BIND atoms (type 9) are collected for updateAliasesForBindVars and are not added
                // to vars.
                if (ta.type == 9)
                  bindVars.add(ta.getBindVar());                
                
                else if (ta.type == 0)
                  {
                    vars.add (ta.name);
                    boolean skipFJVar = false;
                    
                    
                    // look for special cases which allow FILTER to be added to JOIN.
                    Node pNode = ta.jjtGetParent ();
                      
                    if (isNonLex(ta))
                    {
                        // The atom-operator-atom shortcut is tried only when filterFlags bit 4 is
                        // clear and the parent (id 73) has at least three children.
                        if ((ctx.filterFlags & 4)==0 && pNode != null && ((SimpleNode)pNode).id == 73 && pNode.jjtGetNumChildren() > 2)
                        {
                           // Check for special case: atom, comparison operator, atom.
                    
                          Node n1 = pNode.jjtGetChild(0); Node n2 = pNode.jjtGetChild(1); Node n3 = pNode.jjtGetChild(2);
                            
                          if (((SimpleNode)n1).id == 70 && 
                              ((SimpleNode)n2).id == 74 &&
                              ((SimpleNode)n3).id == 70)
                            {
                              ASTTripleAtom ta1 = (ASTTripleAtom)n1; ASTComparisonOperator cop = (ASTComparisonOperator)n2; ASTTripleAtom ta2 = (ASTTripleAtom)n3;
                              // An operator containing "IN" is treated as a plain comparison:
                              // exactly "IN" becomes "=", and any other such operator becomes
                              // "!=".
                              String op = cop.name;

                              // if Op is IN feed it into regular op
                              if (op.contains("IN"))
                              {
                                // if IN replace = else !=
                                op = (op.equals("IN"))? "=":"!=";
                              }
                            
                              // When filterFlags bit 2 is set, both operands must be non-lexical
                              // and neither may be type 7. Otherwise, the operand that is not a
                              // variable must pass isSafeForVIDComp for op.
                              if ((ctx.filterFlags & 2) > 0)
                              {                          
                                // check if either op is name atom
                                // and that this is equality test
                                if ( (isVarAtom(ta1.type) || isVarAtom(ta2.type)) && 
                                      ta1.type != 7 && ta2.type != 7 &&
                                      isNonLex(ta1) && isNonLex(ta2) &&
                                      (op.equals("=") || op.equals("!=")) 
                                  )
                                {                              
                                  skipFJVar = true;
                                }
                              }
                              else
                              {
                                // check if either op is name atom
                                // and that this is equality test
                                // and the other op is safe for VID comparison
                                if ( 
                                      ((isVarAtom(ta1.type) && isSafeForVIDComp(ta2,op)) || 
                                        (isVarAtom(ta2.type) && isSafeForVIDComp(ta1,op))) &&
                                      (op.equals("=") || op.equals("!=")) 
                                  )
                                  skipFJVar = true;
                              }
                              // With more than three children, as with an IN list, the skip holds
                              // only if every child from index 3 on is also an atom that passes
                              // the same test paired with ta1. One failing child cancels the skip.
                              if (skipFJVar)
                               {
                                 // going to be skipping the fJVar add.. check if other items in comparison node
                                 // pass the same test. If not then no skipping.
                                 for (int i = 3; i < pNode.jjtGetNumChildren(); i++)
                                  {
                                    Node na = pNode.jjtGetChild(i);
                                    if (((SimpleNode)na).id != 70)
                                      {
                                        skipFJVar = false;
                                      }
                                    else {
                                    ASTTripleAtom ta_i = (ASTTripleAtom)na;                                    
                                    if ( (ctx.filterFlags & 2) > 0)
                                    {
                                      // check if either op is name atom
                                      // and that this is equality test
                                      if ( (isVarAtom(ta1.type) || isVarAtom(ta_i.type)) && 
                                            ta1.type != 7 && ta_i.type != 7 &&
                                            isNonLex(ta1) && isNonLex(ta_i) &&
                                            (op.equals("=") || op.equals("!=")) 
                                        );
                                       else {
                                         skipFJVar = false;
                                      }
                                    }
                                    else
                                    {
                                      // check if either op is name atom
                                      // and that this is equality test
                                      // and the other op is safe for VID comparison
                                      if ( 
                                            ((isVarAtom(ta1.type) && isSafeForVIDComp(ta_i,op)) || 
                                              (isVarAtom(ta_i.type) && isSafeForVIDComp(ta1,op))) &&
                                            (op.equals("=") || op.equals("!=")) 
                                        );
                                       else {
                                         skipFJVar = false;
                                       }
                                    }
                                  }
                                }
                               }                         
                         }
                        }
                      
                     // node id 82: aggregate
                     else if (pNode != null && ((SimpleNode)pNode).id == 82)
                      {
                        ASTAggregate agg = (ASTAggregate)pNode;
                        // COUNT qualifies only with exactly one child that is a variable atom.
                        if (agg.name.equals("COUNT") && (ctx.filterFlags & 4) == 0
                              && agg.jjtGetNumChildren() == 1 )
                          {
                            Node na = agg.jjtGetChild(0);
                            if (((SimpleNode)na).id == 70 && isVarAtom(((ASTTripleAtom)na).type))
                              skipFJVar = true;
                          }
                      }
                    // node id 81: built in call
                    else if (pNode != null && ((SimpleNode)pNode).id == 81)
                     {
                     ASTBuiltInCall bc = (ASTBuiltInCall)pNode;
                      // BOUND skips the join variable even with filterFlags bit 4 set, as long as
                      // ctx.usingTopDownTrans is true.
                      if ( bc.name.equals("BOUND") && ( (ctx.filterFlags & 4) == 0 || ctx.usingTopDownTrans ) )
                        skipFJVar = true;
                      else if (bc.name.equals("SAMETERM") &&  (ctx.filterFlags & 4) == 0
                                && bc.jjtGetNumChildren() == 2)
                        {
                          Node n1 = bc.jjtGetChild(0); Node n2 = bc.jjtGetChild(1);
                          // SAMETERM skips only when both arguments are non-lexical atoms, one is
                          // a variable, and the other is a variable or of type 1 or 3.
                          if (isNonLex((SimpleNode)n1) && isNonLex((SimpleNode)n2))
                           {
                             // both args non-lexical
                             if (((SimpleNode)n1).id == 70 && ((SimpleNode)n2).id == 70)
                              {
                                if (isVarAtom(((ASTTripleAtom)n1).type) && 
                                      (((ASTTripleAtom)n2).type == 1 || ((ASTTripleAtom)n2).type == 3 || isVarAtom(((ASTTripleAtom)n2).type)) )
                                  skipFJVar = true;
                                else if (isVarAtom(((ASTTripleAtom)n2).type) && 
                                          (((ASTTripleAtom)n1).type == 1 || ((ASTTripleAtom)n1).type == 3 || isVarAtom(((ASTTripleAtom)n1).type)) ) 
                                  skipFJVar = true;
                              }
                           }                            
                        }
                    }
                  } // non-lex node
                    // skipFJVar can only become true inside the isNonLex branch. So a variable
                    // atom that fails isNonLex always lands in fJoinVars.
                    if (!skipFJVar)
                      fJoinVars.add(ta.name);
                  }
              }
              
          // Children are pushed in reverse so that they are popped left to right.
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
    }

  @Override
  /**
   * Convenience dump routine to enable debug of Filter
   * 
   * @return string with summary of Filter info
   */
  public String toString ()
    {
      // If init was never called, the variable sets are built here.
      if (vars == null) extractVars ();
      String outStr = "";
      outStr += "Filter: " + filterRoot.dumpToStr("") + "\n";
      // Flag bit 1 is set by setIsLocal and bit 2 by setUsesBound.
      outStr += "isLocal: " + ((specialCases & 1) > 0) + "\n";
      outStr += "usesBound: " + ((specialCases & 2) > 0) + "\n";
      
      outStr += "Vars:";
      for (String var : vars)
        outStr += " " + var;
      outStr += "\n";

      outStr += "Dependent Vars:";
      for (String dv : depVars)
        outStr += " " + dv;
      outStr += "\n";
      
      return outStr;

    }

  /**
   * Convenience dump routine to enable debug of Filter
   * @param prefix start of string used to prefix data
   * 
   * @return string with summary of Filter info
   */
  public String toString (String prefix)
    {
      String outStr = "";
      if (vars == null) extractVars ();
      outStr += prefix + "Filter: " + filterRoot.dumpToStr(prefix) + "\n";
      
      outStr += prefix + "Vars:";
      for (String var : vars)
        outStr += " " + var;
      outStr += "\n";
      outStr += prefix + "LexicalVars:";
      for (String var : lexVars)
        outStr += " " + var;
      outStr += "\n";
      outStr += prefix + "fJoinVars:";
      for (String var : fJoinVars)
        outStr += " " + var;
      outStr += "\n";
      
      return outStr;
    }

  /**
   * Marks the filter as local if all of its variables are in the given set.
   *
   * @param localVars
   */
  public void setIsLocal (Set<String> localVars)
    {
      boolean isLocal = true;
      Stack<SimpleNode> stk = new Stack<SimpleNode> ();
      stk.push (filterRoot);
      // Stops at the first variable atom missing from localVars. Atoms that are not variables
      // never affect the result.
      while (!stk.empty () && isLocal)
        {
          SimpleNode n = stk.pop ();
          if (n.id == 70)
            {
              ASTTripleAtom ta = (ASTTripleAtom) n;
              if (isVarAtom (ta.type) && !localVars.contains (ta.name))
                isLocal = false;
            }
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
      // A non-local result never clears a flag that was set earlier.
      if (isLocal)
        setSpecialCase (1);
    }

  /**
   * Marks the filter if it uses BOUND.
   */
  public void setUsesBound ()
    {
      Stack<SimpleNode> stk = new Stack<SimpleNode> ();
      boolean usesBound = false;
      stk.push (filterRoot);
      // Walks the whole tree, including EXISTS subtrees, and stops at the first BOUND.
      while (!stk.empty () && !usesBound)
        {
          SimpleNode n = stk.pop ();
          if (n.id == 81 && ((ASTBuiltInCall) n).name.equals ("BOUND"))
            usesBound = true;
          for (int i = n.jjtGetNumChildren () - 1; i >= 0; i--)
            stk.push ((SimpleNode) n.jjtGetChild (i));
        }
      if (usesBound)
        setSpecialCase (2);
    }

  public String toSQL (Map<String, String> termCols, Map<String, String> dataMap,
      Map<String, FilterFuncHandler> funcHandlers) throws RDFException
    {
      // Same as the full form, with no ID column map.
      return toSQL (termCols, null, dataMap, funcHandlers);
    }

  public String toSQL (Map<String, String> termCols, Map<String, String> idCols,
      Map<String, String> dataMap, Map<String, FilterFuncHandler> funcHandlers) throws RDFException
    {
      // The SQL from filterToSQL is always passed through getEBVSQL for the filter root.
      return getEBVSQL (filterRoot, filterToSQL (filterRoot, termCols, idCols, dataMap, funcHandlers), dataMap);
    }
  
}
