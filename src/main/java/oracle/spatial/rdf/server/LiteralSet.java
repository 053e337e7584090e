/*
 * Keeps a query's literal atoms as keys of two maps and fills in their value IDs from the
 * database. put registers an atom with no ID. resolve then calls a stored lookup procedure for
 * each registered atom. It records the returned ID and, when that ID is positive, an exact ID as
 * well. createUnresolved then uses create to force IDs for every atom still lacking an exact ID.
 * get and getExact read the results, and clone copies both maps into a new set that holds the same
 * atom objects.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.sql.CLOB;

/*--------------------------------------------------------------------
|   LiteralSet:  maintains a set of literal values used in a query.
|                Also resolves literal values into VIDs through the
|                literal table
*-------------------------------------------------------------------*/
public class LiteralSet implements Cloneable {
	/**
	 * Maps each registered atom to its value ID as a decimal string; a null value means registered
	 * but unresolved, so containsLit is true while get returns null.
	 */
	private HashMap set;
	/**
	 * Holds an entry only for atoms that received a positive exact ID from resolve, or any ID from
	 * create.
	 */
	private HashMap setExact;
	
	public LiteralSet () {
		set = new HashMap ();
		setExact = new HashMap ();
	}

	public void clear () {
		set.clear ();
		setExact.clear ();
	}

	public void put (ASTTripleAtom atom) {
		// numeric literal: derive its XSD type from its lexical form
		if (atom.type == 2) {
			// The exponent check runs first: "1.5e3" upper-cases to contain E and becomes double,
			// "1.5" becomes decimal, and "15" becomes integer.
			if (atom.name.toUpperCase ().contains ("E"))
				atom.litType = "http://www.w3.org/2001/XMLSchema#double";
			else if (atom.name.contains ("."))
				atom.litType = "http://www.w3.org/2001/XMLSchema#decimal";
			else
				atom.litType = "http://www.w3.org/2001/XMLSchema#integer";
		}
		// Putting an equal atom again resets its mapped ID to null but leaves any setExact entry
		// in place.
		set.put (atom, null);
	}

	public boolean containsLit (ASTTripleAtom atom) {
		return set.containsKey (atom);
	}

	public boolean containsExactLit (ASTTripleAtom atom) {
		return setExact.containsKey (atom);
	}

	public String get (ASTTripleAtom atom) {
		return (String)set.get (atom);
	}
	
	public String getExact (ASTTripleAtom atom) {
		return (String)setExact.get (atom);
	}
	
    /*--------------------------------------------------------------------
	|  Method: resolve
	|      Resolve lit values into VALUE_IDs.  Long literals are passed
	|      to the lookup as CLOBs.
	+-------------------------------------------------------------------*/
	// Assume that no literals are NULL
	// Assume that value_name is always MDSYS.RDF_VALUE$
	public void resolve (Connection jdbcConn) throws SQLException {
        // Uses the default value table name; the two-argument form takes any table name.
        resolve (jdbcConn, "\"MDSYS\"." + "RDF_VALUE" + "$");
	}
	public void resolve (Connection jdbcConn, String value_table_name)
	  throws SQLException {
		// With nothing registered, no statement is prepared and no database call is made.
		if (set.size () == 0)
			return;
		String cmdst = "{ call MDSYS.RDF_APIS.LOOKUP_LITERAL(?, ?, ?, ?, ?, ?) }";
		CallableStatement cstmt = null;
		CallableStatement cstmtLong = null;
		Clob clob = null;
		try {
			cstmt = jdbcConn.prepareCall (cmdst);
			// One prepared call serves the short literals and one serves the long ones, and each
			// is reused across all iterations.
			cstmtLong = jdbcConn.prepareCall (cmdst);
			Set litset = set.keySet ();
			Iterator tset = litset.iterator ();
			while (tset.hasNext ()) {
				ASTTripleAtom lit = (ASTTripleAtom)tset.next ();
				// With each iteration, determine byte length and pass the
				// value as a string if short and as a CLOB otherwise.
				int bytelen = QueryUtils
					.computeConstTermLen (lit.name, lit.litLang, lit.litType);
				// The measured length includes language and type, so a short lexical value with a
				// long type URI can still take the CLOB path.
				if (bytelen <= 4000) {
					cstmt.setString (1, value_table_name);
					cstmt.setString (2, lit.name);
					cstmt.setString (3, lit.literalHasType () ? lit.litType : null);
					cstmt.setString (4, lit.literalHasLang () ? lit.litLang : null);
					cstmt.registerOutParameter (5, Types.NUMERIC, 0);
					cstmt.registerOutParameter (6, Types.NUMERIC, 0);
					cstmt.execute ();
					long id = cstmt.getLong (5);
					// A non-positive ID leaves the atom mapped to null, and the exact ID is read
					// only after a positive main ID.
					if (id > 0) {
						set.put (lit, Long.toString (id));
						long exact_id = cstmt.getLong (6);
						if (exact_id > 0) {
							setExact.put (lit, Long.toString (exact_id));
						}
					}
				}
				else {
					cstmtLong.setString (1, value_table_name);
					// At most one temporary CLOB is live at a time; each is freed before the next
					// is made, and the finally block frees the last one.
					if (clob != null) {
						clob.free ();
						clob = null;
					}
					clob = CLOB.createTemporary (jdbcConn, false,
							CLOB.DURATION_SESSION);
					clob.setString (1, lit.name);
					cstmtLong.setClob (2, clob);
					cstmtLong.setString (3, lit.literalHasType () ? lit.litType : null);
					cstmtLong.setString (4, lit.literalHasLang () ? lit.litLang : null);
					cstmtLong.registerOutParameter (5, Types.NUMERIC, 0);
					cstmtLong.registerOutParameter (6, Types.NUMERIC, 0);
					cstmtLong.execute ();
					long id = cstmtLong.getLong (5);
					if (id > 0) {
						set.put (lit, Long.toString (id));
						long exact_id = cstmtLong.getLong (6);
						if (exact_id > 0) {
							setExact.put (lit, Long.toString (exact_id));
						}
					}
				}
			} // while
		} finally {
			if (cstmt != null) cstmt.close ();
			if (cstmtLong != null) cstmtLong.close ();
			if (clob != null) clob.free ();
		}
	}

