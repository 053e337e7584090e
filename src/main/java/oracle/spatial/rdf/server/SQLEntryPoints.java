/*
 * Every public method here is a static entry point that opens the default in-database connection,
 * wraps it in an engine and forwards its arguments unchanged except for the prefix map. Prefix
 * maps pass through setupNamespaceMap, so the engines always see the default prefixes merged with
 * the caller's. getEngine builds a TranslateEngine and applies the options string before any
 * engine method runs. updateModel is the one path to UpdateEngine, and it refreshes the shared
 * static rdfgDesc on its connection before the update starts. The two ARRAY helpers turn database
 * collections into plain Java arrays.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * The entry points that the database calls. Each one runs on the database's
 * default connection (jdbc:oracle:kprb:) and hands the call on to
 * TranslateEngine or UpdateEngine.
 */
public class SQLEntryPoints {

    /**
     * Descriptor of the graph-name collection type that UpdateEngine binds
     * as an ARRAY. Set up by updateModel before the update runs.
     */
    public static ArrayDescriptor rdfgDesc;

    /**
     * The SQL collection type that updateModel passes to ArrayDescriptor.createDescriptor.
     */
    static final String RDF_GRAPHS_TYPE = "MDSYS.RDF_GRAPHS";

    private static Connection getDefaultConnection() throws SQLException {
        // The kprb URL names the server-side connection of the calling session, so each call asks
        // DriverManager for it again rather than holding a connection in a field.
        return DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    /**
     * Returns the default prefix map with the given prefixes added; a given
     * prefix overrides a default one. With null, the default prefixes alone.
     */
    public static HashMap setupNamespaceMap(HashMap namespaces) {
        // A new map is built on every call, so the caller's map is only read, never changed.
        HashMap map = new HashMap();
        map.put("rdf", RDFConstants.rdfnsp);
        map.put("rdfs", RDFConstants.rdfsnsp);
        map.put("xsd", RDFConstants.xsdnsp);
        map.put("owl", RDFConstants.owlnsp);
        map.put("dc", RDFConstants.dcnsp);
        map.put("dcterms", RDFConstants.dctermsnsp);
        map.put("orardf", RDFConstants.orardfnsp);
        map.put("ogc", RDFConstants.OGC_GEOSPARQL_NS);
        // Putting the given entries after the defaults lets them win: a given "rdf" mapping
        // replaces the default rdf namespace, and any other given prefix is added.
        if (namespaces != null) {
            map.putAll(namespaces);
        }
        return map;
    }

    /**
     * A null ARRAY gives null, not an empty array.
     */
    public static long[] getlongArray(ARRAY array) throws SQLException {
        if (array == null) return null;
        Object[] values = (Object[])array.getArray();
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each element must be a Number; longValue drops any fraction, so 3.9 becomes 3. A
            // null element fails here with a NullPointerException.
            result[i] = ((Number)values[i]).longValue();
        }
        return result;
    }

