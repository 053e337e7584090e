/*
 * Models one sequence step of a property path as a node whose children are the path steps in
 * order. Setting a start or end node passes it to the first or last child, and the two ends swap
 * when the direction is not 0. accept translates the children to SQL first, then hands their
 * strings to the visitor.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

public class PPSeqNode extends AbstractPPNode implements PPNode {    

    public PPSeqNode() {
        super();
    }  

    /**
     * Stores the start node in the inherited field, then passes it on. A forward sequence starts
     * at its first child; a reversed one ends at its last child. With no children, only the field
     * changes.
     */
    @Override
    public void setStartNode(ASTTripleAtom sNode){
        this.sNode = sNode;
        if( this.getNumChildren() > 0 ) {
            // direction 0 is forward
            if( this.getDirection() == 0 ) {
                this.getChild(0).setStartNode(sNode);
            } else {
                this.getChild(this.getNumChildren() - 1).setEndNode(sNode);
            }
        }

    }

    /**
     * Mirrors setStartNode. Going forward, the last child receives the end node; otherwise the
     * first child receives it as its start node.
     */
    @Override
    public void setEndNode(ASTTripleAtom tNode){
        this.tNode = tNode;
        for(int i = 0; i < this.getNumChildren(); i++){             
            if( this.getDirection() == 0 ) {
                this.getChild(this.getNumChildren() - 1).setEndNode(tNode);            
            } else {
                this.getChild(0).setStartNode(tNode);
            }
        }   
    }

    /**
     * Translates in post-order, so child i's SQL lands in childSQLs[i] and the visitor sees the
     * strings in sequence order. A node with no children passes null rather than an empty array.
     */
    @Override
    public String accept(PPSQLTransVisitor visitor) throws RDFException {
        String sql = "";       

        int numChildren = this.getNumChildren();
        if( numChildren > 0  ) {
            String[] childSQLs;
            childSQLs = new String[numChildren];
            for(int i = 0; i < numChildren; i++) {
                childSQLs[i] = this.getChild(i).accept(visitor);
            }
            sql = visitor.visit(this,childSQLs);
        } else {
            sql = visitor.visit(this,null);
        }       

        return sql;
    }

}
