package oracle.spatial.rdf.server;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

public class UpdateEngine {

  /**
   * "[]" is the Turtle/SPARQL syntax for an anonymous blank node.
   */
  private static final String ANON_BN = "[]";

  /* Temporary table names */

  private static final String DELETE_TAB_NAME = "RDF_UPD_DEL$";

  /**
   * INSERT_TAB_NAME is declared further down, but as a compile-time constant it is already set
   * when this instance field is initialized.
   */
  private String insertTabName = INSERT_TAB_NAME;

  private static final String INSERT_TAB_NAME = "RDF_UPD_INS$";

  private String deleteTabName = DELETE_TAB_NAME;

  private static final String INSERT_CLOB_TAB_NAME = "RDF_UPD_INS_CLOB$";

  private sparqlParse parser;

  private Connection conn;

  private String applyModel;

  private long applyModelId;

  private String modelOwner;

  private String appTabName;

  private String appColName;

  private SQLGenContext ctx;

  private static final String GRAPH_COL_NAME = "RDF$STC_GRAPH";

  private static final String SUB_COL_NAME = "RDF$STC_SUB";

  private static final String PRED_COL_NAME = "RDF$STC_PRED";

  private static final String OBJ_COL_NAME = "RDF$STC_OBJ";

  private static final String CLOB_COL_NAME = "RDF$STC_CLOB";

  private static final String P_VALUE_ID = "P_VALUE_ID";

  private static final String START_NODE_ID = "START_NODE_ID";

  private static final String CANON_END_NODE_ID = "CANON_END_NODE_ID";

  private static final String END_NODE_ID = "END_NODE_ID";

  private static final String MODEL_ID = "MODEL_ID";

  private static final String COST = "COST";

  private static final String CTXT1 = "CTXT1";

  private static final String CTXT2 = "CTXT2";

  private static final String DISTANCE = "DISTANCE";

  private static final String EXPLAIN = "EXPLAIN";

  private static final String PATH = "PATH";

  private static final String G_ID = "G_ID";

  private static final String LINK_ID = "LINK_ID";

  private static final String EXT_TAB_PREFIX = "RDF_EXT$";

  private static final String LOAD_DATA_DIR_PREFIX = "LOAD_DATA_DIR";

  private static final String VC_STAB_PREFIX = "RDF_VSTAB$";

  private static final String CLOB_STAB_PREFIX = "RDF_CSTAB$";

  /**
   * Every column is VARCHAR2(4000), which matches MAX_COL_LEN.
   */
  private static final String VC_STAB_DFN = "(" + GRAPH_COL_NAME + " VARCHAR2(4000)," +
    SUB_COL_NAME + "   VARCHAR2(4000)," + 
    PRED_COL_NAME + "  VARCHAR2(4000)," + 
    OBJ_COL_NAME + "   VARCHAR2(4000)) COMPRESS NOLOGGING";

  /**
   * This is the same layout as VC_STAB_DFN except that the object column is a CLOB.
   */
  private static final String CLOB_STAB_DFN = "(" + GRAPH_COL_NAME + " VARCHAR2(4000)," +
    SUB_COL_NAME + "   VARCHAR2(4000)," + 
    PRED_COL_NAME + "  VARCHAR2(4000)," + 
    OBJ_COL_NAME + "   CLOB) COMPRESS NOLOGGING";

  private static final String TTL_EXT = "TTL";

  private static final String TRIG_EXT = "TRIG";

  private static final String NTRIPLE_EXT = "NT";

  private static final String NQUAD_EXT = "NQ";

  private static final String TTL_FMT = "TURTLE";

  private static final String TRIG_FMT = "TRIG";

  private static final String NTRIPLE_FMT = "N-TRIPLE";

  private static final String NTRIPLE_FMT_ALT = "NTRIPLE";

  private static final String NQUAD_FMT = "N-QUAD";

  private static final String NQUAD_FMT_ALT = "NQUAD";

  private static final int DEFAULT_FETCH_SIZE = 500;

  private static final int DEFAULT_BATCH_SIZE = 500;

  private static final int MAX_TERM_LOG_LEN = 500;

  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  /**
   * The pattern requires an uppercase letter first, then only uppercase letters, digits, '$' or
   * '_'. For example "RDF_IDX$1" matches, while "idx" or a name with a space does not.
   */
  private static final Pattern SIMPLE_IDX_NAME = Pattern.compile("^[A-Z][A-Z0-9\\$_]*$");

  private static final int SUBJ_TYPES_ARRAY[] =
    new int[] { 1, 10 };

