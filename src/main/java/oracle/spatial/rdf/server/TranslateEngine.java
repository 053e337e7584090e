package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Implements the core translation logic of SQLEntryPoints.
 */
public class TranslateEngine {
    sparqlParse parser;
    Connection conn;
    int  flag;
    static final String RDF_TERMS_ONLY = "RDFT_ONLY=T";
    static final String PLUS_RDF_TERMS = "PLUS_RDFT=T";
    static final String VC_TERMS_ONLY = "RDFT_ONLY=VC";
    static final String PLUS_VC_TERMS = "PLUS_RDFT=VC";
    static final String TOP_DOWN_TRANS = "TOP_DOWN_TRANS=T";
    static final String PG_MATCH = "PG_MATCH=T";
    static final String NO_SRID_MSG = "Unable to retrieve SRID value for semantic network";
    static final String NO_DIM_MSG = "Unable to retrieve Dimension value for semantic network";

    static final int FLAG_PROJECTALL = 0x01;

    /**
     *  Specifies whether VPD policies are in place on one or more of the
     *  semantic models, and in such a case, if the translation engine should
     *  enforce the policies.
     */
    static final int FLAG_ENFORCEVPD = 0x02;

    /**
     *  Specifies if FROM [NAMED] clauses should be used as the model
     *  list for query or not.
     */
    static final int FLAG_FROM_START = 0x04;

    /**
     * When semantic search ("CTX=T") is on, this flag specifies whether
     * the input Sparql pattern contains a CONTEXT block.
     */
    static final int FLAG_CTX_SPEC_SPARQL    = 0x08;

    /**
     * When semantic search ("CTX=T") is on, this flag specifies whether
     * the "CTX:" syntax is followed or not. Note: the "CTX:" syntax is
     * an Oracle extension to standard SPARQL, it positons the search term
     * first, then on may place the paranthesized variable or CONTEXT("...")
     * of the context right after "CTX:".
     */
    static final int FLAG_CTX_PLUS_SPARQL    = 0x10;

    /**
     * When an empty default graph is encountered in the FROM clause,
     * use all unnamed graphs in default graph.
     */
    static final int FLAG_NG_ALL_UNNAMED = 0x20;

    /**
     * When an empty default graph is encountered in the FROM clause, and
     * if FLAG_NG_ALL_UNNAMED is set, use ENTAILMENT to find the unnamed
     * graphs to use when reifing default graph.
     */
    static final int FLAG_USE_ENT_UNNAMED = 0x40;

    /**
     * When an empty default graph is encountered in the FROM clause, and
     * if FLAG_USE_ENT_UNNAMED is set, use SDO_RDF_MATCH to match pattern
     * to find the unnamed graphs to use when reifing default graph.
     */
    static final int FLAG_MATCH_UNNAMED = 0x80;

    /**
     * ONLY default graph is empty
     */
    static final int FLAG_NONEMPTY_NAMED = 0x100;
    
    /**
     * Enable STRICT_DEFAULT option if 
     *  - no UNION is found
     *  - OPTIONAL blocks are not nested
     */
    static final int FLAG_STRICT_DEFAULT = 0x200;
    
    /**
     * Add missing IS NOT NULL& VALUE_TYPE constraints to Projected Variables
     */
    static final int FLAG_CONS_STRICT = 0x400;
    
    /**
     * Add missing DISTINCT constraints to Projected Variables
     */
    static final int FLAG_CONS_UNIQUE = 0x800;
    
    static final int FLAG_CONS_NO_CONST_PROJ = 0x1000;
    
    /**
     * Make ValueType Consistent & Canonicalize Projection    
     */
    static final int FLAG_PROJ_CANON = 0x2000;
    
    /**
     * Set when the FILTER clauses of the query cannot be translated exactly.
     */
    static final int FLAG_BAD_FILTER         = 0x01;

    /**
     * Set when the translated query exceeds the max query rewrite length
     */
    static final int FLAG_LONG_QUERY         = 0x02;

    /**
     * Set when a UNION is found in the query
     */
    static final int FLAG_UNION_QUERY        = 0x04;

    /**
     * Set when a ORDER-BY clause is found in the translation
     */
    static final int FLAG_ORDER_BY_QUERY     = 0x08;
    
    /**
     * Set when a SELECT DISTINCT clause is found in the select clause
     */
    static final int FLAG_DISTICT_QUERY      = 0x10;

    static final int MAX_REWRITE_LENGTH = 64536;

