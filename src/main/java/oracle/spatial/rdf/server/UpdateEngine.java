/*
 * Executes SPARQL UPDATE requests against an Oracle RDF model by parsing the request, rewriting
 * its syntax tree with a fixed chain of optimizers, and turning each operation into SQL or PL/SQL
 * calls. doUpdate is the only public operation: it pre-inserts the update's constant terms and
 * builds the SQL generation context, then dispatches LOAD, CLEAR/DROP, ADD, MOVE, COPY,
 * INSERT/DELETE DATA, DELETE WHERE and MODIFY in order. Pattern-based operations translate the
 * WHERE clause into a bindings query, then either stream rows from JDBC result sets into batched
 * statements or stage them in tables and apply them by plain DML, bulk load, merge models or
 * delete-as-insert. Options parsed once by the constructor decide which of these paths run.
 * Instance fields carry that choice plus per-request state such as open result sets and the
 * transient tables to drop.
 */
package oracle.spatial.rdf.server;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteClause;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTFullSparqlQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphOrDefault;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphRefAll;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadData;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;

/**
 * UpdateEngine Class
 * ------------------
 * The UpdateEngine executes SPARQL update statements
 * using generated SQL.
 */
public class UpdateEngine {

  private static final String ANON_BN = "[]";

  /* Temporary table names */

  private static final String DELETE_TAB_NAME = "RDF_UPD_DEL$";

  /**
   * Staging table for inserts; CLOB_UPDATE_SUPPORT=T switches it to the CLOB variant, while =F and
   * LOAD set it back to the plain table. populateTable, cleanupTemporaryTables, performInsert and
   * the debug dumps all read this field rather than the constant, so the switch reaches every one
   * of them.
   */
  private String insertTabName = INSERT_TAB_NAME;

  private static final String INSERT_TAB_NAME = "RDF_UPD_INS$";

  /**
   * Staging table read by populateTable and cleanupTemporaryTables; the staged delete in
   * performDelete names the same table by its literal text.
   */
  private String deleteTabName = DELETE_TAB_NAME;

  private static final String INSERT_CLOB_TAB_NAME = "RDF_UPD_INS_CLOB$";

  // Reference to the SPARQL parser
  private sparqlParse parser;

  /** Database connection */
  private Connection conn;

  // Model the updates are applied to.
  private String applyModel;

  /**
   * Numeric id of the apply model. It forms the low 32 bits of the graph value built by
   * getGraphIDString, is written as MODEL_ID into transient id tables, and is passed to
   * delete_as_insert.
   */
  private long applyModelId;

  /**
   * Compared with currentSchema before merge models or delete-as-insert may run, and names the
   * schema whose RECORD_* tables receive diagnostic rows.
   */
  private String modelOwner;

  /**
   * When null, reads and writes go to the model's own triple table in the network owner's schema;
   * otherwise to this application table, owned by modelOwner.
   */
  private String appTabName;

  /**
   * Triple column of the application table; ignored when appTabName is null, in which case the
   * column TRIPLE is used.
   */
  private String appColName;

  // Reference to the SQL generation context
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

  private static final String VC_STAB_DFN = "(" + GRAPH_COL_NAME + " VARCHAR2(4000)," +
    SUB_COL_NAME + "   VARCHAR2(4000)," + 
    PRED_COL_NAME + "  VARCHAR2(4000)," + 
    OBJ_COL_NAME + "   VARCHAR2(4000)) COMPRESS NOLOGGING";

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

  /**
   * Shared by every instance and by the static log method; SimpleDateFormat keeps mutable state,
   * so log synchronizes on it while formatting.
   */
  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  private static final Pattern SIMPLE_IDX_NAME = Pattern.compile("^[A-Z][A-Z0-9\\$_]*$");

  // Types of the sub elements of a triple pattern.
  private static final int SUBJ_TYPES_ARRAY[] =
    new int[] { 1, 10 };

  /**
   * Only atom type 1 is accepted; checkQuadElement applies this array both to predicates and to
   * the graph names of INSERT DATA and DELETE DATA quads.
   */
  private static final int PRED_TYPES_ARRAY[] = new int[] { 1 };

  /**
   * Unlike the two arrays above this lists forbidden types: checkQuadElement passes it with canBe
   * false, so any object atom of type 0, 7, 8 or 9 is rejected.
   */
  private static final int OBJ_TYPES_ARRAY[] =
    new int[] { 0, 7, 8,
    9 };

  /**
   * Names of tables made by createTransientTable and createTransientIdTable during the request;
   * dropTransientTables drops them both after success and after a rolled-back failure.
   */
  private List<String> transientTables;

  public static final int MAX_COL_LEN = 4000;

  /**
   * Filled once by the static block and shared by all instances; doUpdate feeds the parsed tree
   * through the list in order, each optimizer receiving the previous one's output.
   */
  private static List<SparqlQueryOptimizer> astOptimizers = new ArrayList<SparqlQueryOptimizer>();

  static {
    // doUpdate runs these in insertion order, so ModifyRewriteOptimizer sees a tree already
    // expanded by the four before it.
    astOptimizers.add(new CollectionExpandOptimizer());
    astOptimizers.add(new BNPropListExpandOptimizer());
    astOptimizers.add(new BlankNodesRewriteOptimizer());
    astOptimizers.add(new TurtleExpandOptimizer());
    astOptimizers.add(new ModifyRewriteOptimizer());
  }

  /**
   * Query-translation options handed to the parser and copied into the SQL context; setOptions
   * appends PLUS_RDFT=VC, doUpdate looks for INPUT_ESCAPE=F and setupSQLContext for OPT_SAMEAS=T.
   */
  private String matchOptions = "";

  /**
   * Raw update option text. setOptions scans an upper-cased copy of it, while the unmodified text
   * is forwarded as-is to delete_as_insert.
   */
  private String options = "";

  /**
   * Models the WHERE patterns are matched against; when it holds exactly the apply model, ADD can
   * copy ids inside one table and MOVE may drop its source graph.
   */
  private String[] matchModels;

  /**
   * Passed to the triple row sources of every translation and used by setupSQLContext to map ids
   * to canonical ones when OPT_SAMEAS=T.
   */
  private String precompIdx;

  private long precompIdxId;

  private String matchIndexStatus;

  private String vmViewName;

  // Flag set to 1 if the model is a virtual model, 0 otherwise
  private int isRdfVWModel;

  /**
   * Tablespace for transient tables and the tablespace argument of delete_as_insert; null makes
   * getTablespaceClause add nothing.
   */
  private String rdfTablespace;

  private boolean debug = false;

  private static final String DEBUG_FLAG = "DEBUG=T";

  /**
   * Schema that owns the staging tables handed to bulk_load_from_staging_table, and the value
   * compared with modelOwner for merge models and delete-as-insert.
   */
  private String currentSchema;

  /**
   * Compared with networkOwner; when they differ, doLoad and createTransientIdTable grant access
   * on the objects they create.
   */
  private String currentUser;

  // Owner and name of the semantic network.
  private String networkOwner;

  /**
   * Prefixes the session suffix of LOAD objects and forms the model table name when there is no
   * application table; empty values are bound as NULL in procedure calls.
   */
  private String networkName;

  /**
   * Number of operations in the request. bulkSafe, daiSafe, truncateSafe and safeForHints are set
   * only when this is 1, so a multi-operation request takes the plain paths.
   */
  private int numOps = 0;

  /**
   * Set for a lone ADD, or a lone MODIFY whose first clause is INSERT, unless ENABLE_BULK=F.
   * Besides enabling bulk load and merge models, it makes cleanupTemporaryTables truncate instead
   * of delete before DELETE WHERE and MODIFY.
   */
  private boolean bulkSafe = false;

  /**
   * Result of isMMSafe, computed in doModify only when checkMMSafe holds; it stays false
   * otherwise, which keeps doMergeModels false.
   */
  private boolean mmSafe = false;

  private boolean disableMM = false;

  private static final String DISABLE_MM_FLAG = "ENABLE_MM=F";

  private boolean forceMM = false;

  private static final String FORCE_MM_FLAG = "FORCE_MM=T";

  // Flag controlling the validity checks in merge model mode
  private boolean disableMMValidity = false;

  private static final String DISABLE_MM_VALIDITY_FLAG = "MM_VALIDITY=F";

  /**
   * Text inside MM_OPTIONS={...}; when non-empty it is bound as an extra argument to merge_models
   * and to delete_as_insert.
   */
  private String mmOptions = "";

  private static final String MM_OPTIONS_FLAG = "MM_OPTIONS";

  private static final String APP_IDX_FLAG = "APP_TAB_IDX";

  /**
   * Index named in APP_TAB_IDX={...}; getSanitizedAppIdxHint turns it into an INDEX hint on the
   * rowid subqueries of the delete statements.
   */
  private String appIdxName = "";

  private boolean disableBulk = false;

  private static final String DISABLE_BULK_FLAG = "ENABLE_BULK=F";

  private boolean forceBulk = false;

  private static final String FORCE_BULK_FLAG = "FORCE_BULK=T";

  private static final long BULK_THRESHOLD = 1000;

  /**
   * Flags from BULK_OPTIONS={...}; when set they replace the PARALLEL=n value otherwise given to
   * bulk_load_from_staging_table.
   */
  private String bulkOptions = "";

  private static final String BULK_OPTIONS_FLAG = "BULK_OPTIONS";

  // Flag controlling the validity checks in non-merge model mode
  private boolean disableTripleValidity = false;

  private static final String DISABLE_VALID_CHECK = "TRIPLE_VALID_CHECK=F";

  // Flag controlling the duplication triple check in non-merge model mode
  private boolean disableTripleDup = false;

  private static final String DISABLE_DUP_CHECK = "TRIPLE_DUP_CHECK=F";

  /**
   * When on, staging tables, id tables or result-set rows are written to the debug log just before
   * each delete or insert is applied.
   */
  private boolean dumpTempTabs = false;

  private static final String DUMP_TEMP_TABS_FLAG = "DUMP_TEMP_TABS=T";

  /**
   * Starts from ctxFlag and may be overridden by STRICT_BNODE=T/F; doUpdate also raises it for one
   * MODIFY whose INSERT template holds a blank node variable. While on it rules out the id-only
   * ADD and merge models.
   */
  private boolean strictBNode = false;

  private static final String STRICT_BNODE_FLAG = "STRICT_BNODE=T";

  private static final String NO_STRICT_BNODE_FLAG = "STRICT_BNODE=F";

  /**
   * When on, the full bindings SQL of each MODIFY is stored in BINDINGS_TAB in numbered segments
   * through recordLongString.
   */
  private boolean recordBindings = false;

  private static final String RECORD_BINDINGS_FLAG = "RECORD_BINDINGS=T";

  private static final String BINDINGS_TAB_NAME = "BINDINGS_TAB";

  /**
   * When on, the merge_models and delete_as_insert calls with their bind values are stored in
   * MM_TAB, cut to 4000 characters.
   */
  private boolean recordMM = false;

  private static final String RECORD_MM_FLAG = "RECORD_MM=T";

  private static final String MM_TAB_NAME = "MM_TAB";

  /**
   * When on, generated insert statements and LOAD calls are stored in INSERTS_TAB, cut to the
   * length each caller gives.
   */
  private boolean recordInserts = false;

  private static final String RECORD_INSERTS_FLAG = "RECORD_INSERTS=T";

  private static final String INSERTS_TAB_NAME = "INSERTS_TAB";

  /**
   * When on, generated delete statements are stored in DELETES_TAB, cut to 4000 characters.
   */
  private boolean recordDeletes = false;

  private static final String RECORD_DELETES_FLAG = "RECORD_DELETES=T";

  private static final String DELETES_TAB_NAME = "DELETES_TAB";

  // Enables CLOB values for long literals.
  private boolean clobSupport = false;

  private static final String CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=T";

  private static final String NO_CLOB_SUPPORT_FLAG = "CLOB_UPDATE_SUPPORT=F";

  private static final String CLOB_BULK_ERROR = "BULK_LOAD is not supported with CLOB_UPDATE_SUPPORT";

  // Whether it is OK to commit so that the transient
  // bindings table can be read
  // allows us to use APPEND and PARALLEL hints for inserts
  private boolean safeForHints = false;

  /**
   * Set when APPEND appears anywhere in the options; it only takes effect through
   * getSQLInsertHint, which also needs safeForHints.
   */
  private boolean append = false;

  private static final String APPEND_FLAG = "APPEND";

  /**
   * Enables PARALLEL hints, the PARALLEL=n or DOP=n options of bulk load and merge models, and the
   * parallel argument of external-table loading; the degree is dop.
   */
  private boolean parallel = false;

  private static final String PARALLEL_FLAG = "PARALLEL";

  /**
   * Degree read from PARALLEL(n). extractNumericParenOption returns -1 when no number can be read,
   * and every use checks dop > 0 (or dop > 1 for external tables) before adding it.
   */
  private int dop = 0;

  // allows us to use ODS hints for select
  private boolean ods = false;

  private static final String ODS_FLAG = "DYNAMIC_SAMPLING";

  /**
   * Level read from DYNAMIC_SAMPLING(n); when unreadable it is -1, and getSQLSelectHint then emits
   * the hint comment without a sampling clause.
   */
  private int ods_level = 0;

  /**
   * True keeps MODIFY and DELETE WHERE rows in JDBC result sets applied by batched statements;
   * false stages them in tables. postProcessOptions and the LOAD branch allow false only together
   * with autocommit, so a request with streaming off always ends with a commit.
   */
  private boolean inStream = true;

  private static final String NO_STREAMING_FLAG = "STREAMING=F";

  private static final String STREAMING_FLAG = "STREAMING=T";

  // Result set with the quads to insert.
  ResultSet insertRS = null;

  // Rows to delete, consumed by performDeleteFromRS
  ResultSet deleteRS = null;

  /**
   * Delete and insert result sets need separate statements because a JDBC Statement keeps only one
   * result set open, and a streamed MODIFY holds both at once. doUpdate creates and closes both.
   */
  Statement delStmt = null;

  Statement insStmt = null;

  /**
   * DEL_AS_INS=T asks for deletes through sdo_rdf.delete_as_insert; doDelAsIns additionally needs
   * daiSafe and a model owned by the current schema.
   */
  private boolean delAsIns = false;

  private static final String DEL_AS_INS_FLAG = "DEL_AS_INS=T";

  /**
   * Set only for a lone CLEAR/DROP, a lone DELETE WHERE, or a lone MODIFY whose first clause is
   * DELETE and whose second child is not an INSERT clause.
   */
  private boolean daiSafe = false;

  /**
   * RESUME_LOAD=T makes doLoad skip its existence checks and its parsing step and bulk-load
   * whatever the staging tables already hold.
   */
  private boolean resumeLoad = false;

  private static final String RESUME_LOAD_FLAG = "RESUME_LOAD=T";

  /**
   * Extra file names for LOAD, space separated, taken from LOAD_OPTIONS={...} in their original
   * case and read from the same directory as the main file.
   */
  private String loadOptions = "";

  private static final String LOAD_OPTIONS_FLAG = "LOAD_OPTIONS";

  /**
   * Existing directory object from LOAD_DIR={...}; when empty, doLoad creates its own directory
   * object and drops it at the end.
   */
  private String loadDirName = "";

  private static final String LOAD_DIR_FLAG = "LOAD_DIR";

  // Flag for exact projections in views
  private boolean projExact = false;

  private static final String PROJ_EXACT_FLAG = "PROJ_EXACT_VALUES=T";

  /**
   * Set only for a lone CLEAR/DROP with autocommit on; lets CLEAR ALL truncate instead of deleting
   * rows, since TRUNCATE is DDL and commits by itself.
   */
  private boolean truncateSafe = false;

  // Flag specifying whether we have an external connection
  private boolean externalConn = false;
  
  /**
   * TTL_PARSER=T sends every LOAD file through the Java Turtle parser instead of the
   * external-table path, whatever its extension.
   */
  private boolean forceTtlParser = false;

  private static final String FORCE_TTL_PARSE_FLAG = "TTL_PARSER=T";

  /**
   * On the external-table path, loads into the CLOB staging table with CLOB_ONLY instead of the
   * VARCHAR2 one with VC_ONLY.
   */
  private boolean clobOnlyLoad = false;

  private static final String CLOB_ONLY_LOAD_FLAG = "LOAD_CLOB_ONLY=T";

  /**
   * Upper-cased value after LOAD_FORMAT=; it replaces the file extension in doLoad, and null
   * leaves the extension in charge.
   */
  private String loadFormat = null;

  private static final String LOAD_FORMAT_FLAG = "LOAD_FORMAT";

  private static final String READ_COMMITTED = "READ COMMITTED";

  private static final String SERIALIZABLE = "SERIALIZABLE";

  private static final String SERIAL_ISO_FLAG = "SERIALIZABLE=T";

  /**
   * Either READ COMMITTED or SERIALIZABLE; setTransction turns it into SET TRANSACTION.
   * SERIALIZABLE is refused for LOAD, STREAMING=F, merge models, bulk load and delete-as-insert.
   */
  private String isoLevel = null;

  // Flag passed to sdo_rdf_triple_s for every inserted triple.
  private int nonautoFlag = 0;

  private static final String SERIAL_STREAM_ERROR = "Serializable isolation level is not supported with STREAMING=F";

  private static final String SERIAL_MM_ERROR = "Serializable isolation level is not supported with MERGE_MODELS";

  private static final String SERIAL_BULK_ERROR = "Serializable isolation level is not supported with BULK_LOAD";

  private static final String SERIAL_DEL_INS_ERROR = "Serializable isolation level is not supported with DELETE AS INSERT";

  private static final String SERIAL_LOAD_ERROR = "Serializable isolation level is not supported for LOAD";

  private static final String BAD_ISO_VALUE = "Unrecognized isolation level: ";

  private static final String FILE_INVALID_CHAR_ERROR = "Invalid file URI: ";

  private static final int TABLE_DOES_NOT_EXIST_CODE = 942;

  private static final String TABLE_DOES_NOT_EXIST_MSG = "ORA-00942";

  private static final String MISSING_TEMPORARY_TABS = "Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure";

  /**
   * Rows fetched per round trip from the streaming result sets opened on delStmt and insStmt.
   */
  private int fetchSize = DEFAULT_FETCH_SIZE;

  /**
   * Rows per executeBatch in the streaming delete and insert loops; temporary CLOBs bound in a
   * batch are freed as soon as that batch has run.
   */
  private int batchSize = DEFAULT_BATCH_SIZE;

  /**
   * Whether doUpdate sets the isolation level first and commits at the end; with it off the caller
   * owns the commit, and LOAD, bulk load, merge models, delete-as-insert and STREAMING=F are
   * refused.
   */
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

  /**
   * Caller's bit set that seeds defaults in setDefaults: 0x1 turns autocommit off, 0x2 strict
   * blank nodes off, 0x4 CLOB support on and 0x8 streaming off; the option string may override
   * each.
   */
  private int ctxFlag = 0;

  private static final int NO_AUTOCOMMIT_HEX_FLAG = 0x1;

  private static final int NO_STRICT_BNODE_HEX_FLAG = 0x2;

  private static final int CLOB_SUPPORT_HEX_FLAG = 0x4;

  private static final int NO_STREAMING_HEX_FLAG = 0x8;

  /**
   * Writes only when the debug argument is true, prefixing a millisecond timestamp; formatting is
   * synchronized because the SimpleDateFormat is shared.
   */
  private static void log(String msg, boolean debug) {
    if (debug) {
      String timeStamp;
      synchronized (dateFormat) {
        timeStamp = dateFormat.format(Calendar.getInstance().getTime());
      }
      QueryUtils.log("SPARQL UPDATE [" + timeStamp + "] " + msg + "\n");
    }
  }

