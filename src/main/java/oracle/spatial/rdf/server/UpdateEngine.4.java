package oracle.spatial.rdf.server;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteClause;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphOrDefault;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphRefAll;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadData;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Runs SPARQL Update operations (CLEAR, ADD, MOVE, COPY, INSERT DATA, DELETE DATA, DELETE WHERE)
 * as SQL against the RDF application table of applyModel, reading from matchModels.
 */
public class UpdateEngine {
  private sparqlParse parser;
  private Connection conn;
  private String[] matchModels;
  private String applyModel;  // Target model
  private String appTabName;
  private SQLGenContext ctx;
  private String networkOwner;
  private String networkName;
  private boolean debug = false;
  private boolean bulkSafe = false;
  private boolean recordDeletes = false;
  private boolean inStream = true;
  private boolean truncateSafe = false;
  

  /**
   * Each dropGraph call gets the tail of a graph-id predicate: " = <id>" is one named graph, " =
   * 0" the default graph, " != 0" every named graph, and "" every graph.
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
    // A child under GraphRefAll means a single IRI was given. Without one, the name must be
    // DEFAULT, NAMED or ALL.
    if (grn.jjtGetNumChildren() > 0) {
      lgn = ((ASTTripleAtom) grn.jjtGetChild(0).jjtGetChild(0)).name;
      if (!doDelAsIns()){
        lgid = parser.URIs.get(lgn);
        if (lgid != null) {
          log("Clearing graphID=[" + lgid +"]", debug);
          // Round-tripping through Long.parseLong means only a numeric id reaches the SQL text. A
          // non-numeric lgid throws NumberFormatException instead.
          dropGraph(" = " + Long.toString(Long.parseLong(lgid)));
        }
        else {
          // Clearing a graph the parser has no id for does nothing. It is logged, not raised.
          log("Cannot clear nonexistent graph <"+lgn+">", debug);
        }
      }
      else {//delete as insert
        log("Using modify operation to allow delete as insert", debug);
        // The rewritten Modify must carry the delete clause as child 0 and the pattern as child 1,
        // with parent links set both ways, before doModify walks it.
        ASTModify mod = new ASTModify(37);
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
      // When truncation is not allowed, ALL falls back to the same row-level drop used for the
      // other options.
      if (!truncateSafe) {
        dropGraph("");
      } else {
        String trunOpDec = null;
        String trunOp = null;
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
          // Only the procedure call has bind parameters. The TRUNCATE text is complete as built
          // and must not be bound.
          if (appTabName == null){
            ocs.setString(1, applyModel);
            ocs.setString(2, networkOwner);
            ocs.setString(3, networkName);
          }
          ocs.execute();
          // The update count is only logged for the TRUNCATE statement.
          if (appTabName != null){
            int rcnt = ocs.getUpdateCount();
            log("Number of rows affected: " + rcnt, debug);
          }
        }
        finally {
          // A failure on close is only logged, so it never hides an exception thrown by execute.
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

  private void doAdd(SimpleNode pnode)
    throws ParseException, RDFException, SQLException, 
           TypeException,FilterException {
    // Child 0 is the source graph and child 1 the destination. doMove and doCopy pass their own
    // nodes here and rely on the same order.
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under ADD node");
    }
    // See if we can do insert based on graphID only
    if (doIdOnlyAdd()) {
      log("Match model == apply model: doing id-based insert into application table", debug);
      // The flag is true for the source and false for the destination, so the two lookups can
      // treat a graph that does not exist yet differently.
      String fm_gid = getGraphIDString((SimpleNode) pnode.jjtGetChild(0), true);
      String to_gid = getGraphIDString((SimpleNode) pnode.jjtGetChild(1), false);
      String sanity_owner = getSanitizedAppTabOwner();
      String sanity_app_tab = getSanitizedAppTabName();
      String sanity_app_tab_cno = getSanitizedAppColName();
      // Copies each source row back into the same table, keeping its c/s/p/o ids and swapping only
      // the graph id. For example, fm_gid 5 and to_gid 9 re-insert every triple of graph 5 as
      // graph 9.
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
      // The rowid subquery picks the source rows. Its graph filter uses the same column expression
      // that doDeleteData matches on.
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
      // Here the insert clause targets child 1's graph and the pattern reads child 0's graph. The
      // order is the reverse of the children.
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

  private void doMove(ASTMove pnode)
    throws ParseException, RDFException, SQLException, 
           TypeException,FilterException {
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under MOVE node");
    }
    String fm_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(0), true);
    String to_graph = getGraphIDString((SimpleNode)pnode.jjtGetChild(1), true);
    log("From graph=[" + fm_graph + "] destination graph=[" + to_graph +"]", debug);
    // MOVE onto itself within one model is a no-op. Any other case, including the same graph
    // across different models, does the full move.
    if(!fm_graph.equals(to_graph) || (matchModels.length != 1 || !applyModel.equals(matchModels[0]))) {
      // The destination is emptied before the add, so it ends up holding only the source triples.
      // The source is dropped only after the add, otherwise its rows would be gone before they are
      // copied.
      log("Dropping destination graph", debug);
      dropGraph(" = " + to_graph);
      log("Adding from graph to destination graph", debug);
      doAdd(pnode);
      // When the source lies in a different model than the target, the source is left in place.
      if (updateSameModel()) {
        log("Dropping from graph",debug);
        dropGraph(" = " + fm_graph);
      }
      else {
        log("Match model =/= apply model: do not drop source graph", debug);
      }
    }
  }

  private void doCopy(ASTCopy pnode)
        throws ParseException, RDFException,
        SQLException, TypeException,FilterException {
    if (pnode.jjtGetNumChildren() < 2) {
      throw new ParseException("Wrong number of children under COPY node");
    }
    // COPY follows MOVE's steps but never drops the source.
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
      // Autocommit is turned off and the batch is not committed here. Rows stay pending until the
      // connection is committed.
      conn.setAutoCommit(false);
      log("Dumping INSERT DATA", debug);
      StringBuffer qlogstr = new StringBuffer("");
      if(debug) {
        qlogstr.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]").append("\n=======================================================");
      }
      for (int cnum = 0; cnum < element.jjtGetNumChildren(); cnum++) {
        SimpleNode qn = (SimpleNode)element.jjtGetChild(cnum);
        ASTTriplesBlock tb = null;
        StringBuffer gv = new StringBuffer(applyModel);
        // 46: QuadsNotTriples, 47: TriplesBlock
        if (qn.id == 46) {
          ASTQuadsNotTriples qnott = (ASTQuadsNotTriples)qn;
          ASTTripleAtom ta =
            (ASTTripleAtom)qnott.jjtGetChild(0);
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
      // All triples go out as one batch. A failure partway leaves the batch unexecuted, but the
      // CLOBs are still freed in finally.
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
    // Deletes rows whose (graph id, subject id, predicate id, canonical object id) equals the
    // values resolved from the bound terms. Twelve parameters are bound per triple.
    StringBuilder delHead = new StringBuilder();
    delHead.append("DELETE FROM ").append(tbfq);
    delHead.append(" WHERE rowid IN ( select ");
    delHead.append(getSanitizedAppIdxHint()).append(" s.rowid  from ").append(tbfq);
    delHead.append(" s where (  ").append(tripleGraphToIDString("s", lcnm)).append(",  ");
    delHead.append(" s.").append(lcnm).append(".rdf_s_id, s.").append(lcnm).append(".rdf_p_id, s.");
    delHead.append(lcnm).append(".rdf_c_id)  in(");
    // NVL2 maps a null graph parameter to graph id 0, the default graph, instead of resolving it.
    delHead.append("(NVL2(?,sem_apis.res2vid(?,?, null, null),0), ");
    delHead.append("sem_apis.res2vid(?,?,null,null), sem_apis.res2vid(?,?,null,null), ");
    delHead.append("sem_apis.res2vid(?,?,?,?,?))))");
    String semDel = delHead.toString();
    if (recordDeletes){
      // Only the SQL text is recorded, capped at 4000, not the bound values.
      recordString(semDel, "DELETES_TAB",4000);
    }
    List<Clob> clobList = new ArrayList<Clob>();
    try {
      ps = conn.prepareStatement(semDel);
      conn.setAutoCommit(false);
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
          // Unlike INSERT DATA, the graph value carries no model prefix. It is the bare "<iri>".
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
  private void doDeleteWhere(ASTDeleteWhere node)
    throws ParseException, RDFException, SQLException,
    TypeException, FilterException {
    // When results go through tables instead of a stream, leftovers from earlier runs are cleared
    // before they are filled again.
    if (!inStream){
      log("Cleaning up temporary tables", debug);
      cleanupTemporaryTables(bulkSafe);
    }
    ASTConstructQuery cq = genConstructQuery((ASTQuadPattern)node.jjtGetChild(0), null, "");
    int popflags = 0;
    boolean insertOrDel = false;
    if (doDelAsIns()){
      // With delete-as-insert, both flags are set and the SQL is built for that mode. The same
      // choice picks the transient id table path below.
      popflags = popflags | 0x800 | 0x1000;
      insertOrDel = true;
    }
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
  ResultSet deleteRS = null;

}