    public static final int    MAX_VC_LEN    = 4000;
    public static final int CLOB_CHUNK_SIZE = 3500;
    public static final String  MDSYS_RDFVTAB = "\"MDSYS\".RDF_VALUE$";

    public static String DEFAULT_Q_HINT = "NO_MERGE(R)";
    public static String NO_SWAP_HINT   = "NO_SWAP_JOIN_INPUTS(R)";

    private String m_szOptions = " ";
    
    public String getOptions(){ return m_szOptions;}    

    /**
     * Set up the jenaHTHint from the map.
     *
     * @param   map   map that contain the jena option
     * @param   context the context
     *
     * @throws  RDFException  Invalid option
     *
     **/
    public void setJenaOptions(HashMap map, SQLGenContext context)
        throws RDFException {

        // Set the Hash table hint & the Filter Subject flag
        context.jenaHTHint = "";
        context.jenaFSHint = "";
        // The option must be surrounded by single spaces in m_szOptions to match, so it cannot be
        // the first or last token without padding.
        if (m_szOptions.contains(" USE_JENA_HINTS=T ")) {
            context.jenaHTHint = " ALLOW_DUP=T ";
            String prefix="http://oracle.com/semtech#";
            int    prefixLen = prefix.length();

            // Now extract the hash table hint from JENA_OPTIONS
            if (map.containsKey("ORACLE_SEM_HT_NS")) {
                String szJenaOpt = (String)map.get("ORACLE_SEM_HT_NS");
                if (szJenaOpt.startsWith(prefix)) {
                     // Only values starting with the semtech prefix are used; the prefix is
                     // dropped and the rest becomes the hint body.
                     String szValue = szJenaOpt.substring(prefixLen);

                     context.jenaHTHint += "HINT0 = { " + szValue + " }";
                }
            }

            // Now extract the filter subject options from ORACLE_SEM_FS_NS
            if (map.containsKey("ORACLE_SEM_FS_NS")) {
                String szJenaOpt = (String)map.get("ORACLE_SEM_FS_NS");
                if (szJenaOpt.startsWith(prefix)) {
                     String szValue = szJenaOpt.substring(prefixLen);
                     szValue = szValue.toUpperCase();

                     // Create list of boolean options
                     Map<String, String> boolOptions = new HashMap<String, String>();
                     boolOptions.put("INF_ONLY", "INF_ONLY=T");
                     boolOptions.put("STRICT_DEFAULT=T", "STRICT_DEFAULT=T");
                     
                     // Create list that is really an RDF_MATCH Option
                     Map<String, String> matchOptions = new HashMap<String, String>();
                     matchOptions.put("ALLOW_DUP=F", "ALLOW_DUP=T");
                     
                     // Create list of all options which are taken as
                     // <HINT>(<value>)
                     Map<String, String> plainOptions = new HashMap<String, String>();
                     plainOptions.put("DEGREE", "PARALLEL");
                     plainOptions.put("DOP", "PARALLEL");
                     plainOptions.put("ODS", "DYNAMIC_SAMPLING");
                     
                     // Create a map of option that goes in the final query
                     Map<String, String> finalOptions = new HashMap<String, String>();
                     finalOptions.put("RESULT_CACHE", "RESULT_CACHE");

                     // Process each comma-separated option
                     String[] szOptions = szValue.split(",");
                     for (int i=0; i<szOptions.length; i++) {
                         String szOneVal = szOptions[i];
                         
                         // RDF_MATCH boolean option
                         if (boolOptions.containsKey(szOneVal)) {
                             // Boolean options are appended in the order given, so a later
                             // ALLOW_DUP=F still removes only the ALLOW_DUP=T text.
                             context.jenaHTHint += " " + boolOptions.get(szOneVal);
                         }
                         
                         // RDF_MATCH boolean to string option
                         else if (matchOptions.containsKey(szOneVal)) {
                             // ALLOW_DUP=F removes the ALLOW_DUP=T text that was put into
                             // jenaHTHint at the start; the map value is used as a regular
                             // expression, which is harmless here because it holds no special
                             // characters.
                             context.jenaHTHint = context.jenaHTHint.replaceAll(matchOptions.get(szOneVal), "");
                         }
                         
                         // Non RDF MATCH option
                         else if (finalOptions.containsKey(szOneVal)) {
                             context.jenaFSHint += " " + finalOptions.get(szOneVal);
                         }
                         
                         // RDF_MATCH numeric option
                         else { 
                             int equal = szOneVal.indexOf("=");
                             if (equal > 0) {
                                 String szName = szOneVal.substring(0,equal);
                                    if (plainOptions.containsKey(szName)) {
                                     // Only DEGREE, DOP and ODS with an "=" after a non-empty name
                                     // reach here; a non-numeric value makes parseInt throw
                                     // NumberFormatException, and unknown names are skipped.
                                     int iValue = Integer.parseInt(QueryUtils.extractPlainOption(szOneVal, szName));
                                     context.jenaFSHint += " " + plainOptions.get(szName) + "(" + iValue + ")";
                                 }
                             }
                         }
                     }
                }
            }
            // Only the hash-table hint goes into the RDF_MATCH options; jenaFSHint is kept apart
            // for the final query.
            context.queryOptions += context.jenaHTHint;
        }
    }



