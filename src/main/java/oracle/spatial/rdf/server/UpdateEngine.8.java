package oracle.spatial.rdf.server;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertClause;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTQuadsNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Applies SPARQL UPDATE data to an application table and builds placeholder ?S ?P ?O templates for
 * INSERT and DELETE clauses.
 */
public class UpdateEngine
{
  // -------------------
  // General variables
  // -------------------

  // Connection for database access.
  private Connection conn;

  // Model the updates are applied to.
  private String applyModel; 

  // Types of the sub elements of a triple pattern.
  private static final int[] SUBJ_TYPES_ARRAY = { 1, 10 };
  private static final int[] PRED_TYPES_ARRAY = { 1 };
  /**
   * Used with canBe=false in checkQuadElement, so these are the types an object is not allowed to
   * have.
   */
  private static final int[] OBJ_TYPES_ARRAY = { 0, 7, 8, 9 };

  // Flags used for debugging.
  private boolean debug = false; // Enables/disables some printing.
  private boolean dumpTempTabs = false;
  // Enables CLOB values for long literals.
  private boolean clobSupport = false;

  // Result set with the quads to insert.
  ResultSet insertRS = null;

  // Owner and name of the semantic network.
  private String networkOwner;
  private String networkName;

  // Flag passed to sdo_rdf_triple_s for every inserted triple.
  private int nonautoFlag = 0;

  // DB batch size limit
  private int batchSize = 500;

  // -------------------------
  // INSERT Execution Method
  // -------------------------

  // Insert the quads of insertRS into the application table in batches.
  private void performInsertFromRS()
                  throws SQLException {

       log("Inserting into application table", debug);
       
       final String fullyQualifiedTab = 
              getSanitizedAppTabOwner() + "." 
              + getSanitizedAppTabName();
       final String fullyQualifiedCol = 
              getSanitizedAppColName();

       final String insSQL = "INSERT INTO "  +
                              fullyQualifiedTab +
                              "(" + fullyQualifiedCol + ") " +
                              "VALUES(sdo_rdf_triple_s(?,?,?,?,?,?,?))";

       PreparedStatement st = null;
       List<Clob> tempClobs = null;
       if (clobSupport) {
         tempClobs  = new ArrayList<Clob>();
       }

       try {
         // 1. Create the PreparedStatement.
         st = conn.prepareStatement(insSQL);
         // This method never commits. Batched rows stay pending until the caller commits or rolls
         // back.
         conn.setAutoCommit(false);
         int rowsCnt   = 0;

         // 2. Extract the data from the result set.
         // Each result is a quad with the associated data.
         StringBuffer b = new StringBuffer("");
         if (dumpTempTabs) {
                log("Dumping INSERT Result Set", debug);
                b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
                 .append("\n=======================================================");
              }
         while (insertRS.next()) {
           // A null graph column puts the quad into the model itself. Otherwise the graph is
           // appended after a colon, so model M and graph <g> give "M:<g>".
           if (insertRS.getString(1)==null) {
					   st.setString(1, applyModel);
				   }
		       else
			     st.setString(1, applyModel+":"+insertRS.getString(1));
           st.setInt(2, nonautoFlag);
           st.setString(3, insertRS.getString(2)); // Subject
           st.setString(4, insertRS.getString(3)); // Predicate

           // With CLOB support, a non-null column 5 holds the long object text and takes
           // precedence over column 4. The temporary CLOB is kept in tempClobs so it can be freed
           // later.
           if (clobSupport && insertRS.getString(5)!=null) {
               final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
               lobObj.setString(1,insertRS.getString(5));
               st.setClob(5, lobObj);
               // record the clob into the temporary clobs to be used later
               tempClobs.add(lobObj);
           } else {
           st.setString(5, insertRS.getString(4)); // Object
           }

           // An empty owner or network name is bound as SQL NULL rather than as an empty string.
           st.setString(6, "".equals(networkOwner) ? null : networkOwner);
           st.setString(7, "".equals(networkName)  ? null : networkName);

           st.addBatch(); // Add to the current batch.
           rowsCnt++;
           // Rows in the current batch may point at temporary CLOBs, so the CLOBs are freed only
           // after executeBatch has sent them. With 1234 rows the batches hold 500, 500 and then
           // 234 rows, the last sent after the loop.
           if (rowsCnt == batchSize) {
             st.executeBatch(); // Execute the batch.
             rowsCnt=0; // Reset back to zero.

             // Free the associated Clobs
             cleanupClobs(tempClobs);
           }
           if (dumpTempTabs) {
             b.append("\n[").append(insertRS.getString(1)).append(",")
                            .append(insertRS.getString(2)).append(",")
                            .append(insertRS.getString(3)).append(",");
             if (clobSupport && insertRS.getString(5)!=null) {
               b.append(insertRS.getString(5).substring(0,20)).append("...]");
             } else {
               b.append(insertRS.getString(4)).append("]");
             }
           }
         } // while (quads of the result set)

         // Dump result set
         if (dumpTempTabs) {
				   b.append("\n=======================================================");
           log(b.toString(), debug);
         }

         // Submit the remaining batch.
         if (rowsCnt>0) st.executeBatch();
       }
       finally {
         try {
           if (st != null) st.close();
         }
         catch (SQLException e) {
           log("Exception found closing prepared statement:" + e.getMessage(),
           debug);
         }
         // Free the associated Clobs
         cleanupClobs(tempClobs);
       } // try (INSERT preparation)
  }

