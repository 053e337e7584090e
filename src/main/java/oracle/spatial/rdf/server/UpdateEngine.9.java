package oracle.spatial.rdf.server;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleStatement;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSourceDescriptor;
import oracle.spatial.util.Util;
import oracle.sql.CLOB;

/**
 * UpdateEngine Class
 * ------------------
 * The UpdateEngine executes SPARQL update statements
 * using generated SQL.
 */
public class UpdateEngine {

  private Connection conn;
  private String applyModel;
  private String modelOwner;
  private String appTabName;
  private String appColName;
  private String networkOwner;
  private String networkName;

  private boolean debug = false;

  // currently optional params
  private String appIdxName = "";

  // allows us to use APPEND and PARALLEL hints for inserts
  private boolean safeForHints = false;
  private boolean append = false;
  private boolean parallel = false;
  private int dop = 0;

  // allows us to use ODS hints for select
  private boolean ods = false;
  private int ods_level = 0;

  /**
   * Inserts the template's constant values into the
   * values table and then refreshes the SQL generation context.
   */
  private void insertConstVals(Node node)
    throws SQLException, RDFException {

    log("Inserting constant values", debug);
    OracleCallableStatement ocs = null;
    Set<ASTTripleAtom> vals = extractAllConstants(node);
    Clob clb = null;
    String val_type = null;
    boolean foundInsert=false;
    List<Clob> clobs = new ArrayList<Clob>();

    try {
      ocs=(OracleCallableStatement)conn.prepareCall
        ("declare\n dummy1 number;\n dummy2 number;\n dummy3 boolean;\nbegin\n"
         + " mdsys.sdo_rdf.parse_object_node(?,?,?,?,?,?,dummy1,"
         + "dummy2,dummy3);\nend;");

      for (ASTTripleAtom tAtom : vals) {
        // Reset on every atom so a long-value code from the previous atom cannot carry over.
        val_type="";

        switch (tAtom.type) {
          case 1:
            val_type="UR";
            break;
          case 2:
          case 5:
            val_type="TL";
            break;
          case 3:
            val_type="PL";
            break;
          case 4:
            val_type="PL@";
            break;
          // Type 10 is skipped before any parameter is bound, so it never adds a batch entry.
          case 10:
            // atoms of type 10 are not inserted
            continue;
          default:
            // An unknown atom type aborts the whole call before executeBatch, so nothing from this
            // template is inserted.
            throw new RDFException("Unknown value_type found in update "
                                   +"statement");            
        }

        // An empty network owner or name is bound as SQL NULL, not as an empty string.
        ocs.setString(1,("".equals(networkOwner))?null:networkOwner);
        ocs.setString(2,("".equals(networkName))?null:networkName);
        // Values whose computed term length is at most 4000 are bound as plain strings. Longer
        // ones go through a temporary CLOB, and their type code gains an extra L (for example,
        // "PL" becomes "PLL"); a long URI becomes "UK".
        if (QueryUtils.computeConstTermLen(tAtom.name, tAtom.litLang,
                                           tAtom.litType)<=4000) {
	  ocs.setString(3, tAtom.name);
        }
        else {
          // long values are bound as a session-duration temporary CLOB
          clb=CLOB.createTemporary(conn, false, 10);
          clb.setString(1, tAtom.name);
	  ocs.setClob(3, clb);
          switch (tAtom.type) {
            case 2:
            case 5:
              val_type="TLL";
              break;
            case 3:
              val_type="PLL";
              break;
            case 4:
              val_type="PLL@";
              break;
            default:
              val_type="UK";
          }
          // Each CLOB is recorded so the finally block can hand it to cleanupClobs even when the
          // batch fails.
          clobs.add(clb);
        }
        ocs.setString(4, tAtom.litType);
        ocs.setString(5, tAtom.litLang);
        ocs.setString(6, val_type);

        // Names over 500 characters are logged as their first 20 characters followed by "...".
        if (tAtom.name.length()<=500)
          log("Inserting value=["+networkOwner+"]["+networkName+"]["
            +tAtom.name+"]["+tAtom.litType+"]["+tAtom.litLang
            +"]["+val_type+"]", debug);
        else
          log("Inserting value=["+networkOwner+"]["+networkName+"]["
            +tAtom.name.substring(0,20)+"...]["+tAtom.litType+"]["+tAtom.litLang
            +"]["+val_type+"]", debug);
        ocs.addBatch();
        foundInsert=true;
      }

      // Perform inserts
      if (foundInsert) {
        ocs.executeBatch();
        cleanupClobs(clobs);
      }

      // update SQL Gen Context
      log("Updating SQLGenContext", debug);
      // The context is refreshed even when the template held no insertable constants.
      setupSQLContext();
    }
    finally {
      try {
        if (ocs!=null)
          ocs.close();
      }
      catch (SQLException e) {
        log("Exception found closing ocs:"+e.getMessage(), debug);
      }
      cleanupClobs(clobs);
    }
  }