    public void setOptions(String szOptions){
        if ( szOptions == null ) {m_szOptions = " ";}
        else {
            // check if VPD enforcement is on
            if (szOptions.indexOf("ENF_VPD=T") > 0) flag = (flag | FLAG_ENFORCEVPD);
            // ENF_VPD=T only sets FLAG_ENFORCEVPD when found past index 0, so option strings are
            // expected to start with a separator such as a space; a later setOptions never clears
            // the flag once set.
            m_szOptions = szOptions;
        }
    }

    
    /**
     * Creates an engine with flag 0.
     *
     * Flags include FLAG_PROJECTALL and FLAG_ENFORCEVPD. Exclusive values of
     * these flags may be combined together with "|".
     */
    TranslateEngine(Connection conn) {
        this(0, conn);
    }


    /**
     * Creates an engine with the specified flags.
     *
     * Flags include FLAG_PROJECTALL, FLAG_ENFORCEVPD. Exclusive values of
     * these flags may be combined together wth "|".
     */
    public TranslateEngine(int flag, Connection conn) {
        parser          = new sparqlParse((Reader) null);
        this.conn = conn;
        this.flag       = flag;
    }


    /**
     * Return the output signature of the SPARQL query.
     * The variable names are prefixed with "$".
     * 
     *
     * @param pattern
     * @param options
     * @exception ParseException
     */
    public String[] getPatternVariables(String pattern, String options)
        throws ParseException, SQLException, RDFException {
        return getPatternVariables(pattern, options, true);
    }


    /**
     * When parse is false, the parser must still hold the tree from an earlier parse of this
     * pattern, as translateQueryPattern relies on.
     */
    public String[] getPatternVariables(String pattern, String options,
                                        boolean parse)
        throws ParseException, SQLException, RDFException {

        String[] returnStr = null;
        if(parse){
            parser.reset();
            parser.parse(pattern, null, options);
        }

        if ( parser.hasTopLevelQueryNode() ) {
            ASTTopLevelQueryNode toplevelnode = parser.getTopLevelQueryNode() ;

            String szLockOpt = ""; 
            if ( options != null ) { szLockOpt = options.toUpperCase(); }

            // Options are checked in a fixed precedence: PG_MATCH, then RDFT_ONLY=T, PLUS_RDFT=T,
            // RDFT_ONLY=VC, PLUS_RDFT=VC. The first match wins, and with none of them the default
            // $-prefixed signature is used.
            if ( szLockOpt.indexOf(PG_MATCH) >= 0 ) 
                returnStr = toplevelnode.getselDesc().returnPGSignature() ;
            else if ( szLockOpt.indexOf(RDF_TERMS_ONLY) >= 0 ) 
                returnStr = toplevelnode.getselDesc().returnSignature(false);
            else if ( szLockOpt.indexOf(PLUS_RDF_TERMS) >= 0 ) {
                returnStr = toplevelnode.getselDesc().returnVDollarSignature(true, false);
            } else if ( szLockOpt.indexOf(VC_TERMS_ONLY) >= 0 ) 
                returnStr = toplevelnode.getselDesc().returnSignature(true) ;
            else if ( szLockOpt.indexOf(PLUS_VC_TERMS) >= 0 ) {
                returnStr = toplevelnode.getselDesc().returnVDollarSignature(true, true);
            } else {
                returnStr = toplevelnode.getselDesc().returnVDollarSignature(false, false);
            }
        } else {
            // Queries without a top-level query node, such as curly-brace patterns, take their
            // signature from the parsed variable map instead.
            returnStr = parser.variables.returnSignature();
        }

        return returnStr;
    }

