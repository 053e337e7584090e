package oracle.spatial.rdf.server;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;

/**
 * Runs SPARQL Update operations on applyModel; the fields hold per-session settings that control
 * how LOAD stages and bulk loads data.
 */
public class UpdateEngine {
  private sparqlParse parser;
  /** Database connection */
  private Connection conn;
  private String applyModel;
  private long applyModelId;
  private String currentSchema;
  private String currentUser;
  private String networkOwner;
  private String networkName;
  private boolean debug = false;
  private String bulkOptions = "";
  private boolean recordInserts = false;
  private boolean parallel = false;
  private int dop = 0;
  private boolean resumeLoad = false;
  private String loadOptions = "";
  private String loadDirName = "";
  private boolean forceTtlParser = false;
  private boolean clobOnlyLoad = false;
  private String loadFormat = null;

  /**
   * Runs a LOAD node: child 0 holds the file URI, an optional child 1 the destination graph. Data
   * is staged into a VARCHAR2 table and a CLOB table, bulk loaded into applyModel and the staging
   * objects are dropped. With resumeLoad the file and staging steps are skipped and existing
   * staging tables are loaded.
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

    boolean autoDir = loadDirName.length() == 0;
    String tmpSessionId = getSessionIdTabSuffix();
    String tmpTabName = "RDF_VSTAB$" + tmpSessionId;
    String tmpTabNameSan = getSanitizedTabName(tmpTabName);
    String tmpTabName2 = "RDF_CSTAB$" + tmpSessionId;
    String tmpTabName2San = getSanitizedTabName(tmpTabName2);
    String externalTableName = "RDF_EXT$" + tmpSessionId;
    String externalTableNameSan = getSanitizedTabName(externalTableName);
    String dirName;
    // The generated name joins the model id and session suffix, the same suffix used for the
    // staging table names.
    if(autoDir) {
      dirName = "LOAD_DATA_DIR"+applyModelId+tmpSessionId+"$";
    }
    else {
      dirName = loadDirName;
    }
    String dirNameSan = getSanitizedTabName(dirName);
    // On resume the staging tables are expected to exist already, so the existence checks are
    // skipped.
    if(!resumeLoad) {
      checkTableNotExists(externalTableName);
      checkTableNotExists(tmpTabName);
      checkTableNotExists(tmpTabName2);
    }
    boolean isExternalUsed = false;
    String graphSan = null;
    if(nd.jjtGetNumChildren()>1) {
      graphSan = extractGraphName((SimpleNode)nd.jjtGetChild(1));
      log("Destination graph:"+graphSan,debug);
    }

    StringBuffer sb = new StringBuffer("");
    try {
      if(!resumeLoad) {
        String fileName = extractGraphName(nd);
        // File(URI) accepts only an absolute hierarchical file: URI; anything else throws and is
        // reported through the catch below.
        File f = new File(new URI(fileName));
        String dirp = f.getParent();
        log("Directory:"+dirp,debug);
        fname = f.getName();
        StringBuffer fname2San       = new StringBuffer();
        String ext = null;
        // The last dot splits name and extension: "data.v1.nt" gives base "data.v1" and ext "nt",
        // and the bad file becomes "data.v1.bad". A name without a dot keeps its whole name as
        // base and an empty ext.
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
        // The URI's file comes first; space-separated tokens of loadOptions add further file names
        // in the same directory, all loaded in the format taken from the first file's extension or
        // from loadFormat.
        List fileNameList = new ArrayList();
        fileNameList.add(fname);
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

        // Only the directory and the bad-file name are checked here; the location list is built by
        // getLocation.
        if(containsIllegalChars(dirp)||containsIllegalChars(fname2San.toString())) {
          throw new RDFException("Invalid file URI: <"+fileName+">");
        }
        String locationSan = getLocation(dirp,fileNameList);
        fnameSan = getSanitizedLiteral(dirp);
        if(autoDir) {
          sb.setLength(0);
          sb.append("CREATE OR REPLACE DIRECTORY ").append(dirNameSan);
          sb.append(" AS ").append(fnameSan);
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          int updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();

          // When the caller is not the network owner, the owner (or MDSYS) is granted access so
          // the server-side load can read the directory and staging tables.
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
        sb.append("CREATE TABLE ").append(tmpTabNameSan);
        // VARCHAR2 objects up to 4000 bytes go here; longer objects go to the CLOB table created
        // below.
        sb.append("(RDF$STC_GRAPH VARCHAR2(4000),");
        sb.append("RDF$STC_SUB   VARCHAR2(4000),");
        sb.append("RDF$STC_PRED  VARCHAR2(4000),");
        sb.append("RDF$STC_OBJ   VARCHAR2(4000)) COMPRESS NOLOGGING");
        log("Executing: \n"+sb,debug);
        st = conn.createStatement();
        int updRows = st.executeUpdate(sb.toString());
        log("Number of rows affected: "+updRows,debug);
        st.close();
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

        // An explicit loadFormat overrides the file extension; any other value is rejected.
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
        String extu=ext.toUpperCase();
        if ((!extu.equals("TTL"))&&(!extu.equals("TRIG"))
            &&(!extu.equals("NT"))&&(!extu.equals("NQ")))
          throw new RDFException("Unrecognized file type for LOAD operation - file should have .nt, .ttl, .trig or .nq extension or LOAD_FORMAT specification should be given in options argument");
        // TTL and TRIG are parsed here through a BFILE on the directory; forceTtlParser sends NT
        // and NQ files this way too. Each stream and BFILE is closed even when parsing fails.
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
            // Without a destination graph the term stays null; otherwise it is written in angle
            // brackets.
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
              is.close();
              bfile.close();
            }
          }
        }
        else {
          // parsing and loading to staging table performed through an external table
          isExternalUsed=true;
          String optStr="";
          // The parallel argument is added only for several files and a dop above 1; the same
          // string is reused for load_into_staging_table.
          if (fileNameList.size()>1 && dop>1) optStr=",parallel=>"+dop;
          sb.setLength(0);
          sb.append("BEGIN").append("\n  sem_apis.create_source_external_table(")
          .append("source_table=>?,")
          .append("def_directory=>?,")
          .append("bad_file=>?")
          .append(optStr)
          .append(",flags=>' CLOB=T CLOB_LEN=10000000 ');\nEND;");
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
          sb.append("ALTER TABLE ").append(externalTableNameSan);
          sb.append(" LOCATION (").append(locationSan).append(")");
          log("Executing: \n"+sb,debug);
          st = conn.createStatement();
          updRows = st.executeUpdate(sb.toString());
          log("Number of rows affected: "+updRows,debug);
          st.close();
          String optStr3=" VC_ONLY ";
          String tab=tmpTabName;
          // clobOnlyLoad sends every row to the CLOB staging table instead of the VARCHAR2 one.
          if (clobOnlyLoad) {
            optStr3=" CLOB_ONLY ";
            tab=tmpTabName2;
          }
          String t0="N-QUAD";
          // N-TRIPLE is passed only when loadFormat was given and resolves to NT; every other
          // external-table load uses N-QUAD.
          if (loadFormat!=null&&extu.equals("NT")) t0="N-TRIPLE";
          sb.setLength(0);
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
      // Only non-empty staging tables are bulk loaded; on resume these tables are the only data
      // source, since file parsing is skipped.
      if (getNumRowsInTab(tmpTabName, true)>0)	    
	tables2Load.add(tmpTabName);
      if (getNumRowsInTab(tmpTabName2, true)>0)	    
	tables2Load.add(tmpTabName2);
      // The TTL path already writes the graph term into each row through the handler, so only the
      // external-table and resume paths need this pass; it overwrites RDF$STC_GRAPH on every row
      // of each non-empty staging table.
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
        // bulkOptions takes precedence over the parallel and dop settings.
        if(bulkOptions.length()>0) opt=bulkOptions;
        else if(parallel && dop>0) opt = " PARALLEL="+dop+" ";
        // PARSE is added unless the options already contain it in any case; e.g. bulkOptions
        // "parallel=4" becomes "parallel=4 PARSE ". opt lives outside the loop, so with neither
        // option set the second table reuses " PARSE " without adding it twice.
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
        // An empty network owner or name is passed as SQL NULL.
        ocs.setString(5,"".equals(networkOwner)?null:networkOwner);
        ocs.setString(6,"".equals(networkName)?null:networkName);
        ocs.execute();
        int updRows = ocs.getUpdateCount();
        log("Number of rows affected: "+updRows,debug);
      }

      // remove supporting tables from the schema
      sb.setLength(0);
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
      // The external table exists only after the external-table path, so its drop is conditional.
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
      // A directory named through loadDirName is never dropped here, only the one created above.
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
      if(nd.getSilent()) return;
      throw new RDFException(ex.getMessage());
    }
    finally {
      // Each close error is only logged so it cannot replace an exception already in flight.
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

}
