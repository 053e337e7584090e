/*
 * Loads an N-Triple file into an RDF model in batch from the command line. A static initializer
 * reads connection and load settings from JVM system properties into static fields and opens a
 * thin JDBC connection before main runs. main hands that connection to NTripleConverter, parses
 * the numeric options, passes on each one that is set, and then calls nTriple2NDMBatch with four
 * or five command-line arguments. If connecting fails, the stack trace is printed and m_conn stays
 * null.
 */
package oracle.spatial.rdf.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

/**
 *  Command line batch loader of an N-Triple file into an RDF model,
 *  using NTripleConverter.nTriple2NDMBatch. Connection and load options
 *  are taken from JVM system properties.
 */
public class TestNTriple2NDMBatch
{
  /**
   * Set once by the static initializer, before main reads it; null when the connection attempt
   * threw SQLException.
   */
  protected static OracleConnection m_conn = null;
  private static String ms_szUser = "scott";
  private static String ms_szPass = "tiger";
  private static String ms_szHost = "127.0.0.1";
  private static String ms_szSid = "orcl";
  private static String ms_szPort = "1521";
  private static String ms_szTab = null;
  private static boolean ms_bAppen =false;
  private static boolean ms_bExch =false;
  
  /**
   * Numeric options are kept as text here and parsed only in main, where text that does not parse
   * falls back to the default shown.
   */
  private static String ms_szSkip = "0";
  private static String ms_szMax = "0";
  private static String ms_szStartId = "1";
  private static String ms_szSkipPrepare = "0";
  
  // read settings from system properties and open the database connection
  static {
    String szTmp;
    Connection conn = null;

    // Each property replaces its default only when present; no value is checked here.
    if ((szTmp = System.getProperty("db.tmp_tab")) != null) {
      ms_szTab = szTmp;
    }
    // equalsIgnoreCase returns false for a null argument, so a missing property leaves the flag
    // false, as does any value other than "true", such as "yes".
    if ("true".equalsIgnoreCase(System.getProperty("append"))) {
      ms_bAppen = true;
    }
    if ("true".equalsIgnoreCase(System.getProperty("exchange"))) {
      ms_bExch = true;
    }
      
    if ((szTmp = System.getProperty("db.user")) != null) {
      ms_szUser = szTmp;
    }
    if ((szTmp = System.getProperty("db.password")) != null) {
      ms_szPass = szTmp;
    }
    if ((szTmp = System.getProperty("db.host")) != null) {
      ms_szHost = szTmp;
    }
    if ((szTmp = System.getProperty("db.sid")) != null) {
      ms_szSid = szTmp;
    }
    if ((szTmp = System.getProperty("db.port")) != null) {
      ms_szPort = szTmp;
    }
    if ((szTmp = System.getProperty("startID")) != null) {
      ms_szStartId = szTmp;
    }
    if ((szTmp = System.getProperty("skip")) != null) {
      ms_szSkip = szTmp;
    }
    if ((szTmp = System.getProperty("skipPreparePhase")) != null) {
      ms_szSkipPrepare = szTmp;
    }
    if ((szTmp = System.getProperty("max")) != null) {
      ms_szMax = szTmp;
    }

    try {
      DriverManager.registerDriver(new OracleDriver());

      String szConString = "jdbc:oracle:thin:@" + ms_szHost + ":" + ms_szPort + ":" + ms_szSid;
      System.out.println("Note: You can use JVM properties " +
                         "-Ddb.user=<user> -Ddb.password=<password> -Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port> to configure database connection.");
      System.out.println("JVM property -Dappend=true can be used to specify APPEND mode. By default, this option is false.");
      System.out.println("JVM property -Dexchange=true  can be used to allow table partition exchange which is faster and less space consuming.");
      System.out.println("This option is less robust though. By default, it is false");
      System.out.println("");
      System.out.println("Connecting to " + szConString + " as user " + ms_szUser);
      System.out.flush();

      conn = DriverManager.getConnection(szConString, ms_szUser, ms_szPass);
    }
    catch(SQLException e) {
      // The failure is only printed, so conn keeps its null value.
      e.printStackTrace();
    }
    // Casting null yields null, so main still runs and passes a null connection to
    // NTripleConverter.
    m_conn = (OracleConnection)conn;
  }

