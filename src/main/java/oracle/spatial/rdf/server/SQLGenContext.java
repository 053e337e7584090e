/*
 * Holds the options and per-query state used while translating a query into SQL, and can copy that
 * state so a copy's containers can be changed without touching the original's. The package-private
 * constructor puts every field it lists into a fixed default, and in a few places that default
 * differs from the field's initializer. clone() builds a fresh instance through that constructor
 * and then copies values across field by field. Most options are plain booleans, or small int and
 * long bit masks whose constants are declared next to the field they belong to. Arrays, maps, sets
 * and lists get new containers in the copy, while the database connection and TFTinfoGlobalList
 * stay shared.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fields are public and read or written directly, and no method validates them. Any combination
 * can be set, including pairs that name opposite choices such as forceRDFVFilterOpt and
 * disableRDFVFilterOpt, and this class does nothing to reconcile them. Cloneable is implemented,
 * but clone() does not call Object.clone. A copy therefore only receives fields that clone() names
 * one by one, so any new field needs its own line there or copies will carry the constructor
 * default.
 */
public class SQLGenContext implements Cloneable {
	public int nTriples;
	public String srcTabName;
	/**
	 * URImap, varMap and litMap start null and are copied in clone() through their own clone
	 * methods. A null set stays null in the copy.
	 */
	public URIset URImap;
	public VariableSet varMap;
	public LiteralSet litMap;
	public int syntaxType; // 0=N/A
							// 1=SS
							// 2=SP
							// 3=SM
	public String[] models;
	/**
	 * Bit mask over the SGC_FLAG_* constants below. Each constant is a distinct bit, so they
	 * combine with OR: for example, SGC_FLAG_CTX_SPEC_SPARQL | SGC_FLAG_MATCH_UNNAMED gives 0x5.
	 * Test a single flag with (contextFlags & SGC_FLAG_IM_VM) != 0.
	 */
	public int contextFlags = 0;
	
	// context flags
	public final static int SGC_FLAG_CTX_SPEC_SPARQL = 0x1;	//spec-based SPARQL parsing such as default/named graphs
	public final static int SGC_FLAG_CTX_PLUS_SPARQL  = 0x2;
	public final static int SGC_FLAG_MATCH_UNNAMED    = 0x4;
	public final static int SGC_FLAG_IM_VM            = 0x8; //Inline-models vmexpresssion
	
	//TODO  introduce filter flags instead of booleans below
	public int model_types[];
	/**
	 * Package-private, unlike most fields here, so only code in this package can set it. It
	 * defaults to false and is copied by clone().
	 */
	boolean isRdfVWModel;
	public int filterFlags = 0;
	public boolean usingTopDownTrans = false;

	// for Virtual Model
	public Connection conn = null;
	public String networkOwner = "";
	public String networkName = "";
	public String pfxForRdfObjName = "";
	/**
	 * In clone() this int array is duplicated with array clone, so writing an element in one
	 * context does not show in the other.
	 */
	public int pIDs[];
	public String vmViewName;
	// Parsing options for querying
	public String queryOptions;


	/**
	 * clone() copies this map into a new HashMap, so a copy can add or remove aliases without
	 * changing the original. The key and value strings are the same objects in both.
	 */
	public Map<String, String> funcTypeMap;  //  map func alias to mapped data type
	/**
	 * The constructor does not assign this field, so it is null until set elsewhere. clone() gives
	 * the copy a new HashMap, but the FilterFuncHandler values in it are the same objects as in
	 * the original.
	 */
	public Map<String, FilterFuncHandler> funcHandMap;  //  map func alias to its filter function handler
	public Set<String> vjoinVars;  //  variables requiring value join

	public boolean notTableRewrite;
	public boolean disableSqlXsdCast;
	public boolean ppQuery;
	public boolean disableIMVC;
	public boolean disableNoMerge ;
	public boolean enableNoMerge; //enable NO_MERGE elements in rewritten queries
	public boolean disableNoSwap; // disables NO_SWAP_JOIN_INPUTS elements in subselects with order by
	public boolean disableValueNoSwap; // disables NO_SWAP_JOIN_INPUTS elements including regular value join
	public long srid;
	public boolean matSpaIdx;
	public String geoColumn;
	public String geoTolerance;
	public String geoDimension;
	public String defaultGraph;
	public String namedGraphs;
	public String vmDefault;
	public String vmNamed;
	public String optDistinctGQuery;
	public boolean disableGMVOpt;
	/**
	 * Bit mask of the FLAG_FINAL_VALUE_* constants (0x1, 0x2, 0x4). It starts at 0, meaning no bit
	 * is set, and bits combine with OR: HASH | NO_IDX = 0x5.
	 */
	public int finalValJoinFlag = 0;
	public final static int FLAG_FINAL_VALUE_JOIN_HASH = 0x1;
	public final static int FLAG_FINAL_VALUE_JOIN_NL   = 0x2;
	public final static int FLAG_FINAL_VALUE_NO_IDX    = 0x4; // do not do index capability check
	public boolean useExactValue;

