/*
 * Exports RDF model data to an N-Triple file through NTripleConverter. The static initializer runs
 * once at class load: it reads db.* JVM properties over the defaults, builds a thin-driver URL and
 * opens the shared connection m_conn. main installs that connection and an optional charset on
 * NTripleConverter, then picks an export by argument count and by whether the second argument is
 * "-models".
 */
package oracle.spatial.rdf.client;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class TestNDM2NTriple {
  private static String ms_szUser = "scott";
  private static String ms_szPass = "tiger";
  private static String ms_szHost = "127.0.0.1";
  private static String ms_szSid = "orcl";
  private static String ms_szPort = "1521";
  /**
   * Stays null if the connect in the static initializer throws; main still passes it on.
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
      // The error is printed and loading continues, so main is still reached.
      ex.printStackTrace();
    }
  }
  
  public static void main(String[] args) throws SQLException, IOException {
    TestNDM2NTriple tr2n = new TestNDM2NTriple();
    
    try {
      // Set before any export, since the static export calls take only file and model arguments.
      NTripleConverter.setConnection(m_conn); 
      
      if(System.getProperty("charset")!=null) {
        NTripleConverter.setEncoding(System.getProperty("charset"));
      }
      
      // A lone model id exports by number with an empty model name; non-numeric input ends in
      // NumberFormatException, printed by the outer catch.
      if(args.length == 2) {
        String filename = args[0];
        int modelId = Integer.parseInt(args[1]);
        NTripleConverter.NDM2NTriple(filename, new String(), modelId);
      } else if ((args.length >= 3 )) {
        String filename = args[0];
        boolean modelsMode = "-models".equalsIgnoreCase(args[1]);
        if (modelsMode) {
          // an optional trailing "-index <name>" pair names the rules index
          String rulesidxName = "";
          try {
            rulesidxName = args[args.length-2];
          } catch( Throwable t ) {}
          // Model names run from args[2] to the end, less a trailing -index pair; e.g. out.nt
          // -models a -index ri has length 5, numModels 3 then 1, name a, index ri.
          int numModels = args.length-2;
          String ridxName = null;
          
          if("-index".equalsIgnoreCase(rulesidxName)) {
            numModels -= 2;
            ridxName = args[args.length-1];
            System.out.print("\nrulesindex "+ridxName);
          }
          
          String [] modelNames = new String[numModels];
          for(int i = 0; i < numModels; i++) {
            modelNames[i] = args[i+2];
            System.out.print("\nmodel "+modelNames[i]);
          }
          
          // ridxName is null unless an -index pair was found.
          NTripleConverter.NDM2NTriple(filename, modelNames, ridxName);
        } else {
          // Name-and-id form: args[1] is the model name, args[2] the numeric id, and later
          // arguments are unused.
          NTripleConverter.NDM2NTriple(filename, args[1], Integer.parseInt(args[2]));
        }
      } else {
        System.err.println("\nUsage \n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + tr2n.getClass().getName() +" <NTripleFilename> ([<modelName> <modelID>] | [<modelID] ) "+" \n");
        System.err.print("\n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + tr2n.getClass().getName() +" <NTripleFilename> -models <modelName1> ... <modelNameN> [-index <rulesindexName>]"+" \n");
      }
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
  }
}