    /**
     * Retrieves the graphs specified in the FROM clause of the given query.
     * @param szPattern           SPARQL Query with the FROM clause.
     * @param namespaces          optional namespace map
     * @param szDefaultGraphs     List to be populated with default graph names.
     * @param szNamedGraphs       List to be populated with named graph names.
     */
    public void getSources(String szPattern, HashMap namespaces,
		    		  Collection<String> szDefaultGraphs,
                                  Collection<String> szNamedGraphs)
        throws ParseException, SQLException, RDFException{

        parser.reset();
        // The parser is reset first so that graphs from an earlier query are not mixed in; results
        // are added to the caller's collections without clearing them.
        parser.parse(szPattern, namespaces, true, getOptions());

        if ( parser.hasTopLevelQueryNode() ) {
            ASTTopLevelQueryNode toplevelnode = parser.getTopLevelQueryNode() ;
            szDefaultGraphs.addAll(toplevelnode.getsourceDesc().getDefaultGraphs());
            szNamedGraphs.addAll(toplevelnode.getsourceDesc().getNamedGraphs());
        }
    }


    /**
     *
     * Parses the sparql pattern, applies the query optimizers to the
     * parse tree, unparses the resulting parse tree and returns the
     * final sparql string.
     *
     *
     * @return the transformed sparql text
     * @exception ParseException
     * @exception SQLException
     * @exception RDFException
     */
    public String parseAndUnparse(String pattern)
        throws ParseException, RDFException, SQLException {

        HashMap map = SQLEntryPoints.setupNamespaceMap(null);
        // The parser is not reset before this parse, unlike the other entry points.
        Node root = parser.parse(pattern, map, getOptions());

        List<SparqlQueryOptimizer> optimizerList = new ArrayList<SparqlQueryOptimizer>();
        SparqlQueryOptimizer groupByAliasRewriteOptimizer = new GroupByAliasRewriteOptimizer();
        SparqlQueryOptimizer bindRewriteOptimizer = new BindRewriteOptimizer();
        SparqlQueryOptimizer turtleExpandOptimizer = new TurtleExpandOptimizer();
        SparqlQueryOptimizer constructExpandOptimizer = new ConstructExpandOptimizer();
        SparqlQueryOptimizer bindingsRewriteOptimizer = new BindingsRewriteOptimizer();
        SparqlQueryOptimizer valuesRewriteOptimizer = new ValuesRewriteOptimizer();
        SparqlQueryOptimizer ggpReduceOptimizer = new GGPReduceOptimizer();
        optimizerList.add(groupByAliasRewriteOptimizer);
        optimizerList.add(bindRewriteOptimizer);
        optimizerList.add(turtleExpandOptimizer);
        optimizerList.add(constructExpandOptimizer);
        optimizerList.add(bindingsRewriteOptimizer);
        optimizerList.add(valuesRewriteOptimizer);
        optimizerList.add(ggpReduceOptimizer);
        
        // The optimizers run in list order, each on the previous result; changing the order can
        // change the rewritten text.
        try {
            for (SparqlQueryOptimizer optimizer : optimizerList) {
                root = optimizer.optimizeQuery(root);
            }
        } catch (ParseException e) {
            // A ParseException raised by an optimizer is reported to the caller as an RDFException
            // carrying the same message.
            throw new RDFException(e.getMessage());
        }

        return root.printSPARQLText();
    }