  public static void main(String[] args)  throws SQLException, FileNotFoundException, IOException
  {
    // The instance is used only to print the class name in the usage message.
    TestNTriple2NDMBatch t = new TestNTriple2NDMBatch();

    try {
      NTripleConverter.setConnection(m_conn);

      if (System.getProperty("charset") != null) {
        NTripleConverter.setEncoding(System.getProperty("charset"));
      }

      int skip = 0;
      try {
        // Any Throwable is swallowed, so a value such as "abc" leaves skip at 0.
        skip = Integer.parseInt(ms_szSkip);
      }
      catch (Throwable t1) {
      }

      int max = 0;
      try {
        max = Integer.parseInt(ms_szMax);
      }
      catch (Throwable t1) {
      }

      // The default of 1 matches the test below, which passes a start ID on only when it is above
      // 1.
      int startId = 1;
      try {
        startId = Integer.parseInt(ms_szStartId);
      }
      catch (Throwable t1) {
      }

      int skipPrepare = 0;
      try {
        skipPrepare = Integer.parseInt(ms_szSkipPrepare);
      }
      catch (Throwable t1) {
      }      

      // 1 = exchange partitions, 0 = copy existing data
      NTripleConverter.setMergeParameters(ms_bAppen, ms_bExch? 1 : 0);

      if (startId > 1) {
        NTripleConverter.setStartID(startId);
        System.out.println("setStartID " + startId);
      }

      // Only positive values are passed on, so 0 or a negative number leaves the converter's own
      // setting untouched; the same holds for max and skipPrepare.
      if (skip > 0) {
        NTripleConverter.setSkip(skip);
        System.out.println("setSkip " + skip);
      }
      
      if (max > 0) {
        NTripleConverter.setMax(max);
        System.out.println("setMax " + max); 
      }

      if (skipPrepare > 0) {
        NTripleConverter.setSkipPrepare(skipPrepare);
        System.out.println("setSkipPrepare " + skipPrepare); 
      }

      System.out.println(ms_bAppen ? "Append mode" : "Insert mode");
      if (ms_bAppen) {
        System.out.println(ms_bExch ? "Exchange existing data out" : "Copy existing data out");
      }

      if (ms_szTab != null) {
        NTripleConverter.setBatchLoadTmpTabName(ms_szTab);
        System.out.println("Using temporary table '" + ms_szTab  + "' for batch loading");
      }

      // Arguments are file name, table name, tablespace name and model name, in that order.
      if (args.length == 4) { // no blank node reuse
        System.out.println("Do not reuse blank nodes");
        NTripleConverter.nTriple2NDMBatch(args[0], args[1], args[2], args[3]);
      }
      else if (args.length == 5) { // blank node reuse
        System.out.println("Reuse blank nodes");
	    // The fifth argument is a model ID parsed with Integer.parseInt; a non-numeric value
	    // throws NumberFormatException, which the outer catch prints.
	    NTripleConverter.nTriple2NDMBatch(args[0], args[1], args[2], args[3], Integer.parseInt(args[4]));
      }
      else {
        // Any other argument count prints usage and loads nothing.
        System.err.println("\nUsage \n   java -Ddb.user=<user>  -Ddb.password=<password> -Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "+t.getClass().getName()+" <NTripleFilename> <tablename> <tablespaceName> " 
                           + " <modelName> [model_ID_forBlankNodeReuse] \n");
      }
    }
    catch (Exception e) {
      // Failures while loading are printed here rather than thrown out of main.
      e.printStackTrace();
    }
  }
}