	public String localValues = null;

	public boolean useOldHintGenerator;

	//for simple join optimization, adding only/without left outer join with null check
	public int optJoinFlags = 0;
	/**
	 * Has the same bit value as DISABLE_COALESCE below, but it belongs to optJoinFlags, not
	 * ngJoinFlags. Each constant only has meaning inside its own flag word, so don't test one word
	 * with the other's constant.
	 */
	public final static int DISABLE_OPT_COALESCE = 0x1;

	//pushing GRAPH parts down in subselect
	public int ngJoinFlags = 0;
	/**
	 * Bits for ngJoinFlags. They are distinct powers of two, so DISABLE_COALESCE |
	 * DISABLE_GID_TRANS_OPT sets 0x5.
	 */
	public final static int DISABLE_COALESCE = 0x1;
	public final static int DISABLE_GID_JOIN_OPT = 0x2;
	public final static int DISABLE_GID_TRANS_OPT = 0x4;

	/**
	 * The constructor does not reset this field, so a new context gets the initializer value 0.
	 * clone() copies it explicitly.
	 */
	public int lexJoinFlags = 0;
	public final static int ALL_LEX_JOIN = 0x1; // lexicalize all variables

	public int baseURIset = 0;
	public String baseURI = "";

	public boolean rdfTermsOnly = false;

	public boolean plusRDFTerms    = false; 	// true if projecting extended semantics RDF terms such as CLOB RDF_T_ID, vector objets etc.
	public boolean vcTerms         = false;	// true if projecting vector / vector part objects

	public String defaultBGPHint = "";
	public String serviceProxy = "";
	public String serviceURLCharset = "";
	public int httpMethod;
	public boolean escapeService;
	public boolean useXMLParser;
	public boolean nullServiceCLOB;
	public String  serviceNRows ;
	public boolean serviceJoinPushDown ;
	public boolean serviceSEMU;
	
	// Flag to force three (or more) nested loops
	public boolean overloadedNL ;
	// Flag to specify the Join of overloaded predicate with NL
	public boolean joinOverloaded ;
	
	public boolean startPPOpt ;
	public boolean strictPPNodeSet ;
	public boolean dmpSTree ;
	public boolean dmpAST ;
	public boolean useBindVars;
	public boolean useBindValues; //use bind values jdbc option and pruning queries with TV filter
	public boolean disableCBindOpt; //turn off constant bind optimization : replacing bind var for constant,removing filters on pattern TV
	public boolean disableDistanceOpt; // disables distance operator optimization
	public boolean disableDistGCOpt; // disables geofence optimization on distance operator
	public boolean useOldOptimizationForSTR;
	public boolean useExactForExpr; //use exact value in spo_val filter in bgp expressions

	public boolean allowPPDup;
	public boolean disableSPPOpt;
	public boolean disableCObjPPOpt;
	public boolean disableZeroPPOpt;
	public boolean disableSeqPPOpt;
	public boolean disableAltPPOpt;
	public boolean disableSelExprNoMerge; //enabled by default

	public Collection<String> namedGraphsList;
	public Collection<String> defaultGraphList;

	public boolean allRejectFilter;
	public boolean enableSubNoSwap;
	public boolean enableSubNoMerge;
	public boolean disableAliasOpt = false;

	//CONSTRUCT
	public boolean constructUnique = false;		// boolean to prune duplicate triples in construct
	public boolean constructStrict = false;		// boolean to drop all nulls as in construct select.
	public boolean constructNoConstProj = false;	// generates no constants in project of a construct subselect
	public boolean constructNarrowCols = false;		// only construct source columns without rdf fn

	//DESCRIBE
	public boolean describeIncludeNG = false;	//boolean to describe also GRAPH fields

	public boolean unescapeResults = false; // unescape results in str func and strdt cast on string and return clob
	public boolean isPGQuery = false;
	public boolean unescapeStrFunc = true;
	public boolean unescapeUniRegex = true;
	public boolean disableVidLexOpt = false;