  /**
   * Appends elements as "[ a b]", each preceded by a space; e.g. {x, y} gives "[ x y]".
   */
  private static <T> void dumpArray(T[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  /**
   * Primitive arrays cannot be passed as T[], so long[] and int[] get their own copies with the
   * same format.
   */
  private static void dumpArray(long[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  private static void dumpArray(int[] array, StringBuffer msg) {
    msg.append("[");
    for (int i = 0; i < array.length; i++) {
      msg.append(" " + array[i]);
    }
    msg.append("]");
  }

  /**
   * Same "[ a b]" format for any collection, in iteration order.
   */
  private static <T> void dumpCollection(Collection<T> c, StringBuffer msg) {
    msg.append("[");
    Iterator<T> iter = c.iterator();
    for (; iter.hasNext();) {
      msg.append(" " + iter.next());
    }
    msg.append("]");
  }

  /**
   * Delegates with externalConn false, so graph ids are later resolved through the processGraphs
   * PL/SQL procedure rather than in Java.
   */
  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
                      String modelOwner, String appTabName, String appColName,
                      String[] matchModels, String precompIdx, long precompIdxId,
                      String matchIndexStatus, String vmView, int vmViewFlag, String matchOptions,
                      String options, String currSchema, String currUser, String ts, int ctxFlag,
                      String networkOwner, String networkName)
    throws SQLException, RDFException {
    this(conn, applyModel, applyModelId, modelOwner, appTabName, appColName, matchModels, 
         precompIdx, precompIdxId, matchIndexStatus, vmView, vmViewFlag, matchOptions, 
         options, currSchema, currUser, ts, ctxFlag, false, networkOwner, networkName);
  }

  /**
   * Stores the model and network coordinates, then derives options in a fixed order: setDefaults
   * reads ctxFlag, setOptions lets the option string override those defaults, and
   * postProcessOptions rejects conflicting combinations and turns streaming off where needed.
   * Checking earlier would see values the option string has not yet overridden.
   */
  public UpdateEngine(Connection conn, String applyModel, long applyModelId,
                      String modelOwner, String appTabName, String appColName,
                      String[] matchModels, String precompIdx, long precompIdxId,
                      String matchIndexStatus, String vmView, int vmViewFlag, String matchOptions,
                      String options, String currSchema, String currUser, String ts, int ctxFlag,
                      boolean externalConn, String networkOwner, String networkName)
    throws SQLException, RDFException {
      
    // Created without input; doUpdate resets it and passes each request text to parse, and its
    // URI, literal and variable maps feed setupSQLContext.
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
    if (matchOptions != null) {
      this.matchOptions = matchOptions;
    }
    if (options != null) {
      this.options = options;
    }
    this.ctxFlag = ctxFlag;
    setDefaults();
    setOptions();
    postProcessOptions();
    transientTables = new ArrayList<String> ();
    this.rdfTablespace = ts;
    this.currentSchema = currSchema;
    this.currentUser = currUser;
    this.externalConn = externalConn;
    // Null network coordinates become empty strings; every procedure bind turns an empty string
    // back into SQL NULL.
    this.networkOwner = (networkOwner == null) ? "" : networkOwner;
    this.networkName = (networkName == null) ? "" : networkName;
  }

  /**
   * Maps ctxFlag bits to defaults; e.g. ctxFlag 5 (0x1 | 0x4) gives autocommit false, clobSupport
   * true, strictBNode true and inStream true.
   */
  private void setDefaults() {
    autocommit = ((ctxFlag & NO_AUTOCOMMIT_HEX_FLAG) == 0);
    strictBNode = ((ctxFlag & NO_STRICT_BNODE_HEX_FLAG) == 0);
    clobSupport = ((ctxFlag & CLOB_SUPPORT_HEX_FLAG) > 0);
    inStream = ((ctxFlag & NO_STREAMING_HEX_FLAG) == 0);
  }


    /**
     * Scans the upper-cased option string with plain substring tests, so a flag counts anywhere
     * and in any case, and for a =T/=F pair the later test wins. Brace-enclosed options are
     * extracted first because extractEnclosedOption cuts their contents out of the scanned text,
     * keeping words inside braces from tripping the flag tests that follow.
     */
    private void setOptions() throws RDFException {
        debug = false;
        String[] optStr = new String[1];
        // A one-element array lets extractEnclosedOption replace the scanned text in place for
        // later tests.
        optStr[0] = options.toUpperCase();
        if (optStr[0].contains("DEBUG=T")) {
            debug = true;
        }
        if (optStr[0].contains("LOAD_OPTIONS")) {
            // Only this extraction takes its value from the original text, keeping file names in
            // their case; once a cut has been made the upper-cased copy no longer lines up with
            // the original, and the later extractions return upper-cased text from the copy.
            loadOptions = extractEnclosedOption("LOAD_OPTIONS", optStr, options);
        }
        if (optStr[0].contains("LOAD_DIR")) {
          // A blank LOAD_DIR keeps the empty default, which makes doLoad create its own directory
          // object.
          String dir = extractEnclosedOption("LOAD_DIR", optStr, null).trim();
          if (dir.length() > 0) {
              loadDirName = dir;
          }
        }        
        if (optStr[0].contains("BULK_OPTIONS")) {
            bulkOptions = extractEnclosedOption("BULK_OPTIONS", optStr, null);
        }
        if (optStr[0].contains("MM_OPTIONS")) {
            mmOptions = extractEnclosedOption("MM_OPTIONS", optStr, null);
        }
        if (optStr[0].contains("APP_TAB_IDX")) {
          // A blank APP_TAB_IDX keeps the empty default, so getSanitizedAppIdxHint adds no hint.
          String idx = extractEnclosedOption("APP_TAB_IDX", optStr, null).trim();
          if (idx.length() > 0) {
              appIdxName = idx;
          }
        }        
        disableBulk = false;
        if (optStr[0].contains("ENABLE_BULK=F")) {
            disableBulk = true;
        }
        forceBulk = false;
        if (optStr[0].contains("FORCE_BULK=T")) {
            forceBulk = true;
        }
        disableMM = false;
        if (optStr[0].contains("ENABLE_MM=F")) {
            disableMM = true;
        }
        forceMM = false;
        if (optStr[0].contains("FORCE_MM=T")) {
            forceMM = true;
        }
        disableMMValidity = false;
        if (optStr[0].contains("MM_VALIDITY=F")) {
            disableMMValidity = true;
        }
        disableTripleValidity = false;
        if (optStr[0].contains("TRIPLE_VALID_CHECK=F")) {
            disableTripleValidity = true;
        }
        disableTripleDup = false;
        if (optStr[0].contains("TRIPLE_DUP_CHECK=F")) {
            disableTripleDup = true;
        }
        dumpTempTabs = false;
        if (optStr[0].contains("DUMP_TEMP_TABS=T")) {
            dumpTempTabs = true;
        }
        // STRICT_BNODE=F is tested after =T and wins when both appear; with neither, the value
        // from ctxFlag stays.
        if (optStr[0].contains("STRICT_BNODE=T")) {
            strictBNode = true;
        }
        if (optStr[0].contains("STRICT_BNODE=F")) {
            strictBNode = false;
        }
        recordBindings = false;
        if (optStr[0].contains("RECORD_BINDINGS=T")) {
            recordBindings = true;
        }
        recordMM = false;
        if (optStr[0].contains("RECORD_MM=T")) {
            recordMM = true;
        }
        recordInserts = false;
        if (optStr[0].contains("RECORD_INSERTS=T")) {
            recordInserts = true;
        }
        recordDeletes = false;
        if (optStr[0].contains("RECORD_DELETES=T")) {
            recordDeletes = true;
        }
        // CLOB support disables bulk loading and routes staged inserts through the CLOB staging
        // table; a later CLOB_UPDATE_SUPPORT=F resets the table and clobSupport but leaves
        // disableBulk set.
        if (optStr[0].contains("CLOB_UPDATE_SUPPORT=T")) {
            clobSupport = true;
            disableBulk = true;
            insertTabName = "RDF_UPD_INS_CLOB$";
        }
        if (optStr[0].contains("CLOB_UPDATE_SUPPORT=F")) {
            clobSupport = false;
            insertTabName = "RDF_UPD_INS$";
        }
        append = false;
        parallel = false;
        // APPEND and PARALLEL only change insert hints once doUpdate sets safeForHints for a
        // single operation; select hints from PARALLEL apply regardless.
        if (optStr[0].contains("APPEND")) {
            append = true;
        }
        if (optStr[0].contains("PARALLEL")) {
            parallel = true;
            // PARALLEL(8) gives dop 8; a bare PARALLEL leaves dop at -1, so hints then carry no
            // degree.
            dop = extractNumericParenOption("PARALLEL", optStr[0]);
        }
        if (optStr[0].contains("DYNAMIC_SAMPLING")) {
            ods = true;
            // DYNAMIC_SAMPLING(4) gives level 4; ods is set even if the level cannot be read.
            ods_level = extractNumericParenOption("DYNAMIC_SAMPLING", optStr[0]);
        }
        projExact = false;
        if (optStr[0].contains("PROJ_EXACT_VALUES=T")) {
            projExact = true;
        }
        forceTtlParser = false;
        if (optStr[0].contains("TTL_PARSER=T")) {
            forceTtlParser = true;
        }
        clobOnlyLoad = false;
        if (optStr[0].contains("LOAD_CLOB_ONLY=T")) {
            clobOnlyLoad = true;
        }
        loadFormat = null;
        if (optStr[0].contains("LOAD_FORMAT")) {
            // LOAD_FORMAT=TURTLE,DEBUG=T yields TURTLE; reading from the upper-cased text matches
            // the upper-case names doLoad compares against.
            loadFormat = extractEqualsOption("LOAD_FORMAT", optStr[0]);
        }
        // Update option default: STREAMING=T
        if (optStr[0].contains("STREAMING=F")) {
            inStream = false;
        }
        if (optStr[0].contains("STREAMING=T")) {
            inStream = true;
        }
        delAsIns = false;
        if (optStr[0].contains("DEL_AS_INS=T")) {
            delAsIns = true;
        }
        resumeLoad = false;
        if (optStr[0].contains("RESUME_LOAD=T")) {
            resumeLoad = true;
        }
        // Update option: SERIALIZABLE=T / SERIALIZABLE=F
        isoLevel = "READ COMMITTED";
        // SERIALIZABLE also sets the flag passed to every sdo_rdf_triple_s call to 1.
        if (optStr[0].contains("SERIALIZABLE=T")) {
            isoLevel = "SERIALIZABLE";
            nonautoFlag = 1;
        }
        // AUTOCOMMIT=T is tested after =F and wins when both appear; with neither, the ctxFlag
        // default stays.
        if (optStr[0].contains("AUTOCOMMIT=F")) {
            autocommit = false;
        }
        if (optStr[0].contains("AUTOCOMMIT=T")) {
            autocommit = true;
        }
        log("Options\n" +
            "            ctxFlag=[" + ctxFlag + "]\n" +
            "              debug=[" + debug + "]\n" +
            "        disableBulk=[" + disableBulk + "]\n" +
            "          forceBulk=[" + forceBulk + "]\n" +
            "          disableMM=[" + disableMM + "]\n" +
            "            forceMM=[" + forceMM + "]\n" +
            "  disableMMValidity=[" + disableMMValidity + "]\n" +
            "       dumpTempTabs=[" + dumpTempTabs + "]\n" +
            "        strictBNode=[" + strictBNode + "]\n" +
            "        clobSupport=[" + clobSupport + "]\n" +
            "             append=[" + append + "]\n" +
            "                dop=[" + dop + "]\n" +
            "          ods_level=[" + ods_level + "]\n" +
            "         appIdxName=[" + appIdxName + "]\n" +
            "           inStream=[" + inStream + "]\n" +
            "           delAsIns=[" + delAsIns + "]\n" +
            "         resumeLoad=[" + resumeLoad + "]\n" +
            "           isoLevel=[" + isoLevel + "]\n" +
            "         autocommit=[" + autocommit + "]\n" +
            "        loadDirName=[" + loadDirName + "]\n" +
            "          projExact=[" + projExact + "]\n" +
            "     forceTtlParser=[" + forceTtlParser + "]\n" +
            "       clobOnlyLoad=[" + clobOnlyLoad + "]\n" +
            "         loadFormat=[" + loadFormat + "]\n" +
            "       externalConn=[" + externalConn + "]\n" +
            "       networkOwner=[" + networkOwner + "]\n" +
            "        networkName=[" + networkName + "]\n"
            , debug);
        // Appended on each call; the constructor calls setOptions once, so the marker is added
        // once per instance.
        matchOptions = matchOptions + " PLUS_RDFT=VC "; 
        log("Query Translation Options=[" + matchOptions + "]", debug);
    }

    /**
     * Rejects option combinations the execution paths cannot handle and turns streaming off for
     * merge models, bulk load and delete-as-insert, which all work from staging tables. After it
     * returns, streaming off always comes with autocommit on and READ COMMITTED.
     */
    private void postProcessOptions() throws RDFException {
        boolean serializable = isoLevel.equals("SERIALIZABLE");
        if (!inStream) {
            if (serializable) {
                throw new RDFException
                  ("Serializable isolation level is not supported with " + 
                   "STREAMING=F");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "STREAMING=F");
            }
        }
        if (forceMM) {
            if (strictBNode) {
                throw new RDFException("STRICT_BNODE=F flag should be used " +
                  "for MERGE MODELS");
            }
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with MERGE_MODELS");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "MERGE_MODELS");
            }
            inStream = false;
        }
        if (forceBulk) {
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with BULK_LOAD");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "BULK_LOAD");
            }
            inStream = false;
        }
        if (delAsIns) {
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with DELETE AS INSERT");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "DELETE AS INSERT");
            }
            inStream = false;
        }
        // Checked last: CLOB_UPDATE_SUPPORT=T already disabled opportunistic bulk use, but an
        // explicit FORCE_BULK=T together with it is refused outright.
        if (forceBulk && clobSupport) {
            throw new RDFException("BULK_LOAD is not supported with " +
              "CLOB_UPDATE_SUPPORT");
        }
    }

    /**
     * Finds the option, then the first '(' after it; the span is accepted only if, with spaces,
     * tabs and newlines removed, it reads exactly NAME(. So "PARALLEL (4)" yields 4, while
     * "PARALLEL X(4)", "PARALLEL()", a missing ')' or a non-number yields -1.
     */
    private int extractNumericParenOption(String optionName, String optionStr) {
        int start = optionStr.indexOf(optionName);
        int result = -1;
        if (start >= 0) {
            int firstParen = optionStr.indexOf("(", start);
            if (firstParen >= 0) {
                String match = optionStr.substring(start, firstParen + 1).
                    replaceAll("\n","").replaceAll("\t","").replaceAll(" ", "");
                if (match.equals(optionName + "(")) {
                    int endParen = optionStr.indexOf(")", firstParen);
                    if (endParen > firstParen + 1) {
                        try {
                            result =
                                Integer.parseInt(optionStr.substring(firstParen + 1, endParen).trim());
                        } catch (NumberFormatException nfe) {
                            log("Error extracting numeric value for option [" +
                                optionName + "]: " + nfe.getMessage(), debug);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for NAME={ and walks on counting brace depth from 1, so NAME={a {b} c} returns "a {b}
     * c". Positions come from optStr[0]; the text comes from originalStr when given. On success
     * the enclosed text is cut from optStr[0] while both braces stay; a missing or unbalanced
     * option returns an empty string and leaves optStr[0] unchanged.
     */
    private String extractEnclosedOption(String optionName,
            String[] optionStr, String originalStr) {
        int lcurly = (int)'{';
        int rcurly = (int)'}';
        int numcurly = 1;
        String extracted = "";
        log("Extracting enclosed option:\n" +
            "    optionName=[" + optionName + "]\n" +
            "     optionStr=[" + optionStr[0] + "]", debug);
        String optionKey = optionName + "=" + (char)lcurly;
        int start = optionStr[0].indexOf(optionKey);
        int endCurly = 0;
        if (start >= 0) {
            int startCurly = start + optionKey.length();
            for(int i=startCurly;i<optionStr[0].length()&&numcurly>0;i++) {
                if (optionStr[0].charAt(i)==lcurly) numcurly++;
                else if (optionStr[0].charAt(i)==rcurly) numcurly--;
                // endCurly records the brace that brings the depth back to zero, and the loop
                // condition then stops the scan.
                if (numcurly==0) endCurly=i;
            }
            if(endCurly>0&&numcurly==0) {
                if (originalStr != null) {
                    extracted = originalStr.substring(startCurly,endCurly);
                } else {
                    extracted = optionStr[0].substring(startCurly,endCurly);
                }
                optionStr[0] = optionStr[0].substring(0,startCurly) +
                               optionStr[0].substring(endCurly);
            }
        }
        log("Extracted enclosed option:\n" +
            "          optionKey=[" + optionKey + "]\n" +
            "    extractedOption=[" + extracted + "]\n" +
            "          optionStr=[" + optionStr[0] + "]", debug);
        return extracted;
    }

    /**
     * Returns the text after NAME= up to the first space, comma or newline, or to the end of the
     * string; e.g. "LOAD_FORMAT=NQ,DEBUG=T" gives "NQ", and an absent option gives an empty
     * string.
     */
    private String extractEqualsOption(String optionName, String optionStr) {
        String extracted = "";
        log("Extracting equals option:\n" +
            "    optionName=[" + optionName + "]\n" +
            "     optionStr=[" + optionStr + "]", debug);
        String optionKey = optionName + "=";
        int start = optionStr.indexOf(optionKey);
        int end = 0;
        if (start >= 0) {
            int letter = start + optionKey.length();
            boolean found = false;
            for(int i=letter;i<optionStr.length()&&!found;i++) {
                if (optionStr.charAt(i)==' ' || optionStr.charAt(i)==',' ||
                    optionStr.charAt(i)=='\n') {
                    end = i;
                    found = true;
                }
            }
            if (end == 0) {
                end = optionStr.length();
            }
            extracted = optionStr.substring(letter,end);
        }
        log("Extracted equals option:\n" +
            "          optionKey=[" + optionKey + "]\n" +
            "    extractedOption=[" + extracted + "]\n" +
            "          optionStr=[" + optionStr + "]", debug);
        return extracted;
    }
    
    private String enquoteLiteral(String literal) {
        if (literal.contains("'")) {
            return "''";
        } else {
            return "'" + literal + "'";
        }
    }

    /**
     * Any single quote, double quote, space or semicolon makes a LOAD file or directory name
     * unacceptable.
     */
    private boolean containsIllegalChars(String fileName) {
        if (fileName.contains("'") || fileName.contains("\"") ||
            fileName.contains(" ") || fileName.contains(";")) return true;
        else return false;
    }


    /**
     * Builds the comma-separated list of enquoted file names used in the external table's LOCATION
     * clause, e.g. a.nq and b.nq become 'a.nq','b.nq'; baseName only appears in the error message.
     */
    private String getLocation(String baseName, List<String> fileNames)
            throws RDFException, SQLException {
        StringBuffer sb = new StringBuffer();
        boolean started = false;
        for (String name : fileNames) {
            if (containsIllegalChars(name)) {
                throw new RDFException("Invalid file URI: <" + baseName +
                                       "/" + name + ">");
            }
            if (started) sb.append(",");
            started = true;
            sb.append(getSanitizedLiteral(name));
        }
        return sb.toString();
    }

    /**
     * Runs one update request: parse, rewrite through the optimizers, optional escape check,
     * insert constants and build the SQL context, set the isolation level, then execute each
     * operation in order. The connection must already be out of auto-commit mode because this
     * method issues commit and rollback itself. Any failure rolls back, drops transient tables and
     * is rethrown as an RDFException carrying only the message.
     */
    public void doUpdate(String update) 
      throws ParseException, SQLException, RDFException, TypeException,
             FilterException {
        log("Processing Update Statement\n" + update, debug);
        if (conn.getAutoCommit()) {
            throw new RDFException("Connection should not be in auto-commit "
                + "mode");
        }

        // Both statements live for the whole request so a streamed MODIFY can keep its delete and
        // insert result sets open together.
        delStmt = conn.createStatement();
        insStmt = conn.createStatement();
        log("Setting fetch size: " + fetchSize, debug);
        delStmt.setFetchSize(fetchSize);
        insStmt.setFetchSize(fetchSize);
        HashMap namespaces = SQLEntryPoints.setupNamespaceMap(null);
        // The parser instance is reused across requests, so its state is reset before each parse.
        parser.reset();
        SimpleNode node = parser.parse(update, namespaces, matchOptions);
        if (debug) {
            log("Syntax Tree:\n", debug);
            log("\n" + node.dumpToStr(""), debug);
        }
        for (SparqlQueryOptimizer optimizer : astOptimizers) {
            node = (SimpleNode)optimizer.optimizeQuery(node);
        }
        if (debug) {
            log("Optimized Syntax Tree:\n", debug);
            log("\n" + node.dumpToStr(""), debug);
        }
        // Only with INPUT_ESCAPE=F is the raw request scanned, failing on the first character
        // whose code point exceeds 127.
        if (matchOptions != null &&
            matchOptions.contains("INPUT_ESCAPE=F")) {
            checkForUnescapedChars(update);
        }
        // Must come before any operation: it adds the constants to the value table and then builds
        // ctx, which every later translation and value-table lookup reads.
        insertConstVals(node);

        // With autocommit off the caller's transaction and isolation level are left untouched.
        if (autocommit) {
            setTransction();
        }
        // Descend along the first children down to the Update node
        boolean done = false;
        // Descent follows first children until node id 26, the Update node; a chain without it
        // ends in a ParseException.
        while (!done) {
            switch (node.id) {
                case 26:
                    done = true;
                    break;
                default:
                    if (node.jjtGetNumChildren() > 0) {
                        node = (SimpleNode)node.jjtGetChild(0);
                    } else {
                        throw new ParseException("No UPDATE command found");
                    }
            }
        }

        // Taken before the loop so each branch can tell whether it is the only operation of the
        // request.
        numOps = node.jjtGetNumChildren();
        try {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                log("Processing Update " + i, debug);
                SimpleNode n = (SimpleNode)node.jjtGetChild(i);
                switch (n.id) {
                    case 27:
                        log("Executing LOAD", debug);
                        // LOAD runs DDL and its PL/SQL blocks commit, so it must be the sole
                        // operation, under READ COMMITTED, with autocommit on.
                        if (numOps > 1) {
                            throw new ParseException("LOAD should be called as "
                                + "a single operation");
                        }
                        if (isoLevel.equals("SERIALIZABLE")) {
                            throw new ParseException("Serializable isolation "
                                + "level is not supported for LOAD");
                        }
                        if (!autocommit) {
                            throw new ParseException("AUTOCOMMIT=F is not "
                                + "supported for LOAD");
                        }
                        // LOAD works through staging tables, so streaming is turned off and the
                        // plain insert staging table is used; this also makes doUpdate truncate
                        // the staging tables after the final commit.
                        inStream = false;
                        insertTabName = "RDF_UPD_INS$";
                        doLoad((ASTLoad)n);
                        break;
                    case 28:
                    case 29:
                        log("Executing CLEAR/DROP", debug);
                        // Delete-as-insert and truncation are considered only for a lone
                        // CLEAR/DROP; truncation additionally needs autocommit, because TRUNCATE
                        // ends the transaction.
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                            if (autocommit) {
                                log("Marking as safe for truncate", debug);
                                truncateSafe = true;
                            }
                        }
                        // Insert hints are allowed only for a lone operation, since hinted inserts
                        // are followed by commits that would otherwise split the request.
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        doClear(n);
                        break;
                    case 30:
                        log("Executing CREATE", debug);
                        doCreate();
                        break;
                    case 31:
                        log("Executing ADD", debug);
                        // A lone ADD becomes eligible for bulk load unless ENABLE_BULK=F;
                        // doBulkLoad still also needs FORCE_BULK=T.
                        if (!disableBulk && numOps == 1) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        // doAdd picks between an id-only copy and a rewritten MODIFY.
                        doAdd(n);
                        break;
                    case 32:
                        log("Executing MOVE", debug);
                        doMove((ASTMove)n);
                        break;
                    case 33:
                        log("Executing COPY", debug);
                        doCopy((ASTCopy)n);
                        break;
                    case 34:
                        log("Executing INSERT DATA", debug);
                        doInsertData((ASTInsertData)n);
                        break;
                    case 35:
                        log("Executing DELETE DATA", debug);
                        doDeleteData((ASTDeleteData)n);
                        break;
                    case 36:
                        log("Executing DELETE WHERE", debug);
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }
                        // doDeleteWhere chooses between delete-as-insert, a staged delete and a
                        // streamed delete.
                        doDeleteWhere((ASTDeleteWhere)n);
                        break;
                    case 37:
                        log("Executing MODIFY", debug);
                        // Child node ids: 38 is the delete template, 39 the insert template
                        if (!disableBulk && numOps == 1 &&
                            n.jjtGetNumChildren() >= 1 && ((SimpleNode)n.jjtGetChild(0)).id ==
                                39) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        // Delete-as-insert is considered only for a lone MODIFY whose first child
                        // is a DELETE clause and whose second is not an INSERT clause, as in
                        // DELETE { ... } WHERE { ... }.
                        if (numOps == 1 && n.jjtGetNumChildren() >= 2 &&
                            ((SimpleNode)n.jjtGetChild(0)).id ==
                                38 &&
                            ((SimpleNode)n.jjtGetChild(1)).id !=
                                39) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }
                        // The caller's setting is saved here and restored after doModify, so the
                        // promotion below lasts for this operation only.
                        boolean prev_bnode = strictBNode;
                        // Use strict blank nodes if the insert template has a blank node variable
                        if (!strictBNode && n.jjtGetNumChildren() >= 1 &&
                            ((SimpleNode)n.jjtGetChild(0)).id ==
                                39) {
                            strictBNode =
                                OptimizerUtils.hasBNVar(n.jjtGetChild(0));
                        } else if (!strictBNode && n.jjtGetNumChildren() >= 2 &&
                            ((SimpleNode)n.jjtGetChild(1)).id ==
                                39) {
                            strictBNode =
                                OptimizerUtils.hasBNVar(n.jjtGetChild(1));
                        }
                        log("MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        doModify((ASTModify)n, false);
                        strictBNode = prev_bnode;
                        log("End MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        break;
                    default:
                        throw new ParseException("Unexpected node type under "
                            + "Update");
                }
            }
        } catch (Exception e) {
            log("Exception found: " + 
                e.getClass().toString() + ": " + 
                e.getMessage() + "\n" + 
                " ...Rolling back transaction", debug);
            // The stack trace goes to standard output whether or not debug is on.
            e.printStackTrace(System.out);
            // Rollback undoes the DML of every operation; transient tables were created in
            // autonomous transactions, so they survive it and are dropped explicitly.
            conn.rollback();
            dropTransientTables();
            throw new RDFException(e.getMessage());
        } finally {
            // Statements are closed on success and failure alike; close errors are only logged so
            // they cannot hide the original exception.
            if (delStmt != null) {
                try { delStmt.close(); }
                catch (SQLException sqle) {
                    log("Exception found closing delete statement:" 
                        + sqle.getMessage(), 
                        debug);
                }
            }
            if (insStmt != null) {
                try { insStmt.close(); }
                catch (SQLException sqle) {
                    log("Exception found closing insert statement:" 
                        + sqle.getMessage(), debug);
                }
            }
        }
        if (autocommit) {
            log("Operations completed normally ...committing transaction",
                debug);
            conn.commit();
        } else {
            log("Autocommit is off", debug);
        }
        log("Dropping transient tables", debug);
        // Transient tables are dropped on success just as in the failure path above.
        dropTransientTables();
        // Streaming off always comes with autocommit on, so the commit above has already happened
        // when the staging tables are truncated.
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(true);
        }
    }

  /**
   * Loads RDF files named by a file URI into the apply model through two session-named staging
   * tables, one with a VARCHAR2 object column and one with a CLOB object column. Turtle and TriG
   * files, or any file with TTL_PARSER=T, are parsed in Java; N-Triples and N-Quads are read
   * through an external table and copied by load_into_staging_table. Each non-empty staging table
   * is then bulk loaded, and the staging tables, external table and any auto-created directory are
   * dropped. With SILENT set a failure is only logged.
   */
  private void doLoad(ASTLoad nd) throws ParseException, SQLException, RDFException {
    if(nd.jjtGetNumChildren()<1) {
      throw new ParseException("Wrong number of children under LOAD node");
    }
    String fname = null;
    Statement st = null;
    PreparedStatement ps = null;
    OracleCallableStatement ocs = null;
    String fnameSan = null;

    // Without LOAD_DIR a directory object is created for this model and session and dropped once
    // the load succeeds.
    boolean autoDir = loadDirName.length() == 0;
    // One suffix names the external table, both staging tables and the auto directory; e.g. model
    // id 12, empty network name and session suffix 345 give the directory LOAD_DATA_DIR12345$.
    String tmpSessionId = getSessionIdTabSuffix();
    String tmpTabName = "RDF_VSTAB$" + tmpSessionId;
    String tmpTabNameSan = getSanitizedTabName(tmpTabName);
    String tmpTabName2 = "RDF_CSTAB$" + tmpSessionId;
    String tmpTabName2San = getSanitizedTabName(tmpTabName2);
    String externalTableName = "RDF_EXT$" + tmpSessionId;
    String externalTableNameSan = getSanitizedTabName(externalTableName);
    String dirName;
    if(autoDir) {
      dirName = "LOAD_DATA_DIR"+applyModelId+tmpSessionId+"$";
    }
    else {
      dirName = loadDirName;
    }
    String dirNameSan = getSanitizedTabName(dirName);
    // A fresh load refuses to reuse objects left by an interrupted one; RESUME_LOAD=T skips the
    // check so those staging tables can be loaded.
    if(!resumeLoad) {
      checkTableNotExists(externalTableName);
      checkTableNotExists(tmpTabName);
      checkTableNotExists(tmpTabName2);
    }
    boolean isExternalUsed = false;
    String graphSan = null;
    // The optional second child names the destination graph; without it graphSan stays null and no
    // graph is imposed on the loaded rows.
    if(nd.jjtGetNumChildren()>1) {
      graphSan = extractGraphName((SimpleNode)nd.jjtGetChild(1));
      log("Destination graph:"+graphSan,debug);
    }

    StringBuffer sb = new StringBuffer("");
    try {
      if(!resumeLoad) {
        String fileName = extractGraphName(nd);
        // The URI is turned into a File; its parent path backs the directory object and its name
        // is the first file to load.
        File f = new File(new URI(fileName));
        String dirp = f.getParent();
        log("Directory:"+dirp,debug);
        fname = f.getName();
        StringBuffer fname2San       = new StringBuffer();
        String ext = null;
        // Split at the last dot: data.nt gives extension nt and bad file data.bad; a name with no
        // dot gets name.bad and an empty extension, which fails unless LOAD_FORMAT is given.
        int dotpos = fname.lastIndexOf(".");
        if(dotpos < 0) {
          fname2San.append(fname);
        }
        else {
          fname2San.append(fname.substring(0,dotpos));
          ext = fname.substring(dotpos+1);
        }
        if (ext==null) ext="";
        fname2San.append(".bad");
        List fileNameList = new ArrayList();
        fileNameList.add(fname);
        // Extra files from LOAD_OPTIONS are read from the same directory object and with the same
        // format as the main file.
        if (loadOptions.length()>0) {
          StringTokenizer st2=new StringTokenizer(loadOptions," ");
          while (st2.hasMoreTokens()) fileNameList.add(st2.nextToken());
        }
        if (debug) {
          StringBuffer filedebugmsg=new StringBuffer("File names:[");
          for (Iterator st2=fileNameList.iterator();st2.hasNext();)
            filedebugmsg.append(" ").append((String)st2.next());
          filedebugmsg.append("]");
          log(filedebugmsg.toString(),debug);
        }

        // Checked before any DDL is issued, because both strings end up inside generated
        // statements.
        if(containsIllegalChars(dirp)||containsIllegalChars(fname2San.toString())) {
          throw new RDFException("Invalid file URI: <"+fileName+">");
        }
        String locationSan = getLocation(dirp,fileNameList);
        fnameSan = getSanitizedLiteral(dirp);
        // CREATE OR REPLACE DIRECTORY points the session's directory object at the file's parent
        // path; when the session user is not the network owner, the owner (or MDSYS, as QueryUtils
        // decides) is granted access.
        if(autoDir) {
          sb.setLength(0);
          sb.append("CREATE OR REPLACE DIRECTORY ").append(dirNameSan);
          sb.append(" AS ").append(fnameSan);
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          int updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();

          if (!currentUser.equals(networkOwner)) {
            sb.setLength(0);
            sb.append("GRANT READ,WRITE ON DIRECTORY ");
            sb.append(dirNameSan).append(" TO ");
            sb.append(QueryUtils.getNetworkOwnerOrMdsys(conn,networkOwner));
            if(recordInserts) {
              recordString(sb.toString(),"INSERTS_TAB",4000);
            }
            log("Executing: \n"+sb,debug);
            st = conn.createStatement();
            updRows = st.executeUpdate(sb.toString());
            log("Number of rows affected: "+updRows,debug);
            st.close();
          }
        }
        log("Creating transient staging tables",debug);
        sb.setLength(0);
        // First staging table keeps the object as VARCHAR2(4000); the second keeps it as a CLOB
        // for literals too long for the first.
        sb.append("CREATE TABLE ").append(tmpTabNameSan);
        sb.append("(RDF$STC_GRAPH VARCHAR2(4000),");
        sb.append("RDF$STC_SUB   VARCHAR2(4000),");
        sb.append("RDF$STC_PRED  VARCHAR2(4000),");
        sb.append("RDF$STC_OBJ   VARCHAR2(4000)) COMPRESS NOLOGGING");
        log("Executing: \n"+sb,debug);
        st = conn.createStatement();
        int updRows = st.executeUpdate(sb.toString());
        log("Number of rows affected: "+updRows,debug);
        st.close();
        // Read access lets the network owner's bulk load procedure read a table owned by the
        // session user.
        if (!currentUser.equals(networkOwner)) {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(tmpTabNameSan).append(" TO ")
          .append(QueryUtils.getNetworkOwnerOrMdsys(conn,networkOwner));
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();
        }
        sb.setLength(0);
        sb.append("CREATE TABLE ").append(tmpTabName2San);
        sb.append("(RDF$STC_GRAPH VARCHAR2(4000),");
        sb.append("RDF$STC_SUB   VARCHAR2(4000),");
        sb.append("RDF$STC_PRED  VARCHAR2(4000),");
        sb.append("RDF$STC_OBJ   CLOB) COMPRESS NOLOGGING");
        log("Executing: \n"+sb,debug);
        st = conn.createStatement();
        updRows = st.executeUpdate(sb.toString());
        log("Number of rows affected: "+updRows,debug);
        st.close();
        if (!currentUser.equals(networkOwner)) {
          sb.setLength(0);
          sb.append("GRANT READ ON ").append(tmpTabName2San).append(" TO ")
          .append(QueryUtils.getNetworkOwnerOrMdsys(conn,networkOwner));
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();
        }

        // LOAD_FORMAT replaces the extension: TURTLE/TTL, TRIG, N-TRIPLE/NTRIPLE/NT and
        // N-QUAD/NQUAD/NQ map to the four extension codes; any other value fails.
        if (loadFormat!=null) {
          if (loadFormat.equals("TTL")||loadFormat.equals("TURTLE"))
            ext="TTL";
          else if (loadFormat.equals("TRIG")) ext="TRIG";
          else if (loadFormat.equals("NT")||loadFormat.equals("N-TRIPLE")||
                   loadFormat.equals("NTRIPLE"))
            ext="NT";
          else if (loadFormat.equals("NQ")||loadFormat.equals("N-QUAD")||
                   loadFormat.equals("NQUAD"))
            ext="NQ";
          else throw new RDFException("Invalid LOAD_FORMAT value - expected TURTLE, TRIG, N-TRIPLE, or N-QUAD");
        }
        // Extension case is ignored, so DATA.NT and data.nt load alike.
        String extu=ext.toUpperCase();
        if ((!extu.equals("TTL"))&&(!extu.equals("TRIG"))
            &&(!extu.equals("NT"))&&(!extu.equals("NQ")))
          throw new RDFException("Unrecognized file type for LOAD operation - file should have .nt, .ttl, .trig or .nq extension or LOAD_FORMAT specification should be given in options argument");
        // Each file is opened as a BFILE through the directory object and streamed to the Java
        // parser; the handler is given both staging table names and the destination graph term.
        if ((extu.equals("TTL")||extu.equals("TRIG"))||forceTtlParser) {
          for (Iterator it=fileNameList.iterator();it.hasNext();) {
            // parse each data file and load it into the staging tables
            String dbgstr="";
            if(debug) {
              dbgstr += " DEBUG=T ";
            }

            OracleBfile bfile = getBfile(dirName,(String)it.next());
            bfile.openFile();
            InputStream is = bfile.getBinaryStream();
            // The graph term is <graph> when a destination was given and null otherwise.
            String graphTerm = graphSan!=null ? "<"+graphSan+">" : graphSan;
            StgTabInsertTTLHandler handler=new StgTabInsertTTLHandler(currentSchema,tmpTabName,tmpTabName2,graphTerm,conn,dbgstr);
            TtlParser p = TtlParser.getParser();
            try {
              p.parse(is,handler);
            }
            catch (oracle.spatial.rdf.server.parser.ttl.ParseException pe) {
              throw new RDFException(pe.getMessage());
            }
            finally {
              // Stream and BFILE are closed even when parsing fails.
              is.close();
              bfile.close();
            }
          }
        }
        else {
          // parsing and loading to staging table performed through an external table
          isExternalUsed=true;
          String optStr="";
          // Parallel external reads are requested only for more than one file and a degree above
          // 1.
          if (fileNameList.size()>1 && dop>1) optStr=",parallel=>"+dop;
          sb.setLength(0);
          // Table name, directory and bad file are passed as binds; the flags text is fixed.
          sb.append("BEGIN").append("\n  sem_apis.create_source_external_table(")
          .append("source_table=>?,")
          .append("def_directory=>?,")
          .append("bad_file=>?")
          .append(optStr)
          .append(",flags=>' CLOB=T CLOB_LEN=10000000 ');\nEND;");
          // Bind values are also formatted for the debug log and the INSERTS_TAB record.
          String params = buildBindVarLog(new String[] {externalTableNameSan, dirNameSan,
                                                        fname2San.toString()});
          if(recordInserts) {
            recordString(sb.toString()+params,"INSERTS_TAB",4000);
          }
          log("Executing: \n"+sb+params,debug);
          ocs = (OracleCallableStatement)conn.prepareCall(sb.toString());
          ocs.setString(1,externalTableNameSan);
          ocs.setString(2,dirNameSan);
          ocs.setString(3,fname2San.toString());
          ocs.execute();
          updRows = ocs.getUpdateCount();
          log("Number of rows affected: "+updRows,debug);
          ocs.close();
          sb.setLength(0);
          // LOCATION takes literals rather than binds, so the enquoted names from getLocation are
          // spliced into the DDL text.
          sb.append("ALTER TABLE ").append(externalTableNameSan);
          sb.append(" LOCATION (").append(locationSan).append(")");
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();
          String optStr3=" VC_ONLY ";
          String tab=tmpTabName;
          // CLOB_ONLY puts every row into the CLOB staging table instead of the VARCHAR2 one.
          if (clobOnlyLoad) {
            optStr3=" CLOB_ONLY ";
            tab=tmpTabName2;
          }
          String t0="N-QUAD";
          // Input format defaults to N-QUAD; N-TRIPLE is sent only when LOAD_FORMAT resolved to
          // NT, so a .nt file chosen by extension alone is passed as N-QUAD.
          if (loadFormat!=null&&extu.equals("NT")) t0="N-TRIPLE";
          sb.setLength(0);
          // The PL/SQL block commits once the staging table is filled.
          sb.append("BEGIN").append("\n  sem_apis.load_into_staging_table(")
          .append("staging_table=>?,")
          .append("source_table=>?,")
          .append("input_format=>?,")
          .append("staging_table_owner=>?")
          .append(optStr)
          .append(", flags=>?);")
          .append("\n  commit;")
          .append("\nEND;");
          params = buildBindVarLog(new String[] {tab,
                                                 externalTableNameSan,
                                                 t0,
                                                 currentSchema,
                                                 optStr3});
          if(recordInserts) {
            recordString(sb.toString()+params,"INSERTS_TAB",4000);
          }
          log("Executing: \n"+sb+params,debug);
          ocs = (OracleCallableStatement)conn.prepareCall(sb.toString());
          ocs.setString(1,tab);
          ocs.setString(2,externalTableNameSan);
          ocs.setString(3,t0);
          ocs.setString(4,currentSchema);
          ocs.setString(5,optStr3);
          ocs.execute();
          updRows = ocs.getUpdateCount();
          log("Number of rows affected: "+updRows,debug);
          ocs.close();
        }
      }
      // do bulk load
      List<String> tables2Load=new ArrayList<String>();
      // Only staging tables with at least one row are bulk loaded; a missing table is reported as
      // missing update tables.
      if (getNumRowsInTab(tmpTabName, true)>0)	    
	tables2Load.add(tmpTabName);
      if (getNumRowsInTab(tmpTabName2, true)>0)	    
	tables2Load.add(tmpTabName2);
      // Rows from the Java parser already carry the graph term; rows from the external table or a
      // resumed load get the destination graph written into every row here.
      if ((resumeLoad||isExternalUsed)&&graphSan!=null) {
        log("Updating for destination graph:"+graphSan,debug);
        for (Iterator it=tables2Load.iterator();it.hasNext();) {
          String tab=getSanitizedTabName((String)it.next());
          sb.setLength(0);
          sb.append("UPDATE ").append(tab).append(" SET ").append("RDF$STC_GRAPH").append("=?");
          String params = buildBindVarLog(new String[] {"<"+graphSan+">"});
          log("Executing: \n"+sb+params,debug);
          ps=conn.prepareStatement(sb.toString());
          ps.setString(1,"<"+graphSan+">");
          int updrows = ps.executeUpdate();
          log("Number of rows affected: "+updrows,debug);
        }
      }
      // opt is shared by both staging tables: BULK_OPTIONS or PARALLEL=n is taken when present and
      // PARSE is appended if missing; e.g. no options, parallel and dop 4 give " PARALLEL=4  PARSE
      // ".
      String opt="";
      for (Iterator it=tables2Load.iterator();it.hasNext();) {
        String tab=(String)it.next();
        log("Bulk loading staging table=["+tab+"]",debug);
        sb.setLength(0);
        sb.append("BEGIN").append("\n  sem_apis.bulk_load_from_staging_table(")
        .append("model_name=>?,")
        .append("table_owner=>?,")
        .append("table_name=>?")
        .append(",flags=>?")
        .append(",network_owner=>?")
        .append(",network_name=>?")
        .append(");\nEND;");
        if(bulkOptions.length()>0) opt=bulkOptions;
        else if(parallel && dop>0) opt = " PARALLEL="+dop+" ";
        if (!opt.toUpperCase().contains("PARSE")) opt += " PARSE ";
        String params = buildBindVarLog(new String[] {applyModel,
                                                      currentSchema,
                                                      tab,
                                                      opt});
        if(recordInserts) {
          recordString(sb.toString()+params,"INSERTS_TAB",4000);
        }
        log("Executing: \n"+sb+params,debug);
        ocs = (OracleCallableStatement)conn.prepareCall(sb.toString());
        ocs.setString(1,applyModel);
        ocs.setString(2,currentSchema);
        ocs.setString(3,tab);
        ocs.setString(4,opt);
        // Empty network coordinates are bound as NULL.
        ocs.setString(5,"".equals(networkOwner)?null:networkOwner);
        ocs.setString(6,"".equals(networkName)?null:networkName);
        ocs.execute();
        int updRows = ocs.getUpdateCount();
        log("Number of rows affected: "+updRows,debug);
      }

      // remove supporting tables from the schema
      sb.setLength(0);
      // Staging tables are dropped only after every bulk load has succeeded; a failure skips this,
      // leaving them for a RESUME_LOAD=T run.
      sb.append("DROP TABLE ").append(tmpTabNameSan);
      log("Executing: \n"+sb,debug);
      st = conn.createStatement();
      int updRows = st.executeUpdate(sb.toString());
      log("Number of rows affected: "+updRows,debug);
      st.close();
      sb.setLength(0);
      sb.append("DROP TABLE ").append(tmpTabName2San);
      log("Executing: \n"+sb,debug);
      st = conn.createStatement();
      updRows = st.executeUpdate(sb.toString());
      log("Number of rows affected: "+updRows,debug);
      st.close();
      // The external table exists only if the external path ran, now or in an interrupted earlier
      // run, so its presence is tested first.
      boolean existTest = doesTableExist(externalTableName);
      if(existTest) {
        sb.setLength(0);
        sb.append("DROP TABLE ").append(externalTableNameSan);
        log("Executing: \n"+sb,debug);
        st = conn.createStatement();
        updRows = st.executeUpdate(sb.toString());
        log("Number of rows affected: "+updRows,debug);
        st.close();
      }
      if(autoDir) {
        sb.setLength(0);
        sb.append("DROP DIRECTORY ").append(dirNameSan);
        log("Executing: \n"+sb,debug);
        st = conn.createStatement();
        updRows = st.executeUpdate(sb.toString());
        log("Number of rows affected: "+updRows,debug);
      }

    }
    catch(Exception ex) {
      log("Error in load: "+ex.getClass().toString()+": "+ex.getMessage(),debug);
      // A SILENT load swallows the error and returns normally, leaving any objects it had created.
      if(nd.getSilent()) return;
      throw new RDFException(ex.getMessage());
    }
    finally {
      try {
        if(st!=null) {
          st.close();
        }
      }
      catch (SQLException ex) {
        log("Exception found closing statement:"+ex.getMessage(),debug);
      }
      try {
        if(ps!=null) {
          ps.close();
        }
      }
      catch (SQLException ex) {
        log("Exception found closing prepared statement:"+ex.getMessage(),debug);
      }
      try {
        if(ocs!=null) {
          ocs.close();
        }
      }
      catch (SQLException ex) {
        log("Exception found closing ocs:"+ex.getMessage(),debug);
      }
    }
  }

  /**
   * Handles CLEAR and DROP alike for one named graph, the default graph (graph id 0), all named
   * graphs (graph id not 0) or ALL. Rows are normally removed by graph id through dropGraph; when
   * delete-as-insert applies, the target is rewritten as DELETE { ?S ?P ?O } WHERE { ?S ?P ?O }
   * within the same graph and run as a merged MODIFY.
   */
  private void doClear(SimpleNode pnode)
    throws ParseException, SQLException, RDFException, 
           TypeException, FilterException {
    String lgn;
    String lgid;
    
    // 43: GraphRefAll node id
    if (((SimpleNode) pnode.jjtGetChild(0)).id != 43) {
      throw new ParseException("GraphRefAll expected");
    }
    ASTGraphRefAll grn = (ASTGraphRefAll) pnode.jjtGetChild(0);
    if (grn.jjtGetNumChildren() > 0) {
      // The graph name is the atom under the first child of the GraphRefAll node.
      lgn = ((ASTTripleAtom) grn.jjtGetChild(0).jjtGetChild(0)).name;
      if (!doDelAsIns()){
        // The id comes from the URI map resolved in setupSQLContext; with no entry the clear is
        // only logged and nothing is deleted.
        lgid = parser.URIs.get(lgn);
        if (lgid != null) {
          log("Clearing graphID=[" + lgid +"]", debug);
          // Parsing the id as a long before printing it keeps only a plain number in the SQL
          // condition.
          dropGraph(" = " + Long.toString(Long.parseLong(lgid)));
        }
        else {
          log("Cannot clear nonexistent graph <"+lgn+">", debug);
        }
      }
      else {//delete as insert
        log("Using modify operation to allow delete as insert", debug);
        ASTModify mod = new ASTModify(37);
        // cycleType 1 makes the graph atom a URI, so the template and the pattern both name the
        // fixed graph.
        ASTDeleteClause dc = 
          (ASTDeleteClause)getDummyInsOrDelClause(lgn, false, 1);

        ASTGroupGraphPattern ggp = getDummyGroupGraphPattern(lgn, 1);
        mod.jjtAddChild(dc, 0);
        dc.jjtSetParent(mod);
        mod.jjtAddChild(ggp, 1);
        ggp.jjtSetParent(mod);
        log("Transformed Modify Operation:\n", debug);
        log("\n"+mod.dumpToStr(""), debug);
        doModify(mod, true);
      }
    }
    else if (grn.name.equals("DEFAULT")) {
      log("Clearing default graph", debug);
      if (!doDelAsIns())
        dropGraph(" = 0");
      else {//delete as insert
        log("Using modify operation to allow delete as insert", debug);
        ASTModify mod = new ASTModify(37);
        // A null graph name yields bare triples, which address the default graph.
        ASTDeleteClause dc = (ASTDeleteClause)getDummyInsOrDelClause(null, false, 0);
        ASTGroupGraphPattern ggp = getDummyGroupGraphPattern(null, 0);
        mod.jjtAddChild(dc, 0);
        dc.jjtSetParent(mod);
        mod.jjtAddChild(ggp, 1);
        ggp.jjtSetParent(mod);
        log("Transformed Modify Operation:\n", debug);
        log("\n"+mod.dumpToStr(""), debug);
        doModify(mod, true);
      }
    }
    else if (grn.name.equals("NAMED")) {
      log("Clearing all named graphs", debug);
      if (!doDelAsIns())
        dropGraph(" != 0");
      else {
        log("Using modify operation to allow delete as insert", debug);
        ASTModify mod = new ASTModify(37);
        // Graph name G with cycleType 0 becomes the variable ?G, so the pattern reaches every
        // named graph.
        ASTDeleteClause dc = (ASTDeleteClause)getDummyInsOrDelClause("G", false, 0);
        ASTGroupGraphPattern ggp = getDummyGroupGraphPattern("G", 0);
        mod.jjtAddChild(dc, 0);
        dc.jjtSetParent(mod);
        mod.jjtAddChild(ggp, 1);
        ggp.jjtSetParent(mod);
        log("Transformed Modify Operation:\n", debug);
        log("\n"+mod.dumpToStr(""), debug);
        doModify(mod, true);
      }
    }
    else if (grn.name.equals("ALL")) {
      log("Clearing all graphs", debug);
      // Without truncateSafe every row is deleted through dropGraph with an empty condition.
      if (!truncateSafe) {
        dropGraph("");
      } else {
        String trunOpDec = null;
        String trunOp = null;
        // With an application table the table itself is truncated; otherwise
        // SEM_APIS.TRUNCATE_SEM_MODEL is called for the model and network.
        if (appTabName != null) {
          //will use truncate op
          log("Truncating application table", debug);
          trunOp = "TRUNCATE TABLE ";
          trunOpDec = trunOp + getSanitizedAppTabOwner() + "." +
                getSanitizedAppTabName();
        } else {
          log("Calling truncate procedure", debug);
          trunOpDec = "BEGIN SEM_APIS.TRUNCATE_SEM_MODEL(?,NULL,?,?); END;";
        }
        OracleCallableStatement ocs = null;
        try {
          log("Executing: \n"+trunOpDec, debug);
          ocs = (OracleCallableStatement)conn.prepareCall(trunOpDec);
          if (appTabName == null){
            ocs.setString(1, applyModel);
            ocs.setString(2, networkOwner);
            ocs.setString(3, networkName);
          }
          ocs.execute();
          if (appTabName != null){
            int rcnt = ocs.getUpdateCount();
            log("Number of rows affected: " + rcnt, debug);
          }
        }
        finally {
          try {
            if (ocs != null)
              ocs.close();
          } catch (SQLException ex) {
            log("Exception found closing ocs:" + ex.getMessage(), debug);
          }
        }
      }
    }
    else {
      throw new ParseException("Unknown clear option");
    }

  }

  /**
   * Copies all triples of the source graph (first child) into the destination graph (second
   * child). When doIdOnlyAdd holds, one INSERT ... SELECT copies ids inside the table and only
   * rewrites the graph part of the model id; otherwise the copy becomes INSERT { GRAPH to { ?S ?P
   * ?O } } WHERE { GRAPH from { ?S ?P ?O } } run through doModify, where bulk load and hints may
   * apply.
   */
  private void doAdd(SimpleNode pnode)
    throws ParseException, RDFException, SQLException, 
           TypeException,FilterException {
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under ADD node");
    }
    // See if we can do insert based on graphID only
    if (doIdOnlyAdd()) {
      log("Match model == apply model: doing id-based insert into application table", debug);
      // The source side gives a plain graph id (0 for default) to compare with the graph bits; the
      // destination side gives graph id * 2^32 + model id, e.g. graph 5 of model 7 gives
      // 5*power(2,32) + 7, which sdo_rdf_triple_s receives as its second argument.
      String fm_gid = getGraphIDString((SimpleNode) pnode.jjtGetChild(0), true);
      String to_gid = getGraphIDString((SimpleNode) pnode.jjtGetChild(1), false);
      String sanity_owner = getSanitizedAppTabOwner();
      String sanity_app_tab = getSanitizedAppTabName();
      String sanity_app_tab_cno = getSanitizedAppColName();
      StringBuilder sqlquery = new StringBuilder("INSERT ").append(
          getSQLInsertHint()).append(" INTO ");
      sqlquery.append(sanity_owner).append(".").append(sanity_app_tab);
      sqlquery.append("(").append(sanity_app_tab_cno).append(")\nSELECT ").append(
          getSQLSelectHint()).append(" mdsys.sdo_rdf_triple_s(s.").append("");
      sqlquery.append(sanity_app_tab_cno).append(".rdf_c_id,").append(to_gid).
          append(", s.").append(sanity_app_tab_cno).append(".rdf_s_id, s.").
          append(sanity_app_tab_cno).append(".rdf_p_id, s.").append(sanity_app_tab_cno).
          append(".rdf_o_id)\nFROM ").append(sanity_owner).append(".").
          append(sanity_app_tab).append(" s\n");
      // Rows are chosen by rowid through a subquery whose extracted graph id equals the source id.
      sqlquery.append("WHERE s.rowid in (select t.rowid from ");
      sqlquery.append(sanity_owner).append(".").append(sanity_app_tab).append(" t\n");
      sqlquery.append("WHERE ").append(tripleGraphToIDString("t", sanity_app_tab_cno)).append(
          " = ").append(fm_gid).append(")");
      Statement st = null;
      try {
        String stmt = sqlquery.toString();
        log("Executing: \n"+stmt, debug);
        st = conn.createStatement();
        int rcnt = st.executeUpdate(stmt.toString());
        log("Number of rows affected: " + rcnt, debug);
      }
      finally {
        try {
          if (st != null) {
            st.close();
          }
        } catch (SQLException ex) {
          log("Exception found closing statement:" + ex.getMessage(), debug);
        }
      }
    } else {
      if (matchModels.length == 1 && applyModel.equals(matchModels[0]))
        log("Match model == apply model, but using modify operation to allow bulk load and hints", debug);
      else
        log("Match model =/= apply model: doing modfiy operation", debug);
      ASTModify mod = new ASTModify(37);
      ASTInsertClause ic = 
        (ASTInsertClause)getDummyInsOrDelClause(
            extractGraphName((ASTGraphOrDefault) pnode.jjtGetChild(1)), true, 1);
      ASTGroupGraphPattern ggp =
        getDummyGroupGraphPattern(
            extractGraphName((ASTGraphOrDefault) pnode.jjtGetChild(0)), 1);
      mod.jjtAddChild(ic, 0);
      ic.jjtSetParent(mod);
      mod.jjtAddChild(ggp, 1);
      ggp.jjtSetParent(mod);
      log("Transformed Modify Operation:\n", debug);
      log("\n"+mod.dumpToStr(""), debug);
      doModify(mod, true);
    }

  }

  /**
   * MOVE of a graph onto itself within a single matching model does nothing. Otherwise the
   * destination is emptied, refilled by doAdd, and the source is dropped only when the match model
   * is the apply model; with other match models the source is kept.
   */
  private void doMove(ASTMove pnode)
    throws ParseException, RDFException, SQLException, 
           TypeException,FilterException {
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under MOVE node");
    }
    // Both sides use the plain graph-id form so they can be compared and used in dropGraph
    // conditions.
    String fm_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(0), true);
    String to_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(1), true);
    log("From graph=[" + fm_graph + "] destination graph=[" + to_graph +"]", debug);
    if(!fm_graph.equals(to_graph) || (matchModels.length != 1 || !applyModel.equals(matchModels[0]))) {
      log("Dropping destination graph", debug);
      dropGraph(" = " + to_graph);
      log("Adding from graph to destination graph", debug);
      doAdd(pnode);
      if (updateSameModel()) {
        log("Dropping from graph",debug);
        dropGraph(" = " + fm_graph);
      }
      else {
        log("Match model =/= apply model: do not drop source graph", debug);
      }
    }
  }

  /**
   * Same as MOVE except that the source graph is always kept.
   */
  private void doCopy(ASTCopy pnode)
        throws ParseException, RDFException,
        SQLException, TypeException,FilterException {
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under COPY node");
    }
    String fm_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(0), true);
    String to_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(1), true);
    log("From graph=[" + fm_graph + "] destination graph=[" + to_graph +"]", debug);
    if(!fm_graph.equals(to_graph) || (matchModels.length != 1 || !applyModel.equals(matchModels[0]))) {
      log("Dropping destination graph", debug);
      dropGraph(" = " + to_graph);
      log("Adding from graph to destination graph", debug);
      doAdd(pnode);
    }
  }

  /**
   * CREATE is accepted and only logged, so a request containing it still succeeds.
   */
  private void doCreate() {
    log("Create called ...not supported",debug);
  }
  
  private void doInsertData(ASTInsertData node) 
    throws ParseException, RDFException, SQLException {
    // 45: QuadData node id
    if (((SimpleNode)node.jjtGetChild(0)).id != 45)
      throw new ParseException("Quad data expected");
    ASTQuadData element = 
      (ASTQuadData)(node.jjtGetChild(0));
    PreparedStatement ps = null;
    String semIns = "INSERT INTO " + getSanitizedAppTabOwner() + "." + 
      getSanitizedAppTabName() + "(" + getSanitizedAppColName() + 
      ") VALUES(sdo_rdf_triple_s(?,?,?,?,?,?,?))";
    List<Clob> clobList = new ArrayList<Clob>();
    try {
      ps = conn.prepareStatement(semIns);
      // Auto-commit was already off; the rows stay in the request's transaction.
      conn.setAutoCommit(false);
      log("Dumping INSERT DATA", debug);
      StringBuffer qlogstr = new StringBuffer("");
      if(debug) {
        qlogstr.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").append("\n=======================================================");
      }
      for (int cnum = 0; cnum < element.jjtGetNumChildren(); cnum++) {
        SimpleNode qn = (SimpleNode)element.jjtGetChild(cnum);
        ASTTriplesBlock tb = null;
        // Each block starts a fresh graph string from the model name.
        StringBuffer gv = new StringBuffer(applyModel);
        // 46: QuadsNotTriples, 47: TriplesBlock
        if (qn.id == 46) {
          ASTQuadsNotTriples qnott = (ASTQuadsNotTriples)qn;
          ASTTripleAtom ta =
            (ASTTripleAtom)qnott.jjtGetChild(0);
          // The graph name must be of type 1, the same rule as for predicates.
          checkQuadElement(ta, 0);
          gv.append(":<").append(ta.name).append(">");
          tb = (ASTTriplesBlock)qnott.jjtGetChild(1);
        }
        else if (qn.id == 47){
          tb = (ASTTriplesBlock)qn;
        }
        addTBToInsert(ps, tb, gv.toString(), clobList);
        if(debug) {
          dumpQuad(gv.toString(), tb, qlogstr, debug);
        }
      }
      if(debug) {
        qlogstr.append("\n=======================================================");
      }
      log(qlogstr.toString(), debug);
      // All quads go into a single batch, run after the whole tree has been walked.
      ps.executeBatch();
    }
    finally {
      try {
        if (ps != null)
          ps.close();
      } catch (SQLException ex) {
        log("Exception found closing prepared statement:" + ex.getMessage(), debug);
      }
      cleanupClobs(clobList);
    }
                     
  }
  
  /**
   * Deletes each listed quad by resolving graph, subject, predicate and object text to value ids
   * with sem_apis.res2vid and removing rows whose graph bits and ids match. Default-graph triples
   * bind an empty graph string, which Oracle treats as NULL, so NVL2 makes their graph id 0.
   */
  private void doDeleteData(ASTDeleteData node) 
    throws ParseException, RDFException, SQLException {
    if (((SimpleNode)node.jjtGetChild(0)).id != 45)
      throw new ParseException("Quad data expected");
    ASTQuadData element = 
      (ASTQuadData)(node.jjtGetChild(0));
    PreparedStatement ps = null;
    String lsto = getSanitizedAppTabOwner();
    String ltbn = getSanitizedAppTabName();
    String lcnm = getSanitizedAppColName();
    String tbfq = lsto + "." + ltbn;
    StringBuilder delHead = new StringBuilder();
    delHead.append("DELETE FROM ").append(tbfq);
    delHead.append(" WHERE rowid IN ( select ");
    delHead.append(getSanitizedAppIdxHint()).append(" s.rowid  from ").append(tbfq);
    delHead.append(" s where (  ").append(tripleGraphToIDString("s", lcnm)).append(",  ");
    delHead.append(" s.").append(lcnm).append(".rdf_s_id, s.").append(lcnm).append(".rdf_p_id, s.");
    delHead.append(lcnm).append(".rdf_c_id)  in(");
    // Binds: 1 and 3 the graph, 2, 4, 6 and 8 the value table name, 5 subject, 7 predicate, 9
    // object text, 10 literal type, 11 language, 12 CLOB; addTBToDelete fills them in that order.
    delHead.append("(NVL2(?,sem_apis.res2vid(?,?, null, null),0), ");
    delHead.append("sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,null,null), ");
    delHead.append("sem_apis.res2vid(?,?,?,?,?))))");
    String semDel = delHead.toString();
    if (recordDeletes){
      recordString(semDel, "DELETES_TAB",4000);
    }
    List<Clob> clobList = new ArrayList<Clob>();
    try {
      ps = conn.prepareStatement(semDel);
      conn.setAutoCommit(false);
      // Value table name derived from the network prefix, bound as the first argument of each
      // res2vid call.
      String pfx = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
      log("Dumping DELETE DATA", debug);
      StringBuffer qlogstr = new StringBuffer("");
      if(debug) {
        qlogstr.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").append("\n=======================================================");
      }
      for (int cnum = 0; cnum < element.jjtGetNumChildren(); cnum++) {
        SimpleNode qn = (SimpleNode)element.jjtGetChild(cnum);
        ASTTriplesBlock tb = null;
        String gv = "";
        if (qn.id == 46) {
          ASTQuadsNotTriples qnott = (ASTQuadsNotTriples)qn;
          ASTTripleAtom ta =
            (ASTTripleAtom)qnott.jjtGetChild(0);
          checkQuadElement(ta, 0);
          gv = "<" + ta.name + ">";
          tb = (ASTTriplesBlock)qnott.jjtGetChild(1);
        }
        else if (qn.id == 47){
          tb = (ASTTriplesBlock)qn;
        }
        addTBToDelete(ps, tb, gv, pfx, clobList);
        if(debug) {
          dumpQuad(gv, tb, qlogstr, debug);
        }
      }
      if(debug) {
        qlogstr.append("\n=======================================================");
      }
      log(qlogstr.toString(), debug);
      ps.executeBatch();
    }
    finally {
      try {
        if (ps != null)
          ps.close();
      } catch (SQLException ex) {
        log("Exception found closing prepared statement:" + ex.getMessage(), debug);
      }
      cleanupClobs(clobList);
    }
  }
  /**
   * Turns the quad pattern into a CONSTRUCT that serves as both template and pattern, translates
   * it to SQL, and deletes every matched quad. Three paths: delete-as-insert through a transient
   * id table, a staged delete through the delete staging table, or a streamed delete from a result
   * set.
   */
  private void doDeleteWhere(ASTDeleteWhere node)
    throws ParseException, RDFException, SQLException,
    TypeException, FilterException {
    // Staged rows from an earlier operation are removed first; truncation is used when bulkSafe is
    // set.
    if (!inStream){
      log("Cleaning up temporary tables", debug);
      cleanupTemporaryTables(bulkSafe);
    }
    // With no WHERE child the pattern's blocks go straight under the construct node, so the WITH
    // graph argument is not consulted here.
    ASTConstructQuery cq = genConstructQuery((ASTQuadPattern)node.jjtGetChild(0), null, "");
    int popflags = 0;
    boolean insertOrDel = false;
    if (doDelAsIns()){
      popflags = popflags | 0x800 | 0x1000;
      insertOrDel = true;
    }
    // The construct's parent is the full-query node genConstructQuery builds around it.
    String semop = buildSQLfromSPARQL((SimpleNode)cq.jjtGetParent(), cq,
                                      "", null, 
                                      popflags, true, 
                                      insertOrDel, true);
    log("Performing DELETE WHERE", debug);
    if (!inStream){
      if (doDelAsIns()){
        log("Creating transient insert id table", debug);
        String tranTab = createTransientIdTable();
        populateIDTable(tranTab, semop);
        performDelete(tranTab);
      }
      else {
        // Delete template id 38 sends the rows to the delete staging table; performDelete with an
        // empty name then uses that table.
        populateTable(semop, 38, false);
        performDelete("");
      }
    }
    else {
      try{
        log("Populating result set", debug);
        populateResultSet(semop, 38, false);
        performDeleteFromRS();
      }
      finally{
        try{
          if (deleteRS != null)
            deleteRS.close();
        }catch(SQLException ex){
          log("Exception found closing delete RS:" + ex.getMessage(), debug);
        }
      }
    }
  }

    /**
     * Runs DELETE/INSERT ... WHERE. The WHERE pattern becomes a bindings query over the template
     * variables, materialized into a transient table when streaming is off or inlined otherwise.
     * Each template then becomes a CONSTRUCT over those bindings, staged or opened as a result
     * set, and only after all templates are ready are deletes applied, then inserts. merge marks a
     * MODIFY built by CLEAR or ADD rather than parsed from the request.
     */
    private void doModify(ASTModify node,
                          boolean merge) throws ParseException, RDFException,
                                                SQLException, TypeException, FilterException
    {
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(bulkSafe);
        }
        
        // Check the number of children; the last child should be a '<group graph pattern>'
        // and the others should be either the '<insert query nodes>' or '<delete query nodes>'
        int flags = 0;
        // The merge bit affects only the bindings query translated below.
        if (merge)
            flags |= 0x200;

        // Variables used in the templates.
        Set<String> allvars = extractTemplateVars(node, true);

        // The last child must be the WHERE pattern (id 48); the children before it are templates.
        int num = node.jjtGetNumChildren();
        if (((SimpleNode)node.jjtGetChild(num-1)).id != 48) {
            throw new ParseException("Group graph pattern expected");
        }
                
        // Turn the WHERE pattern into a select query
        ASTGroupGraphPattern wnode =
                (ASTGroupGraphPattern)node.jjtGetChild(num-1);
        SparqlSourceDescriptor srcdesc = node.getsourceDesc();

        // A clone is wrapped into the SELECT so the original WHERE subtree can still be attached
        // to the template queries.
        ASTSelectQuery wqry =
                whereToSelectQuery(wnode.cloneSubTree(), srcdesc);

        // mmSafe is evaluated only when merge models is possible at all.
        if (checkMMSafe())
            mmSafe = isMMSafe(wqry, allvars, srcdesc);
        log("mmSafe=[" +  mmSafe + "]", debug);
        
        // For merge model strategy we need different constant mapping.
        if (doMergeModels())
            allvars = extractTemplateVars(node, false);

        // Bindings query
        String wsql =
            buildSQLfromSPARQL(
                        wqry,
                        wqry,
                        "",
                        allvars,
                        flags,
                        false,
                        merge || disableMMValidity || doDelAsIns(),
                        true);
        
        // Bindings SQL can exceed one column, so it is stored in segments.
        if (recordBindings)
            recordLongString(wsql,
                             "BINDINGS_TAB",
                             4000);
        
        String basesql = null;
        if (!inStream) {
            log("Creating transient bindings table", debug);
            // Column names and types follow the select descriptor; the template queries read it
            // back as select * from the table.
            String wtable = createTransientTable(wqry.getselDesc(), wsql);
            basesql = "select * from " + wtable;
            // Commit to be able to use the table in the future.
            if (safeForHints) {
                conn.commit();
                log("Committing to be able to read from transient table", debug);
            }
        } else {
            log("Skipping bindings table creation", debug);
            basesql = wsql;
        }
        
        boolean hasDelete = false;
        boolean hasInsert = false;
        String idtabname = "";

        try {
            // Iterate over all children, excluding last one, which
            // is the <where> clause.
            for (int i = 0; i < (num-1); i++) {
                SimpleNode n = (SimpleNode)node.jjtGetChild(i);
                // Only DELETE (38) and INSERT (39) children are translated; a child with id 40 is
                // skipped.
                if (n.id != 38 && n.id != 39) {
                    // Besides DELETE and INSERT nodes only node type 40 is
                    // accepted, and it is skipped; any other type is an error.
                    if (n.id != 40)
                        throw new RDFException("Unexpected child node under ASTModify");
                    continue;
                }
                ASTConstructQuery qnode = null;
                if (n.id == 38) {
                    hasDelete = true;
                    // genConstructQuery re-parents the WHERE subtree it receives, so the DELETE
                    // side takes a copy while the INSERT side takes wnode itself.
                    qnode =
                        genConstructQuery((ASTQuadPattern)
                                          n.jjtGetChild(0).cloneSubTree(),
                                          (ASTGroupGraphPattern)
                                          wnode.cloneSubTree(),
                                          node.getsourceDesc().getWithGraph());
                }
                if (n.id == 39) {
                    hasInsert = true;
                    qnode =
                        genConstructQuery((ASTQuadPattern)
                                          n.jjtGetChild(0).cloneSubTree(),
                                          wnode,
                                          node.getsourceDesc().getWithGraph());
                }
                              
                // Query-option bits depend on the strategy: delete-as-insert, merge models (with
                // validity bits unless merged or MM_VALIDITY=F), or the plain path, where
                // duplicate and validity bits follow TRIPLE_DUP_CHECK, CLOB support and
                // TRIPLE_VALID_CHECK.
                int dflags = 0;

                if (doDelAsIns())
                    dflags |= 0x800 | 0x1000;
                else if (doMergeModels()) {
                    dflags |= 0x800;
                    if (!merge && !disableMMValidity)
                        dflags |= 0x400;
                    dflags |= 0x1000;
                } else {
                    if (!disableTripleDup && !clobSupport)
                        dflags |= 0x800;
                    if (!disableTripleValidity)
                        dflags |= 0x400;
                }
                
                // SQL query generation
                String sql =
                    buildSQLfromSPARQL((SimpleNode)qnode.jjtGetParent(),
                                       qnode,
                                       basesql,
                                       null,
                                       dflags,
                                       true,
                                       true,
                                       false);
                
                // Merge models and delete-as-insert stage value ids in a fresh id table; otherwise
                // rows are staged as text. INSERT templates (39) get their blank-node labels
                // rewritten in both staging and streaming.
                if (!inStream) {
                    if (doMergeModels() || doDelAsIns()) {
                        log("Creating transient insert id table", debug);
                        idtabname = createTransientIdTable();
                        populateIDTable(idtabname, sql);
                    } else {
                        log("Populating temporary INSERT/DELETE table", debug);
                        populateTable(sql, n.id, n.id == 39);
                    }
                } else {
                    log("Populating result set", debug);
                    populateResultSet(sql, n.id, n.id == 39);
                }
            }

            // Perform the DML only after all DELETE/INSERT templates
            // have been processed.
            if (!inStream) {
                // Deletes run before inserts, and only after every template has been staged or
                // opened against the same bindings.
                if (hasDelete)
                    performDelete(idtabname);
                if (hasInsert)
                    performInsert(idtabname);
            } else {
                if (hasDelete) {
                    performDeleteFromRS();
                }
                if (hasInsert) {
                    performInsertFromRS();
                }
            }
        } finally {
            // Close the result sets
            try {
                // Result sets are closed on both success and failure; close errors are only
                // logged.
                if (deleteRS != null)
                    deleteRS.close();
            } catch (SQLException sqle) {
                log("Exception found closing delete RS:" + sqle.getMessage(), debug);
            }
            try {
                if (insertRS != null)
                    insertRS.close();
            } catch (SQLException sqle) {
                log("Exception found closing insert RS:" + sqle.getMessage(), debug);
            }
        }
    }

    /**
     * Asks the database for a BFILE locator naming a file in a directory object; the query's
     * statement and result set are closed before returning, and the caller opens and reads the
     * locator.
     */
    private OracleBfile getBfile(String dirname,
                                 String fname) throws SQLException {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            log("Getting BFILE: dirName=[" + dirname + "] file=[" + fname + "]", debug);
            String sql = "select bfilename(?, ?) from sys.dual";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, dirname);
            pstmt.setString(2, fname);
            log("Executing sql=[" + sql + "] with values=[" + dirname +
                "][" + fname + "]", debug);
            rs = pstmt.executeQuery();
            rs.next();
            log("Reading BFILE from result", debug);
            OracleBfile bf = (OracleBfile)((OracleResultSet)rs).getBFILE(1);
            rs.close();
            pstmt.close();
            return bf;
        } catch (SQLException sqle) {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
            throw sqle;
        }
    }
    
    /**
     * Accepts only the two isolation levels setOptions can produce; anything else fails before the
     * commit.
     */
    private void setTransction() throws SQLException, RDFException {
        log("Setting Transaction", debug);
        String isolationLevel = "";
        if (isoLevel.equals("READ COMMITTED"))
            isolationLevel = "READ COMMITTED";
        else if (isoLevel.equals("SERIALIZABLE"))
            isolationLevel = "SERIALIZABLE";
        else
            throw new RDFException("Unrecognized isolation level: " +
                                    isoLevel);
        String tsql = "SET TRANSACTION ISOLATION LEVEL " + isolationLevel;

        Statement stmt = null;
        try {
            // Setting the isolation level has to be the first statement
            // of a transaction, so commit first.
            conn.commit();
            
            log("Executing: \n" + tsql, debug);
            stmt = conn.createStatement();
            int ret = stmt.executeUpdate(tsql);
            log("Number of rows affected: " + ret, debug);
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing statement:" + sqle.getMessage(), debug);
            }
        }
    }
        
    /**
     * Translates the WHERE query far enough to learn which variables it reports as lexical, and
     * allows merge models only when none of the template variables is among them; e.g. template
     * variables {s, p, o} against lexical {x} give true, against {o} give false.
     */
    private boolean isMMSafe(Node wqry,
                             Set<String> allvars,
                             SparqlSourceDescriptor srcQuery) throws ParseException, RDFException,
                                                            FilterException, SQLException,
                                                            TypeException {
        log("Checking isMMSafe", debug);
        Set<String> varNames = Collections.emptySet();
        Set<String> nullables = Collections.emptySet();
        
        Set<String> lexVars = SPARQLEngine.buildSPARQLTree(wqry,
                                                           ctx,
                                                           null,
                                                           varNames,
                                                           nullables,
                                                           null).getAllLexVars();
        
        if (debug) {
            StringBuffer buffer = new StringBuffer("");
            dumpCollection(allvars, buffer);
            log("  neededVars=" + buffer.toString(), debug);
            buffer.delete(0, buffer.length());
            dumpCollection(lexVars, buffer);
            log("  lexVars=" + buffer.toString(), debug);
        }
       
        if (!QueryUtils.containsAny(allvars, lexVars))
            return true;
        else
            return false;       
    }
    
    /**
     * Wraps a WHERE pattern into a top-level SELECT. When the request names no default graphs but
     * has a WITH graph, that graph is added as default and flagged, which buildSQLfromSPARQL turns
     * into an extra option bit.
     */
    private static ASTSelectQuery whereToSelectQuery(Node n, SparqlSourceDescriptor srcdesc) throws ParseException {
        // Wrap the wgp into a select query
        List<Node> emptyList = Collections.emptyList();
        List<Node> ggpList = new ArrayList<Node>();
        ggpList.add(n);
        
        ASTSelectQuery selNode = OptimizerUtils.genSelectQuery(ggpList,emptyList, false, null);
        selNode.getselDesc().setIsTopSelect(true);
        if (srcdesc != null) {
            // Use the WITH graph as default graph when no default graph is given
            if (srcdesc.getDefaultGraphs().size() == 0 && srcdesc.getWithGraph() != null) {
                srcdesc.addDefaultGraph("<" + srcdesc.getWithGraph() + ">");
                srcdesc.setDefaultFromWith(true);
            }
            selNode.setsourceDesc(srcdesc);
        }

        return selNode;
    }

    /**
     * Builds a CONSTRUCT selecting SUBJ, PRED, OBJ and GRAPH and hangs it under a new full-query
     * node, so callers pass its parent as the top node. With a WHERE child the quad pattern's
     * blocks form the template, and bare triples blocks are wrapped in GRAPH <withGraph> when a
     * WITH graph is set; without one the blocks go straight under the construct node. Given
     * children are re-parented, not copied.
     */
    private static ASTConstructQuery genConstructQuery(SimpleNode qpat,
                                                       ASTGroupGraphPattern child,
                                                       String withGraph) {
        ASTConstructQuery qnode = new ASTConstructQuery(10);
        SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

        ASTTripleAtom sub = new ASTTripleAtom(73);
        sub.type = 0;
        sub.name= "SUBJ";
        ASTTripleAtom pred = new ASTTripleAtom(73);
        pred.type = 0;
        pred.name= "PRED";
        ASTTripleAtom obj = new ASTTripleAtom(73);
        obj.type = 0;
        obj.name= "OBJ";
        ASTTripleAtom gr = new ASTTripleAtom(73);
        gr.type = 0;
        gr.name= "GRAPH";
        selDesc.addSelection(sub, null);
        selDesc.addSelection(pred, null);
        selDesc.addSelection(obj, null);
        selDesc.addSelection(gr, null);
        
        selDesc.setIsTopSelect(true);
        qnode.setselDesc(selDesc);

        if (child != null) {
            ASTConstructTemplate qtemp = new ASTConstructTemplate(59);
            for (int i = 0; i < qpat.jjtGetNumChildren(); i++) {
                SimpleNode c = (SimpleNode)qpat.jjtGetChild(i);
                if (withGraph != null && c.id == 47) {
                    // New block for graph
                    ASTQuadsNotTriples qt = new ASTQuadsNotTriples(46);
                    // URI for graph
                    ASTTripleAtom graphName = new ASTTripleAtom(73);
                    graphName.type = 1;
                    graphName.name = withGraph;
                    graphName.jjtSetParent(qt);
                    qt.jjtAddChild(graphName, 0);
                    qt.jjtAddChild(c, 1);
                    c.jjtSetParent(qt);
                                     
                    qtemp.jjtAddChild(qt, i);
                    qt.jjtSetParent(qtemp);
                } else {
                    qtemp.jjtAddChild(c, i);
                    c.jjtSetParent(qtemp);
                }
            }
            qnode.jjtAddChild(qtemp, 0);
            qtemp.jjtSetParent(qnode);

            qnode.jjtAddChild(child, 1);
            child.jjtSetParent(qnode);
        } else {
            for (int i = 0; i < qpat.jjtGetNumChildren(); i++) {
                SimpleNode c = (SimpleNode)qpat.jjtGetChild(i);
                qnode.jjtAddChild(c, i);
                c.jjtSetParent(qnode);
            }
        }
        ASTFullSparqlQuery fm = new ASTFullSparqlQuery(5);
        fm.jjtAddChild(qnode, 0);
        qnode.jjtSetParent(fm);
        
        return qnode;
    }
    
    /**
     * Calls sdo_rdf.processGraphs with the network, the default and named graph arrays and a graph
     * name, and reads back default graph ids, named graph ids, model names, model ids and the flag
     * in parameter 10, which goes in as 0.
     */
    private GraphsInfo processGraphs(String withGraph,
                                     String[] defGraphs,
                                     String[] namedGraphs) throws SQLException, RDFException {
        log("Processing graphs", debug);
        OracleCallableStatement cstmt = null;
        try {
            cstmt = (OracleCallableStatement)conn.prepareCall("begin " +
                              " mdsys.sdo_rdf" +
                              ".processGraphs(?,?,?,?,?,?,?,?,?,?); end;");

            ARRAY defs = new ARRAY(SQLEntryPoints.rdfgDesc, conn, defGraphs);
            ARRAY named = new ARRAY(SQLEntryPoints.rdfgDesc, conn, namedGraphs);

            // Default flag
            int flag = 0;
            // Return the array of graph ids, array of model strings and a list a long values
            String nw = "".equals(networkOwner) ? null : networkOwner;
            String nn = "".equals(networkName) ? null : networkName;
            cstmt.setString(1, nw);
            cstmt.setString(2, nn);
            cstmt.setArray(3, defs);
            cstmt.setArray(4, named);
            cstmt.setString(5, withGraph);
            cstmt.registerOutParameter(6, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            cstmt.registerOutParameter(7, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            cstmt.registerOutParameter(8, oracle.jdbc.OracleTypes.ARRAY, "MDSYS.RDF_MODELS");
            cstmt.registerOutParameter(9, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            cstmt.setInt(10, flag);
            cstmt.registerOutParameter(10, Types.INTEGER);

            cstmt.execute();

            GraphsInfo winfo = new GraphsInfo();
            winfo.dgids = SQLEntryPoints.getlongArray(cstmt.getARRAY(6));
            winfo.ngids = SQLEntryPoints.getlongArray(cstmt.getARRAY(7));
            winfo.dmodels = SQLEntryPoints.getStringArray(cstmt.getARRAY(8));
            winfo.dmids = SQLEntryPoints.getlongArray(cstmt.getARRAY(9));
            winfo.flag = cstmt.getInt(10);

            // Closed here on success; the finally block closes it again when an exception skipped
            // this.
            cstmt.close();
            
            log(winfo.dump(), debug);
           
            return winfo;
            
        } finally {
            try {
                if (cstmt != null) cstmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing ocs:" + sqle.getMessage(), debug);
            }
        }
    }

    // Resolves the graph ids in Java instead of calling the
    // processGraphs PL/SQL procedure
    private GraphsInfo noPlSqlProcessGraphs(String[] defGraphs,
                                            String[] namedGraphs) throws RDFException {
        log("Using noPlSqlProcessGraphs", debug);
     
        GraphsInfo winfo = null;
        URIset set = new URIset();

        String[] defIris = new String[defGraphs.length];
        for (int i = 0; i < defGraphs.length; i++) {
            defIris[i] = defGraphs[i].substring(1, defGraphs[i].length()-1);
            set.put(defIris[i]);
        }
        for (int i = 0; i < namedGraphs.length; i++)
            set.put(namedGraphs[i]);
       
        try {
            set.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));    
        } catch (SQLException ex) {
            throw new RDFException(ex.getMessage());
        }
        
        winfo = new GraphsInfo();
        winfo.dgids = set.getIds(defIris);
        winfo.ngids = set.getIds(namedGraphs);
        // This path returns no model names or ids and flag 0.
        winfo.dmodels = new String[0];
        winfo.dmids = new long[0];
        winfo.flag = 0;
        log(winfo.dump(), debug);

        return winfo;
    }
    
    /**
     * Lists the column positions to project for each select variable. Each variable owns a block
     * of 8 positions, 9 when s is set and 10 when o is set; an included variable contributes its
     * whole block or, for merge models or delete-as-insert with g set, only position 1 of it. One
     * entry past the last block is always added. Example: two included variables, s true, o false:
     * positions 0 to 17 then 18; with the g shortcut, 1, 10 and 18.
     */
    private int[] fillPList(SparqlSelectDescriptor desc,
                            boolean s,
                            boolean o,
                            boolean g,
                            Collection<String> includeVars)  {
        log("Building PID list", debug);
        if (debug && includeVars != null) {
            StringBuffer buffer = new StringBuffer("");
            dumpArray(includeVars.toArray(new String[0]), buffer);
            log("includeVars=" + buffer.toString(), debug);
        }

        int num = 8;
        if (s) num = 9;
        if (o) num = 10;
        // Sized for the largest case plus the trailing entry, then trimmed to the used length.
        int pids[] = new int[num * desc.getSelectList().size() + 1];
        List<String> vars = desc.getSelectList();
        
        int ind = 0;
        int totaled = 0;
        for (String var:vars) {
            boolean include = true;
            // Null includeVars includes every variable; excluded variables still advance the block
            // index.
            if (includeVars != null) {
                if (!includeVars.contains(var))
                    include = false;
            }
            log("  var=[" + var + "] include=[" + include + "]", debug);
            if (include) {
                if ((doMergeModels() || doDelAsIns()) && g) {
                    pids[totaled] = ind*num+1;
                    totaled++;
                } else
                    for(int i = 0; i < num; i++) {
                        pids[totaled] = (ind*num)+i;
                        totaled++;
                    }
            }
            ind++;
        }
        pids[totaled] = (ind*num);
        totaled++;
        int[] retPids = new int[totaled];
        for (int i = 0; i < totaled; i++)
            retPids[i] = pids[i];
        StringBuffer buffer = new StringBuffer("");
        dumpArray(retPids, buffer);
        log("PIDs: " + buffer.toString(), debug);
       
       return retPids;
    }

    /**
     * Generates a table name in SQL: RDF$UPD, four hex digits of the session user id modulo 65535,
     * a '$', and 18 hex digits of a hash of a fresh GUID, so each call yields a different name;
     * the result is enquoted before use.
     */
    private String getTransientTableName() throws SQLException {
        OracleCallableStatement cstmt = null;
        try {
            cstmt = (OracleCallableStatement)conn.prepareCall(
                        "begin " +
                        " select 'RDF$UPD' || " +
                        "lpad(to_char(mod(sys_context('USERENV','SESSION_USERID'),65535" +
                        "),'FMXXXX'),4,0) || '$' || " +
                        "lpad(to_char(mod(sys_op_combined_hash(sys_guid()),18446744073709551615),'FMXXXXXXXXXXXXXXXX'),18,'0')" +                   
                        "  into ?" +
                        "  from dual; end;");
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.execute();
            String name = getSanitizedTabName(cstmt.getString(1));
            log("Generated transient table name: [" + name + "]", debug);
            return name;
        } finally {
            try {
                 if (cstmt != null) cstmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing ocs:" + sqle.getMessage(), debug);
            }
        }
    }
    
    /**
     * Builds the SQL generation context read by every translation: connection, network,
     * value-table prefix, resolved URI and literal id maps, variables, match models, options and
     * base URI. It runs after insertConstVals has stored the update's constants, so resolution
     * finds ids for them.
     */
    private void setupSQLContext() throws SQLException {

        ctx = new SQLGenContext();
        ctx.conn = conn;
        ctx.srcTabName = "BASIC_TRIPLES";
        ctx.networkOwner = this.networkOwner;
        ctx.networkName = this.networkName;
        ctx.pfxForRdfObjName = QueryUtils.getPfxForRdfObjName(conn, networkOwner, networkName);
       
        // Preprocess the lexical representations for the constants in bgps
        // and prefetch the IDs.
        parser.URIs.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));
        
        // If OPT_SAMEAS flag is set map the non-canonical values to canonical
        // before running the real query.
        if (matchOptions.indexOf("OPT_SAMEAS=T") != -1) {
            parser.URIs.updateToCanonicalIDs(conn, precompIdx, ctx.pfxForRdfObjName);
        }
        
        ctx.URImap = parser.URIs;
        parser.literals.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));
        ctx.litMap = parser.literals;
        ctx.varMap = parser.variables;
       
        ctx.models = matchModels;
        if (isRdfVWModel == 1)
            ctx.isRdfVWModel = true;
        else
            ctx.isRdfVWModel = false;
         
        ctx.queryOptions = matchOptions;
      
        // Set the baseURI in the context
        if (parser.baseURISet == true) {
            ctx.baseURI = parser.baseURI.getBaseURI();
            ctx.baseURIset = 1;
        }
    }

  /**
   * Method used to build a SQL string from a SPARL string.
   * 
   * @param node
   *          Parser top application node
   * @param stNode
   *          Top-level query node
   * @param tabName
   *          Name passed on to the SPARQL translation
   * @param vars
   *          Variables used to fill the projection list
   * @param tstts
   *          Additional query option flags
   * @param startStatus
   *          Passed on when filling the projection list
   * @param endStatus
   *          Passed on when filling the projection list
   * @param bGraphs
   *          Whether to process the default and named graphs
   * @return SQL string
   * @throws ParseException
   * @throws RDFException
   * @throws FilterException
   * @throws SQLException
   * @throws TypeException
   */
  private String buildSQLfromSPARQL(SimpleNode node, ASTTopLevelQueryNode stNode,
          String tabName, Collection<String> vars, int tstts, boolean startStatus, boolean endStatus, boolean bGraphs)  
  throws ParseException,
  RDFException,
  FilterException,
  SQLException,
  TypeException { 
    SparqlSourceDescriptor srcDesc = stNode.getsourceDesc();
    // Graph ids are looked up only when bGraphs is set, in Java for an external connection and
    // through PL/SQL otherwise; without it an empty GraphsInfo with flag 0 and null arrays is
    // used.
    GraphsInfo gi =
      (bGraphs) ?
      (externalConn) ?
      noPlSqlProcessGraphs( srcDesc.getDefaultGraphs().toArray(new String[] {}),
                      srcDesc.getNamedGraphs().toArray(new String[] {}))
      : 
      processGraphs( precompIdx, srcDesc.getDefaultGraphs().toArray(new String[] {}), 
                      srcDesc.getNamedGraphs().toArray(new String[] {}))
      : new GraphsInfo();
      
    // The translation flag combines the graph-resolution flag, a bit for a WITH-derived default
    // graph, a bit unless PROJ_EXACT_VALUES=T, and the caller's bits.
    int flag = gi.flag;
    if (srcDesc.getDefaultFromWith()) {
      flag |= 0x100;
    }
    
    if (!projExact) {
      flag |= 0x2000;
    }

    flag |= tstts;

    log( "buildSQLfromSPARQL flag=["+ flag + "]", debug );

    SPARQLEngine.setQueryOptions(ctx, flag);
    SPARQLEngine.setTripleRowSources(ctx, matchModels, precompIdx, precompIdxId,
            matchIndexStatus,vmViewName, gi.dgids, gi.ngids, gi.dmids, gi.dmodels, flag);
    // fillPList receives s true, o from startStatus and g from endStatus.
    return SPARQLEngine.translateSPARQL(ctx, node, stNode, fillPList(stNode.getselDesc(), 
            true, startStatus, endStatus, vars), tabName);
  }
  
  /**
   * Returns an empty string when no tablespace was given, leaving the DDL on the default
   * tablespace.
   */
  private String getTablespaceClause() throws SQLException  {
    String tabClause = "";
    if(rdfTablespace != null) {
      tabClause = " tablespace "+getSanitizedTabName(rdfTablespace)+" ";
    }
    return tabClause;
  }
  
  
    /**
     * Creates a transient table transaction-safely, using a PL/SQL block
     * that is not connected to the main transaction. The transient
     * table has columns of type VC (VARCHAR2), VC3 (VARCHAR2(3)), NU (NUMBER),
     * and CL (CLOB) based on the specified SparqlSelectDescriptor, and is then
     * filled from the given query.
     *
     * @param sqlDesc specifyng column information
     * @param insertSQL query whose rows are inserted into the transient table
     * 
     * @return String Name of the table that has been created
     * @throws SQLException
     */
    private String createTransientTable(SparqlSelectDescriptor sqlDesc, String insertSQL) throws SQLException {
      // Construct column info string for temp table
      // Using the returning column names and type from the parsing
      StringBuffer colInfo = new StringBuffer("(");
      // The signature is a flat array of type and name pairs, hence the step of 2; e.g. {VC, A,
      // NU, B} gives ( A VARCHAR2(4000), B NUMBER) with the names enquoted.
      String[] colSignatures = sqlDesc.returnVDollarSignature(true, true);

      for (int i=0; i<colSignatures.length; i+=2) {
        if(i > 0)
          colInfo.append(",");
        colInfo.append(" ").append(getSanitizedTabName(colSignatures[i+1]));

        // Use VC,VC3,NU,CL type from SQLGen as return
        if(colSignatures[i].equals("VC")) {
          colInfo.append(" VARCHAR2(").append(4000).append(")");
        }
        else if(colSignatures[i].equals("VC3")) {
          colInfo.append(" VARCHAR2(3)");
        }
        else if(colSignatures[i].equals("NU")) {
          colInfo.append(" NUMBER");
        }
        else if(colSignatures[i].equals("CL"))
          colInfo.append(" CLOB");
      }
      colInfo.append(")");

      String tabName = getTransientTableName();
        
      // Build dynamic PL/SQL block
      StringBuffer testBlock = new StringBuffer("DECLARE\n");
      // The autonomous transaction keeps the implicit commit of CREATE TABLE away from the
      // request's transaction.
      testBlock.append("  PRAGMA AUTONOMOUS_TRANSACTION;\n")
        .append("BEGIN\n")
        .append("  EXECUTE IMMEDIATE\n")
        .append("    'CREATE TABLE ").append(tabName).append(colInfo)
        .append(getTablespaceClause()).append("';\n")
        .append("END;");

      OracleCallableStatement ocs = null;
      try {
        log( "Executing: \n"+testBlock,debug );
        ocs = (OracleCallableStatement)conn.prepareCall(testBlock.toString());
        ocs.execute();

        int uc = ocs.getUpdateCount();
        log( "Number of rows affected: "+uc, debug );
      } finally {
        try {
          if(ocs != null)
            ocs.close();
        } catch (SQLException ex) {
          log( "Exception found closing ocs:"+ex.getMessage(), debug);
        }
      }

      // Add to list of transient tables to be dropped
      transientTables.add(tabName);
      
      // If createTransientTable ran ok, continue with the insert on main connection
      String selPart = "";
      for(int i=0; i<colSignatures.length; i+=2) {
        if(i > 0)
          selPart += ",";
        selPart += " "+getSanitizedTabName(colSignatures[i+1]);
      }

      // Filling happens on the main connection inside the request's transaction, with hints when
      // allowed; the table is already registered for dropping, so a failure here still gets it
      // removed.
      StringBuffer insSql = new StringBuffer("INSERT")
        .append(getSQLInsertHint()).append(" INTO ")
        .append(tabName).append("\n")
        .append(" SELECT ").append(getSQLSelectHint()).append(" ")
        .append(selPart).append(" FROM (").append(insertSQL).append(")");

      if(recordInserts) {
        recordString(insSql.toString(),"INSERTS_TAB",1000);
      }

      Statement stmt = null;
      try {
        log( "Executing: \n"+insSql,debug );
        stmt = conn.createStatement();
        int uc = stmt.executeUpdate(insSql.toString());
        log( "Number of rows affected: "+uc, debug );
      } finally {
        try {
          if(stmt != null)
            stmt.close();
        } catch (SQLException ex) {
          log( "Exception found closing statement:"+ex.getMessage(), debug);
        }
      }

      return tabName;
    }
  
    /**
     * Method used to drop a transient table
     * 
     * @param tabName
     *          Name of the transient table
     * @throws SQLException
     */
    private void dropTransientTable(String tabName)
    throws SQLException {
      tabName = getSanitizedTabName(tabName);

      // PURGE drops the table without keeping it in the recycle bin.
      String command = "DROP TABLE "+tabName+" PURGE";
      
      Statement stmt = null;
      try {
      log( "Executing: \n"+command,debug );
        stmt = conn.createStatement();
        int uc = stmt.executeUpdate(command);
        log( "Number of rows affected: "+uc, debug );
      } finally {
        try {
          if(stmt != null)
            stmt.close();
        } catch (SQLException ex) {
          log( "Exception found closing stmt: "+ex.getMessage(), debug);
        }
      }
    }
   
    /**
     * Method used to drop all the temporary tables
     * 
     * @throws SQLException
     */
    private void dropTransientTables()
    throws SQLException {
      // Every name recorded during the request is dropped in creation order.
      Iterator<String> it = transientTables.iterator();
      while(it.hasNext()) {
        dropTransientTable(it.next());
      }
    }

  /**
   * Counts the rows of a table; with firstOnly the rownum < 2 filter caps the count at 1, enough
   * to test emptiness. ORA-00942 is reported as missing update tables.
   */
  private long getNumRowsInTab(String tabName, boolean firstOnly) 
  throws SQLException,
  RDFException {
    Statement stmt = null;
    ResultSet rs = null;
    
    long count = 0;
    try {
      stmt = conn.createStatement();
      String sanitizedTabName = getSanitizedTabName(tabName);
      StringBuffer qry = new StringBuffer("select count(*) from (").append(sanitizedTabName)
              .append(")");
      if (firstOnly) {
        qry.append(" where rownum < 2");
      }
      
      rs = stmt.executeQuery(qry.toString());
      
      if (rs.next()) {
        count = rs.getLong(1);
      }
      
      log( "Checking table rows: tabName=["+tabName+"] count=["+count+"]" ,debug );
    } catch (SQLException e) {
      if (isMissingTabsException(e)) {
        throw new RDFException("Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure");
      }
      throw e;
    } finally {
      try {
        if(rs != null) rs.close();
      } catch (SQLException ex) {
        log( "Exception found closing RS:"+ex.getMessage(), debug);
      }
      
      try {
        if(stmt != null)
          stmt.close();
      } catch (SQLException ex) {
        log( "Exception found closing statement:"+ex.getMessage(), debug);
      }
    }
    
    return count;
  }

  private void checkEmptyTable(String tabName) 
  throws SQLException,
  RDFException {
    Statement stmt = null;
    ResultSet rs = null;
    
    long count = getNumRowsInTab(tabName, true);
    log( "Checking empty table: tabName=["+tabName+"] count=["+count+"]",debug );
    if (count > 0) {
      throw new RDFException( "Table "+ tabName+" is not empty, truncate or " +
              "use RESUME_LOAD=T flag in case of interrupted load");
    }
  }
  
  /**
   * Looks only at the current user's tables and compares the name exactly as given, without
   * enquoting.
   */
  private boolean doesTableExist(String tabName) 
  throws SQLException { 
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    long count = 0;
    try {
      StringBuffer qry = new StringBuffer("select count(*) from user_tables where table_name = ?");
      pstmt = conn.prepareStatement(qry.toString());
      pstmt.setString(1, tabName);
      
      rs = pstmt.executeQuery();
      
      if (rs.next()) {
        count = rs.getLong(1);
      }
      
      log( "Checking table does not exist: tabName=["+tabName+"] count=["+count+"]" ,debug );
      
      if(count > 0) {
        return true;
      }
      else {
        return false;
      }
    } finally {
      try {
        if(rs != null) rs.close();
      } catch (SQLException ex) {
        log( "Exception found closing RS:"+ex.getMessage(), debug);
      }
      
      try {
        if(pstmt != null)
          pstmt.close();
      } catch (SQLException ex) {
        log( "Exception found closing prepared statement:"+ex.getMessage(), debug);
      }
    }
  }  
  
  private void checkTableNotExists(String tabName) 
  throws SQLException,
  RDFException {
    // Suggests RESUME_LOAD=T because leftovers usually come from an interrupted load.
    if ( doesTableExist(tabName) ) {
       throw new RDFException( "Table "+ tabName+" already exists, drop " +
              "or use RESUME_LOAD=T flag in case of interrupted load");
    }
  }
  
  /**
   * The suffix is the network name followed by the session id's last ten decimal digits; e.g.
   * session 123456789012 with no network name gives 3456789012.
   */
  private String getSessionIdTabSuffix() throws SQLException, RDFException {
    
    String tabSuffix = "";
    
    long sessionId = 0;
    
    Statement stmt = null;
    ResultSet rs = null;
    
    log( "Getting session-id-based table suffix",debug );
    
    try {
      stmt = conn.createStatement();
      String qry = "SELECT SYS_CONTEXT('USERENV','SESSIONID') FROM SYS.DUAL"; 
      rs = stmt.executeQuery(qry);
      if (rs.next()) {
        sessionId =  rs.getLong(1); 
   
        log( "sessionId=[" + sessionId + "]" ,debug );
        
        String sessKey = Long.toString(sessionId%10000000000L);
      
        tabSuffix = ((networkName==null) ?  "" : networkName) + sessKey; 
        
      } else {
        throw new RDFException("Unable to retrieve session id when creating staging table");
      }
    } finally {
      try {
        if(rs != null) rs.close();
      } catch (SQLException ex) {
        log( "Exception found closing RS:"+ex.getMessage(), debug);
      }
      
      try {
        if(stmt != null)
          stmt.close();
      } catch (SQLException ex) {
        log( "Exception found closing statement:"+ex.getMessage(), debug);
      }
    }
    
    log( "Returning tabSuffix=["+tabSuffix+"]" ,debug );    
    
    return tabSuffix;
  }
  
  /**
   * Empties both shared staging tables, by TRUNCATE through dynamic SQL when truncate is true or
   * by DELETE otherwise; TRUNCATE ends the transaction, DELETE stays inside it. Missing tables are
   * reported with the procedure that creates them.
   */
  private void cleanupTemporaryTables(boolean truncate) 
  throws SQLException,
  RDFException {
    String script = "";
    
    String qualDeleteTabName = getSanitizedTabName(deleteTabName);        
    String qualInsertTabName = getSanitizedTabName(insertTabName);
    
    if (truncate) {
      log( "Truncating temporary tables",debug );
      script = new StringBuilder()
        .append("BEGIN\n")
        .append("  execute immediate ").append(getSanitizedLiteral("TRUNCATE TABLE " + qualDeleteTabName)).append(";\n")
        .append("  execute immediate ").append(getSanitizedLiteral("TRUNCATE TABLE " + qualInsertTabName)).append(";\n")
        .toString();        
    } else {
      log( "Deleting temporary tables",debug );
      script = new StringBuilder()
      .append("BEGIN\n")
      .append("  DELETE ").append(qualDeleteTabName).append(";\n")
      .append("  DELETE ").append(qualInsertTabName).append(";\n")
      .toString();
    }
    
    script += "END;";

    OracleCallableStatement ocs = null;

    try {
      log( "Executing: \n"+script,debug );
      ocs = (OracleCallableStatement)conn.prepareCall(script);
      ocs.execute();

      int uc = ocs.getUpdateCount();
      log( "Number of rows affected: "+uc, debug );
    } catch(SQLException e) {
      if (isMissingTabsException(e)) {
        throw new RDFException("Temporary tables do not exist. Call sem_apis.create_sparql_update_tables procedure");
      }
      throw e;
    } finally {
      try {
        if(ocs != null)
          ocs.close();
      } catch (SQLException ex) {
        log( "Exception found closing ocs:"+ex.getMessage(), debug);
      }
    }
  }
  

  /**
   * Populate table. A condterm of 38 fills the delete table, 39 the insert table.
   * @param sql
   * @param condterm
   * @param build_dgraph
   * @throws SQLException
   */
  private void populateTable(String sql, int condterm, boolean build_dgraph) 
  throws SQLException {
    
    String tabName = "";
    
    if (condterm == 38) {
      tabName = getSanitizedTabName(deleteTabName);
    } else if (condterm == 39) {
      tabName = getSanitizedTabName(insertTabName);
    }
    
    StringBuffer qry = new StringBuffer("INSERT")
      .append(getSQLInsertHint()).append(" INTO ")
      .append(tabName)
      .append("(") 
      .append("RDF$STC_GRAPH")
      .append(",")
      .append("RDF$STC_SUB")
      .append(",")
      .append("RDF$STC_PRED")
      .append(",")
      .append("RDF$STC_OBJ");
    
    StringBuffer subSQL = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer objSQL = new StringBuffer("OBJ$RDFTERM");
    
    if (clobSupport) {
      qry.append(",")
         .append("RDF$STC_CLOB");
    }
       
    // For INSERT templates a term starting with _:m is cut after its second m, e.g. _:mAB12mfoo
    // becomes _:foo; other terms pass unchanged.
    if (build_dgraph) {
      subSQL = new StringBuffer("decode(substr(").append("SUBJ$RDFTERM").append(",1,3),");
      subSQL.append("'_:m', '_:'||substr("  ).append("SUBJ$RDFTERM").append(",(instr(")
              .append("SUBJ$RDFTERM").append(", 'm',1,2)+1)),").append("SUBJ$RDFTERM").append(")");

      objSQL = new StringBuffer("decode(substr(").append("OBJ$RDFTERM").append(",1,3),");
      objSQL.append("'_:m', '_:'||substr("  ).append("OBJ$RDFTERM").append(",(instr(")
              .append("OBJ$RDFTERM").append(", 'm',1,2)+1)),").append("OBJ$RDFTERM").append(")");
    }
    
    qry.append(") SELECT ")
      .append(getSQLSelectHint())
      .append(" GRAPH$RDFTERM,").append(subSQL)
      .append(",PRED$RDFTERM,").append(objSQL);
    
    // With CLOB support the extra column takes OBJ$RDFCLBT when OBJ$RDFCLOB is set and NULL
    // otherwise.
    if (clobSupport) {
      qry.append(",NVL2(OBJ$RDFCLOB,OBJ$RDFCLBT,OBJ$RDFCLOB)");
    }
      
    qry.append(" FROM (")
      .append(sql)
      .append(")");
    
    if(recordInserts) {
      recordString(qry.toString(),"INSERTS_TAB",1000);
    }
    
    Statement stmt = null;
    try {
      log( "Executing: \n"+qry,debug );
      stmt = conn.createStatement();
      int uc = stmt.executeUpdate(qry.toString());
      log( "Number of rows affected: "+uc, debug );
    } finally {
      try {
        if(stmt != null)
          stmt.close();
      } catch (SQLException ex) {
        log( "Exception found closing statement:"+ex.getMessage(), debug);
      }
    }
    
    // After an APPEND insert Oracle will not read the table again in the same transaction until a
    // commit; safeForHints is set only for a lone operation.
    if (safeForHints) {
      conn.commit();
      log( "Committing to be able to read from temporary table", debug );
    }
  }
  
  /**
   * Creates the transient ID table in an autonomous transaction, adds its
   * LINK_ID virtual column and, when the current user is not the network
   * owner, grants select on it.
   * 
   * @return Name of the transient ID table
   * @throws SQLException
   */
  private String createTransientIdTable() 
  throws SQLException {
    String tabName = getTransientTableName();
        
    String colInfo = ""; 
    
    // One autonomous PL/SQL block creates the table, adds the LINK_ID column and, when needed,
    // grants SELECT; each DDL text is passed to EXECUTE IMMEDIATE as an enquoted literal.
    colInfo = "DECLARE\n" + 
    "  PRAGMA AUTONOMOUS_TRANSACTION;\n" + 
    "BEGIN\n" +
    "  EXECUTE IMMEDIATE\n" + "    "+ 
    getSanitizedLiteral(
            "CREATE TABLE "+tabName+
        "(\n" + 
        "       P_VALUE_ID            NUMBER NOT NULL\n" + 
        "     , START_NODE_ID         NUMBER\n" + 
        "     , CANON_END_NODE_ID     NUMBER\n" + 
        "     , END_NODE_ID           NUMBER\n" + 
        "     , MODEL_ID              NUMBER\n" + 
        "     , COST                  NUMBER\n" + 
        "     , CTXT1                 NUMBER\n" + 
        "     , CTXT2                 VARCHAR2(4000)\n" + 
        "     , DISTANCE              NUMBER\n" + 
        "     , EXPLAIN               VARCHAR2(4000)\n" + 
        "     , PATH                  VARCHAR2(4000)\n" + 
        "     , G_ID                  NUMBER\n" + 
        "     )\n" + 
        "    "+getTablespaceClause()+"\n" + 
        "    COMPRESS");
    colInfo +=";";
       
    
    
    
    colInfo += "\n"; 
    // LINK_ID joins hex ids: the model id, then 'g' plus the graph id when present, then start
    // node, predicate and canonical end node separated by '_'; e.g. model 10, no graph, start 255,
    // predicate 16, end 1 give A_FF_10_1, and graph 2 would give Ag2_FF_10_1.
    colInfo += "\n\n  EXECUTE IMMEDIATE\n" + "    " + 
    getSanitizedLiteral(
            "ALTER TABLE " + tabName + " add\n" +
    "     (LINK_ID as (\n" +
    "       to_char(MODEL_ID,         'FMXXXXXXXXXXXXXXXX') ||\n" + 
    "       (CASE when G_ID IS NOT NULL then\n" + 
    "                  'g'|| to_char(G_ID,  'FMXXXXXXXXXXXXXXXX')\n" + 
    "             else NULL\n" + 
    "        END)                                             ||'_'||\n" + 
    "       to_char(START_NODE_ID,    'FMXXXXXXXXXXXXXXXX') ||'_'||\n" + 
    "       to_char(P_VALUE_ID,       'FMXXXXXXXXXXXXXXXX') ||'_'||\n" + 
    "       to_char(CANON_END_NODE_ID,'FMXXXXXXXXXXXXXXXX')))");
    colInfo += ";";
    colInfo += "\n\n\n";
    
    // The grant lets the network owner's procedures read a table owned by another user.
    if (!currentUser.equals(networkOwner))
    {      
       colInfo +=" EXECUTE IMMEDIATE\n   "+ getSanitizedLiteral("GRANT SELECT ON "+tabName+
                                                               " TO "+QueryUtils.getNetworkOwnerOrMdsys(conn,networkOwner));
       colInfo += ";\n";
    }
    
    colInfo += "END;";  

    OracleCallableStatement ocs = null;

    try {
      log( "Executing: \n"+colInfo,debug );
      ocs = (OracleCallableStatement)conn.prepareCall(colInfo);
      ocs.execute();

      int uc = ocs.getUpdateCount();
      log( "Number of rows affected: "+uc,debug );
    } finally {
      try {
        if(ocs != null)
          ocs.close();
      } catch (SQLException ex) {
        log( "Exception found closing ocs:"+ex.getMessage(),debug );
      }
    }

    // Add to list of transient tables to be dropped
    transientTables.add(tabName);
    return tabName;
  }
  
  /**
   * Copies value ids from a translated query into an id table: predicate into P_VALUE_ID, subject
   * into START_NODE_ID, object into both end-node columns, the apply model id as MODEL_ID, COST 1,
   * graph into G_ID and NULL elsewhere.
   */
  private void populateIDTable(String tabName, String sqlString) 
  throws SQLException {
    
    StringBuffer qry = new StringBuffer("INSERT ").append(getSQLInsertHint()).append(" INTO ")
      .append(tabName)
      .append("(")              
      .append("P_VALUE_ID").append(",")            
      .append("START_NODE_ID").append(",")         
      .append("CANON_END_NODE_ID").append(",")     
      .append("END_NODE_ID").append(",")           
      .append("MODEL_ID").append(",")              
      .append("COST").append(",")                  
      .append("CTXT1").append(",")                 
      .append("CTXT2").append(",")         
      .append("DISTANCE").append(",")              
      .append("EXPLAIN").append(",")               
      .append("PATH").append(",")                  
      .append("G_ID")
      .append(" )  SELECT ")
      .append(getSQLSelectHint())
      .append(" PRED$RDFVID").append(", SUBJ$RDFVID").append(", OBJ$RDFVID")
      .append(", OBJ$RDFVID").append(", ").append(Long.toString(applyModelId))
      .append(", 1, NULL, NULL, NULL, NULL, NULL, GRAPH$RDFVID")
      .append(" FROM (").append(sqlString).append(")");
    
    if(recordInserts) {
      recordString(qry.toString(),"INSERTS_TAB",1000);
    }
    
    Statement stmt = null;
    try {
      log( "Executing: \n"+qry.toString(),debug );
      stmt = conn.createStatement();
      int uc = stmt.executeUpdate(qry.toString());
      log( "Number of rows affected: "+uc, debug );
    } finally {
      try {
        if(stmt != null)
          stmt.close();
      } catch (SQLException ex) {
        log( "Exception found closing statement:"+ex.getMessage(), debug);
      }
    }
    
    // Same commit rule as populateTable, so the hinted id table can be read by merge_models or
    // delete_as_insert.
    if (safeForHints) {
      conn.commit();
      log( "Committing to be able to read from bindings id table", debug );
    }
  }
  
  /**
   * Populate Result Set. 
   * @param sql
   * @param condterm
   * @param build_dgraph
   * @throws SQLException
   */
  private void populateResultSet(String sql, int condterm, boolean build_dgraph) 
  throws SQLException {
    
    // Runs the same projection as populateTable but keeps the rows in an open result set: on
    // delStmt for DELETE templates (38) and insStmt for INSERT (39), until doModify or
    // doDeleteWhere closes it. Columns are graph, subject, predicate, object and, with CLOB
    // support, the CLOB.
    StringBuffer subSQL = new StringBuffer("SUBJ$RDFTERM");
    StringBuffer objSQL = new StringBuffer("OBJ$RDFTERM");
    
    if (build_dgraph) {
      subSQL = new StringBuffer("decode(substr(").append("SUBJ$RDFTERM").append(",1,3),");
      subSQL.append("'_:m', '_:'||substr("  ).append("SUBJ$RDFTERM").append(",(instr(")
              .append("SUBJ$RDFTERM").append(", 'm',1,2)+1)),").append("SUBJ$RDFTERM").append(")");

      objSQL = new StringBuffer("decode(substr(").append("OBJ$RDFTERM").append(",1,3),");
      objSQL.append("'_:m', '_:'||substr("  ).append("OBJ$RDFTERM").append(",(instr(")
              .append("OBJ$RDFTERM").append(", 'm',1,2)+1)),").append("OBJ$RDFTERM").append(")");
    }
    
    StringBuffer qry = new StringBuffer("SELECT ");
    
    qry.append(getSQLSelectHint())
      .append(" GRAPH$RDFTERM,").append(subSQL)
      .append(",PRED$RDFTERM,").append(objSQL);
    
    if (clobSupport) {
      qry.append(",NVL2(OBJ$RDFCLOB,OBJ$RDFCLBT,OBJ$RDFCLOB)");
    }
      
    qry.append(" FROM (")
      .append(sql)
      .append(")");
    
    
    if(recordInserts) {
      recordString(qry.toString(),"INSERTS_TAB",4000);
    }
    
    log( "Executing: \n"+qry, debug );
    
    if (condterm == 38) {
      log("Creating Delete Result Set", debug);
      deleteRS = delStmt.executeQuery(qry.toString());
    } else if (condterm == 39) {
      log("Creating Insert Result Set", debug);
     insertRS = insStmt.executeQuery(qry.toString());
    }
  }

  /**
   *  getGraphID resolves a graph URI to its value ID through
   *  sdo_rdf.parse_property_value.
   */
  private long getGraphID(String uri) throws SQLException {
    // Parses the URI as a value of type UR through PL/SQL and returns the id from out parameter 4;
    // the boolean output goes to a local variable.
    OracleCallableStatement stmt = null;
    try {
      String gsql = "declare dummy boolean;" +
        "begin mdsys.sdo_rdf.parse_property_value(?,?,?,'UR',?,dummy); end;";
      stmt = (OracleCallableStatement)conn.prepareCall(gsql);
      stmt.setString(1,"".equals(this.networkOwner) ? null : this.networkOwner);
      stmt.setString(2,"".equals(this.networkName) ? null : this.networkName);
      stmt.setString(3,uri);
      stmt.registerOutParameter(4,java.sql.Types.NUMERIC);
      stmt.execute();
      return stmt.getLong(4);
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException sqle) {
        log("Exception found closing ocs:"+sqle.getMessage(),debug);
      }
    }
  }


  /**
   * Extracts the graph id from rdf_m_id by keeping bits 32 to 95 and shifting them down; e.g.
   * rdf_m_id 5*2^32 + 7 yields 5, and a default-graph triple whose rdf_m_id is just the model id
   * yields 0.
   */
  private String tripleGraphToIDString(String alias, String col) {
    return "(bitand(" + alias + "." + col + 
      ".rdf_m_id,((power(2,96)-1)-(power(2,32)-1)))/(power(2,32)))";
  }


  /**
   *  Given a node assumed to be a 'GraphOrDefault', builds the SQL
   *  expression for its numerical graph ID.
   */
  private String getGraphIDString(SimpleNode node, boolean isDELETE) 
    throws ParseException, SQLException {
    // 41 is the GraphOrDefault node id
    if (node.id != 41) 
      throw new ParseException("GraphOrDefault expected");
    String graphIDString = null;
    // The isDELETE form is the bare graph id read from the parser's URI map, used for comparisons
    // and conditions; the other form is the full graph-plus-model value used when writing triples.
    if (isDELETE) {
      // DEFAULT graph is 0
      graphIDString = "0";
      if (node.jjtGetNumChildren() > 0) {
        // ID already resolved by the parser
        graphIDString = Long.toString(Long.parseLong(parser.URIs.get(
          ((ASTTripleAtom)(node.jjtGetChild(0))).name
        )));
      }
    } else {
      // default graph of the apply model
      graphIDString = "" + Long.toString(applyModelId);
      if (node.jjtGetNumChildren() > 0) {
        graphIDString = Long.toString(getGraphID(
          ((ASTTripleAtom)(node.jjtGetChild(0))).name)) + "*power(2,32) + " +
          Long.toString(applyModelId);       
      }
    }
    return graphIDString;
  }


  /**
   *  Deletes the triples of the application table whose graph ID matches
   *  the given condition, or all of them when the condition is empty.
   */
  private void dropGraph(String graphTriplesWhereClause) throws SQLException {
    // The condition text follows the graph-id expression, e.g. " = 5", " != 0", or empty to delete
    // every row.
    StringBuffer dropSql = new StringBuffer();
    String tabAndAlias = getSanitizedAppTabOwner()+"."+getSanitizedAppTabName();
    dropSql.append("BEGIN\n ");
    dropSql.append(" DELETE FROM ").append(tabAndAlias).append(" s");
    dropSql.append(" WHERE s.rowid in (");
    dropSql.append(" select ").append(getSanitizedAppIdxHint()).append(" t.rowid from ")
      .append(tabAndAlias).append(" t");
    if (!graphTriplesWhereClause.equals("")) {
      // restrict to the given graph condition
      dropSql.append(" WHERE ")
        .append(tripleGraphToIDString("t",getSanitizedAppColName()))
        .append(graphTriplesWhereClause);
    }
    dropSql.append(");\nEND;");
    OracleCallableStatement dropStmt = null;
    try {
      log("Executing: \n" + dropSql,debug);
      dropStmt = (OracleCallableStatement)
        conn.prepareCall(dropSql.toString());
      dropStmt.execute();
      int uc = dropStmt.getUpdateCount();
      log("Number of rows affected: "+uc,debug);
    } finally {
      try {
        if (dropStmt != null) dropStmt.close();
      } catch (SQLException sqle) {
        log("Exception found closing ocs:"+sqle.getMessage(),debug);
      }
    }    
  }


  /**
   *  performDelete - This performs the delete of triples, either through
   *  sdo_rdf.delete_as_insert or by deleting the application table rows
   *  matching the entries of RDF_UPD_DEL$.
   *
   */
  private void performDelete(String tablespace) throws SQLException {
    // With delete-as-insert, sdo_rdf.delete_as_insert receives the id table whose name arrives in
    // the tablespace parameter. Otherwise rows of the delete staging table are turned back into
    // value ids with res2vid, the object's literal type and language coming from sdo_rdf.ltype and
    // sdo_rdf.latag, and matching rows are deleted by one statement.
    String deleteInfoStr = "";
    PreparedStatement dpStmt = null;
    OracleCallableStatement procStmt = null;

    if (dumpTempTabs) {
      log("Dumping DELETE table",debug);
      StringBuffer dumpStr = new StringBuffer("");
      if (doDelAsIns()) {
        dumpIDTable(tablespace,dumpStr);
      } else {
        dumpQuadTable("RDF_UPD_DEL$",dumpStr);
      }
      log(dumpStr.toString(),debug);
    }

    if (doDelAsIns()) {
      log("Performing delete as insert:"+tablespace,debug);
      StringBuffer procSql = new StringBuffer();
      procSql.append("BEGIN\n")
        .append("sdo_rdf.delete_as_insert(")
        .append("\np_network_owner=>?").append(",\np_network_name=>?")
        .append(",\nmodel_name=>?").append(",\nmodel_id_value=>?")
        .append(",\ndel_tab_name=>?").append(",\ntablespace_name=>?")
        .append(",\noptions=>?");
      boolean usesMMOpts = false;
      // mm_options is added, as bind 8, only when MM_OPTIONS was given.
      if (mmOptions.length() > 0) {
        usesMMOpts = true;
        procSql.append(",\nmm_options=>?");
      }
      procSql.append(");\nEND;");
      String llInfoStr = 
        buildBindVarLog(
          new String[] {
            "".equals(this.networkOwner) ? null : this.networkOwner,
            "".equals(this.networkName) ? null : this.networkName,
            applyModel, Long.toString(applyModelId),tablespace,
            this.rdfTablespace, this.options, mmOptions
          });
      if (this.recordMM) {
        this.recordString(procSql.toString()+llInfoStr,"MM_TAB",4000);
      }
      try {
        log("Executing: \n" + procSql + llInfoStr,debug);
        procStmt = (OracleCallableStatement)
          conn.prepareCall(procSql.toString());
        procStmt.setString(1,"".equals(this.networkOwner) ? 
          null : this.networkOwner);
        procStmt.setString(2,"".equals(this.networkName) ? 
          null : this.networkName);
        procStmt.setString(3,applyModel);
        procStmt.setLong(4,applyModelId);
        procStmt.setString(5,tablespace);
        procStmt.setString(6,this.rdfTablespace);
        procStmt.setString(7,this.options);
        if (usesMMOpts) {
          procStmt.setString(8,mmOptions);
        }
        procStmt.execute();
        int uc = procStmt.getUpdateCount();
        log("Number of rows affected: "+uc,debug);
      } finally {
        try {
          if (procStmt != null) procStmt.close();
        } catch (SQLException sqle) {
          log("Exception found closing ocs:"+sqle.getMessage(),debug);
        }
      }

    } else {
      log("Deleting from application table",debug);
      String tabAndAlias = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
      String colAlias = getSanitizedAppColName();
      StringBuffer deleteSql = new StringBuffer();
      deleteSql.append("DELETE FROM ").append(tabAndAlias)
        .append(" WHERE rowid IN (").append(" select ").append(getSanitizedAppIdxHint())
        .append(" s.rowid ").append(" from ").append(tabAndAlias).append(" s,")
        .append("RDF_UPD_DEL$").append(" dm ")
        .append(" where (  ")
        .append(tripleGraphToIDString("s",colAlias)) .append(", ")
        .append("  s.").append(colAlias).append(".rdf_s_id, s.")
        .append(colAlias).append(".rdf_p_id, s.").append(colAlias)
        .append(".rdf_c_id) ").append(" in( ")
        .append(" (NVL2(dm.").append("RDF$STC_GRAPH")
        .append(",").append("       sem_apis.res2vid(?, dm.")
        .append("RDF$STC_GRAPH")
        .append(", null, null),").append("       0),")      
        .append("  sem_apis.res2vid(?, dm.").append("RDF$STC_SUB").append(", null, null),")
        .append("  sem_apis.res2vid(?, dm.").append("RDF$STC_PRED").append(", null, null),")
        .append("  sem_apis.res2vid(?, dm.").append("RDF$STC_OBJ").append(", ")
        .append("  sdo_rdf.ltype(dm.").append("RDF$STC_OBJ").append("),")
        .append("  sdo_rdf.latag(dm.").append("RDF$STC_OBJ").append(")");
      // With CLOB support the staged CLOB is passed as the last res2vid argument for the object.
      if (clobSupport) {
        // pass the CLOB value of long literals as well
        deleteSql.append(", ").append("RDF$STC_CLOB");
      } 
      deleteSql.append("))))");
      if (this.recordDeletes) {
        this.recordString(deleteSql.toString(),"DELETES_TAB",4000);
      }
      try {
        log("Executing: \n" + deleteSql,debug);
        dpStmt = this.conn.prepareStatement(deleteSql.toString());
        // All four binds are the value table name.
        String rdfObjDollarTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
        dpStmt.setString(1,rdfObjDollarTab);
        dpStmt.setString(2,rdfObjDollarTab);
        dpStmt.setString(3,rdfObjDollarTab);
        dpStmt.setString(4,rdfObjDollarTab);
        int uc = dpStmt.executeUpdate();
        log("Number of rows affected: "+uc,debug);
      } finally {
        try {
          if (dpStmt != null) dpStmt.close();
        } catch (SQLException sqle) {
          log("Exception found closing statement:"+sqle.getMessage(),debug);
        }
      }
    }
  }


  /**
   *  performDeleteFromRS - Deletes the triples held in deleteRS
   *  (graph, subject, predicate, object and optional CLOB) from the
   *  application table in batches of batchSize.
   */
  private void performDeleteFromRS() throws SQLException {
    // Streams deleteRS into a batched delete keyed by graph bits and ids. Binds: 1 and 3 graph, 2,
    // 4, 6 and 8 the value table, 5 subject, 7 predicate, 9 object, 10 and 11 the object again for
    // literal type and language, 12 the CLOB or NULL. A full batch of batchSize rows runs at once;
    // leftovers run after the loop.
    log("Deleting from application table",debug);
    PreparedStatement rdDelStmt = null;
    String appTable = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
    String appColumn = getSanitizedAppColName();
    StringBuffer deleteSql = new StringBuffer();
    deleteSql.append("DELETE FROM ").append(appTable)
      .append(" WHERE rowid IN (").append(" select ")
      .append(getSanitizedAppIdxHint()).append(" s.rowid ")
      .append(" from ").append(appTable)
      .append(" s where (  ")
      .append(tripleGraphToIDString("s",appColumn))
      .append(", ") .append("  s.")
      .append(appColumn).append(".rdf_s_id, s.").append(appColumn).append(".rdf_p_id, s.")
      .append(appColumn).append(".rdf_c_id) ").append(" in(")
      .append("(NVL2(?,")
      .append("sem_apis.res2vid(?,?, null, null),")
      .append("0), sem_apis.res2vid(?,?,null,null),")
      .append(" sem_apis.res2vid(?,?,null,null),")
      .append(" sem_apis.res2vid(?,?,sdo_rdf.ltype(?),sdo_rdf.latag(?),?))))");
    if (this.recordDeletes) {
      this.recordString(deleteSql.toString(),"DELETES_TAB",4000);
    }
    List<Clob> clobs = null;
    if (clobSupport) 
      clobs = new ArrayList<Clob>();
    try {
      rdDelStmt = conn.prepareStatement(deleteSql.toString());
      conn.setAutoCommit(false);
      StringBuffer logDelStr = new StringBuffer("");
      if (dumpTempTabs) {
        log("Dumping DELETE Result Set",debug);
        logDelStr.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
        .append("\n=======================================================");
      }
      int counter = 0;
      String rdfObjDollarTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
      while (deleteRS.next()) {
        rdDelStmt.setString(1,deleteRS.getString(1));
        rdDelStmt.setString(2,rdfObjDollarTab);
        rdDelStmt.setString(3,deleteRS.getString(1));
        rdDelStmt.setString(4,rdfObjDollarTab);
        rdDelStmt.setString(5,deleteRS.getString(2));
        rdDelStmt.setString(6,rdfObjDollarTab);
        rdDelStmt.setString(7,deleteRS.getString(3));
        rdDelStmt.setString(8,rdfObjDollarTab);
        rdDelStmt.setString(9,deleteRS.getString(4));
        rdDelStmt.setString(10,deleteRS.getString(4));
        rdDelStmt.setString(11,deleteRS.getString(4));
        // temporary CLOBs are kept for cleanup after each batch
        Clob tmpClob = null;
        if (clobSupport) {
          if (deleteRS.getString(5) != null) {
            tmpClob = CLOB.createTemporary(conn,false,10);
            tmpClob.setString(1L,deleteRS.getString(5));
            clobs.add(tmpClob);
          }
        }
        rdDelStmt.setClob(12,tmpClob);
        rdDelStmt.addBatch();
        if (++counter == this.batchSize) {
          rdDelStmt.executeBatch();
          counter = 0;
          // CLOBs are freed only after the batch that used them has run.
          cleanupClobs(clobs);        
        }
        if (dumpTempTabs) {
          logDelStr.append("\n[")
            .append(deleteRS.getString(1)).append(",")
            .append(deleteRS.getString(2)).append(",")
            .append(deleteRS.getString(3)).append(",");
          if (clobSupport && deleteRS.getString(5) != null) {
            logDelStr.append(deleteRS.getString(5).substring(0,20)).append("...]");
          } else {
            logDelStr.append(deleteRS.getString(4)).append("]");
          }
        }
      }
      if (dumpTempTabs) {
        logDelStr.append(
            "\n=======================================================");
        log(logDelStr.toString(),debug);
      }
      if (counter > 0) {
        rdDelStmt.executeBatch();
      }
    } finally {
      try {
        if (rdDelStmt != null) rdDelStmt.close();
      } catch (SQLException sqle) {
        log("Exception found closing prepared statement:"+sqle.getMessage(),debug);
      }
      cleanupClobs(clobs);
    }
  }


  /**
   * Frees each CLOB, logging failures, and empties the list so it can collect the next batch; a
   * null list does nothing.
   */
  private void cleanupClobs(List<Clob> clobs) {
    if (clobs != null) {
      for (Clob clob : clobs) {
        try {
          if (clob != null) clob.free();
        } catch (SQLException sqle) {
          log("Exception found cleaning clob:"+sqle.getMessage(),debug);
        }
      }
      clobs.clear();
    }
  }


  /**
   *  performInsert - This performs an insert of triples from the insert
   *  staging table, by merge models, bulk load or a plain INSERT into the
   *  application table.
   *
   */
  private void performInsert(String tablespaceName) throws SQLException {
    // Applies staged inserts by the first matching strategy: merge models from the id table, bulk
    // load from the insert staging table, or a plain INSERT ... SELECT building sdo_rdf_triple_s
    // from each staged row.
    OracleCallableStatement procStmt = null;
    String insertInfoStr = "";

    if (dumpTempTabs) {
      log("Dumping INSERT table",debug);
      StringBuffer dumpStr = new StringBuffer("");
      if (doMergeModels())
        dumpIDTable(tablespaceName,dumpStr);
      else
        dumpQuadTable(this.insertTabName,dumpStr);
      log(dumpStr.toString(),debug);
    }

    if (doMergeModels()) {
      log("Performing merge models", debug);      
      StringBuffer procSql = new StringBuffer();
      procSql.append("BEGIN\n")
        .append("  sdo_rdf.merge_models(\n")
        .append("     network_owner=>?,\n")
        .append("     network_name=>?,\n")
        .append("     source_model=>'',\n")
        .append("     destination_model=>?,\n")
        .append("     source_table=>?");
      boolean useOpts = false;
      String llInfoStr = "";
      if (mmOptions.length() > 0) {
        useOpts = true;
        procSql.append(",\n")
          .append("     options=>?");
        // merge_models options come from MM_OPTIONS, else DOP=n when parallel with a positive
        // degree; with neither the argument is omitted.
        llInfoStr = mmOptions;
      } else if (this.parallel && dop > 0) {
        useOpts = true;
        procSql.append(",\n")
          .append("     options=>?");
        llInfoStr = " DOP="+this.dop+" ";
      }        
      procSql.append(");\nEND;");
      String infoStr = buildBindVarLog(
          new String[] {
            "".equals(this.networkOwner) ? null : this.networkOwner,
            "".equals(this.networkName) ? null : this.networkName,
            applyModel,tablespaceName,llInfoStr
          }
        );
      if (this.recordMM) {
        this.recordString(procSql.toString()+infoStr,"MM_TAB",4000);
      }
      try {
        log("Executing: \n" + procSql + infoStr,debug);
        procStmt = (OracleCallableStatement)
          conn.prepareCall(procSql.toString());
        procStmt.setString(1,"".equals(this.networkOwner) ? 
          null : this.networkOwner);
        procStmt.setString(2,"".equals(this.networkName) ? 
          null : this.networkName);
        procStmt.setString(3,applyModel);
        procStmt.setString(4,tablespaceName);
        if (useOpts) {
          procStmt.setString(5,llInfoStr);
        }
        procStmt.execute();
        int uc = procStmt.getUpdateCount();
        log("Number of rows affected: "+uc,debug);
      } finally {
        try {
          if (procStmt != null) procStmt.close();
        } catch (SQLException sqle) {
          log("Exception found closing ocs:"+sqle.getMessage(),debug);
        }
      }
    } else if (this.doBulkLoad()) {
      log("Performing bulk load", debug);
      StringBuffer bulkLoadSql = new StringBuffer();
      bulkLoadSql.append("BEGIN\n").append("  sem_apis.bulk_load_from_staging_table(\n")
        .append("    model_name  =>?,\n")
        .append("    table_owner =>?,\n")
        .append("    table_name  =>?");
      boolean useOpts = false;
      String bulkInfoStr = "";
      if (bulkOptions.length() > 0) {
        bulkLoadSql.append(",\n    flags =>? ");
        useOpts = true;
        bulkInfoStr = bulkOptions;
      } else if (this.parallel && dop > 0) {
        bulkLoadSql.append(",\n    flags =>? ");
        useOpts = true;
        bulkInfoStr = " PARALLEL="+dop+" ";
      }
      bulkLoadSql.append(",\n    network_owner=>? ")
        .append(",\n    network_name=>? ")
        .append(");\nEND;");
      String infoStr = buildBindVarLog(
        new String[] {
          applyModel, this.currentSchema, this.insertTabName,
          bulkInfoStr,
          "".equals(this.networkOwner) ? null : this.networkOwner,
          "".equals(this.networkName) ? null : this.networkName       
        });
      if (this.recordInserts) {
        this.recordString(
            bulkLoadSql.toString()+infoStr,"INSERTS_TAB",500);
      }
      try {
        log("Executing: \n" + bulkLoadSql + infoStr,debug);        
        procStmt = (OracleCallableStatement)
          conn.prepareCall(bulkLoadSql.toString());
        procStmt.setString(1,applyModel);
        procStmt.setString(2,this.currentSchema);
        // table_name is the raw staging name and table_owner the current schema; when flags are
        // present the network binds shift one position right.
        procStmt.setString(3,this.insertTabName);
        if (useOpts) {
          procStmt.setString(4,bulkInfoStr);
          // network owner and name follow the flags
          procStmt.setString(5,"".equals(this.networkOwner) ? 
            null : this.networkOwner);
          procStmt.setString(6,"".equals(this.networkName) ? 
            null : this.networkName);
        } else {
          procStmt.setString(4,"".equals(this.networkOwner) ? 
            null : this.networkOwner);
          procStmt.setString(5,"".equals(this.networkName) ? 
            null : this.networkName);
        }
        procStmt.execute();
        int uc = procStmt.getUpdateCount();
        log("Number of rows affected: "+uc,debug);
      } finally {
        try {
          if (procStmt != null) procStmt.close();
        } catch (SQLException sqle) {
          log("Exception found closing ocs:"+sqle.getMessage(),debug);
        }
      }
    } else {
      log("Inserting into application table",debug);
      PreparedStatement stmt = null;
      String appTable = getSanitizedAppTabOwner() + "." + getSanitizedAppTabName();
      StringBuffer insertSql = new StringBuffer("INSERT");
      // The graph argument is the enquoted model name plus ':' and the staged graph when present;
      // e.g. model M and graph <g> give M:<g>.
      insertSql.append(this.getSQLInsertHint())
        .append(" INTO ").append(appTable).append("(")
        .append(getSanitizedAppColName()).append(")")
        .append(" select ").append(this.getSQLSelectHint())
        .append(" sdo_rdf_triple_s(")
        .append(getSanitizedLiteral(applyModel)).append(" || ")
        .append("NVL2(dm.").append("RDF$STC_GRAPH")
        .append(",").append("':'||dm.")
        .append("RDF$STC_GRAPH")
        .append(",").append("''), ")
        .append("?, ").append("dm.")
        .append("RDF$STC_SUB")
        .append(", ").append("dm.")
        .append("RDF$STC_PRED")
        .append(", ");
      // prefer the CLOB value when it is set
      if (!this.clobSupport) {
        insertSql.append("dm.").append("RDF$STC_OBJ");
      } else {
        // With CLOB support the staged CLOB is preferred, falling back to the VARCHAR2 object
        // converted to a CLOB.
        insertSql.append("COALESCE(dm.")
        .append("RDF$STC_CLOB").append(",")
        .append("to_clob(").append("dm.")
        .append("RDF$STC_OBJ")
        .append("))");
      }
      // network owner and name
      insertSql.append(",?,?)");
      insertSql.append(" from ").append(this.getSanitizedTabName(this.insertTabName))
        .append(" dm");
      String infoStr = buildBindVarLog(
        new String[] {
          Integer.toString(nonautoFlag)
        });
      if (this.recordInserts) {
        this.recordString(
            insertSql.toString()+infoStr,"INSERTS_TAB",1000);
      }
      try {
        log("Executing: \n" + insertSql + infoStr,debug);
        stmt = this.conn.prepareStatement(insertSql.toString());          
        stmt.setInt(1,nonautoFlag);
        stmt.setString(2,"".equals(this.networkOwner) ? 
          null : this.networkOwner);
        stmt.setString(3,"".equals(this.networkName) ? 
          null : this.networkName);
        int uc = stmt.executeUpdate();
        log("Number of rows affected: "+uc,debug);
      } finally {
        try {
          if (stmt != null) stmt.close();
        } catch (SQLException sqle) {
          log("Exception found closing statement:"+sqle.getMessage(),debug);
        }
      }
    }
  }


  /**
   *  updateSameModel - The only match model is also the apply model.
   */  
  private boolean updateSameModel() {
    return (this.matchModels.length == 1) && 
        (applyModel.equals(matchModels[0]));
  }


  /**
   *  Determines if an "ID-only" add is possible: no bulk load, the same
   *  model is matched and updated, and blank nodes are not strict.
   */  
  private boolean doIdOnlyAdd() {
    // With bulkSafe and FORCE_BULK=T a lone ADD takes the MODIFY path even inside one model, so
    // bulk load can run.
    return (!doBulkLoad()) && 
      (updateSameModel()) && (!this.strictBNode);
  }


  /**
   *  True when bulk load is both safe and requested.
   */
  private boolean doBulkLoad() {
    // bulkSafe is set only for a lone ADD or a lone MODIFY whose first clause is INSERT.
    return (this.bulkSafe && this.forceBulk);
  }

  
  /**
   *  Checks whether merge models may be used for the current settings.
   */
  private boolean checkMMSafe() {
    // Gate for running isMMSafe at all; streaming must be off, which FORCE_MM=T already forces.
    return (this.bulkSafe && this.forceMM && !this.disableMM && !this.inStream);
  }

  
  /**
   *  Determines if a merge models attempt is allowed: requested, safe,
   *  not disabled, no strict blank nodes, no forced bulk load, and the
   *  model is owned by the current schema.
   */
  private boolean doMergeModels() {
    // mmSafe comes from isMMSafe in doModify, so outside that path this is false.
    return (this.forceMM && this.mmSafe && !this.disableMM && 
      !this.strictBNode && this.bulkSafe && (!this.forceBulk) && 
      (modelOwner.equals(currentSchema)));
  }

  
  /**
   *  This checks a set of variables to determine if we can attempt a delete 
   *  as insert call.
   */
  private boolean doDelAsIns() {
    // daiSafe limits this to a lone CLEAR/DROP, DELETE WHERE or delete-only MODIFY.
    return (this.daiSafe && this.delAsIns && (modelOwner.equals(currentSchema)));
  }

  // -------------------------
  // INSERT Execution Method
  // -------------------------

  // Insert the quads of insertRS into the application table in batches.
  private void performInsertFromRS()
                  throws SQLException {

       log("Inserting into application table", debug);
       
       final String fullyQualifiedTab = 
              getSanitizedAppTabOwner() + "." 
              + getSanitizedAppTabName();
       final String fullyQualifiedCol = 
              getSanitizedAppColName();

       // Binds per row: 1 graph string, 2 nonautoFlag, 3 subject, 4 predicate, 5 object text or
       // CLOB, 6 and 7 network owner and name, empty ones as NULL.
       final String insSQL = "INSERT INTO "  +
                              fullyQualifiedTab +
                              "(" + fullyQualifiedCol + ") " +
                              "VALUES(sdo_rdf_triple_s(?,?,?,?,?,?,?))";

       PreparedStatement st = null;
       List<Clob> tempClobs = null;
       if (clobSupport) {
         tempClobs  = new ArrayList<Clob>();
       }

       try {
         // 1. Create the PreparedStatement.
         st = conn.prepareStatement(insSQL);
         conn.setAutoCommit(false);
         int rowsCnt   = 0;

         // 2. Extract the data from the result set.
         // Each result is a quad with the associated data.
         StringBuffer b = new StringBuffer("");
         if (dumpTempTabs) {
                log("Dumping INSERT Result Set", debug);
                b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
                 .append("\n=======================================================");
              }
         while (insertRS.next()) {
           // A NULL graph column means the default graph, so only the model name is sent;
           // otherwise model:graph.
           if (insertRS.getString(1)==null) {
					   st.setString(1, applyModel);
				   }
		       else
			     st.setString(1, applyModel+":"+insertRS.getString(1));
           st.setInt(2, nonautoFlag);
           st.setString(3, insertRS.getString(2)); // Subject
           st.setString(4, insertRS.getString(3)); // Predicate

           // A non-null CLOB column holds a long literal, and the text in column 4 is then not
           // used.
           if (clobSupport && insertRS.getString(5)!=null) {
               final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
               lobObj.setString(1,insertRS.getString(5));
               st.setClob(5, lobObj);
               // record the clob into the temporary clobs to be used later
               tempClobs.add(lobObj);
           } else {
           st.setString(5, insertRS.getString(4)); // Object
           }

           st.setString(6, "".equals(networkOwner) ? null : networkOwner);
           st.setString(7, "".equals(networkName)  ? null : networkName);

           st.addBatch(); // Add to the current batch.
           rowsCnt++;
           // A full batch of batchSize rows is sent and its CLOBs freed; the remainder goes after
           // the loop.
           if (rowsCnt == batchSize) {
             st.executeBatch(); // Execute the batch.
             rowsCnt=0; // Reset back to zero.

             // Free the associated Clobs
             cleanupClobs(tempClobs);
           }
           if (dumpTempTabs) {
             b.append("\n[").append(insertRS.getString(1)).append(",")
                            .append(insertRS.getString(2)).append(",")
                            .append(insertRS.getString(3)).append(",");
             if (clobSupport && insertRS.getString(5)!=null) {
               b.append(insertRS.getString(5).substring(0,20)).append("...]");
             } else {
               b.append(insertRS.getString(4)).append("]");
             }
           }
         } // while (quads of the result set)

         // Dump result set
         if (dumpTempTabs) {
				   b.append("\n=======================================================");
           log(b.toString(), debug);
         }

         // Submit the remaining batch.
         if (rowsCnt>0) st.executeBatch();
       }
       finally {
         try {
           if (st != null) st.close();
         }
         catch (SQLException e) {
           log("Exception found closing prepared statement:" + e.getMessage(),
           debug);
         }
         // Free the associated Clobs
         cleanupClobs(tempClobs);
       } // try (INSERT preparation)
  }

  // -----------------------------
  // Fast Load Dump Methods
  // -----------------------------
  private void dumpQuadTable(String quadTab, StringBuffer b) throws SQLException {
        // Retrieve
     Statement st = null;
     ResultSet rs = null;
     try { 
          st = conn.createStatement();
          String fullyQualifiedTab = getSanitizedTabName(quadTab);
          b.append(" Table [" +quadTab+"]:");
          
          // With CLOB support only the first 20 characters of each CLOB are shown.
          StringBuffer qStr = new StringBuffer();
          qStr.append("select RDF$STC_GRAPH, RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ ");
          if (clobSupport) {
              qStr.append(",NVL2(RDF$STC_CLOB,substr(RDF$STC_CLOB,1,20),'')");
          }
          qStr.append("from ").append(fullyQualifiedTab);
          rs = st.executeQuery(qStr.toString());
          
          if (!clobSupport) {
            b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
             .append("\n=======================================================");

            while (rs.next()) {
              b.append("\n[")
               .append(rs.getString(1)+", ")
               .append(rs.getString(2)+", ")
               .append(rs.getString(3)+", ")
               .append(rs.getString(4)+"]");
            } // while (triples table)
                b.append("\n=======================================================");
          } else {
            b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ, substr(RDF$STC_CLOB,1,20)]")
             .append("\n==================================================================================");

            while (rs.next()) {
              b.append("\n[")
               .append(rs.getString(1)+", ")
               .append(rs.getString(2)+", ")
               .append(rs.getString(3)+", ")
               .append(rs.getString(4)+", ")
               .append(rs.getString(5)+"]");
            } // while (triples table)
            b.append("\n==================================================================================");
          }
      }
      finally {
        try {
          if (rs != null) rs.close();
        }
        catch (SQLException e) {
          log("Exception found closing RS:" + e.getMessage(), debug);
        }
        try {
          if (st != null) st.close();
        }
        catch (SQLException e) {
          log("Exception found closing statement:" + e.getMessage(), debug);
        }
      }	// try (statement handle for dump output)
  }

  private void dumpIDTable(String idTab, StringBuffer b) throws SQLException {
        // Retrieve
     Statement st = null;
     ResultSet rs = null;
     try { 
          st = conn.createStatement();
          String fullyQualifiedTab = getSanitizedTabName(idTab);
          b.append(" Table [" +idTab+"]:");
          
          StringBuffer qStr = new StringBuffer();
          // Ids are read as BigDecimal because the columns are NUMBER and may exceed the range of
          // a long.
          qStr.append("select G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID ")
          .append("from ").append(fullyQualifiedTab);
          rs = st.executeQuery(qStr.toString());
          
          b.append("\n[G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID]")
           .append("\n=======================================================");

          while (rs.next()) {
            b.append("\n[")
             .append(rs.getBigDecimal(1)+", ")
             .append(rs.getBigDecimal(2)+", ")
             .append(rs.getBigDecimal(3)+", ")
             .append(rs.getBigDecimal(4)+"]");
          } // while (triples table)
					b.append("\n=======================================================");
      }
      finally {
        try {
          if (rs != null) rs.close();
        }
        catch (SQLException e) {
          log("Exception found closing RS:" + e.getMessage(), debug);
        }
        try {
          if (st != null) st.close();
        }
        catch (SQLException e) {
          log("Exception found closing statement:" + e.getMessage(), debug);
        }
      }	// try (statement handle for dump output)
  }


  // ----------------------------------
  // General Auxiliary Supporting Methods
  // ----------------------------------

  // Dump the quads of a triples block chain for debugging.
  private void dumpQuad(String graphName, ASTTriplesBlock quadStruct, StringBuffer b, boolean canDump) throws ParseException {
    // Appends one line per triple and follows the fourth child, which chains the next triples
    // block; objects over 500 characters are cut to their first 20 plus "...".
    if (canDump) {
      b.append("\n[").append(graphName).append(", ")
                            .append(((ASTTripleAtom)quadStruct.jjtGetChild(0)).printSPARQLTextForUpd()).append(", ")
                            .append(((ASTTripleAtom)quadStruct.jjtGetChild(1)).printSPARQLTextForUpd()).append(", ");
      String objVal = ((ASTTripleAtom)quadStruct.jjtGetChild(2)).printSPARQLTextForUpd();
      if (objVal.length()>500) objVal = objVal.substring(0,20) + "...";
      b.append(objVal).append("]");
		  if (quadStruct.jjtGetNumChildren()==4) {
				  dumpQuad(graphName, (ASTTriplesBlock)quadStruct.jjtGetChild(3), b, canDump);
		  }
    }
	}

  // Extract the graph name from the first child triple atom.
  private String extractGraphName(SimpleNode optTA) {
    // Null when there is no child, which callers treat as the default graph.
    String result = null;
    if (optTA.jjtGetNumChildren() > 0) {
       result = ((ASTTripleAtom)optTA.jjtGetChild(0)).name;
    }
    return result;
  }

  // Generate a dummy INSERT or DELETE clause with an ?S ?P ?O template,
  // optionally inside the given graph.
  private SimpleNode getDummyInsOrDelClause(String graphName, boolean type, int cycleType) {
    // Builds INSERT or DELETE { ?S ?P ?O }, or { GRAPH g { ?S ?P ?O } } when a graph name is
    // given; cycleType becomes the graph atom's type, 1 for a fixed URI and 0 for a variable.
    ASTTriplesBlock tri = getDummyTriplesBlock();
    SimpleNode container = null;
    if (graphName==null) {
    // Default graph (4th element is optional in templates)
    container = tri;
    } else {
      ASTTripleAtom gName = new ASTTripleAtom(73);
      gName.type = cycleType;
      gName.name = graphName;
      container = new ASTQuadsNotTriples(46);
      container.jjtAddChild(gName,0);
      gName.jjtSetParent(container);
      container.jjtAddChild(tri,1);
      tri.jjtSetParent(container);
    }
    ASTQuadPattern quads = new ASTQuadPattern(44);
    quads.jjtAddChild(container,0);
    container.jjtSetParent(quads);
    if (type) {// DO INSERT
      container = new ASTInsertClause(39);
    } else { // DO DELETE
      container = new ASTDeleteClause(38);
    }
    container.jjtAddChild(quads,0);
    quads.jjtSetParent(container);
    return container;
  }

  // Generate a dummy Group Graph Pattern with an ?S ?P ?O triple,
  // optionally inside the given graph.
  private ASTGroupGraphPattern getDummyGroupGraphPattern(String graphName, int cycleType) {
    // Returns { ?S ?P ?O }, or { GRAPH g { ?S ?P ?O } } built as GraphPatternNotTriples over
    // GraphGraphPattern when a graph name is given; cycleType has the same meaning as above.
    ASTTriplesBlock tri = getDummyTriplesBlock();
    SimpleNode container = null;
    if (graphName==null) {
    // Default graph (4th element is optional in templates)
    container = tri;
    } else {
      ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(48);
      ggp.jjtAddChild(tri,0);
      tri.jjtSetParent(ggp);
      ASTTripleAtom gName = new ASTTripleAtom(73);
      gName.type = cycleType;
      gName.name = graphName;
      ASTGraphGraphPattern gee = new ASTGraphGraphPattern(51);
      gee.jjtAddChild(gName,0);
      gName.jjtSetParent(gee);
      gee.jjtAddChild(ggp,1);
      ggp.jjtSetParent(gee);
      container = new ASTGraphPatternNotTriples(49);
      container.jjtAddChild(gee,0);
      gee.jjtSetParent(container);
    }
    ASTGroupGraphPattern result = new ASTGroupGraphPattern(48);
    result.jjtAddChild(container,0);
    container.jjtSetParent(result);
    return result;
  }

  // Generate a dummy triples block able to be added to an insertion or deletion template.
  private ASTTriplesBlock getDummyTriplesBlock() {
    // Variables ?S ?P ?O
    ASTTripleAtom subject = new ASTTripleAtom(73);
    // Type 0 marks each atom as a variable.
    subject.type = 0;
    subject.name = "S";
    ASTTripleAtom predicate = new ASTTripleAtom(73);
    predicate.type = 0;
    predicate.name = "P";
    ASTTripleAtom object = new ASTTripleAtom(73);
    object.type = 0;
    object.name = "O";
    ASTTriplesBlock tri = new ASTTriplesBlock(47);
    tri.jjtAddChild(subject,0);
    subject.jjtSetParent(tri);
    tri.jjtAddChild(predicate,1);
    predicate.jjtSetParent(tri);
    tri.jjtAddChild(object,2);
    object.jjtSetParent(tri);
    return tri;
  }

  // Add a triples block, i.e. a quad, into a prepared Insert statement.
  private void addTBToInsert(PreparedStatement pstmt, ASTTriplesBlock tb, String quadName, List<Clob> toFree)
    throws ParseException, SQLException {
      // Each triples block adds one batch entry; a fourth child chains the next block, handled by
      // recursion with the same graph string. Subject, predicate and object are checked against
      // the allowed atom types before binding.
      pstmt.setString(1, quadName);
      pstmt.setInt(2, nonautoFlag);

      ASTTripleAtom prLev = (ASTTripleAtom)tb.jjtGetChild(0);
      checkQuadElement(prLev, 1);
      pstmt.setString(3, prLev.printSPARQLTextForUpd());

      prLev = (ASTTripleAtom)tb.jjtGetChild(1);
      checkQuadElement(prLev, 2);
      pstmt.setString(4, prLev.printSPARQLTextForUpd());

      prLev = (ASTTripleAtom)tb.jjtGetChild(2);
      checkQuadElement(prLev, 3);
      // Length is measured on the full term; above 4000 characters the term goes as a
      // session-duration temporary CLOB that stays in toFree until after executeBatch.
      if (QueryUtils.computeConstTermLen(prLev.name, prLev.litLang, prLev.litType) <= 4000) {
      pstmt.setString(5, prLev.printSPARQLTextForUpd());
      } else {
           final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
           lobObj.setString(1,prLev.printSPARQLTextForUpd());
           pstmt.setClob(5, lobObj);
           // record the clob into the temporary clobs to be used later
           toFree.add(lobObj);
      }

      pstmt.setString(6, "".equals(networkOwner) ? null : networkOwner);
      pstmt.setString(7, "".equals(networkName)  ? null : networkName);

      pstmt.addBatch(); // Add to the current batch.

    if (tb.jjtGetNumChildren()==4) {
        addTBToInsert(pstmt, (ASTTriplesBlock)tb.jjtGetChild(3), quadName, toFree);
    }

  }
  // Add a triples block, i.e. a quad, into a prepared DELETE statement.
  private void addTBToDelete(PreparedStatement pstmt, ASTTriplesBlock tb, String graphName, String operator, List<Clob> toFree)
    throws ParseException, SQLException {
      // Graph and value table name fill the NVL2 test and the graph res2vid call.
      pstmt.setString(1, graphName);
      pstmt.setString(2, operator);
      pstmt.setString(3, graphName);
      pstmt.setString(4, operator);

      ASTTripleAtom prLev = (ASTTripleAtom)tb.jjtGetChild(0);
      checkQuadElement(prLev, 1);
      pstmt.setString(5, prLev.printSPARQLTextForUpd());
      pstmt.setString(6, operator);

      prLev = (ASTTripleAtom)tb.jjtGetChild(1);
      checkQuadElement(prLev, 2);
      pstmt.setString(7, prLev.printSPARQLTextForUpd());
      pstmt.setString(8, operator);

		  // Literal value can be of type String or CLOB in case we need to break the length of 4K
      prLev = (ASTTripleAtom)tb.jjtGetChild(2);
      // Long objects bind an empty string, which Oracle treats as NULL, at position 9 and the text
      // as a CLOB at 12; short objects bind NULL at 12.
      if (QueryUtils.computeConstTermLen(prLev.name, prLev.litLang, prLev.litType) <= 4000) {
        checkQuadElement(prLev, 3);
        pstmt.setString(9, prLev.printSPARQLTextForUpd());
        pstmt.setClob(12, (Clob) null);
      } else {
        pstmt.setString(9, "");
        final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
        lobObj.setString(1,prLev.printSPARQLTextForUpd());
        pstmt.setClob(12, lobObj);
        // record the clob into the temporary clobs to be used later
        toFree.add(lobObj);
      }

      // Literal type and language come from the atom, NULL when absent.
      pstmt.setString(10, prLev.literalHasType() ? prLev.litType : null);
      pstmt.setString(11, prLev.literalHasLang() ? prLev.litLang : null);
      
      pstmt.addBatch(); // Add to the current batch.

    if (tb.jjtGetNumChildren()==4) {
        addTBToDelete(pstmt, (ASTTriplesBlock)tb.jjtGetChild(3), graphName, operator, toFree);
    }

	}

  // Test a quad triple element for compliance with the update data definition
  // and structure
  private void checkAtomType(ASTTripleAtom atom, int[] allowedTypes, boolean canBe)
                  throws ParseException {
    // canBe true demands one of the listed types; false forbids them all. The message shows the
    // atom's update text.
    if (canBe) {
      boolean found = false;
      for (int i=0;i<allowedTypes.length;i++) {
        found = found || (atom.type==allowedTypes[i]);
      }
      if (!found) {
        throw new ParseException("Unexpected element in UPDATE DATA request:" +
          atom.printSPARQLTextForUpd());
      }
    } else {
      for (int i=0;i<allowedTypes.length;i++) {
        if (atom.type==allowedTypes[i]) {
        throw new ParseException("Unexpected element in UPDATE DATA request:" +
          atom.printSPARQLTextForUpd());
        }
      }
    }
  }

  // Test that a quad triple element is a valid one
  private void checkQuadElement(ASTTripleAtom atom, int position)
                  throws ParseException {
    // Positions: 0 graph name and 2 predicate must be type 1, 1 subject type 1 or 10, 3 object any
    // type except 0, 7, 8 or 9; other positions pass unchecked.
    switch (position) {
      case 0 :
        checkAtomType(atom, PRED_TYPES_ARRAY, true);
        break;
      case 1 :
        checkAtomType(atom, SUBJ_TYPES_ARRAY, true);
        break;
      case 2 :
        checkAtomType(atom, PRED_TYPES_ARRAY, true);
        break;
      case 3 :
        checkAtomType(atom, OBJ_TYPES_ARRAY, false);
        break;
      default :
    }
  }
  
  private void recordString(String mPattern, String mTableHandle, int mColLength)
    throws SQLException
    {
        // Cut to mColLength characters; e.g. 4500 characters with limit 4000 keep the first 4000,
        // stored as one row in the model owner's table.
        String limitedP = mPattern;
        if (limitedP.length()>mColLength) {
           limitedP = limitedP.substring(0,mColLength);
        }
        final String updSQL = "INSERT INTO " +
                              getSanitizedModelOwner() + "." +
                              getSanitizedTabName(mTableHandle) + " " +
                              "VALUES(?)";
                              
        PreparedStatement st = null;
        int rowsInserted = 0;
        try { 
              log("Executing: \n" + updSQL, debug);
              st = conn.prepareStatement(updSQL);
                st.setString(1, limitedP);
        
              rowsInserted = st.executeUpdate();
              log("Number of rows affected: " + rowsInserted, debug);
          }
          finally {
            try {
              if (st != null) st.close();
            }
            catch (SQLException e) {
              log("Exception found closing statement:" + e.getMessage(), debug);
            }
          }	// try (statement handle for ...)
    }
    
  private void recordLongString(String mPattern, String mTableHandle, int mColLength)
    throws SQLException
  {
    // Stores the string as numbered segments of at most mColLength characters: 9000 characters at
    // 4000 give segments 0 and 1 of 4000 and segment 2 of 1000; exactly 8000 give two segments; an
    // empty string stores nothing.
    String toAdd = "";
    String remainingS = mPattern;
    String limitedP = "";
    int curPos = 0;
    int segId = 0;
    PreparedStatement st = null;
    try {
        final String updSQL = getSanitizedModelOwner() + "." +
                              getSanitizedTabName(mTableHandle);
        // Store the string as numbered segments of at most mColLength characters
        while ((remainingS.length()-curPos)>mColLength) {
            limitedP = remainingS.substring(curPos, curPos+mColLength);
            curPos = curPos+mColLength;
            toAdd = "INSERT INTO " + 
                    updSQL + " " +
                    "VALUES(?,?)";
            log("Executing: \n" + toAdd, debug);
            st = conn.prepareStatement(toAdd);
            st.setInt(1, segId);
            st.setString(2, limitedP);
            int rowsInserted = st.executeUpdate();
            log("Number of rows affected: " + rowsInserted, debug);
            segId++;
        }
        // Add the last segment
        if (curPos<remainingS.length()) {
            limitedP = remainingS.substring(curPos);
            toAdd = "INSERT INTO " + 
                    updSQL + " " +
                    "VALUES(?,?)";
            log("Executing: \n" + toAdd, debug);
            st = conn.prepareStatement(toAdd);
            st.setInt(1, segId);
            st.setString(2, limitedP);
            int rowsInserted = st.executeUpdate();
            log("Number of rows affected: " + rowsInserted, debug);
        }
    }
    finally {
      try {
        if (st != null) st.close();
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }	// try (statement handle for ...)
  }

	// Collect the variables used in the INSERT/DELETE templates of an AST.
	private Set<String> extractTemplateVars(Node tree, boolean dataExtraction) {
		// Depth-first walk that, inside each INSERT or DELETE template, collects variables (type 0
		// atoms) in subject and predicate position, in object position when dataExtraction is
		// true, and used as graph names. E.g. INSERT { GRAPH ?g { ?s ?p ?o } } gives {g, s, p, o}
		// with true and {g, s, p} with false.
		log("Extracting template variables: includeObj=[" + dataExtraction +
            "]", debug);
    Set<String> result = new HashSet<String>();
    // Perform a depth-first search of the AST.
    Stack<Node> s = new Stack<Node>();
    // Add the root node to the stack
    s.push(tree);
    while (!s.isEmpty()) {
        Node ta = s.pop();
        log("  Current Node=[" + ta.toString() + "]", debug);
        if ((((SimpleNode)ta).id==39)||(((SimpleNode)ta).id==38)) {
          log("  Found INSERT/DELETE template", debug);
          // It's a template, scan and add the elements.
          Stack<Node> s2 = new Stack<Node>();
          s2.push(ta);
          while (!s2.isEmpty()) {
              ta = s2.pop();
              log("    Current Template Node=[" + ta.toString() + "]", debug);
              if (((SimpleNode)ta).id == 47) {
                for (int i = 0; i < 3; i++) { // S/P/O
                  if (((SimpleNode)ta.jjtGetChild(i)).id == 73) {
                      ASTTripleAtom triAtom = (ASTTripleAtom)ta.jjtGetChild(i);
                      if (triAtom.type == 0) {
                          log("      Found triple pattern template variable=["
                              + triAtom.name + "] position=[" + i + "]", debug);
						              if ((i < 2) || (dataExtraction)) {
							                log("        Adding triple pattern template variable=[" + triAtom.name + "] position=[" + i + "]", debug);
                              result.add(triAtom.name);
                          }
                      }
                  }
                }
				        // scan the chained triples blocks
				        for (int i=3; i<ta.jjtGetNumChildren(); i++) {
					          // Children from index 3 on are chained triples blocks, so they are
					          // scanned as well.
					          s2.push(ta.jjtGetChild(i));
				        }
              } else
              if (((SimpleNode)ta).id == 73) {
                  ASTTripleAtom triAtom = (ASTTripleAtom)ta;
                  if (triAtom.type == 0) {
                      log("      Found graph template variable=[" + triAtom.name + "]", debug);
                      log("        Adding graph template variable=[" + triAtom.name + "]", debug);
                      result.add(triAtom.name);
                  }
              } else {
                  // search local partial tree
                  for (int i = 0; i < ta.jjtGetNumChildren(); i++) {
                      s2.push(ta.jjtGetChild(i));
                  }
              }   
          }// for s2
        } else {
          // Add the children to the stack
          for (int i=0; i<ta.jjtGetNumChildren(); i++) {
            s.push(ta.jjtGetChild(i));
          }
        }
    }
		return result;
	}

  /**
   * Inserts the template's constant values into the
   * values table and then refreshes the SQL generation context.
   */
  private void insertConstVals(Node node)
    throws SQLException, RDFException {

    // Adds every constant term of the update to the value table through sdo_rdf.parse_object_node
    // in one batch, then calls setupSQLContext so ids for these terms can be resolved. Each atom
    // type maps to a value-type code; terms longer than 4000 characters are bound as CLOBs with
    // the long-form code. Type 10 atoms are skipped, and any other unlisted type fails the
    // request.
    log("Inserting constant values", debug);
    OracleCallableStatement ocs = null;
    Set<ASTTripleAtom> vals = extractAllConstants(node);
    Clob clb = null;
    String val_type = null;
    boolean foundInsert=false;
    List<Clob> clobs = new ArrayList<Clob>();

    try {
      ocs=(OracleCallableStatement)conn.prepareCall
        ("declare\n dummy1 number;\n dummy2 number;\n dummy3 boolean;\nbegin\n"
         + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,?,?,dummy1,"
         + "dummy2,dummy3);\nend;");

      for (ASTTripleAtom tAtom : vals) {
        val_type="";

        switch (tAtom.type) {
          case 1:
            val_type="UR";
            break;
          case 2:
          case 5:
            val_type="TL";
            break;
          case 3:
            val_type="PL";
            break;
          case 4:
            val_type="PL@";
            break;
          case 10:
            // atoms of type 10 are not inserted
            continue;
          default:
            throw new RDFException("Unknown value_type found in update "
                                   +"statement");            
        }

        ocs.setString(1,("".equals(networkOwner))?null:networkOwner);
        ocs.setString(2,("".equals(networkName))?null:networkName);
        if (QueryUtils.computeConstTermLen(tAtom.name, tAtom.litLang,
                                           tAtom.litType)<=4000) {
	  ocs.setString(3, tAtom.name);
        }
        else {
          // long values are bound as a session-duration temporary CLOB
          clb=CLOB.createTemporary(conn, false, 10);
          clb.setString(1, tAtom.name);
	  ocs.setClob(3, clb);
          switch (tAtom.type) {
            case 2:
            case 5:
              val_type="TLL";
              break;
            case 3:
              val_type="PLL";
              break;
            case 4:
              val_type="PLL@";
              break;
            default:
              val_type="UK";
          }
          clobs.add(clb);
        }
        ocs.setString(4, tAtom.litType);
        ocs.setString(5, tAtom.litLang);
        ocs.setString(6, val_type);

        // Terms over 500 characters are logged by their first 20 only.
        if (tAtom.name.length()<=500)
          log("Inserting value=["+networkOwner+"]["+networkName+"]["
            +tAtom.name+"]["+tAtom.litType+"]["+tAtom.litLang
            +"]["+val_type+"]", debug);
        else
          log("Inserting value=["+networkOwner+"]["+networkName+"]["
            +tAtom.name.substring(0,20)+"...]["+tAtom.litType+"]["+tAtom.litLang
            +"]["+val_type+"]", debug);
        ocs.addBatch();
        foundInsert=true;
      }

      // Perform inserts
      if (foundInsert) {
        // The batch runs only if some constant was added; setupSQLContext runs either way.
        ocs.executeBatch();
        cleanupClobs(clobs);
      }

      // update SQL Gen Context
      log("Updating SQLGenContext", debug);
      setupSQLContext();
    }
    finally {
      try {
        if (ocs!=null)
          ocs.close();
      }
      catch (SQLException e) {
        log("Exception found closing ocs:"+e.getMessage(), debug);
      }
      cleanupClobs(clobs);
    }
  }

  /*
   * Walks the top of the AST and extracts all of the
   * template's constant values.
   */
  private Set<ASTTripleAtom> extractAllConstants(Node node) {
    // Collects non-variable atoms from the whole tree, plus the WITH, default and named graph URIs
    // of each MODIFY as URI atoms. INSERT DATA (34) and DELETE DATA (35) subtrees are not
    // searched; their terms go straight to sdo_rdf_triple_s and res2vid.
    log("Extracting template constants", debug);
    Set vals = new HashSet();
    Stack stack = new Stack();
    stack.push(node);

    while (!stack.isEmpty()) {
      Node curr = (Node)(stack.pop());
      log("    Current Template Node=["+curr.toString()+"]", debug);

      switch (((SimpleNode)curr).id) {
        case 73:
          // triple atom: collect it if it is not of type 0, never descend
          ASTTripleAtom tAtom = (ASTTripleAtom)curr;
          if (tAtom.type!=0) {
            log("      Found template constant=["+tAtom.name+"]", debug);
            vals.add(tAtom);
          }
          continue;
        case 34:
        case 35:
          // these subtrees are not searched
          continue;
        // After the graph URIs are added, control leaves the switch and the MODIFY's children are
        // pushed like any other node's.
        case 37:
          SparqlSourceDescriptor sourceDesc = ((ASTTopLevelQueryNode)curr).getsourceDesc();
          if (sourceDesc.getWithGraph()!=null) {
             log("      Found template constant=["+sourceDesc.getWithGraph()+"]", debug);
             vals.add(uriToTripleAtom(sourceDesc.getWithGraph()));
          }
          for (String source : sourceDesc.getDefaultGraphs()) {
             log("      Found template constant=["+source+"]", debug);
             vals.add(uriToTripleAtom(source));
          }
          for (String source : sourceDesc.getNamedGraphs()) {
             log("      Found template constant=["+source+"]", debug);
             vals.add(uriToTripleAtom(source));
          }
      } // switch

      for (int i=0;i<curr.jjtGetNumChildren();i++)
        stack.push(curr.jjtGetChild(i));
    }
    return vals;
  }

  private ASTTripleAtom uriToTripleAtom(String uri) {
     // Type 1 is the URI type insertConstVals maps to UR.
     ASTTripleAtom tripleAtom= new ASTTripleAtom(73);
     tripleAtom.type=1;
     tripleAtom.name=uri;
     return tripleAtom;
  }

  /**
   * Checks to see if the SQLException thrown is due
   * to missing tables (ORA-00942).
   */
  private boolean isMissingTabsException(SQLException se) {
    // Matches either the error code or the ORA-00942 text, covering errors rethrown with only a
    // message.
    if (se.getErrorCode()==TABLE_DOES_NOT_EXIST_CODE)
      return true;
    if (se.getMessage().contains(TABLE_DOES_NOT_EXIST_MSG))
      return true;
    return false;
  }

  /**
   * Checks for any Unicode or special characters
   * that must be escaped before we can store them.
   * We return the index of the illegal character 
   * if one is found, or -1 if none are found.
   */
  private int hasIllegalChar(String data) {
    // Returns the first index whose code point exceeds 127, e.g. "café" gives 3; null or pure
    // ASCII gives -1.
    int i, length;
    if (data!=null) { 
      length = data.length();
      for (i=0;i<length;i++) {
        if (data.codePointAt(i)>127)
          return i;
      }
    }
    return -1;
  }

  /**
   * Throws an RDFException if the data contains an
   * unescaped Unicode or special character.
   */
  private void checkForUnescapedChars(String data) throws RDFException {
    log("Checking for unescaped Unicode or special characters", debug);
    int idx = hasIllegalChar(data);
    if (idx>-1)
      throw new RDFException("Unescaped special character or Unicode character: "
                             +data.charAt(idx));
  }

  /**
   * Builds the bind variable log message.
   */
  private String buildBindVarLog(String[] bindVars) {
    // E.g. {"a", null} gives a newline, "Bind Vals=[a]", then "[null]" on an indented line.
    StringBuffer sb=new StringBuffer("\n");
    sb.append("Bind Vals="); 
    for (int i=0;i<bindVars.length;i++) {
      if (i>0)
        sb.append("\n          ");
      sb.append("[").append(bindVars[i]).append("]");
    }
    return sb.toString();
  } 

  /*
   * Returns any hints for SELECTs if they exist.
   */
  private String getSQLSelectHint() {
    String out="";
    if(parallel||ods) {
      out+=" /*+";
      if (parallel)  {
        out+=" PARALLEL";
        if (dop>0)
          out+="("+Integer.toString(dop)+")";
      }
      if (ods_level>0)
        out+=" DYNAMIC_SAMPLING("+Integer.toString(ods_level)+")";
      out+=" */ ";
    }
    return out;
  }

  /*
   * Returns any hints for INSERTs if they exist.
   */
  private String getSQLInsertHint() {
    String out="";
    if ( safeForHints && (append||parallel) ) {
      out+=" /*+";
      if (append)
        out+=" APPEND";
      if (parallel) {
        out+=" PARALLEL";
        if (dop>0)
          out+="("+Integer.toString(dop)+")";
      }
      out+=" */ ";
    }
    return out;
  }

  /*
   * Used to sanitize the model-table column name.
   */
  private String getSanitizedAppColName() throws SQLException {
    // Without an application table the model table's TRIPLE column is used.
    String colName=(appTabName==null)?"TRIPLE":appColName;
    return Util.enquoteNameSQLName(conn, colName, false);
  }

  /*
   * Used to sanitize the model owner. 
   */
  private String getSanitizedModelOwner() throws SQLException {
    return Util.enquoteNameSQLName(conn, modelOwner, false);
  } 

  /*
   * Used to sanitize the table owner. 
   */
  private String getSanitizedAppTabOwner() throws SQLException {
    // The model table lives in the network owner's schema; an application table in the model
    // owner's.
    String owner=(appTabName==null)?networkOwner:modelOwner;
    return Util.enquoteNameSQLName(conn, owner, false);
  }

  /*
   * Used to sanitize the non-owner portion of the table name. 
   */
  private String getSanitizedAppTabName() throws SQLException {
    String tabName;
    // Without an application table the name is network name + #RDFT_ + model, e.g. NET#RDFT_M.
    if (appTabName==null)
      tabName=networkName+"#RDFT_"+applyModel;
    else
      tabName=appTabName;
    return getSanitizedTabName(tabName);
  }

  /*
   * Used to sanitize a table name. 
   */
  private String getSanitizedTabName(String tabName) throws SQLException {
    return Util.enquoteNameSQLName(conn, tabName, false);
  }

  /*
   * Returns any index hint if it exists and has been sanitized.
   */ 
  private String getSanitizedAppIdxHint() throws SQLException {
    String out="";
    // The hint names alias s, the alias of the rowid subqueries in the delete statements.
    if (appIdxName.length()>0) {
      String idx=Util.enquoteNameSQLName(conn, appIdxName, false);
      out=" /*+ INDEX(s "+idx+") */ ";
    }
    return out;
  }

  /*
   * Returns a properly escaped and enquoted String literal.
   */
  private String getSanitizedLiteral(String val) throws SQLException {
    // JDBC enquoteLiteral wraps the value in single quotes and doubles embedded ones, e.g. it's
    // becomes 'it''s'.
    Statement s=conn.createStatement();
    String out=((OracleStatement)s).enquoteLiteral(val);
    s.close();
    return out;
  }

  /**
   * Result of graph resolution: default and named graph ids, default model names and ids, and a
   * flag that buildSQLfromSPARQL folds into the translation options.
   */
  private static class GraphsInfo {
    public long dgids[] = null;
    public long ngids[] = null;
    public String dmodels[] = null;
    public long[] dmids = null;
    public int flag = 0;

    /**
     * Null arrays are skipped, leaving only their label in the text.
     */
    public String dump() {
        StringBuffer sb = new StringBuffer("");
        sb.append("Default GIDs: ");
        if (dgids!=null) dumpArray(dgids, sb);
        sb.append("\n");
        sb.append("Named GIDs: ");
        if (ngids!=null) dumpArray(ngids, sb);
        sb.append("\n");
        sb.append("Default Models: ");
        if (dmodels!=null) dumpArray(dmodels, sb);
        sb.append("\n");
        sb.append("Default Model IDs: ");
        if (dmids!=null) dumpArray(dmids, sb);
        sb.append("\n");
        sb.append("flag: ["+flag+"]");
        return sb.toString();
    }
  }
}
