package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInlineData;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ASTUnionGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Parse tree helpers for query rewriting. Most methods reparent the nodes they receive rather than
 * copying them.
 */
public class OptimizerUtils {
	public final static String PP_SEQ_VAR_PREFIX = "PP$S$";
	public final static String PP_ALT_VAR_PREFIX = "PP$A$";

    /*--------------------------------------------------------------------
	|  Method: genWrapperSelect
	|      Generates a wrapper select around query.  List is an optional
	|      list of other nodes to add to the wrapper.
	|      Query must be an ASTSelectqUERY
	|      If query is of special type, still do this, type is propogated to new wrapper
	+-------------------------------------------------------------------*/
	public static ASTSelectQuery genWrapperSelect (ASTSelectQuery query,
												   List<Node> others) {
		// The result is: select clause, then GGP(GPNT(GGP(query)), others...). The projection
		// repeats the inner query's select list, upper-cased.
		ASTSelectQuery newQuery = new ASTSelectQuery (7);
		ASTSelectClause selClause = genSelectClause (query.getselDesc ().getSelectList (),
				null);
		newQuery.jjtAddChild (selClause, 0);
		selClause.jjtSetParent (newQuery);
		newQuery.getselDesc ().populateSelDesc (newQuery, false);
		ASTGroupGraphPattern ggp = new ASTGroupGraphPattern (48);
		newQuery.jjtAddChild (ggp, 1);
		ggp.jjtSetParent (newQuery);
		ASTGraphPatternNotTriples ggpnt = new ASTGraphPatternNotTriples (49);
		ggp.jjtAddChild (ggpnt, 0);
		ggpnt.jjtSetParent (ggp);
		ASTGroupGraphPattern ggpInner = new ASTGroupGraphPattern (48);
		ggpnt.jjtAddChild (ggpInner, 0);
		ggpInner.jjtSetParent (ggpnt);
		ggpInner.jjtAddChild (query, 0);
		query.jjtSetParent (ggpInner);
		// propogate special type and then turn type off of inner query
		newQuery.getselDesc ().setIsTopSelect (query.getselDesc ().getIsTopSelect ());
		query.getselDesc ().setIsTopSelect (false);
		if (others == null)
			return newQuery;
		// add other elements of the ggp
		int i = 1;
		// Extra nodes follow the wrapped query in the outer GGP, starting at slot 1.
		for (Node n : others) {
			ggp.jjtAddChild (n, i);
			n.jjtSetParent (ggp);
			i += 1;
		}
		return newQuery;
	}

	/*--------------------------------------------------------------------
	|  Method: genSelectQuery
	|      Generate a select query node out of a list of nodes and a select
	|      clause.
	+-------------------------------------------------------------------*/
	public static ASTSelectQuery genSelectQuery (List<Node> ggpmts,
												 List<Node> exprs) throws ParseException {
		// default is to wrap the graph pattern members in a new GGP
			return genSelectQuery (ggpmts, exprs, true, null);
	}
	public static ASTSelectQuery genSelectQuery (List<Node> ggpmts,
												 List<Node> exprs, boolean wrapInGGP, Set<String> localVarNames)
			throws ParseException {
		ASTSelectQuery selQuery =
			new ASTSelectQuery (7);
		selQuery.noGraphMask = true;
		// Gather all of the variables so we can perform the select
		Set<ASTTripleAtom> vars = new HashSet ();
		// With no local names, the projection is the union of the variables visible in each
		// member. Those atoms are taken from the members and then reparented to the new select
		// clause.
		if (localVarNames == null) {
			for (Node ggpmt : ggpmts) {
				vars.addAll (collectVisibleVars (ggpmt));
			}
		}
		else {
			for (String name : localVarNames) {
				ASTTripleAtom varNode = new ASTTripleAtom (73);
				varNode.type = 0;
				varNode.name = name;
				vars.add (varNode);
			}
		}
		// add the select for these vars and expressions
		ASTSelectClause selClause = genSelectClause (vars, exprs);
		selQuery.jjtAddChild (selClause, 0);
		selClause.jjtSetParent (selQuery);
		// exprs must be non-null here, even though genSelectClause accepts null.
		if (!exprs.isEmpty ())
			selQuery.getselDesc ().setHasExpression ();
		selQuery.getselDesc ().populateSelDesc (selQuery, false);

		// add the gpmts to the select either by creating a new GGP or
		// by adding the gpmts directly
        Node ggp = null;
        int offset;
        // When wrapped, the members sit at slots 0.. of a new GGP at select slot 1. Otherwise they
        // go straight into the select after the clause, so three members take slots 1, 2 and 3.
        if (wrapInGGP) { // surround in GGP
        	ggp=new ASTGroupGraphPattern(48);
        	ggp.jjtSetParent(selQuery);
        	selQuery.jjtAddChild(ggp, 1);
        	ggp.jjtSetInitCapacity(ggpmts.size());
        	offset = 0;
        }
        else {
        	// Put new graphpattern members inside select
        	ggp = selQuery;
        	offset = 1;
        }
   	    int i=offset;
   		Iterator ggpm = ggpmts.iterator();
   		while(ggpm.hasNext()) {
   			Node graphpattern=(Node)ggpm.next();
   			ggp.jjtAddChild(graphpattern, i);
   			graphpattern.jjtSetParent(ggp);
   			i++;
   		}
		return selQuery;
	}

