/*
 * Rewrites nested blank-node property lists in a parse tree into plain blank-node atoms plus
 * separate triples blocks, changing the tree in place. optimizeQuery visits nodes depth first. At
 * each node with id 47, treated as an ASTTriplesBlock, expandTriplesBlock looks for nodes with id
 * 74 or 75 in subject, property-list or object position. expandBNPLP turns each such node into a
 * new block headed by an atom named "_:bn" plus a random UUID, holding the list's children. The
 * original position gets a separate atom with the same name, and addTriples chains the new blocks
 * onto the end of the block.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BNPropListExpandOptimizer implements SparqlQueryOptimizer {

    private int newBlankNodes =0;
    public BNPropListExpandOptimizer() {
        newBlankNodes=0;
    }

    @Override
    public Node optimizeQuery(Node root) throws RDFException, ParseException {

        if (((SimpleNode)root).id == 47){
            expandTriplesBlock((ASTTriplesBlock)root);
        }

       //recurse down children
        int numChildren =((SimpleNode) root).jjtGetNumChildren();
        for (int i = 0; i < numChildren; i++){
            optimizeQuery(root.jjtGetChild(i));
        }
        
        
        return root;
    }
    
    private void expandTriplesBlock(ASTTriplesBlock tripleBlockNode) throws RDFException{
        Node subjectNode = (SimpleNode)tripleBlockNode.jjtGetChild(0);
        if (((SimpleNode)subjectNode).id == 75 ||
                ((SimpleNode)subjectNode).id == 74){
            expandShortcutSubject(tripleBlockNode);
        }

        // If the subject was expanded, the checks below read the block's rewritten children rather
        // than the original predicate and object.
        if (tripleBlockNode.jjtGetNumChildren() >1) {
            Node predicate = (SimpleNode)tripleBlockNode.jjtGetChild(1);
            if (((SimpleNode)predicate).id == 63 ||
                    ((SimpleNode)predicate).id == 60){
              List<ASTTriplesBlock> newTriples = expandPropertyListNotEmptyPath((SimpleNode)predicate);
               if (newTriples.size() >0)
                   addTriples(tripleBlockNode, newTriples);
            }
        }
        if (tripleBlockNode.jjtGetNumChildren() >2) {
            SimpleNode objectNode = (SimpleNode)tripleBlockNode.jjtGetChild(2);
            //Shortcut object
            if (objectNode.id == 75 ||
                    objectNode.id == 74){
                expandShortcutObject(tripleBlockNode);
                // An expanded shortcut object ends the processing of this block, so no object-list
                // expansion happens for it.
                return;
            }

            //Add collection triples
            if (objectNode.id == 62 ||
                    objectNode.id == 61){
              List<ASTTriplesBlock> newTriples = expandObjectListPath(objectNode);
               if (newTriples.size() >0)
                   addTriples(tripleBlockNode, newTriples);
            }

        }
        
       

    }

    /**
     * Example: a block [L, P, O] whose subject L holds [p1, o1] becomes [_:bnX, p1, o1, [_:bnX, P,
     * O]]. The blank node's own properties come first and the original triple moves into a
     * trailing block. A block holding only L becomes [_:bnX, p1, o1].
     */
    private void expandShortcutSubject(ASTTriplesBlock tripleBlockNode) throws RDFException{
        ASTTriplesBlock bnTriple = expandBNPLP((SimpleNode)tripleBlockNode.jjtGetChild(0));

        int tripleBlockNumChildren = tripleBlockNode.jjtGetNumChildren();

        ASTTriplesBlock remainingTripleBlock  = null;
        if (tripleBlockNumChildren > 1){
            // rebuild the rest of the triples block with the new blank node as its subject
            remainingTripleBlock = new ASTTriplesBlock(tripleBlockNode.parser, 47);
            remainingTripleBlock.jjtSetInitCapacity(tripleBlockNumChildren);
            // A second atom with the same name is needed because the first one is placed at the
            // head of this block, and each node keeps one parent link.
            ASTTripleAtom bnTrim = new ASTTripleAtom(73);
            bnTrim.type = 10;
            bnTrim.name = ((ASTTripleAtom)bnTriple.jjtGetChild(0)).name;
            remainingTripleBlock.jjtAddChild(bnTrim,0);
            remainingTripleBlock.jjtGetChild(0).jjtSetParent(remainingTripleBlock);
            for (int i =1; i< tripleBlockNumChildren; i++){
                    remainingTripleBlock.jjtAddChild(tripleBlockNode.jjtGetChild(i), i);
                    remainingTripleBlock.jjtGetChild(i).jjtSetParent(remainingTripleBlock);
                }
            }
            //clean out the triples block to later input properly
            for (int i = tripleBlockNumChildren-1; i>=0; i--) {
                tripleBlockNode.jjtRemoveChild(i);
            }
       
            int numBNPChildren = bnTriple.jjtGetNumChildren();
            int i;
            for (i = 0; i< numBNPChildren; i++){
                tripleBlockNode.jjtAddChild(bnTriple.jjtGetChild(i), i);
                tripleBlockNode.jjtGetChild(i).jjtSetParent(tripleBlockNode);
            }
            if (tripleBlockNumChildren > 1){
                tripleBlockNode.jjtAddChild(remainingTripleBlock,i);
                tripleBlockNode.jjtGetChild(i).jjtSetParent(tripleBlockNode);
            }

    }
    
    /**
     * Example: [S, P, L, T], where L holds [p1, o1], becomes [S, P, _:bnX, [_:bnX, p1, o1, T]].
     * The fourth child moves to the end of the generated block, which then hangs off this block.
     */
    private void expandShortcutObject(ASTTriplesBlock tripleBlockNode) throws RDFException{
        SimpleNode objectNode = (SimpleNode)tripleBlockNode.jjtGetChild(2);
        ASTTriplesBlock bnTriple = expandBNPLP(objectNode);
        int numBNPChildren = bnTriple.jjtGetNumChildren();
        if (tripleBlockNode.jjtGetNumChildren() > 3) {
            bnTriple.jjtAddChild(tripleBlockNode.jjtGetChild(3), numBNPChildren);
            bnTriple.jjtGetChild(numBNPChildren).jjtSetParent(bnTriple);
        }

        for (int i =tripleBlockNode.jjtGetNumChildren()-1; i>= 2; i--) {
            tripleBlockNode.jjtRemoveChild(i);
        }

        ASTTripleAtom bnTrim = new ASTTripleAtom(73);
        bnTrim.type = 10;
        bnTrim.name = ((ASTTripleAtom)bnTriple.jjtGetChild(0)).name;
        tripleBlockNode.jjtAddChild(bnTrim,2);
        tripleBlockNode.jjtGetChild(2).jjtSetParent(tripleBlockNode);

        tripleBlockNode.jjtAddChild(bnTriple,3);
        tripleBlockNode.jjtGetChild(3).jjtSetParent(tripleBlockNode);


    }
           
    /**
     * Children alternate predicate and object, so only odd indices are examined; four children
     * give two iterations, at indices 1 and 3. Each object with id 74 or 75 is overwritten in
     * place by a same-named blank-node atom. Objects with id 61 or 62 are expanded as object
     * lists, and all generated blocks are returned for addTriples.
     */
    private List<ASTTriplesBlock> expandPropertyListNotEmptyPath(SimpleNode  pList) throws RDFException{
        List<ASTTriplesBlock> returnList = new ArrayList<ASTTriplesBlock>();
        //  1, 3, 5, 7....      
        int numIters = pList.jjtGetNumChildren()/2;
        for (int i =0; i< numIters; i++){
            int index = 2*i+1;
            SimpleNode objectNode = (SimpleNode)pList.jjtGetChild(index);

            if (objectNode.id == 75 ||
                    objectNode.id == 74){
                    ASTTriplesBlock bnTriple = expandBNPLP(objectNode);

                        returnList.add(bnTriple);

                    //do the shortcut generation - swap out the ASTBlankNodePropL implication with a simple blank node
                    ASTTripleAtom bnTrim = new ASTTripleAtom(73);
                    bnTrim.type = 10;
                    bnTrim.name = ((ASTTripleAtom)bnTriple.jjtGetChild(0)).name;
                    pList.jjtAddChild(bnTrim,index);
                    pList.jjtGetChild(index).jjtSetParent(pList);

            }
            
            // objectNode still refers to the node read before any replacement, so this check is
            // not affected by the swap above.
            if(objectNode.id == 62 ||
                    objectNode.id == 61){
                    List<ASTTriplesBlock> newTriples = expandObjectListPath(objectNode);
                    if (newTriples.size()>0)
                        returnList.addAll(newTriples);                    
            }
        }

        return returnList;
    }

    /**
     * Each child with id 74 or 75 is expanded and its slot is overwritten by a blank-node atom of
     * the same name; other children are left as they are.
     */
    private List<ASTTriplesBlock> expandObjectListPath(SimpleNode  oList) throws RDFException{
        int listSize = oList.jjtGetNumChildren();
        List<ASTTriplesBlock> returnList = new ArrayList<ASTTriplesBlock>();
        for (int i =0; i< listSize; i++){
            SimpleNode objectNode = (SimpleNode)oList.jjtGetChild(i);
            if (objectNode.id == 75 ||
                    objectNode.id == 74){
                    ASTTriplesBlock bnTriple = expandBNPLP(objectNode);
                    returnList.add(bnTriple);
                    //swap out the ASTBlankNodePropL implication with a simple blank node
                    ASTTripleAtom bnTrim = new ASTTripleAtom(73);
                    bnTrim.type = 10;
                    bnTrim.name = ((ASTTripleAtom)bnTriple.jjtGetChild(0)).name;
                    ((Node)oList).jjtAddChild(bnTrim,i);     
                    oList.jjtGetChild(i).jjtSetParent(oList);
            }   
        }
        return returnList;
   }

    /**
     * Links the generated blocks into a chain: the block gets the first new block as its last
     * child, and each new block gets the next one. A trailing child with id 47 is first detached
     * and hung off the last new block. So [S, P, O, T] with new blocks A and B ends as [S, P, O,
     * A], with A ending in B and B ending in T. newTriples must not be empty.
     */
    private void addTriples(ASTTriplesBlock tripleBlockNode, List<ASTTriplesBlock> newTriples  ){
        int tripleBlockNumChildren = tripleBlockNode.jjtGetNumChildren()-1;
       
        SimpleNode node = (SimpleNode)tripleBlockNode.jjtGetChild(tripleBlockNumChildren);

        if (node.id == 47){
            addLastChild(newTriples.get(newTriples.size()-1), node); //so I don't have to deal with stuff sticking in the middle.
            tripleBlockNode.jjtRemoveChild(tripleBlockNumChildren);
        }

        addLastChild(tripleBlockNode, newTriples.get(0));

        int numTriples = newTriples.size();
        for (int i =0; i< numTriples; i++){
            if (i< numTriples-1)
                addLastChild(newTriples.get(i), newTriples.get(i+1));

        }
        
    }


    private void addLastChild(SimpleNode  parent, SimpleNode child) {
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
        child.jjtSetParent(parent);
    }


    private ASTTriplesBlock expandBNPLP(SimpleNode blankNodePropList) throws RDFException{
        //blankNode are not allowed inside of service bodies, give an exception here
        if (hasAncestorType(blankNodePropList, 52))
            throw new RDFException("Use of blank nodes inside SERVICE is not allowed");

        ASTTripleAtom parentBlankNode =  new ASTTripleAtom(73);
        parentBlankNode.type = 10;
        newBlankNodes++;
        // The random UUID gives each generated blank node a distinct name across calls and
        // queries.
        parentBlankNode.name = "_:bn"+ UUID.randomUUID().toString();
        ASTTriplesBlock blankNodeBody = new ASTTriplesBlock(blankNodePropList.parser, 47);
            
        int numBNPChildren = blankNodePropList.jjtGetNumChildren();
        blankNodeBody.jjtSetInitCapacity(numBNPChildren+1);
        // The body is [new atom, children of the list...]. Each moved child's parent link is reset
        // to point at the body.
        blankNodeBody.jjtAddChild(parentBlankNode, 0);
        blankNodeBody.jjtGetChild(0).jjtSetParent(blankNodeBody);
        for (int i =0; i< numBNPChildren; i++){
            blankNodeBody.jjtAddChild(blankNodePropList.jjtGetChild(i), i+1);
            blankNodeBody.jjtGetChild(i+1).jjtSetParent(blankNodeBody);
        }

        return blankNodeBody;
    }
 /*
  * Check all the ancestors of node n to see if any of them
  * has the given type
  *
  */
  public static boolean hasAncestorType(Node n, int type) {
    // The walk starts at the parent, so n's own id is not checked; reaching a node with a null
    // parent ends it with false.
    Node p = n.jjtGetParent();
    while (p != null) {
      if (((SimpleNode)p).id == type)
        return true;
      p = p.jjtGetParent();
    }
    return false;
  }

}
