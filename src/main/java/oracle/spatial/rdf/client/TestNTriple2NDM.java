/*
 * Loads an N-Triple file into a table and model through NTripleConverter. The static initializer
 * runs at class load before main: it reads db.* JVM properties over the default settings, builds a
 * thin-driver URL and opens the shared connection m_conn. main hands that connection to
 * NTripleConverter and chooses the load form by argument count.
 */
package oracle.spatial.rdf.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class TestNTriple2NDM {
  private static String ms_szUser = "scott";
  private static String ms_szPass = "tiger";
  private static String ms_szHost = "127.0.0.1";
  private static String ms_szSid = "orcl";
  private static String ms_szPort = "1521";
  /**
   * Null when the connect in the static initializer throws, and passed on to NTripleConverter as
   * is.
   */
  protected static OracleConnection m_conn = null;
  
  static {
    String szTmp = null;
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
    
    String url = null;
    try  {
      DriverManager.registerDriver(new OracleDriver());
      url = "jdbc:oracle:thin:@" + ms_szHost+":"+ms_szPort+":"+ms_szSid;
      
      System.out.println("Note: You can use JVM properties -Ddb.user=<user> -Ddb.password=<password> " +
          "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port> to configure database connection.");
      System.out.println("");
      System.out.println( "Connecting to " + url +" as user " + ms_szUser);
      System.out.flush();
      m_conn = (OracleConnection)DriverManager.getConnection (
          url, ms_szUser, ms_szPass );
    }
    catch( SQLException ex )  {
      // Only printed, so main still runs even when no connection was made.
      ex.printStackTrace();
    }
  }
  
  public static void main(String[] args) throws SQLException, FileNotFoundException, IOException {
    TestNTriple2NDM tr2n = new TestNTriple2NDM();
    try {
      NTripleConverter.setConnection(m_conn); 
      // Exactly three arguments give file, table and model, and the printed message reports that
      // blank nodes are not reused.
      if ((args.length == 3 )) {
        System.out.println("Do not reuse blank nodes");
        NTripleConverter.nTriple2NDM(args[0], args[1], args[2]);
      } else if ((args.length == 4 )) {
        System.out.println("Reuse blank nodes");
        NTripleConverter.nTriple2NDM(args[0], args[1], args[2], Integer.parseInt(args[3]));
      } else {
        System.err.println("\nUsage \n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + tr2n.getClass().getName() +" <NTripleFilename> <tablename> "
            +" <modelName> [model_ID_forBlankNodeReuse] \n");
      }
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
  }
}
