package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTFullSparqlQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.sql.ARRAY;

public class UpdateEngine {
    // Reference to the SPARQL parser
    private sparqlParse parser;
   
    // Reference to the DB connection
    private Connection conn;

    private String[] matchModels;
    private String precompIdx;
   
    // Flag set to 1 if the model is a virtual model, 0 otherwise
    private int isRdfVWModel;
      
    // Reference to the SQL generation context
    private SQLGenContext ctx;
    
    /**
     * Defaults to "" so the OPT_SAMEAS lookup in setupSQLContext works when no options were given.
     */
    private String matchOptions = "";
    private String networkOwner;
    private String networkName;
        
    private boolean debug = false;
    private boolean bulkSafe = false;
    private boolean mmSafe = false;

    // Flag controlling the validity checks in merge model mode
    private boolean disableMMValidity = false;

    // Flag controlling the validity checks in non-merge model mode
    private boolean disableTripleValidity = false;

    // Flag controlling the duplication triple check in non-merge model mode
    private boolean disableTripleDup = false;

    private boolean recordBindings = false;
    private boolean clobSupport = false;

    // Whether it is OK to commit so that the transient
    // bindings table can be read
    private boolean safeForHints = false;
    /**
     * When true, template results go to result sets instead of transient tables.
     */
    private boolean inStream = true;
    
    ResultSet insertRS = null;
    ResultSet deleteRS = null;

    private String isoLevel = null;
    
    private void doModify(ASTModify node,
                          boolean merge) throws ParseException, RDFException,
                                                SQLException, TypeException, FilterException
    {
        // Temporary tables from a prior run are cleared before new ones are populated.
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(bulkSafe);
        }
        
        // Check the number of children; the last child should be a '<group graph pattern>'
        // and the others should be either the '<insert query nodes>' or '<delete query nodes>'
        int flags = 0;
        if (merge)
            flags |= 0x200;

        // Variables used in the templates.
        Set<String> allvars = extractTemplateVars(node, true);

        int num = node.jjtGetNumChildren();
        // The last child must be the WHERE group graph pattern (id 48). Every earlier child is a
        // template.
        if (((SimpleNode)node.jjtGetChild(num-1)).id != 48) {
            throw new ParseException("Group graph pattern expected");
        }
                
        // Turn the WHERE pattern into a select query
        ASTGroupGraphPattern wnode =
                (ASTGroupGraphPattern)node.jjtGetChild(num-1);
        SparqlSourceDescriptor srcdesc = node.getsourceDesc();

        ASTSelectQuery wqry =
                whereToSelectQuery(wnode.cloneSubTree(), srcdesc);

        // isMMSafe must see the variables extracted with true. For merge models they are
        // re-extracted with false right after.
        if (checkMMSafe())
            mmSafe = isMMSafe(wqry, allvars, srcdesc);
        log("mmSafe=[" +  mmSafe + "]", debug);
        
        // For merge model strategy we need different constant mapping.
        if (doMergeModels())
            allvars = extractTemplateVars(node, false);

        // Bindings query
        String wsql =
            buildSQLfromSPARQL(
                        wqry,
                        wqry,
                        "",
                        allvars,
                        flags,
                        false,
                        merge || disableMMValidity || doDelAsIns(),
                        true);
        
        if (recordBindings)
            recordLongString(wsql,
                             "BINDINGS_TAB",
                             4000);
        
        // In stream mode the bindings SQL is embedded directly in each template query. Otherwise
        // the templates read from the transient table.
        String basesql = null;
        if (!inStream) {
            log("Creating transient bindings table", debug);
            String wtable = createTransientTable(wqry.getselDesc(), wsql);
            basesql = "select * from " + wtable;
            // Commit to be able to use the table in the future.
            if (safeForHints) {
                // This commit also makes permanent any earlier uncommitted work on the connection.
                conn.commit();
                log("Committing to be able to read from transient table", debug);
            }
        } else {
            log("Skipping bindings table creation", debug);
            basesql = wsql;
        }
        
        boolean hasDelete = false;
        boolean hasInsert = false;
        String idtabname = "";

