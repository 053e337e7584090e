package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * The class supports the collection of ordering variables and directions (ascending/descending)
 * for each of the ordering variable. The actual behaviour during generation of SQL for ORDER BY 
 * expressions is controlled by the SQL context information available in SQLGenContext.
 */
public class OrderCond {
   
  // Custom function that provides ordering for Values, based on the Value family.
  public static final String ORDER_FAM_FUNC = "sem_apis.getV$OrderFamily";
  // Similarly, this function provides ordering to numeric datatypes
  public static final String NUMERIC_ORDER_FUNC = "sem_apis.getV$NumericVal";
  // this function provided ordering to Date, Time or DateTime
  public static final String CALENDAR_ORDER_FUNC = "sem_apis.getV$CalendarOrderVal";
  
  // List with the numeric datatypes.
  // For easy usage in SQL clauses of SEM_MATCH query.
  public static final String NUMERIC_IN = "('http://www.w3.org/2001/XMLSchema#decimal',"
    + "'http://www.w3.org/2001/XMLSchema#double',"
    + "'http://www.w3.org/2001/XMLSchema#integer',"
    + "'http://www.w3.org/2001/XMLSchema#float',"
    + "'http://www.w3.org/2001/XMLSchema#int',"
    + "'http://www.w3.org/2001/XMLSchema#nonPositiveInteger',"
    + "'http://www.w3.org/2001/XMLSchema#negativeInteger',"
    + "'http://www.w3.org/2001/XMLSchema#long',"
    + "'http://www.w3.org/2001/XMLSchema#short',"
    + "'http://www.w3.org/2001/XMLSchema#byte',"
    + "'http://www.w3.org/2001/XMLSchema#nonNegativeInteger',"
    + "'http://www.w3.org/2001/XMLSchema#unsignedLong',"
    + "'http://www.w3.org/2001/XMLSchema#unsignedInt',"
    + "'http://www.w3.org/2001/XMLSchema#unsignedShort',"
    + "'http://www.w3.org/2001/XMLSchema#unsignedByte',"
    + "'http://www.w3.org/2001/XMLSchema#positiveInteger')";
  
  // List with the Calendar Datatypes.
  // For easy usage in SQL clauses of SEM_MATCH query.
  public static final String CALENDAR_IN = "('http://www.w3.org/2001/XMLSchema#date',"
      + "'http://www.w3.org/2001/XMLSchema#time',"
      + "'http://www.w3.org/2001/XMLSchema#dateTime')";

  private int dir = 0;    // 0: ascending, otherwise descending
  // variable to order by.
  private ASTTripleAtom var = null;
  // Expressions based on other variables, to order by
  private Filter expr = null;
  // The same expressions in the AST.
  private Node exprTree;
  private SQLGenContext ctx;

  /**
   * Clone an OrderCond to be associated with a clone of a query.
   */
  public Object clone() throws CloneNotSupportedException {
    OrderCond o = new OrderCond();
    o.setDir(dir);
    if (var != null) {
      o.setVar((ASTTripleAtom)var.cloneNode());
    }
    if (exprTree != null) {
      o.setExprTree(exprTree.cloneSubTree());
    }
    if (expr != null) {
      try {
        o.setExpr((Filter)expr.clone());
      } catch (CloneNotSupportedException ce) {
        System.out.println("Error cloning query tree [OrderCond]");
        ce.printStackTrace();
      }
    }
    if (ctx != null) {
      // The SQL context is shared with the clone, not copied.
      o.setSQLGenCtx(ctx);
    }
    return o;
  }

  /**
   * Turns an ordering variable that is not definitely bound into an expression,
   * and processes references to undefined variables in the expression.
   * @throws oracle.spatial.rdf.server.RDFException
   */
  public void processUnDefVars(Set<String> defbnds, Map<String, String> manyToOne) throws RDFException {
    if (var != null) {
      // A variable not definitely bound may be unbound, so it is wrapped in a Filter and ordered
      // as an expression, which handles undefined references.
      if (defbnds.contains(var.name) == false) {
        SimpleNode n = (SimpleNode) var.cloneNode();
        expr = new Filter(n, ctx);
        var = null;
      }
    }
    if (expr != null) {
      QueryUtils.processUnDefVars(expr, defbnds, manyToOne);
      // The expression tree is refreshed from the processed filter so clones and later
      // initialization see the rewritten form.
      exprTree = expr.getFilterTree();
    }
  }