    public static String[] getStringArray(ARRAY array) throws SQLException {
        if (array == null) return null;
        Object[] values = (Object[])array.getArray();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each element must be a String or null; any other type fails here with a
            // ClassCastException.
            result[i] = (String)values[i];
        }
        return result;
    }

    /**
     * The flag goes to the engine constructor, while options are applied through setOptions before
     * the engine is handed back.
     */
    private static TranslateEngine getEngine(int flag, String options)
        throws SQLException {
        TranslateEngine engine = new TranslateEngine(flag, getDefaultConnection());
        engine.setOptions(options);
        return engine;
    }

    /**
     * Translates the query pattern into SQL; see
     * TranslateEngine.translateQueryPattern for the other parameters.
     */
    public static String translateQueryPattern(int flag, String options,
                                               int[] xv,
                                               String pattern,
                                               String[] networks,
                                               String canonicalGraphRef,
                                               long networkId,
                                               String networkSource,
                                               long[] entailedNetworks,
                                               long[] unnamedGraphs,
                                               long[] namedGraphs,
                                               String[] iValuesTables,
                                               HashMap namespaces,
                                               String jsGraphTable,
                                               String[][] szSignatures,
                                               int[] specialFlags,
                                               String[] szDefaultNamedGraphs,
                                               int[] networkTypes,
                                               int modelFlag,
                                               String sglOwner,
                                               String sglName)
        throws SQLException, ParseException, RDFException, TypeException,
               FilterException {
        // The list the engine receives as its cut variable ids starts empty for each call.
        List<Integer> cutVarIds = new ArrayList<Integer>();
        return getEngine(flag, options).translateQueryPattern(xv, pattern,
            networks, canonicalGraphRef, networkId, networkSource,
            entailedNetworks, unnamedGraphs, namedGraphs, iValuesTables,
            setupNamespaceMap(namespaces), jsGraphTable, szSignatures,
            specialFlags, cutVarIds, szDefaultNamedGraphs, networkTypes,
            modelFlag, sglOwner, sglName);
    }

    public static String[] getPatternVariables(int flag, String pattern,
                                               String options)
        throws SQLException, ParseException, RDFException {
        // The options string reaches the engine twice: once through getEngine and once as an
        // argument to getPatternVariables.
        return getEngine(flag, options).getPatternVariables(pattern, options);
    }

    public static void getSources(String pattern, String options,
                                  HashMap namespaces,
                                  Collection<String> defaultGraphs,
                                  Collection<String> namedGraphs)
        throws SQLException, ParseException, RDFException {
        // Uses flag 0, and the two graph collections are handed to the engine as they are.
        getEngine(0, options).getSources(pattern,
            setupNamespaceMap(namespaces), defaultGraphs, namedGraphs);
    }

    public static String parseAndUnparse(String pattern, String options)
        throws SQLException, ParseException, RDFException {
        return getEngine(0, options).parseAndUnparse(pattern);
    }

    public static long[] expandPattern(String[] ante, String[] conq,
                                       HashMap namespaces,
                                       int[] conqNTriples, int[] conqNVars,
                                       String sglOwner, String sglName)
        throws SQLException, ParseException, RDFException {
        // A null options string is passed to setOptions for the rule expansion and VPD calls.
        return getEngine(0, null).expandPattern(ante, conq,
            setupNamespaceMap(namespaces), conqNTriples, conqNVars,
            sglOwner, sglName);
    }

    public static ArrayList<String> processVPDPatterns(String[] ante,
                                                       String[] conq,
                                                       HashMap namespaces)
        throws SQLException, ParseException, RDFException {
        return getEngine(0, null).processVPDPatterns(ante, conq,
            setupNamespaceMap(namespaces));
    }

    /**
     * Runs a SPARQL Update against the application table of a model; see
     * the UpdateEngine constructor for the parameters.
     */
    public static void updateModel(String update, String applyModel,
                                   long applyModelId, String modelOwner,
                                   String appTabName, String appColName,
                                   String[] matchModels, String precompIdx,
                                   long precompIdxId, String matchIndexStatus,
                                   String vmView, int vmViewFlag,
                                   String matchOptions, String options,
                                   String currSchema, String currUser,
                                   String ts, int ctxFlag,
                                   String networkOwner, String networkName)
        throws SQLException, ParseException, RDFException, TypeException,
               FilterException {
        Connection conn = getDefaultConnection();
        // The descriptor must be created on the same connection before UpdateEngine is built,
        // because the engine binds graph names as an ARRAY of this type. As a static field, it is
        // replaced on every call.
        rdfgDesc = ArrayDescriptor.createDescriptor(RDF_GRAPHS_TYPE, conn);
        // The engine is constructed and runs doUpdate at once; exceptions from either step reach
        // the caller unchanged.
        new UpdateEngine(conn, applyModel, applyModelId, modelOwner,
            appTabName, appColName, matchModels, precompIdx, precompIdxId,
            matchIndexStatus, vmView, vmViewFlag, matchOptions, options,
            currSchema, currUser, ts, ctxFlag, networkOwner, networkName)
            .doUpdate(update);
    }
}
