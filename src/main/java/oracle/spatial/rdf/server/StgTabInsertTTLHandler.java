/*
 * Receives parsed triples or quads and writes them into a VC staging table and, when named, a CLOB
 * staging table through two prepared INSERT statements. init must run first: it reads the option
 * string, builds and prepares the statements, and resets the batch counters. processQuad routes
 * each quad by the UTF-8 byte length of its object and flushes both batches once the shared count
 * reaches the batch size. commit flushes what is left, commits and closes the statements, so it
 * ends the handler's use; a failure in processQuad also closes them.
 */
package oracle.spatial.rdf.server;

import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.spatial.rdf.server.parser.ttl.ParseException;
import oracle.spatial.rdf.server.parser.ttl.QuadHandler;
import oracle.spatial.util.Util;
import oracle.sql.CLOB;

/**
 * Implements QuadHandler for insertion of data directly into a dataset's
 * VC and Clob staging tables.  Triples containing object lengths > 4000
 * are inserted into the Clob staging table; all others go into the VC
 * staging table.
 */
public class StgTabInsertTTLHandler implements QuadHandler {
  /**
   * Owner and table names are quoted with enquoteNameSQLName in init before being placed in the
   * SQL text.
   */
  private String stabOwner;
  private String vcStabName;
  private String clobStabName;
  /**
   * When non-null, every row is written to this graph in place of the graph given with each quad.
   */
  private String destGraph;

  /**
   * Shared by all instances and opened only once, the first time a handler is built without a
   * connection.
   */
  private static Connection sConn = null; // re-use kprb connection
  private Connection conn;

  private PreparedStatement vcPs;
  private PreparedStatement clobPs;
  /**
   * Temporary CLOBs bound in the current batch; they are kept until the batch runs and then freed.
   */
  private List<Clob> clobs = null;

  /**
   * Counts rows in both statements together, so 480 VC rows plus 20 CLOB rows trigger a flush.
   */
  private static final int DEFAULT_BATCH_SIZE = 500;
  private int quadsInBatch;
  private int numVc;
  /**
   * Per-statement counts, so executeAndClean runs only a batch that has rows.
   */
  private int numClob;
  
  private String options;
  
  /**
   * In triple-only mode the statements have three columns and any quad with a graph is rejected.
   */
  private boolean tripleOnly;
  private static final String TRIPLE_ONLY_FLAG = "TRIPLE_ONLY=T";
  
  // Tracing/logging
  private boolean debug;
  private static final String DEBUG_FLAG = "DEBUG=T";
  /**
   * SimpleDateFormat is not thread-safe, so log formats under a lock on this shared instance.
   */
  private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

 /**
  * Constructor.
  *
  * @param stgOwner owner of the staging tables
  * @param vcStabName name of the VC staging table
  * @param clobStabName name of the CLOB staging table (may be null)
  * @param conn connection to use
  * @throws SQLException
  */
  public StgTabInsertTTLHandler(String stgOwner,
                                String vcStabName,
                                String clobStabName,
                                String destGraph,
                                Connection conn,
                                String options) 
  throws SQLException {
    this.stabOwner = stgOwner;
    this.vcStabName = vcStabName;
    this.clobStabName = clobStabName;
    this.destGraph = destGraph;
    
    // A null connection means the shared internal-driver connection is used.
    if( conn == null )
      this.conn = getConnection();
    else
      this.conn = conn;
    
    this.options = options;
  }

