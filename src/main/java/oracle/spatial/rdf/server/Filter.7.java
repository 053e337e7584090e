package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.SimpleNode;

/**
 * The <code>Filter</code> class encapsulates the abstract syntax tree (AST)
 * which is parsed from a SPARQL filter condition and also the SQL code
 * of that filter (if the filter is called for doing SQL push-down optimization).  <p>
 *
 * <code>Filter</code> has methods to extract the constants and variables
 * from the filter condition and generate SQL code for various SPARQL function calls. 
 * @hidden
 */
public class Filter implements Cloneable {

  // The following mapping is used to generate dollar column reference list 
  // while calling each RDF value function.
  private static Map<String, List<Integer>> VAL_DOLLAR_ARG_MAP = new HashMap<String, List<Integer>>();

  private SimpleNode filterRoot;
  private Set<String> vars;
  private Set<String> depVars; 

  private SQLGenContext ctx; 
  /**
   * When set, generated value columns are wrapped in MIN so they can appear in a HAVING clause.
   */
  private boolean wrapForHaving = false;
  
  /**
   * Decompose each extFunc argument, starting at funcArgStart, into a row
   * of value column expressions.
   */
  private List<String[]> prepareExtFuncArgs(SimpleNode n, String[] args, Map<String, String> prefixMap, int funcArgStart) throws RDFException {
    List<String[]> commaArgs = new ArrayList<String[]>();
    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] ltype = new String[1];
    String[] latag = new String[1];
    String[] lbval = new String[1];
    SimpleNode child;

    // Children before funcArgStart are skipped. args is indexed by child position, so it must hold
    // at least as many entries as n has children.
    for (int i=funcArgStart; i<n.jjtGetNumChildren(); i++) {
      child = (SimpleNode) n.jjtGetChild(i);
      decomposeRDFTerm(child, args[i], prefixMap, vtype, vname, vnsfix, ltype, latag, lbval);

      // Each row has ten cells: 0 full name, 1 value type, 2 name prefix, 3 name suffix, 4 literal
      // type, 5 language tag, 6 long value, 7 return type code, 8 locality marker or raw argument,
      // 9 raw argument.
      String[] commaRow = new String[10];
         
      commaRow[0] = vname[0] + " || " + vnsfix[0];
      commaRow[1] = vtype[0];
      commaRow[2] = vname[0];
      commaRow[3] = vnsfix[0];
      commaRow[4] = ltype[0];
      commaRow[5] = latag[0];
      commaRow[6] = lbval[0];
      int atomType = getNodeRetType(child, prefixMap, ctx); 
      commaRow[7] =  Integer.valueOf(atomType).toString();
      commaRow[8] = ""; // NON_LOCAL_VAR/LOCAL_VAR for variables
      // For type 4 the marker depends on whether the argument is a subquery alias. For type 25 it
      // carries the argument itself. It stays empty otherwise.
      if (atomType == 4) {
        if (isSubQAlias(args[i])) {
          commaRow[8] = "NON_LOCAL_VAR";
        } else {
          commaRow[8] = "LOCAL_VAR";
        }
      } else if (atomType == 25) {
        commaRow[8] = args[i];
      }
      commaRow[9] = args[i];
      
      if(wrapForHaving) {
        // Only the seven SQL value cells, 0 to 6, are wrapped in MIN under HAVING. Cells 7 to 9
        // hold the type code, the locality marker and the raw argument, which are not column
        // expressions and must stay unwrapped.
        for (int celn=0; celn< 7 ; celn++) {
         commaRow[celn] = "MIN (" + commaRow[celn] + ")";
        }
      }

      commaArgs.add(commaRow);
    }
    
