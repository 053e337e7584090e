package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*--------------------------------------------------------------------
|   URIset:  maintains the set of IRIs used in a query.
|            Also resolves the IRIs into VIDs through the value table
*-------------------------------------------------------------------*/
public class URIset implements Cloneable {
	/**
	 * Keys are the IRIs of the query, without angle brackets. A value stays null until resolve or
	 * create finds a VALUE_ID for that IRI.
	 */
	private HashMap set;

	public URIset () {
		set = new HashMap ();
	}

	public void clear () {
		set.clear ();
	}

	/** Adding an IRI that is already present keeps its resolved id. */
	public void put (String iri) {
		// A null value marks an IRI as unresolved, so containsKey is needed to tell a missing IRI
		// from an unresolved one.
		if (!set.containsKey (iri))
			set.put (iri, null);
	}

	/** The decimal VALUE_ID of the IRI, or null if unresolved. */
	public String get (String iri) {
		return (String)set.get (iri);
	}

	/** The VALUE_IDs of the IRIs, in their order; 0 for one that is unresolved. */
	public long[] getIds (String[] iris) {
		long[] ids = new long[iris.length];
		for (int i = 0; i < iris.length; i++) {
			String id = get (iris[i]);
			// An unresolved IRI maps to 0, never to null.
			ids[i] = id == null ? 0 : Long.parseLong (id);
		}
		return ids;
	}

    /*--------------------------------------------------------------------
	|  Method: resolve
	|      Resolve IRIs into VALUE_IDs of the value table.
	+-------------------------------------------------------------------*/
	public void resolve (Connection jdbcConn) throws SQLException {
		resolve (jdbcConn, "\"MDSYS\"." + "RDF_VALUE" + "$");
	}
	public void resolve (Connection jdbcConn, String value_table_name)
	  throws SQLException {
		// An empty set prepares no statement.
		if (set.size () == 0)
			return;
		PreparedStatement stmt = null;
		try {
			// Only 'UR' rows match, so a literal with the same name is never taken. The one
			// statement is reused for every IRI.
			stmt = jdbcConn.prepareStatement ("SELECT VALUE_ID FROM " + value_table_name
				+ " WHERE VALUE_NAME = ? AND VALUE_TYPE = 'UR'");
			Iterator tset = set.keySet ().iterator ();
			while (tset.hasNext ()) {
				String iri = (String)tset.next ();
				stmt.setString (1, iri);
				ResultSet rs = stmt.executeQuery ();
				// An IRI that is not found keeps a null value.
				if (rs.next ())
					set.put (iri, Long.toString (rs.getLong (1)));
				rs.close ();
			}
		} finally {
			if (stmt != null) stmt.close ();
		}
	}

    /*--------------------------------------------------------------------
	|  Method: create
	|      Force create a VALUE_ID for this IRI.
	+-------------------------------------------------------------------*/
	public void create (Connection jdbcConn, String iri) throws SQLException {
		CallableStatement cstmt = null;
		try {
			cstmt = jdbcConn.prepareCall ("{ call mdsys.rdf_apis_internal.lookup_create_uri(?, ?) }");
			cstmt.setString (1, iri);
			cstmt.registerOutParameter (2, Types.NUMERIC, 0);
			cstmt.execute ();
			// Overwrites any id already held for this IRI.
			set.put (iri, Long.toString (cstmt.getLong (2)));
		} finally {
			if (cstmt != null) cstmt.close ();
		}
	}

    /*--------------------------------------------------------------------
	|  Method: createUnresolved
	|      Force creates VALUE_IDs for all unresolved IRIs.
	+-------------------------------------------------------------------*/
	public void createUnresolved (Connection jdbcConn) throws SQLException {
		Iterator tset = set.keySet ().iterator ();
		while (tset.hasNext ()) {
			String iri = (String)tset.next ();
			// create only replaces the value of a key already present, so the iteration can go on.
			if (set.get (iri) == null)
				create (jdbcConn, iri);
		}
	}

    /*--------------------------------------------------------------------
	|  Method: updateToCanonicalIDs
	|      Replaces resolved ids by their canonical (owl:sameAs) ids, read
	|      from the table <pfx><canonGraph> (VALUE_ID, CANON_ID). Ids with
	|      no row there are kept.
	+-------------------------------------------------------------------*/
	public void updateToCanonicalIDs (Connection jdbcConn, String canonGraph, String pfx)
	  throws SQLException {
		if (canonGraph == null || set.size () == 0)
			return;
		PreparedStatement stmt = null;
		try {
			// A null prefix is treated as empty; prefix "X_" and graph "G" give the table X_G.
			stmt = jdbcConn.prepareStatement ("SELECT CANON_ID FROM " + (pfx == null ? "" : pfx)
				+ canonGraph + " WHERE VALUE_ID = ?");
			Iterator it = set.entrySet ().iterator ();
			while (it.hasNext ()) {
				Map.Entry e = (Map.Entry)it.next ();
				// Unresolved IRIs have no id to map and are skipped.
				if (e.getValue () == null)
					continue;
				stmt.setLong (1, Long.parseLong ((String)e.getValue ()));
				ResultSet rs = stmt.executeQuery ();
				if (rs.next ())
					e.setValue (Long.toString (rs.getLong (1)));
				rs.close ();
			}
		} finally {
			if (stmt != null) stmt.close ();
		}
	}

	public String toString () {
		String s = "";
		Iterator tset = set.keySet ().iterator ();
		while (tset.hasNext ()) {
			String iri = (String)tset.next ();
			// An unresolved IRI prints as "null".
			s += "<" + iri + "> -> " + set.get (iri) + "\n";
		}
		return s;
	}

	/**
	 * The map is copied; the IRI and id strings are shared with the original.
	 */
	public Object clone () throws CloneNotSupportedException {
		URIset ret = new URIset ();
		ret.set.putAll (set);
		return ret;
	}
}