        try {
            // Iterate over all children, excluding last one, which
            // is the <where> clause.
            for (int i = 0; i < (num-1); i++) {
                SimpleNode n = (SimpleNode)node.jjtGetChild(i);
                if (n.id != 38 && n.id != 39) {
                    // Besides DELETE and INSERT nodes only node type 40 is
                    // accepted, and it is skipped; any other type is an error.
                    if (n.id != 40)
                        throw new RDFException("Unexpected child node under ASTModify");
                    continue;
                }
                ASTConstructQuery qnode = null;
                // The DELETE template gets a clone of the WHERE pattern, while the INSERT template
                // below receives wnode itself.
                if (n.id == 38) {
                    hasDelete = true;
                    qnode =
                        genConstructQuery((ASTQuadPattern)
                                          n.jjtGetChild(0).cloneSubTree(),
                                          (ASTGroupGraphPattern)
                                          wnode.cloneSubTree(),
                                          node.getsourceDesc().getWithGraph());
                }
                if (n.id == 39) {
                    hasInsert = true;
                    qnode =
                        genConstructQuery((ASTQuadPattern)
                                          n.jjtGetChild(0).cloneSubTree(),
                                          wnode,
                                          node.getsourceDesc().getWithGraph());
                }
                              
                int dflags = 0;

                // Delete-as-insert is checked first and takes precedence over the merge-model
                // flags.
                if (doDelAsIns())
                    dflags |= 0x800 | 0x1000;
                else if (doMergeModels()) {
                    dflags |= 0x800;
                    if (!merge && !disableMMValidity)
                        dflags |= 0x400;
                    dflags |= 0x1000;
                } else {
                    // Outside merge-model mode, the 0x800 flag is dropped whenever duplicate
                    // checking is disabled or CLOB support is on.
                    if (!disableTripleDup && !clobSupport)
                        dflags |= 0x800;
                    if (!disableTripleValidity)
                        dflags |= 0x400;
                }
                
                // SQL query generation
                String sql =
                    buildSQLfromSPARQL((SimpleNode)qnode.jjtGetParent(),
                                       qnode,
                                       basesql,
                                       null,
                                       dflags,
                                       true,
                                       true,
                                       false);
                
                // Outside stream mode, idtabname is only assigned on the merge-model or
                // delete-as-insert path. Otherwise it stays "" when the DML runs.
                if (!inStream) {
                    if (doMergeModels() || doDelAsIns()) {
                        log("Creating transient insert id table", debug);
                        idtabname = createTransientIdTable();
                        populateIDTable(idtabname, sql);
                    } else {
                        log("Populating temporary INSERT/DELETE table", debug);
                        populateTable(sql, n.id, n.id == 39);
                    }
                } else {
                    log("Populating result set", debug);
                    populateResultSet(sql, n.id, n.id == 39);
                }
            }

            // Perform the DML only after all DELETE/INSERT templates
            // have been processed.
            if (!inStream) {
                // Deletes always run before inserts, and both run only after every template was
                // materialized. A triple both deleted and inserted therefore ends up present.
                if (hasDelete)
                    performDelete(idtabname);
                if (hasInsert)
                    performInsert(idtabname);
            } else {
                if (hasDelete) {
                    performDeleteFromRS();
                }
                if (hasInsert) {
                    performInsertFromRS();
                }
            }
        } finally {
            // Close the result sets
            try {
                // Close failures are only logged, so they never replace an exception thrown from
                // the try block.
                if (deleteRS != null)
                    deleteRS.close();
            } catch (SQLException sqle) {
                log("Exception found closing delete RS:" + sqle.getMessage(), debug);
            }
            try {
                if (insertRS != null)
                    insertRS.close();
            } catch (SQLException sqle) {
                log("Exception found closing insert RS:" + sqle.getMessage(), debug);
            }
        }
    }

    private OracleBfile getBfile(String dirname,
                                 String fname) throws SQLException {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try {
            log("Getting BFILE: dirName=[" + dirname + "] file=[" + fname + "]", debug);
            String sql = "select bfilename(?, ?) from sys.dual";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, dirname);
            pstmt.setString(2, fname);
            log("Executing sql=[" + sql + "] with values=[" + dirname +
                "][" + fname + "]", debug);
            rs = pstmt.executeQuery();
            rs.next();
            log("Reading BFILE from result", debug);
            OracleBfile bf = (OracleBfile)((OracleResultSet)rs).getBFILE(1);
            rs.close();
            pstmt.close();
            return bf;
        } catch (SQLException sqle) {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
            throw sqle;
        }
    }
    
    private void setTransction() throws SQLException, RDFException {
        log("Setting Transaction", debug);
        String isolationLevel = "";
        // isoLevel must be "READ COMMITTED" or "SERIALIZABLE". Any other value raises
        // RDFException.
        if (isoLevel.equals("READ COMMITTED"))
            isolationLevel = "READ COMMITTED";
        else if (isoLevel.equals("SERIALIZABLE"))
            isolationLevel = "SERIALIZABLE";
        else
            throw new RDFException("Unrecognized isolation level: " +
                                    isoLevel);
        // Only one of the two fixed literals, never isoLevel itself, is concatenated into the SQL
        // text.
        String tsql = "SET TRANSACTION ISOLATION LEVEL " + isolationLevel;

        Statement stmt = null;
        try {
            // Setting the isolation level has to be the first statement
            // of a transaction, so commit first.
            conn.commit();
            
            log("Executing: \n" + tsql, debug);
            stmt = conn.createStatement();
            int ret = stmt.executeUpdate(tsql);
            log("Number of rows affected: " + ret, debug);
        } finally {
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing statement:" + sqle.getMessage(), debug);
            }
        }
    }
        
    private boolean isMMSafe(Node wqry,
                             Set<String> allvars,
                             SparqlSourceDescriptor srcQuery) throws ParseException, RDFException,
                                                            FilterException, SQLException,
                                                            TypeException {
        log("Checking isMMSafe", debug);
        Set<String> varNames = Collections.emptySet();
        Set<String> nullables = Collections.emptySet();
        
        Set<String> lexVars = SPARQLEngine.buildSPARQLTree(wqry,
                                                           ctx,
                                                           null,
                                                           varNames,
                                                           nullables,
                                                           null).getAllLexVars();
        
        if (debug) {
            StringBuffer buffer = new StringBuffer("");
            dumpCollection(allvars, buffer);
            log("  neededVars=" + buffer.toString(), debug);
            buffer.delete(0, buffer.length());
            dumpCollection(lexVars, buffer);
            log("  lexVars=" + buffer.toString(), debug);
        }
       
        // True only when no template variable is among the lexical variables of the WHERE pattern.
        // An empty allvars always yields true.
        if (!QueryUtils.containsAny(allvars, lexVars))
            return true;
        else
            return false;       
    }
    
    private static ASTSelectQuery whereToSelectQuery(Node n, SparqlSourceDescriptor srcdesc) throws ParseException {
        // Wrap the wgp into a select query
        List<String> emptyList = Collections.emptyList();
        List<Node> ggpList = new ArrayList<Node>();
        ggpList.add(n);
        
        ASTSelectQuery selNode = OptimizerUtils.genSelectQuery(ggpList,emptyList, false, null);
        selNode.getselDesc().setIsTopSelect(true);
        // srcdesc is changed in place, so the WITH default graph also stays on the caller's
        // descriptor.
        if (srcdesc != null) {
            // Use the WITH graph as default graph when no default graph is given
            if (srcdesc.getDefaultGraphs().size() == 0 && srcdesc.getWithGraph() != null) {
                // Default graphs are kept in angle brackets, and noPlSqlProcessGraphs strips the
                // first and last character again.
                srcdesc.addDefaultGraph("<" + srcdesc.getWithGraph() + ">");
                srcdesc.setDefaultFromWith(true);
            }
            selNode.setsourceDesc(srcdesc);
        }

        return selNode;
    }

    private static ASTConstructQuery genConstructQuery(SimpleNode qpat,
                                                       ASTGroupGraphPattern child,
                                                       String withGraph) {
        ASTConstructQuery qnode = new ASTConstructQuery(10);
        SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();

        ASTTripleAtom sub = new ASTTripleAtom(73);
        sub.type = 0;
        sub.name= "SUBJ";
        ASTTripleAtom pred = new ASTTripleAtom(73);
        pred.type = 0;
        pred.name= "PRED";
        ASTTripleAtom obj = new ASTTripleAtom(73);
        obj.type = 0;
        obj.name= "OBJ";
        ASTTripleAtom gr = new ASTTripleAtom(73);
        gr.type = 0;
        gr.name= "GRAPH";
        // The four selections fix the output column order as SUBJ, PRED, OBJ, GRAPH.
        selDesc.addSelection(sub, null);
        selDesc.addSelection(pred, null);
        selDesc.addSelection(obj, null);
        selDesc.addSelection(gr, null);
        
        selDesc.setIsTopSelect(true);
        qnode.setselDesc(selDesc);

        if (child != null) {
            // Template children are moved, not copied, and qpat and child are reparented into the
            // new tree, so callers pass clones where the original must stay intact.
            ASTConstructTemplate qtemp = new ASTConstructTemplate(59);
            for (int i = 0; i < qpat.jjtGetNumChildren(); i++) {
                SimpleNode c = (SimpleNode)qpat.jjtGetChild(i);
                // With a WITH graph, each child of type 47 is wrapped in a quads block naming that
                // graph as a URI. It keeps index i, so template order is unchanged.
                if (withGraph != null && c.id == 47) {
                    // New block for graph
                    ASTQuadsNotTriples qt = new ASTQuadsNotTriples(46);
                    // URI for graph
                    ASTTripleAtom graphName = new ASTTripleAtom(73);
                    graphName.type = 1;
                    graphName.name = withGraph;
                    graphName.jjtSetParent(qt);
                    qt.jjtAddChild(graphName, 0);
                    qt.jjtAddChild(c, 1);
                    c.jjtSetParent(qt);
                                     
                    qtemp.jjtAddChild(qt, i);
                    qt.jjtSetParent(qtemp);
                } else {
                    qtemp.jjtAddChild(c, i);
                    c.jjtSetParent(qtemp);
                }
            }
            qnode.jjtAddChild(qtemp, 0);
            qtemp.jjtSetParent(qnode);

            qnode.jjtAddChild(child, 1);
            child.jjtSetParent(qnode);
        } else {
            for (int i = 0; i < qpat.jjtGetNumChildren(); i++) {
                SimpleNode c = (SimpleNode)qpat.jjtGetChild(i);
                qnode.jjtAddChild(c, i);
                c.jjtSetParent(qnode);
            }
        }
        // The wrapping root gives qnode a parent; doModify passes qnode.jjtGetParent() to
        // buildSQLfromSPARQL.
        ASTFullSparqlQuery fm = new ASTFullSparqlQuery(5);
        fm.jjtAddChild(qnode, 0);
        qnode.jjtSetParent(fm);
        
        return qnode;
    }
    
    private GraphsInfo processGraphs(String withGraph,
                                     String[] defGraphs,
                                     String[] namedGraphs) throws SQLException, RDFException {
        log("Processing graphs", debug);
        OracleCallableStatement cstmt = null;
        try {
            cstmt = (OracleCallableStatement)conn.prepareCall("begin " +
                              " mdsys.sdo_rdf" +
                              ".processGraphs(?,?,?,?,?,?,?,?,?,?); end;");

            ARRAY defs = new ARRAY(SQLEntryPoints.rdfgDesc, conn, defGraphs);
            ARRAY named = new ARRAY(SQLEntryPoints.rdfgDesc, conn, namedGraphs);

            // Default flag
            int flag = 0;
            // Return the array of graph ids, array of model strings and a list a long values
            String nw = "".equals(networkOwner) ? null : networkOwner;
            String nn = "".equals(networkName) ? null : networkName;
            // An empty network owner or name is passed as SQL NULL.
            cstmt.setString(1, nw);
            cstmt.setString(2, nn);
            cstmt.setArray(3, defs);
            cstmt.setArray(4, named);
            cstmt.setString(5, withGraph);
            cstmt.registerOutParameter(6, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            cstmt.registerOutParameter(7, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            cstmt.registerOutParameter(8, oracle.jdbc.OracleTypes.ARRAY, "MDSYS.RDF_MODELS");
            cstmt.registerOutParameter(9, oracle.jdbc.OracleTypes.ARRAY, "SYS.ODCINUMBERLIST");
            // Parameter 10 is both input and output: the flag goes in and the procedure's flag
            // comes back.
            cstmt.setInt(10, flag);
            cstmt.registerOutParameter(10, Types.INTEGER);

            cstmt.execute();

            GraphsInfo winfo = new GraphsInfo();
            // The out arrays hold default graph ids, named graph ids, model names and model ids,
            // in parameters 6 to 9.
            winfo.dgids = SQLEntryPoints.getlongArray(cstmt.getARRAY(6));
            winfo.ngids = SQLEntryPoints.getlongArray(cstmt.getARRAY(7));
            winfo.dmodels = SQLEntryPoints.getStringArray(cstmt.getARRAY(8));
            winfo.dmids = SQLEntryPoints.getlongArray(cstmt.getARRAY(9));
            winfo.flag = cstmt.getInt(10);

            cstmt.close();
            
            log(winfo.dump(), debug);
           
            return winfo;
            
        } finally {
            try {
                if (cstmt != null) cstmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing ocs:" + sqle.getMessage(), debug);
            }
        }
    }

    // Resolves the graph ids in Java instead of calling the
    // processGraphs PL/SQL procedure
    private GraphsInfo noPlSqlProcessGraphs(String[] defGraphs,
                                            String[] namedGraphs) {
        log("Using noPlSqlProcessGraphs", debug);
     
        GraphsInfo winfo = null;
        URIset set = new URIset();

        // Default graph entries are expected to carry surrounding angle brackets, and named graph
        // entries none. A default entry shorter than 2 characters throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < defGraphs.length; i++)
            set.put(defGraphs[i].substring(1, defGraphs[i].length()-1));
        for (int i = 0; i < namedGraphs.length; i++)
            set.put(namedGraphs[i]);
       
        try {
            set.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));    
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        
        long[] dgids = new long[defGraphs.length];
        // An unresolved graph maps to id 0, and ids keep the order of the input arrays.
        for (int i = 0; i < defGraphs.length; i++) {
            String s = set.get(defGraphs[i].substring(1, defGraphs[i].length()-1));
            if (s != null)
                dgids[i] = Long.parseLong(s);
            else
                dgids[i] = 0;
        }
        long[] ngids = new long[namedGraphs.length];
        for (int i = 0; i < namedGraphs.length; i++) {
            String s = set.get(namedGraphs[i]);
            if (s != null)
                ngids[i] = Long.parseLong(s);
            else
                ngids[i] = 0;
        }
                 
        winfo = new GraphsInfo();
        winfo.dgids = dgids;
        winfo.ngids = ngids;
        // This path never returns models or model ids, and always returns flag 0.
        winfo.dmodels = new String[0];
        winfo.dmids = new long[0];
        winfo.flag = 0;
        log(winfo.dump(), debug);

        return winfo;
    }
    
    private int[] fillPList(SparqlSelectDescriptor desc,
                            boolean s,
                            boolean o,
                            boolean g,
                            Collection<String> includeVars)  {
        log("Building PID list", debug);
        if (debug && includeVars != null) {
            StringBuffer buffer = new StringBuffer("");
            dumpArray(includeVars.toArray(new String[0]), buffer);
            log("includeVars=" + buffer.toString(), debug);
        }

        int num = 8;
        if (s) num = 9;
        if (o) num = 10;
        // Each select variable owns a block of num positions: 8 by default, 9 with s, and 10 with
        // o, which overrides s. The array holds every block plus one trailing entry. For example,
        // 3 variables with o set give 10*3+1 = 31 slots.
        int pids[] = new int[num * desc.getSelectList().size() + 1];
        List<String> vars = desc.getSelectList();
        
        int ind = 0;
        int totaled = 0;
        for (String var:vars) {
            boolean include = true;
            if (includeVars != null) {
                if (!includeVars.contains(var))
                    include = false;
            }
            log("  var=[" + var + "] include=[" + include + "]", debug);
            if (include) {
                if ((doMergeModels() || doDelAsIns()) && g) {
                    // In merge-model or delete-as-insert mode with g set, a variable contributes
                    // only the second position of its block. For example, variables at index 0 and
                    // 1 with num=8 give 1 and 9.
                    pids[totaled] = ind*num+1;
                    totaled++;
                } else
                    for(int i = 0; i < num; i++) {
                        // Otherwise a variable contributes its whole block. For example, index 1
                        // with num=8 gives 8..15.
                        pids[totaled] = (ind*num)+i;
                        totaled++;
                    }
            }
            // ind advances for excluded variables too, so later blocks keep their offset from the
            // full select list.
            ind++;
        }
        // The trailing entry is the start of the block after the last variable. For 2 variables
        // with num=8 it is 16, so both full blocks give 0..15 and then 16, and the g case gives 1,
        // 9, 16.
        pids[totaled] = (ind*num);
        totaled++;
        // The result is trimmed to the entries actually filled, since excluded variables leave the
        // tail unused.
        int[] retPids = new int[totaled];
        for (int i = 0; i < totaled; i++)
            retPids[i] = pids[i];
        StringBuffer buffer = new StringBuffer("");
        dumpArray(retPids, buffer);
        log("PIDs: " + buffer.toString(), debug);
       
       return retPids;
    }

    private String getTransientTableName() throws SQLException {
        OracleCallableStatement cstmt = null;
        try {
            // The name is 'RDF$UPD', the session user id mod 65535 in hex left-padded with '0' to
            // 4 characters, '$', and an 18-character zero-padded hex hash of a fresh GUID. For
            // example, user id 100 gives RDF$UPD0064$ followed by 18 hex digits, 30 characters in
            // total.
            cstmt = (OracleCallableStatement)conn.prepareCall(
                        "begin " +
                        " select 'RDF$UPD' || " +
                        "lpad(to_char(mod(sys_context('USERENV','SESSION_USERID'),65535" +
                        "),'FMXXXX'),4,0) || '$' || " +
                        "lpad(to_char(mod(sys_op_combined_hash(sys_guid()),18446744073709551615),'FMXXXXXXXXXXXXXXXX'),18,'0')" +                   
                        "  into ?" +
                        "  from dual; end;");
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.execute();
            String name = getSanitizedTabName(cstmt.getString(1));
            log("Generated transient table name: [" + name + "]", debug);
            return name;
        } finally {
            try {
                 if (cstmt != null) cstmt.close();
            } catch (SQLException sqle) {
                log("Exception found closing ocs:" + sqle.getMessage(), debug);
            }
        }
    }
    
    private void setupSQLContext() throws SQLException {

        ctx = new SQLGenContext();
        ctx.conn = conn;
        ctx.srcTabName = "BASIC_TRIPLES";
        ctx.networkOwner = this.networkOwner;
        ctx.networkName = this.networkName;
        ctx.pfxForRdfObjName = QueryUtils.getPfxForRdfObjName(conn, networkOwner, networkName);
       
        // Preprocess the lexical representations for the constants in bgps
        // and prefetch the IDs.
        parser.URIs.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));
        
        // If OPT_SAMEAS flag is set map the non-canonical values to canonical
        // before running the real query.
        if (matchOptions.indexOf("OPT_SAMEAS=T") != -1) {
            // Canonical mapping runs after resolve, since it works on the IDs resolve fetched.
            parser.URIs.updateToCanonicalIDs(conn, precompIdx, ctx.pfxForRdfObjName);
        }
        
        ctx.URImap = parser.URIs;
        parser.literals.resolve(conn, QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName));
        ctx.litMap = parser.literals;
        ctx.varMap = parser.variables;
       
        ctx.models = matchModels;
        // Only the value 1 marks a virtual model; any other value counts as false.
        if (isRdfVWModel == 1)
            ctx.isRdfVWModel = true;
        else
            ctx.isRdfVWModel = false;
         
        ctx.queryOptions = matchOptions;
      
        // Set the baseURI in the context
        if (parser.baseURISet == true) {
            ctx.baseURI = parser.baseURI.getBaseURI();
            // When the parser has no base URI, baseURI and baseURIset are left unchanged.
            ctx.baseURIset = 1;
        }
    }

}