  /*
   * Walks the top of the AST and extracts all of the
   * template's constant values.
   */
  private Set<ASTTripleAtom> extractAllConstants(Node node) {
    log("Extracting template constants", debug);
    Set vals = new HashSet();
    Stack stack = new Stack();
    stack.push(node);

    while (!stack.isEmpty()) {
      Node curr = (Node)(stack.pop());
      log("    Current Template Node=["+curr.toString()+"]", debug);

      // The tree is walked depth-first with an explicit stack. Triple atoms and nodes 34 and 35
      // stop the descent; node 37 falls through so its children are still visited.
      switch (((SimpleNode)curr).id) {
        case 73:
          // triple atom: collect it if it is not of type 0, never descend
          ASTTripleAtom tAtom = (ASTTripleAtom)curr;
          if (tAtom.type!=0) {
            log("      Found template constant=["+tAtom.name+"]", debug);
            vals.add(tAtom);
          }
          continue;
        case 34:
        case 35:
          // these subtrees are not searched
          continue;
        case 37:
          SparqlSourceDescriptor sourceDesc = ((ASTTopLevelQueryNode)curr).getsourceDesc();
          if (sourceDesc.getWithGraph()!=null) {
             log("      Found template constant=["+sourceDesc.getWithGraph()+"]", debug);
             // Graph URIs from the source descriptor are wrapped as new type-1 atoms, so they are
             // inserted as "UR" values.
             vals.add(uriToTripleAtom(sourceDesc.getWithGraph()));
          }
          for (String source : sourceDesc.getDefaultGraphs()) {
             log("      Found template constant=["+source+"]", debug);
             vals.add(uriToTripleAtom(source));
          }
          for (String source : sourceDesc.getNamedGraphs()) {
             log("      Found template constant=["+source+"]", debug);
             vals.add(uriToTripleAtom(source));
          }
      } // switch

      for (int i=0;i<curr.jjtGetNumChildren();i++)
        stack.push(curr.jjtGetChild(i));
    }
    return vals;
  }

  private ASTTripleAtom uriToTripleAtom(String uri) {
     ASTTripleAtom tripleAtom= new ASTTripleAtom(73);
     tripleAtom.type=1;
     tripleAtom.name=uri;
     return tripleAtom;
  }

  /**
   * Checks to see if the SQLException thrown is due
   * to missing tables (ORA-00942).
   */
  private boolean isMissingTabsException(SQLException se) {
    if (se.getErrorCode()==942)
      return true;
    // A match on either the vendor code or the message text counts as a missing table.
    if (se.getMessage().contains("ORA-00942"))
      return true;
    return false;
  }

  /**
   * Checks for any Unicode or special characters
   * that must be escaped before we can store them.
   * We return the index of the illegal character 
   * if one is found, or -1 if none are found.
   */
  private int hasIllegalChar(String data) {
    int i, length;
    if (data!=null) { 
      length = data.length();
      for (i=0;i<length;i++) {
        // Any code point above 127 counts. A null string yields -1.
        if (data.codePointAt(i)>127)
          return i;
      }
    }
    return -1;
  }

  /**
   * Throws an RDFException if the data contains an
   * unescaped Unicode or special character.
   */
  private void checkForUnescapedChars(String data) throws RDFException {
    log("Checking for unescaped Unicode or special characters", debug);
    int idx = hasIllegalChar(data);
    if (idx>-1)
      throw new RDFException("Unescaped special character or Unicode character: "
                             +data.charAt(idx));
  }

  /**
   * Builds the bind variable log message.
   */
  private String buildBindVarLog(String[] bindVars) {
    // The first value shares the "Bind Vals=" line; later values go on new lines indented to align
    // under it.
    StringBuffer sb=new StringBuffer("\n");
    sb.append("Bind Vals="); 
    for (int i=0;i<bindVars.length;i++) {
      if (i>0)
        sb.append("\n          ");
      sb.append("[").append(bindVars[i]).append("]");
    }
    return sb.toString();
  } 

