package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * This is a special optimizer to rewrite queries containing BINDs.
 * It proceeds by going down the query tree. For every group graph pattern
 * node, it finds the sequences of binds in it. Then it moves the preceding
 * non-filter children together with those binds into a sub-select.
 */
public class BindRewriteOptimizer implements SparqlQueryOptimizer {
	/**
	 * Each pass does at most one rewrite, so this caps the number of rewrites.
	 */
	private final static int MAX_ITERS = 10000;
	
	public BindRewriteOptimizer() {
	}
	
	@Override
	public Node optimizeQuery(Node root) throws RDFException,ParseException {
        // Passes repeat until one changes nothing; hitting the cap raises an error.
        boolean optimizationChanged = true;
        int iters = 0;
        while (optimizationChanged && iters < MAX_ITERS) {
        		optimizationChanged = removeBind(root);
        		iters++;
        } 
        if (iters>= MAX_ITERS) throw new ParseException("BindRewriteOptimizer: entered infinite loop when optimizing query tree");
		return root;
	}
	
	/**
	 * Depth-first search that rewrites only the first group with a run of binds, then stops;
	 * returns true if the tree changed.
	 */
	private boolean removeBind(Node root) throws ParseException {
		// Traverse tree down
    		Stack<Node> s = new Stack<Node>();
    		s.push(root);
   		boolean optimize = false; 
    		while(!s.isEmpty() && (!optimize)) {
    			Node n = s.pop();
    			if (((SimpleNode)n).id == 48) {
    				List<Node> binds = new ArrayList<Node>();
        			int i = 0;
        			int binds_start = 0;
        			int flag;
        			// Children before a bind run are pushed for later search; the run ends at the
        			// first child that is not a bind.
        			while (i < n.jjtGetNumChildren() && (!optimize)) {
        				if (OptimizerUtils.isGPNTBind(n.jjtGetChild(i))) {
        					binds.add(n.jjtGetChild(i).jjtGetChild(0));
        					binds_start = i;
        					i = i+1;
        					flag = 1;
        					while((flag==1) && (i<n.jjtGetNumChildren())) {
        						if (OptimizerUtils.isGPNTBind(n.jjtGetChild(i))) {
        							binds.add(n.jjtGetChild(i).jjtGetChild(0));
        							i = i+1;
        						}
        						else {
        							flag = 0;
        						}
        					}
        				
            					// we can now lift the binds up in a sub-select
            					List<Node> query_childs = new ArrayList<Node>();
            					List<Node> filter_childs = new ArrayList<Node>();
            					// Non-filter children before the run go into the sub-select with
            					// the binds; filters stay in the group.
            					for(int l=0; l<binds_start; l++) {
            						Node c = n.jjtGetChild(l);
            						if (OptimizerUtils.isGPNTFilter(c)) filter_childs.add(c);
            						else query_childs.add(c);
            					}
        					
        					List<Node> binds_following = new ArrayList<Node>();
        					for(int l=i; l<n.jjtGetNumChildren(); l++) {
        						binds_following.add(n.jjtGetChild(l));
        					}
        					// Now we can generate the subselect 
            					ASTSelectQuery sq = OptimizerUtils.genSelectQuery(query_childs, binds);
        					// Now we can add these binds to the current GroupPattern Node
        					ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
        					gpnt.jjtAddChild(sq,0);
        					sq.jjtSetParent(gpnt);
        					// The group becomes [sub-select, filters..., children after the run].
        					// Example: A, FILTER f, B, BIND x, BIND y, C becomes [sub-select over
        					// A and B with x, y], FILTER f, C.
        					n.jjtSetInitCapacity(1+filter_childs.size()+binds_following.size());
        					n.jjtAddChild(gpnt, 0);
        					gpnt.jjtSetParent(n);
        					int c = 1;
        					for (Node k: filter_childs) {
                					n.jjtAddChild(k,c);
            						k.jjtSetParent(n);
                					c = c+1;
        					}
        					for (Node k: binds_following) {
                					n.jjtAddChild(k,c);
            						k.jjtSetParent(n);
                					c = c+1;
        					}
        					
        					// C may start another run; that is left to the next pass.
        					optimize = true;
        				}
        				else {
        					s.push(n.jjtGetChild(i));
                				i = i+1;
            					
        				}
        			}
        		}
        		else {
        			for(int i = 0; i<n.jjtGetNumChildren(); i++) {
        				s.push(n.jjtGetChild(i));
        			}
        		}
    		}
		return optimize;
	}
}