	public boolean disableRowNumOpt = false;
	public boolean disableClobRDFTOpt = false;
	public boolean disableInLineRDFT = false;
	public boolean clobAggSupport = false;
	public boolean clobExpSupport = false;
	public boolean rdftStrExp = false;
	public boolean noRdftStrExp = false;
	public boolean strictAggCard = false;
	public boolean aggValPushDown = false;
	public boolean disableNullJoin = false;
	public boolean disableNullExprJoin = false;
	/**
	 * Unlike most options here, inlineOrderBy, useOrderCol, useBloomFilter, inlineAggregates,
	 * inlineSample, distinctPdwn and valuesClauseOpt all default to true. Those behaviours stay on
	 * unless a caller clears them; hashVids is the one false flag in this group.
	 */
	public boolean inlineOrderBy = true;
	public boolean useOrderCol = true;
	public boolean useBloomFilter = true;
	public boolean inlineAggregates = true;
	public boolean inlineSample = true;
	public boolean hashVids = false; //put vids in hash tables rather than in arrays of integers
	public boolean distinctPdwn = true;
	public boolean valuesClauseOpt = true;
	
	public boolean disableNotExists = false;
	public boolean forceMaskForNE = false;
	public boolean disableMaskForNE = false;
	public int     neMaskThreshold=4;
	
	public boolean allUnnest = false;
	public boolean allNest   = false;
	public boolean allHashAj = false;
	public boolean allNlAj   = false;
	public boolean allMergeAj = false;
	
	public boolean forceRDFVFilterOpt;
	public boolean disableRDFVFilterOpt;
	public boolean disableLocalLexFilterOpt;
	public boolean allowUnDefVarsInExpr = true;
	public boolean topDownOpt = true; // allow top-down opt for consecutive select exprs with same filter expr  
	public boolean extendedVc = false; //flag for not performing fallback mechanism when expanding variables in triple patterns 
	
	/**
	 * No line in this class creates the list. It stays null until assigned from outside, and
	 * clone() hands each copy the very same reference.
	 */
	public ArrayList<RelationalBGP.TFTinfo> TFTinfoGlobalList;

	/**
	 * The initializer gives CONGRUENT (1), but the constructor then assigns MIN (0), so every new
	 * SQLGenContext() starts at MIN. The constants form a numeric scale: MIN 0, CONGRUENT 1,
	 * SIMILAR 2, MAX 99.
	 */
	public int r2r_smap_matchability_level = R2R_SMAP_MATCHABILITY_CONGRUENT; //see R2R_SMAP_MATCHABILITY_* below
	public static final int R2R_SMAP_MATCHABILITY_MIN = 0;
	public static final int R2R_SMAP_MATCHABILITY_CONGRUENT = 1;
	public static final int R2R_SMAP_MATCHABILITY_SIMILAR = 2;
	public static final int R2R_SMAP_MATCHABILITY_MAX = 99;	
	/**
	 * Bit mask over the R2RF_* constants, each a distinct power of two from 1 (bit 0) up to
	 * 1048576 (bit 20), so they fit easily in a long. Flags combine by adding their bits: R2RF_CNF
	 * | R2RF_FORCE_CNF = 262144 + 524288 = 786432.
	 */
	public long R2RFlags = 0; //global flag including OGC per-call context 
	public static final long R2RF_LOG1  =1;
	public static final long R2RF_LOG2  =2;
	public static final long R2RF_LOG4  =4;
	public static final long R2RF_MODE  =8;
	public static final long R2RF_CONFORMANCE  =16;
	public static final long R2RF_BFLOAT_AS_DOUBLE  =32;//convert bfloat/bdouble literal values to double in top-level r2r select...apis in RDF_F
	public static final long R2RF_SKIP_BNODE_AUGM  =64;//do not add R2RML_AUGM and RDF_BNODE() to bnode
	public static final long R2RF_SKIP_BNODE_GRAPH_AUGM  =128;//do not add R2RML_AUGM only
	public static final long R2RF_SKIP_IRI_ESCAPE  =256; //do not escape IRI with utl_url
	public static final long R2RF_SKIP_TTL_ESCAPE  =512; //do not escape literals
	public static final long R2RF_VALCOMP_INLINE   =1024; //make RDF_OBJ_VAL_T_ID = obj_val_t_id
	public static final long R2RF_VALCOMP_EMBEDDED =2048; //make RDF_LTYPE short, no join for val
	public static final long R2RF_SKIP_NATIVE_FILTER =4096; //skip native R2RML filter implementation
	public static final long R2RF_SKIP_NO_MERGE_HINT =8192; //skip NO_MERGE hint in R2RML 
	public static final long R2RF_SKIP_UNION_ALL_OPT =16384;
	public static final long R2RF_SKIP_SPARQL_2V_FILTER =32768;
	public static final long R2RF_USE_UTL_URL =65536; //use Oracle utl_url.escape to escape SQL strings
	public static final long R2RF_SKIP_ESC_SBYTE_OPT =131072; //do not escape SQL strings optimized using sbyte in escape chars
	public static final long R2RF_CNF =262144;                //apply some algebraic identities 
	public static final long R2RF_FORCE_CNF =524288;          //force CNF of R2RML filters
	public static final long R2RF_FORCE_NO_CNF =1048576;      //prevent CNF of R2RML filters
	
