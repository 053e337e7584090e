/*
 * Base implementation of a PPNode tree. Each node keeps a parent link, an ordered child list, a
 * direction flag and optional start and end atoms. Setting a start or end atom pushes it down to
 * every child attached at that moment. A nonzero direction swaps which end a child receives, so a
 * reversed node hands its start to its children as their end. toString(indent) prints the same
 * tree recursively.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * Abstract class, implements PPNode interface.
 */
public abstract class AbstractPPNode implements PPNode{

    protected PPNode parent;
    protected List<PPNode> children;
    /**
     * Zero means children share this node's orientation. Any other value makes setStartNode and
     * setEndNode swap ends when they pass an atom to the children.
     */
    protected int direction;
    protected ASTTripleAtom sNode  = null;
    protected ASTTripleAtom tNode  = null;


    public AbstractPPNode(){
        parent = null;
        children = new ArrayList<PPNode>();
        direction =0;
        sNode = null;
        tNode = null;
    }

    @Override
    public void addChild(PPNode node) {
        children.add(node);
    }

    @Override
    public int getNumChildren() {
        return children.size();
    }

    @Override
    public PPNode getChild(int i) {
        return children.get(i);
    }

    @Override
    public void setParent(PPNode parent) {
        this.parent = parent;
    }

    @Override
    public PPNode getParent() {
        return parent;
    }

    @Override
    public void setDirection(int dir) {
        this.direction = dir;
    }

    @Override
    public int getDirection() {
        return this.direction;
    }

    @Override
    public void setStartNode(ASTTripleAtom sNode) {
        this.sNode = sNode;
        // Only children already attached receive the atom. Each child's own setter recurses using
        // that child's direction, so with directions 1 then 0 a start atom becomes the end atom of
        // both the child and the grandchild.
        for (int i = 0; i< getNumChildren(); i++){
            if (getDirection() == 0)
                getChild(i).setStartNode(sNode);
            else
                getChild(i).setEndNode(sNode);
        }
    }

    @Override
    public boolean hasConstrainedStart() {
        // A null start atom means the start is unconstrained, and toString then prints no START
        // line.
        return (sNode!=null);
    }

    @Override
    public ASTTripleAtom getStartNode() {
        return sNode;
    }

    @Override
    public void setEndNode(ASTTripleAtom tNode) {
        this.tNode = tNode;
        for (int i = 0; i< getNumChildren(); i++){
            if (getDirection() == 0)
                getChild(i).setEndNode(tNode);
            else getChild(i).setStartNode(tNode);
        }
    }

    @Override
    public boolean hasConstrainedEnd() {
        return (tNode!=null);
    }
    @Override
    public ASTTripleAtom getEndNode() {
        return tNode;
    }

    @Override
    public String toString(String indent) {
        String outString = indent + this.getClass().getName() + ": Direction [" + direction +"]\n";
        
        if (hasConstrainedStart()) {
            outString = outString + indent +"START ["+ getStartNode().toString("")+"]\n";
        }
        if (hasConstrainedEnd()) {
            outString = outString + indent + "End ["+ getEndNode().toString("")+"]\n";
        }
        // Each level of children is indented two spaces more than its parent.
        for (int i = 0; i< getNumChildren(); i++){
            outString = outString +  getChild(i).toString(indent + "  ") +"\n";
        }
        return outString;
    }
}