	/*--------------------------------------------------------------------
	|  Method: genSelectClause
	|      Gives select variables and optional expressions, generates
	|      a select clause object appropriate for a select query.
	+-------------------------------------------------------------------*/
	public static ASTSelectClause genSelectClause (List<String> selvars, List<Node> exprs) {
		List<ASTTripleAtom> varNodes = new ArrayList (selvars.size ());
		for (String selVar : selvars) {
			ASTTripleAtom varNode = new ASTTripleAtom (73);
			// Names are upper-cased here. The Collection overload keeps the atoms' names as they
			// are.
			varNode.name = selVar.toUpperCase ();
			varNode.type = 0;
			varNodes.add (varNode);
		}
		return genSelectClause (varNodes, exprs);
	}
	public static ASTSelectClause genSelectClause (Collection<ASTTripleAtom> selvars,
												   List<Node> exprs) {
		ASTSelectClause selClause = new ASTSelectClause (8);
		int size = selvars.size ();
		if (exprs != null)
			size += exprs.size ();
		selClause.jjtSetInitCapacity (size);
		int i = 0;
		// Variables take slots 0 to n-1 and the expressions follow from slot n. The atoms are
		// reparented, not copied.
		for (ASTTripleAtom selVar : selvars) {
			selVar.jjtSetParent (selClause);
			selClause.jjtAddChild (selVar, i);
			i += 1;
		}
		if (exprs == null) {
			return selClause;
		}
		for (Node expr : exprs) {
			ASTSelectExpression selExpr =
				new ASTSelectExpression (9);
			// The expression and alias children of each input node move under the new select
			// expression. A BIND(e AS ?x) ends up as (e AS ?x).
			Node p = expr.jjtGetChild (0);
			p.jjtSetParent (selExpr);
			p = expr.jjtGetChild (1);
			p.jjtSetParent (selExpr);
			// BIND nodes carry their comment over to the select expression
			if (((SimpleNode)expr).id == 53) {
				selExpr.setComment (((ASTBind)expr).getComment ());
			}
			selExpr.jjtSetInitCapacity (2);
			selExpr.jjtAddChild (expr.jjtGetChild (0), 0);
			selExpr.jjtAddChild (expr.jjtGetChild (1), 1);
			selExpr.jjtSetParent (selClause);
			selClause.jjtAddChild (selExpr, i);
			i += 1;
		}
		return selClause;
	}

