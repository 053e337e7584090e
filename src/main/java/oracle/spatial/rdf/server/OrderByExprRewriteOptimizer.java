package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTOrderClause;
import oracle.spatial.rdf.server.parser.sparql.ASTOrderCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * This optimizer traverses the query, on encountering an
 * ORDER BY clause with GROUP BY or Aggregation constructs,
 * it rewrites the expression of each OrderCond into a 
 * variable at the SELECT clause. This creates variable bindings 
 * for the expression.
 */
public class OrderByExprRewriteOptimizer implements SparqlQueryOptimizer {
  
  int totalVars = 0;    // counter for rewritten variable, across the entire query.

  /**
   * Walks the whole tree recursively and rewrites only select queries that have ORDER BY together
   * with GROUP BY or an aggregate.
   */
  public Node optimizeQuery(Node treeRoot) throws RDFException, ParseException {
    // if at a query node (select query), then process the query.
    if (((SimpleNode)treeRoot).id == 7) {
      ASTSelectQuery q = (ASTSelectQuery)treeRoot;
      // check solutionModifiers.
      if (q.solnMod.getOrderConds().size() > 0) {
        // If solution modifiers exist, check for GroupBy() and or  Aggregates().
        if (q.solnMod.hasGroupBy() || q.getselDesc().containsAggregate()) {
          // Group By case, OR Aggregates case, rewrite SELECT Clause.
          rewriteSelect(q);
        }
      }
    }
    // process subtree of children
    int ctr;
    // Children are visited after the rewrite, so nested select queries are processed with the
    // counter already advanced.
    int numberOfChildren = ((SimpleNode) treeRoot).jjtGetNumChildren();
    for (ctr = 0; ctr < numberOfChildren; ctr++) {
      optimizeQuery((SimpleNode)treeRoot.jjtGetChild(ctr));
    }
    return treeRoot;
  }
  
  /**
   * Builds a fresh OrderCond list for the query; a select clause is assumed to come before the
   * solution modifier among the query children.
   */
  private void rewriteSelect(ASTSelectQuery q) {
    // Prepare OrderCond collection, if ORDER BY expressions are rewritten.
    List<OrderCond> oconds = new ArrayList<OrderCond>();
    ASTOrderCondition aoc;
    ASTTripleAtom tAtom;
    OrderCond ocond;
    // obtain SELECT Clause and solution modifier
    ASTSelectClause selClause = null;
    ASTSolutionModifier solMod;
    for (int ii = 0; ii < q.jjtGetNumChildren(); ii++) {
      // 8: select clause
      if ((((SimpleNode) q.jjtGetChild(ii)).id) == 8) {
        selClause = (ASTSelectClause) (q.jjtGetChild(ii));
      } else {
        // 13: solution modifier
        if ((((SimpleNode) q.jjtGetChild(ii)).id) == 13) {
          // obtain Order By clause. 
          ASTOrderClause ordC = null;
          solMod = (ASTSolutionModifier) (q.jjtGetChild(ii));
          for (int jj = 0; jj < (solMod.jjtGetNumChildren()); jj++) {
            // 18: order clause
            if ((((SimpleNode) solMod.jjtGetChild(jj)).id) == 18) {
              ordC = (ASTOrderClause) (solMod.jjtGetChild(jj));
              for (int kk = 0; kk < (ordC.jjtGetNumChildren()); kk++) {
                // 19: order condition
                if ((((SimpleNode) ordC.jjtGetChild(kk)).id) == 19) {
                  aoc = (ASTOrderCondition) (ordC.jjtGetChild(kk));
                  // One OrderCond is added per order condition, in source order, whether or not it
                  // gets rewritten, so the list order matches the ORDER BY order.
                  ocond = new OrderCond();
                  ocond.setDir(aoc.dir);
                  oconds.add(ocond);
                  // 73: triple atom
                  if (((SimpleNode) (aoc.jjtGetChild(0))).id != 73) {
                    // Rewrite the expression into a new Variable.
                    ASTSelectExpression selExpr = null;
                    // 9: select expression
                    selExpr = new ASTSelectExpression(9);
                    selExpr.jjtSetInitCapacity(2);
                    Node expr = aoc.jjtGetChild(0);
                    selExpr.jjtAddChild(expr, 0);
                    expr.jjtSetParent(selExpr);
                    totalVars++;
                    // The counter is never reset, so names stay unique across every subquery of
                    // the query; the first rewrite yields "A$1", the second "A$2".
                    String newVarName = "A$" + totalVars;
                    tAtom = new ASTTripleAtom(73);
                    // type 0: variable
                    tAtom.type = 0;
                    tAtom.name = newVarName;
                    selExpr.jjtAddChild(tAtom, 1);
                    tAtom.jjtSetParent(selExpr);
                    // Appending at the current child count keeps the existing projections in their
                    // order and puts the new binding last.
                    selClause.jjtAddChild(selExpr, selClause.jjtGetNumChildren());
                    selExpr.jjtSetParent(selClause);
                    q.getselDesc().addSelection(tAtom, expr, null);
                    q.selDesc.setHasExpression();
                    // order by the new variable instead of the expression
                    ASTTripleAtom cloneTAtom = (ASTTripleAtom) tAtom
                        .cloneNode();
                    // Replacing child 0 moves ordering onto a copy of the new variable; the
                    // expression node itself is now owned by the select expression, so it must not
                    // stay under both parents.
                    aoc.jjtAddChild(cloneTAtom, 0);
                    cloneTAtom.jjtSetParent(aoc);
                    ocond.setVar(cloneTAtom);
                  } else {
                    tAtom = (ASTTripleAtom) (aoc.jjtGetChild(0));
                    // A non-variable atom, such as a constant, is kept as an expression tree
                    // instead of a variable to order by.
                    if (tAtom.type == 0) { // variables order by themselves, other atoms as expressions.
                      ocond.setVar(tAtom);
                    } else {
                      ocond.setExprTree(tAtom);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }    
    // The order conditions are replaced only when at least one expression was rewritten; since the
    // counter spans the whole query, an earlier rewrite elsewhere also triggers the replacement
    // here.
    if (totalVars > 0) {
      // Set modified Order Conditions.
      q.getsolnMod().setOrderConds(oconds);
    }
  }
}
