/*
 * Exports stored RDF model data to an N-Triple file through NTripleConverter. The static
 * initializer runs once when the class loads, before main. It lays any db.* JVM properties over
 * the default connection settings, builds a thin-driver JDBC URL and opens the shared connection
 * m_conn. main then passes that connection and an optional charset to NTripleConverter's static
 * setters. It picks one of three export forms from the argument count and the second argument.
 */
package oracle.spatial.rdf.client;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class BatchExport {
  private static String ms_szUser = "scott";
  private static String ms_szPass = "tiger";
  private static String ms_szHost = "127.0.0.1";
  private static String ms_szSid = "orcl";
  private static String ms_szPort = "1521";
  /**
   * Shared connection opened by the static initializer; it stays null if the connect throws, and
   * main hands it to NTripleConverter unchanged.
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
      // A failed connect is only printed, so class loading still completes and main runs with
      // m_conn still null.
      ex.printStackTrace();
    }
  }
  
  public static void main(String[] args) throws SQLException, IOException {
    BatchExport be = new BatchExport();
    
    try {
      // Connection and optional encoding are set on NTripleConverter before any export call,
      // because the export methods below take no connection argument.
      NTripleConverter.setConnection(m_conn); 
      
      if(System.getProperty("charset")!=null) {
        NTripleConverter.setEncoding(System.getProperty("charset"));
      }

      // Two arguments mean a file name and a numeric model id, with an empty string passed as the
      // model name; a non-numeric id throws NumberFormatException, which the outer catch prints.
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
          // Every argument after the file name and "-models" is a model name unless the last two
          // form an -index pair; e.g. out.nt -models m1 m2 -index ri has length 6, numModels goes
          // 4 then 2, giving names m1, m2 and index ri.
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
          
          // ridxName is still null here when no -index pair was given.
          NTripleConverter.NDM2NTriple(filename, modelNames, ridxName);
        } else {
          // Plain form: model name in args[1], numeric model id in args[2]; any arguments after
          // args[2] are ignored.
          NTripleConverter.NDM2NTriple(filename, args[1], Integer.parseInt(args[2]));
        }
      } else {
        System.err.println("\nUsage \n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + BatchExport.class.getName() +" <NTripleFilename> ([<modelName> <modelID>] | [<modelID] ) "+" \n");
        System.err.print("\n   java -Ddb.user=<user>  -Ddb.password=<password> " +
            "-Ddb.host=<host> -Ddb.sid=<sid> -Ddb.port=<port>  "
            + BatchExport.class.getName() +" <NTripleFilename> -models <modelName1> ... <modelNameN> [-index <rulesindexName>]"+" \n");
      }
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
  }
}
