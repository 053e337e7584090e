package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.util.Util;

/**
 * Common Utilities for query translation and result processing
 */
public final class QueryUtils {
  // default threshold for masking bit vector generation for
  // negation pattern processing
  protected static final int DEFAULT_MASK_THRESHOLD = 4;
  
  //hint0 is a special pattern that allows passthrough to the generated SQL
  private static final Pattern HINT0PATTERN =
    Pattern.compile("(^|\\G|\\s+)HINT0\\s*=\\s*\\{\\s*([^\\}]*)\\s*\\}" +
                    "(\\s+|$)", Pattern.CASE_INSENSITIVE);
  
  //matching pattern for valid timestamp
  private static final Pattern TIMESTAMP = 
    Pattern.compile("[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}" +
                    "(.[0-9]{0,9})?");
  
  /**
   * A rudimentary log facility writing to the standard output stream.
   * @param pstring
   */
  protected static void log(String pstring) {
    // The newline is written before the message, so the last line logged is not
    // newline-terminated.
    System.out.print("\n");
    System.out.print(pstring);
  }

  /**
   * A rudimentary log facility writing both strings to the standard
   * output stream. See above.
   * @param pstring
   * @param p1string
   */
  protected static void log(String pstring, String p1string) {
    System.out.print("\n");
    System.out.print(pstring);
    System.out.print(p1string);
  }

  /**
   * Generate a prefix string for local RDF objects of the network, prepending
   * schema as necessary.
   * @param conn connection
   * @param owner schema name of network owner
   * @param modelNet network name
   * @return
   * @throws java.sql.SQLException
   */
  protected static String getPfxForRdfObjName(Connection conn, String owner, 
                                              String modelNet)
                                              throws SQLException {
    String quotedSn = Util.enquoteNameSQLName(conn, getNetworkOwnerOrMdsys(conn, owner), 
                                        false);
    String rawPfx = getNetworkNamePfx(modelNet);
    String safePfx = "";
    
    if (rawPfx.length() > 0)
      safePfx = Util.checkSQLName(rawPfx, 26);
    
    // A null or empty network name gives just the quoted owner followed by ".".
    return quotedSn + "." + safePfx;
  }
  
  /**
   * Obtain oracle name mangled/escaped owner of the RDF 
   * network with MDSYS fallback
   * @param conn
   * @param owner
   * @return
   */
  protected static String getNetworkOwnerOrMdsys(Connection conn, 
                                                       String owner) {
    String ownr = null;
    
    if (owner == null || owner.length() == 0) {
      ownr = "MDSYS";
    } else {
      ownr = owner;
    }
    
    try {
      return Util.enquoteNameSQLName(conn, ownr, false);
    } catch (SQLException sqle) {
      // The exception is wrapped unchecked so callers need no throws clause.
      throw new RuntimeException(sqle);
    }
  }
  
  /**
   * Use network naming conventions to obtain the 
   * network prefix for the given network name
   * @param network
   * @return
   */
  protected static String getNetworkNamePfx(String network) {
    String pfx = null;
    
    if (network == null || network.length() == 0) {
      pfx = ""; 
    } else {
      // Example: "net1" gives "NET1#", and getLocalValueDollarName then gives "NET1#RDF_VALUE$".
      pfx = network.toUpperCase() + "#";
    }

    return pfx;
  }
  
  /**
   * Convenience function for obtaining the
   * name of the RDF Network VALUE$ internal table
   * @param pfx network prefix
   * @return
   */
  protected static String getLocalValueDollarName(String pfx) {
    return pfx + "RDF_VALUE$";
  }
  
  /**
   * Convenience function for obtaining the
   * name of the RDF Network NAMESPACE$ internal table
   * @param pfx network prefix
   * @return
   */  
  protected static String getLocalNamespaceDollarName(String pfx) {
    return pfx + "RDF_NAMESPACE$";
  }

  /**
   * Utility function used for extracting information from hints
   * and properties files. Looks for "(" and ")" after a supplied offset.
   * Returns the value found within.
   *
   * @param instr
   * @param startPos
   * @param narg
   * @return
   */
  protected static String extractParenValue(String instr, int startPos,
                                            String narg) {
    String val = null;
    String msg = "Error extracting value for " + narg;
    int lp = instr.indexOf("(", startPos);
    if (lp >= 0) {
      int rp = instr.indexOf(")", lp);
      // At least one character must lie between the parentheses, so "()" logs and returns null.
      // The value ends at the first ")" and is trimmed.
      if (rp > lp+1) {
        val = instr.substring(lp + 1, rp).trim();
      } else {
        log(msg);
      }
    } else {
      log(msg);
    }
    return val;
  }  
  
  /**
   * A simple function wrapper used for marking out the expressions 
   * that need to be cast to a NUMBER; wraps the expression in to_number.
   * @param expr
   * @return
   */
  protected static String wrapSQLforNumeric(String expr) {
    return "to_number(" + expr + ")";
  }
  
  /**
   * Builds a hash expression over the given expression, usable as a
   * temporary VID value. The returned value is not guaranteed to match
   * any actual VID in the network.
   * @param expr
   * @return
   */  
  protected static String buildVidHash(String expr) {
    return "round(sys_op_combined_hash(" + expr + ")/2)";
  }
  
  /**
   * build a sub-query that can return an internal CLOB column for a
   * row's record, comparing the row's VID value.
   * @param vidColName
   * @param vidPfxColName
   * @param type
   * @param longValTabName
   * @return
   */
  protected static String buildSubQForCLOB(String vidColName,
                                         String vidPfxColName,
                                         String type,
                                         String longValTabName) {
    return "(CASE WHEN " + type + " LIKE 'ORALL" + 
      "%' THEN " +
      "(SELECT /*+ INDEX(V " + "C_PK_VID" + ") */ V." +
      "LONG_VALUE" +
      " FROM " + longValTabName + " V WHERE V." + 
      "VALUE_ID" + "=" + vidPfxColName +") ELSE NULL END)";
  }  
  
