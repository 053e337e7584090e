package oracle.spatial.rdf.server;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.sql.CLOB;

public class UpdateEngine {
  
  private sparqlParse parser;


  private Connection conn;


  /**
   *  getGraphID resolves a graph URI to its value ID through
   *  sdo_rdf.parse_property_value.
   */
  private long getGraphID(String uri) throws SQLException {
    OracleCallableStatement stmt = null;
    try {
      String gsql = "declare dummy boolean;" +
        "begin mdsys.sdo_rdf.parse_property_value(?,?,?,'UR',?,dummy); end;";
      stmt = (OracleCallableStatement)conn.prepareCall(gsql);
      // An empty owner or name is passed as NULL rather than as an empty string. The same mapping
      // is used for every call in this class.
      stmt.setString(1,"".equals(this.networkOwner) ? null : this.networkOwner);
      stmt.setString(2,"".equals(this.networkName) ? null : this.networkName);
      stmt.setString(3,uri);
      stmt.registerOutParameter(4,java.sql.Types.NUMERIC);
      stmt.execute();
      // The value ID comes back through out parameter 4. The boolean result of the procedure is
      // discarded.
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
   * Keeps bits 32 to 95 of rdf_m_id and shifts them down by 2^32, giving the graph ID without the
   * model ID in the low 32 bits. For example, rdf_m_id 5*2^32+7 = 21474836487 gives graph 5.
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
    // The DELETE form is a bare graph ID, with 0 for the default graph, to match the value
    // tripleGraphToIDString extracts. It throws NumberFormatException if the parser's stored value
    // is not a number.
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
      // A named graph yields the packed form graphID*2^32 + modelID, the same layout that
      // tripleGraphToIDString unpacks. Graph 5 in model 7 gives 21474836487.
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
    StringBuffer dropSql = new StringBuffer();
    String tabAndAlias = getSanitizedAppTabOwner()+"."+getSanitizedAppTabName();
    dropSql.append("BEGIN\n ");
    dropSql.append(" DELETE FROM ").append(tabAndAlias).append(" s");
    dropSql.append(" WHERE s.rowid in (");
    dropSql.append(" select ").append(getSanitizedAppIdxHint()).append(" t.rowid from ")
      .append(tabAndAlias).append(" t");
    // The clause is appended straight after the graph expression, so it must begin with its own
    // operator, such as " = 5". An empty clause leaves no WHERE and deletes every row of the
    // table. A null clause throws NullPointerException.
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
    String deleteInfoStr = "";
    PreparedStatement dpStmt = null;
    OracleCallableStatement procStmt = null;

    // The dump reads the same table that the chosen delete path will use: the ID table for delete
    // as insert, or RDF_UPD_DEL$ otherwise.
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
      // mm_options is added as marker 8 only when it is non-empty, and is bound under the same
      // condition.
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
      // With CLOB support the CLOB column becomes the fifth res2vid argument, so long literals are
      // matched on their full value.
      if (clobSupport) {
        // pass the CLOB value of long literals as well
        deleteSql.append(", ").append("RDF$STC_CLOB");
      } 
      // Closes, in order, the object res2vid, the value tuple, the IN list and the rowid subquery.
      deleteSql.append("))))");
      if (this.recordDeletes) {
        this.recordString(deleteSql.toString(),"DELETES_TAB",4000);
      }
      try {
        log("Executing: \n" + deleteSql,debug);
        dpStmt = this.conn.prepareStatement(deleteSql.toString());
        String rdfObjDollarTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
        // All four markers take the same value-table name, one for each res2vid call.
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
      // Auto-commit is switched off and left off, so the deletes stay uncommitted until the caller
      // commits.
      conn.setAutoCommit(false);
      StringBuffer logDelStr = new StringBuffer("");
      if (dumpTempTabs) {
        log("Dumping DELETE Result Set",debug);
        logDelStr.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
        .append("\n=======================================================");
      }
      int counter = 0;
      String rdfObjDollarTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
      // deleteRS must be open and positioned before its first row. It is read to the end but not
      // closed here.
      while (deleteRS.next()) {
        // The bind order must follow the markers: 1 is the graph for the NVL2 test, 2 and 3
        // resolve the graph, 4 to 7 resolve subject and predicate, 8 to 11 resolve the object with
        // its type and language tag, and 12 is the CLOB. Result set columns are 1 graph, 2
        // subject, 3 predicate, 4 object and 5 CLOB.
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
        // The statement always has a twelfth marker, so a null CLOB is bound when there is none or
        // when CLOB support is off.
        rdDelStmt.setClob(12,tmpClob);
        rdDelStmt.addBatch();
        // Only an exact match flushes, so a batchSize of zero or less never flushes inside the
        // loop and the whole result set goes out in the final batch.
        if (++counter == this.batchSize) {
          rdDelStmt.executeBatch();
          counter = 0;
          // Temporary CLOBs are freed only after their batch has executed, because the batch still
          // refers to them until then.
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
      // Sends the last partial batch. When the row count is an exact multiple of batchSize,
      // nothing remains to send.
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


  private void cleanupClobs(List<Clob> clobs) {
    if (clobs != null) {
      for (Clob clob : clobs) {
        try {
          // A failure to free one CLOB is logged and the rest are still freed.
          if (clob != null) clob.free();
        } catch (SQLException sqle) {
          log("Exception found cleaning clob:"+sqle.getMessage(),debug);
        }
      }
      // Clearing the list stops the same CLOBs from being freed again by the final cleanup in the
      // finally block. A null list, used when CLOB support is off, is ignored.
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

    // Merge models is checked before bulk load. doMergeModels requires forceBulk to be false, so
    // the two paths never both apply.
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
      // mmOptions take precedence over parallel settings. Otherwise dop 4 gives the option " DOP=4
      // ". With neither, the options argument is left out and marker 5 is not bound.
      if (mmOptions.length() > 0) {
        useOpts = true;
        procSql.append(",\n")
          .append("     options=>?");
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
        // The name passed in is bound as source_table, the same name given to dumpIDTable above.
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
      // Explicit bulk options take precedence over parallel settings. Otherwise dop 8 gives the
      // flag " PARALLEL=8 ". With neither, the flags argument is left out.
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
        procStmt.setString(3,this.insertTabName);
        // Adding the flags marker shifts network owner and name from positions 4 and 5 to 5 and 6.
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
    // Bulk load and strict blank nodes both rule out the ID-only add, and so does any update whose
    // single match model differs from the apply model.
    return (!doBulkLoad()) && 
      (updateSameModel()) && (!this.strictBNode);
  }


  /**
   *  True when bulk load is both safe and requested.
   */
  private boolean doBulkLoad() {
    return (this.bulkSafe && this.forceBulk);
  }

  
  /**
   *  Checks whether merge models may be used for the current settings.
   */
  private boolean checkMMSafe() {
    return (this.bulkSafe && this.forceMM && !this.disableMM && !this.inStream);
  }

  
  /**
   *  Determines if a merge models attempt is allowed: requested, safe,
   *  not disabled, no strict blank nodes, no forced bulk load, and the
   *  model is owned by the current schema.
   */
  private boolean doMergeModels() {
    // This uses the mmSafe flag, not checkMMSafe. The model must be owned by the current schema.
    return (this.forceMM && this.mmSafe && !this.disableMM && 
      !this.strictBNode && this.bulkSafe && (!this.forceBulk) && 
      (modelOwner.equals(currentSchema)));
  }

  
  /**
   *  This checks a set of variables to determine if we can attempt a delete 
   *  as insert call.
   */
  private boolean doDelAsIns() {
    // Delete as insert also requires the model to be owned by the current schema.
    return (this.daiSafe && this.delAsIns && (modelOwner.equals(currentSchema)));
  }

  
  private boolean clobSupport = false;
  private String currentSchema;
  private boolean debug = false;

  /**
   *  insertTabName - Name of the staging table for inserts.
   */
  private String insertTabName = "RDF_UPD_INS$";

  private String rdfTablespace;
  private String networkOwner;
  private String networkName;
  
  private String[] matchModels;
  private String applyModel;
  private long applyModelId;
  
  private String modelOwner;
  
  private SQLGenContext ctx;
  
  private String options = "";
  
  private boolean strictBNode = false; 
  private boolean recordMM = false;
  private boolean recordInserts = false;
  private boolean recordDeletes = false;
  private boolean parallel = false;
  private int dop = 0;
  private boolean inStream = true;

  private boolean mmSafe = false;
  private boolean disableMM = false;
  private boolean forceMM = false;
  private String mmOptions = "";
  
  private boolean bulkSafe = false;  
  private boolean forceBulk = false;
  private String bulkOptions = "";
  
  private boolean dumpTempTabs = false;

  private boolean delAsIns = false;
  private boolean daiSafe = false;
  private int nonautoFlag = 0;

  // Rows to delete, consumed by performDeleteFromRS
  ResultSet deleteRS = null;
  
  /**
   * The default number of rows sent per executeBatch in performDeleteFromRS.
   */
  private int batchSize = 500;
}