    /**
     *
     * Translates the query pattern into a SQL query over the given
     * models/rulebases.
     *
     */
    public String translateQueryPattern(int[] xv,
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
                                        int[] specialFlags,   /* array len 1 */
                                        List<Integer> cutVarIds,
                                        String[] szDefaultNamedGraphs,
                                        int[] networkTypes,
                                        int modelFlag,
                                        String sglOwner,
                                        String sglName)
        throws SQLException, ParseException, RDFException, TypeException,FilterException {

        String qryStr = "";
    boolean bSelect = false;
    boolean bCurly  = false;
    boolean bDescribe = false;

    // create structure of all globals and translate query
    SQLGenContext context = new SQLGenContext();

    parser.reset();
    // The parser is reset and reparsed here, and later steps read parser.URIs, parser.literals and
    // parser.variables from this same parse, so no other parse may take place in between.
    SimpleNode rootNode = parser.parse(pattern, namespaces, getOptions());
    context.conn = conn;

    context.networkOwner = sglOwner==null? "":sglOwner;
    context.networkName = sglName==null? "":sglName;
    context.pfxForRdfObjName = QueryUtils.getPfxForRdfObjName(conn, sglOwner, sglName);
    context.queryOptions = getOptions();

    // Now set up jenaHTHint
    setJenaOptions(namespaces, context);

        if ( (flag & FLAG_PROJECTALL) != 0 ) {
            // Signatures list name/type pairs, so half the signature length is the variable count;
            // with FLAG_PROJECTALL every variable index 0..n-1 is projected and any
            // caller-supplied xv is ignored. For example, a 6-entry signature gives xv = {0, 1,
            // 2}.
            xv = new int[getPatternVariables(pattern, context.queryOptions, false).length/2];
            for ( int i = 0; i < xv.length; i++ ){
                xv[i] = i;
            }
        }

    // Determine the kind of query from the ids of the parse tree nodes
    if (rootNode.id == 0) {
        SimpleNode sNode = (SimpleNode)rootNode.jjtGetChild(0);
        if (sNode.id == 3) {
            bSelect = true;
            context.syntaxType = 3;
        } else if ( sNode.id == 5) {
            bDescribe = true;
            context.syntaxType = 5;
        } else if ( sNode.id == 2) {
            bCurly = true;
            context.syntaxType = 2;
        } else {
            System.out.println("Unexpected AST firstChild id: " + sNode.id + "\n");
        }
    } else {
        System.out.println("Unexpected AST root id: " + rootNode.id +  "\n");
    }

    if (!(bDescribe || bSelect || bCurly)) {
        // For an unrecognised form this message is returned in place of SQL rather than thrown.
        return "Unrecognized RDF Query format!";
    }

    String szTripleDollarTab = QueryUtils.getLocalValueDollarName(context.pfxForRdfObjName);

    String bindTable = QueryUtils.extractBracketedOption(context.queryOptions.toUpperCase(),
        "USE_LOCAL_VALUES");

    if(bindTable!=null) {
        // A USE_LOCAL_VALUES table replaces the default value table and is concatenated into SQL,
        // so it must pass the name check first.
        szTripleDollarTab=bindTable;
        // Check for sql injection
        if(!QueryUtils.isSafeTabName(szTripleDollarTab))
            throw new RDFException("Invalid local values table name");
    }

    // URIs and literals must be resolved against the value table before the VPD rewrite and
    // translation, which use their ids.
    parser.URIs.resolve(conn,szTripleDollarTab) ;

        // update CanonicalURIs if "OPT_SAMEAS=T" option is specified (default is off)
        if (context.queryOptions.indexOf("OPT_SAMEAS=T") != -1)
            parser.URIs.updateToCanonicalIDs(conn, canonicalGraphRef, context.pfxForRdfObjName);

    parser.literals.resolve(conn, szTripleDollarTab);

    // =================================================================
    // VPD support. If rdf vpd is enforced, the parse tree is modified
    // by the policies pushed down 
    // =================================================================
    if ((flag & FLAG_ENFORCEVPD) > 0) {
        if (!bCurly)
        throw new ParseException("VPD: Unrecognized RDF Query format for VPD. Use Curly Brace Syntax");

        sparqlSemAnalyzer semObj = new sparqlSemAnalyzer(networks, true, conn,
         							  parser.URIs, parser.literals);
        if (!(rootNode instanceof ASTInput))
           throw new RDFException("RDFVPD Internal Error [root node is not of ASTInput type]");
        semObj.applyVPDPolicy(rootNode) ;
    }

    context.srcTabName  = "BASIC_TRIPLES";
    context.URImap = parser.URIs;
    
    context.varMap = parser.variables;
    context.litMap = parser.literals;
    context.models = networks;
    context.model_types = networkTypes;
        if (modelFlag == 1) {
        context.isRdfVWModel = true;
    } else {
        context.isRdfVWModel = false;
    }
    
    // Set the IMVC flag for In-Memory Models
    if (jsGraphTable != null ){
        PreparedStatement stmt = null;
        ResultSet rset = null;
        String szFullName = jsGraphTable.substring(jsGraphTable.lastIndexOf(".") + 1 );
        // The model name is taken after the last ".", then after the network name and its
        // separator, then after the first "_".
        if (sglName != null ) szFullName = szFullName.substring(sglName.length()+1);
        String szName = szFullName.substring(szFullName.indexOf("_") + 1);
        try {
            stmt = conn.prepareStatement("SELECT count(*) FROM " + context.pfxForRdfObjName + "RDF_MODEL$ t WHERE model_name = ? "
                                         + "  AND inmemory = ?");
            stmt.setString(1, szName);
            stmt.setString(2, "T");
            rset = stmt.executeQuery();
            if (rset.next() && rset.getInt(1) > 0){
                // Context flag bit 8 marks an in-memory model; the IMVC option may clear it again
                // below.
                context.contextFlags |= 8;
            } 
        } finally {
            if (rset != null) rset.close();
            if (stmt != null) stmt.close();
        }
    }

    // Bits 1, 2 and 4 of contextFlags mirror FLAG_CTX_SPEC_SPARQL, FLAG_CTX_PLUS_SPARQL and
    // FLAG_MATCH_UNNAMED, and all of them need curly-brace syntax.
    if ( (flag & (FLAG_CTX_SPEC_SPARQL | FLAG_CTX_PLUS_SPARQL | FLAG_MATCH_UNNAMED)) > 0) {
        if (!bCurly){
        throw new ParseException("CTX: Unrecognized RDF Query format for Semantic Search. Use Curly Brace Syntax");
        }
        if ((flag & FLAG_CTX_PLUS_SPARQL) > 0) {
        context.contextFlags |= 2;
        }
        if ((flag & FLAG_CTX_SPEC_SPARQL) > 0) {
        context.contextFlags |= 1;
        }
        if ((flag & FLAG_MATCH_UNNAMED) > 0) {
        context.contextFlags |= 4;
        }
    }
    
    if (parser.baseURISet) {
        context.baseURI = parser.baseURI.getBaseURI() ;
        context.baseURIset = 1;
    }

    // =================================================================
    // Now invoke the main translate engine.
    // =================================================================
    // Check if user has forced top down translation
    boolean bTopDownTrans = (context.queryOptions.indexOf(TranslateEngine.TOP_DOWN_TRANS) >= 0);
    
    if (!bTopDownTrans && (bDescribe || bCurly)) {
        String strBindQ = null;
        if (context.queryOptions.indexOf("__localBindQ=[") >= 0) {
            int index = context.queryOptions.indexOf("__localBindQ=[");
            int endIndex = context.queryOptions.indexOf("]", index);
            // The 14 skipped characters are the length of "__localBindQ=[", so the substring is
            // the text up to the next "]"; if no "]" follows, endIndex is -1 and substring throws.
            strBindQ = context.queryOptions.substring(index+14, endIndex);
            System.out.println("bindSQL=[" + strBindQ + "]");
        }
        
        // Set up all the flags that might be used in creating PrefXQ
        SPARQLEngine.setQueryOptions(context, flag);
        
        // This check must follow setQueryOptions, which is where disableIMVC is set.
        if (context.disableIMVC)
        context.contextFlags &= ~8;
                        
        // Now set SRC and entailed graph
        SPARQLEngine.setTripleRowSources(context, networks, canonicalGraphRef, networkId,
                  networkSource, jsGraphTable, entailedNetworks,
                  unnamedGraphs, namedGraphs, iValuesTables, flag);
        
        qryStr = SPARQLEngine.translateSPARQL(context, rootNode,
                  parser.getTopLevelQueryNode(), xv, strBindQ);
    } else {
        context.usingTopDownTrans = true;
        // Filter flag 4 marks the top-down path.
        context.filterFlags |= 4;
        GenerateQuery genObj = new GenerateQuery(
                pattern.endsWith(" "), context.queryOptions);
        genObj.addWithMap("BASIC_TRIPLES",
                genObj.resolveModels(context, networks, canonicalGraphRef,
                        networkId, networkSource, jsGraphTable,
                        entailedNetworks, unnamedGraphs, namedGraphs, iValuesTables, flag));

        if (bDescribe || bCurly) {
            if (bDescribe && bTopDownTrans) {
                // Forcing top-down translation is rejected for DESCRIBE; curly-brace queries are
                // allowed.
                throw new ParseException("Top-down translation is not allowed with full SPARQL syntax");
            }
            qryStr = genObj.buildSQLfromSPARQL(context, rootNode, parser.getTopLevelQueryNode(),
                xv, flag, specialFlags, cutVarIds, szDefaultNamedGraphs);
        }
        else {
            genObj.buildHint(context, false); // build original "HINT"
            genObj.buildJoin_LINK(context,rootNode) ;
            if((flag & FLAG_PROJECTALL)!=0) 
                genObj.buildJoin_VALUE(context,null) ;
            else 
                genObj.buildJoin_VALUE(context,xv) ;
                
            // The hint is built once before the joins and again after them, because the joins may
            // change what hint is needed.
            genObj.buildHint(context, true);      // re-build HINT
            if ( genObj.hint0present ) {
                genObj.adjustWhereVec(context);	      // use "$AND$" join style
            }
            qryStr = genObj.buildSQLQuery(true);
        }
    }
    
    // The signature is recomputed from the current options in the same precedence as
    // getPatternVariables and returned through szSignatures[0].
    if ( parser.hasTopLevelQueryNode() ) {
        ASTTopLevelQueryNode toplevelnode = parser.getTopLevelQueryNode() ;
        String szLockOpt = ""; 
        if ( getOptions() != null ) { szLockOpt = getOptions().toUpperCase(); }

        if ( szLockOpt.indexOf(PG_MATCH) >= 0 ) {
            szSignatures[0] = toplevelnode.getselDesc().returnPGSignature() ;
        }
        else if ( szLockOpt.indexOf(RDF_TERMS_ONLY) >= 0 ) {
            szSignatures[0] = toplevelnode.getselDesc().returnSignature(false);
        }
        else if ( szLockOpt.indexOf(PLUS_RDF_TERMS) >= 0 ) {
            szSignatures[0] = toplevelnode.getselDesc().returnVDollarSignature(true, false);
        } else if ( szLockOpt.indexOf(VC_TERMS_ONLY) >= 0 ) {
            szSignatures[0] = toplevelnode.getselDesc().returnSignature(true) ;
        } else if ( szLockOpt.indexOf(PLUS_VC_TERMS) >= 0 ) {
            szSignatures[0] = toplevelnode.getselDesc().returnVDollarSignature(true, true);
        } else {
            szSignatures[0] = toplevelnode.getselDesc().returnVDollarSignature(false, false);
        }
    } else {
        szSignatures[0] = parser.variables.returnSignature();
    }

    // If the Query length exceeds the query rewrite length sets flag to not
    // use query re-write. This is only done when FLAG_FROM_START is not set.
    if ((flag & FLAG_FROM_START) == 0 && 
    (qryStr.length() > MAX_REWRITE_LENGTH)) {
        QueryUtils.log("Query length [" + qryStr.length() + 
             "] exceedes max query rewrite length [" +
                         MAX_REWRITE_LENGTH +
             "] ... falling back to start-fetch-close strategy\n"); 
        qryStr = "";
        specialFlags[0] |= FLAG_LONG_QUERY;
    }    
    
    return qryStr;
    }