  /**
   * Builds a CASE expression composing the RDF term string from the value
   * name, value type, language and literal type. chr(0) characters are
   * stripped from literal values, URIs are surrounded by <> and literals
   * by "". Optionally strips a leading '@', '+' or '-' from xsd:time values
   * and lower-cases the language tag.
   * @param sval
   * @param vtyp
   * @param lang
   * @param ltyp
   * @return
   */
  protected static String buildInLineRDFT(String sval, String vtyp,
                                        String lang, String ltyp, boolean doDopedDate,
                                        boolean loLangCase) {
    StringBuffer rv = new StringBuffer("");
    String csval = sval;
    if (doDopedDate) {
      csval = "(CASE WHEN ("+ltyp+"='"+"http://www.w3.org/2001/XMLSchema#time"+"' AND SUBSTR("+sval+",1,1) IN ('@','+','-')) THEN SUBSTR("+sval+",2) ELSE "+sval+" END)";
    }
    // Only the literal branch uses the chr(0) and xsd:time cleanup. URI and blank-node values are
    // emitted from sval as is.
    String cval = "REPLACE("+csval+",chr(0))";
    
    String cLangType=lang;

    if (loLangCase) { 
      cLangType = "LOWER("+lang+")";
    } 
    
    rv.append("CASE WHEN " + vtyp + " IS NULL\n");
    rv.append("THEN NULL\n");
    rv.append("WHEN " + vtyp + " IN " + "('UR','URI')" + "\n");
    rv.append("THEN '<' || " + sval + " || '>'\n");
    rv.append("WHEN " + vtyp + " IN " + "('BL','BLN','BN')" + "\n");
    rv.append("THEN " + sval + "\n");
    rv.append("ELSE\n");
    rv.append("'\"' || " + cval + " || '\"' || ");
    // NVL2 adds "@lang" and "^^<type>" only when those columns are non-null.
    rv.append("NVL2(" + lang + ",'@' || " + cLangType + ",'') || ");
    rv.append("NVL2(" + ltyp + ",'^^<' || " + ltyp + " || '>', '')");
    rv.append("END");
          
    return rv.toString();
  }

  /**
   * support the querying of the masked table created for multi-model queries.
   * Each column, col_name, is outer joined with the VALUE$ table to
   * obtain the corresponding value. Builds the FROM and WHERE clause
   * components for this join.
   * @param vcols
   * @param lvars
   * @param colExprs
   * @param fromRet
   * @param whereRet
   * @param colAliases
   * @param tabName
   */  
  protected static void genOuterSelectComponents(Set<String> vcols, Set<String> lvars,
                                               Map<String,List<String>> colExprs,
                                               String fromRet[],
                                               String whereRet[],
                                               Map<String,String> colAliases,
                                               String tabName) {

    String valalias = "V";
    StringBuffer from = new StringBuffer("");
    StringBuffer where = new StringBuffer("");

    int subQClRef = 0;
    for (String vname : vcols) {
      colAliases.put(vname.toUpperCase(), valalias+subQClRef);
      String vtcase = buildVTYPCaseForVar(valalias+subQClRef);

      // The list order is positional: full name, VID, prefix, suffix, type category, long value,
      // literal type, language. The other overload must keep the same eight positions.
      List<String> exprs = new ArrayList<String>(8);
      exprs.add(valalias + subQClRef + "." + "VNAME_PREFIX" +
                " || " + valalias + subQClRef + "." + "VNAME_SUFFIX");
      exprs.add(valalias + subQClRef + "." + "VALUE_ID");
      exprs.add(valalias + subQClRef + "." + "VNAME_PREFIX");
      exprs.add(valalias + subQClRef + "." + "VNAME_SUFFIX");
      exprs.add(vtcase);
      exprs.add(valalias + subQClRef + "." + "LONG_VALUE");
      exprs.add(valalias + subQClRef + "." + "LITERAL_TYPE");
      exprs.add(valalias + subQClRef + "." + "LANGUAGE_TYPE");
      
      // add to column map
      colExprs.put(vname.toUpperCase(), exprs);
      
      // append to from buffer      
      from.append(", " + tabName + " " + valalias + subQClRef);
      
      // Variables in lvars use an inner join. Others use Oracle's (+) outer join, so result rows
      // whose VID is NULL are kept.
      if (lvars.contains(vname)) {
        where.append(" AND (" + "R" + "." + vname + "$RDFVID" +
                     " = " + valalias + subQClRef + "." + "VALUE_ID" + 
                     ")");        
      } else {
        where.append(" AND (" + "R" + "." + vname + "$RDFVID" +
                     " = " + valalias + subQClRef + "." + "VALUE_ID" + 
                     "(+))");
      }
      subQClRef++;
    }
    fromRet[0] = from.toString();
    whereRet[0] = where.toString();
  }
  
