/*
 * Rewrites SPARQL property-path sequences into chains of plain triple patterns, changing the parse
 * tree in place. optimizeQuery repeats a pass until a pass finds nothing to rewrite. Each pass
 * walks the tree breadth-first, rewrites only the first qualifying triples block, and then stops,
 * because the tree has just changed under its queue. The rewrite links the sequence elements
 * through fresh variables numbered from varCntr. That counter lives as long as the optimizer
 * instance, so generated names stay distinct across passes and across queries.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class PropertyPathSequenceRewriteOptimizer implements SparqlQueryOptimizer{
    
    /**
     * Holds the next number for generated variables named PP$S$n. It only grows, and it also
     * advances for the variable that is discarded at the end of each chain.
     */
    private int varCntr = 0;
    
    public PropertyPathSequenceRewriteOptimizer() { 
        this.varCntr = 0;
    }    

    @Override
    public Node optimizeQuery(Node sparqlQuery) throws RDFException, ParseException {
        boolean optimized = true;
        
        // The loop ends on the first pass that finds no rewritable block. The same root node is
        // returned, modified in place.
        while(optimized ) {
            optimized = this.transformOneSequence(sparqlQuery);
        }
        return sparqlQuery;
    }
    
    private boolean transformOneSequence(Node sparqlQuery) {
        Queue<SimpleNode> nodeq = new LinkedList<SimpleNode>();
        SimpleNode node;
        
        boolean foundSeq = false;        
                    
        nodeq.add((SimpleNode)sparqlQuery); 
        
        // Searches breadth-first. A node's children are queued only when the node does not match,
        // so nothing more is queued once a rewrite has happened.
        while( !nodeq.isEmpty() && !foundSeq ) {            
            node = nodeq.remove();                  

            if(this.isTbWithRewritableSeqPropPath(node)) {
                foundSeq = true;                    
                this.transformSequence(node);                    
            }
            
            if( !foundSeq ){               
                for( int i = 0; i < node.jjtGetNumChildren(); i++ ) {                        
                    nodeq.add((SimpleNode)node.jjtGetChild(i));
                }
            }                                   
        }  
        
        return foundSeq;
    }
    
    // true for a triples block (47) whose predicate is a property path (66)
    // directly holding node type 73 or 65 and not containing node type 57
    private boolean isTbWithRewritableSeqPropPath(SimpleNode node) {
        
        // The node-type-57 check covers the whole path subtree, while the 73/65 test looks only at
        // direct children. One such child is therefore enough, provided type 57 appears nowhere in
        // the path.
        if( node.id == 47 ) {
            if( node.jjtGetNumChildren() >= 2 ) {
                if( ((SimpleNode)node.jjtGetChild(1)).id == 66 ) {
                    SimpleNode ppn = (SimpleNode)node.jjtGetChild(1);
                    if( OptimizerUtils.containsNodeType(ppn, 57) ) {
                        return false;
                    } 
                    for( int i = 0; i < ppn.jjtGetNumChildren(); i++ ) {
                        if( ((SimpleNode)ppn.jjtGetChild(i)).id == 73 ||
                            ((SimpleNode)ppn.jjtGetChild(i)).id == 65 ) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Expects the children source, path, target and an optional nested block at index 3. For ?s
     * p1/p2/p3 ?o with varCntr at 0, it yields ?s p1 PP$S$0, then PP$S$0 p2 PP$S$1, then PP$S$1 p3
     * ?o, with each block nested as child 3 of the one before. PP$S$2 is generated but then
     * overwritten by the target.
     */
    private void transformSequence(SimpleNode seqNode) {
        ASTTriplesBlock tb = (ASTTriplesBlock)seqNode;
        ASTTripleAtom sourceNode = (ASTTripleAtom)tb.jjtGetChild(0);
        ASTPathSequence seqab = (ASTPathSequence)tb.jjtGetChild(1);
        ASTTripleAtom targetNode = (ASTTripleAtom)tb.jjtGetChild(2);
        boolean hasBody = false;
        ASTTriplesBlock seqb = null;
        // The body is detached here so it can be re-attached under the innermost generated block,
        // which keeps it after the whole chain.
        if( tb.jjtGetNumChildren() > 3 ) {
            hasBody = true;
            seqb = (ASTTriplesBlock)tb.jjtGetChild(3);
            tb.jjtRemoveChild(3);
        }
        List<SimpleNode> pathElements = this.extractSeqElements(seqab);
        int size = pathElements.size();
        // chain one triples block per sequence element, linked by generated variables
        for(int i = 0; i < size; i++) {
            SimpleNode elem = pathElements.get(i);
            // jjtAddChild with an index replaces the child in that slot, so the first iteration
            // overwrites the original path and target slots of the block.
            tb.jjtAddChild(sourceNode,0);
            sourceNode.jjtSetParent(tb);
            tb.jjtAddChild(elem,1);
            elem.jjtSetParent(tb);
            ASTTripleAtom enode = new ASTTripleAtom(73);
            enode.type = 0;
            enode.name = "PP$S$"+Integer.toString(varCntr);
            varCntr++;
            tb.jjtAddChild(enode,2);
            enode.jjtSetParent(tb);
            // The next block gets a clone of the linking variable as its subject, so no node
            // object ends up with two parents.
            sourceNode = (ASTTripleAtom)enode.cloneNode();
            // Only the last iteration skips this step, which leaves tb pointing at the innermost
            // block for the target and body.
            if( i < (size-1) ) {               
                ASTTriplesBlock seqbl = new ASTTriplesBlock(47);
                tb.jjtAddChild(seqbl,3);
                seqbl.jjtSetParent(tb);
                tb = seqbl;
            }
        }
        // Overwrites the variable generated in the last iteration with the original target.
        tb.jjtAddChild(targetNode,2);
        targetNode.jjtSetParent(tb);
        if( hasBody ) {
            tb.jjtAddChild(seqb,3);
            seqb.jjtSetParent(tb);
        }
        
    }
    
    /**
     * Copies the children into a list before the loop in transformSequence starts moving them
     * under other parents.
     */
    private List<SimpleNode> extractSeqElements(ASTPathSequence sqr) {
        List<SimpleNode> pathElements = new ArrayList<SimpleNode>();
        SimpleNode seqElem = null;
        for( int i = 0; i < sqr.jjtGetNumChildren(); i++ ) {
            seqElem = (SimpleNode)sqr.jjtGetChild(i);
            pathElements.add(seqElem);
        }
        return pathElements;
    }  
    
    
    
}
