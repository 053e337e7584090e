/*
 * Gathers the solution modifiers of one query level (GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET)
 * from the parse tree and carries their conditions through the later query-building passes.
 * populateSolnMod walks the tree once and fills the order list, the group-by list, the HAVING tree
 * and the limit and offset values. The HAVING tree is turned into a Filter only by
 * initExpressions, so scoping, prepareExpressions, setLexVars and processUnDefVarsForGroupBy reach
 * havingCond only after that call. The other passes fan the same call out to each order condition,
 * each group-by entry and, once built, the HAVING filter.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.Filter;
import oracle.spatial.rdf.server.FilterFuncHandler;
import oracle.spatial.rdf.server.OrderCond;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

public class SparqlSolnModDesc {
	
	/**
	 * Only changed through setSolnModExists; parsing does not set it.
	 */
	private boolean solnModExists=false;
	/**
	 * A value of -1 marks no OFFSET or LIMIT. hasOffset and hasLimit test for >= 0, so an explicit
	 * value of 0 counts as present.
	 */
	private int	solnOffset = -1;
	private int	solnLimit = -1;
	/**
	 * Kept for clone and for processUnDefVarsForGroupBy, which reads its funcTypeMap.
	 */
	private oracle.spatial.rdf.server.SQLGenContext ctx;
	private List <OrderCond> orderCondList = new ArrayList <OrderCond> ();
	private List <SelectExpression> groupByList = new ArrayList <SelectExpression> ();
	private Filter havingCond = null;
	/**
	 * Set by parsing as soon as a HAVING clause is seen, while havingCond is built later from
	 * havingTree in initExpressions.
	 */
	private boolean havingModExist = false;
	private Node havingTree = null;
	

	
	public SparqlSolnModDesc () {
		super ();
	}
	
	/**
	 * Reaches only the order conditions in the list at the time of the call. Conditions added
	 * afterwards get no context from here, and group-by entries and the HAVING filter are not
	 * given it by this method.
	 */
	public void setSQLGenCtx (SQLGenContext theCtx) {
		this.ctx = theCtx;
		// propagate ctx to the children
		Iterator <OrderCond> orderByConds = orderCondList.iterator();
		while (orderByConds.hasNext()) {
			OrderCond orderCond = orderByConds.next();
			orderCond.setSQLGenCtx(theCtx);
		}
	}
	
	
	public void setInScopeVars (Set <String> inScopeVars) {
		Iterator <OrderCond> orderConds = this.orderCondList.iterator();
		while (orderConds.hasNext()) {
			OrderCond theCond = orderConds.next();
			theCond.setInScopeVars(inScopeVars);
		}

		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression exprOrVar = groupByConds.next();
			exprOrVar.setInScopeVars(inScopeVars);
		}

		// the HAVING condition only sees the plain group-by variables
		if (this.havingCond != null) {
			// The same set is passed as both arguments of the filter, and it is rebuilt from the
			// group-by list on each call.
			Set <String> havingInScopeVars = getGroupByVars();
			this.havingCond.setInScopeVars(havingInScopeVars, havingInScopeVars);
		}
	}

	/**
	 * Mirrors setInScopeVars, except that the HAVING filter gets the full set given here rather
	 * than the group-by variables.
	 */
	public void setDefBoundVars (Set <String> inScopeVars) {
		Iterator <OrderCond> orderConds = this.orderCondList.iterator();
		while (orderConds.hasNext()) {
			OrderCond theCond = orderConds.next();
			theCond.setDefBoundVars(inScopeVars);
		}

		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression exprOrVar = groupByConds.next();
			exprOrVar.setDefBoundVars(inScopeVars);
		}

		if (this.havingCond != null) {
			this.havingCond.setDefBoundVars(inScopeVars);
		}
	}
	
	
	/**
	 * Must run before prepareExpressions and setLexVars, because this is where the HAVING Filter
	 * is created from havingTree with the given context, replacing any earlier filter.
	 */
	public void initExpressions (SQLGenContext repGenCtx) {
		
		Iterator <OrderCond> orderConds = this.orderCondList.iterator();
		while (orderConds.hasNext()) {
			OrderCond theCond = orderConds.next();
			theCond.initExpression(repGenCtx);
		}
		

		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression exprOrVar = groupByConds.next();
			exprOrVar.initExpression(repGenCtx);
		}

		if (this.havingTree != null) {
			this.havingCond = new Filter ((SimpleNode) this.havingTree, repGenCtx);
		}

	}

	public void prepareExpressions () {
		Iterator <OrderCond> orderConds = this.orderCondList.iterator();
		while (orderConds.hasNext()) {
			OrderCond theCond = orderConds.next();
			theCond.prepareExpression();
		}
		

		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression exprOrVar = groupByConds.next();
			exprOrVar.prepareExpression();
		}

		// havingCond is still null if initExpressions has not run, and init is then skipped.
		if (this.havingCond != null) {
			this.havingCond.init();
		}

	}
	
	/**
	 * Limit, offset, context, HAVING tree and HAVING filter are shared with the copy by reference.
	 * Order and group-by conditions are cloned one by one, and a condition whose clone fails is
	 * printed and left out of the copy. The context is set while the copy's order list is still
	 * empty, so it reaches none of the cloned conditions.
	 */
	protected Object clone () throws CloneNotSupportedException {
		SparqlSolnModDesc newSolnModDesc = new SparqlSolnModDesc ();
		
		newSolnModDesc.setSolnModExists(this.solnModExists);
		newSolnModDesc.setLimit(this.solnLimit);
		newSolnModDesc.setOffset(this.solnOffset);
		
		newSolnModDesc.setSQLGenCtx(this.ctx);
		
		newSolnModDesc.setHavingCond(this.havingCond,this.havingModExist);
		newSolnModDesc.setHavingTree(this.havingTree);
		
		Iterator <OrderCond> orderConds = this.orderCondList.iterator();
		while (orderConds.hasNext()) {
			try {
				newSolnModDesc.addOrderCond((OrderCond) orderConds.next().clone());
			} catch (CloneNotSupportedException e) {
				System.out.println("Error cloning query tree [SparqlSolnModDesc]");
				e.printStackTrace();
			}
		}

		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			try {
				newSolnModDesc.addGroupCond((SelectExpression) groupByConds.next().clone());
			}
			catch (CloneNotSupportedException e) {
				System.out.println("Error cloning query tree [SparqlSolnModDesc]");
				e.printStackTrace();
			}
		}

		return newSolnModDesc;
		
	}

	/**
	 * Breadth-first walk from the given node. A recognised clause node is handed to its populate
	 * method and its children are not queued; nodes with id 50 or 8 are skipped together with
	 * their subtrees; any other node has its children queued. Several clauses of one kind all add
	 * to the lists, while limit and offset keep the last value met.
	 */
	public void populateSolnMod (Node selClause) {
		// breadth-first search for the group, having, order and limit/offset clauses
		
		Queue <Node> nodeQueue = new LinkedList<Node> ();
		nodeQueue.offer(selClause);
		
		while (! nodeQueue.isEmpty()) {
			Node traversal = nodeQueue.remove();
			int traversalId = ((SimpleNode)traversal).id;
			if (traversalId == 18) {
				populateOrderConds ((ASTOrderClause) traversal);
			} else if (traversalId == 20) {
				populateLimitOffset((ASTLimitOffsetClauses) traversal);
			} else if (traversalId == 14) {
				populateGroupByList((ASTGroupClause) traversal);
			} else if (traversalId == 16) {
				populateHavingCond((ASTHavingClause) traversal);
			} else if (traversalId == 50 || 
					   traversalId == 8) {
				// these subtrees (8: select clause) are not searched
			} else {
				for (int i = 0; i<traversal.jjtGetNumChildren(); i++) {
					nodeQueue.offer(traversal.jjtGetChild(i));
				}
			}
		}
		
	}

	/**
	 * Passes both arguments to processUnDefVars of each order condition in list order; the first
	 * RDFException stops the loop.
	 */
	public void cleanupOrderConds (Set <String> inScopeVariables, Map <String, String>extVarMap)  throws RDFException {
		
		Iterator <OrderCond> orderByConds = this.orderCondList.iterator();
		while (orderByConds.hasNext()) {
			OrderCond orderCond = orderByConds.next();
			orderCond.processUnDefVars(inScopeVariables, extVarMap);
		}
		
	}
	
	
	/**
	 * Builds a fresh set on each call, so callers may change it without touching the conditions.
	 */
	public Set <String> getVars () {
		Set <String> orderByVars = new HashSet <String> ();
		
		Iterator <OrderCond> orderConds = orderCondList.iterator();
		while (orderConds.hasNext()) {
			OrderCond cond = orderConds.next();
			orderByVars.addAll(cond.getVars());
		}
		return orderByVars;
	}
	
	/**
	 * Used as the HAVING scope in setInScopeVars. Only entries whose getExpr() is null contribute,
	 * while getAllGroupByVars takes every entry.
	 */
	public Set <String> getGroupByVars () {
		Set <String> groupByVars = new HashSet <String> ();
		
		Iterator <SelectExpression> groupByExprs = groupByList.iterator();
		while (groupByExprs.hasNext()) {
			SelectExpression groupByExpr = groupByExprs.next();
			if (groupByExpr.getExpr() == null) {
				// only group conditions without an expression count here
				groupByVars.addAll(groupByExpr.getVars());
			}
		}

		return groupByVars;
	}

	public Set <String> getAllGroupByVars () {
		Set <String> groupByVars = new HashSet <String> ();
		
		Iterator <SelectExpression> groupByExprs = groupByList.iterator();
		while (groupByExprs.hasNext()) {
			SelectExpression groupByExpr = groupByExprs.next();
			groupByVars.addAll(groupByExpr.getVars());
		}

		return groupByVars;
	}

	
	public Set <String> getAllGroupByJoinVars () {
		Set <String> groupByVars = new HashSet <String> ();
		
		Iterator <SelectExpression> groupByExprs = groupByList.iterator();
		while (groupByExprs.hasNext()) {
			SelectExpression groupByExpr = groupByExprs.next();
			groupByVars.addAll(groupByExpr.getJoinVars());
		}

		return groupByVars;
	}

	
	
	
	/**
	 * Each value is the atom text parsed with Integer.parseInt. Text that is not a decimal int, or
	 * does not fit one (such as 3000000000), throws NumberFormatException. LIMIT 10 OFFSET 5 gives
	 * solnLimit 10 and solnOffset 5.
	 */
	private void populateLimitOffset (ASTLimitOffsetClauses limitOffSet) {
		for (int i=0; i<limitOffSet.jjtGetNumChildren(); i++) {
			SimpleNode limitOrOffset = (SimpleNode) limitOffSet.jjtGetChild(i);
			// 21: limit clause, 22: offset clause
			if (limitOrOffset.id == 21) {
				ASTTripleAtom valueAt = (ASTTripleAtom) limitOrOffset.jjtGetChild(0);
				this.solnLimit = Integer.parseInt(valueAt.name);
			} else if (limitOrOffset.id == 22) {
				ASTTripleAtom valueAt = (ASTTripleAtom) limitOrOffset.jjtGetChild(0);
				this.solnOffset = Integer.parseInt(valueAt.name);
			}
		}
		
	}

	
	/**
	 * Each order condition takes its direction from the node. Only an atom of type 0, a variable
	 * atom, becomes a variable condition; any other atom or node becomes an expression tree.
	 */
	private void populateOrderConds (ASTOrderClause orderClause) {
		for (int i=0; i<orderClause.jjtGetNumChildren(); i++) {
			ASTOrderCondition orderNode = (ASTOrderCondition) orderClause.jjtGetChild(i);
			OrderCond orderCond = new OrderCond ();
			orderCond.setDir(orderNode.dir);
			
			// check if orderNode is a variable or expression
			SimpleNode orderCondNode = (SimpleNode) orderNode.jjtGetChild(0);
			if (orderCondNode.id == 73) {
				if (((ASTTripleAtom) orderCondNode).type == 0) {
					orderCond.setVar((ASTTripleAtom) orderCondNode);
				} else {
					// a non-variable atom is treated as an expression
					orderCond.setExprTree(orderCondNode);
				}
			} else {
				orderCond.setExprTree(orderCondNode);
			}
			
			this.orderCondList.add(orderCond);
		}
	}
	

	private void populateGroupByList (ASTGroupClause groupClause) {
		for (int i=0; i<groupClause.jjtGetNumChildren(); i++) {
			ASTGroupCondition groupCond = (ASTGroupCondition) groupClause.jjtGetChild(i);
			SelectExpression se = new SelectExpression ();
			
			// Two children mean an expression with a result name: child 0 is the expression and
			// child 1 the variable atom, and both are stored on the same entry.
			if (groupCond.jjtGetNumChildren() > 1) {
				// condition/expr with named exprVar is supplied
				SimpleNode exprTree = (SimpleNode) groupCond.jjtGetChild(0);
				se.setVar((ASTTripleAtom) (SimpleNode) groupCond.jjtGetChild(1));
				se.setExprTree(exprTree);
				this.groupByList.add(se);
			} else {
				// check if groupCond is a variable or expression
				SimpleNode groupCondNode = (SimpleNode) groupCond.jjtGetChild(0);
				if (groupCondNode.id == 73) {
					if (((ASTTripleAtom) groupCondNode).type == 0) {
						se.setVar((ASTTripleAtom) groupCondNode);
					} else {
						// a non-variable atom is treated as an expression
						se.setExprTree(groupCondNode);
					}
				} else {
					se.setExprTree(groupCondNode);
				}
				this.groupByList.add(se);
			}
		}
	}

	/**
	 * Keeps only the last child as the HAVING tree, and marks HAVING as present even if the clause
	 * has no child, in which case havingTree keeps its earlier value.
	 */
	private void populateHavingCond (ASTHavingClause havingClause) {
		for (int i=0; i<havingClause.jjtGetNumChildren(); i++) {
			this.havingTree = (SimpleNode) havingClause.jjtGetChild(i);
		}
		this.havingModExist = true;
	}

	public String toString () {
		String dumpStr = "";
		
		dumpStr += "=======================================\n";
		dumpStr += "Solution Modifier\n";
		dumpStr += "=======================================\n";
		
		dumpStr += "solnModExists: " + this.solnModExists + "\n";
		dumpStr += "Group By: \n";
		
		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression var = groupByConds.next();
			dumpStr += var.toString("");
		}

		if (this.havingTree != null) {
			dumpStr += "having: " + ((SimpleNode) this.havingTree).dumpToStr("");
		}

		dumpStr += "solnOffset: " + this.solnOffset + "\n";
		dumpStr += "solnLimit: " + this.solnLimit + "\n";

		dumpStr += "Order By: \n";
		Iterator <OrderCond> orderByConds = this.orderCondList.iterator();
		while (orderByConds.hasNext()) {
			OrderCond orderCond = orderByConds.next();
			dumpStr += orderCond.toString();
		}
		
		dumpStr += "=======================================\n";
		
		return dumpStr;
	}

	
	public String toString (String indent) {
		String dumpStr = indent;
		
		dumpStr += "=======================================\n";
		dumpStr += indent + "Solution Modifier\n";
		dumpStr += indent + "=======================================\n";
		
		dumpStr += indent + "solnModExists: " + this.solnModExists + "\n";
		dumpStr += indent + "Group By: \n";
		
		Iterator <SelectExpression> groupByConds = this.groupByList.iterator();
		while (groupByConds.hasNext()) {
			SelectExpression var = groupByConds.next();
			dumpStr += var.toString(indent);
		}

		if (this.havingTree != null) {
			dumpStr += indent + "Having:\n"+ ((SimpleNode) this.havingTree).dumpToStr(indent);
		}

		dumpStr += indent + "solnOffset: " + this.solnOffset + "\n";
		dumpStr += indent + "solnLimit: " + this.solnLimit + "\n";

		dumpStr += indent + "Order By: \n";
		Iterator <OrderCond> orderByConds = this.orderCondList.iterator();
		while (orderByConds.hasNext()) {
			OrderCond orderCond = orderByConds.next();
			dumpStr += orderCond.toString(indent);
		}
		
		dumpStr += indent + "=======================================\n";
		
		return dumpStr;
	}
	

	
	/**
	 * Unlike the other dumps, this one leaves out group-by and HAVING and renders the order
	 * conditions through the given variable and function maps.
	 */
	public String toString (Map <String, String> oracleVarMap, Map <String, String> actualLexVarMap,Map <String,FilterFuncHandler> userDefFunctions ) {
		String dumpStr = "";

		
		
		dumpStr += "=======================================\n";
		dumpStr += "Solution Modifier\n";
		dumpStr += "=======================================\n";
		
		dumpStr += "solnModExists: " + this.solnModExists + "\n";

		dumpStr += "solnOffset: " + this.solnOffset + "\n";
		dumpStr += "solnLimit: " + this.solnLimit + "\n";
		
		dumpStr += "Order By: \n";
		Iterator <OrderCond> orderByConds = this.orderCondList.iterator();
		while (orderByConds.hasNext()) {
			OrderCond orderCond = orderByConds.next();
			dumpStr += orderCond.toString(oracleVarMap, actualLexVarMap, userDefFunctions);
		}
		
		dumpStr += "=======================================\n";
	
		return dumpStr;
	}
	
	
	
	public List <OrderCond> getOrderConds () {
		return this.orderCondList;
	}
	
	public List <SelectExpression> getGroupByConds () {
		return this.groupByList;
	}

	public Filter getHavingConds () {
		return this.havingCond;
	}
	
	public void setSolnModExists (boolean bVal) {
		this.solnModExists = bVal;
	}
	
	public boolean solnModExists () {
		return this.solnModExists;
	}
	
	public boolean hasLimit () {
		return this.solnLimit >= 0;
	}
	
	public boolean hasOffset () {
		return this.solnOffset >= 0;
	}
	
	public boolean hasGroupBy () {
		return (this.groupByList.size() > 0);
	}
	
	public boolean hasHaving () {
		return (this.havingModExist);
	}
	
	
	public int getLimit () {
		return this.solnLimit;
	}
	
	public int getOffset () {
		return this.solnOffset;
	}
	
	public void setLimit (int newVal) {
		this.solnLimit = newVal;
	}
	
	public void setOffset (int newVal) {
		this.solnOffset = newVal;
	}

	
	public void addOrderCond (OrderCond orderCond) {
		this.orderCondList.add(orderCond);
	}
	

	public void addGroupCond (SelectExpression groupByExpr) {
		this.groupByList.add(groupByExpr);
	}
	
	/**
	 * Stores the given list itself, so later changes by the caller show here and the reverse; the
	 * same holds for setOrderConds.
	 */
	public void setGroupByConds (List <SelectExpression> groupByConds) {
		this.groupByList = groupByConds;
	}

	public void setOrderConds (List <OrderCond> orderConds) {
		this.orderCondList = orderConds;
	}

	/**
	 * A type error is rethrown as RDFException with the same message.
	 */
	public void validateFilters () throws RDFException {
		try {
			// Order conditions are checked first, then group-by entries; the first TypeException
			// ends both loops.
			for (OrderCond cond : orderCondList) {
				cond.validateFilter();
			}
			for (SelectExpression se : groupByList) {
				se.validateFilter();
			}
		} catch (TypeException te) {
			throw new RDFException(te.getMessage());
		}
	}

	/**
	 * Variables outside definedVars in the group-by expressions and the HAVING condition are
	 * replaced by null terms, as cleanupOrderConds does for the order conditions.
	 */
	public void processUnDefVarsForGroupBy (Set <String> definedVars) throws RDFException {
		for (SelectExpression se : groupByList) {
			se.processUnDefVars(definedVars);
		}
		if (havingCond != null) {
			// Reads ctx, so setSQLGenCtx must have been called whenever a HAVING filter exists.
			oracle.spatial.rdf.server.QueryUtils.processUnDefVars(havingCond, definedVars, ctx.funcTypeMap);
		}
	}

	/**
	 * Replaces both the filter and the presence flag, independent of havingTree.
	 */
	public void setHavingCond(Filter havingCond,boolean havingModExist2) {
		this.havingCond = havingCond;
		this.havingModExist = havingModExist2; 
	}
	
	public void setHavingTree(Node havingTree2) {
		this.havingTree = havingTree2;
	}
	
	
	public void setLexVars (Set <String> lexVars) {
		Iterator <OrderCond> orderConds = this.getOrderConds().iterator();
		while (orderConds.hasNext()) {
			orderConds.next().setLexVars(lexVars);
		}

		Iterator <SelectExpression> groupByConds = this.getGroupByConds().iterator();
		while (groupByConds.hasNext()) {
			SelectExpression groupByExpr = groupByConds.next();
			groupByExpr.setLexVars(lexVars);
		}

		// Keyed on the parse-time flag, so when a HAVING clause was parsed, initExpressions must
		// already have built havingCond.
		if (this.havingModExist) {
			this.havingCond.setLexVars(lexVars);
		}

	}

}
