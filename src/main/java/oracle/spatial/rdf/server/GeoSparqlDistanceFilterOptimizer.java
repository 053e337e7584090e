/*
 * Rewrites comparisons of the GeoSPARQL distance function with a bound using "<=" into a single
 * withinDistance call that carries the bound and unit as extra arguments. optimizeQuery runs
 * repeated passes of removeSingleDistanceRef over the tree until a pass rewrites nothing. Each
 * pass walks the tree depth-first and stops descending once it has rewritten a match, so later
 * matches are found in later passes. The root and the "rewritten" flag travel through one-element
 * arrays, because a rewrite may replace the root itself.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Optimize GeoSPARQL Filter expressions.
 * Comparisons of the form <code>distance(a, b, uom) &lt;= d</code>
 * are rewritten into calls of the withinDistance function.
 */
public class GeoSparqlDistanceFilterOptimizer implements SparqlQueryOptimizer {

    public GeoSparqlDistanceFilterOptimizer()
    {
    }
    
    /**
     * Rewrites distance comparisons one at a time until none is left
     * @param node initial state of parse tree
     * @return current state of parse tree
     * @throws RDFException
     * @throws ParseException
     */
    public Node optimizeQuery(Node node) throws RDFException, ParseException {
        List<Node> filterFunctions = new ArrayList<Node>();
        List<Node> filterParents = new ArrayList<Node>();
        // These one-element arrays act as out-parameters: removeSingleDistanceRef may put a new
        // root in slot 0 and sets the flag whenever it rewrites something.
        Node[] nodesToOptimize = new Node[1];
        boolean[] optimizeAgain = new boolean[1];
        nodesToOptimize[0] = node;
        optimizeAgain[0] = true;
        int loopCount = 0;
        // A pass that rewrites something triggers a full new pass from the current root. The loop
        // ends after a pass with no rewrite, and reaching the 10000-pass cap raises an
        // RDFException.
        while (optimizeAgain[0] && loopCount++ < 10000) {
            optimizeAgain[0] = false;
            removeSingleDistanceRef(nodesToOptimize[0], 0, nodesToOptimize, optimizeAgain);
        }
        if (loopCount >= 10000) {
           throw new RDFException(
                  "GeoSparqlDistanceFilterOptimizer: entered infinite loop when optimizing query tree");
        }
        return nodesToOptimize[0];
    }


    // Rewrites the first matching comparison found under node; withIndex is the position of node in its parent
    private void removeSingleDistanceRef(Node node, int withIndex, Node[] nodesToOptimize, boolean[] optimizeAgain)
            throws RDFException {
        SimpleNode simpleNode;
        // The match needs an id 80 node with three parts. Child 0 is an id 90 call to the distance
        // function with four triple-atom arguments, the last of type 1. Child 1 is an id 81
        // operator "<=", and child 2 is a triple atom holding the bound.
        if ((simpleNode = (SimpleNode)node).id == 80) {
            // Check for specific match 
            SimpleNode childNode = (SimpleNode)node.jjtGetChild(0);
            if (childNode.id == 90
                    && childNode.jjtGetNumChildren() == 4
                    && ((SimpleNode)childNode.jjtGetChild(0)).id == 73
                    && ((SimpleNode)childNode.jjtGetChild(1)).id == 73
                    && ((SimpleNode)childNode.jjtGetChild(2)).id == 73
                    && ((SimpleNode)childNode.jjtGetChild(3)).id == 73 
                    && ((ASTTripleAtom)childNode.jjtGetChild(3)).type == 1){
                ASTTripleAtom functionName = (ASTTripleAtom)childNode.jjtGetChild(0);
                if (functionName.name.equals("http://www.opengis.net/def/function/geosparql/distance")) {
                    SimpleNode comparisonNode = (SimpleNode)node.jjtGetChild(1);
                    if (comparisonNode.id == 81
                            && ((ASTComparisonOperator)comparisonNode).name.equals("<=")) {
                        SimpleNode literalNode = (SimpleNode)node.jjtGetChild(2);
                        if (literalNode.id == 73) {
                            // The call node replaces the comparison. It is renamed to
                            // withinDistance and given five arguments: function name, first
                            // operand, second operand, distance bound and unit.
                            functionName.name = "http://xmlns.oracle.com/rdf/geo/withinDistance";
                            // Now for the optimization
                            // Keep the variables, but change literal and unit-of-measure
                            SimpleNode var1 = (SimpleNode)childNode.jjtGetChild(1);
                            SimpleNode var2 = (SimpleNode)childNode.jjtGetChild(2);
                            ASTTripleAtom uom = ((ASTTripleAtom)childNode.jjtGetChild(3));
                            // The unit keeps only the text after its unit-namespace prefix (for
                            // example, an IRI ending in /uom/KM becomes KM), and the atom is
                            // switched to type 3.
                            uom.name = uom.name.replace("http://xmlns.oracle.com/rdf/geo/uom/","");
                            uom.type = 3;
                            // Capacity for five children is set before the bound and unit go into
                            // positions 3 and 4, beyond the original four arguments.
                            childNode.jjtSetInitCapacity(5);
                            childNode.jjtAddChild(functionName, 0);
                            functionName.jjtSetParent(childNode);
                            childNode.jjtAddChild(var1, 1);
                            var1.jjtSetParent(childNode);
                            childNode.jjtAddChild(var2, 2);
                            var2.jjtSetParent(childNode);
                            // distance
                            childNode.jjtAddChild(literalNode, 3);
                            literalNode.jjtSetParent(childNode);
                            childNode.jjtAddChild(uom, 4);
                            uom.jjtSetParent(childNode);
                            // Add(or insert) to the parent
                            Node parentNode = node.jjtGetParent();
                            if (parentNode != null) {
                                // Placing the call at withIndex in the parent drops the comparison
                                // node from the tree.
                                parentNode.jjtAddChild(childNode, withIndex);
                                childNode.jjtSetParent(parentNode);
                            }
                            else { // the childNode is the root
                                // If the comparison was the root, the call becomes the new root
                                // that optimizeQuery returns.
                                nodesToOptimize[0] = childNode;
                                childNode.jjtSetParent(null);
                            }
                           optimizeAgain[0] = true;
                        }
                    }
                }
            }
        }
        // Only descend children if optimizeAgain is false 
        if (!optimizeAgain[0]) {
            // After a rewrite, children are not searched in this pass; the next pass restarts from
            // the root and sees the updated tree.
            for (int i = 0; i < node.jjtGetNumChildren(); i++)
                removeSingleDistanceRef(node.jjtGetChild(i), i, nodesToOptimize, optimizeAgain); 
        }
    }

}