	/*--------------------------------------------------------------------
	|  Method: collectVisibleVars
	|      For a node that represents some part of a graph pattern,
	|      return all of the variables that could be visible (in scope).
	+-------------------------------------------------------------------*/
	public static Set<ASTTripleAtom> collectVisibleVars (Node node) {
		Set<ASTTripleAtom> vars = new HashSet ();
		Stack<Node> stack = new Stack ();
		stack.push (node);
		while (!stack.isEmpty ()) {
			Node n = stack.pop ();
			int id = ((SimpleNode)n).id;
			if (id == 73) {
				if (((ASTTripleAtom)n).type == 0) {
					vars.add ((ASTTripleAtom)n);
				}
			}
			else if (id == 7) {
				// Get variables in select clause
				List<String> selVars = ((ASTSelectQuery)n).getselDesc ().getSelectList ();
				for (String varName : selVars) {
					ASTTripleAtom varNode = new ASTTripleAtom (73);
					varNode.name = varName.toUpperCase ();
					varNode.type = 0;
					vars.add (varNode);
				}
			}
			else if (id == 54 ||
					 id == 56 ||
					 id == 13) {
				// Don't traverse
			}
			else {
				// Children are pushed in reverse so that they are popped left to right.
				for (int i = n.jjtGetNumChildren() - 1; i >= 0; --i) {
					stack.push (n.jjtGetChild (i));
				}
			}
		}
		return vars;
	}
	public static Set<String> collectVisibleVarNames (Node node) {
		Set<ASTTripleAtom> vars = collectVisibleVars (node);
		Set<String> names = new HashSet ();
		for (ASTTripleAtom var : vars) {
			// Upper-casing merges names that differ only in case.
			names.add (var.name.toUpperCase ());
		}
		return names;
	}

	/*--------------------------------------------------------------------
	|  Method: hasBNVar
	|      Returns true if a tripleatom (variable node) that is also a BN
	|      is in this node.
	+-------------------------------------------------------------------*/
	public static boolean hasBNVar (Node node) {
		Stack<Node> stack = new Stack ();
		stack.push (node);
		while (! stack.isEmpty ()) {
			Node n = stack.pop ();
			if (((SimpleNode)n).id == 73) {
				ASTTripleAtom ta = (ASTTripleAtom)n;
				if (ta.type == 0
				&&  ta.name.startsWith ("B$")) {
					return true;
				}
			}
			else {
				for (int i = n.jjtGetNumChildren() - 1; i >= 0; --i) {
					stack.push (n.jjtGetChild (i));
				}
			}
		}
		return false;
	}

	/*--------------------------------------------------------------------
	|  Method: collectBNVars
	|      Returns a list of variables that are BN's in a node.
	|      Has side-effect of "double escaping" each BN (B$ becomes B$$).
	+-------------------------------------------------------------------*/
	public static List<String> collectBNVars (Node node) {
		List<String> bnames = new ArrayList ();
		Stack<Node> stack = new Stack ();
		stack.push (node);
		while (! stack.isEmpty ()) {
			Node n = stack.pop ();
			if (((SimpleNode)n).id == 73) {
				ASTTripleAtom ta = (ASTTripleAtom)n;
				if (ta.type == 0
				&&  ta.name.startsWith ("B$")
				&&  !ta.name.startsWith ("B$$")) {
					// "B$x" becomes "B$$x". In the replacement string, \$ stands for a literal
					// dollar sign.
					ta.name = ta.name.replaceFirst ("B\\$", "B\\$\\$");
					// Escaped names are listed once each, in first-seen order.
					if (! bnames.contains (ta.name))
						bnames.add (ta.name);
				}
			}
			else {
				for (int i = n.jjtGetNumChildren() - 1; i >= 0; --i) {
					stack.push (n.jjtGetChild (i));
				}
			}
		}
		return bnames;
	}

	/*--------------------------------------------------------------------
	|  Method: buildBNListFromBNVars
	|      Constructs a parsetree list of select expressions for BIND of
	|      each var name passed to a bnode(): BIND (bnode () AS var_name).
	+-------------------------------------------------------------------*/
	public static List<Node> buildBNListFromBNVars (List<String> bnames) {
		List<Node> bnodes = new ArrayList ();
		for (String bname : bnames) {
			ASTBuiltInCall bnSt = new ASTBuiltInCall (88);
			bnSt.name = "BNODE";
			ASTTripleAtom asterisk =
				new ASTTripleAtom (73);
			asterisk.type = 0;
			asterisk.name = bname;
			ASTSelectExpression ase =
				new ASTSelectExpression (9);
			ase.jjtAddChild (bnSt, 0);
			// Slot 0 holds the call and slot 1 the alias, matching the layout genSelectClause
			// builds.
			ase.jjtAddChild (asterisk, 1);
			bnodes.add (ase);
		}
		return bnodes;
	}