  private static final int PRED_TYPES_ARRAY[] = new int[] { 1 };

  private static final int OBJ_TYPES_ARRAY[] =
    new int[] { 0, 7, 8,
    9 };

  private List<String> transientTables;

  /**
   * This equals the VARCHAR2(4000) width used for the staging table columns.
   */
  public static final int MAX_COL_LEN = 4000;

  /**
   * This list is static and shared by every instance, and its entries keep the order in which the
   * static block adds them.
   */
  private static List<SparqlQueryOptimizer> astOptimizers = new ArrayList<SparqlQueryOptimizer>();

  static {
    astOptimizers.add(new CollectionExpandOptimizer());
    astOptimizers.add(new BNPropListExpandOptimizer());
    astOptimizers.add(new BlankNodesRewriteOptimizer());
    astOptimizers.add(new TurtleExpandOptimizer());
    astOptimizers.add(new ModifyRewriteOptimizer());
  }

  private String matchOptions = "";

  private String options = "";

  private String[] matchModels;

  private String precompIdx;

  private long precompIdxId;

  private String matchIndexStatus;

  private String vmViewName;

  private int isRdfVWModel;

  private String rdfTablespace;

  private boolean debug = false;

  private static final String DEBUG_FLAG = "DEBUG=T";

  private String currentSchema;

  private String currentUser;

  private String networkOwner;

  private String networkName;

  private int numOps = 0;

  private boolean bulkSafe = false;

  private boolean mmSafe = false;

  private boolean disableMM = false;

  private static final String DISABLE_MM_FLAG = "ENABLE_MM=F";

  private boolean forceMM = false;

  private static final String FORCE_MM_FLAG = "FORCE_MM=T";

  private boolean disableMMValidity = false;

  private static final String DISABLE_MM_VALIDITY_FLAG = "MM_VALIDITY=F";

  private String mmOptions = "";

  private static final String MM_OPTIONS_FLAG = "MM_OPTIONS";

  private static final String APP_IDX_FLAG = "APP_TAB_IDX";

  private String appIdxName = "";

  private boolean disableBulk = false;

  private static final String DISABLE_BULK_FLAG = "ENABLE_BULK=F";

  private boolean forceBulk = false;

  private static final String FORCE_BULK_FLAG = "FORCE_BULK=T";

  private static final long BULK_THRESHOLD = 1000;

  private String bulkOptions = "";

  private static final String BULK_OPTIONS_FLAG = "BULK_OPTIONS";

  private boolean disableTripleValidity = false;

  private static final String DISABLE_VALID_CHECK = "TRIPLE_VALID_CHECK=F";

  private boolean disableTripleDup = false;

  private static final String DISABLE_DUP_CHECK = "TRIPLE_DUP_CHECK=F";

  private boolean dumpTempTabs = false;

  private static final String DUMP_TEMP_TABS_FLAG = "DUMP_TEMP_TABS=T";

  private boolean strictBNode = false;

  private static final String STRICT_BNODE_FLAG = "STRICT_BNODE=T";

  private static final String NO_STRICT_BNODE_FLAG = "STRICT_BNODE=F";

  private boolean recordBindings = false;

  private static final String RECORD_BINDINGS_FLAG = "RECORD_BINDINGS=T";

  private static final String BINDINGS_TAB_NAME = "BINDINGS_TAB";

  private boolean recordMM = false;

  private static final String RECORD_MM_FLAG = "RECORD_MM=T";

  private static final String MM_TAB_NAME = "MM_TAB";

  private boolean recordInserts = false;

  private static final String RECORD_INSERTS_FLAG = "RECORD_INSERTS=T";

  private static final String INSERTS_TAB_NAME = "INSERTS_TAB";

  private boolean recordDeletes = false;

  private static final String RECORD_DELETES_FLAG = "RECORD_DELETES=T";

  private static final String DELETES_TAB_NAME = "DELETES_TAB";

  private boolean clobSupport = false;

  private static final String CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=T";

  private static final String NO_CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=F";

  private static final String CLOB_BULK_ERROR = "BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT";

  private boolean safeForHints = false;

  private boolean append = false;

  private static final String APPEND_FLAG = "APPEND";

  private boolean parallel = false;

  private static final String PARALLEL_FLAG = "PARALLEL";

  private int dop = 0;

  private boolean ods = false;

  private static final String ODS_FLAG = "DYNAMIC_SAMPLING";

  private int ods_level = 0;

  private boolean inStream = true;

  private static final String NO_STREAMING_FLAG = "STREAMING=F";

  private static final String STREAMING_FLAG = "STREAMING=T";