  @Override
  public void init() throws ParseException {
    try {
      // Must come before building the SQL, since tripleOnly selects the column list.
      setOptions();
      String quotedStabOwner = Util.enquoteNameSQLName(conn, stabOwner);
      String quotedVCStabName = Util.enquoteNameSQLName(conn, vcStabName);

      String vcInsertStr = "";
      
      String quotedClobStabName = "";
      if( clobStabName != null ) {
        quotedClobStabName = Util.enquoteNameSQLName(conn, clobStabName);
      }

      String clobInsertStr = "";

      if( tripleOnly ) {
        vcInsertStr = "INSERT /*+ APPEND NOLOGGING */ INTO " +
          quotedStabOwner + "." + quotedVCStabName +
          "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ) VALUES (?,?,?)";
      } else {
        vcInsertStr = "INSERT /*+ APPEND NOLOGGING */ INTO " +
          quotedStabOwner + "." + quotedVCStabName +
          "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH) VALUES (?,?,?,?)";
      }     
      
      log ("VC insert statement:\n" + vcInsertStr, debug) ;
      vcPs = conn.prepareStatement(vcInsertStr);
      
      // Without a CLOB table clobPs stays null, and processQuad fails on any object too long for
      // the VC table.
      if( clobStabName != null ) {
        if( tripleOnly ) {
          clobInsertStr = "INSERT /*+ APPEND NOLOGGING */ INTO " +
            quotedStabOwner + "." + quotedClobStabName +
            "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ) VALUES (?,?,?)";
        } else {
          clobInsertStr = "INSERT /*+ APPEND NOLOGGING */ INTO " +
            quotedStabOwner + "." + quotedClobStabName +
            "(RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, RDF$STC_GRAPH) VALUES (?,?,?,?)";
        }
        log ("CLOB insert statement:\n" + clobInsertStr, debug) ;
        clobPs = conn.prepareStatement(clobInsertStr);
      } else {
        log ("CLOB staging table is null ... skipping CLOB support", debug) ;
      }
      
      // Resets the counters and starts a new CLOB list for this run.
      quadsInBatch = 0;
      numVc = 0;
      numClob = 0;
      clobs = new ArrayList<Clob>();
      
    } catch(SQLException e) {
      throw new ParseException("Exception initializing quad handler:" + 
                                e.getMessage());
    }
  }
  
  /*
   * 
   * @see oracle.spatial.rdf.server.parser.ttl.QuadHandler#processQuad(java.lang.String, 
   *                    java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void processQuad(String subject, String predicate,
      String object, String graph) throws ParseException {

    try  {
      // Checked before any binding, so a rejected quad adds nothing to a batch.
      if( graph != null && tripleOnly ) {
        throw new ParseException("Encountered quad GRAPH " + graph + " { " + 
          subject + " " + predicate + " " + object + " . } in triple-only mode");
      }
      
      // Null when there is no fixed destination graph and the input is a plain triple.
      String destGraph = "";
      if( this.destGraph != null )
        destGraph = this.destGraph;
      else
        destGraph = graph;
      
      if( debug )
        log("Adding quad to batch:[" + destGraph + "," + subject + ","
          + predicate + "," + object + "]",debug);

      // This counts the object's length in UTF-8 bytes, as the error message below says.
      if( object.getBytes(StandardCharsets.UTF_8).length <= UpdateEngine.MAX_COL_LEN ) {
        // Objects whose UTF-8 length is at most UpdateEngine.MAX_COL_LEN go to the VC table.
        vcPs.setString(1, subject);
        vcPs.setString(2, predicate);
        vcPs.setString(3, object);
        if( tripleOnly == false )
          vcPs.setString(4, destGraph);
        vcPs.addBatch();
        quadsInBatch++;
        numVc++;
      } else {
        if( clobStabName != null ) {
          clobPs.setString(1, subject);
          clobPs.setString(2, predicate);
          
          // VARCHAR2 was too big, need to clobify!
          Clob clob = CLOB.createTemporary(conn, false, 10);
          // The object text is written into the temporary CLOB, and that CLOB is bound in place of
          // a string.
          clob.setString(1L, object);
          clobPs.setClob(3, clob);
          clobs.add(clob);
          if( tripleOnly == false )
            clobPs.setString(4, destGraph);
          clobPs.addBatch();
          quadsInBatch++;
          numClob++;
        } else {
          throw new ParseException("Triple object exceeds 4000 bytes");
        }
      }
      
      // The batch is flushed at this point, inside processQuad, not only at commit.
      if( quadsInBatch >= DEFAULT_BATCH_SIZE )
        executeAndClean();
    } catch( SQLException e ) {
      // Both error paths close the statements before rethrowing, so the handler cannot take more
      // quads afterwards.
      closePreparedStatement();
      throw new ParseException("Exception processing quad:" + 
          e.getMessage());
    } catch( ParseException e ) {
      closePreparedStatement();
      throw e;
    }
  }

  /* (non-Javadoc)
   * @see oracle.spatial.rdf.server.parser.ttl.QuadHandler#commit()
   */
  @Override
  public void commit() throws ParseException {
    try {
      // Rows still pending below the batch size are sent before the commit.
      if( quadsInBatch > 0 ) {
        executeAndClean();
      }
      log ("Committing inserts",debug);
      conn.commit();
    } catch( SQLException e ) {
      throw new ParseException("Exception during commit:" + 
          e.getMessage());      
    } finally {
      // Runs on success as well, so the handler cannot be reused after commit.
      closePreparedStatement();
    }
  }
  