	/*--------------------------------------------------------------------
	|  Method: removeAliasedExpressions
	|      Takes a select clause that has some aliased expressions and
	|      removes the parts before "AS".  If parent has a hasExpression
	|      field (selectDesc, select clause), that is expected to be
	|      set elsewhere.
	+-------------------------------------------------------------------*/
	public static void  removeAliasedExpressions (Node selClause) {
		int nexprs = selClause.jjtGetNumChildren ();
		Node ase;
		for (int i=0; i < nexprs; ++i) {
			ase = selClause.jjtGetChild (i);
			// Only entries with more than one child, an expression and an alias, are changed.
			// Plain variables are left alone.
			if (ase.jjtGetNumChildren () > 1) {
				Node alias = ase.jjtGetChild (1);
				ase.jjtSetInitCapacity (1);
				ase.jjtAddChild (alias, 0);
			}
		}
	}

	/*--------------------------------------------------------------------
	|  Method: isGPNTBind
	|      Returns true if this GraphPatternNotTriplex of the form BIND.
	+-------------------------------------------------------------------*/
	public static boolean isGPNTBind (Node n) {
		boolean is_bind = false;
		int id = ((SimpleNode)n).id;
		// True only when the node has exactly one child.
		if (id == 49 && // Should not be needed
			n.jjtGetNumChildren() == 1 &&
			((SimpleNode)n.jjtGetChild(0)).id == 53) {
			is_bind = true;
		}
		return is_bind;
	}

	/*--------------------------------------------------------------------
	|  Method: isGPNTFilter
	|      Returns true if this GraphPatternNotTriplex of the form FILTER.
	+-------------------------------------------------------------------*/
	public static boolean isGPNTFilter (Node n) {
		boolean is_filter = false;
		int id = ((SimpleNode)n).id;
		if (id == 49 && // Should not be needed
			n.jjtGetNumChildren() == 1 &&
			((SimpleNode)n.jjtGetChild(0)).id == 56) {
			is_filter = true;
		}
		return is_filter;
	}
	/*********************************************************************
	- Is an exists node
	+-------------------------------------------------------------------*/
	public static boolean isExistsNode (SimpleNode n) {
		boolean is_exists = false;
		if (n.id == 88) {
			String name = ((ASTBuiltInCall)n).name;
			// The names are compared exactly and case-sensitively.
			if (name.equals ("EXISTS") || name.equals ("NOT EXISTS"))
				is_exists = true;
		}
		return is_exists;
	}

	/*--------------------------------------------------------------------
	|  Method: buildUnionGGP
	|      A UNION of selects is used to implement BINDINGS clause.
	|      Takes a BINDINGS node which is of form:
	|          BINDINGS ?f ?c
	|          { (fid city) (fid1 city1) }
	|      and translates it to:
	|          { { SELECT fid AS ?f city AS ?c}
	|             UNION
	|            { SELECT fid1 AS ?f city1 AS ?c}
	|          }
	+-------------------------------------------------------------------*/
	public static ASTGraphPatternNotTriples buildUnionGGP (Node bindings) throws ParseException {
		ASTGraphPatternNotTriples ggpnt =
			new ASTGraphPatternNotTriples (49);
		ASTGroupGraphPattern ggp = new ASTGroupGraphPattern (48);
		ggpnt.jjtAddChild (ggp, 0);
		ggp.jjtSetParent (ggpnt);
		ASTGraphPatternNotTriples union_ggpnt =
			new ASTGraphPatternNotTriples (49);
		ggp.jjtAddChild (union_ggpnt, 0);
		union_ggpnt.jjtSetParent (ggp);
		ASTUnionGraphPattern union =
			new ASTUnionGraphPattern (55);
		union_ggpnt.jjtAddChild (union, 0);
		union.jjtSetParent (union_ggpnt);
		// Retrieve the list of variables from BINDINGS
		List<Node> vars = new ArrayList ();
		boolean done = false;
		int vcount = 0;
		Node n;
		// The leading type-0 atoms are the variable list. vcount becomes the index of the first
		// child that is not one of them.
		for (int i = 0; i < bindings.jjtGetNumChildren() && ! done; ++i) {
			n = bindings.jjtGetChild (i);
			if (((SimpleNode)n).id == 73 &&
			   ((ASTTripleAtom)n).type == 0) {
				vars.add (n);
			}
			else {
				done = true;
				vcount = i;
			}
		}
		// With no rows, the data block stays, to be translated as one without rows.
		if (! done)
			return nestDataBlock (bindings);
		// The total child count must be a multiple of vcount. With 2 variables, 4 values give 6
		// children and pass, while 5 values give 7 and throw.
		if (bindings.jjtGetNumChildren() % vcount != 0)
			throw new ParseException ("Incorrect number of BINDINGS specified");
		// Create various select statements
		int branchNo = 0;
		List<Node> expr_vals = new ArrayList (vcount);
		for (int i = vcount; i < bindings.jjtGetNumChildren (); ++i) {
			// Generate a new select expression when boundaries hit te
			if (i % vcount == 0 && i != vcount) {
				ASTGroupGraphPattern ggp1 = buildSingleSelect (vars, expr_vals);
				union.jjtAddChild (ggp1, branchNo);
				ggp1.jjtSetParent (union);
				branchNo += 1;
				expr_vals.clear ();
			}
			expr_vals.add (bindings.jjtGetChild (i));
		}
		// The last row is flushed after the loop.
		if (!expr_vals.isEmpty ()) {
			ASTGroupGraphPattern ggp2 = buildSingleSelect (vars, expr_vals);
			union.jjtAddChild (ggp2, branchNo);
			ggp2.jjtSetParent (union);
			branchNo += 1;
		}
		return ggpnt;
	}