    /**
     *
     * Unparse the triple atoms collected from a rdf/owl pattern of a
     * rulebase.   For each triple, the result is of the form
     *
     *    (<s> <p> <o>)
     *
     *
     * @param triples     [in]    the triple atom arrays collected from
     *                            the pattern.
     * @param resolvedIds [out]   ids of the predicate URIs found among
     *                            the triples.
     * @param uriSet      [in]    used to look up the ids of the
     *                            predicate URIs
     *
     *
     */
    public String unparse(Vector triples, HashSet resolvedIds,
                          URIset uriSet) {
        String buffer = "";
        for ( Iterator itr = triples.iterator(); itr.hasNext();) {
            ASTTripleAtom atoms[] = (ASTTripleAtom[])itr.next();
            buffer += "(";
            for (int i = 0; i < 3; i++ ) {
                ASTTripleAtom ta = atoms[i];
                if ( i > 0 ) buffer += " ";
                // The atom type chooses the text form: 0 variable, 1 URI, 2 raw text, 3 plain
                // literal, 4 literal with language, and 5 or 6 typed literal. Other types add
                // nothing.
                switch (ta.type) {
                case 0: buffer += "?" + ta.name; break;
                case 1: buffer += "<" + ta.name + ">";
                    // Only predicate URIs, at position 1, have their resolved ids collected.
                    if ( i == 1 && resolvedIds != null ) {
                        resolvedIds.add(uriSet.get(ta.name));
                    }
                    break;
                case 3: buffer += "\"" + ta.name + "\""; break;
                case 4: buffer += "\"" + ta.name + "\""
                        + "@" + ta.litLang; break;
                case 2: buffer += ta.name; break;
                case 5:
                case 6: buffer += "\"" + ta.name + "\""
                        + "^^<" + ta.litType + ">"; break;
                }
            }
            buffer += ")";
        }
        return buffer;
    }