  ResultSet insertRS = null;

  ResultSet deleteRS = null;

  Statement delStmt = null;

  Statement insStmt = null;

  private boolean delAsIns = false;

  private static final String DEL_AS_INS_FLAG = "DEL_AS_INS=T";

  private boolean daiSafe = false;

  private boolean resumeLoad = false;

  private static final String RESUME_LOAD_FLAG = "RESUME_LOAD=T";

  private String loadOptions = "";

  private static final String LOAD_OPTIONS_FLAG = "LOAD_OPTIONS";

  private String loadDirName = "";

  private static final String LOAD_DIR_FLAG = "LOAD_DIR";

  private boolean projExact = false;

  private static final String PROJ_EXACT_FLAG = "PROJ_EXACT_VALUES=T";

  private boolean truncateSafe = false;

  private boolean externalConn = false;
  
  private boolean forceTtlParser = false;

  private static final String FORCE_TTL_PARSE_FLAG = "TTL_PARSER=T";

  private boolean clobOnlyLoad = false;

  private static final String CLOB_ONLY_LOAD_FLAG = "LOAD_CLOB_ONLY=T";

  private String loadFormat = null;

  private static final String LOAD_FORMAT_FLAG = "LOAD_FORMAT";

  private static final String READ_COMMITTED = "READ COMMITTED";

  private static final String SERIALIZABLE = "SERIALIZABLE";

  private static final String SERIAL_ISO_FLAG = "SERIALIZABLE=T";

  private String isoLevel = null;

  private int nonautoFlag = 0;

  private static final String SERIAL_STREAM_ERROR = "Serializable isolation level is not supported with STREAMING=F";

  private static final String SERIAL_MM_ERROR = "Serializable isolation level is not supported with MERGE_MODELS";

  private static final String SERIAL_BULK_ERROR = "Serializable isolation level is not supported with BULK_LOAD";

  private static final String SERIAL_DEL_INS_ERROR = "Serializable isolation level is not supported with DELETE AS INSERT";

  private static final String SERIAL_LOAD_ERROR = "Serializable isolation level is not supported for LOAD";

  private static final String BAD_ISO_VALUE = "Unrecognized isolation level: ";

  private static final String FILE_INVALID_CHAR_ERROR = "Invalid file URI: ";

  /**
   * 942 and the "ORA-00942" prefix are the numeric and text forms of Oracle's
   * table-or-view-does-not-exist error.
   */
  private static final int TABLE_DOES_NOT_EXIST_CODE = 942;

  private static final String TABLE_DOES_NOT_EXIST_MSG = "ORA-00942";

  private static final String MISSING_TEMPORARY_TABS = "Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure";

  private int fetchSize = DEFAULT_FETCH_SIZE;

  private int batchSize = DEFAULT_BATCH_SIZE;

  private boolean autocommit = true;

  private static final String AUTOCOMMIT_FLAG = "AUTOCOMMIT=T";

  private static final String NO_AUTOCOMMIT_FLAG = "AUTOCOMMIT=F";

  private static final String AUTOCOMMIT_LOAD_ERROR = "AUTOCOMMIT=F is not supported for LOAD";

  private static final String AUTOCOMMIT_BULK_ERROR = "AUTOCOMMIT=F is not supported with BULK_LOAD";

  private static final String AUTOCOMMIT_MM_ERROR = "AUTOCOMMIT=F is not supported with MERGE_MODELS";

  private static final String AUTOCOMMIT_DEL_INS_ERROR = "AUTOCOMMIT=F is not supported with DELETE AS INSERT";

  private static final String AUTOCOMMIT_STREAM_ERROR = "AUTOCOMMIT=F is not supported with STREAMING=F";

  private static final String UNKNOWN_TYPE_ERROR = "Unknown value_type found in update statement";

  private static final String STRICT_BN_MM_ERROR = "STRICT_BNODE=F flag should be used for MERGE MODELS";

  private int ctxFlag = 0;

  /**
   * Each flag uses its own bit, so they can be OR'ed together into ctxFlag and tested
   * independently.
   */
  private static final int NO_AUTOCOMMIT_HEX_FLAG = 0x1;

  private static final int NO_STRICT_BNODE_HEX_FLAG = 0x2;

  private static final int CLOB_SUPPORT_HEX_FLAG = 0x4;

  private static final int NO_STREAMING_HEX_FLAG = 0x8;

