/*
 * Bulk-loads an N-Triple file into a database table and model through NTripleConverter. The static
 * initializer runs once at class load, before main. It reads loading options and connection
 * settings from JVM properties into static fields, then opens the shared connection m_conn, using
 * an OCI URL when -Doci is set and a thin-driver URL otherwise. main turns the string options into
 * numbers, pushes them into NTripleConverter's static settings, and only then builds an
 * NTripleConverter for the load, so every setting is in place before loadNTriple runs.
 */
package oracle.spatial.rdf.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class BatchLoader {
  private static String ms_szUser = "scott";
  private static String ms_szPass = "tiger";
  private static String ms_szHost = "127.0.0.1";
  private static String ms_szSid = "orcl";
  private static String ms_szPort = "1521";
  /**
   * Name of the temporary table for batch loading; null keeps NTripleConverter's own choice,
   * because the setter is then never called.
   */
  private static String ms_szTab = null;
  private static boolean ms_bAppen = false;
  private static boolean ms_bExch = false;
  private static boolean ms_bJustTriple = false;
  /**
   * Numeric options are kept as strings until main parses them; a value that fails to parse falls
   * back to the int default in main.
   */
  private static String ms_szSkip = "0";
  private static String ms_szMax = "0";
  private static String ms_szStartId = "1";
  private static String ms_szSkipPrepare = "0";
  private static String ms_szIdColumnName = null;
  private static String ms_szTplColumnName = null;
  
  protected static OracleConnection m_conn = null;
  
  static {
    String szTmp = null;
    
    if((szTmp = System.getProperty("db.tmp_tab"))!=null)
      ms_szTab = szTmp;
    
    // Boolean options are true only for the text "true" in any case; any other value, or none,
    // leaves them false.
    if("true".equalsIgnoreCase(System.getProperty("append"))) {
      ms_bAppen = true;
    }
    
    if("true".equalsIgnoreCase(System.getProperty("justTriple"))) {
      ms_bJustTriple = true;
    }
    
    if("true".equalsIgnoreCase(System.getProperty("exchange"))) {
      ms_bExch = true;
    }
    
    if((szTmp = System.getProperty("idColumn"))!=null)
      ms_szIdColumnName = szTmp;
    
    if((szTmp = System.getProperty("tripleColumn"))!=null)
      ms_szTplColumnName = szTmp;
    
    if((szTmp = System.getProperty("db.user"))!=null)
      ms_szUser = szTmp;
    
    if((szTmp = System.getProperty("db.password"))!=null)
      ms_szPass = szTmp;
    
    if((szTmp = System.getProperty("db.host"))!=null)
      ms_szHost = szTmp;
    
    if((szTmp = System.getProperty("db.sid"))!=null)
      ms_szSid = szTmp;
    
    if((szTmp = System.getProperty("db.port"))!=null)
      ms_szPort = szTmp;
    
    if((szTmp = System.getProperty("startID"))!=null)
      ms_szStartId = szTmp;
    
    if((szTmp = System.getProperty("skip"))!=null)
      ms_szSkip = szTmp;
    
    if((szTmp = System.getProperty("skipPreparePhase"))!=null)
      ms_szSkipPrepare = szTmp;
    
    if((szTmp = System.getProperty("max"))!=null)
      ms_szMax = szTmp;
    
    
    String url = null;
    try  {
      DriverManager.registerDriver(new OracleDriver());
      String oci = null;
      
      // When -Doci is set, its value alone forms the OCI URL and db.host, db.port and db.sid are
      // not used.
      if(System.getProperty("oci")!=null) {
        url = "jdbc:oracle:oci8:@" + System.getProperty("oci");
      } else {
        url = "jdbc:oracle:thin:@" + ms_szHost+":"+ms_szPort+":"+ms_szSid;        
      }
      
      System.out.println("Note: You can use JVM properties -Ddb.user=<user> -Ddb.password=<password> " +
      "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port> to configure database connection.");
      
      System.out.println("JVM property -Dappend=true can be used to specify APPEND mode. By default, this option is false.");
      System.out.println("JVM property -Dexchange=true  can be used to allow table partition exchange which is faster and less space consuming.");
      System.out.println("This option is less robust though. By default, it is false");
      System.out.println("");
      System.out.println( "Connecting to " + url +" as user " + ms_szUser);
      System.out.flush();
      m_conn = (OracleConnection)DriverManager.getConnection (
          url, ms_szUser, ms_szPass );
    }
    catch( SQLException ex )  {
      // A failed connect is only printed, so main still runs with m_conn null.
      ex.printStackTrace();
    }
  }
  
  public static void main(String[] args) throws SQLException, FileNotFoundException, IOException {
    BatchLoader bl = new BatchLoader();
    try {
      NTripleConverter.setConnection(m_conn);

      if(System.getProperty("charset")!=null) {
        NTripleConverter.setEncoding(System.getProperty("charset"));
      }

      int skip = 0;
      try {
        // Each parse is guarded on its own, so one bad property only resets that value; e.g.
        // -Dskip=abc leaves skip at 0 while -Dmax=500 still gives 500.
        skip = Integer.parseInt(ms_szSkip);
      } catch(Throwable t) {}
      
      int max = 0;
      try {
        max = Integer.parseInt(ms_szMax);
      } catch(Throwable t) {}
      
      int startID = 1;
      try {
        startID = Integer.parseInt(ms_szStartId);
      } catch(Throwable t) {}
      
      int skipPrepare = 0;
      
      try {
        skipPrepare = Integer.parseInt(ms_szSkipPrepare);
      } catch(Throwable t) {}
      
      // Exchange is passed as an int flag, 1 when -Dexchange=true, else 0.
      NTripleConverter.setMergeParameters(ms_bAppen, ms_bExch?1:0);

      // Each option is forwarded only above its neutral value (startID over 1, the others over 0),
      // so zero or negative settings leave NTripleConverter untouched.
      if(startID>1) {
        NTripleConverter.setStartID(startID);
        System.out.println("setStartID "+startID);
      }
      
      if(skip>0) {
        NTripleConverter.setSkip(skip);
        System.out.println("setSkip "+skip);
      }
      
      if(max>0) {
        NTripleConverter.setMax(max);
        System.out.println("setMax "+max);
      }
      
      if(skipPrepare>0) {
        NTripleConverter.setSkipPrepare(skipPrepare);
        System.out.println("setSkipPrepare "+skipPrepare);
      }
      
      System.out.println(ms_bAppen?"Append mode":"Insert mode");
      
      if(ms_bAppen) {
        // The exchange or copy choice is reported only in append mode, the one mode where existing
        // data is moved out.
        System.out.println(ms_bExch?"Exchange existing data out":"Copy existing data out");
      }
      
      NTripleConverter.setJustTriple(ms_bJustTriple);
      System.out.println(ms_bJustTriple?"Just load triples into one column":"Load triples into one column and populate another ID column");
          
      if(ms_szTab!=null) {
        NTripleConverter.setBatchLoadTmpTabName(ms_szTab);
        System.out.println("Using temporary table '"+ms_szTab+"' for batch loading");        
      }
      
      
      // Four or more arguments give file, table, tablespace and model in that order; any further
      // arguments are ignored.
      if ((args.length >= 4 )) {
        String filename = args[0];
        String tablename = args[1];
        String tablespace = args[2];
        String model = args[3];
        NTripleConverter ntc = new NTripleConverter();
        
        // Column names are trimmed, and a blank or missing property leaves the converter's default
        // column name in place.
        if(ms_szIdColumnName!=null && ms_szIdColumnName.trim().length()>0) {
          System.out.println("ID column name "+ms_szIdColumnName);
          ntc.setIdColumnName(ms_szIdColumnName.trim());
        }
        
        if(ms_szTplColumnName!=null && ms_szTplColumnName.trim().length()>0) {
          System.out.println("Triple column name "+ms_szTplColumnName);
          ntc.setTripleColumnName(ms_szTplColumnName.trim());
        }
        

        // Column settings are per-instance, so they are applied to ntc before this call, while the
        // static settings above apply to every instance.
        ntc.loadNTriple(filename, tablename, tablespace, model, -1, true);
      } else {
        System.err.println("\nUsage \n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + bl.getClass().getName() +" <NTripleFilename> <tablename> <tablespaceName> "
            +" <modelName>  \n");
      }
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
  }
}