    /**
     *
     * Normalizes an antecedent/consequent pattern pair and returns the
     * ids of the predicate URIs found in them, or null if there are none.
     *
     * @param ante_in      [in/out]  the antecedent formula, replaced by
     *                               its unparse'd form
     * @param conq_in      [in/out]  the consequent formula, replaced by
     *                               its unparse'd form
     * @param conq_ntriples [out]    number of triples in the consequent
     * @param conq_nvars    [out]    number of variables in the consequent
     *
     */
    public long[] expandPattern(
                                String[] ante_in,
                                String[] conq_in,
                                HashMap namespaces,
                                int[] conq_ntriples,
                                int[] conq_nvars,
                                String sglOwner,
                                String sglName)
        throws ParseException, SQLException, RDFException {
        ASTInput antecedent = null;
        ASTInput consequent = null;

        // Use the set to collect distinct NV/CV ids.
        HashSet distinct_ids = new HashSet();

        parser.reset();
        Set ante_vars=null;
        // An empty antecedent is allowed; in that case every consequent variable counts as
        // unbound, so the consequent must have no variables.
        if(ante_in[0].equals(""))
            antecedent=null;
        else{
            antecedent = parser.parse(ante_in[0], namespaces, getOptions());
            // extract all variables from antecedent
            ante_vars=parser.variables.set.keySet();
        }
        consequent = parser.parse(conq_in[0], namespaces, getOptions());
        // extract all variables from consequent
        Set conq_vars=parser.variables.set.keySet();

        // removed the contained variables from consequent. what's left are
        // those variables which are unbound in antecedent
        if(ante_vars!=null) conq_vars.removeAll(ante_vars);
        if(!conq_vars.isEmpty()) 
            throw new RDFException("Consequent variable '"
                                   +(String)conq_vars.iterator().next()
                                   +"' is unbound in antecedent.");
        String valueTab = QueryUtils.getLocalValueDollarName(QueryUtils.getPfxForRdfObjName(conn, sglOwner, sglName));
        parser.URIs.resolve(conn, valueTab);
        // Terms not found in the value table are created, so every predicate gets an id before
        // unparse looks it up.
        parser.URIs.createUnresolved(conn);
        parser.literals.resolve(conn, valueTab);
        parser.literals.createUnresolved(conn);

        if (antecedent != null) {
        antecedent.collect();
        ante_in[0] = unparse(antecedent.getTriples(), distinct_ids, parser.URIs);
        }

        consequent.collect();
        conq_in[0]  = unparse(consequent.getTriples(), distinct_ids, parser.URIs);

        conq_ntriples[0] = consequent.getNTriples();
        conq_nvars[0] = consequent.getNVars(); 

        long[] conq_ids = null;
        if ( !distinct_ids.isEmpty() ) {
            conq_ids = new long[distinct_ids.size()];
            int i = 0;
            for (Iterator itr = distinct_ids.iterator(); itr.hasNext();) {
                // The collected ids are decimal strings, and one not in that form makes parseLong
                // throw.
                long l = Long.parseLong((String)itr.next());
                conq_ids[i++] = l;
            }
        }
        return conq_ids;
    }


