/*
 * Rewrites FILTER expressions through UnDefVarFilterOptimizer, telling it which variables are in
 * scope where each filter stands. transformFilters recurses through the tree and gives each child
 * a fresh scope set and filter list, which the recursive call fills, so scopes flow upward by
 * mutation. Filters found under nodes with ids 49 and 50 are passed up through the filters list
 * and revised at the nearest id 48 group, where the sibling scopes are known. allInScopeVars and
 * pfInScopeVars are shared by every filter revision done by one instance.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class FilterScopeOptimizer implements SparqlQueryOptimizer {
    
    /**
     * Passed unchanged to each UnDefVarFilterOptimizer.
     */
    private Map<String,String> funcTypeMap;
    private Set<String> allInScopeVars;
    
    /**
     * Given only to filters that isTopLevelFilter accepts; other filters get an empty set instead.
     */
    private Set<String> pfInScopeVars;

    public FilterScopeOptimizer(Map<String,String> funcTypeMap)
    {
        // Without explicit sets, both shared sets start empty.
        this(funcTypeMap,new HashSet<String>(),new HashSet<String>());
    }
    
    public FilterScopeOptimizer(Map<String,String> funcTypeMap,Set<String> allInScopeVars, Set<String> pfInScopeVars)
    {
        this.funcTypeMap = funcTypeMap;
        this.allInScopeVars = allInScopeVars;
        this.pfInScopeVars = pfInScopeVars;
    }
    @Override
    public Node optimizeQuery(Node node) throws RDFException,
        ParseException {

        // The walk starts at the root with an empty scope, no pending filters, isAlt false and no
        // enclosing graph name.
        transformFilters(node,new HashSet<String>(),new ArrayList<Node>(), false, null);
        
        return node;
    }

    private void transformFilters(Node node,Set<String> inScopeVars, List<Node> filters, boolean isAlt, String graphName) 
    throws RDFException,ParseException {
        
        int curType = ((SimpleNode)node).id;
        
        List<Set<String>> subQueryScopes = new ArrayList<Set<String>>();
        List<List<Node>> subQueryFilters = new ArrayList<List<Node>>();
        
        List<Node> currentFilterList = new ArrayList<Node>();
        List<Node> ownFilterList = new ArrayList<Node>();
        
        Set<String> allSiblingScopes = new HashSet<String>();
        
        String currentGraph = null;
        
        // For an id 51 node whose first child is a triple atom of type 0 or 9, that atom's name is
        // the graph in effect; otherwise the enclosing graphName is inherited.
        if(curType == 51 && node.jjtGetNumChildren()>0){
            SimpleNode graphNode;
            if((graphNode = (SimpleNode)node.jjtGetChild(0)).id == 73){
                ASTTripleAtom curNode = (ASTTripleAtom) graphNode;
                if(curNode.type == 0 || curNode.type == 9)
                    currentGraph = curNode.name;
            }
            
        }
        
        if(currentGraph==null) currentGraph = graphName;
        
        
        for(int i=0 ; i<node.jjtGetNumChildren(); i++)
        {
            Node currentNode = node.jjtGetChild(i);
            
            if(!isGPNT_FILTER(currentNode)){
                
                Set<String> currentSiblingScope = new HashSet<String>();
                subQueryScopes.add(currentSiblingScope);
                ArrayList<Node> innerFilter2= new ArrayList<Node>();
                subQueryFilters.add(innerFilter2);
                
                // The graph name counts as in scope for each non-filter child, except a subquery
                // (id 7) without noGraphMask.
                if(currentGraph!=null)
                    // set graph scope for any non-subquery nodes
                    if(((SimpleNode)currentNode).id==7) {
                        if(((ASTSelectQuery)currentNode).noGraphMask) {
                            currentSiblingScope.add(currentGraph);
                        }
                    } else {
                        currentSiblingScope.add(currentGraph);
                    }
                    
                
                // a subquery with a graph mask does not inherit the current graph
                if(((SimpleNode)currentNode).id==7 
                        && !((ASTSelectQuery)currentNode).noGraphMask)
                {
                    // Children of an id 50 node are walked with isAlt set; such a subquery is also
                    // walked with no graph name at all.
                    transformFilters(currentNode,currentSiblingScope,innerFilter2,(curType==50),null);
                    
                } else {
                    transformFilters(currentNode,currentSiblingScope,innerFilter2,(curType==50),currentGraph);
                }
                
            } else {
                // add a filter node
                currentFilterList.add(((SimpleNode)currentNode).jjtGetChild(0));
                
            }
        }
        
        // Example for a group with children A, B and C: filters found under A see A's variables,
        // those under B see A and B, and those under C see all three. The group's own filters,
        // when isAlt is off, see all three plus whatever inScopeVars already held.
        if(curType==48) {
            
            // with isAlt set, these filters are revised by the parent
            if(isAlt)
                filters.addAll(currentFilterList); // add to parents list
            else 
                ownFilterList.addAll(currentFilterList); // add to own list
            
            //Revise siblings
            for(int i =0;i<subQueryScopes.size();i++)
            {
                allSiblingScopes.addAll(subQueryScopes.get(i));
                List<Node> innerFilter3 = subQueryFilters.get(i);
                
                Iterator<Node> iter2 = innerFilter3.iterator();
                
                while(iter2.hasNext()) {
                    reviseFilter(iter2.next(),allSiblingScopes,funcTypeMap);
                }
            }
     
            // include any other sibling filters in our scope
            allSiblingScopes.addAll(inScopeVars);
            
            // now process the filters of this group
            Iterator<Node> iter2 = ownFilterList.iterator();
            
            while(iter2.hasNext()) {
                reviseFilter(iter2.next(),allSiblingScopes,funcTypeMap);
            }
           
        } else  if(curType==50 || curType == 49){

            // add to parents list for revision at nearest AND parent.
            Iterator<List<Node>> iter1 = subQueryFilters.iterator();
            // Filters collected by the children are not revised here; they are added to the
            // caller's list.
            while(iter1.hasNext()) {
                filters.addAll(iter1.next());
            }
        } else if(curType==73)
        {
            ASTTripleAtom curNode = (ASTTripleAtom) node;
            // add variable to in-scope info
            if(curNode.type==0 || curNode.type == 9){
                // Only atoms of type 0 or 9 add their name to the scope.
                inScopeVars.add(curNode.name);
            }
        }
        
        // A subquery exposes only its select list to the enclosing scope, replacing whatever its
        // children added.
        if(curType==7){
            inScopeVars.clear();
            inScopeVars.addAll(((ASTSelectQuery)node).getselDesc().getSelectList());

        } else if (curType != 54) { // MINUS binds nothing outside it
            // Every other node except id 54 passes its children's scopes up. An id 54 node leaves
            // inScopeVars as it was before its children were walked.
            Iterator<Set<String>> allSiblingScopesIter = subQueryScopes.iterator();
            while(allSiblingScopesIter.hasNext()){
                inScopeVars.addAll(allSiblingScopesIter.next());
            }
        }

    }
    
    /**
     * A filter node is an id 49 node with a single child of id 56; that child is the filter tree
     * that gets revised.
     */
    private boolean isGPNT_FILTER(Node node) 
    {
        boolean isFilterNode = false;
        if ((((SimpleNode)node).id==49
                && node.jjtGetNumChildren() == 1 
                && ((SimpleNode)node.jjtGetChild(0)).id==56))
            isFilterNode= true;

        return isFilterNode;
    }
    
    /**
     * Walks up from the filter tree's parent until it reaches an id 56 node or the root, counting
     * id 48 nodes. The filter is top level when at most one is passed.
     */
    private boolean isTopLevelFilter(Node filterTree){
        boolean isTopLevelFilter = true;
        int groupCount = 0;
        Node currentNode = null;
        currentNode = filterTree.jjtGetParent();
        while(currentNode!=null && ((SimpleNode)currentNode).id!=56)
        {
            if(((SimpleNode)currentNode).id==48) groupCount++;
            currentNode = currentNode.jjtGetParent();
        }
        
        if(groupCount > 1) isTopLevelFilter = false;
        
        return isTopLevelFilter;
    }
    /**
     * The optimizer's result is put in child 0 of the filter tree's parent, which for a filter
     * node is the filter itself. A FilterException is rethrown as RDFException with the same
     * message.
     */
    private void reviseFilter(Node filterTree,Set<String> inScopeVars,Map<String,String> funcTypeMap) 
    throws RDFException,ParseException { 
        Node autoParentNode = filterTree.jjtGetParent(); // if is a filter node
        Node replaceTree = null;
        
        Set<String> topLevelInScopeVars = new HashSet<String>();
        
        if(isTopLevelFilter(filterTree)) topLevelInScopeVars = pfInScopeVars;
        
        SparqlFilterOptimizer filterOptimizer = new UnDefVarFilterOptimizer(inScopeVars,funcTypeMap,allInScopeVars,topLevelInScopeVars);
        try {
            replaceTree = filterOptimizer.optimizeFilter(filterTree);
        } catch (FilterException fe) {
            throw new RDFException(fe.getMessage());
        }
        
        replaceTree.jjtSetParent(autoParentNode);
        autoParentNode.jjtAddChild(replaceTree,0);
    }
    

}
