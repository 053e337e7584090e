/*
 * Builds the SQL for an ASK query: a one-row select whose ASK column holds 'true' or 'false'. That
 * column is shaped as an xsd:boolean literal with the same companion columns other result
 * variables carry, and it can be wrapped to add an RDF term column. setProjections and toSQL
 * accept at most one child. With no child the answer is the constant 'true'; with one, the child's
 * SQL becomes an EXISTS test.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * SPARQLTreeNode class for handling ASK queries
 */
public class AskSPARQLTreeNode extends AbstractSPARQLTreeNode implements
		SPARQLTreeNode {

	private final static String ASK_VAR = "ASK";
	private SparqlSelectDescriptor selDesc;
	private boolean rdfTermsOnly = false;
	private boolean plusRDFTerms = false;
	
    public AskSPARQLTreeNode(int id, SQLGenContext ctx, int qrefnum, boolean rdfTermsOnly, boolean plusRDFTerms, SparqlSelectDescriptor sselDesc) {
    	super(id, ctx, qrefnum);
    	selDesc = sselDesc;
    	this.rdfTermsOnly = rdfTermsOnly; 
    	this.plusRDFTerms = plusRDFTerms;
    }
    
    @Override
    public boolean containsEmptyBGP(){
    	// With no children the loop does not run and the result is false.
    	for (int i=0; i<getNumChildren(); i++) {
    		if (getChild(i).containsEmptyBGP()) {
    			return true;
    		}
    	}
		return false;
    }
    
    
	@Override
	public void setProjections() throws RDFException {
		
		if (getNumChildren()==1) {
			getChild(0).setProjections();
		}
		else if (getNumChildren()>1) {
			throw new RDFException("Invalid number of children under AskSPARQLTreeNode");
		}
	}

	  @Override
	  public String toSQL() throws RDFException {
		    StringBuffer buffer = new StringBuffer("");
		    String colsFrom = "";
		    String ttBuff = "";
		    String ttAlias = "V0";

		    // wrap the ASK value with the RDF term columns
		    if (plusRDFTerms || rdfTermsOnly) {
		    	// The wrapper selects from alias R, and ttAlias becomes 'R)V0'. The inner one-row
		    	// select is then named R inside a parenthesized select aliased V0, giving FROM
		    	// (SELECT R.ASK AS ASK, ... FROM (SELECT (CASE ...) "ASK" FROM DUAL)R)V0.
		    	ttBuff = "FROM (SELECT "
		    	+  "R."+ASK_VAR + " AS " +ASK_VAR +", NULL AS "+ASK_VAR  + vid_alias + ", "
		    	+  "R."+ASK_VAR + " AS " +ASK_VAR + prefix_alias+", NULL AS "+ASK_VAR + suffix_alias+", 'LIT' AS "+ASK_VAR+ vtype_alias + ", TO_CLOB(NULL) AS "+ASK_VAR+longLit_alias+", '"
		    	+ "http://www.w3.org/2001/XMLSchema#boolean' AS "+ASK_VAR+litType_alias+", NULL AS "+ASK_VAR+langType_alias+"\n";
		    	ttAlias = "R)V0";
		    }
		    
		    if (getNumChildren() == 1) {
		    	SPARQLTreeNode child = getChild(0);
		    	// The limit is set before the child's toSQL so the EXISTS subquery is generated
		    	// with it; one matching row is enough to decide the answer.
		    	child.setLimit(1);
		   	
		    	String sqlChild = getChild(0).toSQL();
		      	// The buildWithForBind prefix is added only in the one-child case; the constant
		      	// branch below starts directly with SELECT.
		      	buffer.append(buildWithForBind());
		      	buffer.append("SELECT").append(" ");
		      	buffer.append(buildFinalSelect()).append("\n");
		      	buffer.append(ttBuff);
		      	buffer.append("FROM (SELECT");
		      	buffer.append(" (CASE WHEN (EXISTS ").append("("+sqlChild+" ").append(")\n");
		      	buffer.append(") THEN 'true' ELSE 'false' END) \"" + ASK_VAR + "\" FROM DUAL)"+ttAlias+" WHERE (1=1)");
		    }
		    else if (getNumChildren() != 0) {
		        throw new RDFException("Syntax Tree Error: ASTSelectQuery with more than one child");
		    }
		    // no body so ALWAYS true, ...
		    else {
			  	buffer.append("SELECT").append(" ");
			  	buffer.append(buildFinalSelect()).append("\n");
			  	buffer.append(ttBuff);
			  	buffer.append("FROM (SELECT (CASE WHEN (1=1) THEN 'true' END) \"" + ASK_VAR + "\" FROM DUAL)" +ttAlias+ " WHERE (1=1)"); 
		    }

		    return buffer.toString();
	  }
	  
	/**
	 * Builds the outer select list over alias V0. With rdfTermsOnly, the ASK value and its literal
	 * columns are replaced by a single NULL vid column. When terms are requested, a term column
	 * from composeRDFTForVar is added, with isUni passed as false when ctx.vcTerms is set.
	 */
	private String buildFinalSelect() {
		StringBuffer buffer = new StringBuffer("");
		    
		if (!rdfTermsOnly) { 
			buffer.append("V0."+ASK_VAR+" AS "+ASK_VAR+", NULL AS "+ASK_VAR + vid_alias + ", "
		    	+ "V0."+ASK_VAR+" AS "+ASK_VAR +prefix_alias+", NULL AS "+ASK_VAR +suffix_alias+", 'LIT' AS "+ASK_VAR+vtype_alias + ", TO_CLOB(NULL) AS "+ASK_VAR+longLit_alias+", '"
		    	+ "http://www.w3.org/2001/XMLSchema#boolean' AS "+ASK_VAR+litType_alias+", NULL AS "+ASK_VAR+langType_alias );
		}
		else buffer.append("NULL AS ask$RDFVID");
		
		if (plusRDFTerms || rdfTermsOnly) {
			boolean isUni = true;
			if (ctx.vcTerms) isUni = false;
			
			buffer.append(",\n");
			buffer.append(composeRDFTForVar("V0", ASK_VAR, null, isUni, false, false, true));
			buffer.append(" AS "+ASK_VAR+term_alias);
		}
	    String original = "1";
	    buffer.append(",\n");

		// The result always has exactly one row, so the row number is the constant 1.
		buffer.append(original).append(" AS SEM$ROWNUM");

	    return buffer.toString();
	}
	

}