	public String basicTriples = "";
	public String basicTriplesWith = "";
	public boolean infOnly = false;
	public boolean allUnnamedTrips = false;
	public boolean entUnnamedTrips = false;
	public boolean nonEmptyNamed = false;
	public String minLabel = "";
	public String policyName = "";
	public boolean forceDup = false;
	/**
	 * The constructor does not reset this field, so a new context keeps the false initializer.
	 * clone() copies it explicitly.
	 */
	public boolean relaxFilter = false;
	public boolean allLinkHash  = false;
	public boolean allLinkNL  = false;
	public boolean allLinkNoIndex = false;
	public boolean allNLValueHash = false;
	public boolean allNLValueNL   = false;
	public boolean allValueNoMerge = false;
	public boolean allLValueHash = false;
	public boolean allLValueNL = false;
	public boolean allLValueNoIndex = false;
	public boolean allNLValueNoIndex = false;
	public boolean allBgpHash = false;
	public boolean allBgpNL = false;

	public boolean allNoMerge = false;
	public boolean allSwap = false;
	public boolean allOrdered = false;
	public boolean allPullBgp = false;
	public boolean allMaterialize = false;
	public boolean allStatsHints = false;
	public String allStatsHintsArg = "";

	public int ppMaxDepth = 10;
	public boolean ppUseHash = false;
	public boolean ppUseNL = false;
	public boolean ppUseRW = false;
	public boolean ppDistinctRW = false;
	public boolean ppUseBFS = false;
	public boolean ppUseDFS = false;
	public boolean disablePPsj = false;
	public boolean disablePPsjDist = false;

	public boolean useBottomUpTrans = false;
	public boolean strictOGC = false;

	public String vmExpression = "";
	
	public boolean dmpSQL = false;
	public boolean allGraphsDefault = true;
	public boolean graphMatchUnnamed = false;
	
	public boolean useVM = false;
	public boolean noPushVal = false;
	public String asOfClause = null;
	public Map<String, String> varBGPIDs;
	
	public String jenaFSHint = "";
	public String jenaHTHint = "";
	
	public boolean optEmptySparqlTree = true;
	