    return commaArgs;
  }

  /**
   * Construct an MDSYS.SDO_RDF_TERM value expression for a node
   * by handling its type and language tag value.
   */
  public String genRDFtermObj(SimpleNode n, String datatype, Map<String, String> pm) throws RDFException {
    String atomName = null;
    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] ltype = new String[1];
    String[] latag = new String[1];
    String[] lbval = new String[1];
    String typeStmt = "";
    ASTTripleAtom n1 = null;
    

    switch (getNodeRetType(n, pm, ctx)) {
    case 1:
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 4:
      atomName=((ASTTripleAtom)n).name;
      this.getVDollarColNames(atomName, datatype, vtype, ltype, latag, vname, vnsfix, lbval);
      // For a variable the type column is passed through genValTypeCaseStmt before it is used in
      // the term constructor.
      vtype[0]=genValTypeCaseStmt(vtype[0]);
      vname[0] = vname[0] + " || " + vnsfix[0];
      break;
    case 3:
      vtype[0] = "'LIT'";
      vname[0] = wrapNumericforVCHARcomp(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#decimal'"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 2:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforBooleanNoQuotes(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#boolean'";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 5:
      vtype[0] = "'URI'";
      vname[0] = datatype;
      ltype[0] = "''"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 6:
      vtype[0] = "'URI'";
      vname[0] = stripEnclosingChars(datatype);
      ltype[0] = "''"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;     
    case 8:
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = "''";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 26:
      vtype[0] = "'LIT'";
      vname[0] = wrapDateTimeforVCHARcomp(datatype);
      ltype[0] = "'http://www.w3.org/2001/XMLSchema#dateTime'"; 
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    // Types 12 and the default case cast n to ASTTripleAtom to read its literal type, so n must be
    // an atom there.
    case 12:
      n1 = (ASTTripleAtom) n;
      vtype[0] = "'LIT'";
      vname[0] = "'" + datatype + "'";
      ltype[0] = n1.litType != null ? ("'" + n1.litType + "'") : "''";
      latag[0] = "''";
      lbval[0] = "NULL";
      break;
    case 25:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforGEOMtoVC(datatype);
      ltype[0] = "'http://www.opengis.net/ont/geosparql#wktLiteral'"; 
      latag[0] = "''";
      lbval[0] = wrapSQLforGEOMtoCLOB(datatype);
      break;
    case 23:
        vtype[0] = "'LIT'";
        vname[0] = wrapSQLforCLOBcomp(datatype);
        ltype[0] = "'http://www.opengis.net/ont/geosparql#wktLiteral'"; 
        latag[0] = "''";
        lbval[0] = datatype;
        break;
    case 21:
      vtype[0] = "'LIT'";
      vname[0] = wrapSQLforCLOBcomp(datatype);
      ltype[0] = "'http://www.opengis.net/ont/geosparql#gmlLiteral'"; 
      latag[0] = "''";
      lbval[0] = datatype;
      break;
    default:
      n1 = (ASTTripleAtom) n;
      vtype[0] = "'LIT'";
      vname[0] = datatype;
      ltype[0] = n1.litType != null ? ("'" + n1.litType + "'") : "''";
      latag[0] = n1.litLang != null ? ("'" + n1.litLang + "'") : "''";
      lbval[0] = "NULL";
      break;
    }

    // The result is an MDSYS.SDO_RDF_TERM constructor with the arguments value type, name, literal
    // type, language tag and long value, plus a trailing 1.
    typeStmt = "MDSYS.SDO_RDF_TERM(" + vtype[0] + "," + vname[0] + ","
        + ltype[0] + "," + latag[0] + "," + lbval[0] + "," + 1 + ")";

    return typeStmt;
  }

  public void decomposeRDFTerm(SimpleNode n, String structStmt, Map<String, String> pm, String[] vt, String[] vn, String[] vs, String[] lt, String[] ln) throws RDFException {
    // This overload discards the long value expression.
    String[] overflowed = new String[1];
    decomposeRDFTerm(n, structStmt, pm, vt, vn, vs, lt, ln, overflowed);    
  }

  /**
   * given a node, its struct statement, and prefixMap
   * return the decomposed atoms
   */
  public void decomposeRDFTerm(SimpleNode n, String structStmt, Map<String, String> pm, String[] vt, String[] vn, String[] vs, String[] lt, String[] ln, String[] lv) throws RDFException {


    String atomName = null;
    ASTTripleAtom n1 = null;

    switch (getNodeRetType(n, pm, ctx)) {
    case 1:
      // NVL2 keeps the type NULL when the expression is NULL, so an unbound result does not turn
      // into a typed literal.
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#boolean',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 4:
      // For type 4 the atom's name is passed as the variable name, and the statement as the table
      // or subquery alias.
      atomName=((ASTTripleAtom)n).name;
      this.getVDollarColNames(atomName, structStmt, vt, lt, ln, vn, vs, lv);
      break;
    case 3:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = GenerateQuery.buildSafeToChar(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#decimal',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 2:
      vt[0] = "NVL2(" + wrapSQLforBooleanNoQuotes(structStmt) + ",'LIT',NULL)";
      vn[0] = wrapSQLforBooleanNoQuotes(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + wrapSQLforBooleanNoQuotes(structStmt) + ",'http://www.w3.org/2001/XMLSchema#boolean',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 6:
      vt[0] = "NVL2(" + structStmt + ",'URI',NULL)";
      vn[0] = "sem_apis.value_name_prefix" + "(" + stripEnclosingChars(structStmt) + ",'URI')";
      vs[0] = "sem_apis.value_name_suffix" + "(" + stripEnclosingChars(structStmt) + ",'URI')";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;     
    case 5:
      vt[0] = "NVL2(" + structStmt + ",'URI',NULL)";
      vn[0] = "sem_apis.value_name_prefix" + "(" + structStmt + ",'URI')";
      vs[0] = "sem_apis.value_name_suffix" + "(" + structStmt + ",'URI')";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 8:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 26:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapDateTimeforVCHARcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.w3.org/2001/XMLSchema#dateTime',NULL)";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 12:
      n1 = (ASTTripleAtom) n;
      // The value is a quoted constant and can never be NULL, so no NVL2 guard is needed.
      vt[0] = "'LIT'";
      vn[0] = "'" + structStmt + "'";
      vs[0] = "''";
      lt[0] = n1.litType != null ? ("'" + n1.litType + "'") : "''";
      ln[0] = "''";
      lv[0] = "NULL";
      break;
    case 25:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforGEOMtoVC(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#wktLiteral',NULL)";
      ln[0] = "''";
      lv[0] = wrapSQLforGEOMtoCLOB(structStmt);
      break;
    case 23:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforCLOBcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#wktLiteral',NULL)";
      ln[0] = "''";
      lv[0] = structStmt; // clob
      break;      
    case 21:
      vt[0] = "NVL2(" + structStmt + ",'LIT',NULL)";
      vn[0] = wrapSQLforCLOBcomp(structStmt);
      vs[0] = "''";
      lt[0] = "NVL2(" + structStmt + ",'http://www.opengis.net/ont/geosparql#gmlLiteral',NULL)";
      ln[0] = "''";
      lv[0] = structStmt; // clob
      break;
    case 27:
      vt[0] = structStmt + "." + "VALUE_TYPE";
      // When a suffix is present the name is split and the prefix is used; otherwise VALUE_NAME
      // holds the whole name.
      vn[0] = "NVL2(" + structStmt + "." + "VNAME_SUFFIX" + "," + structStmt + "." + "VNAME_PREFIX" + "," + structStmt + "." + "VALUE_NAME" + ")";
      vs[0] = structStmt + "." + "VNAME_SUFFIX";
      lt[0] = structStmt + "." + "LITERAL_TYPE";
      ln[0] = structStmt + "." + "LANGUAGE_TYPE";
      lv[0] = structStmt + "." + "LONG_VALUE";
      break;
    case 28:
      vt[0] = "MDSYS.SDO_RDF.VTYPE(" + structStmt + ")";
      vn[0] = "MDSYS.SDO_RDF.VNPFX(" + structStmt + ")";
      vs[0] = "MDSYS.SDO_RDF.VNSFX(" + structStmt + ")";
      lt[0] = "MDSYS.SDO_RDF.LTYPE(" + structStmt + ")";
      ln[0] = "MDSYS.SDO_RDF.LATAG(" + structStmt + ")";
      // The long value is a typed NULL CLOB rather than bare NULL, so it has the same type as the
      // other branches.
      lv[0] = "TO_CLOB(NULL)";
      break; 
    default:
      n1 = (ASTTripleAtom) n;
      vt[0] = "'LIT'";
      vn[0] = structStmt;
      vs[0] = "''";
      lt[0] = n1.litType != null ? ("'" + n1.litType + "'") : "''";
      ln[0] = n1.litLang != null ? ("'" + n1.litLang + "'") : "''";
      lv[0] = "NULL";
    }
  }

  public void getVDollarColNames(String varName, String tableAlias, String[] vtype, String[] ltype, String[] latag, String[] vname, String[] vnsfix, String[] lv) {
    // Subquery aliases expose flattened columns named alias$RDF..., while table aliases are
    // referenced as alias.COLUMN.
    if (isSubQAlias(tableAlias)) {
     vtype[0] = wrapVColForAgg(varName, tableAlias + "$RDFVTYP", false, false);
     ltype[0] = wrapVColForAgg(varName, tableAlias + "$RDFLTYP", false, false);
     latag[0] = wrapVColForAgg(varName, tableAlias + "$RDFLANG", false, false);
     vname[0] = wrapVColForAgg(varName, tableAlias + "$_PREFIX", false, false);
     vnsfix[0] = wrapVColForAgg(varName, tableAlias + "$_SUFFIX", false, false);
     lv[0] = wrapVColForAgg(varName, tableAlias + "$RDFCLOB", false, true);
    } else {
     vtype[0] = wrapVColForAgg(varName, tableAlias + "." + "VALUE_TYPE", false, false);
     ltype[0] = wrapVColForAgg(varName, tableAlias + "." + "LITERAL_TYPE", false, false);
     latag[0] = wrapVColForAgg(varName, tableAlias + "." + "LANGUAGE_TYPE", false, false);
     vname[0] = wrapVColForAgg(varName, tableAlias + "." + "VNAME_PREFIX", false, false);
     vnsfix[0] = wrapVColForAgg(varName, tableAlias + "." + "VNAME_SUFFIX", false, false);
     lv[0] = wrapVColForAgg(varName, tableAlias + "." + "LONG_VALUE", false, true);
    }
  }

  /**
   * Fills vCols with the value column expressions of the given term:
   * 0 full name, 1 value type, 2 name prefix, 3 name suffix, 4 literal type,
   * 5 language tag, 6 long value, 7 value name expression.
   */
  public void popVDollarColArray(SimpleNode n, String s, Map<String, String> pm, boolean allLangsLower, String[] vCols) throws RDFException 
  {

    String[] vtype = new String[1];
    String[] vname = new String[1];
    String[] vnsfix = new String[1];
    String[] lt = new String[1];
    String[] ln = new String[1];
    String[] lv = new String[1];

    decomposeRDFTerm(n, s, pm, vtype, vname, vnsfix, lt, ln, lv); 
    vCols[0] = vname[0] + " || " + vnsfix[0];
    vCols[1] = vtype[0];
    vCols[2] = vname[0];
    vCols[3] = vnsfix[0];
    vCols[4] = lt[0];
    vCols[5] = ln[0];
    vCols[6] = lv[0];

    // This lowercases the generated SQL text, not the data. A quoted constant tag such as 'EN-US'
    // becomes 'en-us'.
    if(allLangsLower) { // compare language tags in lower case
      vCols[5] = vCols[5].toLowerCase();
    }

    // Top-down translation builds the value name by plain concatenation. Otherwise it is derived
    // from the full name together with the long value.
    if(ctx.usingTopDownTrans)
      vCols[7] = vname[0] + " || " + vnsfix[0];
    else {
      vCols[7] = GenerateQuery.genVNameSubstr(vCols[0], vCols[6]);
    }
  }

  /**
   * @return String containing SQL code for the value function s
   */
  public String buildVDollarFuncCall(String s, SimpleNode n, String valname, Map<String, String> pm) throws RDFException {
    return buildVDollarFuncCall(s, n, valname, pm, false);
  }

  /**
   * @return String containing SQL code for the value function s
   */
  public String buildVDollarFuncCall(String s, SimpleNode n, String valname, Map<String, String> pm, boolean allLangsLower) throws RDFException {
    // popVDollarColArray writes indices 0 to 7, so the array needs eight slots.
    String vCols[] = new String[8];
    popVDollarColArray(n, valname, pm, allLangsLower, vCols);

    // Append necessary dollar arguments to the name of the value function
    List<Integer> indices = VAL_DOLLAR_ARG_MAP.get(s); 
    String ret = s + "(";
    boolean multi = false;

    String turnLoc = "";
    String turnRoc = "";
    if(wrapForHaving) {
      turnLoc = "MIN(";
      turnRoc = ")";
    }

    // Example: indices [1, 2, -1] with wrapForHaving set yield "f(MIN(vtype), MIN(vname), NULL)".
    // The NULL for a negative index is never wrapped.
    for (Integer i : indices) {
      if (multi) // not first
        ret += ", ";
      else
        multi = true; // delim for the next arg
      if (i >= 0)
        ret += turnLoc + vCols[i] + turnRoc;
      else // negative index stands for a NULL argument
        ret += "NULL";
    }
    ret += ")";

    return ret;
  }

  /**
   * Based on the type of the expression and its atoms, generate SQL code to 
   * generate a resulting value.
   * @param n SimpleNode containing expression
   * @param datatype String containing the SQL expression of the node
   * @param pm PrefixMap hash on namespace
   * @return String containing SQL code for generating the value
   */
  public String getRelExprVal(SimpleNode n, String datatype, Map<String, String> pm, int compareVal) throws RDFException {
    String ret = "";
    String typeString = "";
    int atomType = getNodeRetType(n, pm, ctx); 

    // compareVal selects the target value space. 0 is numeric, 1 to 6 are date, time and timestamp
    // forms, 7 is string, 8 is boolean, and any other value falls back to sameTerm comparison.
    switch (compareVal) {
    case 0:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$NumericVal", n, datatype, pm);
      else
        ret =  wrapSQLforNumeric(datatype);
      break;
    case 1:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTimeTZVal", n, datatype, pm);
     else
        ret =  wrapSQLforTimestamp(datatype, true, true, false, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 2:
        if (atomType == 4) 
          ret =  buildVDollarFuncCall("sem_apis.getV$DateTZVal", n, datatype, pm);
        else
          ret =  wrapSQLforTimestamp(datatype, true, true, false, "SYYYY-MM-DDTZH:TZM");
        break;
    case 3:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$TimeTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, true, true, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    // Cases 4 to 6 mirror cases 1 to 3 but pass false as the second flag to wrapSQLforTimestamp.
    case 4:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTimeTZVal", n, datatype, pm);
      else if(atomType == 26) {
        ret =  datatype;
      }
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, false, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 5:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$DateTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, false, "SYYYY-MM-DDTZH:TZM");
      break;
    case 6:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$TimeTZVal", n, datatype, pm);
      else
        ret =  wrapSQLforTimestamp(datatype, true, false, true, "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
      break;
    case 7:
      switch (atomType) {
      case 4:
        ret =  buildVDollarFuncCall("sem_apis.getV$StringVal", n, datatype, pm);
        break;
      default:
        typeString = wrapSQLforVCHARcomp(datatype);
        ret =  typeString;
      }
      break;
    case 8:
      if (atomType == 4) 
        ret =  buildVDollarFuncCall("sem_apis.getV$BooleanVal", n, datatype, pm);
      else
        ret =  normalizeBoolean(datatype);
      break;
    default:
      ret =  getSameTermVal(n, datatype, pm);
      break;
    }
    return ret;
  }
  
  /**
   * Checks whether a comparison with the given atom using the given
   * operator can be done on value ids.
   * @return boolean indicating if the comparison is safe
   */
  public boolean isSafeForVIDComp(ASTTripleAtom child, String compareOp) {
    boolean safe = true;
    try {
      safe = isNonLex(child);
      // Only "=" and "!=" can ever be done on value ids.
      if(!compareOp.equals("!=") && !compareOp.equals("="))
        safe = false;
      // Under "!=" or any negation parent, only atoms of type 1 keep the value-id comparison.
      if((compareOp.equals("!=")|| hasNegationParent(child)) && (child.type != 1))
        safe = false;
      // A plain "=" outside negation is also unsafe for variable atoms, for type 7, and for atoms
      // whose return type is 12.
      if(compareOp.equals("=") && !hasNegationParent(child) && (isVarAtom(child.type) || child.type == 7 || getNodeRetType(child, null, null) == 12)) 
        safe = false;
    } catch (RDFException re) { safe = false; }
    return safe;
  }

  /**
   * Check if all the variables of the filter expression have been bound.
   * @param boundVars Set<String> of bound variables
   * @return boolean indicating if all variables of the filter are bound
   */
  public boolean isValidForVars(Set<String> boundVars) {
    boolean valid = true;

    // An empty vars set makes every filter valid.
    for (String var: vars) {
      if (!boundVars.contains(var)) {
        valid = false;
        break;
      }
    }
    return valid;
  }

  public void updateVarDependencyMap(Map<String, List<Filter>> depMap) {
    // Calling this twice adds this filter to each list twice.
    for (String var: depVars) {
      List<Filter> list = depMap.get(var);

      if (list == null) {
        list = new ArrayList<Filter>();
        depMap.put(var, list);
      }
      list.add(this);
    }
  }

  public void applyFilterOptimizer(SparqlFilterOptimizer fo) throws RDFException, FilterException {
    
    // The variables are re-extracted afterwards because optimization can change which variables
    // the tree mentions.
    this.filterRoot = (SimpleNode) fo.optimizeFilter(filterRoot);
    this.extractVars();
  }
}