  /**
   * Options are upper-cased and searched as substrings; for example "debug=t" becomes "DEBUG=T",
   * which turns on debug and leaves tripleOnly false.
   */
  private void setOptions() {
    // An empty default lets the flag checks run when options is null.
    String[] opts = { "" };
    
    if( options != null )
      opts[0] = options.toUpperCase();
    
    debug = false;
    if( opts[0].contains(DEBUG_FLAG) )
      debug = true;
    
    tripleOnly = false;
    if( opts[0].contains(TRIPLE_ONLY_FLAG) )
      tripleOnly = true;
  }
  
  private Connection getConnection()
    throws SQLException {
    if (sConn == null) {
      sConn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }

    return sConn; 
  }
  
  /**
   * The finally block resets the counters and frees the CLOBs even when a batch fails, so the next
   * batch starts empty.
   */
  private void executeAndClean()
    throws SQLException {
    try {
      log("Executing batch of size " + quadsInBatch, debug);
      log("Num VC=[" + numVc + "] Num Clob=[" + numClob + "]", debug);
      
      if( numVc > 0 ) {
        log("Executing VC batch of size " + numVc, debug);
        vcPs.executeBatch();
      }
      if( numClob > 0 ) {
        log("Executing Clob batch of size " + numClob, debug);
        clobPs.executeBatch();
      }
    } finally {
      quadsInBatch = 0;
      numVc = 0;
      numClob = 0;
      cleanupClobs();      
    }
  }

  /**
   * A failure to free one CLOB is only logged, so the rest are still freed and the list is always
   * cleared.
   */
  private void cleanupClobs() {
    if( clobs != null ) {
      for( Clob clob : clobs ) {
        try {
          if( clob != null )
            clob.free();
        } catch( SQLException e ) {
          log("Exception found cleaning clob:" + 
              e.getMessage(), debug);
        }
      }
      
      clobs.clear();
    }
  }
  
  /**
   * Each statement is closed in its own try block, so a failure on the first does not stop the
   * second from closing.
   */
  private void closePreparedStatement() {
    try {
      if( vcPs != null )
        vcPs.close();
    } catch( SQLException e ) {
      log("Exception found closing VC prepared statement:" +
          e.getMessage(), debug);
    }
    
    try {
      if( clobPs != null )
        clobPs.close();
    } catch( SQLException e ) {
      log("Exception found closing Clob prepared statement:" +
          e.getMessage(), debug);      
    }
  }
  
  /**
   * Writes nothing unless printMsg is true, so callers pass the debug flag.
   */
  private static void log(String msg, boolean printMsg) {
    if( printMsg ) {
      String currTimeStamp = "";
      synchronized(dateFormat) {
        currTimeStamp = dateFormat.format(Calendar.getInstance().getTime());
      }
      
      QueryUtils.log("LOAD_TTL [" + currTimeStamp + "]: " + msg + "\n");
    }
  }
}
