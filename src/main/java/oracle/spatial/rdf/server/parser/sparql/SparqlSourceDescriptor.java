/*
 * Records the dataset of one query: the FROM graphs, the FROM NAMED graphs and, for an update, the
 * WITH graph together with whether the default graph was taken from it. Graphs are added one at a
 * time through the adders or copied in through the two-argument constructor. printSPARQLText turns
 * the two lists back into FROM clauses. clone copies both lists into fresh ArrayLists and copies
 * the WITH fields, so a copy and its original do not share graph lists.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SparqlSourceDescriptor {
	
	private Collection<String> defaultGraphs = new ArrayList<String>();
	private Collection<String> namedGraphs = new ArrayList<String>();
	/** WITH graph of an update, without angle brackets; null if none. */
	private String withGraph = null;
	/** Set when the default graph was taken from the WITH graph. */
	private boolean defaultFromWith = false;
	
	public SparqlSourceDescriptor () {
		super ();
		namedGraphs = new ArrayList<String>();
	}
	
	/**
	 * Copies the elements of both collections, so later changes to the arguments do not reach this
	 * descriptor.
	 */
	public SparqlSourceDescriptor (Collection<String> defaultGraphs1, Collection<String> namedGraphs1) {
		super ();
		defaultGraphs.addAll(defaultGraphs1);
		namedGraphs = new ArrayList<String>();
		namedGraphs.addAll(namedGraphs1);
	}
	
	protected Object clone () throws CloneNotSupportedException {
		SparqlSourceDescriptor newSrcDesc = new SparqlSourceDescriptor (defaultGraphs, namedGraphs);
		newSrcDesc.withGraph = withGraph;
		newSrcDesc.defaultFromWith = defaultFromWith;
		return newSrcDesc;
	}
	
	
	public void addDefaultGraph (String graphURI) {
		defaultGraphs.add(graphURI);
	}
	
	public void addNamedGraph (String graphURI) {
		namedGraphs.add(graphURI);
	}
	
	/**
	 * Like getNamedGraphs, returns the live list, so a caller's additions change this descriptor
	 * and its printed text.
	 */
	public Collection <String> getDefaultGraphs  () {
		return defaultGraphs;
	}

	public Collection <String> getNamedGraphs () {
		return  namedGraphs;
	}

	public void setWithGraph (String graphURI) {
		withGraph = graphURI;
	}

	public String getWithGraph () {
		return withGraph;
	}

	public void setDefaultFromWith (boolean bVal) {
		defaultFromWith = bVal;
	}

	public boolean getDefaultFromWith () {
		return defaultFromWith;
	}
	
	/**
	 * Lists only the default and named graphs; the WITH graph and its flag are not shown.
	 */
	public String toString (String indent) {
		String returnVal = indent + "====== Source Desc ========\n";
		
		returnVal += indent + "Default Graphs [";
		Iterator<String>defaults = defaultGraphs.iterator();
		while (defaults.hasNext()) {
			String aDef = defaults.next ();
			returnVal +=" " + aDef;
		}
		returnVal += "]\n";
		
		returnVal += indent + "Named Graphs [";
		Iterator<String>namedg = namedGraphs.iterator();
		while (namedg.hasNext()) {
			String aName = namedg.next ();
			returnVal +=" " + aName;
		}
		returnVal += "]\n";
		
		returnVal += indent + "============================\n";
		
		return returnVal;
	}

	
	/**
	 * Each entry is written as stored, default graphs first. Defaults {a} and named {b} give "FROM
	 * a FROM NAMED b " with a trailing space, and empty lists give an empty string.
	 */
	public String printSPARQLText () {
		StringBuffer returnValBuf = new StringBuffer ();
		Iterator<String>defaults = defaultGraphs.iterator();
		while (defaults.hasNext()) {
			String aDef = defaults.next ();
			returnValBuf.append("FROM ");
			returnValBuf.append(aDef);
			returnValBuf.append(" ");
		}
		Iterator<String>namedg = namedGraphs.iterator();
		while (namedg.hasNext()) {
			String aName = namedg.next ();
			returnValBuf.append("FROM NAMED ");
			returnValBuf.append(aName);
			returnValBuf.append(" ");
		}
		
		return returnValBuf.toString();
	}

}