  /*
   * Returns any hints for SELECTs if they exist.
   */
  private String getSQLSelectHint() {
    String out="";
    if(parallel||ods) {
      out+=" /*+";
      if (parallel)  {
        out+=" PARALLEL";
        if (dop>0)
          out+="("+Integer.toString(dop)+")";
      }
      if (ods_level>0)
        out+=" DYNAMIC_SAMPLING("+Integer.toString(ods_level)+")";
      out+=" */ ";
    }
    return out;
  }

  /*
   * Returns any hints for INSERTs if they exist.
   */
  private String getSQLInsertHint() {
    String out="";
    if ( safeForHints && (append||parallel) ) {
      out+=" /*+";
      if (append)
        out+=" APPEND";
      if (parallel) {
        out+=" PARALLEL";
        if (dop>0)
          out+="("+Integer.toString(dop)+")";
      }
      out+=" */ ";
    }
    return out;
  }

  /*
   * Used to sanitize the model-table column name.
   */
  private String getSanitizedAppColName() throws SQLException {
    // When no application table is set, the column is always TRIPLE, whatever appColName holds.
    String colName=(appTabName==null)?"TRIPLE":appColName;
    return Util.enquoteNameSQLName(conn, colName, false);
  }

  /*
   * Used to sanitize the model owner. 
   */
  private String getSanitizedModelOwner() throws SQLException {
    return Util.enquoteNameSQLName(conn, modelOwner, false);
  } 

  /*
   * Used to sanitize the table owner. 
   */
  private String getSanitizedAppTabOwner() throws SQLException {
    // Without an application table, the network owner owns the default table.
    String owner=(appTabName==null)?networkOwner:modelOwner;
    return Util.enquoteNameSQLName(conn, owner, false);
  }

  /*
   * Used to sanitize the non-owner portion of the table name. 
   */
  private String getSanitizedAppTabName() throws SQLException {
    String tabName;
    // Default table name: network "NET" and model "M1" give "NET#RDFT_M1" before enquoting.
    if (appTabName==null)
      tabName=networkName+"#RDFT_"+applyModel;
    else
      tabName=appTabName;
    return getSanitizedTabName(tabName);
  }

  /*
   * Used to sanitize a table name. 
   */
  private String getSanitizedTabName(String tabName) throws SQLException {
    return Util.enquoteNameSQLName(conn, tabName, false);
  }

  /*
   * Returns any index hint if it exists and has been sanitized.
   */ 
  private String getSanitizedAppIdxHint() throws SQLException {
    String out="";
    // appIdxName defaults to "", which yields no hint. The alias s must match the table alias used
    // in the generated SQL.
    if (appIdxName.length()>0) {
      String idx=Util.enquoteNameSQLName(conn, appIdxName, false);
      out=" /*+ INDEX(s "+idx+") */ ";
    }
    return out;
  }

  /*
   * Returns a properly escaped and enquoted String literal.
   */
  private String getSanitizedLiteral(String val) throws SQLException {
    Statement s=conn.createStatement();
    // enquoteLiteral wraps the value in single quotes and doubles embedded quotes, so O'Neil
    // becomes 'O''Neil'.
    String out=((OracleStatement)s).enquoteLiteral(val);
    s.close();
    return out;
  }

  /**
   * Holds graph and model ids for a request. dump prints an empty section for any array that is
   * null.
   */
  private static class GraphsInfo {
    public long dgids[] = null;
    public long ngids[] = null;
    public String dmodels[] = null;
    public long[] dmids = null;
    public int flag = 0;

    public String dump() {
        StringBuffer sb = new StringBuffer("");
        sb.append("Default GIDs: ");
        if (dgids!=null) dumpArray(dgids, sb);
        sb.append("\n");
        sb.append("Named GIDs: ");
        if (ngids!=null) dumpArray(ngids, sb);
        sb.append("\n");
        sb.append("Default Models: ");
        if (dmodels!=null) dumpArray(dmodels, sb);
        sb.append("\n");
        sb.append("Default Model IDs: ");
        if (dmids!=null) dumpArray(dmids, sb);
        sb.append("\n");
        sb.append("flag: ["+flag+"]");
        return sb.toString();
    }
  }




}
