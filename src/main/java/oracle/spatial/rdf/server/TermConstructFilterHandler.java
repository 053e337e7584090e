/*
 * Translates SPARQL term-constructing functions (URI or IRI, BNODE, STRLANG, STRDT, TIMEZONE or
 * TZ, UUID and STRUUID) into SQL expression text. Each argument arrives as an array of SQL
 * fragments describing one term. For all functions except the UUID pair, genSQL picks one of three
 * forms from flags on the shared SQLGenContext. With clobExpSupport it calls a sem_apis function.
 * When rdftStrExp is set or the input is nested, it calls an mdsys.sdo_rdf function over a term
 * built by QueryUtils.buildOptTerm. Otherwise it emits an inline CASE expression that validates
 * the input before composing a new term.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class TermConstructFilterHandler implements FilterFuncHandler {

  public static final String BASE_URI =
    "BASE_URI";
  public static final String URI_FUNC =
    "URI";
  public static final String IRI_FUNC =
    "IRI";
  public static final String BNODE_FUNC =
    "BNODE";
  public static final String STRLANG_FUNC =
    "STRLANG";
  public static final String STRDT_FUNC =
    "STRDT";
  public static final String TIMEZONE_FUNC =
    "TIMEZONE";
  public static final String TZ_FUNC =
    "TZ";
  public static final String UUID_FUNC =
    "UUID";
  public static final String STRUUID_FUNC =
    "STRUUID";

  public static final String URI_OP = "sem_apis.sparql_uri";
  public static final String BNODE_OP = "sem_apis.sparql_bnode";
  public static final String STRLANG_OP = "sem_apis.sparql_strlang";
  public static final String STRDT_OP = "sem_apis.sparql_strdt";  
  public static final String TIMEZONE_OP = "sem_apis.sparql_timezone";
  public static final String UUID_OP = "sem_apis.sparql_uuid";
  public static final String STRUUID_OP = "sem_apis.sparql_struuid";

  public static final String URI_VC_OP = "mdsys.sdo_rdf.sparql_uri";
  public static final String BNODE_VC_OP = "mdsys.sdo_rdf.sparql_bnode";
  public static final String STRLANG_VC_OP = "mdsys.sdo_rdf.sparql_strlang";
  public static final String STRDT_VC_OP = "mdsys.sdo_rdf.sparql_strdt";
  
  public static final String EXPAND_URI = "sdo_rdf.expand_uri_w_base";

  /**
   * Generation context whose flags are read on every call and decide which SQL form is produced.
   */
  private SQLGenContext ctx;

  public TermConstructFilterHandler(SQLGenContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public String genSQL(List<String[]> args, String funcName, String options)
      throws RDFException {
    // Returned unchanged, as an empty string, when funcName matches none of the branches below.
    String sql = "";
    // When exact expressions are off, the canonical compose function is used and exactFlag becomes
    // 1; the mdsys STRLANG and STRDT calls receive that flag as their last argument.
    String composeFunc = "sem_apis.compose_rdf_term";
    String exactFlag = "0";
    if(!ctx.useExactForExpr) {
      composeFunc = "sem_apis.compose_canon_term";
      exactFlag = "1";
    }
    // A nested input selects the mdsys form unless ctx.noRdftStrExp is set.
    int nested = 0;
    if (options.contains("NESTED_INPUT=TRUE"))
      nested = 1;
    if (funcName.equals(URI_FUNC) || funcName.equals(IRI_FUNC)) {
      
      /* check for BASE_URI option */
      String baseUri = QueryUtils.extractPlainOption(options, BASE_URI);
      if(baseUri == null) {
        baseUri = "";
      }
      // Doubles single quotes so the base URI can sit inside a SQL string literal, turning a'b
      // into a''b. A missing option becomes empty, which in the inline form skips the
      // expand_uri_w_base wrapper.
      baseUri = baseUri.replace("'", "''");
      
      if(ctx.clobExpSupport) {
        // This form passes only the fragments at indexes 1 to 5 plus the quoted base URI; index 0
        // is not used.
        sql = URI_OP + "(" + args.get(0)[1] + "," + args.get(0)[2]
            + "," + args.get(0)[3] + "," + args.get(0)[4] + ","
            + args.get(0)[5] + ", '" + baseUri + "')";
      } else {
        if(ctx.rdftStrExp || (nested == 1 && ! ctx.noRdftStrExp)) {
          String uriExpr = QueryUtils.buildOptTerm(args.get(0));
          sql = URI_VC_OP + "(" + uriExpr + ",'" + baseUri + "')";
        } else {
          String uriExpr = args.get(0)[0];
          if(baseUri.length() > 0) {
            uriExpr = EXPAND_URI + "('" + baseUri + "'," + uriExpr + ")";
          }    
          // A URI is produced only when the input is a plain, typed or URI term whose index 4 is
          // null or xsd:string and whose index 5 is null; any other input gives NULL.
          sql = "\n(CASE WHEN ((" + args.get(0)[1] + " IN "
            + "('PL','PLL','LIT','CPLL')" + "\n" + "OR " + args.get(0)[1] + " IN "
            + "('TL','TLL','CTLL')" + "\n" + "OR " + args.get(0)[1] + " IN "
            + "('UR','URI')" + ")" + "\n" + "AND NVL(" + args.get(0)[4]
            + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '"
            + "http://www.w3.org/2001/XMLSchema#string" + "'\n" 
            + "AND " + args.get(0)[5] + " IS NULL)\n"
              + "THEN " + composeFunc + "(" + uriExpr + ",'URI',"
            + args.get(0)[4] + "," + args.get(0)[5] + ")\n" + "ELSE NULL END)";
        }
      }
    }
    if (funcName.equals(BNODE_FUNC)) {
      if(ctx.clobExpSupport) {
        String bnodeOp = BNODE_OP;
        // With an argument the trailing flag is 0; with none, every term field is NULL and the
        // flag is 1, matching the bnodeType values of the mdsys form.
        if(args.size() > 0) {
          sql = bnodeOp + "(" + args.get(0)[1] + "," + args.get(0)[2]
              + "," + args.get(0)[3] + "," + args.get(0)[4] + "," 
              + args.get(0)[5] + ", 0)";        
        } else {
          sql = bnodeOp + "(NULL,NULL,NULL,NULL,NULL,1)";
        }
      } else {
        if(ctx.rdftStrExp || (nested == 1 && ! ctx.noRdftStrExp)) {
          String bnodeType = "1";
          String bnodeExpr = "NULL";
          if(args.size() > 0) {
            bnodeType = "0";
            bnodeExpr = QueryUtils.buildOptTerm(args.get(0));
          }
          sql = BNODE_VC_OP + "(" + bnodeExpr + "," + bnodeType + ")";
        } else {
          if(args.size() > 0) {
            // The label is '_:bn' followed by the text of a hash of the value, so equal input
            // strings give equal blank node labels.
            String bNodeExpr = "'_:bn' || " +
              QueryUtils.buildSafeToChar("SYS_OP_COMBINED_HASH(" + args.get(0)[0] + ")");   
            // Unlike URI, URI-typed inputs are rejected here; only plain or typed literals with
            // index 4 null or xsd:string and index 5 null give a blank node.
            sql = "\n(CASE WHEN ((" + args.get(0)[1] + " IN "
                + "('PL','PLL','LIT','CPLL')" + "\n" + "OR " + args.get(0)[1] + " IN "
                + "('TL','TLL','CTLL')" + ")" + "\n" + "AND NVL(" + args.get(0)[4]
                + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '"
                + "http://www.w3.org/2001/XMLSchema#string" + "'\n" 
                + "AND " + args.get(0)[5] + " IS NULL)\n"
                + "THEN " + composeFunc + "(" + bNodeExpr + ","
                + "'BLN','','')\n" + "ELSE NULL END)";
          } else {
            // With no argument, each evaluation of sys_guid gives a fresh lowercase hex label.
            sql = composeFunc + "('_:bn' || nls_lower(rawtohex(sys_guid())),"
              + "'BLN','','')";
          }
        }
      }
    }
    if (funcName.equals(STRLANG_FUNC)) {
      if(ctx.clobExpSupport) {
        // Reads indexes 1 to 6 of the first argument, so that array must hold at least seven
        // elements.
        sql = STRLANG_OP + "(" + args.get(0)[1] + "," + args.get(0)[2]
            + "," + args.get(0)[3] + "," + args.get(0)[4] + "," 
            + args.get(0)[5] + "," + args.get(0)[6] + "," + args.get(1)[1]
            + "," + args.get(1)[2] + "," + args.get(1)[3] + "," + args.get(1)[4]
            + "," + args.get(1)[5] + ")";
      } else {
        if(ctx.rdftStrExp || (nested == 1 && ! ctx.noRdftStrExp)) {
          String strlangOp = STRLANG_VC_OP;
          String strExpr1 = QueryUtils.buildOptTerm(args.get(0));
          String strExpr2 = QueryUtils.buildOptTerm(args.get(1));
          sql = strlangOp + "(" + strExpr1 + "," + strExpr2 + "," + exactFlag + ")";
        } else {
          // Both arguments must be plain literals with null index 4 and 5. The new literal takes
          // the first value, its index 4 as datatype and the second value as the fourth compose
          // argument.
          sql = "\n(CASE WHEN ((" + args.get(0)[1] + " IN "
              + "('PL','PLL','LIT','CPLL')" + " AND " + args.get(1)[1] + " IN "
              + "('PL','PLL','LIT','CPLL')" + ")" + "\n" + "AND (" + args.get(0)[4]
              + " IS NULL AND " + args.get(1)[4] + " IS NULL)\n" + "AND ("
              + args.get(0)[5] + " IS NULL AND " + args.get(1)[5]
              + " IS NULL))\n" + "THEN " + composeFunc + "(" + args.get(0)[0]
              + ",'LIT'," + args.get(0)[4] + "," + args.get(1)[0] + ")\n"
              + "ELSE NULL END)";
        }
      }
    }
    if(funcName.equals(STRDT_FUNC)) {
      if(ctx.clobExpSupport) {
        sql = STRDT_OP + "(" + args.get(0)[1] + "," + args.get(0)[2]
            + "," + args.get(0)[3] + "," + args.get(0)[4] + "," 
            + args.get(0)[5] + "," + args.get(0)[6] + ","
            + args.get(1)[1] + "," + args.get(1)[2] + "," + args.get(1)[3] + ")";
      } else {
        if(ctx.rdftStrExp || (nested == 1 && ! ctx.noRdftStrExp)) {
          String strdtOp = STRDT_VC_OP;
          String strExpr1 = QueryUtils.buildOptTerm(args.get(0));
          String strExpr2 = QueryUtils.buildOptTerm(args.get(1));
          sql = strdtOp + "(" + strExpr1 + "," + strExpr2 + "," + exactFlag + ")";        
        } else {
          // The second argument must be a URI; its value becomes the datatype of the composed
          // literal.
          sql = "\n(CASE WHEN ((" + args.get(0)[1] + " IN  " + "('PL','PLL','LIT','CPLL')"
              + " AND " + args.get(1)[1] + " IN " + "('UR','URI')" + ")" + "\n"
              + "AND (" + args.get(0)[4] + " IS NULL)\n" + "AND ("
              + args.get(0)[5] + " IS NULL))\n" + "THEN " + composeFunc + "(" + args.get(0)[0]
              + ",'LIT'," + args.get(1)[0] + ","+ args.get(0)[5] + ")\n"
              + "ELSE NULL END)";
        }
      }
    }
    if (funcName.equals(TIMEZONE_FUNC) || funcName.equals(TZ_FUNC)) {
      
      // TIMEZONE yields a dayTimeDuration literal and TZ a plain string; this flag selects the
      // pieces built below and is passed to the sem_apis function.
      int isTimezone = 0;
      if(funcName.equals(TIMEZONE_FUNC)) {
        isTimezone = 1;
      }
      if (ctx.clobExpSupport) {
        sql = TIMEZONE_OP + "(" + args.get(0)[1] + "," + args.get(0)[2]
            + "," + args.get(0)[3] + "," + args.get(0)[4] + "," 
            + args.get(0)[5] + "," + isTimezone + ")";
      } else {
        // True when the lexical form ends in Z, or in an offset such as -05:30 where the
        // sixth-last character is a sign and the third-last a colon.
        String tzCheckExpr = "((SUBSTR(" + args.get(0)[0] + ",-1,1) = 'Z') OR "
            + "((SUBSTR(" + args.get(0)[0] + ",-6,1) IN ('+','-')) AND "
            + "(SUBSTR(" + args.get(0)[0] + ",-3,1) = ':')))";
        String castType = "";
        String castDynLiteral = "";
        // Reparses the value as a timestamp with zone and reads the offset from the end of its
        // text; for -05:30, tzsign is '-', tzhour 5 and tzminute 30.
        String timestampStr = "TO_CHAR(TO_TIMESTAMP_TZ(" + args.get(0)[0] + ","
            + "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'" + "))";
        String tzhour = "TO_NUMBER(SUBSTR(" + timestampStr + ",-5,2),'99')";
        String tzminute = "TO_NUMBER(SUBSTR(" + timestampStr + ",-2,2),'99')";
        String tzsign = "SUBSTR(" + timestampStr + ",-6,1)";
        // An hour outside -12 to 14, or 60 or more minutes, falls through to tzExprEmpty.
        String tzoffsetCheckExpr = "(-12<=" + tzhour + " AND " + tzhour
            + "<= 14 AND " + tzminute + "< 60)";
        String tzExpr = "";
        String tzExprLong = "";
        String tzExprZ = "";
        String tzExprEmpty = "";
        if (isTimezone == 1) {
          castType = "http://www.w3.org/2001/XMLSchema#" + "dayTimeDuration";
          castDynLiteral = "'" + castType + "'";
          tzExprEmpty = "NULL";
          tzExprZ =
              composeFunc + "('PT0S','LIT','" + castType + "','')";          
          // For -05:30 this builds '-PT5H'. tzExprLong appends the minutes padded to two digits to
          // give '-PT5H30M', and uses tzExpr alone when the minutes are 0.
          String tzdurPart = tzsign + " || 'PT' || "
              + QueryUtils.buildSafeToChar(tzhour) + " || 'H'";
          tzExpr =
              composeFunc
                  + "("
                  + tzdurPart
                  + ",'LIT',"
                  + castDynLiteral + ",'')";
          tzExprLong =
              "(CASE WHEN " + tzminute + " > 0 THEN "
                  + composeFunc + "(" + tzdurPart
                  + "|| SUBSTR(TO_CHAR(" + tzminute
                  + ",'099',"+"'NLS_Numeric_Characters=''.,''')" + ",-2,2)"
                  + " || 'M'," + "'LIT','" + castType
                  + "','')\n            ELSE " + tzExpr + " END)";          
        } else {
          // TZ returns the last six characters of the timestamp text, such as -05:30. It returns Z
          // for a zero offset and an empty literal when the zone is missing or out of range.
          tzExprEmpty = composeFunc + "('','LIT','','')";
          tzExprZ = composeFunc + "('Z','LIT','','')";
          tzExpr = composeFunc + "(SUBSTR(" +
             timestampStr + ",-6,6),'LIT','','')";
          tzExprLong = tzExpr;
        }
        
        // Only xsd:dateTime inputs with a non-null index 1 are examined; any other input yields
        // NULL.
        sql = "\n(CASE WHEN (" + args.get(0)[1] + " IS NOT NULL AND "
            + args.get(0)[4] + " = '" + "http://www.w3.org/2001/XMLSchema#dateTime" + "')\n"
            + "THEN (CASE WHEN " + tzCheckExpr + "\n" + "THEN (CASE WHEN "
            + tzoffsetCheckExpr + " THEN \n"
            + "(CASE WHEN " + tzhour + " = 0 AND " + tzminute + " = 0 THEN " 
            + tzExprZ + "\n" + "ELSE " + tzExprLong + " END)\n"
            + "ELSE " + tzExprEmpty + " END)\n" + "ELSE "
            + tzExprEmpty + " END)\n" + "ELSE NULL END)";
      }
    }
    // Matches both UUID and STRUUID; neither reads args, and each emits a call with no arguments.
    if(funcName.contains(UUID_FUNC)) {
      if(funcName.equals(UUID_FUNC)) {
        sql = UUID_OP + " ()";        
      } else {
        sql += STRUUID_OP + " ()";
      }
    }
    return sql;
  }
}
