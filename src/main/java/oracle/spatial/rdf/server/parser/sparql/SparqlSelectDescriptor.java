/*
 * Holds the projection of one SPARQL SELECT or CONSTRUCT query level: the ordered list of result
 * variable names, one SelectExpression per projected variable, the DISTINCT/REDUCED modifier and
 * flags such as select-all and top-level. populateSelDesc reads the parse tree and fills both
 * lists through addSelection, which also feeds addVar, so the two stay in step. The caller then
 * drives the expressions through setLexVars, initExpressions, prepareExpressions and
 * validateFilters. The return*Signature methods turn the variable list into flat arrays of
 * alternating column type code and column name that end with a row-number pair, and
 * printSPARQLText renders the clause back as text.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

public class SparqlSelectDescriptor {
	
	/**
	 * Values for selectModifier; printSPARQLText maps DISTINCT and REDUCED to keywords and prints
	 * nothing for NONE.
	 */
	public static final int NONE = 0;
	public static final int DISTINCT = 1;
	public static final int REDUCED = 2;
	
	/**
	 * Turned on by addVar, addVarCollection, setSelectAll and setSelectModifier; no method here
	 * turns it back off.
	 */
	private boolean selectSpecified = false;
	/**
	 * Names in projection order; addVar skips a name already present, addVarCollection does not,
	 * and every signature method sizes its array from this list.
	 */
	private List<String> selectList = new ArrayList<String> ();
	private int selectModifier = NONE;
	private boolean selectAll = false;
	private boolean hasExpression = false;
	private boolean isTopSelect = false;
	/**
	 * Set by addSelection once an expression contains an aggregate and never cleared, so a clone
	 * gets it again from its copied expressions.
	 */
	private boolean hasAggregate = false;
	private boolean fromConstruct = false;
	private boolean describeAll;
	
	/**
	 * One entry per addSelection call, so a variable selected twice appears twice here but once in
	 * selectList.
	 */
	private List<SelectExpression> projections = new ArrayList<SelectExpression> ();
	/** Hint comment text of the select expressions, by variable name. */
	private Map<String, String> varComments = new HashMap<String, String> ();

	
	
	public SparqlSelectDescriptor() {
		super ();
	}
	
	/**
	 * Rebuilds the copy through the public adders. selectList goes first, so its order is kept
	 * when addSelection later calls addVar with names already present. The same variable atoms and
	 * expression trees are handed to the new SelectExpressions, hasAggregate is set again as a
	 * side effect of addSelection, and the copy is marked as specified because setSelectModifier
	 * is always called.
	 */
	protected Object clone () throws CloneNotSupportedException {
		SparqlSelectDescriptor newSelDesc = new SparqlSelectDescriptor ();
		
		for (String var : selectList) {
			newSelDesc.addVar(var);
		}
		
		for (SelectExpression se : projections) {
			newSelDesc.addSelection(se.getVar(), se.getExprTree(), varComments.get(se.getVarStr()));
		}
		
		if (this.containsExpression()) {
			newSelDesc.setHasExpression();
		}
		
		newSelDesc.setSelectModifier(selectModifier);
		newSelDesc.setSelectAll(this.selectAll);
		newSelDesc.setIsTopSelect(this.isTopSelect);
		newSelDesc.setFromConstruct(fromConstruct);
		newSelDesc.setDescribeAll(describeAll);
		
		return newSelDesc;
	}
	
	
	/**
	 * Only the first child with id 8, the select clause, is processed; if none exists the
	 * descriptor is left unchanged.
	 */
	public void populateSelDesc (Node selClause, boolean aggRezWriting) {
		SimpleNode selClauseNode = (SimpleNode) selClause;
		for (int i=0; i<selClauseNode.jjtGetNumChildren(); i++) {
			SimpleNode selCNode = (SimpleNode) selClauseNode.jjtGetChild(i);
			// select clause node
			if (selCNode.id == 8) {
				processSelections ((ASTSelectClause) selCNode, aggRezWriting);
				return;
			}
		}
	}

	/**
	 * With child nodes each one becomes a selection; with none, the variables already in
	 * selectList, put there earlier for example by addVarCollection, are turned into plain
	 * variable selections.
	 */
	private void processSelections (ASTSelectClause selClause, boolean aggRezWriting) {
		if (selClause.jjtGetNumChildren() > 0) {
			for (int i=0; i<selClause.jjtGetNumChildren(); i++) {
				SimpleNode selectNode = (SimpleNode) selClause.jjtGetChild(i);
				// 73: triple atom, 9: expression with a named result variable
				if (selectNode.id == 73) {
					addSelection((ASTTripleAtom) selectNode, null);
				} else if (selectNode.id == 9) {
					Node exprTree = null;
					// When aggRezWriting is set the expression is dropped, so the entry is added
					// as a plain variable selection under its result name and no aggregate is
					// detected.
					if (! aggRezWriting) {
						exprTree = selectNode.jjtGetChild(0);
					}
					addSelection((ASTTripleAtom)selectNode.jjtGetChild(1), exprTree,
							((ASTSelectExpression) selectNode).getComment());
				}
			}
		} else {
			// addSelection calls addVar with a name already in the list, so nothing is appended
			// while this iterator runs.
			Iterator<String>  vars = selectList.iterator();
			while (vars.hasNext()) {
				String theVar = vars.next();
				ASTTripleAtom freshAtom = new ASTTripleAtom (73);
				// variable atom
				freshAtom.type = 0;
				freshAtom.name = theVar;
				addSelection(freshAtom,null);
			}
		}
	}

	
	/**
	 * Appends a new SelectExpression and registers the name through addVar; a null exprTree means
	 * a plain variable projection.
	 */
	public void addSelection (ASTTripleAtom var, Node exprTree) {
		SelectExpression se = new SelectExpression ();
		se.setVar(var);
		if (exprTree != null) {
			se.setExprTree(exprTree);
			// Once the flag is true the aggregate check is skipped for later selections.
			if (! this.hasAggregate && se.containsAggregate()) {
				this.hasAggregate = true;
			}
		}
		
		projections.add(se);
		this.addVar(var.name);
	}
	
	/**
	 * As addSelection(var, exprTree); a non-empty comment is kept as the hint text of the variable.
	 */
	public void addSelection (ASTTripleAtom var, Node exprTree, String comment) {
		addSelection(var, exprTree);
		if (comment != null && comment.length() > 0) {
			// The selection just appended is the last element, so the comment lands on it.
			projections.get(projections.size() - 1).setComment(comment);
			varComments.put(var.name, comment);
		}
	}

	public Map<String, String> getVarComments () {
		return varComments;
	}

	public void addVar (String varName) {
		// ensure unique var add to selectList
		if (! selectList.contains(varName)) {
			selectList.add(varName);
		}
		selectSpecified = true;
	}
	
	public boolean containsVar (String varName) {
		return selectList.contains(varName);
	}
	
	/**
	 * Adds all names in the given order without the duplicate check that addVar makes.
	 */
	public void addVarCollection (Collection<String> varNames) {
		selectList.addAll(varNames);
		selectSpecified = true;
	}
	
	/**
	 * Two type/name pairs per variable plus the row-number pair. For variables x and y the array
	 * is NU x$RDFVID, lex x$RDFTERM, NU y$RDFVID, lex y$RDFTERM, NU SEM$ROWNUM, which is ten
	 * entries; lex is VC for a common query and CL otherwise. Under fromConstruct the construct
	 * layout is returned instead.
	 */
	public String[] returnSignature (boolean isCommonQuery) {
		
		if (this.isFromConstruct()) {
			return returnConstructSignature();
		}
		
		String [] projSig = new String[selectList.size()*2*2+2];
		
		int sigCnt = 0;
		
		String lexMode = "CL";
		if (isCommonQuery) {
			lexMode = "VC";
		}

		Iterator<String> vars = selectList.iterator();
		while (vars.hasNext()) {
			String theVar = vars.next();
			String rdfvIDString = theVar+"$RDFVID";
			String lexValString = theVar+"$RDFTERM";
			
			projSig[sigCnt++] = "NU";
			projSig[sigCnt++] = rdfvIDString;
			projSig[sigCnt++] = lexMode;
			projSig[sigCnt++] = lexValString;
		}
		projSig[sigCnt++] = "NU";
		projSig[sigCnt++] = "SEM$ROWNUM";
		
		return projSig;
		
	}

	public String[] returnVDollarSignature (boolean allCols, boolean isCommonQuery) {
		
		if (this.isFromConstruct()) {
			return returnConstructSignature();
		}
		
		// colFactor counts type/name pairs per variable: eight fixed columns, plus the $RDFTERM
		// pair when allCols is set. One variable with allCols gives 1*2*9+2 = 20 entries.
		int colFactor = 8;
		if (allCols) {
			colFactor = 9;
		}
		
		String [] projSig = new String[selectList.size()*2*colFactor+2];
		
		int sigCnt = 0;
		
		String lexMode = "CL";
		if (isCommonQuery) {
			lexMode = "VC";
		}

		Iterator<String> vars = selectList.iterator();
		while (vars.hasNext()) {
			String theVar = vars.next();

			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar;
			projSig[sigCnt++] = "NU";
			projSig[sigCnt++] = theVar + "$RDFVID";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$_PREFIX";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$_SUFFIX";
			projSig[sigCnt++] = "VC3";
			projSig[sigCnt++] = theVar + "$RDFVTYP";
			projSig[sigCnt++] = "CL";
			projSig[sigCnt++] = theVar + "$RDFCLOB";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$RDFLTYP";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$RDFLANG";
			if (allCols) {
				projSig[sigCnt++] = lexMode;
				projSig[sigCnt++] = theVar + "$RDFTERM";
			}
		}
		projSig[sigCnt++] = "NU";
		projSig[sigCnt++] = "SEM$ROWNUM";
		
		return projSig;
		
	}

	
	public String[] returnConstructSignature () {
		
		// Ten pairs per variable, the last two being $RDFTERM as VC and $RDFCLBT as CL; two
		// variables give 2*2*10+2 = 42 entries.
		int colFactor = 10;
		
		String [] projSig = new String[selectList.size()*2*colFactor+2];
		
		int sigCnt = 0;

		Iterator<String> vars = selectList.iterator();
		while (vars.hasNext()) {
			String theVar = vars.next();

			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar;
			projSig[sigCnt++] = "NU";
			projSig[sigCnt++] = theVar + "$RDFVID";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$_PREFIX";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$_SUFFIX";
			projSig[sigCnt++] = "VC3";
			projSig[sigCnt++] = theVar + "$RDFVTYP";
			projSig[sigCnt++] = "CL";
			projSig[sigCnt++] = theVar + "$RDFCLOB";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$RDFLTYP";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$RDFLANG";
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar + "$RDFTERM";

			projSig[sigCnt++] = "CL";
			projSig[sigCnt++] = theVar + "$RDFCLBT";
		}
		projSig[sigCnt++] = "NU";
		projSig[sigCnt++] = "SEM$ROWNUM";
		
		return projSig;
		
	}

	
	
	
	public void setIsTopSelect (boolean isTopSelect) {
		this.isTopSelect = isTopSelect;
	}
	
	public boolean getIsTopSelect () {
		return this.isTopSelect;
	}
	
	
	public List <String> getSelectList () {
		return selectList;
	}
	
	public boolean isSelectSpecified () {
		return selectSpecified;
	}
	
	public boolean getSelectAll () {
		return selectAll;
	}
	
	public void setSelectAll (boolean bVal) {
		selectAll = bVal;
		selectSpecified = true;
	}
	
	public boolean selectAllVars () {
		return selectAll;
	}

	public void setSelectModifier (int selModifier) {
		selectModifier = selModifier;
		selectSpecified = true;
	}
	
	public int getSelectModifier () {
		return selectModifier;
	}

	public List <SelectExpression> getSelectExpressions () {
		return projections;
	}

	public void setHasExpression () {
		hasExpression = true;
	}
	
	public boolean containsExpression () {
		return hasExpression; 
	}

	public boolean containsAggregate () {
		return hasAggregate; 
	}

	
	/**
	 * Union over the selections, so a variable used by several expressions appears once.
	 */
	public Set <String> getJoinVars () {
		Set <String> joinVars = new HashSet <String> ();
		for (SelectExpression se : projections) {
			joinVars.addAll(se.getJoinVars());
		}
		return joinVars;
	}
	
	
	public void setLexVars (Set <String> lexVars) {
		Iterator <SelectExpression> expressions =  projections.iterator();
		while (expressions.hasNext()) {
			expressions.next().setLexVars(lexVars);
		}
	}
	
	
	
	/**
	 * Each selection is initialised against the same context. These passes iterate projections, so
	 * a name added only through addVar or addVarCollection has no entry here.
	 */
	public void initExpressions (SQLGenContext ctx) {
		Iterator <SelectExpression> expressions =  projections.iterator();
		while (expressions.hasNext()) {
			expressions.next().initExpression(ctx);
		}
	}
	
	public void prepareExpressions () {
		for (SelectExpression se : projections) {
			se.prepareExpression();
		}
	}

	/**
	 * A type error is rethrown as RDFException with the same message.
	 */
	public void validateFilters () throws RDFException {
		try {
			for (SelectExpression se : projections) {
				se.validateFilter();
			}
		} catch (TypeException te) {
			throw new RDFException(te.getMessage());
		}
	}

	/**
	 * The columns of the property graph projection: one type/name pair per variable, its
	 * serialized term, then the PG$ROWNUM pair.
	 */
	public String[] returnPGSignature () {
		// For variables a and b the result is VC a, VC b, NU PG$ROWNUM, which is six entries.
		String [] projSig = new String[selectList.size()*2+2];
		int sigCnt = 0;
		for (String theVar : selectList) {
			projSig[sigCnt++] = "VC";
			projSig[sigCnt++] = theVar;
		}
		projSig[sigCnt++] = "NU";
		projSig[sigCnt++] = "PG$ROWNUM";
		return projSig;
	}

	public void setFromConstruct (boolean bVal) {
		this.fromConstruct = bVal;
	}

	public boolean isFromConstruct () {
		return this.fromConstruct;
	}

	
	public void setDescribeAll (boolean bVal) {
		this.describeAll = bVal;
	}

	public boolean isDescribeAll () {
		return this.describeAll;
	}


	
	public String toString (String indent) {
		String returnVal = indent + "======== SELECT LIST =========\n";
		returnVal += indent + "isTopSelect [" + this.isTopSelect + "]\n";
		returnVal += indent + "selectModifier [" + this.selectModifier + "]\n";
		returnVal += indent + "selectAll [" + this.selectAll + "]\n";
		returnVal += indent + "SELECT Vars [";
		Iterator<String> vars = selectList.iterator();
		while (vars.hasNext()) {
			String var = vars.next();
			returnVal += " " + var;
		}
		returnVal += "]\n";
		returnVal += indent + "Has SELECT Expression [" + this.containsExpression() + "]\n";
		returnVal += indent + "SELECT Expressions [\n";
		Iterator<SelectExpression> sels = projections.iterator();
		while (sels.hasNext()) {
			SelectExpression se = sels.next();
			returnVal += " " + se.toString(indent);
		}
		returnVal += indent + "]\n";
		returnVal += indent + "===============================\n";
		return returnVal;
	}

	/**
	 * Under fromConstruct, only a top-level query prints CONSTRUCT and a nested one yields an
	 * empty string. Otherwise the text is SELECT, the modifier, and then either *, each
	 * expression's own text, or each variable as "?name ". For DISTINCT over x and y with no
	 * expression flag the result is "SELECT DISTINCT ?x ?y ".
	 */
	public String printSPARQLText () throws ParseException {
		StringBuffer returnValBuf = new StringBuffer ();

		if (this.fromConstruct) {
			if (this.isTopSelect) {
				returnValBuf.append("CONSTRUCT ");
			}
		} else {
			returnValBuf.append("SELECT ");
			if (this.selectModifier == DISTINCT) {
				returnValBuf.append("DISTINCT ");
			} else if (this.selectModifier == REDUCED) {
				returnValBuf.append("REDUCED ");
			}

			if (this.selectAll) {
				returnValBuf.append("* ");
			} else {
				// hasExpression is set only by setHasExpression, not by addSelection, so
				// expression selections print as bare variables unless a caller sets it.
				if (this.hasExpression) {
					Iterator<SelectExpression> sels = projections.iterator();
					while (sels.hasNext()) {
						SelectExpression se = sels.next();
						returnValBuf.append(se.printSPARQLText());
					}
				} else {
					Iterator<String> vars = selectList.iterator();
					while (vars.hasNext()) {
						String var = vars.next();
						returnValBuf.append("?");
						returnValBuf.append(var);
						returnValBuf.append(" ");
					}
				}
			}
		}

		return returnValBuf.toString();
	}

}