  /**
   * Nothing is built or written unless debug is true, and each message is prefixed with a
   * millisecond timestamp.
   */
  private static void log(String msg, boolean debug) {
    if (debug) {
      String timeStamp;
      // SimpleDateFormat keeps mutable state and this one is a static shared by every caller, so
      // formatting is serialized on the instance itself.
      synchronized (dateFormat) {
        timeStamp = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("SPARQL UPDATE [" + timeStamp + "] " + msg + "\n");
    }
  }

  /**
   * Each element is written after a space, so {1, 2} becomes "[ 1 2]" and an empty array becomes
   * "[]". A null array throws NullPointerException.
   */
  private static <T> void dumpArray(T[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  /**
   * The output format is the same as the generic overload: {5, 7} becomes "[ 5 7]".
   */
  private static void dumpArray(long[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  /**
   * The output format is the same as the generic overload, but for int values.
   */
  private static void dumpArray(int[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  /**
   * The collection is written in its iteration order, using the same "[ a b]" format as dumpArray.
   */
  private static <T> void dumpCollection(Collection<T> c, StringBuffer msg) {
    msg.append("[");
    Iterator<T> iter = c.iterator();
    for (; iter.hasNext();) {
      msg.append(" " + iter.next());
    }
    msg.append("]");
  }

  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
                      String modelOwner, String appTabName, String appColName,
                      String[] matchModels, String precompIdx, long precompIdxId,
                      String matchIndexStatus, String vmView, int vmViewFlag, String matchOptions,
                      String options, String currSchema, String currUser, String ts, int ctxFlag,
                      String networkOwner, String networkName)
    throws SQLException, RDFException {
    // This constructor always passes false for externalConn.
    this(conn, applyModel, applyModelId, modelOwner, appTabName, appColName, matchModels, 
         precompIdx, precompIdxId, matchIndexStatus, vmView, vmViewFlag, matchOptions, 
         options, currSchema, currUser, ts, ctxFlag, false, networkOwner, networkName);
  }

  /**
   * externalConn is stored only after the option flags have been processed.
   */
  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
                      String modelOwner, String appTabName, String appColName,
                      String[] matchModels, String precompIdx, long precompIdxId,
                      String matchIndexStatus, String vmView, int vmViewFlag, String matchOptions,
                      String options, String currSchema, String currUser, String ts, int ctxFlag,
                      boolean externalConn, String networkOwner, String networkName)
    throws SQLException, RDFException {
      
    // No reader is bound to the parser when it is constructed.
    this.parser = new sparqlParse((Reader)null);
      
    this.conn = conn;
    this.applyModel = applyModel;
    this.applyModelId = applyModelId;
    this.modelOwner = modelOwner;
    this.appTabName = appTabName;
    this.appColName = appColName;
    this.matchModels = matchModels;
    this.precompIdx = precompIdx;
    this.precompIdxId = precompIdxId;
    this.matchIndexStatus = matchIndexStatus;
    this.vmViewName = vmView;
    this.isRdfVWModel = vmViewFlag;
    // A null argument leaves the field as "" so it is never null.
    if (matchOptions != null) {
      this.matchOptions = matchOptions;
    }
    if (options != null) {
      this.options = options;
    }
    this.ctxFlag = ctxFlag;
    // ctxFlag must be assigned before this call, because setDefaults reads it.
    setDefaults();
    setOptions();
    // transientTables is still null while setDefaults, setOptions and postProcessOptions run.
    postProcessOptions();
    transientTables = new ArrayList<String> ();
    // The tablespace, schema and user are assigned after option processing, so they are still null
    // while setOptions and postProcessOptions run.
    this.rdfTablespace = ts;
    this.currentSchema = currSchema;
    this.currentUser = currUser;
    this.externalConn = externalConn;
    // Null network owner and name are stored as "" so these fields are never null.
    this.networkOwner = (networkOwner == null) ? "" : networkOwner;
    this.networkName = (networkName == null) ? "" : networkName;
  }

  private void setDefaults() {
    // A set bit turns a feature off for autocommit, strict blank nodes and streaming, but turns
    // CLOB support on. For example, ctxFlag 0x9 gives autocommit false, strictBNode true,
    // clobSupport false and inStream false.
    autocommit = ((ctxFlag & NO_AUTOCOMMIT_HEX_FLAG) == 0);
    strictBNode = ((ctxFlag & NO_STRICT_BNODE_HEX_FLAG) == 0);
    // Testing with > 0 behaves like != 0 here because the mask 0x4 is positive.
    clobSupport = ((ctxFlag & CLOB_SUPPORT_HEX_FLAG) > 0);
    inStream = ((ctxFlag & NO_STREAMING_HEX_FLAG) == 0);
  }

}
