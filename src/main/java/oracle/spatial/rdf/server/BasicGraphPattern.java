/*
 * Holds the triples of a basic graph pattern and an index of their distinct terms by position.
 * Each time triples are added through addTriplesBlock or addAll, the index is cleared and rebuilt
 * by populateElements. That rebuild records, for every term-and-position pair, the triples that
 * use it and how often it occurs. SPARQLTriplesBlock inputs are converted to TriplesBlock from
 * their subject, predicate, object and path. Equality and hashing use only the triples list.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BasicGraphPattern {
	List<TriplesBlock> TBList = new ArrayList<TriplesBlock>();
	/**
	 * Keyed by the term's toString plus a comma and its position: 0 for subject, 1 for predicate,
	 * 2 for object. The same variable used as subject and as object therefore gets two entries.
	 */
	Map<String,BGPNodeInfo>BGPelements = new HashMap<String,BGPNodeInfo>();
	
	public BasicGraphPattern(){
	}

	public void populateTriplesList(List<TriplesBlock> TBL){
		TBList.addAll(TBL);
		populateElements();
	}
	
	public void addTriplesBlock(TriplesBlock t) {
		TBList.add(t);
		BGPelements.clear();
		populateElements();
	}

	private static TriplesBlock toTriplesBlock(SPARQLTriplesBlock t, SQLGenContext context) {
		SimpleNode[] nodes = new SimpleNode[3];
		nodes[0] = t.getSubject();
		nodes[1] = t.getPredicate();
		nodes[2] = t.getObject();
		return new TriplesBlock(nodes, context, t.getPath());
	}
	public void addTriplesBlock(SPARQLTriplesBlock t, SQLGenContext context) {
		addTriplesBlock(toTriplesBlock(t, context));
	}
	public void addAll(List <? extends SPARQLTriplesBlock> TL, SQLGenContext context){
		for (SPARQLTriplesBlock t:TL){
			TBList.add(toTriplesBlock(t, context));			
		}
		BGPelements.clear();
		populateElements();
	}
	
	public List<TriplesBlock> getTriplesList(){
		return Collections.unmodifiableList(TBList);
	}

	/**
	 * Triples are walked from last to first, and each triple's positions from object to subject;
	 * index numbers each new key in that visiting order. Example, for terms printing as ?s :p ?o
	 * then ?o :q ?x: the second triple gives ?x,2=0, :q,1=1 and ?o,0=2, and the first gives
	 * ?o,2=3, :p,1=4 and ?s,0=5.
	 */
	private void populateElements(){
		int index = 0;
		for (int j = TBList.size()-1; j>=0; j--){
			TriplesBlock s = TBList.get(j);
			for (int i = 2; i >=0; i--){
				String nodestrings = "";
				String var = "";
				switch (i){
				case 0: nodestrings = s.getSubject().toString(); break;
				case 1: nodestrings = s.getPredicate().toString(); break;
				case 2: nodestrings = s.getObject().toString(); break;
				default: nodestrings = "";
				}
				var = nodestrings + "," + new Integer(i).toString();
				if (!BGPelements.containsKey(var)){
					BGPNodeInfo newNode = null;

					
					if (i == 0){
				   	newNode = new BGPNodeInfo(var, new Integer(index).toString(),
                                                "subject",
                                                Integer.toString(
                                                    s.getSubject().getType()),
                                                    s.getSubject().getLitLang(),
                                                    s.getSubject().getLitType(),
                                                        0, 1, 1);
					// Alias lists hold triple indices, so for repeated keys they fill in
					// descending order.
					newNode.addToAliasList(j);
				   }
					if (i == 1){
				   	newNode = new BGPNodeInfo(var, new Integer(index).toString(),
                                                "predicate", 
                                                Integer.toString(
                                                    s.getPredicate().getType()),
                                                    s.getPredicate().getLitLang(),
                                                    s.getPredicate().getLitType(),
                                                                    -1, -1,1);
					newNode.addToAliasList(j);
				   }
					if (i == 2){
				   	newNode = new BGPNodeInfo(var, new Integer(index).toString(),
                                                "object",                                            
                                                Integer.toString(s.getObject().getType()),
                                                    s.getObject().getLitLang(),
                                                    s.getObject().getLitType(),
                                                    1, 0, 1);
					newNode.addToAliasList(j);
				 	}
					BGPelements.put(var, newNode);
					index++;
				}
				else{
					// A repeated key adds the triple to its alias list and bumps occurrences; a
					// subject also bumps out-degree, and an object bumps in-degree.
					BGPNodeInfo tempnode =BGPelements.get(var);
					tempnode.addToAliasList(j);
					if (i == 0){
						tempnode.IncrementOutDegree();
                                                tempnode.IncrementOccurences();
                                        }
					if (i == 1)
                                                tempnode.IncrementOccurences();
					if (i == 2){
						tempnode.IncrementInDegree();
                                                tempnode.IncrementOccurences();
                                        }

					}
		
			}

                }	
     }
	
	public int numTriples(){
		return TBList.size();
	}
	
	@Override
	public int hashCode() {
		int hash = 17;
		// getTriplesList wraps TBList, so the hash follows the list of triples and agrees with
		// equals, which also ignores BGPelements.
		hash = 31 * hash + (null == getTriplesList() ? 0 : getTriplesList().hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof BasicGraphPattern) {
			BasicGraphPattern otherBGP = (BasicGraphPattern)obj;
			if ((this.getTriplesList() == null) && (otherBGP.getTriplesList() == null))
				return true;
			if ((this.getTriplesList() != null) && (otherBGP.getTriplesList() != null) && this.getTriplesList().equals(otherBGP.getTriplesList()))
				return true;
		}
		return false;
	}

	@Override
	public String toString(){
		String retString = new String();
		for (TriplesBlock t:TBList){
			retString = retString + t.toString() + "\n";
		}
		// BGPelements is a HashMap, so these lines come out in no fixed order.
		for (String ss:BGPelements.keySet()){
			retString = retString + BGPelements.get(ss).toString() + "\n";
		}
		return retString;
	}

            public String toString(String spacer){
		String retString = new String();
		for (TriplesBlock t:TBList){
			retString = retString + spacer + t.toString() + "\n";
		}
		for (String ss:BGPelements.keySet()){
			retString = retString + spacer + BGPelements.get(ss).toString() + "\n";
		}
		return retString;
	}
}