    /*--------------------------------------------------------------------
	|  Method: create
	|      Force create a VALUE_ID for this atom.
	+-------------------------------------------------------------------*/
	public void create (Connection jdbcConn, ASTTripleAtom atom)
			throws SQLException {
		// This procedure takes no table name and has three out parameters, of which only the first
		// two are read.
		String cmdst = "{ call mdsys.rdf_apis_internal.lookup_create_literal(?, ?, ?, ?, ?, ?) }";
    	CallableStatement cstmt = null;
    	try {
    		cstmt = jdbcConn.prepareCall (cmdst);
    		cstmt.setString (1, atom.name);
    		cstmt.setString (2, atom.literalHasType () ? atom.litType : null);
			cstmt.setString (3, atom.literalHasLang () ? atom.litLang : null);
    		cstmt.registerOutParameter (4, java.sql.Types.NUMERIC, 0);
    		cstmt.registerOutParameter (5, java.sql.Types.NUMERIC, 0);
    		cstmt.registerOutParameter (6, java.sql.Types.NUMERIC, 0);
    		cstmt.execute ();
    		long vid = cstmt.getLong (4);
    		long videxact = cstmt.getLong (5);
    		// Both IDs are stored without the positivity checks that resolve applies.
    		set.put (atom, Long.toString (vid));
			setExact.put (atom, Long.toString (videxact));
    	}
    	finally {
    		if (cstmt != null) cstmt.close ();
    	}
	}

    /*--------------------------------------------------------------------
	|  Method: createUnresolved
	|      Force creates VALUE_IDs for all unresolved atoms.
	+-------------------------------------------------------------------*/
	public void createUnresolved (Connection jdbcConn)
			throws SQLException {
		Set litset = set.keySet ();
		Iterator tset = litset.iterator ();
		while (tset.hasNext ()) {
			ASTTripleAtom lit = (ASTTripleAtom)tset.next ();
			// An atom with a main ID but no exact ID is also sent to create. create only replaces
			// values of keys already present, so iterating the key view while it writes does not
			// change the map's structure.
			if (setExact.get (lit) == null) {
				create (jdbcConn, lit);
			}
		}
	}

	public String toString () {
		String s = "";
		Set litset = set.keySet ();
		Iterator tset = litset.iterator ();
		String val = null, valExact = null;
		while (tset.hasNext ()) {
			ASTTripleAtom lit = (ASTTripleAtom)tset.next ();
			val = (String)set.get (lit);
			valExact = (String)setExact.get (lit);
			// Unresolved entries print their IDs as null.
			s += lit.toString () + " -> " + val
					+ " (exact: " + valExact + ")\n";
		}
		return s;
	}

	public Object clone () throws CloneNotSupportedException {
		LiteralSet ret = new LiteralSet ();
		// The new maps hold the same atom and string objects, but later puts on either copy do not
		// affect the other.
		ret.set.putAll (set);
		ret.setExact.putAll (setExact);
		return ret;
	}
}