  /**
   * Generate SQL from this nodes inforation.
   * @param aliases
   * @param varToAliases
   * @param custmFuncs
   * @return
   * @throws oracle.spatial.rdf.server.RDFException
   */
  public String toSQL(
      Map<String, String> aliases,
      Map<String, String> varToAliases,
      Map<String, FilterFuncHandler> custmFuncs) throws RDFException {
    String sql = "";
    String ordstr = null;
    String ordPatt1 = null;
    // Ascending puts nulls first and descending puts them last, so unbound values sort before all
    // others in ascending order and after them in descending order.
    if (dir == 0) {
      ordstr = " ASC NULLS FIRST";
      ordPatt1 = "'ASC'";
    } else {
      ordstr = " DESC NULLS LAST";
      ordPatt1 = "'DESC'";
    }
    if (var != null) {
      // A plain variable gets the full family, numeric, calendar and lexical ordering; otherwise
      // expr must be set, or this throws.
      sql = getSQLforVar(aliases, ordstr, ordPatt1);
    } else {
      sql = expr.toOrderBySQL(aliases, null, varToAliases, custmFuncs, ordPatt1, ordstr);
      sql += ordstr;
    }
    return sql;
  }

  /**
   * A helper function, to convert a single variable ORDER BY clause into an SQL.
   * This code has pieces taken out of toSQL() above, and consequently 
   * shares common variable names.
   * @param aliases
   * @param ordstr
   * @param ordPatt1
   * @return
   */
  public String getSQLforVar(Map<String, String> aliases, String ordstr, String ordPatt1) {
    String exprstr1;
    String exprstr2;
    String alias1 = aliases.get(var.name);
    String[] prefix = new String[1];
    String[] vType = new String[1];
    String[] lType = new String[1];
    String[] lang = new String[1];
    String andType = "";
    int andTypeInt = 0;
    getTypeArgs(alias1, prefix, vType, lType, lang);
    String dolArgs = buildVDolArgStr(alias1);
    String numFun = NUMERIC_ORDER_FUNC + "(" + dolArgs + ")";
    String timeFun = CALENDAR_ORDER_FUNC + "(" + dolArgs + ","
        + ordPatt1 + ")";
    // Inline mode replaces the function calls with direct TO_NUMBER and TO_TIMESTAMP_TZ
    // expressions on the prefix column.
    if (ctx.inlineOrderBy) {
      numFun = buildNumericExpr(prefix[0]);
      timeFun = buildCalendarExpr(lType[0], prefix[0]);
    }
    String order = "";
    if (ctx.useOrderCol == true && Filter
        .isSubQAlias(alias1) == false) {
      // With context flag 8, flags 0x10, 0x20 and 0x40 pick atom column suffix 1, 2 or 3; if none
      // is set, suffix 0 is used.
      if ((ctx.contextFlags & 8) > 0) {
        // choose the atom column suffix from the variable's flags
        if ((var.flags & 0x10) > 0) {
          andTypeInt = 1;
        } else if ((var.flags & 0x20) > 0) {
          andTypeInt = 2;
        } else if ((var.flags & 0x40) > 0) {
          andTypeInt = 3;
        }
        andType = Filter.getAtomSuffix(andTypeInt);
      }
      // Sort keys are type, then number, then date; the lexical form is appended last as the final
      // tie breaker.
      order = alias1 + "." + "ORDER_TYPE" + andType + " " + ordstr + ", "
          + alias1 + "." + "ORDER_NUM" + andType + " "
          + ordstr + ", " + alias1 + "."
          + "ORDER_DATE" + andType + " " + ordstr + ",\n";
    } else if (ctx.useOrderCol && (ctx.contextFlags & 8) > 0) {
      order = "mdsys.sdo_rdf.GetOrdTyp(" + alias1 + "$RDFVID"
          + ") " + ordstr + ",\n" + "mdsys.sdo_rdf.GetOrdNum("
          + alias1 + "$RDFVID" + ") " + ordstr + ",\n"
          + "mdsys.sdo_rdf.GetOrdDate(" + alias1 + "$RDFVID"
          + ") " + ordstr + ",\n";
    } else {
      // Without order columns the keys are computed inline: value family, then a number only for
      // numeric literal types, then a timestamp only for calendar types, with NULL for others.
      order = buildOrderFamExpr(vType[0], lType[0], lang[0])
          + " " + ordstr + ",\nCASE WHEN ("
          + lType[0] + " IN "
          + NUMERIC_IN + ")\n" + "THEN " + numFun
          + "\nELSE NULL END " + ordstr + ",\nCASE WHEN ("
          + lType[0] + " IN "
          + CALENDAR_IN + ")\n" + "THEN " + timeFun
          + "\nELSE NULL END " + ordstr + ",\n";
    }
    String exprPrefix = "";
    if (Filter.isSubQAlias(alias1)) {
      if (ctx.useOrderCol && (ctx.contextFlags & 8) > 0) {
        exprstr1 = exprPrefix + "(mdsys.sdo_rdf.GetVal(" + alias1 + "$RDFVID" + "))";
      } else {
        exprstr1 = exprPrefix + "(" + alias1 + "$_PREFIX" + " || " + alias1 + "$_SUFFIX" + ")";
      }
    } else {
      exprstr1 = exprPrefix + "(" + alias1 + "." + "VNAME_PREFIX" + andType + " || " + alias1 + "."
          + "VNAME_SUFFIX"
          + andType + ")";
    }
    // unescape escaped characters in the lexical form of the value.
    if (ctx.unescapeStrFunc) {
      // The unescape function is applied only when the lexical form contains a backslash.
      exprstr2 = "(CASE WHEN INSTR(" + exprstr1 + ",'\\') > 0 THEN "
          + "SEM_APIS.unescape_rdf_value" + exprstr1 + " ELSE " + exprstr1 + " END)";
    } else {
      exprstr2 = exprstr1;
    }
    return order + exprstr2 + " " + ordstr;
  }
  
