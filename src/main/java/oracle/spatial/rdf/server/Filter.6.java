package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.ASTAggregate;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.Node;
import oracle.spatial.rdf.server.parser.SimpleNode;

public class Filter implements Cloneable {
  // Root of the SPARQL FILTER expression tree.
  private SimpleNode filterRoot;
  // Context of the current SQL generation.
  private SQLGenContext ctx;

  private Set<String> groupByVars;

  private String buildInLineStrExpr(ASTTripleAtom node, String tabName, Map<String, String> varAliasTab)
      throws RDFException {
    String[] cols; //have place for eight columns for inlining

    cols = new String[8];
    popVDollarColArray(node, tabName, varAliasTab, false, cols);
    StringBuilder _c = new StringBuilder("NVL2(");
    _c.append(cols[1]).append(",");
    _c.append("(CASE WHEN(").append(cols[4])
      .append(" = '").append("http://www.w3.org/2001/XMLSchema#time").append("'");
    _c.append(" AND ");
    _c.append("SUBSTR(").append(cols[0]).append(",1,1) IN ('@','+','-'))");
    _c.append(" THEN SUBSTR(NVL(").append(cols[0]).append(",chr(0)),2) ");
    _c.append(" ELSE NVL(").append(cols[0]).append(",chr(0)) END)");
    _c.append(",NULL)");
    return _c.toString();     
  }


  private String buildInLineTermExpr(SimpleNode node, String tabName, Map<String, String> varAliasTab)
          throws RDFException {
    String[] valueId = new String[1];
    String[] vNamePrefix$ = new String[1];
    String[] vNameSuffix$ = new String[1];
    String[] literalType$ = new String[1];
    String[] languageType$ = new String[1];
    String[] long$$Value = new String[1];   

    decomposeRDFTerm(node, tabName, varAliasTab, valueId, vNamePrefix$, vNameSuffix$, literalType$, languageType$,
            long$$Value);
    return ( GenerateQuery.buildInLineRDFT(vNamePrefix$[0] + " || " + vNameSuffix$[0], valueId[0], languageType$[0],
            literalType$[0]) );
  }
  
