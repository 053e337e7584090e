/*
 * Rewrites a SELECT query into two levels when it has select modifier 1, at least one ORDER BY
 * condition, and a select list containing every solution-modifier variable. The original content
 * moves into a clone, which becomes a subquery inside a new group graph pattern. The original node
 * keeps its place in the tree with a new select clause, a select-all descriptor over the clone's
 * variables, and a solution modifier holding the moved children with ids 18 and 20. optimizeQuery
 * visits every node depth-first, including the new subquery; because the clone's order conditions
 * are emptied, the clone does not match again.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;

import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

public class DistinctOrderByRewriteOptimizer implements SparqlQueryOptimizer {
    
    public Node optimizeQuery(Node node) throws RDFException,ParseException
    {
        if(((SimpleNode)node).id == 7) // select query
        {
            ASTSelectQuery currentNode = (ASTSelectQuery)node;
            if(currentNode.selDesc.getSelectModifier() == 1 && currentNode.solnMod.getOrderConds().size() > 0 ) {
                try {
                    if(currentNode.selDesc.getSelectList().containsAll(currentNode.solnMod.getVars()))
                        rewriteSelQuery(currentNode);
                }
                catch(NullPointerException e){e.printStackTrace(); }
            }
        }
        
        
        int nodeNumChildren = ((SimpleNode)node).jjtGetNumChildren();
        for(int iter = 0 ; iter<nodeNumChildren ; iter++)
            optimizeQuery((SimpleNode)node.jjtGetChild(iter));
        return node;
    }
    

    private void rewriteSelQuery(ASTSelectQuery currentNode)
    {

        ASTSelectQuery selectNode = (ASTSelectQuery) currentNode.cloneNode();
        // Children are moved from the last index down, so removing child i leaves unchanged the
        // indices of the children still to be moved.
        for(int i=currentNode.jjtGetNumChildren()-1;i>=0;i--)
        {
            selectNode.jjtAddChild(currentNode.jjtGetChild(i),i);
            currentNode.jjtGetChild(i).jjtSetParent(selectNode);
            currentNode.jjtRemoveChild(i);
        }
        // make room for a new selectClause
        ASTSelectClause newSelClause = new ASTSelectClause(8);
        // The rewritten node ends up with three children: the select clause at 0, the group
        // pattern holding the clone at 1 and the new solution modifier at 2.
        currentNode.jjtAddChild(newSelClause,0);
        newSelClause.jjtSetParent(currentNode);

        // now create a new GroupGraphPattern
        ASTGroupGraphPattern newGroup = new ASTGroupGraphPattern(48);
        newGroup.jjtAddChild(selectNode,0);
        selectNode.jjtSetParent(newGroup);
        currentNode.jjtAddChild(newGroup,1);
        newGroup.jjtSetParent(currentNode);

        // now select property description
        currentNode.selDesc = new SparqlSelectDescriptor();
        // The outer node takes over the top-select flag and projects all of the clone's selected
        // variables; the clone stops being top select.
        currentNode.selDesc.setIsTopSelect(selectNode.selDesc.getIsTopSelect());
        selectNode.selDesc.setIsTopSelect(false);
        currentNode.selDesc.setSelectAll(true);
        currentNode.selDesc.addVarCollection(selectNode.selDesc.getSelectList());
        // modifications to solution modifier
        currentNode.solnMod.setGroupByConds(new ArrayList<>());
        // The outer node drops grouping and HAVING, while the clone loses offset, limit and
        // ordering. Grouping therefore stays inside, and ordering, offset and limit apply to the
        // subquery's result.
        currentNode.solnMod.setHavingCond(null,false);
        currentNode.solnMod.setHavingTree(null);
        selectNode.solnMod.setOffset(-1);
        selectNode.solnMod.setLimit(-1);
        selectNode.solnMod.setOrderConds(new ArrayList<>());

        // need to remove order conds from solnMod
        boolean haveRewrittenOrder = false;
        // Only the first child with id 13 is handled.
        for(int i=0;!haveRewrittenOrder && i<selectNode.jjtGetNumChildren();i++)
            if(((SimpleNode)selectNode.jjtGetChild(i)).id==13) // solution modifier
            {
                haveRewrittenOrder = true;
                ASTSolutionModifier newSolnNode = new ASTSolutionModifier(13); 
                ASTSolutionModifier solnNodeToChange = (ASTSolutionModifier)selectNode.jjtGetChild(i);
                // move the children with ids 18 and 20 from selectNode to the new solnNode
                for (int j = solnNodeToChange.jjtGetNumChildren()-1; j >= 0; j--)
                {
                    if(((SimpleNode)solnNodeToChange.jjtGetChild(j)).id == 18 || ((SimpleNode)solnNodeToChange.jjtGetChild(j)).id == 20)
                    {
                        // Scanning from the end and inserting at the front keeps the moved
                        // children in their original order.
                        if(newSolnNode.jjtGetNumChildren() > 0) newSolnNode.addFirstChild(solnNodeToChange.jjtGetChild(j));
                        else newSolnNode.jjtAddChild(solnNodeToChange.jjtGetChild(j),0);
                        solnNodeToChange.jjtGetChild(j).jjtSetParent(newSolnNode);
                        solnNodeToChange.jjtRemoveChild(j);
                    }
                }
                // add new solutionModifier node to currentNode
                currentNode.jjtAddChild(newSolnNode,2);
                newSolnNode.jjtSetParent(currentNode);
                // If nothing is left in the inner solution modifier, the node is removed and the
                // clone's descriptor is marked as having none.
                if(solnNodeToChange.jjtGetNumChildren()==0) // delete empty solution modifier
                {
                    selectNode.jjtRemoveChild(i);
                    selectNode.solnMod.setSolnModExists(false);
                }
            }

    }

}