  /**
   * This function builds the SQL expression to order by Value Families,
   * based on SPARQL ORDER BY rules.
   * <p>
   * Assumptions:
   * - We have a valid Value based on arguments (type, prefix, lexicalType)
   * - This Value maps to a SPARQL Value Family
   * <p>
 Value Family
 0:NULL Value
 1:Blank Nodes
 2:URIs
 3:Typeless Literals (Simple Literals and Plain Literals without Language Tags)
 4:Typed literals 
 5:Plain Literals with Language Tags.
   * @param vtype
   * @param ltype, to identify plain literals.
   * @param lang
   * @return an SQL expression (without the ordering suffix).
   */
  public String buildOrderFamExpr(String vtype, String ltype, String lang) {
    // Literal types that are not in the listed codes map to NULL, not to a family number.
    String exp =
        "CASE WHEN (" + vtype + " IS NULL) THEN 0\n" +
        "WHEN (" + vtype + " IN ('BLN','BN')) THEN 1\n" +
        "WHEN (" + vtype + " IN ('URI','UR')) THEN 2\n" +
        "WHEN (" + vtype + " IN ('PL', 'PLL', 'CPLL', 'PL@', 'PLL@', 'CPLL@', 'TL', 'TLL', 'CTLL', 'LIT'))\n" +
        "THEN (CASE WHEN (" + lang + " IS NOT NULL) THEN 5\n" +
            "WHEN (" + ltype + " IS NOT NULL) THEN 4\n" +
            "ELSE 3 END)\n" +
            "ELSE NULL END";
    return exp;
  }

  /**
   * A helper function that creates a To_Number() expression for the 
   * given argument.
   */
  private String buildNumericExpr(String arg) {
    return "TO_NUMBER(" + arg + ")";
  }

  /**
   * A helper function to build a To_TimeStampaTz() SQL expression
   * @param str
   * @param pattern
   * @return
   */
  private String buildToTsTz(String str, String pattern) {
    return "TO_TIMESTAMP_TZ(" + str + ",'" + pattern + "')";
  }