	public static ASTGraphPatternNotTriples nestDataBlock (Node inlineData) {
		ASTGraphPatternNotTriples ggpnt =
			new ASTGraphPatternNotTriples (49);
		ASTInlineData inlineDataGGP = new ASTInlineData (24);
		ggpnt.jjtAddChild (inlineDataGGP, 0);
		inlineDataGGP.jjtSetParent (ggpnt);
		inlineDataGGP.jjtAddChild (inlineData, 0);
		inlineData.jjtSetParent (inlineDataGGP);
		return ggpnt;
	}

	/*--------------------------------------------------------------------
	|  Method: buildSingleSelect
	|      Translates one row in a BINDINGS clause to a SELECT, where
	|      values for variables is matched (positionally) by values.
	+-------------------------------------------------------------------*/
	public static ASTGroupGraphPattern buildSingleSelect (List<Node> vars, List<Node> values) {
		// Values with id 91 produce no expression but are counted, so the clause can be sized to
		// the number that remain.
		int bnode_vars = 0;
		for (Node n : values)
			if (((SimpleNode)n).id == 91)
				bnode_vars += 1;
		// Generate a surrounding ggp and a select
		ASTGroupGraphPattern ggp = new ASTGroupGraphPattern (48);
		ASTSelectQuery select = new ASTSelectQuery (7);
		// a generated select, as in genSelectQuery: a variable graph around it is not masked
		select.noGraphMask = true;
		select.jjtSetInitCapacity (2);
		ASTSelectClause selClause = new ASTSelectClause (8);
		if (values.size () - bnode_vars > 0)
			selClause.jjtSetInitCapacity (values.size () - bnode_vars);
		selClause.jjtSetParent (select);
		select.jjtAddChild (selClause, 0);
		int insert_idx = 0;
		for (int i = 0; i < values.size (); ++i) {
			Node val = values.get (i);
			// Ignore BLANK NODES here.  BNODES should not match with other BNODES...
			if (((SimpleNode)val).id != 91) {
				ASTSelectExpression expr = new ASTSelectExpression (9);
				Node p = val.cloneNode ();
				p.jjtSetParent (expr);
				// Each value pairs with the variable at the same index, so values must not
				// outnumber vars. Both are cloned, which leaves the BINDINGS node unchanged.
				Node alias = vars.get (i).cloneNode ();
				alias.jjtSetParent (expr);
				expr.jjtSetInitCapacity (2);
				expr.jjtAddChild (p, 0);
				expr.jjtAddChild (alias, 1);
				expr.jjtSetParent (selClause);
				selClause.jjtAddChild (expr, insert_idx);
				insert_idx += 1;
			}
		}
		// If every value was skipped, an empty GGP is returned with no select inside it.
		if (insert_idx > 0) {
			// Aliases exist
			select.getselDesc ().setHasExpression ();
			select.getselDesc ().populateSelDesc (select, false);
			// The select gets an empty pattern body in slot 1.
			ASTGroupGraphPattern innerGGP = new ASTGroupGraphPattern (48);
			innerGGP.jjtSetParent (select);
			select.jjtAddChild (innerGGP, 1);
			ggp.jjtAddChild (select, 0);
			select.jjtSetParent (ggp);
		}
		return ggp;
	}

