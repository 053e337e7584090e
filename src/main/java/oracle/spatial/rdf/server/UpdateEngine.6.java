package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;

public class UpdateEngine {
  
  private Connection conn;
  
  private String[] matchModels;
  private String precompIdx;
  private long precompIdxId;
  private String matchIndexStatus;
  private String vmViewName;
  private long applyModelId;
  private SQLGenContext ctx;
  
  private String insertTabName = "RDF_UPD_INS$";
  private String deleteTabName = "RDF_UPD_DEL$";
  
  private List<String> transientTables;
  private String rdfTablespace;
  private String currentUser;
  private String networkOwner;
  private String networkName;
  
  private boolean debug = false;     //flag to debug extra information
  private boolean recordInserts = false; //flag to dump queries to table for debugging
  private boolean clobSupport = false;
  private boolean safeForHints = false;
  
  ResultSet insertRS = null;
  ResultSet deleteRS = null;
  
  Statement delStmt = null;
  Statement insStmt = null;

  // Flag for exact projections in views
  private boolean projExact = false;
  // Flag specifying whether we have an external connection 
  private boolean externalConn = false;
  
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
    // With bGraphs false an empty GraphsInfo is used. Otherwise graphs are resolved without PL/SQL
    // on an external connection, and through the precomputed index otherwise.
    GraphsInfo gi =
      (bGraphs) ?
      (externalConn) ?
      noPlSqlProcessGraphs( srcDesc.getDefaultGraphs().toArray(new String[] {}),
                      srcDesc.getNamedGraphs().toArray(new String[] {}))
      : 
      processGraphs( precompIdx, srcDesc.getDefaultGraphs().toArray(new String[] {}), 
                      srcDesc.getNamedGraphs().toArray(new String[] {}))
      : new GraphsInfo();
      