  /**
   * Build the expression to handle various forms of time support.
   * @param dTime
   * @param hasDatePrefix
   * @param timeZone
   * @return
   */
  private String buildTimeStr(String dTime, boolean hasDatePrefix, 
      String timeZone) {
    // Removes any 'T' and then places the time on a fixed date, so only the time of day affects
    // the ordering.
    String tstr = "REPLACE(" + dTime + ",'T')";
    if (hasDatePrefix) {
      // Removes the leading sign or '@' character before parsing.
      tstr = "SUBSTRB(" + tstr + ",2)";
    }
    tstr = "'2009-06-26T' || " + tstr + " || " + timeZone;
    tstr = buildToTsTz(tstr, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
    return tstr;
  }

  /**
   * Build an SQL expression to order by Date, Time and DateTime datatype values.
   * <pre>
  DECODE (LTYPE,
  '[xsd:dateTime]',
  TO_TIMESTAMP_TZ (EXPR || TZ_EXPR, 'SYYYY-MM-DD"T"HH24:MI:SS.FF9TZH:TZM'),
  '[xsd:date]',
  TO_TIMESTAMP_TZ (EXPR || TZ_EXPR, 'SYYYY-MM-DDTZH:TZM'),
  '[xsd:time]',
  DECODE (SUBSTRB (EXPR, 1, 1),
  '+',TO_TIMESTAMP_TZ ('2009-06-26T' || SUBSTRB(REPLACE(EXPR,'T'),2)
  || TZ_EXPR, 'SYYYY-MM-DD"T"HH24:MI:SS.FF9TZH:TZM') + INTERVAL '1' DAY,
  '-',TO_TIMESTAMP_TZ ('2009-06-26T' || SUBSTRB(REPLACE(EXPR,'T'),2)
  || TZ_EXPR, 'SYYYY-MM-DD"T"HH24:MI:SS.FF9TZH:TZM') - INTERVAL '1' DAY,
  '@',TO_TIMESTAMP_TZ ('2009-06-26T' || SUBSTRB(REPLACE(EXPR,'T'),2)
  || TZ_EXPR, 'SYYYY-MM-DD"T"HH24:MI:SS.FF9TZH:TZM'),
  TO_TIMESTAMP_TZ('2009-06-26T' || REPLACE(EXPR,'T') 
  || TZ_EXPR, 'SYYYY-MM-DD"T"HH24:MI:SS.FF9TZH:TZM')
  )
  , NULL
  )
   </pre>
   * @param ltype
   * @param exprstr
   * @return
   */
  private String buildCalendarExpr(String ltype, String exprstr) {
    // Appends 'Z' when the value has neither a trailing 'Z' nor a "+hh:mm"/"-hh:mm" offset, so
    // values without a zone are read as UTC; for example "12:00:00" becomes "12:00:00Z".
    String tzExpr = "(CASE WHEN ((SUBSTRB(" + exprstr + ",-1,1) != '" + "Z" + "') AND" 
    + "\n((SUBSTRB(" + exprstr + ",-6,1) NOT IN ('-','+')) OR (SUBSTRB(" + exprstr + ",-3,1) != ':')))" 
    + "\nTHEN '" + "Z" + "'\nELSE NULL\nEND)\n";
    String s1 = "DECODE (" + ltype + ",";
    s1 += "\n'" + "http://www.w3.org/2001/XMLSchema#dateTime" + "',\n"
        + buildToTsTz(exprstr + " || " + tzExpr, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM")
        + ",";
    s1 += "\n'" + "http://www.w3.org/2001/XMLSchema#date" + "',\n"
    + buildToTsTz(exprstr + " || " + tzExpr, "SYYYY-MM-DDTZH:TZM")
    + ",";
    s1 += "\n'" + "http://www.w3.org/2001/XMLSchema#time" + "',";    
    // Time values: the first character selects the form.
    s1 += "\nDECODE (SUBSTRB(" + exprstr + ",1,1),";
    // + case
    s1 += "\n'+'," + buildTimeStr(exprstr,true,tzExpr) + " + INTERVAL '1' DAY,";
    // - case
    s1 += "\n'-'," + buildTimeStr(exprstr,true,tzExpr) + " - INTERVAL '1' DAY,";
    // @ case
    s1 += "\n'@'," + buildTimeStr(exprstr,true,tzExpr) + ",";
    // no prefix
    s1 += "\n" + buildTimeStr(exprstr,false,tzExpr);
    s1 += ")";
    // Literal types other than the three calendar types yield NULL.
    s1 += ",\nNULL\n)\n";
    return s1;
  }

  /**
   * Extract some SQL scalar expression representing subject, predicate, etc.
   * given a single alias.
   * @param alias
   * @param prefix
   * @param vType
   * @param lType
   * @param lang
   */
  private void getTypeArgs(String alias, String[] prefix, String[] vType,
      String[] lType, String[] lang) {
    if (Filter.isSubQAlias(alias)) {
      prefix[0] = alias + "$_PREFIX";
      vType[0] = alias + "$RDFVTYP";
      lType[0] = alias + "$RDFLTYP";
      lang[0] = alias + "$RDFLANG";
    } else {
      prefix[0] = alias + "." + "VNAME_PREFIX";
      vType[0] = alias + "." + "VALUE_TYPE";
      lType[0] = alias + "." + "LITERAL_TYPE";
      lang[0] = alias + "." + "LANGUAGE_TYPE";
    }
  }

  /**
   * This function generates the arguments for a Value() SQL construct,
   * when we use the implementation model to issue SEM_MATCH queries.
   * @param alias
   * @return
   */
  private String buildVDolArgStr(String alias) {
    String dolArgs = "";
    // Subquery aliases expose flattened "$" columns, while table aliases use dotted column names;
    // both give the same five arguments in the same order.
    if (Filter.isSubQAlias(alias)) {
      dolArgs = alias + "$RDFVTYP" + ", " + alias + "$_PREFIX" + ", "
          + alias + "$_SUFFIX" + ", " + alias + "$RDFLTYP"
          + ", " + alias + "$RDFLANG";
    } else {
      dolArgs = alias + "." + "VALUE_TYPE" + ", " + alias + "."
          + "VNAME_PREFIX" + ", " + alias + "."
          + "VNAME_SUFFIX" + ", " + alias + "."
          + "LITERAL_TYPE" + ", " + alias + "."
          + "LANGUAGE_TYPE";
    }
    return dolArgs;
  }

  /**
   * Initialize an OrderCond.
   * @param ctx
   */
  public void initExpression(SQLGenContext ctx) {
    this.ctx = ctx;
    if (exprTree != null) {
      expr = new Filter((SimpleNode) exprTree, ctx);
    }
  }

  public void validateFilter() throws RDFException, TypeException {
    if (expr != null) {
      expr.validateFilter(ctx.funcTypeMap);
    }
  }

  public String toString() {
    String s = "";
    String INDENT = "";
    s += INDENT + "OrderCond: \n";
    s += INDENT + "\tDir: " + dir + "\n";
    if (var != null) {
      s += INDENT + "\tVar: " + var.name + "\n";
    }
    if (expr != null) {
      s += INDENT + "\tExpr: " + expr.toString() + "\n";
    }
    return s;
  }

  public String toString(String INDENT) {
    String s = "";
    s += INDENT + "OrderCond: \n";
    s += INDENT + "\tDir: " + dir + "\n";
    if (var != null) {
      s += INDENT + "\tVar: " + var.name + "\n";
    }
    if (expr != null) {
      s += INDENT + "\tExpr: " + expr.toString() + "\n";
    }
    return s;
  }

  public String toString(Map<String, String> re, 
      Map<String, String> vma, 
      Map<String, FilterFuncHandler> custmFuncs) {
    String s = "";
    s += this.toString();
    try {
      s += "\tSQL [" + this.toSQL(re, vma, custmFuncs) + "]\n";
    } catch (RDFException e) {
      s += "\tSQL [" + e.toString() + "]\n";
    }
    return s;
  }

  /**
   * Set the SQL generation context.
   * @param ctx2
   */
  public void setSQLGenCtx(SQLGenContext ctx2) {
    this.ctx = ctx2;
    if (expr != null) {
      expr.setSQLGenCtx(ctx2);
    }
  }

  public void setLexVars(Set<String> lfVars) {
    if (expr != null) {
      expr.setLexVars(lfVars);
    }
  }

  public void prepareExpression() {
    if (expr != null) {
      expr.init();
    }
  }

  public void setDir(int dir2) {
    this.dir = dir2;
  }

  public void setVar(ASTTripleAtom var) {
    this.var = var;
  }

  public void setExpr(Filter f) {
    this.expr = f;
  }
  
  public void setExprTree(Node n) {
    exprTree = n;
  }

  public void setInScopeVars(Set<String> varNames) {
    if (expr != null) {
      expr.setInScopeVars(varNames, varNames);
    }
  }
  
  public void setDefBoundVars(Set<String> defbnds) {
    if (expr != null) {
      expr.setDefBoundVars(defbnds);
    }
  }

  /** Obtain the set of variables in this ORDER BY condition.
   */
  public Set<String> getVars() {
    Set<String> varNames = new HashSet<>();
    if (var != null) {
      varNames.add(var.name);
    } else {
      // Assumes expr is set whenever var is null.
      varNames.addAll(this.expr.getVars());
    }
    return varNames;
  }
}