	/**
	 * Package-private, so instances are only made inside this package. Where an assignment here
	 * differs from the field initializer, this value wins: r2r_smap_matchability_level becomes
	 * MIN, and jenaFSHint and jenaHTHint become null. funcHandMap, lexJoinFlags, relaxFilter and
	 * TFTinfoGlobalList are not touched here, so they keep their initializer or Java default.
	 */
	SQLGenContext() {
		nTriples = 0;
		srcTabName = null;
		URImap = null;
		varMap = null;
		litMap = null;
		syntaxType = 0;
		models = null;
		model_types = null;
		isRdfVWModel = false;
		contextFlags = 0;
		filterFlags = 0;
		usingTopDownTrans = false;
		conn = null;
		networkOwner = "";
		networkName = "";
		pfxForRdfObjName = "";
		pIDs = null;
		vmViewName = null;
		queryOptions = null;
		funcTypeMap = null;
		vjoinVars = null;
		notTableRewrite =false;
		disableSqlXsdCast = false;
		ppQuery = false;
		disableIMVC = false;
		disableNoMerge =false;
		enableNoMerge = false;
		disableNoSwap = false;
		disableValueNoSwap = false;
		srid = -1L;
		matSpaIdx = false;
		geoColumn = "";
		geoTolerance = "";
		geoDimension = "";
		defaultGraph = "";
		namedGraphs = "";
		vmDefault = "";
		vmNamed = "";
		optDistinctGQuery = null;
		disableGMVOpt = false;
		finalValJoinFlag = 0;
		useExactValue = false;
		localValues = null;
		useOldHintGenerator = true;
		optJoinFlags = 0;
		ngJoinFlags = 0;
		baseURIset = 0;
		baseURI = "";
		rdfTermsOnly = false;
		plusRDFTerms = false;
		vcTerms = false;
		defaultBGPHint = "";
		serviceProxy = "";
		serviceURLCharset = "";
		httpMethod = 1;
		escapeService = true;
		useXMLParser = false;
		nullServiceCLOB = false;
		// Stored as a String, so the default is the text "0" rather than a number.
		serviceNRows = "0";
		serviceJoinPushDown = false;
		serviceSEMU = true;
		overloadedNL = false;
		joinOverloaded = false;
		startPPOpt = true;
		strictPPNodeSet = false;
		dmpSTree = false;
    dmpAST = false;
		useBindVars = false;
		useBindValues = false;
		disableCBindOpt = false;
		disableDistanceOpt = false;
		disableDistGCOpt = false;
		useOldOptimizationForSTR = true;
		useExactForExpr = true;
		allowPPDup = false;
		disableSPPOpt = false;
	    disableCObjPPOpt = false;
	    disableZeroPPOpt = false;
	    disableSeqPPOpt = false;
	    disableAltPPOpt = false;
		disableSelExprNoMerge = false;
		namedGraphsList = null;
		defaultGraphList = null;
		allRejectFilter = false;
		enableSubNoSwap = false;
		enableSubNoMerge = false;
		disableAliasOpt = false;
		constructUnique = false;
		constructStrict = false;
		constructNoConstProj = false;
		constructNarrowCols = false;
		describeIncludeNG = false;
		unescapeResults = false;
		isPGQuery = false;
		unescapeStrFunc = true;
		unescapeUniRegex = true;
		disableVidLexOpt = false;
		disableRowNumOpt = false;
		disableClobRDFTOpt = false;
		disableInLineRDFT = false;
		clobAggSupport = false;
		clobExpSupport = false;
		rdftStrExp = false;
		noRdftStrExp = false;
		strictAggCard = false;
		aggValPushDown = false;
		disableNullJoin = false;
		disableNullExprJoin = false;
		inlineOrderBy = true;
		useOrderCol = true;
		useBloomFilter = true;
		inlineAggregates = true;
		inlineSample = true;
		hashVids = false;
		distinctPdwn = true;
		valuesClauseOpt = true;
		forceRDFVFilterOpt = false;
		disableRDFVFilterOpt = false;
		disableLocalLexFilterOpt = false;
		allowUnDefVarsInExpr = true;
		topDownOpt = true;
		extendedVc = false;
		// Overrides the CONGRUENT initializer, so a fresh context starts at MIN (0). Only a later
		// assignment or the copy in clone() moves it off MIN.
		r2r_smap_matchability_level = R2R_SMAP_MATCHABILITY_MIN;		
		R2RFlags = 0;
		basicTriples = "";
		basicTriplesWith = "";
		infOnly = false;
		allUnnamedTrips = false;
		entUnnamedTrips = false;
		nonEmptyNamed = false;
		minLabel = "";
		policyName = "";
		forceDup = false;
		allLinkHash = false;
		allLinkNL = false;
		allLinkNoIndex = false;
		allNLValueHash = false;
		allNLValueNL = false;
		allValueNoMerge = false;
		allLValueHash = false;
		allLValueNL = false;
		allLValueNoIndex = false;
		allNLValueNoIndex = false;
		allBgpHash = false;
		allBgpNL = false;
	
		allNoMerge = false;
		allSwap = false;
		allOrdered = false;
		allPullBgp = false;
		allMaterialize = false;
		allStatsHints = false;
		allStatsHintsArg = "";
	
		ppMaxDepth = 10;
		ppUseHash = false;
		ppUseNL = false;
		ppUseRW = false;
		ppDistinctRW = false;
		ppUseBFS = false;
		ppUseDFS = false;
		disablePPsj = false;
		disablePPsjDist = false;
	
		useBottomUpTrans = false;
		strictOGC = false;
	
		vmExpression = "";
	
		dmpSQL = false;
		allGraphsDefault = true;
		graphMatchUnnamed = false;
		useVM = false;
		noPushVal = false;
		disableNotExists = false;
		forceMaskForNE = false;
		disableMaskForNE = false;
		neMaskThreshold = 4;
		
		allUnnest = false;
		allNest   = false;
		allHashAj = false;
		allNlAj   = false;
		allMergeAj = false;
		asOfClause = null;
		varBGPIDs = null;
		
		// Both hints end up null even though their initializers are empty strings, so code that
		// reads them must handle null. clone() copies the reference as it is, so null stays null.
		jenaFSHint = null;
		jenaHTHint = null;
		optEmptySparqlTree = true;
	}

