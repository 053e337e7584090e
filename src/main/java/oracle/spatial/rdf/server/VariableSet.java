package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*--------------------------------------------------------------------
|   VariableSet:  the variables of a parsed pattern, indexed in the
|                 order of their first appearance
*-------------------------------------------------------------------*/
public class VariableSet implements Cloneable {
	/** Variable name to its index (Integer). */
	public Map set = new HashMap ();
	/** Names by index; the result columns of variable i are 8*i to 8*i+7. */
	public List<String> indexedNames = new ArrayList<String> ();

	public void put (String name) {
		// A repeated name keeps the index of its first appearance.
		if (!set.containsKey (name)) {
			set.put (name, Integer.valueOf (indexedNames.size ()));
			indexedNames.add (name);
		}
	}

	/**
	 * Eight type/name pairs per variable, in index order: its value and value id, prefix, suffix,
	 * value type, CLOB value, literal type and language.
	 */
	public String[] returnSignature () {
		// Eight columns per variable, two strings each, so 16 entries. Example: two variables give
		// 32 entries, and the second one starts at entry 16.
		String[] sig = new String[indexedNames.size () * 16];
		int i = 0;
		for (String v : indexedNames) {
			String[] cols = {"VC", v, "NU", v + "$RDFVID", "VC", v + "$_PREFIX", "VC", v + "$_SUFFIX",
				"VC3", v + "$RDFVTYP", "CL", v + "$RDFCLOB", "VC", v + "$RDFLTYP", "VC", v + "$RDFLANG"};
			System.arraycopy (cols, 0, sig, i, cols.length);
			i += cols.length;
		}
		return sig;
	}

	public Object clone () throws CloneNotSupportedException {
		// A new map and list, so entries added to the clone do not reach the original. This method
		// never throws.
		VariableSet ret = new VariableSet ();
		ret.set.putAll (set);
		ret.indexedNames.addAll (indexedNames);
		return ret;
	}
}