    public ArrayList<String> processVPDPatterns(
                                String[] ante_in,
                                String[] conq_in,
                                HashMap namespaces) 
        throws ParseException, RDFException {

        ArrayList<String> vars = new ArrayList<String>();

        parser.reset();
        ASTInput antecedent = parser.parse(ante_in[0], namespaces, getOptions());
        // extract all variables from antecedent
        Set ante_vars = parser.variables.set.keySet();

        ASTInput consequent = parser.parse(conq_in[0], namespaces, getOptions());
        // extract all variables from consequent
        Set conq_vars = parser.variables.set.keySet();
        // check that there is something left
        int nb_conq_vars_old = conq_vars.size();
        if (ante_vars != null) conq_vars.removeAll(ante_vars);
        // if all variables in consequent are specified in antecedent
        // then the constraint is garbage !
        // so throw an exception to be reported
        if (nb_conq_vars_old == conq_vars.size()) {
            throw new RDFException("invalid apply pattern with all unbound variables");
        }

        try {
            parser.URIs.resolve(conn);
            parser.URIs.createUnresolved(conn);
            parser.literals.resolve(conn);
            parser.literals.createUnresolved(conn);
        } catch (SQLException ex) {
            throw new RDFException("URI/Literal resolution error:"
        + ex.getMessage());
        }

        // try to apply some reduce rules
        SparqlQueryOptimizer optimizer = new GGPReduceOptimizer();
        try {
            antecedent = (ASTInput)optimizer.optimizeQuery(antecedent);
            consequent = (ASTInput)optimizer.optimizeQuery(consequent);
        } catch (Exception e) {
            throw new RDFException(e.getMessage());
        }

        sparqlSemAnalyzer.processVPDConstraint(
          conq_vars, antecedent, consequent,
            parser.URIs, parser.literals, 
            vars);

        ante_in[0] = sparqlSemAnalyzer.unparseSparql(antecedent);
        conq_in[0] = sparqlSemAnalyzer.unparseSparql(consequent);
        return vars;
    }
}