	/*--------------------------------------------------------------------
	|  Method: containsNodeType
	|      Does this node type contain node of this type?
	+-------------------------------------------------------------------*/
	public static boolean containsNodeType (Node n, int type) {
		// Breadth-first search that also tests n itself and stops at the first match.
		Queue<Node> queue = new LinkedList ();
		queue.offer (n);
		boolean found = false;
		while (!found && !queue.isEmpty ()) {
			SimpleNode qn = (SimpleNode)queue.remove ();
			if (qn.id == type) {
				found = true;
			}
			else {
				for (int i=0; i < qn.jjtGetNumChildren (); ++i)
					queue.offer (qn.jjtGetChild (i));
			}
		}
		return found;
	}

	/*--------------------------------------------------------------------
	|  Method: containsUserDefinedOrSpatialAggregate
	|      is there a user-defined or spatial aggregate here?
	+-------------------------------------------------------------------*/
	public static boolean containsUserDefinedOrSpatialAggregate (Node n) {
		Stack<Node> stack = new Stack ();
		stack.push (n);
		while (!stack.isEmpty ()) {
			SimpleNode sn = (SimpleNode)stack.pop ();
			if (sn.id == 90) {
				// Child 0 of an id-90 node is read as an atom holding the function IRI. Extension
				// IRIs match by prefix, the geo ones by exact name.
				String name = ((ASTTripleAtom)sn.jjtGetChild(0)).name;
				if (name.contains ("http://xmlns.oracle.com/rdf/aggExtensions/") ||
					name.equals ("http://xmlns.oracle.com/rdf/geo/aggrCentroid") ||
					name.equals ("http://xmlns.oracle.com/rdf/geo/aggrConcatLines") ||
					name.equals ("http://xmlns.oracle.com/rdf/geo/aggrConvexhull") ||
					name.equals ("http://xmlns.oracle.com/rdf/geo/aggrMBR") ||
					name.equals ("http://xmlns.oracle.com/rdf/geo/aggrUnion")) {
					return true;
				}
			}
			else {
				// Children of an id-90 node are never searched, whether it matched or not.
				for (int i=0; i < sn.jjtGetNumChildren(); ++i)
					stack.push (sn.jjtGetChild (i));
			}
		}
		return false;
	}

	/*--------------------------------------------------------------------
	|  Method: isRewritableEFilterTB
	|      Does this triple block contain a filter that uses EXISTS and
	|      can hence be rewritten?
	+-------------------------------------------------------------------*/
	public static boolean isRewritableEFilterTB (Node tb) {
		if (((SimpleNode)tb).id != 47) {
			return false;
		}
		ASTTriplesBlock tBlock = (ASTTriplesBlock)tb;
		// Child 1 must exist, have id 67 or 64, and have exactly two children, the second of which
		// has id 57.
		if (tBlock.jjtGetNumChildren() < 3) {
			return false;
		}
		SimpleNode gppmst = (SimpleNode)tBlock.jjtGetChild (1);
		if (gppmst.id != 67 &&
			gppmst.id != 64) {
			return false;
		}
		if (gppmst.jjtGetNumChildren () != 2) {
			return false;
		}
		SimpleNode n = (SimpleNode)gppmst.jjtGetChild (1);
		if (n.id != 57) {
			return false;
		}
		return true;
	}

	/*--------------------------------------------------------------------
	|  Method: hasAncestorType
	|      Does this node have a parent of this type?
	+-------------------------------------------------------------------*/
	public static boolean hasAncestorType (Node n, int type) {
		// The search starts at the parent, so n itself is not tested. It ends at the root.
		n = n.jjtGetParent ();
		while (n != null) {
			if (((SimpleNode)n).id == type)
				return true;
			n = n.jjtGetParent ();
		}
		return false;
	}
}