	/**
	 * Creates the copy through the constructor, so the copy only gets what the lines below assign.
	 * String fields are copied by value or by reference, which are equivalent because strings are
	 * immutable. Arrays are copied by array clone, and maps, sets and lists go into new HashMap,
	 * HashSet or ArrayList containers that hold the same elements. The Connection and
	 * TFTinfoGlobalList are shared by reference.
	 */
	public Object clone() throws java.lang.CloneNotSupportedException {
		  
		SQLGenContext clone = new SQLGenContext();

		clone.nTriples = nTriples;
		// new String gives a separate but equal string. The constructor leaves srcTabName null, so
		// a null original also stays null in the copy.
		if (srcTabName != null) {
			clone.srcTabName = new String(srcTabName);
		}
		// Each symbol set is copied through its own clone and cast back to its type. If the set is
		// null, the copy's field stays null.
		if (URImap != null) {
			clone.URImap = (URIset) URImap.clone();
		}
		if (varMap != null) {
			clone.varMap = (VariableSet) varMap.clone();
		}
		if (litMap != null) {
			clone.litMap = (LiteralSet) litMap.clone();
		}
		
		clone.syntaxType = syntaxType;
		// Array clone copies the elements into a new array, so replacing an entry in one context's
		// array does not change the other's.
		if (models != null) {
			clone.models = models.clone();
		}
		clone.contextFlags = contextFlags;
		if (model_types != null) {
			clone.model_types = model_types.clone();
		}
		clone.isRdfVWModel = isRdfVWModel;
		clone.filterFlags = filterFlags; 
		clone.usingTopDownTrans = usingTopDownTrans;
		// The JDBC connection is shared, not duplicated, so both contexts work through the same
		// Connection object.
		clone.conn = conn;
		clone.networkOwner = networkOwner;
		clone.networkName = networkName;
		clone.pfxForRdfObjName = pfxForRdfObjName;
		if (pIDs != null) {
			clone.pIDs = pIDs.clone();
		}

		if (vmViewName != null) {
			clone.vmViewName = new String(vmViewName); 
		}

		if (queryOptions != null) {
			clone.queryOptions = new String(queryOptions); 
		}
		if (funcTypeMap != null){
			clone.funcTypeMap = new HashMap<String, String>();
			clone.funcTypeMap.putAll(funcTypeMap); 
		}
		if (funcHandMap != null){
			clone.funcHandMap = new HashMap<String, FilterFuncHandler>();
			clone.funcHandMap.putAll(funcHandMap); 
		}
		// The copy is always a new HashSet, whatever Set type the original used, so any iteration
		// order the original had may be lost.
		if (vjoinVars != null){
			clone.vjoinVars = new HashSet<String>();
			clone.vjoinVars.addAll(vjoinVars); 
		}
		
		clone.notTableRewrite = notTableRewrite;
		clone.disableSqlXsdCast = disableSqlXsdCast;
		clone.ppQuery = ppQuery;
		clone.disableIMVC = disableIMVC;
		clone.disableNoMerge = disableNoMerge;
		clone.enableNoMerge = enableNoMerge;
		clone.disableNoSwap = disableNoSwap;
		clone.disableValueNoSwap = disableValueNoSwap;
		clone.srid = srid;
		clone.matSpaIdx = matSpaIdx;
		// These strings are copied by reference, which still keeps the contexts apart: String is
		// immutable, and reassigning the field in one context does not affect the other.
		clone.geoColumn = geoColumn;
		clone.geoTolerance = geoTolerance;
		clone.geoDimension = geoDimension;
		// The null checks shape the result. The constructor sets defaultGraph, namedGraphs,
		// vmDefault and vmNamed to empty strings, so when the original holds null, the copy keeps
		// the constructor's empty string instead of null.
		if(defaultGraph != null){
			clone.defaultGraph = new String(defaultGraph);
		}
		if(namedGraphs != null){
			clone.namedGraphs = new String(namedGraphs);
		}
		if(vmDefault != null){
			clone.vmDefault = new String(vmDefault);
		}
		if(vmNamed != null){
			clone.vmNamed = new String(vmNamed);
		}
		// Here the constructor default is null, so a null original stays null in the copy;
		// localValues below behaves the same way.
		if(optDistinctGQuery != null) {
			clone.optDistinctGQuery = new String(optDistinctGQuery);
		}
		clone.disableGMVOpt = disableGMVOpt;
		clone.finalValJoinFlag = finalValJoinFlag;
		clone.useExactValue = useExactValue;
		if(localValues != null) {
			clone.localValues = new String(localValues);
		}
		clone.useOldHintGenerator = useOldHintGenerator;
		clone.optJoinFlags = optJoinFlags;
		clone.ngJoinFlags = ngJoinFlags;
		clone.lexJoinFlags = lexJoinFlags;
		clone.baseURIset = baseURIset;
		// As with the graph strings, a null baseURI becomes the constructor's empty string in the
		// copy. The same holds for defaultBGPHint, serviceProxy and serviceURLCharset below.
		if(baseURI != null) {
			clone.baseURI = new String(baseURI);
		}
		clone.rdfTermsOnly = rdfTermsOnly;
		clone.plusRDFTerms = plusRDFTerms;
		clone.vcTerms = vcTerms;
		if(defaultBGPHint != null) {
			clone.defaultBGPHint = new String(defaultBGPHint);
		}
		if(serviceProxy != null) {
			clone.serviceProxy = new String(serviceProxy);
		}
		if(serviceURLCharset != null) {
			clone.serviceURLCharset = new String(serviceURLCharset);
		}
		clone.httpMethod = httpMethod;
		clone.escapeService = escapeService;
		clone.useXMLParser = useXMLParser;
		clone.nullServiceCLOB = nullServiceCLOB;
		clone.serviceNRows = serviceNRows ;
		clone.serviceJoinPushDown = serviceJoinPushDown ;
		clone.serviceSEMU = serviceSEMU;
		clone.overloadedNL = overloadedNL;
		clone.joinOverloaded = joinOverloaded;
		clone.startPPOpt = startPPOpt;
		clone.strictPPNodeSet = strictPPNodeSet;
		clone.escapeService = escapeService;
		clone.dmpSTree = dmpSTree;
    clone.dmpAST = dmpAST;
		clone.useBindVars = useBindVars;
		clone.useBindValues = useBindValues; 
		clone.disableCBindOpt = disableCBindOpt;
		clone.disableDistanceOpt = disableDistanceOpt;
		clone.disableDistGCOpt = disableDistGCOpt;
		clone.useOldOptimizationForSTR = useOldOptimizationForSTR;
		clone.useExactForExpr = useExactForExpr;
		clone.allowPPDup = allowPPDup;
		clone.disableSPPOpt = disableSPPOpt;
	    clone.disableCObjPPOpt = disableCObjPPOpt;
	    clone.disableZeroPPOpt = disableZeroPPOpt;
	    clone.disableSeqPPOpt = disableSeqPPOpt;
	    clone.disableAltPPOpt = disableAltPPOpt;
		clone.disableSelExprNoMerge = disableSelExprNoMerge;
		clone.allRejectFilter = allRejectFilter;
		clone.disableAliasOpt = disableAliasOpt;
		
		// The copy is always an ArrayList, whatever Collection type the original used, filled in
		// the original's iteration order. A null list stays null, because the constructor leaves
		// both lists null.
		if(namedGraphsList != null){
			clone.namedGraphsList = new ArrayList<String>();
			clone.namedGraphsList.addAll(namedGraphsList);
		}

		if(defaultGraphList != null){
			clone.defaultGraphList = new ArrayList<String>();
			clone.defaultGraphList.addAll(defaultGraphList);
		}
		
		clone.enableSubNoMerge = enableSubNoMerge;
		clone.enableSubNoSwap = enableSubNoSwap;
		clone.constructUnique = constructUnique;
		clone.constructStrict = constructStrict;
		clone.constructNoConstProj = constructNoConstProj;
		clone.constructNarrowCols = constructNarrowCols;
		clone.describeIncludeNG = describeIncludeNG;
		clone.unescapeResults = unescapeResults; 
		clone.isPGQuery = isPGQuery;
		clone.unescapeStrFunc = unescapeStrFunc;
		clone.unescapeUniRegex = unescapeUniRegex;
		clone.disableVidLexOpt = disableVidLexOpt;
		clone.disableRowNumOpt = disableRowNumOpt;
		clone.disableClobRDFTOpt = disableClobRDFTOpt;
		clone.disableInLineRDFT = disableInLineRDFT;
		clone.clobAggSupport = clobAggSupport;
		clone.clobExpSupport = clobExpSupport;
		clone.rdftStrExp = rdftStrExp;
		clone.noRdftStrExp = noRdftStrExp;
		clone.strictAggCard = strictAggCard;
		clone.aggValPushDown = aggValPushDown;
		clone.disableNullJoin = disableNullJoin;
		clone.disableNullExprJoin = disableNullExprJoin;
		clone.inlineOrderBy = inlineOrderBy;
		clone.useOrderCol = useOrderCol;
		clone.useBloomFilter = useBloomFilter;
		clone.inlineAggregates = inlineAggregates;
		clone.inlineSample = inlineSample;
		clone.hashVids = hashVids;
		clone.distinctPdwn = distinctPdwn;
		clone.valuesClauseOpt = valuesClauseOpt;
		clone.forceRDFVFilterOpt = forceRDFVFilterOpt;
		clone.disableRDFVFilterOpt = disableRDFVFilterOpt;
		clone.disableLocalLexFilterOpt = disableLocalLexFilterOpt;
		clone.allowUnDefVarsInExpr = allowUnDefVarsInExpr;
		clone.topDownOpt = topDownOpt;
		clone.extendedVc = extendedVc;
		// the global list is shared, so that a sub-translation adds to the same list
		clone.TFTinfoGlobalList = TFTinfoGlobalList;
		// Without this line the copy would fall back to the constructor's MIN, even if the
		// original had been raised to SIMILAR or MAX.
		clone.r2r_smap_matchability_level = r2r_smap_matchability_level;
		clone.R2RFlags = R2RFlags;		
		clone.basicTriples = basicTriples;
		clone.basicTriplesWith = basicTriplesWith;
		clone.infOnly = infOnly;
		clone.allUnnamedTrips = allUnnamedTrips;
		clone.entUnnamedTrips = entUnnamedTrips;
		clone.nonEmptyNamed = nonEmptyNamed;
		clone.minLabel  = minLabel;
		clone.policyName = policyName;
		clone.forceDup = forceDup;
		clone.relaxFilter = relaxFilter;
		clone.allLinkHash = allLinkHash;
		clone.allLinkNL = allLinkNL;
		clone.allLinkNoIndex = allLinkNoIndex;
		clone.allNLValueHash = allNLValueHash;
		clone.allNLValueNL = allNLValueNL;
		clone.allValueNoMerge = allValueNoMerge;
		clone.allLValueHash = allLValueHash;
		clone.allLValueNL = allLValueNL;
		clone.allLValueNoIndex = allLValueNoIndex;
		clone.allNLValueNoIndex = allNLValueNoIndex;
		clone.allBgpHash = allBgpHash;
		clone.allBgpNL = allBgpNL;
	
		clone.allNoMerge = allNoMerge;
		clone.allSwap = allSwap;
		clone.allOrdered = allOrdered;
		clone.allPullBgp = allPullBgp;
		clone.allMaterialize = allMaterialize;
		clone.allStatsHints = allStatsHints;
		clone.allStatsHintsArg = allStatsHintsArg;
	
		clone.ppMaxDepth = ppMaxDepth;
		clone.ppUseHash = ppUseHash;
		clone.ppUseNL = ppUseNL;
		clone.ppUseRW = ppUseRW;
		clone.ppDistinctRW = ppDistinctRW;
		clone.ppUseBFS = ppUseBFS;
		clone.ppUseDFS = ppUseDFS;
		clone.disablePPsj = disablePPsj;
		clone.disablePPsjDist = disablePPsjDist;
	
		clone.useBottomUpTrans = useBottomUpTrans;
		clone.strictOGC = strictOGC;
	
		clone.vmExpression = vmExpression;
	
		clone.dmpSQL = dmpSQL;
		clone.allGraphsDefault = allGraphsDefault;
		clone.graphMatchUnnamed = graphMatchUnnamed;
		clone.useVM = useVM;
		clone.noPushVal = noPushVal;
		clone.disableNotExists = disableNotExists;
		clone.forceMaskForNE = forceMaskForNE;
		clone.disableMaskForNE = disableMaskForNE;
		clone.neMaskThreshold = neMaskThreshold;
		clone.allUnnest = allUnnest;
		clone.allNest = allNest;
		clone.allHashAj = allHashAj;
		clone.allNlAj = allNlAj;
		clone.allMergeAj = allMergeAj;
		clone.asOfClause = asOfClause;
		clone.jenaFSHint = jenaFSHint;
		clone.jenaHTHint = jenaHTHint;
		clone.optEmptySparqlTree = optEmptySparqlTree;
		// Copied into a new HashMap, so a copy can rebind variables without changing the original.
		// A null map stays null, because the constructor sets it to null.
		if(varBGPIDs != null){
			clone.varBGPIDs = new HashMap<String, String>(); 
			clone.varBGPIDs.putAll(varBGPIDs);
		}
		// Returned as Object, matching Object.clone's signature, so callers cast the result back
		// to SQLGenContext.
		return clone; 
	}
}
