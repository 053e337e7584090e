/*
 * Turns a query tree node with at most one child into the final SQL text. setProjections must run
 * first, because it splits the selected variables into pushedVars (handed to the child) and
 * postVars, and toSQL relies on both sets. toSQL takes the child's SQL and passes postVars,
 * valueJoinInfo and the two FROM/WHERE slots to the child's genOuterSelectComponents. It then
 * wraps the child's query as subquery R in an outer SELECT. Each variable owns eight consecutive
 * projection positions, so a position p in ctx.pIDs means variable p / 8, column p % 8, and
 * positions not in pIDs are projected as NULL.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the node resulting from {} pairs.
 */
public class CurlyBraceSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

    
    /**
     * Upper-cased variables that are push candidates or lexical variables; extractValueJoinInfo
     * fills it and setProjections hands it to the child.
     */
    private Set<String> pushedVars;
    /**
     * Upper-cased selected variables that are not push candidates; toSQL passes them to the
     * child's genOuterSelectComponents.
     */
    private Set<String> postVars;
    /**
     * Maps each variable to a list of column expressions indexed by column number;
     * buildFinalProjectCols reads entry p % 8 for variables that were not pushed.
     */
    private Map<String, List<String>>  valueJoinInfo;
    /**
     * One-slot holder handed to genOuterSelectComponents; slot 0 is appended right after ") R" in
     * the outer FROM clause.
     */
    private String[] fromAddition;
    /**
     * One-slot holder handed to genOuterSelectComponents; slot 0 is appended right after WHERE
     * (1=1).
     */
    private String[] whereAddition;
    
    
    public CurlyBraceSPARQLTreeNode(int id,SQLGenContext ctx, int numChildren) {
        super(id,ctx,numChildren);
        
        pushedVars = new HashSet<String>();
        postVars = new HashSet<String>();
        
        valueJoinInfo = new HashMap<String, List<String>>();
        
        fromAddition = new String[1];
        whereAddition = new String[1];
    }

    
    /**
     * Returns true as soon as any child's containsEmptyBGP is true, and false when there are no
     * children.
     */
    public boolean containsEmptyBGP() {
        for(int i=0 ; i<this.getNumChildren() ; i++)
            if(getChild(i).containsEmptyBGP())
                return true;
        return false;
    }
    
    
    /**
     * Classifies the selected variables first. Only with exactly one child does it hand that child
     * pushedVars and let it set its own projections recursively; with zero or several children
     * nothing is passed down.
     */
    @Override
    public void setProjections() throws RDFException {
        extractValueJoinInfo();

        if(this.getNumChildren()==1){
            SPARQLTreeNode firstChild = getChild(0);
            firstChild.addProjectVars(pushedVars);
            // Process all children of the next level down.
            firstChild.setProjections();
        }
    }
    
    
    /**
     * Builds the SQL for this node.
     */
    public String toSQL() throws RDFException {
        
        String innerSQL = "";
        String finalSQL = "";
        
        // One child is the normal case. More than one is treated as a tree error, and none yields
        // the one-row SELECT NULL FROM DUAL.
        if (this.getNumChildren()==1) {
            SPARQLTreeNode firstChild = getChild(0);
            innerSQL = firstChild.toSQL();
            
            Set definiteBoundVars = firstChild.getDefiniteBoundVars();
            Map naiveMap = new HashMap();
            List<String> ignoredSimpleProjectCols = new ArrayList<String>();

            // The values collected in naiveMap are later passed to buildFinalValueJoinHint for the
            // hint of the outer select.
            firstChild.genOuterSelectComponents(postVars, definiteBoundVars, valueJoinInfo, fromAddition,
                    whereAddition, naiveMap);
            
            List<String> finalProjectCols = buildFinalProjectCols();
            
            finalSQL = wrapFinalSelect(innerSQL, finalProjectCols, naiveMap.values());
            
            // When results must be unescaped, the whole final select is wrapped once more, using
            // the indexed variable names.
            if(ctx.unescapeResults)
            {
                finalSQL = wrapForUnescape(finalSQL,ctx.varMap.indexedNames,null,true);
            }
            
        } else if (this.getNumChildren() != 0) {
            throw new RDFException("Syntax Tree Error: ASTCurlyBraceQuery with more than one child");
        } else { // is zero
            finalSQL = "SELECT NULL FROM DUAL";
        }

        return finalSQL;
    }

    /**
     * Groups the sets of candidate variables for:
     *      pushedVars: pushable or pushed to sub node
     *      postVars: non-pushable
     */
    private void extractValueJoinInfo() {
        Object[] varList = ctx.varMap.indexedNames.toArray();
        
        // if there are no var names to handle, stop
        if(varList.length > 0) {
            // Let's make a copy of the list of candidate vars that we can change without corrupting the original
            Set<String> pushCandidatesCopy = new HashSet<String>(getPushCandidates());
            // lexical variables are push candidates as well
            pushCandidatesCopy.addAll(getAllLexVars());
            
            int i=0;
            int pid;
            String currVar;
            // For example, pID 19 is column 3 of variable 2 (19 / 8 = 2, 19 % 8 = 3). Names are
            // upper-cased so they match the candidate set and later lookups in pushedVars. Column
            // 1 is skipped, so a variable seen only through column 1 lands in neither set.
            for(i=0;i<ctx.pIDs.length;i++) {
                pid = ctx.pIDs[i];
                // column 1 of a variable is skipped
                if(pid % 8 == 1)
                    continue;
                currVar = ((String)varList[pid / 8]).toUpperCase();
                if(pushCandidatesCopy.contains(currVar))
                    pushedVars.add(currVar);
                else
                    postVars.add(currVar);
            }
        }
    }
    
    /**
     * Builds the projection columns of the final select.
     */
    private List<String> buildFinalProjectCols() {
        List<String> finalPJs = new ArrayList<String>();
        
        Object[] varList = ctx.varMap.indexedNames.toArray();
        // Eight projection positions per variable. With no variables this is 0, and only the
        // context column or a single NULL is projected.
        int numPjCols = varList.length*8;
        String subQueryAlias ="R";
        
        Set<String> allLexVars = getAllLexVars();
        if(numPjCols > 0) {
            getChild(0);
            int endPrevPos = 0;
            int startCurPos;
            int i=0,j=0;
            String currVar;
            for(i=0 ; i<ctx.pIDs.length ; i++)
            {
                startCurPos = ctx.pIDs[i];
                
                currVar = ((String)varList[startCurPos / 8]).toUpperCase();

                // Positions between the previous pID and this one get NULL columns, keeping eight
                // columns per variable in place. Example with two variables and pIDs {1, 3}:
                // position 0 becomes NULL, 1 comes from a branch below, 2 becomes NULL, 3 comes
                // from a branch below, and positions 4 to 15 are filled with NULL after the loop.
                if(startCurPos>endPrevPos)
                {
                    // Add all the NULLs we need
                    for(j=endPrevPos;j<startCurPos;j++)
                        finalPJs.add(
                                QueryUtils.buildAliasExpr(ctx,
                                        "NULL",
                                        ((String)varList[j / 8])+finalCols[j % 8]));
                }
                
                // not pushed: take the expression from the value join info
                if(!pushedVars.contains(currVar) && ((startCurPos % 8)!=1))
                {
                    // A variable kept outside the subquery gets its expression from valueJoinInfo
                    // at its column index; column 1 never takes this branch.
                    List<String> info = valueJoinInfo.get(currVar);
                    finalPJs.add(
                            QueryUtils.buildAliasExpr(ctx,
                                info.get(startCurPos % 8),
                                 ((String)varList[startCurPos / 8])+finalCols[startCurPos % 8]));
                }
                
                // vid column of a lexical variable when hashVIDs is enabled
                else if((startCurPos % 8)==1 && ctx.hashVids && allLexVars.contains(currVar))
                {
                    // With hashVids on, column 1 of a lexical variable is computed as a hash of
                    // the term rebuilt from R rather than read from R.
                    String tempHash = buildRDFTForVar(subQueryAlias,currVar,valueJoinInfo,false,false,false,true);
                    finalPJs.add(
                            QueryUtils.buildAliasExpr(ctx,
                                QueryUtils.buildVidHash(tempHash),            
                                 currVar+finalCols[startCurPos % 8]));
                    
                }
                 
                else
                {
                    // Any other column is read directly from subquery R and keeps the same alias,
                    // as in R.<var><suffix> AS <var><suffix>.
                    finalPJs.add(
                            QueryUtils.buildAliasExpr(ctx,
                                 subQueryAlias+"."+((String)varList[startCurPos / 8])+finalCols[startCurPos % 8],
                                 ((String)varList[startCurPos / 8])+finalCols[startCurPos % 8]));
                }
                
                // The next gap starts just after this position.
                endPrevPos = startCurPos+1;
            }

            // add null
            for(int k=endPrevPos ; k<numPjCols ; k++) {
                finalPJs.add(
                    QueryUtils.buildAliasExpr(ctx,
                        "NULL",
                        ((String)varList[k / 8])+finalCols[k % 8]));
            }
        }
        
        // include the context column when context flags are set
        if((ctx.contextFlags&3)>0) {
            // When either of the two low context-flag bits is set, the context column of R is
            // projected after all variable columns.
            finalPJs.add(
                    QueryUtils.buildAliasExpr(ctx,
                        subQueryAlias+".T0_CTXT2",
                        "T0_CTXT2"));

        } else if(numPjCols==0) {
            // Keeps the select list non-empty when there are neither variables nor a context
            // column.
            finalPJs.add("NULL");
        }

        return finalPJs;
    }
    
    /**
     * Assembles SELECT <hint> <columns> FROM (<child SQL>) R<fromAddition> WHERE
     * (1=1)<whereAddition>; R is the alias the column expressions refer to.
     */
    private String wrapFinalSelect(String originalQuery,List<String> finalProjectCols,Collection<String> naiveVars) {
        StringBuffer sbOrigSelect = new StringBuffer("");
        
        String valueJoinHint = buildFinalValueJoinHint(naiveVars);
        
        sbOrigSelect.append("SELECT ").append(valueJoinHint).append(" "); // final hint
        
        Iterator<String> iterator = finalProjectCols.iterator();
        boolean first = true;
        int count = 1;
        while(iterator.hasNext()) {
            String columnName = iterator.next();
            if(first) {
                sbOrigSelect.append(columnName);
                first = false;
            } else {
                sbOrigSelect.append(", "+columnName);
            }
            
            // Starts a new line after every eighth column, which is one variable's block when the
            // columns are complete.
            if(count%8==0)
                sbOrigSelect.append("\n");
            
            count++;
        }
            
        sbOrigSelect.append(" FROM (");
        sbOrigSelect.append(originalQuery);
        sbOrigSelect.append(") R");
        
        // if needed
        sbOrigSelect.append(fromAddition[0]);
        
        sbOrigSelect.append("\n");
        // (1=1) is always true, so any restriction comes only from the whereAddition text appended
        // after it.
        sbOrigSelect.append("WHERE (1=1)");
        
        // if needed
        sbOrigSelect.append(whereAddition[0]);
        
        return sbOrigSelect.toString();
    }
}