  // -----------------------------
  // Fast Load Dump Methods
  // -----------------------------
  private void dumpQuadTable(String quadTab, StringBuffer b) throws SQLException {
        // Retrieve
     Statement st = null;
     ResultSet rs = null;
     try { 
          st = conn.createStatement();
          String fullyQualifiedTab = getSanitizedTabName(quadTab);
          b.append(" Table [" +quadTab+"]:");
          
          StringBuffer qStr = new StringBuffer();
          qStr.append("select RDF$STC_GRAPH, RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ ");
          if (clobSupport) {
              // Only the first 20 characters of a CLOB object are selected, and rows without a
              // CLOB show an empty value. The fifth column exists only with CLOB support.
              qStr.append(",NVL2(RDF$STC_CLOB,substr(RDF$STC_CLOB,1,20),'')");
          }
          qStr.append("from ").append(fullyQualifiedTab);
          rs = st.executeQuery(qStr.toString());
          
          // The header and column count must follow the select list built above.
          if (!clobSupport) {
            b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ]")
             .append("\n=======================================================");

            while (rs.next()) {
              b.append("\n[")
               .append(rs.getString(1)+", ")
               .append(rs.getString(2)+", ")
               .append(rs.getString(3)+", ")
               .append(rs.getString(4)+"]");
            } // while (triples table)
                b.append("\n=======================================================");
          } else {
            b.append("\n[RDF$STC_GRAPH, RDF$STC_SUC, RDF$STC_PRED, RDF$STC_OBJ, substr(RDF$STC_CLOB,1,20)]")
             .append("\n==================================================================================");

            while (rs.next()) {
              b.append("\n[")
               .append(rs.getString(1)+", ")
               .append(rs.getString(2)+", ")
               .append(rs.getString(3)+", ")
               .append(rs.getString(4)+", ")
               .append(rs.getString(5)+"]");
            } // while (triples table)
            b.append("\n==================================================================================");
          }
      }
      finally {
        try {
          if (rs != null) rs.close();
        }
        catch (SQLException e) {
          log("Exception found closing RS:" + e.getMessage(), debug);
        }
        try {
          if (st != null) st.close();
        }
        catch (SQLException e) {
          log("Exception found closing statement:" + e.getMessage(), debug);
        }
      }	// try (statement handle for dump output)
  }

  private void dumpIDTable(String idTab, StringBuffer b) throws SQLException {
        // Retrieve
     Statement st = null;
     ResultSet rs = null;
     try { 
          st = conn.createStatement();
          String fullyQualifiedTab = getSanitizedTabName(idTab);
          b.append(" Table [" +idTab+"]:");
          
          StringBuffer qStr = new StringBuffer();
          qStr.append("select G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID ")
          .append("from ").append(fullyQualifiedTab);
          rs = st.executeQuery(qStr.toString());
          
          b.append("\n[G_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID]")
           .append("\n=======================================================");

          // The ids are read as BigDecimal so that large numeric ids print exactly.
          while (rs.next()) {
            b.append("\n[")
             .append(rs.getBigDecimal(1)+", ")
             .append(rs.getBigDecimal(2)+", ")
             .append(rs.getBigDecimal(3)+", ")
             .append(rs.getBigDecimal(4)+"]");
          } // while (triples table)
					b.append("\n=======================================================");
      }
      finally {
        try {
          if (rs != null) rs.close();
        }
        catch (SQLException e) {
          log("Exception found closing RS:" + e.getMessage(), debug);
        }
        try {
          if (st != null) st.close();
        }
        catch (SQLException e) {
          log("Exception found closing statement:" + e.getMessage(), debug);
        }
      }	// try (statement handle for dump output)
  }


  // ----------------------------------
  // General Auxiliary Supporting Methods
  // ----------------------------------

  // Dump the quads of a triples block chain for debugging.
  private void dumpQuad(String graphName, ASTTriplesBlock quadStruct, StringBuffer b, boolean canDump) throws ParseException {
    if (canDump) {
      b.append("\n[").append(graphName).append(", ")
                            .append(((ASTTripleAtom)quadStruct.jjtGetChild(0)).printSPARQLTextForUpd()).append(", ")
                            .append(((ASTTripleAtom)quadStruct.jjtGetChild(1)).printSPARQLTextForUpd()).append(", ");
      String objVal = ((ASTTripleAtom)quadStruct.jjtGetChild(2)).printSPARQLTextForUpd();
      // Object text over 500 characters is shown as its first 20 characters plus "..." to keep the
      // dump short.
      if (objVal.length()>500) objVal = objVal.substring(0,20) + "...";
      b.append(objVal).append("]");
		  // A fourth child continues the chain of triples blocks, and every quad in it is dumped
		  // under the same graph name.
		  if (quadStruct.jjtGetNumChildren()==4) {
				  dumpQuad(graphName, (ASTTriplesBlock)quadStruct.jjtGetChild(3), b, canDump);
		  }
    }
	}

  // Extract the graph name from the first child triple atom.
  private String extractGraphName(SimpleNode optTA) {
    String result = null;
    // Returns null when the node has no children.
    if (optTA.jjtGetNumChildren() > 0) {
       result = ((ASTTripleAtom)optTA.jjtGetChild(0)).name;
    }
    return result;
  }

  // Generate a dummy INSERT or DELETE clause with an ?S ?P ?O template,
  // optionally inside the given graph.
  private SimpleNode getDummyInsOrDelClause(String graphName, boolean type, int cycleType) {
    ASTTriplesBlock tri = getDummyTriplesBlock();
    SimpleNode container = null;
    // Without a graph name the clause holds the bare triples block. With one, a QuadsNotTriples
    // node wraps the graph atom (child 0) and the block (child 1). cycleType becomes the graph
    // atom's type.
    if (graphName==null) {
    // Default graph (4th element is optional in templates)
    container = tri;
    } else {
      ASTTripleAtom gName = new ASTTripleAtom(73);
      gName.type = cycleType;
      gName.name = graphName;
      container = new ASTQuadsNotTriples(46);
      // Each jjtAddChild is paired with jjtSetParent so the tree can be walked both down and up.
      container.jjtAddChild(gName,0);
      gName.jjtSetParent(container);
      container.jjtAddChild(tri,1);
      tri.jjtSetParent(container);
    }
    ASTQuadPattern quads = new ASTQuadPattern(44);
    quads.jjtAddChild(container,0);
    container.jjtSetParent(quads);
    // type=true builds an INSERT clause and false a DELETE clause, each wrapping the same
    // QuadPattern.
    if (type) {// DO INSERT
      container = new ASTInsertClause(39);
    } else { // DO DELETE
      container = new ASTDeleteClause(38);
    }
    container.jjtAddChild(quads,0);
    quads.jjtSetParent(container);
    return container;
  }

  // Generate a dummy Group Graph Pattern with an ?S ?P ?O triple,
  // optionally inside the given graph.
  private ASTGroupGraphPattern getDummyGroupGraphPattern(String graphName, int cycleType) {
    ASTTriplesBlock tri = getDummyTriplesBlock();
    SimpleNode container = null;
    // For a named graph the shape is GroupGraphPattern > GraphPatternNotTriples >
    // GraphGraphPattern > [graph atom, GroupGraphPattern > triples block].
    if (graphName==null) {
    // Default graph (4th element is optional in templates)
    container = tri;
    } else {
      ASTGroupGraphPattern ggp = new ASTGroupGraphPattern(48);
      ggp.jjtAddChild(tri,0);
      tri.jjtSetParent(ggp);
      ASTTripleAtom gName = new ASTTripleAtom(73);
      gName.type = cycleType;
      gName.name = graphName;
      ASTGraphGraphPattern gee = new ASTGraphGraphPattern(51);
      gee.jjtAddChild(gName,0);
      gName.jjtSetParent(gee);
      gee.jjtAddChild(ggp,1);
      ggp.jjtSetParent(gee);
      container = new ASTGraphPatternNotTriples(49);
      container.jjtAddChild(gee,0);
      gee.jjtSetParent(container);
    }
    ASTGroupGraphPattern result = new ASTGroupGraphPattern(48);
    result.jjtAddChild(container,0);
    container.jjtSetParent(result);
    return result;
  }

  // Generate a dummy triples block able to be added to an insertion or deletion template.
  private ASTTriplesBlock getDummyTriplesBlock() {
    // Variables ?S ?P ?O
    ASTTripleAtom subject = new ASTTripleAtom(73);
    subject.type = 0;
    subject.name = "S";
    ASTTripleAtom predicate = new ASTTripleAtom(73);
    predicate.type = 0;
    predicate.name = "P";
    ASTTripleAtom object = new ASTTripleAtom(73);
    object.type = 0;
    object.name = "O";
    ASTTriplesBlock tri = new ASTTriplesBlock(47);
    tri.jjtAddChild(subject,0);
    subject.jjtSetParent(tri);
    tri.jjtAddChild(predicate,1);
    predicate.jjtSetParent(tri);
    tri.jjtAddChild(object,2);
    object.jjtSetParent(tri);
    return tri;
  }

  // Add a triples block, i.e. a quad, into a prepared Insert statement.
  private void addTBToInsert(PreparedStatement pstmt, ASTTriplesBlock tb, String quadName, List<Clob> toFree)
    throws ParseException, SQLException {
      pstmt.setString(1, quadName);
      pstmt.setInt(2, nonautoFlag);

      ASTTripleAtom prLev = (ASTTripleAtom)tb.jjtGetChild(0);
      checkQuadElement(prLev, 1);
      pstmt.setString(3, prLev.printSPARQLTextForUpd());

      prLev = (ASTTripleAtom)tb.jjtGetChild(1);
      checkQuadElement(prLev, 2);
      pstmt.setString(4, prLev.printSPARQLTextForUpd());

      prLev = (ASTTripleAtom)tb.jjtGetChild(2);
      checkQuadElement(prLev, 3);
      // Objects up to 4000 characters are bound as a plain string. Longer ones go into a
      // session-duration temporary CLOB, which is added to toFree for the caller to release.
      if (QueryUtils.computeConstTermLen(prLev.name, prLev.litLang, prLev.litType) <= 4000) {
      pstmt.setString(5, prLev.printSPARQLTextForUpd());
      } else {
           final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
           lobObj.setString(1,prLev.printSPARQLTextForUpd());
           pstmt.setClob(5, lobObj);
           // record the clob into the temporary clobs to be used later
           toFree.add(lobObj);
      }

      pstmt.setString(6, "".equals(networkOwner) ? null : networkOwner);
      pstmt.setString(7, "".equals(networkName)  ? null : networkName);

      pstmt.addBatch(); // Add to the current batch.

    // A fourth child is the next triples block in the chain. Each block adds one batch row, and
    // every row uses the same quadName.
    if (tb.jjtGetNumChildren()==4) {
        addTBToInsert(pstmt, (ASTTriplesBlock)tb.jjtGetChild(3), quadName, toFree);
    }

  }
  // Add a triples block, i.e. a quad, into a prepared DELETE statement.
  private void addTBToDelete(PreparedStatement pstmt, ASTTriplesBlock tb, String graphName, String operator, List<Clob> toFree)
    throws ParseException, SQLException {
      // The bind order must match the placeholders of the caller's DELETE text. The graph name and
      // operator are bound twice, and the operator again after the subject and the predicate.
      pstmt.setString(1, graphName);
      pstmt.setString(2, operator);
      pstmt.setString(3, graphName);
      pstmt.setString(4, operator);

      ASTTripleAtom prLev = (ASTTripleAtom)tb.jjtGetChild(0);
      checkQuadElement(prLev, 1);
      pstmt.setString(5, prLev.printSPARQLTextForUpd());
      pstmt.setString(6, operator);

      prLev = (ASTTripleAtom)tb.jjtGetChild(1);
      checkQuadElement(prLev, 2);
      pstmt.setString(7, prLev.printSPARQLTextForUpd());
      pstmt.setString(8, operator);

		  // Literal value can be of type String or CLOB in case we need to break the length of 4K
      prLev = (ASTTripleAtom)tb.jjtGetChild(2);
      // Exactly one of parameters 9 and 12 carries the object. A short object fills 9 and sets the
      // CLOB to null, while a long one leaves 9 as "" and puts the text in the CLOB.
      if (QueryUtils.computeConstTermLen(prLev.name, prLev.litLang, prLev.litType) <= 4000) {
        checkQuadElement(prLev, 3);
        pstmt.setString(9, prLev.printSPARQLTextForUpd());
        pstmt.setClob(12, (Clob) null);
      } else {
        pstmt.setString(9, "");
        final Clob lobObj = oracle.sql.CLOB.createTemporary(conn, false, oracle.sql.CLOB.DURATION_SESSION);
        lobObj.setString(1,prLev.printSPARQLTextForUpd());
        pstmt.setClob(12, lobObj);
        // record the clob into the temporary clobs to be used later
        toFree.add(lobObj);
      }

      // The literal datatype and language are bound only when the literal has them, and are NULL
      // otherwise.
      pstmt.setString(10, prLev.literalHasType() ? prLev.litType : null);
      pstmt.setString(11, prLev.literalHasLang() ? prLev.litLang : null);
      
      pstmt.addBatch(); // Add to the current batch.

    if (tb.jjtGetNumChildren()==4) {
        addTBToDelete(pstmt, (ASTTriplesBlock)tb.jjtGetChild(3), graphName, operator, toFree);
    }

	}

  // Test a quad triple element for compliance with the update data definition
  // and structure
  private void checkAtomType(ASTTripleAtom atom, int[] allowedTypes, boolean canBe)
                  throws ParseException {
    if (canBe) {
      boolean found = false;
      for (int i=0;i<allowedTypes.length;i++) {
        found = found || (atom.type==allowedTypes[i]);
      }
      if (!found) {
        throw new ParseException("Unexpected element in UPDATE DATA request:" +
          atom.printSPARQLTextForUpd());
      }
    } else {
      // With canBe=false the list is a deny list: any matching type is rejected. With canBe=true
      // the atom must match at least one entry.
      for (int i=0;i<allowedTypes.length;i++) {
        if (atom.type==allowedTypes[i]) {
        throw new ParseException("Unexpected element in UPDATE DATA request:" +
          atom.printSPARQLTextForUpd());
        }
      }
    }
  }

  // Test that a quad triple element is a valid one
  private void checkQuadElement(ASTTripleAtom atom, int position)
                  throws ParseException {
    // Position 1 is the subject, 2 the predicate and 3 the object. Position 0 is checked like a
    // predicate, and any other position passes without a check.
    switch (position) {
      case 0 :
        checkAtomType(atom, PRED_TYPES_ARRAY, true);
        break;
      case 1 :
        checkAtomType(atom, SUBJ_TYPES_ARRAY, true);
        break;
      case 2 :
        checkAtomType(atom, PRED_TYPES_ARRAY, true);
        break;
      case 3 :
        checkAtomType(atom, OBJ_TYPES_ARRAY, false);
        break;
      default :
    }
  }
  
  private void recordString(String mPattern, String mTableHandle, int mColLength)
    throws SQLException
    {
        String limitedP = mPattern;
        // Text longer than the column is cut to its first mColLength characters, so a 10-character
        // value with mColLength 4 keeps only 4.
        if (limitedP.length()>mColLength) {
           limitedP = limitedP.substring(0,mColLength);
        }
        final String updSQL = "INSERT INTO " +
                              getSanitizedModelOwner() + "." +
                              getSanitizedTabName(mTableHandle) + " " +
                              "VALUES(?)";
                              
        PreparedStatement st = null;
        int rowsInserted = 0;
        try { 
              log("Executing: \n" + updSQL, debug);
              st = conn.prepareStatement(updSQL);
                st.setString(1, limitedP);
        
              rowsInserted = st.executeUpdate();
              log("Number of rows affected: " + rowsInserted, debug);
          }
          finally {
            try {
              if (st != null) st.close();
            }
            catch (SQLException e) {
              log("Exception found closing statement:" + e.getMessage(), debug);
            }
          }	// try (statement handle for ...)
    }
    
  private void recordLongString(String mPattern, String mTableHandle, int mColLength)
    throws SQLException
  {
    String toAdd = "";
    String remainingS = mPattern;
    String limitedP = "";
    int curPos = 0;
    int segId = 0;
    PreparedStatement st = null;
    try {
        final String updSQL = getSanitizedModelOwner() + "." +
                              getSanitizedTabName(mTableHandle);
        // Store the string as numbered segments of at most mColLength characters
        while ((remainingS.length()-curPos)>mColLength) {
            limitedP = remainingS.substring(curPos, curPos+mColLength);
            curPos = curPos+mColLength;
            toAdd = "INSERT INTO " + 
                    updSQL + " " +
                    "VALUES(?,?)";
            log("Executing: \n" + toAdd, debug);
            st = conn.prepareStatement(toAdd);
            st.setInt(1, segId);
            st.setString(2, limitedP);
            int rowsInserted = st.executeUpdate();
            log("Number of rows affected: " + rowsInserted, debug);
            segId++;
        }
        // Add the last segment
        if (curPos<remainingS.length()) {
            limitedP = remainingS.substring(curPos);
            toAdd = "INSERT INTO " + 
                    updSQL + " " +
                    "VALUES(?,?)";
            log("Executing: \n" + toAdd, debug);
            st = conn.prepareStatement(toAdd);
            st.setInt(1, segId);
            st.setString(2, limitedP);
            int rowsInserted = st.executeUpdate();
            log("Number of rows affected: " + rowsInserted, debug);
        }
    }
    finally {
      try {
        if (st != null) st.close();
      }
      catch (SQLException e) {
        log("Exception found closing statement:" + e.getMessage(), debug);
      }
    }	// try (statement handle for ...)
  }

	// Collect the variables used in the INSERT/DELETE templates of an AST.
	private Set<String> extractTemplateVars(Node tree, boolean dataExtraction) {
		log("Extracting template variables: includeObj=[" + dataExtraction +
            "]", debug);
    Set<String> result = new HashSet<String>();
    // Perform a depth-first search of the AST.
    Stack<Node> s = new Stack<Node>();
    // Add the root node to the stack
    s.push(tree);
    while (!s.isEmpty()) {
        Node ta = (Node)s.pop();
        log("  Current Node=[" + ta.toString() + "]", debug);
        // Ids 39 and 38 are the INSERT and DELETE clause nodes, the same ids
        // getDummyInsOrDelClause creates. A template subtree is scanned only by the inner stack
        // and never pushed back onto s.
        if ((((SimpleNode)ta).id==39)||(((SimpleNode)ta).id==38)) {
          log("  Found INSERT/DELETE template", debug);
          // It's a template, scan and add the elements.
          Stack<Node> s2 = new Stack<Node>();
          s2.push(ta);
          while (!s2.isEmpty()) {
              ta = (Node)s2.pop();
              log("    Current Template Node=[" + ta.toString() + "]", debug);
              // Id 47 is a triples block and 73 a triple atom. Type 0 is the atom type the dummy
              // ?S ?P ?O variables use.
              if (((SimpleNode)ta).id == 47) {
                for (int i = 0; i < 3; i++) { // S/P/O
                  if (((SimpleNode)ta.jjtGetChild(i)).id == 73) {
                      ASTTripleAtom triAtom = (ASTTripleAtom)ta.jjtGetChild(i);
                      if (triAtom.type == 0) {
                          log("      Found triple pattern template variable=["
                              + triAtom.name + "] position=[" + i + "]", debug);
						              // Subject and predicate variables are always collected. The
						              // object variable is collected only when dataExtraction is
						              // true.
						              if ((i < 2) || (dataExtraction)) {
							                log("        Adding triple pattern template variable=[" + triAtom.name + "] position=[" + i + "]", debug);
                              result.add(triAtom.name);
                          }
                      }
                  }
                }
				        // scan the chained triples blocks
				        for (int i=3; i<ta.jjtGetNumChildren(); i++) {
					          s2.push(ta.jjtGetChild(i));
				        }
              } else
              if (((SimpleNode)ta).id == 73) {
                  ASTTripleAtom triAtom = (ASTTripleAtom)ta;
                  if (triAtom.type == 0) {
                      log("      Found graph template variable=[" + triAtom.name + "]", debug);
                      log("        Adding graph template variable=[" + triAtom.name + "]", debug);
                      result.add(triAtom.name);
                  }
              } else {
                  // search local partial tree
                  for (int i = 0; i < ta.jjtGetNumChildren(); i++) {
                      s2.push(ta.jjtGetChild(i));
                  }
              }   
          }// for s2
        } else {
          // Add the children to the stack
          for (int i=0; i<ta.jjtGetNumChildren(); i++) {
            s.push(ta.jjtGetChild(i));
          }
        }
    }
		return result;
	}

}