  private String getSQLforAggregateFunct(ASTAggregate aNode, String[] columns, 
                                        Map<String, String> varAliasTab,
                                        Map<String,String> varTypeTab, 
                                        boolean selectClause, 
                                        Map<String,FilterFuncHandler> handlers) 
                                            throws RDFException {
    String funcCallNonTerm = "";
    int retType = 0;
    
    SimpleNode node = null;
    String value = "";
    String funcName = "";
    
    String aName = aNode.name;
   
    if ( aNode.distinct != "" ) { // distinct specified 
      boolean distinct = true;
      funcCallNonTerm += " DISTINCT ";
    }
    
    if (aNode.jjtGetNumChildren() >0 ) {
      node = (SimpleNode)aNode.jjtGetChild(0);
      retType = Filter.getNodeRetType((SimpleNode)aNode.jjtGetChild(0), varTypeTab, ctx);
    }

    // determine if special cases apply which facilitate inline aggregates
    int isSpecialCase = Filter.isAggregateSpecialCase(aNode,varTypeTab,ctx);
    
    if (aName.equals("COUNT")) {
      value = aNode.modifier;
      if ( !value.equals("*") ) {
        switch (retType) { 
        case 4 :
          if (isNonLex(node)) { 
            // count the value ids directly
            value = getVIDExpr(((ASTTripleAtom)node).name, columns[0], varAliasTab);
            break;                 
          }              
          
        default:
          // count the composed RDF terms
          String cRdfTermFuncNonTerm
          = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          value = cRdfTermFuncNonTerm;
          break;
        }
      }
      funcCallNonTerm = "COUNT(" + funcCallNonTerm + value + ")";
    }
    else if (aName.equals("SUM")) {
      value = buildVDollarFuncCall("sem_apis.getV$NumericVal",node,columns[0], varTypeTab);
      funcCallNonTerm = "SUM(" + funcCallNonTerm + value + ")";
    }
    else if (aName.equals("AVG")) {
      value = buildVDollarFuncCall("sem_apis.getV$NumericVal",node,columns[0], varTypeTab);
      funcCallNonTerm = "AVG(" + funcCallNonTerm + value + ")";
    }     
    else if(aName.equals("GROUP_CONCAT")) {
      String delim =  quoteLiteralContent(aNode.modifier);
      String sql;
      if(!ctx.clobAggSupport) {
        if(ctx.inlineAggregates && isSpecialCase == 1) {
          funcCallNonTerm = "SUBSTRB((LISTAGG(" + columns[0] + ",'"+delim+"') " +
                                "WITHIN GROUP (ORDER BY 'a')),"+
                                "1,"+3500+")";
        } else {      
          funcName = "SEM_APIS_GROUP_CONCAT_VC";
          if(retType == 28)
            value=columns[0]; // for plain literals, no need to call compose_rdf_term
          else {           
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          }
          String dStr = "lpad("+GenerateQuery.buildSafeToChar("lengthb('"+delim+"')")+",4,'0') || '" + delim+"' ";
          sql = dStr + " || " + value;
          funcCallNonTerm = funcName + "(" + funcCallNonTerm + " " + sql + ")";
        }
      } else {
        funcName = "SEM_APIS_GROUP_CONCAT";
        value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,columns[0], varTypeTab);
        sql = value.substring(0,value.length()-1);
        sql += ",'"+delim+"')";
        funcCallNonTerm = funcName + "(" + funcCallNonTerm + " " + sql + ")";
      }      
    }
    else if(aName.equals("SAMPLE")) {
      if(!ctx.clobAggSupport) {       
        funcName = "MAX";
        if(!ctx.inlineAggregates) 
          funcName = "SEM_APIS_SAMPLE_VC";
        if(retType == 28)
          value = columns[0]; // for plain literals, no need to call compose_rdf_term
        else {
          // build the term in-line instead of calling compose_rdf_term
          if(ctx.inlineSample) {
            value = buildInLineTermExpr(node, columns[0], varTypeTab);
          } else {
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,
                                         columns[0], varTypeTab);
          }
        }
        funcCallNonTerm = funcName + "(" + value + ")";
      } else {
        funcName = "SEM_APIS_SAMPLE";
        if(retType == 27) {
          value = columns[0]; // for plain literals, no need to build a term
        }
        else {
          value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,
                                       columns[0], varTypeTab);
        }
        funcCallNonTerm = funcName + "(" + value + ")";
      }    
    }
    else if (aName.equals("MIN")|| 
             aName.equals("MAX")) {
      if(!ctx.clobAggSupport){
        if(ctx.inlineAggregates && (isSpecialCase == 2 || isSpecialCase == 3 || isSpecialCase == 4)) {
          String inLineFuncName = "MIN";
          if(aName.equals("MAX")) inLineFuncName = "MAX";
          funcCallNonTerm = inLineFuncName + "(" + funcCallNonTerm + columns[0] + ")";
        } else {
          funcName = "SEM_APIS_MIN_VC";
          if(aName.equals("MAX")) funcName = "SEM_APIS_MAX_VC";
          if(retType == 28)
            value=columns[0]; // for plain literals, no need to call compose_rdf_term
          else {
            value = buildVDollarFuncCall("sem_apis.compose_rdf_term",node,columns[0], varTypeTab);
          }
          funcCallNonTerm = 
            funcName + "(" + funcCallNonTerm + value + ")";
        }
      } else {
        funcName = "SEM_APIS_MIN";   
        if(aName.equals("MAX")) {
          funcName = "SEM_APIS_MAX";
        }
        if(retType == 27)
          value=columns[0]; // for plain literals, no need to build a term
        else {
          value = buildVDollarFuncCall("MDSYS.SDO_RDF_TERM",node,
                                       columns[0], 
                                       varTypeTab);
        }
        funcCallNonTerm = funcName + "(" + funcCallNonTerm + value + ")";
      }      
    }    
    return funcCallNonTerm;
  }
  
  public String getSQLForHavingCond(Map<String, String> varExpMap,
                                    Map<String, String> varAliasTab,
                                    Map<String, String> varTypeTab, 
                                    Map<String,FilterFuncHandler> handlers,
                                    Set<String> groupByVars) throws RDFException {
    String gbyClauseNonTerm = "";
    this.groupByVars = new HashSet<String>(groupByVars);
    gbyClauseNonTerm = filterToSQL(filterRoot, varExpMap, varAliasTab, varTypeTab, handlers);    
    return gbyClauseNonTerm;    
  }
  
  private String getVIDExpr(String varName, String tabName, Map<String, String> varAliasTab) {
    String vidDollarNonTerm = null;    
    if(!isSubQAlias(tabName)) {
      // prefer the column mapped to the variable, else use the table's VALUE_ID
      if(varAliasTab!=null)
        vidDollarNonTerm = varAliasTab.get(varName.toUpperCase());
      if(vidDollarNonTerm==null)
        vidDollarNonTerm = tabName+"."+"VALUE_ID";
    } else {
      vidDollarNonTerm = tabName+"$RDFVID";
    }
    return wrapVColForAgg(varName,vidDollarNonTerm,true,false);
  }
  
  private String getTermForVar(String varName, String tabName) {
    String exprNonTerm = "";
    int [] cols = AbstractSPARQLTreeNode.RDFT_VC_COLS;
    List<String> terms = new ArrayList<String>(8);
    String colName = "";
    
    if(!isSubQAlias(tabName)) {
      if(ctx.usingTopDownTrans) {
        colName = new StringBuilder(tabName).append('.').append("VALUE_NAME").toString();
      } else {
        colName = GenerateQuery.genVNameSubstr(new StringBuilder(tabName).append('.').append("VALUE_NAME").toString(),
                                               new StringBuilder(tabName).append('.').append("LONG_VALUE").toString());
      }
      terms.add(wrapVColForAgg(varName,colName,false,false));// vname$
      terms.add(wrapVColForAgg(varName,new StringBuilder(tabName).append('.').append("VALUE_ID").toString(),true,false));
      colName = new StringBuilder(tabName).append('.').append("VNAME_PREFIX").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // vname$prefix
      colName = new StringBuilder(tabName).append('.').append("VNAME_SUFFIX").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // vname$suffix
      colName = new StringBuilder(tabName).append('.').append("VALUE_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // value_type
      colName = new StringBuilder(tabName).append('.').append("LONG_VALUE").toString();
      terms.add(wrapVColForAgg(varName,colName,false, true));      
      colName = new StringBuilder(tabName).append('.').append("LITERAL_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // literal_type
      colName = new StringBuilder(tabName).append('.').append("LANGUAGE_TYPE").toString();
      terms.add(wrapVColForAgg(varName,colName,false,false)); // language_type
    } else {
      String name=tabName;
      if(ctx.usingTopDownTrans) {                
        name = tabName;
      } else {
        name=GenerateQuery.genVNameSubstr(tabName,tabName+"$RDFCLOB");
      }
      terms.add(wrapVColForAgg(varName,name,false,false));// vname$
      terms.add(wrapVColForAgg(varName,tabName+"$RDFVID",true,false)); // value_id
      terms.add(wrapVColForAgg(varName,tabName+"$_PREFIX",false,false)); // vname$prefix
      terms.add(wrapVColForAgg(varName,tabName+"$_SUFFIX",false,false)); // vname$suffix
      terms.add(wrapVColForAgg(varName,tabName+"$RDFVTYP",false,false)); // value_type
      terms.add(wrapVColForAgg(varName,tabName+"$RDFCLOB",false,true)); // long_value
      terms.add(wrapVColForAgg(varName,tabName+"$RDFLTYP",false,false)); // literal_type
      terms.add(wrapVColForAgg(varName,tabName+"$RDFLANG",false,false)); // language_type
    }
    exprNonTerm = GenerateQuery.buildFuncCall("SEM_APIS.COMPOSE_RDF_TERM",cols,terms);
    return exprNonTerm; 
  }
  
  private String getVtypeExpr(String varName, String tabName) {
    String vTypeNonTerm = null;
    if(!isSubQAlias(tabName)) {
      vTypeNonTerm = tabName+'.'+"VALUE_TYPE";
    } else {
      vTypeNonTerm = tabName+"$RDFVTYP";
    }
    vTypeNonTerm = wrapVColForAgg(varName,vTypeNonTerm,false,false);
    return vTypeNonTerm;
  }
  
  private String getBoundColumnExpr(ASTTripleAtom vNode,
                                    String tabName, 
                                    Map<String, String> varAliasTab) {
    String access = "";
    // use the value type column where possible, otherwise the VALUE_ID
    if(((ctx.filterFlags&4) > 0) && (!ctx.usingTopDownTrans)
        || !isNonLex(vNode)) {
      access = getVtypeExpr(vNode.name,tabName);
    } else {       
      access = getVIDExpr(vNode.name, tabName, varAliasTab);
    }
    return access;
  }
  
  public String getEBVSQL(SimpleNode node, String sql, 
                          Map<String, String> varAliasTabMap) 
                          throws RDFException {
    String ebvnonTerm = "";
    int t = getNodeRetType(node, varAliasTabMap, ctx);
    switch(t) {
    case 1:
    case 13:
      ebvnonTerm = "(" + normalizeBoolean(sql) + " = " + 
                   "'\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>'" + ")";
      break;
    case 2:
      ebvnonTerm = sql;
      break;
    case 3:
      ebvnonTerm ="((" + sql + ") != 0)";
      break; 
    case 4:
    case 27:  
    case 28:
      ebvnonTerm ="(" + buildVDollarFuncCall("sem_apis.getV$EBVVal",node,sql,varAliasTabMap) + " = 1)";
      break;   
    case 8: 
    case 11:  
    case 20:
      String $vcVal = wrapSQLforVCHARcomp(sql);
      ebvnonTerm = "(" + $vcVal + " != chr(0))";
      break;   
    case 12:
      ebvnonTerm ="(" + sql + " != 0)";
      break;
    case 21:
    case 23: 
      String $clVal = wrapSQLforCLOBcomp(sql);
      ebvnonTerm = "(" + $clVal + " != chr(0))";
      break;
    case 25: 
      $clVal = wrapSQLforGEOMtoVC(sql);
      ebvnonTerm = "(" + $clVal + " != chr(0))";
      break; 
    default: // other types have no effective boolean value
      ebvnonTerm = "(null=null)";   
      break;           
    }     
    return ebvnonTerm;
  }
  
  public String getRegexFlag(String flag) {
    String toReturn = "'";
    char[] fs = flag.toCharArray(); // We assume flag contains data
    for (int i=0; i<fs.length; i++) {
      if (fs[i] == 's')
        toReturn +="n";
      else if (fs[i] == 'm')
        toReturn +="m";
      else if (fs[i] == 'i')
        toReturn +="i";
      else if (fs[i] == 'x')
        toReturn +="x";
    }
    toReturn +="'";
    return toReturn;
  }
  
  public String removeEscapeChars(String str) {
    return str.replace("\\\\", "\\");
  }

  private static String quoteLiteralContent(String str) {
    return (str == null) ? null : str.replace("'", "''");
  }
  
  /**
   * Checks if a node has an ancestor group whose first child is the
   * unary negation operator "!".
   * @param aNode the node to be checked.
   * @return true if such a negated ancestor exists, false otherwise.
   */
  public boolean hasNegationParent(Node aNode) {
    boolean found = false;    
    
    Node parent = aNode.jjtGetParent();
    while (parent != null && !found) {
      if (((SimpleNode)parent).id == 79) {
        Node child = parent.jjtGetChild(0);
        if (((SimpleNode)child).id == 80) {
          String cText = ((ASTUnaryOperator)child).name;
          if (cText.equals("!"))
            found = true;
        }
      }
      parent = parent.jjtGetParent();
    }
    
    return found;
  }
  
  public boolean allowsIdxBasedComp(SimpleNode node, Map<String,
                                    String> varAliasTabMap) 
                                      throws RDFException {
    boolean allow = false;
    
    // not allowed under negation
    if (hasNegationParent(node))
      return false;
    
    int t = getNodeRetType(node, varAliasTabMap, ctx);
    switch(t) {
    case 1:
    case 3: 
    case 8:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 26:
      allow = true;
      break;
    default:
      break;
    }
    
    return allow;
  }
  
  public String buildFuncCompStr(SimpleNode lExp, String lSql, String cOp, 
                                 SimpleNode rExp, String rSql, 
                                 Map<String,String> varAliasTabMap) throws RDFException {
    String $FuncNonTerm = "";
    StringBuilder sb = new StringBuilder();
    // obtain left operand arguments
    String[] lValueID$ = new String[1];
    String[] lLitType$ = new String[1];
    String[] lLngType$ = new String[1];
    String[] lPrefix$ = new String[1];
    String[] lSuffix$ = new String[1];
    decomposeRDFTerm(lExp, lSql, varAliasTabMap, lValueID$, 
                     lPrefix$, lSuffix$, lLitType$, lLngType$);
    // obtain right operand arguments
    String[] rValueID$ = new String[1];
    String[] rLitType$ = new String[1];
    String[] rLngType$ = new String[1];
    String[] rPrefix$ = new String[1];
    String[] rSuffix$ = new String[1];
    decomposeRDFTerm(rExp, rSql, varAliasTabMap, rValueID$, 
                     rPrefix$, rSuffix$, rLitType$, rLngType$);
    if(cOp.equals("=") || cOp.equals("!=")) {
      sb.append("(").append("sem_apis.rdfTermEqual").append("(")
        .append(lValueID$[0]).append(", ").append(lPrefix$[0]).append(", ").append(lSuffix$[0]).append(", ")
        .append(lLitType$[0]).append(", ").append(lLngType$[0]).append(", ")
        .append(rValueID$[0]).append(", ").append(rPrefix$[0]).append(", ").append(rSuffix$[0]).append(", ")  
        .append(rLitType$[0]).append(", ").append(rLngType$[0]).append(") ")
        .append(cOp).append(" ").append("1").append(")");
    } else {
      sb.append("(").append("sem_apis.rdfTermComp").append("(")
        .append(lValueID$[0]).append(", ").append(lPrefix$[0]).append(", ").append(lSuffix$[0]).append(", ")
        .append(lLitType$[0]).append(", ").append(lLngType$[0]).append(", ")
        .append(rValueID$[0]).append(", ").append(rPrefix$[0]).append(", ").append(rSuffix$[0]).append(", ")
        .append(rLitType$[0]).append(", ").append(rLngType$[0]).append(") ")
        .append(cOp)     
        .append(" ").append("0").append(")");
    } 
    $FuncNonTerm = sb.toString(); 
    return $FuncNonTerm;
  }
  
  public String stripEnclosingChars(String sql) {
    String strippedSql = "";                
    // String MANIPULATION:
    // strip the beginning and ending quotes to process pure lexical value
    strippedSql = "substr(" + sql + ", 2, (length(" + sql + ") - 2))"; 
    return strippedSql;
  }
  
  /* takes in a sql boolean condition and returns a CASE expression
   * yielding the matching xsd:boolean literal
   */
  public String wrapSQLforBoolean(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" '\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>'");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" '\"false\"^^<http://www.w3.org/2001/XMLSchema#boolean>'");     
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanPL(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'\"'").append(" || ").append("'true'").append(" || ").append("'\"'")
      .append(" ");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" ").append("'\"'").append(" || ").append("'false'").append(" || ").append("'\"'")
      .append(" ");
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanNoQuotes(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'true'").append(" ");
    sb.append(" when NOT (").append(sql).append(") then ");
    sb.append(" ").append("'false'").append(" ");
    sb.append(" else NULL end)");
    return sb.toString();
  }
  
  public String wrapSQLforBooleanNoNullNoQuotes(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("(case ");
    sb.append(" when (").append(sql).append(") then ");
    sb.append(" ").append("'true'").append(" ");
    sb.append(" else 'false' end)");
    return sb.toString();
  }
  
  public String wrapSQLforNumeric(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("to_number(").append(sql).append(")");
    return sb.toString();
  }
  
  public String wrapSQLforTimestamp(String lexValue, boolean tz,
                                    boolean panicMode, boolean timeOnly, String fmt) {
    StringBuilder sb = new StringBuilder();                                      
    // strip the beginning and ending quotes to process pure lexical value
    lexValue = lexValue.substring(1, lexValue.length() - 1);
    // promote an xsd:time value to an xsd:dateTime on a fixed date
    if (timeOnly) {
       if (lexValue.startsWith("T") == false)
        lexValue = "T" + lexValue;
      lexValue = "2009-06-26" + lexValue;
    }
    if (panicMode) {
      lexValue += "Z"; 
    }
    // TIMESTAMP
    if (tz) { // YES TIME ZONE
      sb.append("to_timestamp_" + "tz(" + "'" + 
                lexValue + "'"  + ", " + "'" + fmt + "')");
    }
    else {    // NO TIME ZONE
      sb.append("to_timestamp(" + "'" + 
                lexValue + "'"  + ", " + "'" + fmt + "')");
    }
    return sb.toString();
  }
  
  public String wrapSQLforLit(String valueSQL, String type, String lang, 
                               boolean nullable) {
    StringBuilder sb = new StringBuilder();
    sb.append("'").append('\"').append("'");
    sb.append(" || ").append(valueSQL).append(" || ").append("'").append('\"');
    if(type != null)
      sb.append("^^<" + type + ">");
    if(lang != null)
      sb.append("@" + lang);      
    String sql = sb.toString() + "'";
    
    if(nullable) // do only when term is nullable
      sql = "NVL2("+valueSQL+", "+sql+", NULL)";
    
    return sql;
  }
  
  public String wrapSQLforVCHARcomp(String sql) {
    return sql;
  }
  
  public String wrapNumericforVCHARcomp(String sql) {
    StringBuilder sb = new StringBuilder("");
    sb.append(GenerateQuery.buildSafeToChar(sql));
    return sb.toString();
  }
  
  public String wrapDateTimeforVCHARcomp(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("trim(to_char(").append(sql).append(",'")
      .append("SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM").append("'))");
    return sb.toString();
  }
  
  public String wrapSQLforURI(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("'<' || ").append(sql).append(" || '>'"); 
    return ("NVL2("+sql+", " + sb.toString() + ", NULL)");
  }
  
  public String wrapSQLforCLOBcomp(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("DBMS_LOB.SUBSTR(").append(sql).append(", ")
      .append(3500);
    sb.append(", ").append("1").append(")");
    return sb.toString();
  }
  
  public String wrapSQLforGEOMtoCLOB(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append("NVL2(").append(sql).append(", ");
    sb.append("'<' || '").append("http://xmlns.oracle.com/rdf/geo/srid/").append(ctx.srid).append("' || '> ' || ");
    sb.append("SDO_UTIL.TO_WKTGEOMETRY(").append(sql).append("), ").append("NULL)");
    return sb.toString();
  }
  
  public String wrapSQLforGEOMtoVC(String sql) {
    StringBuilder sb = new StringBuilder();
    sb.append(wrapSQLforCLOBcomp(wrapSQLforGEOMtoCLOB(sql)));
    return sb.toString();
  }
  
  public String getLangSQL(SimpleNode node, String sql,
                           int child, Map<String, String> varAliasTabMap) throws RDFException {
    String langnonTerm = "";    
    int t = getNodeRetType((SimpleNode)node.jjtGetChild(child),varAliasTabMap, ctx);
    switch(t) {
    case 2: 
      langnonTerm = "NVL(" + "(case when ((" + sql + 
            ") OR (NOT (" + sql + 
            "))) then chr(0) " + "else NULL end)" + ", " + "NULL" + ")";
      break;
    case 4:
    case 27:
    case 28: 
      langnonTerm = buildVDollarFuncCall("sem_apis.getV$LangVal",
                                         (SimpleNode)node.jjtGetChild(child), sql, varAliasTabMap);   
      break;
    case 9:
      ASTTripleAtom vNode = (ASTTripleAtom)((SimpleNode)node.jjtGetChild(child));
      langnonTerm = "'" + vNode.litLang + "'";  
      break;
    case 10:
    case 11: 
    case 12: 
    case 13:
    case 14: 
    case 15:  
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 22:
    case 24:
      langnonTerm = "chr(0)";   
      break;
    default:
      langnonTerm = "NVL2 (" + sql + 
        ", chr(0), NULL)";   
      break;           
    }	  
    return langnonTerm;
  }
  
  public String getSameTermVal(SimpleNode node, String sql, 
                               Map<String, String> varAliasTabMap) throws RDFException {
    return buildVDollarFuncCall("sem_apis.compose_rdf_term", node, sql, varAliasTabMap, true);
  } 
}