    int flag = gi.flag;
    // Bits are OR-ed onto the graph flag. tstts comes last, so a caller can add bits but never
    // clear the ones set here.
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
    return SPARQLEngine.translateSPARQL(ctx, node, stNode, fillPList(stNode.getselDesc(), 
            true, startStatus, endStatus, vars), tabName);
  }
  
  private String getTablespaceClause() throws SQLException  {
    String tabClause = "";
    if(rdfTablespace != null) {
      // The tablespace name is sanitized before it is inlined. A null tablespace gives an empty
      // clause, so the default tablespace is used.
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
      String[] colSignatures = sqlDesc.returnVDollarSignature(true, true);

      // colSignatures holds pairs, with the type at even indexes and the column name at the next
      // odd index. An odd length makes i+1 run past the end. A type other than VC, VC3, NU or CL
      // gets no type clause.
      for (int i=0; i<colSignatures.length; i+=2) {
        if(i > 0)
          colInfo.append(",");
        colInfo.append(" ").append(getSanitizedTabName(colSignatures[i+1]));

        // Use VC,VC3,NU,CL type from SQLGen as return
        if(colSignatures[i].equals("VC")) {
          // VC columns are VARCHAR2 with a fixed length of 4000.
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
      // CREATE TABLE commits implicitly, so it runs in an autonomous block to keep the caller's
      // open transaction uncommitted. The insert below runs on the main connection and so stays in
      // that transaction.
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
        // Close failures are only logged, so they never hide an exception thrown from the try
        // block.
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
      // Selects the same names in the same order as the table columns, so the INSERT without a
      // column list lines up by position.
      for(int i=0; i<colSignatures.length; i+=2) {
        if(i > 0)
          selPart += ",";
        selPart += " "+getSanitizedTabName(colSignatures[i+1]);
      }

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
      // Stops at the first failed drop: later tables stay in the database and the list is not
      // cleared.
      Iterator<String> it = transientTables.iterator();
      while(it.hasNext()) {
        dropTransientTable(it.next());
      }
    }

  private long getNumRowsInTab(String tabName, boolean firstOnly) 
  throws SQLException,
  RDFException {
    Statement stmt = null;
    ResultSet rs = null;
    
    long count = 0;
    try {
      stmt = conn.createStatement();
      String sanitizedTabName = getSanitizedTabName(tabName);
      // The sanitized name is wrapped in parentheses inside the FROM clause.
      StringBuffer qry = new StringBuffer("select count(*) from (").append(sanitizedTabName)
              .append(")");
      if (firstOnly) {
        // rownum < 2 caps the count at 1, which is enough to tell empty from non-empty without
        // scanning the table.
        qry.append(" where rownum < 2");
      }
      
      rs = stmt.executeQuery(qry.toString());
      
      if (rs.next()) {
        count = rs.getLong(1);
      }
      
      log( "Checking table rows: tabName=["+tabName+"] count=["+count+"]" ,debug );
    } catch (SQLException e) {
      // A missing staging table is reported as an RDFException naming the setup procedure. Every
      // other SQLException is rethrown unchanged.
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
    
    // Checks only whether any row exists; the actual row count is never needed.
    long count = getNumRowsInTab(tabName, true);
    log( "Checking empty table: tabName=["+tabName+"] count=["+count+"]",debug );
    if (count > 0) {
      throw new RDFException( "Table "+ tabName+" is not empty, truncate or " +
              "use RESUME_LOAD=T flag in case of interrupted load");
    }
  }
  
  private boolean doesTableExist(String tabName) 
  throws SQLException { 
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    long count = 0;
    try {
      // The name is bound as given, and user_tables stores unquoted names in upper case, so case
      // must match the stored name.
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
    if ( doesTableExist(tabName) ) {
       throw new RDFException( "Table "+ tabName+" already exists, drop " +
              "or use RESUME_LOAD=T flag in case of interrupted load");
    }
  }
  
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
        
        // Keeps only the low ten decimal digits of the session id, e.g. 123456789012 gives
        // "3456789012". The network name goes in front, or nothing when it is null.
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
  
  private void cleanupTemporaryTables(boolean truncate) 
  throws SQLException,
  RDFException {
    String script = "";
    
    // Both names are sanitized before they are inlined into the PL/SQL text.
    String qualDeleteTabName = getSanitizedTabName(deleteTabName);        
    String qualInsertTabName = getSanitizedTabName(insertTabName);
    
    if (truncate) {
      log( "Truncating temporary tables",debug );
      // TRUNCATE is DDL and commits, so it must go through execute immediate inside the block. The
      // DELETE branch stays inside the caller's transaction.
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
    
    // The column list and the select list both grow by one column under clobSupport and must stay
    // in step, or the INSERT's column counts will differ.
    if (clobSupport) {
      qry.append(",")
         .append("RDF$STC_CLOB");
    }
       
    if (build_dgraph) {
      // A term starting with "_:m" becomes "_:" followed by the text after its second 'm', e.g.
      // "_:m12m7b" gives "_:7b"; other terms pass unchanged. With no second 'm', instr returns 0
      // and the whole term follows "_:".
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
    
    if (clobSupport) {
      // Yields OBJ$RDFCLBT only when OBJ$RDFCLOB is non-null; otherwise NULL.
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
    
    // When safeForHints is set, this commit ends the caller's transaction so the inserted rows can
    // be read back.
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
    // LINK_ID joins hex values: MODEL_ID, then "g" and G_ID only when G_ID is set, then
    // START_NODE_ID, P_VALUE_ID and CANON_END_NODE_ID, split by '_'. MODEL_ID 26, START 255, P 16,
    // CANON 10 and no G_ID give "1A_FF_10_A"; with G_ID 3 it is "1Ag3_FF_10_A".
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
    
    // The grant is issued only when the current user differs from the network owner.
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
    
    // Same commit rule as populateTable: it ends the caller's transaction so the ID rows can be
    // read.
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
    
    // Only 38 (delete) and 39 (insert) run a query. delStmt and insStmt must already exist, and
    // the result set stays open in a field for the caller to read and close.
    if (condterm == 38) {
      log("Creating Delete Result Set", debug);
      deleteRS = delStmt.executeQuery(qry.toString());
    } else if (condterm == 39) {
      log("Creating Insert Result Set", debug);
     insertRS = insStmt.executeQuery(qry.toString());
    }
  }
  

        
}