  /**
   * support the querying of a masked table with internal VID replaced by
   * literal terms. When the context flag 8 is set, the column values are
   * obtained through mdsys.sdo_rdf lookup functions on the VID columns.
   * @param vcols
   * @param lvars
   * @param colExprs
   * @param fromRet
   * @param whereRet
   * @param colAliases
   * @param tabName
   * @param ctxt
   */  
  protected static void genOuterSelectComponents(Set<String> vcols, Set<String> lvars,
      Map<String,List<String>> colExprs,
      String fromRet[],
      String whereRet[],
      Map<String,String> colAliases,
      String tabName,
      SQLGenContext ctxt) {

    StringBuffer from = new StringBuffer("");
    StringBuffer where = new StringBuffer("");
    
    // Escaped because these names are embedded inside single-quoted SQL literals in the lookup
    // calls.
    String lvalTN = escapeSingleQuotes(getLocalValueDollarName(ctxt.pfxForRdfObjName));
    String ntwkPfx = escapeSingleQuotes(getNetworkNamePfx(ctxt.networkName));
    String clnqNO = escapeSingleQuotes(getNetworkOwnerOrMdsys(ctxt.conn, ctxt.networkOwner));
    
    // values are reconstituted using direct lookup functions
    if ((ctxt.contextFlags&8) > 0) {
      // Only when bit value 8 of contextFlags is set. Otherwise colExprs and vjoinVars are left
      // untouched. In every case FROM and WHERE come back empty.
      String colRT = "R"; // RESULT TABLE ALIAS
      Set<String> vjvs = new HashSet<String>();
      
      for (String vname : vcols) {
        List<String> exprs = new ArrayList<String>(8);
        String uvname = vname.toUpperCase();
    
        colAliases.put(uvname, colRT+"."+uvname);
        vjvs.add(vname);
        exprs.add("mdsys.sdo_rdf.GetPref("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"') || "+
                  "mdsys.sdo_rdf.GetSuff("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        exprs.add(colRT+"." + uvname + "$RDFVID");
        exprs.add("mdsys.sdo_rdf.GetPref("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        exprs.add("mdsys.sdo_rdf.GetSuff("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        exprs.add("mdsys.sdo_rdf.GetValTyp("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        exprs.add("TO_CLOB(NULL)");
        exprs.add("mdsys.sdo_rdf.GetLitType("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        exprs.add("mdsys.sdo_rdf.GetLangType("+colRT+"." + uvname + "$RDFVID"+
                  ",'"+ntwkPfx+"','"+clnqNO+"','"+lvalTN+"')");
        // add to column map
        colExprs.put(uvname, exprs);
      }
      ctxt.vjoinVars = vjvs;
    } 
    
    fromRet[0] = from.toString();
    whereRet[0] = where.toString();
  }
  
  /**
   * Returns a CASE clause string that will return the VTYP abbreviation
   * based on value type.
   * @param valalias
   * @return
   */  
  protected static String buildVTYPCaseForVar(String valalias) {
    return " (CASE WHEN " + valalias + "." + "VALUE_TYPE" +
    " IS NULL THEN NULL WHEN " + valalias + "." + 
    "VALUE_TYPE" + " IN ('UR','" + "URI" + 
    "') THEN '" + "URI" + "'\n " +
    "WHEN " + valalias + "." + "VALUE_TYPE" + 
    " IN ('BN', '" + "BLN" + 
    "') THEN '" + "BLN" + "'\n " +
    "ELSE '" + "LIT" + "'\n" + 
    "END) ";
  }
  
  /**
   * Return a special masked variable triple atom of type 0 whose
   * 'name' attribute is appended with a "$", since no valid term will 
   * match this. 
   * @param name
   * @return
   */  
  protected static ASTTripleAtom maskVar(String name) {
    ASTTripleAtom mask = new ASTTripleAtom(73);
    mask.type = 0;
    // Appending "$" produces a name no valid term can match, which isMasked depends on.
    mask.name = name+"$";

    return mask;
  }

  /**
   * returns true if a ASTTripleAtom is a masked variable, based on the
   * structure outlined in maskVar
   * @param in
   * @return
   */  
  protected static boolean isMasked(ASTTripleAtom in) {
    boolean rv = false;
    if (in != null) {
      // A type-0 atom with a null name throws NullPointerException here.
      if (in.type == 0 && in.name.endsWith("$")) {
        rv = true;
      }
    }
    return rv;
  }

  /**
   * Strip the mask off of a masked var to get its original name
   * @param in
   * @return
   */  
  protected static String unMaskVar(String in) {
    // Precondition: in must be a masked name. An empty string throws
    // StringIndexOutOfBoundsException.
    return in.substring(0,in.length()-1);
  }

  /**
   * Given an expression, return a string that will contain the alias
   * denotation.  In ideal cases, the alias will match against an
   * alias on the expression 'as is', so an aliasing operation 
   * (SQL "AS" keyword) need not be applied over the given expression.
   * For now, use a simple matching algorithm.
   * The SQLGenContext parameter is used for tracking whether the optimization
   * should be applied.
   * @param ctxt
   * @param expr
   * @param alias
   * @return
   */
  protected static String buildAliasExpr(SQLGenContext ctxt,
                                       String expr, String alias) {
    // AS is skipped only when expr is exactly "word.alias". Example: "R.X$RDFVID" with alias
    // "X$RDFVID" returns unchanged. The '$' is escaped because it is the end anchor in a regex.
    if (!ctxt.disableAliasOpt && expr.endsWith(alias) &&
        expr.matches("^\\w+\\." + alias.replace("$", "\\$") + "$")) {
      return expr;
    } else {
      return expr + " AS " + alias;
    }
  }
  
  /**
   * Builds a XXX(a0, a1, ..) style function call from the given list of arguments
   * which provides a list of indices that points to list containing the 
   * actual arguments in order.
   * @param funName function name
   * @param pos array of indices pointing to value list of args
   * @param argList argument list
   * @return
   */
  protected static String buildFuncCall(String funName, int[] pos, List<String> argList) {
    StringBuffer sb = new StringBuffer("");
    sb.append(funName).append("(");
    
    boolean notFirstOut = false;
    for (int i=0; i<pos.length; i++) {
      if (notFirstOut) {
        sb.append(", ");
      } 
      
      // pos selects and orders the arguments. Example: pos {2,0} over [a,b,c] gives "F(c, a)", and
      // an empty pos gives "F()".
      sb.append(argList.get(pos[i]));
      
      notFirstOut = true;
    }
    sb.append(")");
    
    return sb.toString();
  }
  
  /**
   * Returns true if any element in the parameter set is present
   * in the categorizing set
   * @param checkSet
   * @param possSubset
   * @return
   */
  protected static boolean containsAny(Set<String> checkSet, Set<String> possSubset) {
    // A null or empty checkSet gives false without reading possSubset.
    if (checkSet == null || checkSet.isEmpty()) 
      return false;
    
    for (String obj: possSubset) {
      if (checkSet.contains(obj)) 
        return true;
    }
    
    return false;
  }
  
  /**
   * Returns variables mentioned in both sets
   * @param setA
   * @param setB
   * @return
   */
  protected static Set<String> getCommonVars(Set<String> setA, Set<String> setB) {
    Set<String> rv = new HashSet<String>();
    
    for (String obj: setA) {
      if (setB.contains(obj))
        rv.add(obj);
    }
    
    return rv;
  }
  
  /**
   * Returns union of variables found
   * @param setA
   * @param setB
   * @return
   */
  protected static Set<String> getUnion(Set<String> setA, Set<String> setB) {
    Set<String> rv = new HashSet<String>();
    rv.addAll(setA);
    rv.addAll(setB);
    
    return rv;
  }
  
  /**
   * Returns distinct set of values from A that are not in B
   * @param setA
   * @param setB
   * @return
   */
  protected static Set<String> getDistinctVars(Set<String> setA, Set<String> setB) {
    Set<String> rv = new HashSet<String>();
    
    for (String obj: setA) {
      if (!setB.contains(obj)) {
        rv.add(obj);
      }
    }
    
    return rv;
  }
  
  /**
   * Prevents sneaky SQL injection via some special SQL characters/keywords
   * @param tabName table name
   * @return true if tabName is not weird
   */
  protected static boolean isSafeTabName(String tabName) {
    // no parantheses
    if (tabName.contains("(") || tabName.contains(")")) {
      return false;
    }
    
    // no semi-colons
    if (tabName.contains(";")) {
      return false;
    }
    
    // no single quotes
    if (tabName.contains("'")) {
      return false;
    }
    
    // no double quotes
    if (tabName.contains("\"")) {
      return false; 
    }
    
    if (tabName.contains(",")) {
      return false;
    }
    
    Set<String> unsafeWords = new HashSet<String>();
    unsafeWords.add("SELECT");
    unsafeWords.add("FROM");
    unsafeWords.add("WHERE");
    unsafeWords.add("UNION");
    unsafeWords.add("JOIN");
    
    // check for any unsafe words
    StringTokenizer stok = new StringTokenizer(tabName.toUpperCase());
    
    while (stok.hasMoreTokens()) {
      String token = stok.nextToken();
      
      // Keywords count only as whole whitespace-separated tokens in any case, so a name like
      // "SELECTED" is not rejected.
      if (unsafeWords.contains(token)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Returns true if the value is in the form of "yyyy/MM/dd HH:mm:ss" 
   * optionally followed by a separator and a fractional second of up
   * to nine digits
   * @param time input timestamp
   * @return
   */
  protected static boolean isSafeTimestamp(String time) {
    // matches() requires the whole string to fit. The character before the fraction is an
    // unescaped '.', so any single character is accepted there, followed by 0 to 9 digits.
    return TIMESTAMP.matcher(time).matches();
  }
  
  /**
   * gets option enclosed by [ ] delimiters following "optName=" in the
   * supplied query.  If no option, return null.
   * @param qstring
   * @param requestedOpt
   * @return
   */  
  protected static String extractBracketedOption(String qstring, String requestedOpt) {
    String oval = null;
    int lidx = qstring.indexOf(requestedOpt+"=[");
    if (lidx >= 0) {
      // Skips "opt=[". Example: "OPT=[x y]" with "OPT" gives "x y". Only the first occurrence is
      // read.
      oval = extractUntil(qstring,lidx+requestedOpt.length()+2,']');
    } 
    return oval;
  }

  /**
   * Extract an option value that ends with a space, tab, newline or the
   * end of the string. If no option, return null.
   * @param qstring
   * @param requestedOpt
   * @return
   */
  protected static String extractPlainOption(String qstring, String requestedOpt) {
    String oval = null;
    int lidx = qstring.indexOf(requestedOpt+"=");
    if (lidx >= 0) {
      int startP = (lidx+requestedOpt.length()+1);
      int ep = qstring.indexOf(" ",startP);
      int epTab = qstring.indexOf("\t",startP);
      int epNL = qstring.indexOf("\n",startP);    
      
      // The value ends at the earliest space, tab or newline. Example: "A=1\tB=2" with "A" gives
      // "1", and a trailing "A=" gives "".
      if (epTab != -1 && (ep == -1 || ep > epTab)) {
        ep = epTab;
      }
      
      if (epNL != -1 && (ep == -1 || ep > epNL)) {
        ep = epNL;
      }
      
      if (ep == -1) 
        ep = qstring.length();
      
      oval = qstring.substring(startP,ep);
    }
    return oval;
  }
  
  /**
   * Returns the characters from the given position up to (excluding)
   * the terminator or the end of the string.
   * @param qstring
   * @param position
   * @param terminator
   * @return
   */
  protected static String extractUntil(String qstring, int position, char terminator) {
    String rval = "";
    int w = position;
    // A position at or past the end gives "". The terminator is not included, and a missing
    // terminator returns the rest of the string.
    if (w <= qstring.length()) {
      char w1 = ' ';
      boolean endscan = false;
      while (!endscan && w < qstring.length()) {
        w1 = qstring.charAt(w);
        if (w1 == terminator) {
          endscan = true;
        } else {
          rval += String.valueOf(w1);
        }
        w++;
      }
    }
    return rval;
  }
  
  /**
   * Appends an expression to a list, prepending the separator unless
   * the buffer still holds only the given initial content.
   * @param inSB
   * @param expr
   * @param sepr
   * @param preD
   */  
  protected static void appendToList(StringBuffer inSB, 
                                   String expr, 
                                   String sepr,
                                   String preD) {
    // The length test is a cheap check before building the buffer's string. With preD "" no
    // separator goes before the first element.
    if (inSB.length() == preD.length() && inSB.toString().equalsIgnoreCase(preD)) {
      inSB.append(expr);
    } else {
      inSB.append(sepr + expr);
    }
  }
  
  /**
   *  Same as above, but as a string function
   * @param inSB
   * @param expr
   * @param sepr
   * @param preD
   * @return
   */  
  protected static String appendToList(String inSB, 
      String expr, 
      String sepr,
      String preD) {
    String rval = "";
    // The comparison ignores case, as the StringBuffer variant does.
    if (inSB.equalsIgnoreCase(preD)) {
      rval = inSB + expr;
    } else {
      rval = inSB + sepr + expr;
    }
    return rval;
  }

  /**
   * used in deciding whether or not a triple in a incoming BGP needs
   * to be in the select list, based on how many omitted variables exist
   * between known locations, and how many omitted variables have already
   * been omitted.  Also advances the omitted marker and the accrued count
   * as needed.
   * @param isFull
   * @param litType
   * @param forceBlnk
   * @param omited
   * @param omitedMark
   * @param accrued
   * @return
   */  
  protected static boolean selectNeeded(boolean isFull, boolean litType, boolean forceBlnk,
                                      int[] omited, int[] omitedMark, int[] accrued) {
    boolean rval = false;
    // omited holds the accrued counts at which a select is required. It is checked in order
    // through omitedMark, and the one-element arrays act as in/out counters. Example: omited
    // {0,2}, starting at mark 0 and accrued 0, three calls return true, false, true and leave mark
    // 2 and accrued 3.
    if ((omitedMark[0] < omited.length && accrued[0]==omited[omitedMark[0]]) || litType) {
      rval = true;
    }
    // The marker advances and counting happens only when forceBlnk is off or isFull is set. A
    // litType-only true never advances the marker.
    if ((!forceBlnk || isFull) && rval && omitedMark[0] < omited.length && accrued[0]==omited[omitedMark[0]]) {
      omitedMark[0]++;
    } 
    if (!forceBlnk || isFull) {
      accrued[0]++;
    }
    return rval;
  }
  
  /**
   * Builds the masked equality clause for NOT EXISTS/MINUS FILTER processing.
   * See buildExistsCond below for the form of each generated condition.
   * @param varNames array of variable names
   * @param leftBound variables whose left key needs no default value
   * @param rightBound variables whose right key needs no default value
   * @param lk array of left key expressions
   * @param rk array of right key expressions
   * @param ld array of left default values
   * @param rd array of right default values
   * @param rquery right pattern SQL query string
   * @param ralias alias of the right pattern query
   * @param cond EXISTS or NOT keyword to be applied
   * @param inSep separator placed between the chained conditions
   * @param isFullSelect indicates full select of left pattern cols
   * @param projList select list prefix of the right pattern sub-query
   * @param ctxt query generation context
   * @return query string for masked equality clause
   * @throws RDFException
   */  
  protected static String buildMaskedInListClause(String[] varNames, Set<String> leftBound, Set<String> rightBound,
      String[] lk, String[] rk,
      String[] ld, String[] rd,
      String rquery, String ralias,
      String cond, String inSep, boolean isFullSelect, 
      String projList, SQLGenContext ctxt)
      throws RDFException {
    String[] tlk = new String[varNames.length];
    String[] trk = new String[varNames.length];
    List<Integer> unBoundVarMemR = new ArrayList<Integer>();
    List<Integer> unBoundVarMemL = new ArrayList<Integer>();
    List<String> ldf = new ArrayList<String>();
    List<String> rdf = new ArrayList<String>();
    
    String allBKEL = "";
    String allBDEL = "";    
    String allBKER = "";    
    String allBDER = "";    
    
    // Keys of variables not known to be bound on a side are wrapped in NVL with that side's
    // default. The index is recorded so masking sets can be built over those positions.
    for (int k=0; k<varNames.length; k++) {
      String vname = varNames[k];
      String tterml = lk[k];
      String ttermr = rk[k];
      if (!leftBound.contains(vname)) {
        tterml = "NVL("+lk[k]+","+ld[k]+")";
        unBoundVarMemL.add(k);
        ldf.add(ld[k]);
      }
      if (!rightBound.contains(vname)) {
        ttermr = "NVL("+rk[k]+","+rd[k]+")";
        unBoundVarMemR.add(k);
        rdf.add(rd[k]);
      }
      tlk[k] = tterml;
      trk[k] = ttermr;
    }
    
    
    String[] vCoalList = new String[varNames.length];
    StringBuffer eqClSB2 = new StringBuffer("");    
    String cL = "";
    String cR = "";
    int runBoundCnt = 0;
    // An unbound side falls back first to the other side's key and then to its default, so an
    // unset variable compares equal to whatever the other side holds. A default that does not
    // start with a quote marks a numeric column, so both keys are wrapped in to_number.
    for (int i=0; i<varNames.length; i++) {
      String vname = varNames[i];
      String csl = lk[i];
      String csr = rk[i];
      if (!leftBound.contains(vname)) {
        if (!ld[i].startsWith("'")) {
          csl = "COALESCE("+wrapSQLforNumeric(lk[i])+","+wrapSQLforNumeric(rk[i])+","+ld[i]+")";
        } else {
          csl = "COALESCE("+lk[i]+","+rk[i]+","+ld[i]+")";
        }
      }
      if (!rightBound.contains(vname)) {
        if (!rd[i].startsWith("'")) {
          csr = "COALESCE("+wrapSQLforNumeric(rk[i])+","+wrapSQLforNumeric(lk[i])+","+rd[i]+")";
        } else {
          csr = "COALESCE("+rk[i]+","+lk[i]+","+rd[i]+")";
        }
        runBoundCnt++;
      }
      vCoalList[i] = csl + " = "+ csr;
    }    
    
    boolean notFirstOut = false;    
    for (int k2=0; k2<vCoalList.length; k2++) {
      if (notFirstOut) {
        eqClSB2.append(" AND\n");
      } 
      eqClSB2.append(vCoalList[k2]);
      notFirstOut = true;
    }
    
    // If every right variable may be unbound, a right row whose keys are all NULL makes each
    // COALESCE(l,r,d) = COALESCE(r,l,d) reduce to l = l or d = d, which matches every left row.
    // Requiring some right key to be non-null prevents that.
    if (!isFullSelect && runBoundCnt == varNames.length) {
      // special case with no right variable known to be bound
      String trigColSL = buildAllColCoalesce(rk,rd);
      
      if (notFirstOut) {
        eqClSB2.append(" AND\n");
      }
      
      eqClSB2.append(trigColSL + " IS NOT NULL");
    }
    String projClause = eqClSB2.toString();

    // currently, only support of 32 unbound fields ...
    if (unBoundVarMemL.size() > 32 || unBoundVarMemR.size() > 32) {
      // Each side may have at most 32 unbound variables. genMaskingSets builds 2^n - 1 sets per
      // side, so the condition count doubles with every extra variable.
      throw new RDFException("Limit of 32 potentially unbound variables exceeded in negation pattern");                        
    } else {
      String mLcolL2 = "";
      String mLcolR2 = "";
      String unTermStrL = "";
      String unTermStrR = "";
      int nvars = unBoundVarMemL.size() + unBoundVarMemR.size();
      Set<Integer> dupIntSet = Collections.emptySet();
      
      mLcolL2 = genColListForIn(tlk,dupIntSet,ld,lk,false,"1");
      if (isFullSelect) {
        mLcolR2 = genColListForIn(trk,dupIntSet,rd,rk,false,"1");
      } else {
        mLcolR2 = genColListForIn(trk,dupIntSet,rd,rk,true,"0");
      }
      
      // Java's && binds tighter than ||, so masked conditions are added when masking is forced,
      // when NOT EXISTS is disabled, or when nvars is within the threshold and masking is not
      // disabled.
      StringBuffer msqlOut = new StringBuffer("");
      
      // The first condition compares the unmasked key lists. With masking off it is the only
      // condition, and its WHERE clause is the COALESCE equality chain built above.
      msqlOut.append(buildExistsCond(mLcolL2,cond,mLcolR2,rquery,ralias,
                                    ctxt,projList,projClause,nvars));
      
      // add the masked conditions only when forced or within the threshold
      if (ctxt.forceMaskForNE || ctxt.disableNotExists ||
        nvars <= ctxt.neMaskThreshold && !ctxt.disableMaskForNE) {
        
        // gen all possible mask keys
        Iterator<Set<Integer>> maskKeyIt = null;
        
        // masks over the left unbound variables
        maskKeyIt = genMaskingSets(unBoundVarMemL).iterator();
        // One extra condition per non-empty subset of the left-unbound positions. Those positions
        // on the right side are replaced by the left default, which is also what NVL gives an
        // unbound left key, so a left row with that variable unset can match any right value
        // there. Example: 2 left and 1 right unbound variables give 3 + 1 = 4 extra conditions, 5
        // in all.
        while (maskKeyIt.hasNext()) {
          Set<Integer> maskKey = maskKeyIt.next();     
          
          unTermStrL = genColListForIn(tlk,dupIntSet,ld,lk,false,"1");
             
          if (isFullSelect) {
            unTermStrR = genColListForIn(trk,maskKey,ld,rk,false,"1");
          } else {
            unTermStrR = genColListForIn(trk,maskKey,ld,rk,true,"0");
          }

          // chain the next condition with the separator
          msqlOut.append(inSep + "\n");
          msqlOut.append(buildExistsCond(unTermStrL,cond,unTermStrR,rquery,
                                    ralias,ctxt,projList,"",nvars));
        }
        
        // masks over the right unbound variables
        maskKeyIt = genMaskingSets(unBoundVarMemR).iterator();
        // Mirror of the left loop: right-unbound positions on the left side are replaced by the
        // right defaults.
        while (maskKeyIt.hasNext()) {
          Set<Integer> maskKey = maskKeyIt.next();      
                  
          unTermStrL = genColListForIn(tlk,maskKey,rd,lk,false,"1");
             
          if (isFullSelect) {
            unTermStrR = genColListForIn(trk,dupIntSet,rd,rk,false,"1");
          } else {
            unTermStrR = genColListForIn(trk,dupIntSet,rd,rk,true,"0");
          }

          // chain the next condition with the separator
          msqlOut.append(inSep + "\n");
          msqlOut.append(buildExistsCond(unTermStrL,cond,unTermStrR,rquery,
                                            ralias,ctxt,projList,"",nvars));
        }
      }
      return msqlOut.toString();
    }
  }
  
  /**
   * Builds a single EXISTS/NOT EXISTS (or IN list) condition comparing the
   * left column list against the right pattern sub-query.
   * @param eqColListL left eq cols
   * @param cond EXISTS or NOT operator
   * @param eqColListR right eq cols
   * @param rquery right pattern query
   * @param ralias alias of the right pattern query
   * @param ctxt query context
   * @param projList select list prefix of the sub-query
   * @param projClause WHERE clause used when masking is not applied
   * @param nVarCnt number of unbound vars, if any
   * @return string clause for this masked key
   */  
  protected static String buildExistsCond(String eqColListL, String cond,
                                        String eqColListR, String rquery,
                                        String ralias, SQLGenContext ctxt,
                                        String projList, String projClause,
                                        int nVarCnt) {
    StringBuffer msqlOut = new StringBuffer("");
    // With NOT EXISTS disabled, cond is applied between the left tuple and the sub-query, as in
    // "(l1, l2) NOT IN (SELECT ...)". Otherwise cond prefixes a correlated sub-query.
    if (ctxt.disableNotExists) {
      msqlOut.append("(" + eqColListL + ")\n");
      msqlOut.append(cond + "\n");
      msqlOut.append("(SELECT " + projList + ""+ eqColListR + "\n");
      msqlOut.append("FROM (" + rquery + ") " + ralias + ")");
    } else {

      msqlOut.append("(" + cond + "\n");
      msqlOut.append("(SELECT " + projList + " " + eqColListR + "\n");
      msqlOut.append("FROM (" + rquery + ") " + ralias + "\n");
      
      // This test must stay the exact negation of the caller's masking test, given that
      // disableNotExists is false. Masked conditions pass an empty projClause and must never reach
      // this branch.
      if (!ctxt.forceMaskForNE && (nVarCnt > ctxt.neMaskThreshold || ctxt.disableMaskForNE)) {
        msqlOut.append("WHERE " + projClause + "))\n");        
      } else {
        msqlOut.append("WHERE" + " (" + eqColListL + ")" + " IN " + "((" + eqColListR + "))))\n");
      }
    }
    return msqlOut.toString();
  }  
  
  /**
   * Build part of a list suitable for use in the left side of a IN 
   * list. Optionally adds a term column derived from a COALESCE over
   * the key columns.
   * @param inIA column expressions
   * @param dupInts indices whose column is replaced by the default value
   * @param varDefs default values, also used to decide on character conversion
   * @param varCols key column expressions
   * @param genCMT true if a coalescing term column is needed
   * @param fxTfix value of the term column when all keys are NULL
   * @return
   */  
  protected static String genColListForIn(String[] inIA,
                                        Set<Integer> dupInts,
                                        String[] varDefs,
                                        String[] varCols,
                                        boolean genCMT,
                                        String fxTfix) {
    StringBuffer rColRefsSB = new StringBuffer("");
    // Positions in dupInts take the default value instead of the column. Example: inIA {a,b},
    // dupInts {1}, varDefs {'x','y'} gives "a, 'y'".
    for (int g=0; g<inIA.length; g++) {
      if (dupInts.contains(g)) {
        appendToList(rColRefsSB,varDefs[g],", ","");
      } else {
        appendToList(rColRefsSB,inIA[g],", ","");
      }
    }
    
    if (genCMT) {
      String ctfix = "";
      StringBuffer expr = new StringBuffer("");
      // Oracle's COALESCE needs at least two arguments, so a single key is used bare.
      if (inIA.length > 1) {
        expr.append("COALESCE(");
        for (int f2 =0; f2<inIA.length; f2++) {
          String lprefix = null;
          // non-quoted defaults indicate numeric columns, which are
          // converted to characters for a common COALESCE type
          if (varDefs[f2].startsWith("'")) {
            lprefix = varCols[f2];
          } else {
            lprefix = buildSafeToChar(varCols[f2]);
          }
          appendToList(expr,lprefix,",","COALESCE(");
        }
        expr.append(")");
      } else {
        expr.append(varCols[0]);
      }
        
      // Adds a term column NVL2(COALESCE(keys),1,fxTfix). With fxTfix "0" on the right and a
      // constant "1" on the left, the tuples match only right rows with at least one non-null key.
      appendToList(rColRefsSB," NVL2(" + expr.toString() + ",1,"+fxTfix+")", ", ","");
    } else if (fxTfix != null) {
      appendToList(rColRefsSB,fxTfix, ", ","");
    }
    return rColRefsSB.toString();    
  }  
  
  /**
   * Build a COALESCE over all given columns, converting non-character
   * columns to characters.
   * @param lk
   * @param ld
   * @return
   */  
  protected static String buildAllColCoalesce(String[] lk, String[] ld) {
    StringBuffer trigCol = new StringBuffer("");
    // Oracle's COALESCE needs at least two arguments, so a single column is used bare. An empty
    // array throws ArrayIndexOutOfBoundsException.
    if (lk.length > 1) {
      String lprefix = null;        
      trigCol.append("COALESCE(");
      for (int c=0; c<lk.length; c++) {
        if (!ld[c].startsWith("'")) {
          lprefix = buildSafeToChar(lk[c]);
        } else {
          lprefix = lk[c];
        }
        appendToList(trigCol,lprefix,",","COALESCE(");
      }
      trigCol.append(")");
    } else {
      trigCol.append(lk[0]);
    }
    return trigCol.toString();
  }
  
  // converts a number to characters independent of the session's
  // numeric character settings
  protected static String buildSafeToChar(String arg) {
    // 'TM9' gives the shortest text form, so 1.50 becomes "1.5". The NLS parameter fixes '.' as
    // decimal mark and ',' as group separator.
    return "TO_CHAR(" + arg + "," 
    + "'TM9'" 
    + "," + "'NLS_Numeric_Characters=''.,'''" + ")";
  }

  /**
   * Returns size usage excluding value name of a prepared strdef triple string.
   * @param vtyp
   * @param litt
   * @return
   */
  protected static int computeNonVnTermLen(String vtyp, String litt) {
    int rval = 0;
    int cofs = 0;
    int cofs2 = 0;
    
    if (vtyp != null && vtyp.length() > 0) {
      cofs = vtyp.length()+1;
    }
    
    if (litt != null && litt.length() > 0) {
      cofs2 = litt.length() + 4;
    }

    // Example: vtyp "URI" (3 + 1) and a 10-character literal type (10 + 4) give 4 + 14 + 2 = 20.
    // With both null or empty the result is 2.
    rval = cofs + cofs2 + 2;
    
    return rval;
  }
  
  /**
   * Returns size usage of a prepared strdef triple string.
   * @param acVal
   * @param vtyp
   * @param litt
   * @return
   */  
  protected static int computeConstTermLen(String acVal, String vtyp, String litt) {
    return acVal.length() + computeNonVnTermLen(vtyp,litt);
  }

  /**
   * Returns size usage of a prepared clob strdef triple string.
   * @param acClob
   * @param vtyp
   * @param lit
   * @return
   */  
  protected static String computeClobTermLen(String acClob, String vtyp, String lit) {
    // The length is computed in SQL, so NULL parts count as 0 through NVL.
    return "(NVL(DBMS_LOB.GETLENGTH(TO_CLOB("+acClob+")),0)"+
    "+NVL(LENGTH("+vtyp+")+2,0)+NVL(LENGTH("+lit+")+4,0)+2)";
  }
  
  /**
   * Makes sure constant value name length is prevented from 
   * overflow.
   * @param acVal
   * @param vtyp
   * @param litt
   * @return
   */  
  protected static String shortenConstVNforTerm(String acVal, String vtyp, String litt) {
    // Example: vtyp "URI" with no literal type leaves 4000 - 6 = 3994 characters for the value
    // name.
    int cMargin = 4000-computeNonVnTermLen(vtyp,litt);
    if (acVal.length() > cMargin) {
      return acVal.substring(0,cMargin);
    } 
    return acVal;
  }
  
  /**
   * Makes sure value name length is prevented from overflow.
   * @param apVal
   * @param vtyp
   * @param litt
   * @return
   */  
  protected static String shortenVNforTerm(String apVal, 
                                         String vtyp, String litt) {
    // A missing part becomes the SQL literal NULL, so its NVL(length(...)+n,0) term adds 0, as
    // computeNonVnTermLen does for null.
    if (vtyp == null) {
      vtyp = "NULL";
    }
    if (litt == null) {
      litt = "NULL";
    }
    return 
      "TO_CHAR(SUBSTR(" + apVal + ",1," + "(" +
      4000 + 
      "-(NVL(length(" + litt + ")+4,0)+" +
      "NVL(length(" + vtyp + ")+1,0)+2)" +
      "))" + ")";
  }  

  /**
   * Makes sure value name length is prevented from overflow.
   * @param apClob
   * @param vtyp
   * @param litt
   * @return
   */  
  protected static String shortenClobForTerm(String apClob, 
                                           String vtyp, String litt) {
    if (vtyp == null) {
      vtyp = "NULL";
    }    
    if (litt == null) {
      litt = "NULL";
    }
    // DBMS_LOB.SUBSTR takes the amount before the offset, the reverse of SUBSTR.
    return 
      "TO_CHAR(DBMS_LOB.SUBSTR(TO_CLOB(" +
      apClob + "),(" +
      4000 + 
      "-(NVL(length(" + litt + ")+4,0)+" +
      "NVL(length(" + vtyp + ")+1,0)+2)" +
      ")" + ",1" + ")" + ")";
  }  
  
  /**
   * a fast implementation for escaping single "'"s
   * 
   * @param input
   * @return
   */  
  protected static String escapeSingleQuotes(String input) {
    return input.replace("'", "''");
  }
  
  /**
   * Represents a string as a concatenation of to_clob(..) chunks of
   * the given size.
   * @param inStr
   * @param chunkSize
   * @param escape
   * @return
   */  
  public static String splitClobInChunks(String inStr, int
                                        chunkSize, boolean escape) {
    String rClobRep = "(";
    int sanity = 0;    
    int cofs = 0;
    // Splitting happens before escaping, so a quote is never separated from its doubled copy. Each
    // chunk holds chunkSize source characters. Example: 10 characters with chunk size 4 give
    // chunks of 4, 4 and 2. An empty input gives "(to_clob(''))".
    while (sanity + chunkSize < inStr.length()) {
      String chunk = inStr.substring(sanity, sanity + chunkSize);

      if (escape)
        chunk = escapeSingleQuotes(chunk);
      
      rClobRep += 
        "to_clob('" + chunk + "') ||";
      cofs = sanity + chunkSize;
      sanity = sanity + chunkSize;
    }
    String lastChunk = inStr.substring(cofs);
    if (escape)
      lastChunk = escapeSingleQuotes(lastChunk);
    rClobRep += 
    "to_clob('" + lastChunk + "')";
    rClobRep += ")";
    return rClobRep;
  }
  
  /**
   * generate all masking sets for the given set of bits
   * @param pMemberFlags
   * @return list of all non-empty subsets of the given members
   */  
  protected static List<Set<Integer>> genMaskingSets(List<Integer> pMemberFlags) 
   {
    // 2^n - 1 non-empty subsets. An empty member list gives imax 1 and an empty result.
    int imax = Double.valueOf(Math.pow(2, pMemberFlags.size())).intValue();
    List<Set<Integer>> rout = new ArrayList<Set<Integer>>(imax-1);
    // Skip 0 mask, use supplied list as is
    for (int i = 1; i < imax; i++) {
      // The mask is left-padded to pMemberFlags.size() digits, and the leftmost bit maps to the
      // first member. Example: members [3,5] give {5}, {3}, then {3,5}.
      String maskStr =
        String.format("%1$" + pMemberFlags.size() + "s", Integer.toBinaryString(i))
          .replace(' ', '0');
      char[] sml = maskStr.toCharArray();
      Set<Integer> mkey = new HashSet<Integer>();
      for (int s = 0; s < sml.length; s++) {
        if (sml[s] == '1') { 
          mkey.add(pMemberFlags.get(s));
        }
      }
      rout.add(mkey);
    }
    return rout;
  }
  
  
  /**
   * Generates SQL for a normal or decomposed CLOB substr for use with short strings
   * with overflow
   * @param varName plain var name
   * @param substExpr substitution SQL expression
   * @param typ type SQL expression
   * @param lang lang SQL expression
   * @return
   */  
  protected static String genVNameSubstr(String varName,  String substExpr, String typ, String lang) {
    // Uses the shortened CLOB text when substExpr is non-null, otherwise varName.
    return "NVL2(" + substExpr + ",to_char(" +
        shortenClobForTerm(substExpr, typ, lang) + ")," + varName + ")"; 
  }
  
  
  /**
   * Extracts contents of all HINT0={...} (case insensitive) patterns
   * in a given string, joined by spaces. The contents are passed through
   * to the generated SQL. If HINT0 is omitted, then return null
   * @return
   */
  protected static String extractHint0Contents(String qStr) {
    StringBuilder sb = new StringBuilder();
    boolean foundOnc = false;
    if (qStr == null) 
      return null;
    
    Matcher m = HINT0PATTERN.matcher(qStr);

    // The trailing (\s+|$) consumes the whitespace after a hint, so a directly following hint can
    // only match through the \G alternative.
    while (m.find()) {
      if (m.groupCount() != 3) {
        log("ERROR: HINT0 pattern needs to be fixed. Unable to search for HINT0 hints");
      } else {
        foundOnc = true;
        if (sb.length() > 0) {
          sb.append(" ");
        }

        // [^\}]* is greedy and keeps whitespace before the closing brace. "HINT0={ A(x) }" yields
        // "A(x) ".
        sb.append(m.group(2));  // lop off HINT0= and {}
      }
    }

    if (!foundOnc)
      return null;

    return sb.toString();
  }
  
  /**
   * Generates the following:
   *  TERM IN (something, something, ...)
   * an empty string is returned if the element array is null or empty.
   * @param expr
   * @param elems
   * @return
   */  
  protected static String buildInList(String expr, long[] elems) {
    String rv = "";
    if (elems != null && elems.length > 0) {
      // Elements are written as plain numbers, with a leading and trailing space around the
      // clause.
      rv = " " + expr + " IN (";
      for (int v=0; v<elems.length; v++) {
        if (v > 0) { 
          rv += ", ";
        }
        rv += elems[v];
      }
      rv += ") ";
    }
    return rv; 
  }
 
  /**
   * Replaces any Filter clause var terms that involve
   * non-bounded vars w/ null terms. 
   * @param f
   * @param unvars
   * @param lvMap
   * @throws RDFException 
   */  
  public static void processUnDefVars(Filter f, Set<String> unvars, 
      Map<String,String> lvMap) throws RDFException {
    if (f != null) {
      UnDefVarFilterOptimizer uvR = new UnDefVarFilterOptimizer(unvars,lvMap);
      
      try {
        f.applyFilterOptimizer(uvR);        
        
      } catch (FilterException fe) { 
        // Only the message of the FilterException is carried over. A null filter does nothing.
        throw new RDFException(fe.getMessage());
      }
    }    
  }  
  
  /**
   * Build UNPIVOT nested query using either the displayed value or VID 
   * representation of the current query 
   * @param vars is list of names of the terms which are unpivoted into a
   * single term column using an oracle "unpivot" SQL clause
   * @param subQ
   * @param forceVID
   * @return
   */  
  protected static String buildUnpivot(Set<String> vars, String
                                     subQ, boolean forceVID) {
    StringBuffer out = new StringBuffer("");
    
    String qterm = "$RDFTERM";
    if (forceVID) {
      qterm = "$RDFVID";
    }
    // Each variable is aliased TERM0, TERM1, ... in set iteration order. The IN list below uses
    // the same count, and INCLUDE NULLS keeps rows whose term is NULL.
    out.append("SELECT TERM" + qterm + "\nFROM (SELECT DISTINCT ");
    int sanity = 0;
    for (String v: vars) {
      if (sanity > 0) {
        out.append(", ");
      } 
      out.append(v + qterm + " AS TERM" + sanity);
      sanity++;
    }
    out.append(" FROM(" + subQ + ")" + ")");
    out.append("\nUNPIVOT INCLUDE NULLS\n");      
    out.append("((TERM" + qterm + ")\n FOR (c) IN (");
    for (int j=0; j<vars.size(); j++) {
      if (j > 0) { 
        out.append(", ");
      }
      out.append("(TERM" + j + ")");
    }
    out.append("))");
    
    return out.toString();
  }
  
  /**
   * Returns the term expression for the given tuple of expressions:
   * the precomputed term when field 7 is 28, otherwise a
   * sem_apis.compose_rdf_term call.
   * @param tupCI tuple of SQL expressions
   * @return
   */  
  protected static String buildOptTerm(String[] tupCI) {
    String cLvc = "";
    // tupCI needs at least ten entries, and entry 7 must parse as an int or NumberFormatException
    // is thrown.
    if (Integer.parseInt(tupCI[7]) == 28) {
      cLvc = tupCI[9];
    } else {
      cLvc = "sem_apis.compose_rdf_term(" + 
       tupCI[0] + "," +
       tupCI[1] + "," +
       tupCI[4] + "," +
       tupCI[5] + ")";
    }
    return cLvc;
  }
  
  /**
   * Returns the numeric value expression for the given tuple of
   * expressions: the precomputed value when field 7 is 3 or 29, otherwise
   * a sem_apis.getV$NumericVal call.
   * @param tupCI tuple of SQL expressions
   * @return
   */  
  protected static String buildOptNumber(String[] tupCI) {
    String rvl = "";
    if (Integer.parseInt(tupCI[7]) != 3 &&
        Integer.parseInt(tupCI[7]) != 29) {
      rvl = "sem_apis.getV$NumericVal("+tupCI[1]+","+
      tupCI[2]+","+
      tupCI[3]+","+
      tupCI[4]+","+
      tupCI[5]+")";
    } else {
      rvl = tupCI[9];
    }
    
    return rvl;
  }
}
