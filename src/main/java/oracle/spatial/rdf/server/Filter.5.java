package oracle.spatial.rdf.server;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.SimpleNode;

/**
 * Translates SPARQL filter expressions into SQL text. The variable sets and the enclosing group's
 * SQL held here are read when built-in calls such as EXISTS are translated.
 */
public class Filter implements Cloneable {

  private Set<String> lexVars;
  private Set<String> inScopeVars;
  private Set<String> pfInScopeVars;
  private ASTTripleAtom activeGraph;
  private SQLGenContext ctx;
  private Set<String> defBoundVars;
  private String currGpSQL;
  private Set<String> gpVars;
  private Set<String> gpProjVars;
  private Set<String> gpLexVars;

  /**
   * Returns the SQL equivalent of a SPARQL built-in function 
   * @param bic The built-in call node
   * @param argSQLs Array of SQL expressions of the arguments
   * @param varMap Variable to VID column map
   * @param varLTMap Variable to lexical column map
   * @param fHandlers Handler objects of extension functions, by function name
   * @param staticBoundTerms Terms statically bound to variables, by upper-case variable name
   * @return An SQL expression of the function
   * @throws RDFException
   */                                                
  public String getSQLforBuiltIn(ASTBuiltInCall bic, String[] argSQLs, 
                                 Map<String, String> varMap, 
                                 Map<String, String> varLTMap,
                                 boolean genSQLforTypes,
                                 Map<String, FilterFuncHandler> fHandlers, 
                                 Map<String, String> staticBoundTerms)
    throws RDFException {

    String sql = "";

    // IF, COALESCE and REPLACE build terms with compose_rdf_term when ctx.useExactForExpr is set
    // and with compose_canon_term otherwise.
    String termConstructorName = "sem_apis.compose_rdf_term";

    if (!ctx.useExactForExpr) {
      termConstructorName = "sem_apis.compose_canon_term";
    }


    String name = bic.name;

    if (name.equals("STR")) {
      // Per-argument wrapping applies only with the older optimization and without CLOB expression
      // support. Each argument is converted to character text, then all are joined with spaces.
      if (ctx.useOldOptimizationForSTR && !ctx.clobExpSupport) {

        for (int i = 0; i < argSQLs.length; i++) {
          int argType = getNodeRetType((SimpleNode) (bic.jjtGetChild(i)),
                                       varLTMap, ctx);

          switch (argType) {

          case 2:
            argSQLs[i] =
                wrapSQLforBooleanNoQuotes(argSQLs[i]);
            break;
          case 3:
            argSQLs[i] = 
                wrapNumericforVCHARcomp(argSQLs[i]);
            break;
          case 4:
            argSQLs[i] =
                buildInLineStrExpr((ASTTripleAtom) (bic.jjtGetChild(i)), argSQLs[i],
                                   varLTMap);
            break;
          case 6:
            {
              argSQLs[i] = stripEnclosingChars(argSQLs[i]);
              argSQLs[i] =
                  wrapSQLforVCHARcomp(argSQLs[i]);
              break;
            }
          case 12:
            {
              argSQLs[i] =
                  wrapSQLforVCHARcomp("'" + argSQLs[i] + "'");
              break;
            }
          case 21:
          case 23:
            argSQLs[i] = wrapSQLforCLOBcomp(argSQLs[i]);
            break;
          case 25:
            {
              argSQLs[i] =
                  wrapSQLforGEOMtoVC(argSQLs[i]);
              break;
            }
          case 26:
            argSQLs[i] =
                wrapDateTimeforVCHARcomp(argSQLs[i]);
            break;
          case 27:
            {
              argSQLs[i] = wrapSQLforVCHARcomp(argSQLs[i] + ".VALUE_NAME");
              break;
            }
          case 28:
          {
            argSQLs[i] = wrapSQLforVCHARcomp("MDSYS.SDO_RDF.VNAME(" + argSQLs[i] +")");
            break;
          }
          default:
            argSQLs[i] =
                wrapSQLforVCHARcomp(argSQLs[i]);
          }
        }


        sql = concatStrArray(argSQLs, " ");
      } else {
        String[] ttype = new String[1];
        String[] value = new String[1];
        String[] vid = new String[1];
        String[] litType = new String[1];
        String[] vName = new String[1];
        String[] litLang = new String[1];
        // Only the first argument is decomposed.
        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(0)), argSQLs[0],
                         varLTMap, ttype, value, vid, litType, vName, litLang);

        sql =
            "sem_apis.getV$STRVal (" + ttype[0] + ", " + value[0] + ", " +
            vid[0] + ", " + litType[0] + ", " + vName[0];
        // getV$STRVal receives the language output only outside top-down translation.
        if (ctx.usingTopDownTrans)
          sql += ")";
        else
          sql += ", " + litLang[0] + ")";


      }

    } else if (name.equals("LANG")) {
      // Only a single argument is rewritten. With any other count, the arguments are joined
      // unchanged.
      if (bic.jjtGetNumChildren() == 1)
        argSQLs[0] = getLangSQL(bic, argSQLs[0], 0, varLTMap);
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("LANGMATCHES")) {
      // With any count other than two arguments, sql stays the empty string.
      if (bic.jjtGetNumChildren() == 2) {
        String[] ttype1 = new String[1];
        String[] value1 = new String[1];
        String[] vid1 = new String[1];
        String[] litType1 = new String[1];
        String[] litLang1 = new String[1];


        String[] ttype2 = new String[1];
        String[] value2 = new String[1];
        String[] vid2 = new String[1];
        String[] litType2 = new String[1];
        String[] litLang2 = new String[1];




        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(0)), argSQLs[0],
                         varLTMap, ttype1, value1, vid1, litType1,
                         litLang1);
        decomposeRDFTerm((SimpleNode) (bic.jjtGetChild(1)), argSQLs[1],
                         varLTMap, ttype2, value2, vid2, litType2,
                         litLang2);

        // langMatches returns a number, which is compared with 1 to form a condition.
        sql =
            "(sem_apis.langMatches(" + ttype1[0] + ", " + value1[0] + ", " +
            vid1[0] + ", " + litType1[0] + ", " + litLang1[0] + ", " +

            ttype2[0] + ", " + value2[0] + ", " + vid2[0] + ", " +
            litType2[0] + ", " + litLang2[0] +

            ") = 1)";

      }
    } else if (name.equals("DATATYPE")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType) {

        case 1:
          argSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#boolean>'";
          break;
        case 2:
          // (x) OR NOT(x) is true when x is true or false and unknown only when x is unknown. So
          // this yields xsd:boolean for a known value and NULL otherwise.
          argSQLs[0] = "NVL((case when((" + argSQLs[0] + ") OR (NOT(" + argSQLs[0] + "))) " +
          "then '<http://www.w3.org/2001/XMLSchema#boolean>' " +
          "else NULL end), NULL)";
          break;
        case 3:
          // NVL2 yields the datatype for a non-NULL value and NULL for an unbound one.
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#decimal>', NULL)";
          break;
        case 4:
          argSQLs[0] = buildVDollarFuncCall("sem_apis.getV$DatatypeVal", child, argSQLs[0], varLTMap);
          break;
        case 8:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<http://www.w3.org/2001/XMLSchema#string>', NULL)";
          break;
        case 9:
        case 20:
          argSQLs[0] = "'<http://www.w3.org/2001/XMLSchema#string>'";
          break;
        // These codes take the datatype from the atom's own litType, so the child must be an
        // ASTTripleAtom.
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
        case 22:
        case 24:
          {
            ASTTripleAtom ta = (ASTTripleAtom) child;
            argSQLs[0] = "'<" + ta.litType + ">'";
            break;
          }
        case 21:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.opengis.net/ont/geosparql#gmlLiteral" + ">', NULL)";
          break;
        case 23:
        case 25:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.opengis.net/ont/geosparql#wktLiteral" + ">', NULL)";
          break;
        case 26:
          argSQLs[0] = "NVL2(" + argSQLs[0] + ", '<" + "http://www.w3.org/2001/XMLSchema#dateTime" + ">', NULL)";
          break;
        // An explicit literal type is returned in angle brackets. Plain literal value types map to
        // xsd:string, and every other value type to NULL.
        case 27:
          //use argSQLs[0].LITERAL_TYPE for literal node
          argSQLs[0] = "(CASE WHEN ("+ argSQLs[0] +".LITERAL_TYPE"+") IS NOT NULL "+
                       "THEN '<' ||"+
                       argSQLs[0]+".LITERAL_TYPE"+ "|| '>' " +
                         "ELSE (" + 
                         "CASE WHEN "+
                         "("+argSQLs[0]+".VALUE_TYPE"+ 
                         " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) "+
                         "THEN '<"+
                         "http://www.w3.org/2001/XMLSchema#string"+">' "+
                           "ELSE NULL "+
                           "END) "+
                           "END)" ;
          break;
        case 28:
          //use MDSYS.SDO_RDF.LTYPE(argSQLs[0]) for literal node
          argSQLs[0] = "(CASE WHEN MDSYS.SDO_RDF.LTYPE("+ argSQLs[0] +")"+" IS NOT NULL "+
            "THEN '<' ||"+
            "MDSYS.SDO_RDF.LTYPE"+
            "("+argSQLs[0]+") || '>' " +
              "ELSE (" +
              "CASE WHEN "+
              "MDSYS.SDO_RDF.VTYPE"+  
            "("+argSQLs[0]+")"+
              " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT') "+
              "THEN '<"+
              "http://www.w3.org/2001/XMLSchema#string"+">' "+
                "ELSE NULL "+
                "END) "+
                "END)" ;
          break;
        // Other codes leave the argument as it is.
        default:
          break;
        }
      }
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("BOUND")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType) {
        
        // The same known-value test as in DATATYPE, giving 1 or 0.
        case 2:
          argSQLs[0] = "((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) " + 
          "then 1 "+
          "else 0 end) = 1)";
          break;
        case 3:
        case 5:
        case 6:
        case 8:
        case 21:
        case 23:
        case 25:
        {        
            argSQLs[0] = "(" +"NVL2(" + argSQLs[0] + ", 1" + ", 0" + ") = 1)";
          break;
          }          
        case 4:
          // Under top-down translation, a variable not read from a subquery alias always counts as
          // bound.
          if (ctx.usingTopDownTrans && (!isSubQAlias(argSQLs[0]))) {
            argSQLs[0] = "(1 = 1)";
          } else {
            ASTTripleAtom atom = (ASTTripleAtom) (child);
            String colToCheck = this.getBoundColumnExpr(atom,argSQLs[0],varMap);
            argSQLs[0] =
                "(" + colToCheck + " IS NOT NULL)";
          }
          break;
          
        case 27:
          argSQLs[0] =
              "(" +"NVL2(" + argSQLs[0]+".VALUE_TYPE" + ",1" + ",0" + ") = 1)";
          break;
          
        case 28:
          argSQLs[0] =
              "(" +"NVL2(" + "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" + ",1" + ",0" + ") = 1)";
          break;
        // Any other code always counts as bound.
        default:
          argSQLs[0] = "(1 = 1)";
        }
      }
      sql = concatStrArray(argSQLs, " ");
    } else if (name.equals("SAMETERM")) {

      if (bic.jjtGetNumChildren() == 2) {
        SimpleNode child1 = (SimpleNode) (bic.jjtGetChild(0));
        SimpleNode child2 = (SimpleNode) (bic.jjtGetChild(1));
        int ty1 = getNodeRetType(child1, varLTMap, ctx);
        int ty2 = getNodeRetType(child2, varLTMap, ctx);
        
        // The direct VID comparison is skipped when bit 4 of filterFlags is set, or when either
        // argument is not non-lexical. Both sides are then compared through getSameTermVal.
        boolean optToBeUsed = (((ctx.filterFlags & 4) > 0) 
                               || (!(isNonLex(child1) &&
                                   isNonLex(child2))));
        boolean writtenStd = false;

        if (!optToBeUsed) {

          // Two atoms of return type 4 are compared by their VID expressions alone.
          if (ty1 == 4 && ty2 == 4) {

            sql =
                "(" + getVIDExpr(((ASTTripleAtom) (child1)).name, argSQLs[0], varMap)
                +
                "=" + getVIDExpr(((ASTTripleAtom) (child2)).name, argSQLs[1], varMap)
                + ")";
            writtenStd = true;

          } else if (((ty1 == 4) && (child2.id == 70) &&
                      ((((ASTTripleAtom)(child2)).type == 1) ||
                       (((ASTTripleAtom)(child2)).type == 3))) ||
                     ((ty2 == 4) && (child1.id == 70) &&
                      ((((ASTTripleAtom)(child1)).type == 1) ||
                        (((ASTTripleAtom)(child1)).type == 3)))){
            // The type-4 atom is always passed first, whichever order the two were written in.
            if (ty1 == 4) {
              sql =
                  getSQLforOptEqualComp((ASTTripleAtom) (child1), argSQLs[0],
                                        (ASTTripleAtom) (child2), "=", varMap);
              writtenStd = true;
            } else {
              sql =
                  getSQLforOptEqualComp((ASTTripleAtom) (child2), argSQLs[1],
                                        (ASTTripleAtom) (child1), "=", varMap);
              writtenStd = true;
            }
          }
        }

        // Any pair not handled by the two forms above falls back to comparing term values.
        if (!writtenStd){
          sql = "(" + getSameTermVal(child1, argSQLs[0], varLTMap) + " = " +
                getSameTermVal(child2, argSQLs[1], varLTMap) + ")";
        }

      }
    } else if (name.equals("ISURI") || name.equals("ISIRI")) {


      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType){
        
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+
          "then 0 "+
          "else NULL end), NULL) = 1)";
          break;
        case 3:
        case 8:
        case 21:
        case 23:
        case 25:
          {
            argSQLs[0] = "(NVL2(" + argSQLs[0] + ", 0" + ", null) = 1)";
            break;
          }
        case 4:
        {
            String colToCheck;
            // Subquery alias columns carry the value type under the $RDFVTYP suffix instead of
            // .VALUE_TYPE.
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + "$RDFVTYP", false,
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + ".VALUE_TYPE", false, false);
            }
            // NVL2 makes an unbound variable give NULL, so the test is unknown rather than false.
            argSQLs[0] =
                "NVL2(" + colToCheck + ", " + "(CASE WHEN " + colToCheck +
                " IN ('UR','URI') " +
                "THEN 1" + " ELSE 0 END),\n" + " NULL)" + " = 1";
            break;
        }
        case 5:
        case 6:
        {
          argSQLs[0] = "(NVL2(" + argSQLs[0] + ", 1" + ", NULL" + ") = 1)";
          break;
        }
        case 27:
          argSQLs[0] =
              "NVL2(" +
              argSQLs[0]+".VALUE_TYPE"+ ", " + "(CASE WHEN " + argSQLs[0]+".VALUE_TYPE" +
              " IN ('URI','UR') " +
              "THEN 1 " + "ELSE 0 END),\n " + "NULL) = 1";
          break;          
        case 28:
          argSQLs[0] =
              "NVL2(" +
              "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + "), " + "(CASE WHEN " + "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + ")" +
              " IN ('URI','UR') " +
              "THEN 1 " + "ELSE 0 END),\n " + "NULL) = 1";
          break;
        // Other codes are never IRIs.
        default:
          argSQLs[0] = "(1 = 0)";
        }
      }
      sql = concatStrArray(argSQLs, " ");


    } else if (name.equals("ISBLANK")) {


      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch(childRetType){
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+ 
          "then 0 "+
          "else NULL end), NULL) = 1)";
          break;
          
        case 3:
        case 5:
        case 6:
        case 8:
        case 21:
        case 23:
        case 25:
        {
          argSQLs[0] =
              "(NVL2(" +
              argSQLs[0] + ", 0" + ", NULL" + ") = 1)";
          
          break;
        }
        case 4:
          {
            String colToCheck;
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + "$RDFVTYP", false,
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom) (child)).name,
                                 argSQLs[0] + ".VALUE_TYPE", false, false);
            }
            argSQLs[0] =
                "NVL2(" + colToCheck + ", " + "(CASE WHEN " + colToCheck +
                " IN ('BN','BLN') " +
                "THEN 1" + " ELSE 0 END),\n " + " NULL)" + " = 1";
            break;

          }

        case 27:
          argSQLs[0] =
              "NVL2(" +
              argSQLs[0]+".VALUE_TYPE"+ ", " + "(CASE WHEN " + argSQLs[0]+".VALUE_TYPE" +
              " IN ('BN','BLN') " +
              "THEN 1 ELSE 0 " + "END),\n " +"NULL) = 1";
          break;          

        case 28:
          argSQLs[0] =
              "NVL2(" +
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+"), " + "(CASE WHEN " + "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" +
              " IN ('BN','BLN') " +
              "THEN 1 ELSE 0 " + "END),\n " +"NULL) = 1";
          break;
          
        // Other codes are never blank nodes.
        default:
        {
          argSQLs[0] = "(1 = 0)";
        }
          
        }
      }
      sql = concatStrArray(argSQLs, " ");

    } 

    else if (name.equals("ISLITERAL")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child1 = (SimpleNode)bic.jjtGetChild(0);
        int childType = getNodeRetType(child1, varLTMap, ctx);
        
        switch (childType){        
        case 2:
          argSQLs[0] = "(NVL((case when((" + argSQLs[0] + ") OR (NOT("+ argSQLs[0]+"))) "+ 
          "then 1 "+
          "else NULL end), NULL) = 1)";
          break;

        case 3:
        case 8:
        case 21:
        case 23:
        case 25:
        {
          argSQLs[0] = "(NVL2(" + 
                             argSQLs[0] +
                             ", 1" + ", NULL" + ") = 1)";
          
          break;
          
        }

        case 4:
          {
            String colToCheck;
            if (isSubQAlias(argSQLs[0])) {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom)(child1)).name, 
                                 argSQLs[0] + "$RDFVTYP", 
                                 false, 
                                 false);
            } else {
              colToCheck =
                  wrapVColForAgg(((ASTTripleAtom)(child1)).name, 
                                 argSQLs[0] + ".VALUE_TYPE", 
                                 false, 
                                 false);
            }
            argSQLs[0] = 
                  "NVL2(" +colToCheck +", " +                 
                  "(CASE WHEN " + 
                  colToCheck +
                  " IN ('LIT', 'PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@') THEN 1 " +
                  "ELSE 0 END),\n "  +
                  " NULL)" +
                  " = 1";
            break;
          }
          
        case 5:
        case 6:
        { 
              argSQLs[0] = "(NVL2(" + 
              argSQLs[0] +
              ", 0" + ", NULL" + ") = 1)";

          break;
        }

        case 27:
                {
                  argSQLs[0] =
                      "NVL2(" + argSQLs[0] +".VALUE_TYPE" + ", " +
                      "(CASE WHEN (" + 
                      argSQLs[0] + ".VALUE_TYPE" +
                      " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) " + 
                      "THEN 1 ELSE 0 " + 
                      "END),\n " +
                      "NULL) = 1";
                  break;

                }
        case 28:
        {
          String vtypCall =
              "NVL2(" + 
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+"), " +"(CASE WHEN (" + 
              "MDSYS.SDO_RDF.VTYPE("+argSQLs[0]+")" +
              " IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT')) " + 
              "THEN 1 ELSE 0 " + 
              "END),\n " +"NULL) = 1";
          argSQLs[0] = vtypCall;
          break;
        }
        
        // Other codes always count as literals.
        default:
        {
          argSQLs[0] = "(1 = 1)";
        }

        }
      }
      sql = concatStrArray(argSQLs, " ");

    } else if (name.equals("REGEX") || name.equals("REPLACE")) {

      boolean isRegex = name.equals("REGEX");
      // REPLACE takes one more argument than REGEX before the optional flags
      int nargsReq = isRegex ? 2 : 3;
      SimpleNode child;
      
      String coalsecencegFuncCall = "";
      
      
      // REPLACE gets its argument lists from sparqlCOALESCEList instead. Those lists are used only
      // when CLOB expressions are supported.
      if(isRegex)
      {
        // Only the text and the pattern are rewritten here. A flags argument at index 2 is read
        // unchanged by getRegexFlag below.
        for (int i = 0; i < nargsReq; i++) {
          child = (SimpleNode) bic.jjtGetChild(i);
          int childRetType = getNodeRetType(child, varLTMap, ctx);
          
          switch(childRetType) {
          case 2:
            argSQLs[i] = wrapSQLforBooleanNoQuotes(argSQLs[i]);
            break;
          case 3:
            argSQLs[i] = wrapNumericforVCHARcomp(argSQLs[i]);
            break;
          case 4:
            {
              if (!isSubQAlias(argSQLs[i])) {
                argSQLs[i] = argSQLs[i]+".VNAME_PREFIX || "+argSQLs[i]+".VNAME_SUFFIX";
              }
              argSQLs[i] = wrapVColForAgg(((ASTTripleAtom) (child)).name, argSQLs[i],false, false);
              break;
            }          
          case 6:
            argSQLs[i] = stripEnclosingChars(argSQLs[i]);
            break;
          case 21:
          case 23:
            argSQLs[i] = wrapSQLforCLOBcomp(argSQLs[i]);
            break;
          case 25:
            argSQLs[i] = wrapSQLforGEOMtoVC(argSQLs[i]);
            break;
          case 27:
            argSQLs[i] = argSQLs[i] + ".VALUE_NAME";
            // Only the pattern, at index 1, has its backslashes removed. The source text keeps
            // them.
            if (i == 1)
              argSQLs[i] = "REPLACE(" + argSQLs[i] + ",'\\','')";
            break;
          case 28:
            argSQLs[i] = "MDSYS.SDO_RDF.VNAME(" + argSQLs[i] + ")";
            if (i == 1)
              argSQLs[i] = "REPLACE(" + argSQLs[i] + ",'\\','')";
            break;
          default:
            if(i == 1)
              argSQLs[i] = removeEscapeChars(argSQLs[i]);
          
          }
          
        }
      }
      else
      {
        coalsecencegFuncCall = 
            sparqlCOALESCEList(bic, 
                                       argSQLs, 
                                       varLTMap);
      }
      
      
      String flagsToUseStr = null;
      // Arguments past the required ones are the flags. Without them flagsToUseStr stays null.
      if (bic.jjtGetNumChildren() > nargsReq)
        flagsToUseStr = getRegexFlag(argSQLs[nargsReq]);

      // REGEXP_INSTR with start 1, occurrence 1 and return option 0 gives the start position of
      // the first match, so > 0 means the pattern matched anywhere. The flags are its sixth
      // parameter, so the flagged form must spell out the three before them.
      if (isRegex) {
        if (flagsToUseStr != null)
          sql =
              "(REGEXP_INSTR(" + argSQLs[0] + ", " + argSQLs[1] + ", 1,1,0, " +
              flagsToUseStr + ") > 0)";
        else
          sql = "(REGEXP_INSTR(" + argSQLs[0] + ", " + argSQLs[1] + ") > 0)";
      } else {

        if (ctx.clobExpSupport){
          
          String funcName = "sem_apis.sparql_replace";
          
          if (flagsToUseStr != null)
            sql = funcName + "(" + coalsecencegFuncCall +","+ flagsToUseStr+ ")";
          else
            sql = funcName+ "(" + coalsecencegFuncCall + ", NULL)";
        } else {
          
          
          // Row i holds the six decomposeRDFTerm outputs of argument i. Outputs 1 and 2 are
          // concatenated to rebuild each argument's text.
          String[][][] rdfTermDecomposeResultSet = new String[3][6][1];
          
          for (int i = 0; i < 3; i++) {
           
            SimpleNode expNode = (SimpleNode)bic.jjtGetChild(i);
            
            decomposeRDFTerm(expNode, argSQLs[i], varLTMap, 
                             rdfTermDecomposeResultSet[i][0], 
                             rdfTermDecomposeResultSet[i][1], 
                             rdfTermDecomposeResultSet[i][2], 
                             rdfTermDecomposeResultSet[i][3], 
                             rdfTermDecomposeResultSet[i][4],
                             rdfTermDecomposeResultSet[i][5]);
          }
          String srcExprCall = 
              rdfTermDecomposeResultSet[0][1][0]+"||"+rdfTermDecomposeResultSet[0][2][0];
          String matchStrExprCall =      
              "REPLACE(" +rdfTermDecomposeResultSet[1][1][0]+"||"+rdfTermDecomposeResultSet[1][2][0] + ", '\\\\', '\\')";
          
          String matriceStrExprCall =
              rdfTermDecomposeResultSet[2][1][0]+"||"+rdfTermDecomposeResultSet[2][2][0];
          
          // Oracle's REGEXP_REPLACE marks back-references as \n, so each $ followed by one digit
          // and not preceded by a backslash is rewritten to a backslash and that digit. Each match
          // consumes the character before the $, so adjacent references need a second pass: "$1$2"
          // becomes "\1$2" after the first pass and "\1\2" after the second. The last two passes
          // likewise turn two backslashes followed by $ into a bare $, which the replacement then
          // copies as text.
          String modifiedMatriceStrExprCall = 
              "REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(\n"+
                  matriceStrExprCall+
                  ",'([^\\\\]|^)\\$([[:digit:]]{1})','\\1\\\\\\2')"+
                  "\n,'([^\\\\]|^)\\$([[:digit:]]{1})','\\1\\\\\\2')"+
                  "\n,'([^\\\\]|^)\\\\\\\\\\$','\\1$')"+
                  "\n,'([^\\\\]|^)\\\\\\\\\\$','\\1$')";
          
          // A null flagsToUseStr is printed by Java as null, so NVL2 picks the plain
          // three-argument call. Otherwise it picks the long form: start at position 1, occurrence
          // 0 (every match), then the flags.
          String  caseWhenFragment = 
              "(NVL2("+flagsToUseStr+", "+              
              "\nREGEXP_REPLACE(" +srcExprCall+
              ","+matchStrExprCall+
              ","+modifiedMatriceStrExprCall+
              ",1,0,"+flagsToUseStr+")," +
              "\nREGEXP_REPLACE(" +srcExprCall+
              ",\n"+matchStrExprCall+
              ",\n"+modifiedMatriceStrExprCall+
              ")))";
          
          String ttypeCall = rdfTermDecomposeResultSet[0][0][0];
          String vIDCall = rdfTermDecomposeResultSet[0][3][0];
          String litTypeCall = rdfTermDecomposeResultSet[0][4][0];
          
          // The result is NULL unless all three arguments have one of the listed literal value
          // types and every output 3, read as xsd:string when NULL, equals xsd:string. Only then
          // is the replaced text composed into a term, whose remaining parts come from the first
          // argument.
          String caseWhenConstructFragment = "(CASE WHEN (";
          
          for(int i = 0; i< 3; i++){
            if(i > 0){
              caseWhenConstructFragment+="\nOR ";
            }
            caseWhenConstructFragment+= rdfTermDecomposeResultSet[i][0][0]+ " NOT IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'LIT', 'CPLL','CPLL@','CTLL') "; 
          }
              
          caseWhenConstructFragment+=") THEN NULL";
          caseWhenConstructFragment+="\nWHEN (";
          
          for(int i = 0; i< 3; i++){
            if(i > 0){
              caseWhenConstructFragment+="\nAND ";
            }
            caseWhenConstructFragment+= "NVL("+rdfTermDecomposeResultSet[i][3][0]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'" ; 
          }
              
          caseWhenConstructFragment+=") \nTHEN "+termConstructorName+"("+
                               caseWhenFragment + 
                               ",\n"+
                               ttypeCall+
                               ",\n"+
                               vIDCall+
                               ",\n"+
                               litTypeCall+")";
          caseWhenConstructFragment+="\n ELSE NULL END)";
            
          sql = caseWhenConstructFragment;
          
        }
      }
    } else if (name.equals("ISNUMERIC")) {
      if (bic.jjtGetNumChildren() == 1) {
        SimpleNode child = (SimpleNode)bic.jjtGetChild(0);
        int childRetType = getNodeRetType(child, varLTMap, ctx);
        switch (childRetType) {
          
        case 3:
        case 12:
        {
          argSQLs[0] = "("+"NVL2(" + argSQLs[0] + ", 1" + ", NULL" + ") = 1)";
                      
          break;
        }
        // A value counts as numeric only with value type LIT or TL and one of the listed XSD
        // numeric datatypes. On subquery aliases the datatype column has the $RDFLTYP suffix.
        case 4:
        {
          String valRefExpr;
          String typeRefExpr;
          
          if (isSubQAlias(argSQLs[0])) {
            typeRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + "$RDFVTYP", 
                               false, 
                               false);
            valRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + "$RDFLTYP", 
                               false, 
                               false);
          } else {
            typeRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + ".VALUE_TYPE", 
                               false, 
                               false);
            valRefExpr =
                wrapVColForAgg(((ASTTripleAtom) (child)).name, 
                               argSQLs[0] + ".LITERAL_TYPE", 
                               false, 
                               false);
          }
                
          //a value type is literal and the corresponding literal type is numeric
          argSQLs[0] = "NVL2("+typeRefExpr+", "   +
                       "(CASE WHEN "+ "(" +typeRefExpr+" IN ('LIT','TL')) AND \n"+
                       "(" +valRefExpr +" IN ('"+
                        "http://www.w3.org/2001/XMLSchema#double"+"','"+
                        "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                        "http://www.w3.org/2001/XMLSchema#float"+"','"+
                        "http://www.w3.org/2001/XMLSchema#int"+"','"+
                        "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                        "http://www.w3.org/2001/XMLSchema#long"+"','"+
                        "http://www.w3.org/2001/XMLSchema#short"+"','"+
                        "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                        "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                        "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                        "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                        " THEN 1 "+ 
                        "ELSE 0 END),\n "+
                        " NULL)" +
                        " = 1";
          break;
        }
        case 27:
          argSQLs[0] = "NVL2("+
                       argSQLs[0] + ".VALUE_TYPE, " +
                       "(CASE WHEN (" +
                       argSQLs[0] + ".VALUE_TYPE" +
                       " IN ('LIT', 'TL')) AND \n" +
                       "(" +
                       argSQLs[0] + ".LITERAL_TYPE" +
                       " IN  ('"+
                              "http://www.w3.org/2001/XMLSchema#double"+"','"+
                              "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                              "http://www.w3.org/2001/XMLSchema#float"+"','"+
                              "http://www.w3.org/2001/XMLSchema#int"+"','"+
                              "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                              "http://www.w3.org/2001/XMLSchema#long"+"','"+
                              "http://www.w3.org/2001/XMLSchema#short"+"','"+
                              "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                              "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                              "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                              "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                   "THEN 1 "+
                   "ELSE 0 "+
                   "END),"+"\n"+
                   "NULL) = 1"; 
          break;
        case 28:
          argSQLs[0] = "NVL2(" +
                       "MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + "), " +             
                       "(CASE WHEN " + 
                       "(" +"MDSYS.SDO_RDF.VTYPE(" + argSQLs[0] + ")" + 
                       " IN ('LIT', 'TL')) AND \n" +
                       "(" + "MDSYS.SDO_RDF.LTYPE(" + argSQLs[0] + ")" +
                       " IN  ('"+
                       "http://www.w3.org/2001/XMLSchema#double"+"','"+
                       "http://www.w3.org/2001/XMLSchema#decimal"+"','"+
                       "http://www.w3.org/2001/XMLSchema#float"+"','"+
                       "http://www.w3.org/2001/XMLSchema#int"+"','"+
                       "http://www.w3.org/2001/XMLSchema#integer"+"','"+
                       "http://www.w3.org/2001/XMLSchema#long"+"','"+
                       "http://www.w3.org/2001/XMLSchema#short"+"','"+
                       "http://www.w3.org/2001/XMLSchema#nonPositiveInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#negativeInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#byte"+"','"+
                       "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedByte"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedInt"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedLong"+"','"+
                       "http://www.w3.org/2001/XMLSchema#unsignedShort"+"','"+
                       "http://www.w3.org/2001/XMLSchema#positiveInteger"+"')) "+
                       "THEN 1 "+
                                    "ELSE 0 " +
                                    "END),\n" +
                                    "NULL) = 1";
          break;
        // Other codes give false when bound and unknown when unbound.
        default:
          argSQLs[0] = "(NVL2(" +argSQLs[0] + ", 0" + ", NULL) = 1)";
        }
      }
      sql = concatStrArray(argSQLs, " ");
      
    }else if (name.equals("IF")) {
      if (bic.jjtGetNumChildren() == 3) {
        SimpleNode n1 = ((SimpleNode) bic.jjtGetChild(0));
        SimpleNode n2 = ((SimpleNode) bic.jjtGetChild(1));
        SimpleNode n3 = ((SimpleNode) bic.jjtGetChild(2));
        // The condition's effective boolean value becomes 1, 0 or NULL for sparql_if.
        if (ctx.clobExpSupport)
          sql =
              "sem_apis.sparql_if ( \n(CASE WHEN " +
              getEBVSQL(n1, argSQLs[0], varLTMap) + " THEN 1 \n" +
              " WHEN NOT " + getEBVSQL(n1, argSQLs[0], varLTMap) +
              " THEN 0 \n ELSE NULL END)" + ",\n" +
              sparqlIFList(n2, n3, argSQLs, varLTMap) + ")";  

          
        else {
          String[][][] rdfTermDecomposeResultSet = new String[2][6][1];
          
          decomposeRDFTerm(n2, argSQLs[1], varLTMap, 
                           rdfTermDecomposeResultSet[0][0], 
                           rdfTermDecomposeResultSet[0][1], 
                           rdfTermDecomposeResultSet[0][2], 
                           rdfTermDecomposeResultSet[0][3], 
                           rdfTermDecomposeResultSet[0][4],
                           rdfTermDecomposeResultSet[0][5]);
          
          decomposeRDFTerm(n3, argSQLs[2], varLTMap, 
                           rdfTermDecomposeResultSet[1][0], 
                           rdfTermDecomposeResultSet[1][1], 
                           rdfTermDecomposeResultSet[1][2], 
                           rdfTermDecomposeResultSet[1][3], 
                           rdfTermDecomposeResultSet[1][4],
                           rdfTermDecomposeResultSet[1][5]);
          
          
          // When the condition is unknown neither branch matches, so the result is NULL.
          sql = "(CASE WHEN "+ getEBVSQL(n1, argSQLs[0], varLTMap)+"\nTHEN "+
          
          
          termConstructorName+
          "("
          +rdfTermDecomposeResultSet[0][1][0]+"||"+rdfTermDecomposeResultSet[0][2][0]+","
          
          +rdfTermDecomposeResultSet[0][0][0]+","
          
          +rdfTermDecomposeResultSet[0][3][0]+","
          +rdfTermDecomposeResultSet[0][4][0]+")"
          
          +"\nWHEN NOT "+ getEBVSQL(n1, argSQLs[0], varLTMap)+
          "\nTHEN "+
          termConstructorName+
          "("
          +rdfTermDecomposeResultSet[1][1][0]+"||"+rdfTermDecomposeResultSet[1][2][0]+","
          
          +rdfTermDecomposeResultSet[1][0][0]+","
          
          +rdfTermDecomposeResultSet[1][3][0]+","
          +rdfTermDecomposeResultSet[1][4][0]+")"
          
          +"\nELSE NULL END)";            
        }
      }
      
    } else if (name.equals("COALESCE")) {
      if (ctx.clobExpSupport) {
        String coalsecencegFuncCall = "";
        if (bic.jjtGetNumChildren() > 0)
          coalsecencegFuncCall =
              sparqlCOALESCEList(bic, argSQLs, varLTMap);
        else
          coalsecencegFuncCall =
              " SYS.ODCIVarchar2List(NULL),\n" + " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " SYS.ODCIVarchar2List(NULL),\n" +
              " MDSYS.RDF_CLOBS     (NULL)";
        sql =
            "sem_apis.sparql_coalesce ( \n" + coalsecencegFuncCall + ")";
      } else {
        // With no arguments the result is NULL.
        if (bic.jjtGetNumChildren() == 0)
          sql = "NULL";
        else {
          // Oracle's COALESCE needs at least two arguments, so a single argument is emitted bare.
          if (bic.jjtGetNumChildren() > 1)
            sql = "(COALESCE(";
          SimpleNode expNode = null;
          String[][][] rdfTermDecomposeResultSet =
              new String[bic.jjtGetNumChildren()][6][1];
          for (int i = 0; i < bic.jjtGetNumChildren(); i++) {
            expNode = (SimpleNode)bic.jjtGetChild(i);


            decomposeRDFTerm(expNode, argSQLs[i], varLTMap,
                             rdfTermDecomposeResultSet[i][0],
                             rdfTermDecomposeResultSet[i][1],
                             rdfTermDecomposeResultSet[i][2],
                             rdfTermDecomposeResultSet[i][3],
                             rdfTermDecomposeResultSet[i][4],
                             rdfTermDecomposeResultSet[i][5]);
            // Commas go only between the composed terms.
            if (i > 0)
              sql += ",";
            
            sql += termConstructorName+"("+
            rdfTermDecomposeResultSet[i][1][0]+"||"+rdfTermDecomposeResultSet[i][2][0]+",\n" +
            rdfTermDecomposeResultSet[i][0][0]    +",\n" +
            rdfTermDecomposeResultSet[i][3][0] +",\n" +
            rdfTermDecomposeResultSet[i][4][0] + ")";
          }
          if (bic.jjtGetNumChildren() > 1)
            sql += "))";
        }
      }
    } else if (name.equals("EXISTS") || name.equals("NOT EXISTS")) {

      // get list of common vars, generate distinct values query
      // and test the outer bindings for membership in it
      String exprMembership = "IN";
      String exprJoiner = "OR";


      // NOT EXISTS flips IN to NOT IN and the joiner from OR to AND, the negated form of the same
      // test.
      if (name.equals("NOT EXISTS")) {
        exprMembership = "NOT IN";
        exprJoiner = "AND";
      }
      

      // The nested pattern is translated on its own. The filter then tests the outer values of the
      // variables it shares with that pattern against the distinct values the pattern yields.
      SPARQLTreeNode gp = GenerateQuery.buildSPARQLTree(bic, ctx, 
          activeGraph,
          inScopeVars, pfInScopeVars);


      // Only shared variables take part in the membership test. The others stay local to the
      // nested pattern.
      Set filtVars = getVars();

      Set commonVars = GenerateQuery.getCommonVars(gp.getCumulativeVars(), filtVars);

      Set parentDefBound = this.defBoundVars;
      Set nestedDefBound = gp.getDefiniteBoundVars();

      Set maybeUnBound =
          GenerateQuery.getCommonVars(commonVars, gp.getRequiredLexVars());
      maybeUnBound.addAll(GenerateQuery.getCommonVars(commonVars, lexVars));

      String[] varNames = (String[])commonVars.toArray(new String[0]);
      String[] bindingCols =
          new String[commonVars.size()];
      String[] exprs = new String[commonVars.size()];
      String[] fBindingsCols =
          new String[commonVars.size()];
      String[] fExprs = new String[commonVars.size()];

      String distinctVarsSelect = "SELECT ";
      boolean hasUnbound = false;

      // A shared variable that is not definitely bound inside the pattern forces the path below.
      // That path needs currGpSQL and a SimpleSPARQLTreeNode.
      for (Iterator itr = commonVars.iterator(); itr.hasNext(); ) {
        String vName = (String)itr.next();
        if (!nestedDefBound.contains(vName)) {
          hasUnbound = true;
          break;
        }
      }
      String concatCall = "";
      if (commonVars.isEmpty()) {
        distinctVarsSelect += "1";
      } else {
        // firstCol turns true after the first column, so commas go only between columns.
        boolean firstCol = false;
        for (int i = 0; i < varNames.length; i++) {
          String vName = varNames[i];
          if (firstCol) {
            distinctVarsSelect+= ",";
            concatCall +=",";
           
          }
          firstCol = true;
          // Variables that may be unbound, or that need their lexical form, are compared by full
          // term text with '0' as the fallback. The rest are compared by VID with numeric 0, so
          // each fallback matches its column type.
          if (maybeUnBound.contains(vName)) {
            
            exprs[i] = getTermForVar(vName, "" + staticBoundTerms.get(vName.toUpperCase()));
            fExprs[i] = "\'0\'";
            bindingCols[i] = vName + "$RDFTERM";
            fBindingsCols[i] = "\'0\'";

            distinctVarsSelect += getTermForVar(vName, "E."+vName) +
                                  " AS " + vName + "$RDFTERM";
            concatCall +=getTermForVar(vName,"E."+vName);
            
          } else {
            
            exprs[i] =
                getVIDExpr(vName, "" + staticBoundTerms.get(vName.toUpperCase()),
                           varMap);
            fExprs[i] = "0";
            bindingCols[i] = vName + "$RDFVID";
            fBindingsCols[i] = "0";


            distinctVarsSelect += getVIDExpr(vName, "E."+vName, varMap) + " AS " + vName +
                                  "$RDFVID";
            concatCall +=  GenerateQuery.buildSafeToChar(getVIDExpr(vName, "E."+vName, varMap));
           
          }
        }
        if(commonVars.size()>1){
          String cond="COALESCE("+concatCall+")";
        }
      }


      String nonLocalFilterStr = "";
      try {
        GenerateQuery.prepareSTreeForTrans(gp, ctx, lexVars);
        List lNonLocalFilter = gp.getNonLocalFilters();
        Set nestedCumul = gp.getCumulativeVars();
        // Variables of filters that reach into the nested pattern are projected, so those filters
        // can be applied to alias E below.
        for (Iterator itr = lNonLocalFilter.iterator(); itr.hasNext(); ) {
          Filter f = (Filter)itr.next();
          Set fVars = GenerateQuery.getCommonVars(f.getfJoinVars(), nestedCumul);
          gp.addProjectVars(fVars); // add filter tree variables to the
          // project list
        }

        // Shared variables that may be unbound are projected so their term text can be compared.
        gp.addProjectVars(GenerateQuery.getCommonVars(gp.getCumulativeVars(),
                                                      maybeUnBound));
        String existsSubQSQL = "";

        // With every shared variable definitely bound, the pattern translates standalone.
        // Otherwise it is translated against the enclosing group's SQL and variable sets. A
        // missing enclosing SQL, or any other node type, raises RDFException.
        if (!hasUnbound)
          existsSubQSQL = gp.toSQL();
        else {
          String eNSS = "potentially unbound variables are not " +
                        "supported inside EXISTS and NOT EXISTS in this context";
          if (this.currGpSQL == null)
            throw new RDFException(eNSS);
          try {
            existsSubQSQL =
                    ((SimpleSPARQLTreeNode) gp).toSQL(this.currGpSQL, this.gpVars, this.defBoundVars, 
                                                      this.gpProjVars, this.gpLexVars, this.gpVars);
          } catch (ClassCastException exc) {
            throw new RDFException(eNSS);
          }
        }

        StringBuffer sbExistsFilterStr = new StringBuffer("");        


        // Copies keep the caller's maps unchanged while the nested pattern's variables are
        // redirected to columns of alias E.
        Map filtVarMap = new HashMap(staticBoundTerms);
        Map filtVIDMap = null;
        if (varMap != null)
          filtVIDMap = new HashMap(varMap);

        for (Iterator varItr = gp.getCumulativeVars().iterator();
             varItr.hasNext(); ) {
          String vName = (String)varItr.next();
          filtVarMap.put(vName, "E." + vName);
          if (filtVIDMap != null)
            filtVIDMap.put(vName, "E." + vName + "$RDFVID");
        }

        for (Iterator itr = lNonLocalFilter.iterator(); itr.hasNext(); ) {
          Filter f = (Filter)itr.next();
          sbExistsFilterStr.append("\nAND " +
                                   f.toSQL(filtVarMap, filtVIDMap, varLTMap, fHandlers));
        }

        nonLocalFilterStr = sbExistsFilterStr.toString();

        String batchjoinTable =
            distinctVarsSelect + "\n" + "FROM (\n" +
            existsSubQSQL + ") E\n" +

            "WHERE (1=1)" +
            nonLocalFilterStr;


        // With no shared variable, the test only asks whether the subquery returns any row, as 1
        // IN (SELECT 1 ...).
        if (commonVars.isEmpty()) {
          //If no variables are bound from the outer part of the query, do not optimize.
          nonLocalFilterStr = "(1\n" + exprMembership + "\n" + "(" +
                              batchjoinTable + "))";
        } else {
          nonLocalFilterStr = "(" + GenerateQuery.buildMaskedInListClause(varNames, parentDefBound,
                                  nestedDefBound, 
                                  exprs, 
                                  bindingCols, fExprs, 
                                  fBindingsCols,
                                  batchjoinTable, 
                                  "E", 
                                  exprMembership,
                                  exprJoiner, 
                                  true) + ")";
          
        }

        sql = nonLocalFilterStr;

      } catch (TypeException exc) {
        // A TypeException from preparing or translating the nested pattern is rethrown as
        // RDFException with the same message.
        throw new RDFException(exc.getMessage());
      }

      


    } else {

      List extFuncArgs = prepareExtFuncArgs(bic, argSQLs, varLTMap, 0);

      // Names not handled above go to the handler registered under that exact name.
      FilterFuncHandler fHandler = fHandlers.get(name);

      // An unknown name raises RDFException.
      if (fHandler == null) // Throw exception if function not supported
        throw(new RDFException("Unsupported Function: " + name));



      String baseURI = "";

      //used for IRI and URI when a base URI is set
      if ((name.equals("IRI") || name.equals("URI")) && ctx.baseURIset == 1) {
        baseURI = ctx.baseURI;
      }

      sql = fHandler.genSQL(extFuncArgs, name, baseURI);
    }
    return sql;
  }
}
