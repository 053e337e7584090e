package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites blank nodes in triple atoms into variables named B$1, B$2 and so on. The label map
 * lives on the instance, so the same label gets the same variable everywhere in one tree; it is
 * emptied at the root of each tree, as UpdateEngine shares one instance between its updates.
 */
public class BlankNodesRewriteOptimizer implements SparqlQueryOptimizer {
    
    private Map blankNodesMap = new HashMap();
    
    protected boolean hasBNode;
    
    public Node optimizeQuery(Node node) throws RDFException,ParseException
    {
        if (node.jjtGetParent() == null)
            blankNodesMap.clear();
        // Triple atoms are leaves here, so only other nodes are descended. Children with id 34 are
        // skipped, and blank nodes under them are left as they are.
        if(((SimpleNode)node).id == 73) // triple atom
        {
            if(((ASTTripleAtom)node).type == 10) // blank node
            {
                hasBNode = true;
                
                ASTTripleAtom currentNode = (ASTTripleAtom)node;
                
                // Blank nodes under these ancestor types raise an error instead of being
                // rewritten. hasBNode is already set when that happens.
                if(OptimizerUtils.hasAncestorType(node, 52))
                    throw new RDFException("Use of blank nodes inside SERVICE is not allowed");
                if(OptimizerUtils.hasAncestorType(node, 35))
                    throw new RDFException("Use of blank nodes inside DELETE DATA is not allowed");
                if(OptimizerUtils.hasAncestorType(node, 36))
                    throw new RDFException("Use of blank nodes inside DELETE WHERE is not allowed");
                
                blankNodeToVar(currentNode);
            }
        } else {
            int nodeNumChildren = ((SimpleNode)node).jjtGetNumChildren();
            for(int iter = 0 ; iter<nodeNumChildren ; iter++)
                if(((SimpleNode)node.jjtGetChild(iter)).id != 34) // INSERT DATA keeps its blank nodes
                    optimizeQuery((SimpleNode)node.jjtGetChild(iter));
        }
        return node;
    }
    
    protected void blankNodeToVar(ASTTripleAtom node) {
        // replace the blank node with a variable, reusing the name given to an earlier occurrence
        node.type = 0;
        
        if (blankNodesMap.containsKey(node.name)) 
            node.name = (String) blankNodesMap.get(node.name); 
        else {
            // The number comes from the map size, so the first distinct label gets B$1 and the
            // second B$2. A repeated label reuses its name and does not advance the count.
            String newBNode = "B$"+(getBlankNodesNumber()+1);
            blankNodesMap.put(node.name, newBNode);
            node.name = newBNode;
        } 
    }
    
    /**
     * This counts distinct labels, not occurrences.
     */
    public int getBlankNodesNumber()
    {
        return blankNodesMap.size();
    }

}
