/*
 * Turns SPARQL string filter functions into SQL text for a generated query. The caller passes one
 * String array per argument, the function name and an option string. genSQL builds the SQL in one
 * of three ways, chosen by flags on the shared SQLGenContext. When clobExpSupport is set it calls
 * the sem_apis functions with column lists. When rdftStrExp is set, or the input is nested and
 * noRdftStrExp is clear, it calls the mdsys.sdo_rdf functions on each argument's element 10.
 * Otherwise it writes inline CASE expressions, built with the helpers unEscValue, wrapEsc and
 * argCompatible.
 */
package oracle.spatial.rdf.server;

import java.util.List;

public class StringFilterHandler implements FilterFuncHandler {

    /**
     * SPARQL function names. genSQL compares its func argument against these with equals, so the
     * match is exact and case-sensitive.
     */
    public static final String CONTAINS_FUNC = "CONTAINS";

    public static final String STRLEN_FUNC = "STRLEN";

    public static final String UCASE_FUNC = "UCASE";

    public static final String LCASE_FUNC = "LCASE";

    public static final String STRSTARTS_FUNC = "STRSTARTS";

    public static final String STRENDS_FUNC = "STRENDS";

    public static final String SUBSTR_FUNC = "SUBSTR";

    public static final String CONCAT_FUNC = "CONCAT";

    public static final String ENCODE_FOR_URI_FUNC = "ENCODE_FOR_URI";

    public static final String STRBEFORE_FUNC = "STRBEFORE";

    public static final String STRAFTER_FUNC = "STRAFTER";

    /**
     * Operator names used only by the clobExpSupport branch. Each receives per-argument lists
     * built from array elements 1 to 6, with the doCheck flag last.
     */
    public static final String CONTAINS_OP = "sem_apis.sparql_contains";

    /**
     * String length operator for SPARQL functions
     */
    public static final String STRLEN_OP = "sem_apis.sparql_strlen";

    /**
     * Uppercase operator for SPARQL functions
     */
    public static final String UCASE_OP = "sem_apis.sparql_ucase";

    /**
     * Lowercase operator for SPARQL functions
     */
    public static final String LCASE_OP = "sem_apis.sparql_lcase";

    /**
     * Unlike the other functions, ENCODE_FOR_URI always uses this operator on element 10, whatever
     * flags the context has.
     */
    public static final String ENCODE_FOR_URI_OP = "sem_apis.sparql_encode_for_uri";

    public static final String SUBSTR_OP = "sem_apis.sparql_substr";

    public static final String STRBEFORE_OP = "sem_apis.sparql_strbefore";

    public static final String STRAFTER_OP = "sem_apis.sparql_strafter";

    public static final String CONCAT_OP = "sem_apis.sparql_concat";

    public static final String STRSTARTS_OP = "sem_apis.sparql_strstarts";

    public static final String STRENDS_OP = "sem_apis.sparql_strends";
    
    /**
     * internal escape function to get value with escape characters to
     * enable imtrinsic function processing
     */
    public static final String ESC_FUNC = "sem_apis.escape_rdf_value";
        
    /**
     * Operators for the rdftStrExp branch. Their input is element 10 of each argument array rather
     * than separate columns.
     */
    public static final String SUBSTR_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_substr";    
    public static final String UCASE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_ucase";
    public static final String LCASE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_lcase";
    
    public static final String STRBEFORE_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strbefore";
    public static final String STRAFTER_VC_RDFT_OP  = "mdsys.sdo_rdf.sparql_strafter"; 
    public static final String REPLACE_VC_RDFT_OP   = "mdsys.sdo_rdf.sparql_replace";  
    public static final String CONCAT_VC_RDFT_OP    = "mdsys.sdo_rdf.sparql_concat";   
    public static final String CONTAINS_VC_RDFT_OP  = "mdsys.sdo_rdf.sparql_contains";
    public static final String STRLEN_VC_RDFT_OP    = "mdsys.sdo_rdf.sparql_strlen"; 
    public static final String STRSTARTS_VC_RDFT_OP = "mdsys.sdo_rdf.sparql_strstarts"; 
    public static final String STRENDS_VC_RDFT_OP   = "mdsys.sdo_rdf.sparql_strends";

    /**
     * Produces the SQL literal '\', so wrapEsc can test a value for a backslash.
     */
    public static final String ESC_CHAR = "'\\'"; // leading and ending single quotes
    
    /**
     * Byte-based INSTR. The inline CONTAINS test uses it, and so does the backslash check in
     * wrapEsc.
     */
    public static final String INSTR_FUNC = "INSTRB";

    /**
     * Shared generation context. Only its flags are read here: clobExpSupport, rdftStrExp,
     * noRdftStrExp, unescapeStrFunc and useExactForExpr.
     */
    private SQLGenContext ctx;

    /**
     * Keeps the context so genSQL can read its flags on each call; the context is not copied.
     */
    public StringFilterHandler(final SQLGenContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns SQL text for func applied to exps, or an empty string when func matches none of the
     * names. In the arrays, element 1 holds a term type that is checked against the literal type
     * codes, element 4 a datatype and element 5 a language. Element 0 holds the value used inline,
     * elements 1 to 6 feed the CLOB operators and element 10 feeds the mdsys.sdo_rdf operators.
     * CONTAINS, STRSTARTS, STRENDS, STRBEFORE and STRAFTER read exps.get(1), so they need at least
     * two arguments. SUBSTR also reads a third argument when one is present.
     */
    public String genSQL(final List<String[]> exps, final String func,
            final String option) throws RDFException {
    String retExp = "";

    String tmpStr;

    String tmpStr2;

    String tmpStr3;

    int nexp;

    // doCheck becomes "1" when unescapeStrFunc is set and "0" otherwise. Most operator calls take
    // it as their last argument.
    String doCheck = "1";
    if (!ctx.unescapeStrFunc) doCheck= "0";

    String bcompose_rdf_term = "sem_apis.compose_rdf_term";
    String doc = "0";
    // Without exact expression handling, results are composed with compose_canon_term and doc
    // becomes "1". The rdft operators receive doc, so both styles of SQL agree on canonical
    // output.
    if (!ctx.useExactForExpr) {
      bcompose_rdf_term = "sem_apis.compose_canon_term";
      doc = "1";
    }

    nexp = 0;
    // Only a substring match on the option text marks nested input. nexp=1 then selects the rdft
    // operators unless ctx.noRdftStrExp vetoes them.
    if (option.contains("NESTED_INPUT=TRUE")) nexp = 1;

    // The function blocks use separate ifs rather than else-ifs. The names are all distinct, so at
    // most one block sets retExp.
    if (func.equals(CONTAINS_FUNC)) {      
      if (ctx.clobExpSupport) {
          // Pairs element k of both arguments into a list for k from 1 to 5, then puts element 6
          // into an RDF_CLOBS list. The operator therefore sees argument 0 first and argument 1
          // second in every list.
          tmpStr =
              " SYS.ODCIVarchar2List("+exps.get(0)[1]+","+exps.get(1)[1]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[2]+","+exps.get(1)[2]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[3]+","+exps.get(1)[3]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[4]+","+exps.get(1)[4]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[5]+","+exps.get(1)[5]+"),\n"+
              " MDSYS.RDF_CLOBS     ("+exps.get(0)[6]+","+exps.get(1)[6]+"),\n "+doCheck;
    
        // The operator's result is compared with > 0, so the expression is a boolean condition and
        // not a value.
        retExp = CONTAINS_OP+
            "("+tmpStr+") > 0";      
      }
      else {
       // The same test, negated, selects the inline branch in every other function.
       if (ctx.rdftStrExp || (nexp == 1 && !ctx.noRdftStrExp)) {        
            tmpStr = exps.get(0)[10];
            tmpStr2 = exps.get(1)[10];
            tmpStr3 =
                 "SYS.ODCIVarchar2List("+tmpStr+",\n"+tmpStr2+"),\n"+
                 doCheck;
        
            retExp = "mdsys.sdo_rdf.sparql_contains"+
              "("+tmpStr3+") > 0";        
        }
        else {
          // With unescapeStrFunc set, each value is unescaped only when it holds a backslash (see
          // wrapEsc); otherwise the raw value is compared.
          String le1Str = exps.get(0)[0];
          String le2Str = exps.get(1)[0];
          if (ctx.unescapeStrFunc) {
              le1Str = wrapEsc(exps.get(0)[0], 
                               unEscValue(exps.get(0)[0]), 
                               exps.get(0)[0]);
              le2Str = wrapEsc(exps.get(1)[0], 
                               unEscValue(exps.get(1)[0]), 
                               exps.get(1)[0]);
          }
          // A NULL from either CASE makes "NULL > 0" unknown, so incompatible or missing arguments
          // never satisfy the filter. For example, INSTRB('abc','b') is 2, and 2 > 0 holds.
          retExp = "(CASE WHEN NOT "+
                   argCompatible(exps.get(0)[1], exps.get(1)[1], 
                                 exps.get(0)[4], exps.get(1)[4], 
                                 exps.get(0)[5], exps.get(1)[5])+" THEN NULL\n"+
                   "ELSE (CASE WHEN "+
                   exps.get(0)[1] + " IS NULL OR "+
                   exps.get(1)[1] + " IS NULL THEN NULL\n"+
                   "ELSE "+INSTR_FUNC+"("+le1Str+","+ le2Str + ") END)END) > 0";
        }
      }
    } // contains

    // STRLEN takes one argument, so only exps.get(0) is read.
    if (func.equals(STRLEN_FUNC)) {   
      if (ctx.clobExpSupport) { 
        retExp = STRLEN_OP+
          "("+exps.get(0)[1]+","+
              exps.get(0)[2]+","+
              exps.get(0)[3]+","+
              exps.get(0)[4]+","+
              exps.get(0)[5]+","+
              exps.get(0)[6]+","+doCheck+")";
      }
      else { 
       // Inline branch. The LENGTHC call counts characters, not bytes, so multibyte text gets its
       // SPARQL length.
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) { // use direct varchar
         String le1Str = "";
         if (ctx.unescapeStrFunc) {
           le1Str = "LENGTHC(" + unEscValue(exps.get(0)[0]) + ")";
           // When the raw value holds a backslash, the length is taken of the unescaped value, so
           // an escaped character counts as one character.
           le1Str = wrapEsc(exps.get(0)[0], 
                          le1Str, 
                          "LENGTHC(" + exps.get(0)[0] + ")");
         }
         else
           le1Str = "LENGTHC(" + exps.get(0)[0] + ")";
         
         // lit type: 'LIT','PL','PLL','CPLL','TL','TLL','CTLL', 'PL@','PLL@','CPLL@'
         String litSet = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')"; 
         // The WHEN order matters: a NULL type, a non-literal, or a datatype other than xsd:string
         // gives NULL before any length is computed. A missing datatype counts as xsd:string
         // through NVL, so plain and language-tagged literals pass. A value that is NULL or equal
         // to to_char(chr(0)) gives 0.
         retExp = "\n"+
             "(CASE WHEN " + exps.get(0)[1] + " IS NULL THEN NULL \n" + 
             "WHEN " + exps.get(0)[1] + " NOT IN "+litSet+" THEN NULL\n" + 
             "WHEN NVL("+exps.get(0)[4]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') <> '"+"http://www.w3.org/2001/XMLSchema#string"+"' THEN NULL\n"+
             
             // add check for invalid 
             "WHEN NULLIF(" + exps.get(0)[0] + ",to_char(chr(0))||'')IS NULL "+ // null bytes used in value, invalid
             "THEN 0\n"+
             "ELSE " + le1Str + " END)";
     
        }
        else {
            // The rdft strlen operator takes the element 10 expression and doCheck, but no doc
            // flag.
            tmpStr = exps.get(0)[10];
            tmpStr3 =
                tmpStr+",\n"+
                    doCheck;
            
            retExp = "mdsys.sdo_rdf.sparql_strlen"+
              "("+tmpStr3+")";
        }
      }
    } // strlen

    // In the CLOB branch, the start and length arguments are converted with
    // sem_apis.getV$NumericVal, each built from elements 1 to 5 of its own argument.
    if (func.equals(SUBSTR_FUNC)) {        
      if (ctx.clobExpSupport) {
          retExp = SUBSTR_OP+
            "("+exps.get(0)[1]+","+
                exps.get(0)[2]+","+
                exps.get(0)[3]+","+
                exps.get(0)[4]+","+
                exps.get(0)[5]+","+
                exps.get(0)[6]+","+
                "sem_apis.getV$NumericVal"+"("+(exps.get(1)[1])+","+
                (exps.get(1)[2])+","+
                (exps.get(1)[3])+","+
                (exps.get(1)[4])+","+
                (exps.get(1)[5])+"),";
          // If there is no third argument, -1 is passed as the length, and the operator receives
          // the source, the start, the length and then doCheck.
          if (exps.size() == 3) {
            retExp +="sem_apis.getV$NumericVal"+"("+(exps.get(2)[1])+","+
                      (exps.get(2)[2])+","+
                      (exps.get(2)[3])+","+
                      (exps.get(2)[4])+","+
                      (exps.get(2)[5])+"),";
            } else
              retExp +="-1,";

          retExp += doCheck+")";
      }
      else {
       // Inline branch. Both SUBSTR forms are written out, and the choice between them is made at
       // query time.
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
            String le2Str = "sem_apis.getV$NumericVal"+"("+(exps.get(1)[1])+","+
                  (exps.get(1)[2])+","+
                  (exps.get(1)[3])+","+
                  (exps.get(1)[4])+","+
                  (exps.get(1)[5])+")";
            // -1 stands for "no length". For SUBSTR(?s, 2) the CASE tests "-1 > -1", which is
            // false, so the 2-argument SUBSTR form runs. A real length n >= 0 picks the 3-argument
            // form.
            String le3Str = "-1";
            if (exps.size() == 3) {
              le3Str = "sem_apis.getV$NumericVal"+"("+(exps.get(2)[1])+","+
                        (exps.get(2)[2])+","+
                        (exps.get(2)[3])+","+
                        (exps.get(2)[4])+","+
                        (exps.get(2)[5])+")";              
            }
            
            String le1Str = "";
            // lit type: 'LIT','PL','PLL','CPLL','TL','TLL','CTLL', 'PL@','PLL@','CPLL@'
            String litSet = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')"; 
            if (ctx.unescapeStrFunc) {
                String ueStr = unEscValue(exps.get(0)[0]);
                // The unescaped path uses SUBSTRC, which counts characters, on the unescaped
                // value, so positions match SPARQL characters and not escape sequences.
                String le4Str = "(CASE WHEN "+ le3Str + "> -1 THEN\n"+
                            "(SUBSTRC ("+ueStr+","+le2Str+","+le3Str+"))\n"+
                            "ELSE (SUBSTRC ("+ueStr+","+le2Str+")) END)";
                // The substring is re-escaped with allow_long=>1 and then passed to
                // QueryUtils.shortenVNforTerm together with the language (element 5) and the
                // datatype (element 4).
                le1Str = QueryUtils.shortenVNforTerm("sem_apis.escape_rdf_value("+le4Str+",allow_long=>1)", 
                                                     exps.get(0)[5], exps.get(0)[4]);
                    
                // The re-escaped form is used only when the source holds a backslash. Otherwise
                // plain byte SUBSTR runs on the raw value.
                le1Str = wrapEsc(exps.get(0)[0], 
                                 le1Str, 
                                 "(CASE WHEN "+le3Str+" > -1\n"+
                                 "THEN SUBSTR("+exps.get(0)[0]+","+le2Str+","+le3Str+")\n"+
                                 "ELSE SUBSTR("+exps.get(0)[0]+","+le2Str+") END)");
                
            }
            else
                le1Str = "(CASE WHEN "+ le3Str + " > -1\n"+
                         "THEN SUBSTR("+exps.get(0)[0]+","+le2Str+","+le3Str+")\n"+
                         "ELSE SUBSTR("+exps.get(0)[0]+","+le2Str+") END)";
                          
            // The result keeps the source's term type, datatype and language through the compose
            // function. Non-literals and literals whose datatype is not xsd:string give NULL.
            retExp = "\n"+
                "(CASE WHEN "+exps.get(0)[1] +" NOT IN "+ litSet+
                " THEN NULL\n"+
                "WHEN NVL("+exps.get(0)[4]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'\n"+
                "THEN "+bcompose_rdf_term+ "("+
                le1Str+"," +
                exps.get(0)[1]+","+exps.get(0)[4]+","+exps.get(0)[5]+
                ")\n"+
                "ELSE NULL END)";
        }
        else { 
            // In the rdft branch, numbers go through QueryUtils.buildOptNumber on the whole
            // argument array rather than getV$NumericVal.
            tmpStr = exps.get(0)[10];
            tmpStr2 = QueryUtils.buildOptNumber(exps.get(1));
        
            tmpStr3 =
                tmpStr+",\n"+
                tmpStr2;
            if (exps.size() == 3) {
                tmpStr2 = QueryUtils.buildOptNumber(exps.get(2));
                tmpStr3 = tmpStr3 + ",\n" + tmpStr2;
            } else
              tmpStr3 = tmpStr3 + ",\n-1";
        
            // Argument order for the rdft substr operator: the source, the start, the length or
            // -1, doc, then doCheck.
            tmpStr3 = tmpStr3 + ",\n"+ doc;
            tmpStr3 = tmpStr3 + ",\n"+doCheck;
      
            retExp = SUBSTR_VC_RDFT_OP+"("+tmpStr3+")";
        }
      }
    } // substr

    // UCASE and LCASE share one structure and differ only in NLS_UPPER versus NLS_LOWER and in the
    // operator names.
    if (func.equals(UCASE_FUNC)) {         
      if (ctx.clobExpSupport) {
        retExp = UCASE_OP+
          "("+exps.get(0)[1]+","+
              exps.get(0)[2]+","+
              exps.get(0)[3]+","+
              exps.get(0)[4]+","+
              exps.get(0)[5]+","+
              exps.get(0)[6]+","+
              doCheck+")";
      }
      else {
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
             // lit type: 'LIT','PL','PLL','CPLL','TL','TLL','CTLL', 'PL@','PLL@','CPLL@'
             String litSet = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
             tmpStr = exps.get(0)[0];
             if (ctx.unescapeStrFunc) {
                 // When the value holds a backslash, it is unescaped, uppercased and escaped
                 // again. Otherwise NLS_UPPER runs on it directly.
                 tmpStr =  "sem_apis.escape_rdf_value(NLS_UPPER("+unEscValue(tmpStr)+"))";
                 tmpStr = wrapEsc(exps.get(0)[0], tmpStr, "NLS_UPPER("+exps.get(0)[0]+")");
             } else tmpStr =  "NLS_UPPER("+tmpStr+")";

             // Only literals typed xsd:string (or untyped) are converted. The original type,
             // datatype and language are kept when the term is recomposed.
             retExp = "\n"+
             "(CASE WHEN "+exps.get(0)[1] +" NOT IN "+ litSet+
             " THEN NULL\n"+
             "WHEN NVL("+exps.get(0)[4]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'\n"+
             "THEN "+bcompose_rdf_term+ "("+
             tmpStr+"," +
             exps.get(0)[1]+","+exps.get(0)[4]+","+exps.get(0)[5]+
             ")\n"+
             "ELSE NULL END)";
        }
        else {
          // The rdft case operators take element 10, doc and doCheck, in that order.
          tmpStr = exps.get(0)[10];
          tmpStr3 =
                tmpStr+",\n"+
                doc+",\n"+
                doCheck;
      
          retExp = UCASE_VC_RDFT_OP+"("+tmpStr3+")";
        }
      }
    } // ucase

    if (func.equals(LCASE_FUNC)) { 
      if (ctx.clobExpSupport) {
        retExp = LCASE_OP+
          "("+exps.get(0)[1]+","+
              exps.get(0)[2]+","+
              exps.get(0)[3]+","+
              exps.get(0)[4]+","+
              exps.get(0)[5]+","+
              exps.get(0)[6]+","+
              doCheck+")";
      }
      else {
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
           // lit type: 'LIT','PL','PLL','CPLL','TL','TLL','CTLL', 'PL@','PLL@','CPLL@'
           String litSet = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
           tmpStr = exps.get(0)[0];
           if (ctx.unescapeStrFunc) {
               // Mirrors the UCASE escape handling with NLS_LOWER.
               tmpStr =  "sem_apis.escape_rdf_value(NLS_LOWER("+unEscValue(tmpStr)+"))";
               tmpStr = wrapEsc(exps.get(0)[0], tmpStr, "NLS_LOWER("+exps.get(0)[0]+")");
           } else tmpStr =  "NLS_LOWER("+tmpStr+")";

           retExp = "\n"+
           "(CASE WHEN "+exps.get(0)[1] +" NOT IN "+ litSet+
           " THEN NULL\n"+
           "WHEN NVL("+exps.get(0)[4]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'\n"+
           "THEN "+bcompose_rdf_term+ "("+
           tmpStr+"," +
           exps.get(0)[1]+","+exps.get(0)[4]+","+exps.get(0)[5]+
           ")\n"+
           "ELSE NULL END)";
        }
        else {
          tmpStr = exps.get(0)[10];
          tmpStr3 =
                tmpStr+",\n"+
                doc+",\n"+
                doCheck;
      
          retExp = LCASE_VC_RDFT_OP+"("+tmpStr3+")";
        }
      }
    } // lcase

    // STRSTARTS uses the same two-argument list layout as CONTAINS, but tests for = 1.
    if (func.equals(STRSTARTS_FUNC)) {
      if (ctx.clobExpSupport) {
          tmpStr =
              " SYS.ODCIVarchar2List("+exps.get(0)[1]+","+exps.get(1)[1]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[2]+","+exps.get(1)[2]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[3]+","+exps.get(1)[3]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[4]+","+exps.get(1)[4]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[5]+","+exps.get(1)[5]+"),\n"+
              " MDSYS.RDF_CLOBS     ("+exps.get(0)[6]+","+exps.get(1)[6]+"),\n "+doCheck;
    
        retExp = STRSTARTS_OP+
            "("+tmpStr+") = 1";
      }
      else {
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
              
            String le1Str = exps.get(0)[0];
            String le2Str = exps.get(1)[0];
            if (ctx.unescapeStrFunc) {
                le1Str = wrapEsc(exps.get(0)[0], 
                                 unEscValue(exps.get(0)[0]), 
                                 exps.get(0)[0]);
                le2Str = wrapEsc(exps.get(1)[0], 
                                 unEscValue(exps.get(1)[0]), 
                                 exps.get(1)[0]);
            }
            // INSTRC returns the character position of the first match. A value of 1 means the
            // second string begins at the start of the first. For example, INSTRC('abc','ab') = 1
            // holds, while INSTRC('cab','ab') = 2 fails.
            retExp = "(CASE WHEN NOT "+
                   argCompatible(exps.get(0)[1], exps.get(1)[1], 
                                 exps.get(0)[4], exps.get(1)[4], 
                                 exps.get(0)[5], exps.get(1)[5])+" THEN NULL\n"+
                   "ELSE (CASE WHEN "+
                   exps.get(0)[1] + " IS NULL OR "+
                   exps.get(1)[1] + " IS NULL THEN NULL\n"+
                   "ELSE "+"INSTRC"+"("+le1Str+","+ le2Str + ") END)END) = 1";
        }
        else {
          tmpStr = exps.get(0)[10];
          tmpStr2 = exps.get(1)[10];
          tmpStr3 =
             "SYS.ODCIVarchar2List("+tmpStr+",\n"+tmpStr2+"),\n"+
             doCheck;
        
          retExp = STRSTARTS_VC_RDFT_OP+"("+tmpStr3+") = 1";
        }
      }
    } // strstarts

    if (func.equals(STRENDS_FUNC)) {
      if (ctx.clobExpSupport) {
          tmpStr =
              " SYS.ODCIVarchar2List("+exps.get(0)[1]+","+exps.get(1)[1]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[2]+","+exps.get(1)[2]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[3]+","+exps.get(1)[3]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[4]+","+exps.get(1)[4]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[5]+","+exps.get(1)[5]+"),\n"+
              " MDSYS.RDF_CLOBS     ("+exps.get(0)[6]+","+exps.get(1)[6]+"),\n "+doCheck;
    
        retExp = STRENDS_OP+
            "("+tmpStr+") = 1";
      }
       else {
        if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
            String le1Str = exps.get(0)[0];
            String le2Str = exps.get(1)[0];
            if (ctx.unescapeStrFunc) {
                le1Str = wrapEsc(exps.get(0)[0], 
                                 unEscValue(exps.get(0)[0]), 
                                 exps.get(0)[0]);
                le2Str = wrapEsc(exps.get(1)[0], 
                                 unEscValue(exps.get(1)[0]), 
                                 exps.get(1)[0]);
            }
            
            String le3Str;
            // Searching backward from the end (start -1) finds the last occurrence, and
            // subtracting 1 gives the number of characters before it.
            le3Str = "INSTRC"+"("+le1Str+","+ le2Str + ",-1,1) - 1";
            
            // The match counts as an ending when the characters before the last occurrence equal
            // the length difference. For 'hello' and 'lo', the last match is at 4, and 4-1=3
            // equals 5-2. For a longer second string the search returns 0, and -1 never equals a
            // non-negative ABS value.
            retExp = "(CASE WHEN NOT "+
            argCompatible(exps.get(0)[1], exps.get(1)[1], 
                          exps.get(0)[4], exps.get(1)[4], 
                          exps.get(0)[5], exps.get(1)[5])+" THEN NULL\n"+
            "ELSE (CASE WHEN "+
            exps.get(0)[1] + " IS NULL OR "+
            exps.get(1)[1] + " IS NULL THEN NULL\n"+
            "ELSE "+le3Str+" END)END) =\n"+
            "ABS(LENGTHC("+ le1Str + ") - LENGTHC("+le2Str+"))";
        }
        else {
          tmpStr = exps.get(0)[10];
          tmpStr2 = exps.get(1)[10];
          tmpStr3 =
             "SYS.ODCIVarchar2List("+tmpStr+",\n"+tmpStr2+"),\n"+
             doCheck;
        
          retExp = STRENDS_VC_RDFT_OP+"("+tmpStr3+") = 1";
        }
      }
    } // strends

    if (func.equals(CONCAT_FUNC)) {
      if (ctx.clobExpSupport) {
          // Builds one list per array element across all arguments: five ODCIVarchar2List lists
          // for elements 1 to 5, then RDF_CLOBS for element 6. With two arguments a and b this
          // gives "SYS.ODCIVarchar2List(a1, b1),..., MDSYS.RDF_CLOBS (a6, b6)". No doCheck is
          // appended here.
          String firstSet = new String("");
          String curSet   = new String("");

          for (int i = 1; i < 7; i++) {
            if (i < 6)
              curSet = firstSet+ "SYS.ODCIVarchar2List(" ;
            else
              curSet = firstSet+ "MDSYS.RDF_CLOBS (" ;
          
            for (int j = 0; j < exps.size(); j++) {
              if (j > 0) curSet = curSet +", ";
              curSet = curSet + exps.get(j)[i];
            }
          
            if (i == 6) 
              curSet = curSet + ")";
            else
              curSet = curSet + "),";
          
            // firstSet holds everything built so far. Each pass appends the next list to it, with
            // a trailing comma on every list except the last.
            firstSet = curSet;
          }
          retExp = CONCAT_OP+"("+firstSet+")";
      }
      else {
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
            // The raw values are joined with ||. Unlike the other inline functions, no unescaping
            // is applied before concatenation.
            tmpStr = exps.get(0)[0]; // concat all strvals
            String tmpLitType = "'LIT'";
            String tmpvl = "NVL2(NULLIF('1',COALESCE(";
            String tmppl = "NVL2(NULLIF('1',COALESCE(";
            // String concat as varchars to call shortenVN if needed
            for (int i =1; i< exps.size(); i++) {
              tmpStr += "||"+exps.get(i)[0];
              if (i > 1) {
                tmpvl += ",";
                tmppl += ",";
              }
              // Each NULLIF compares an argument's datatype (or language) with the next
              // argument's. COALESCE returns the first non-null NULLIF, or '1' if every NULLIF is
              // null.
              tmpvl += "NULLIF("+exps.get(i-1)[4]+","+exps.get(i)[4]+")";
              tmppl += "NULLIF("+exps.get(i-1)[5]+","+exps.get(i)[5]+")";
            }
            // NVL2(NULLIF('1',COALESCE(...)),NULL,first) keeps the first argument's datatype only
            // when every neighbouring NULLIF was null, for example when all datatypes are equal;
            // otherwise it yields NULL. With one argument there are no NULLIFs, so
            // COALESCE(NULL,'1') gives '1' and the first datatype is kept.
            tmpStr2 = tmpvl+(exps.size() > 1 ? "," : "NULL,")+"'1')),NULL,"+exps.get(0)[4]+")"; // dtyp
            // The language is derived in the same way as the datatype, from element 5.
            tmpStr3 = tmppl+(exps.size() > 1 ? "," : "NULL,")+"'1')),NULL,"+exps.get(0)[5]+")"; // lang
            // call estimate size & shortenVN
            tmpStr = QueryUtils.shortenVNforTerm(tmpStr, tmpStr3, tmpStr2);
            
            // The result is NULL if any argument is not a literal, and it is composed only when
            // every datatype is xsd:string or missing. The term type is always 'LIT', and the
            // datatype and language come from the expressions derived above.
            String le1Str ="(CASE WHEN (";
            for (int i = 0; i< exps.size(); i++) {
                if (i > 0) le1Str += "\nOR ";
                le1Str += exps.get(i)[1] + " NOT IN "+ "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')"; 
            }
            le1Str +=")";
            le1Str += " THEN NULL";
            
            le1Str +="\nWHEN (";
            for (int i = 0; i< exps.size(); i++) {
                if (i > 0) le1Str += "\nAND "; 
                le1Str += "NVL("+exps.get(i)[4]+",'"+"http://www.w3.org/2001/XMLSchema#string"+"') = '"+"http://www.w3.org/2001/XMLSchema#string"+"'";
            }
            le1Str +=")";
            
            tmpStr = le1Str + "\nTHEN "+ bcompose_rdf_term+ "("+
                tmpStr+",\n" +
                tmpLitType+",\n" +
                tmpStr2+",\n" +
                tmpStr3+")";
            retExp = tmpStr + "\n ELSE NULL END)";
        }
       else {
          // The rdft concat operator receives one list holding each argument's element 10, then
          // doc; no doCheck is passed.
          final StringBuffer sb = new StringBuffer("SYS.ODCIVarchar2List(");
          for (int i = 0; i < exps.size(); i++) {
            if (i > 0) {
              sb.append(",\n");
            }
            sb.append(exps.get(i)[10]);
          }
          sb.append(")");
          sb.append(",\n").append(doc);
        
          retExp = CONCAT_VC_RDFT_OP+"("+sb.toString() + ")";
        }
      }
    } // concat

    // Only the first argument's element 10 is used.
    if (func.equals(ENCODE_FOR_URI_FUNC)){      
      retExp = ENCODE_FOR_URI_OP+"("+exps.get(0)[10]+","+doCheck+")";
    } // encode_for_uri

    if (func.equals(STRBEFORE_FUNC)) {
      if (ctx.clobExpSupport) {
          tmpStr =
              " SYS.ODCIVarchar2List("+exps.get(0)[1]+","+exps.get(1)[1]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[2]+","+exps.get(1)[2]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[3]+","+exps.get(1)[3]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[4]+","+exps.get(1)[4]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[5]+","+exps.get(1)[5]+"),\n"+
              " MDSYS.RDF_CLOBS     ("+exps.get(0)[6]+","+exps.get(1)[6]+"),\n "+doCheck;
    
          retExp = STRBEFORE_OP+
            "("+tmpStr+")";
      }    
       else {
       if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
            String le1Str = exps.get(0)[0];
            String le2Str = exps.get(1)[0];
            // The byte-based default takes the bytes before the first match. For 'abc' and 'b',
            // INSTRB gives 2, so SUBSTRB('abc',1,1) is 'a'.
            String le3Str = "SUBSTRB"+"("+le1Str+",1,INSTRB("+le1Str+","+
                            le2Str +
                            ") - 1 )";
            // le3Str is built from the raw le1Str and le2Str before they are reassigned below.
            // Reordering these steps would wrap the already-wrapped CASE expressions again.
            if (ctx.unescapeStrFunc) {
                le3Str = "SUBSTRC"+"("+unEscValue(le1Str)+
                        ",1,INSTRC("+unEscValue(le1Str)+","+
                        unEscValue(le2Str) +") - 1 )";             
                le3Str = wrapEsc(exps.get(0)[0], 
                                 "sem_apis.escape_rdf_value("+le3Str+")", 
                                 "SUBSTRB"+"("+le1Str+",1,INSTRB("+le1Str+","+
                                               le2Str +
                                               ") - 1 )");
                // The wrapped values are used only in the INSTRB test below, which decides whether
                // there is a match at all.
                le1Str = wrapEsc(exps.get(0)[0], 
                                 unEscValue(exps.get(0)[0]), 
                                 exps.get(0)[0]);
                le2Str = wrapEsc(exps.get(1)[0], 
                                 unEscValue(exps.get(1)[0]), 
                                 exps.get(1)[0]);
            }
            String tmpLitType = "'LIT'";
            tmpStr = exps.get(0)[4];
            tmpStr2 = exps.get(0)[5];
                
            // If the arguments are incompatible the result is NULL. If there is a match, the
            // prefix is composed as a 'LIT' with the first argument's datatype and language.
            retExp =
            "(CASE WHEN NOT "+
            argCompatible(exps.get(0)[1], exps.get(1)[1], 
                          exps.get(0)[4], exps.get(1)[4], 
                          exps.get(0)[5], exps.get(1)[5])+" THEN NULL\n"+
            "WHEN INSTRB("+le1Str+","+le2Str + ") > 0 THEN "+ bcompose_rdf_term+ "("+
                    le3Str+",\n" +
                    tmpLitType+",\n" +
                    tmpStr+",\n" +
                    tmpStr2+")";
            // A second value that is NULL or equal to to_char(chr(0)) gives an empty string with
            // the first argument's datatype and language. Any other non-match gives an empty
            // literal with empty datatype and language.
            retExp += "\n"+
            "WHEN NULLIF("+exps.get(1)[0] + ",to_char(chr(0)))IS NULL THEN "+bcompose_rdf_term+"('','LIT'," +
                    tmpStr+","+
                    tmpStr2+")\n"+
            "ELSE "+bcompose_rdf_term+"('','LIT','','') END)";
        }
        else {
          // The rdft strbefore and strafter operators take both element 10 expressions, then doc
          // and doCheck.
          tmpStr = exps.get(0)[10];
          tmpStr2 = exps.get(1)[10];
          tmpStr3 =
             tmpStr+",\n"+
             tmpStr2+",\n"+
             doc+",\n"+
             doCheck;
        
          retExp = STRBEFORE_VC_RDFT_OP+"("+tmpStr3+")";
        }
      }
    } // strbefore

    if (func.equals(STRAFTER_FUNC)) {
      if (ctx.clobExpSupport) {
          tmpStr =
              " SYS.ODCIVarchar2List("+exps.get(0)[1]+","+exps.get(1)[1]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[2]+","+exps.get(1)[2]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[3]+","+exps.get(1)[3]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[4]+","+exps.get(1)[4]+"),\n"+
              " SYS.ODCIVarchar2List("+exps.get(0)[5]+","+exps.get(1)[5]+"),\n"+
              " MDSYS.RDF_CLOBS     ("+exps.get(0)[6]+","+exps.get(1)[6]+"),\n "+doCheck;
    
        retExp = STRAFTER_OP+
            "("+tmpStr+")";
      }
      else {
        if (!ctx.rdftStrExp && (nexp != 1 || ctx.noRdftStrExp)) {
        String le1Str = exps.get(0)[0];
        String le2Str = exps.get(1)[0];
        // Takes everything after the first match. For 'abc' and 'b', the start is 2 + LENGTHB('b')
        // = 3, so the result is 'c'. The unescaped version uses the character-based INSTRC,
        // LENGTHC and SUBSTRC instead.
        String le3Str = "SUBSTRB"+"("+le1Str +
                   ",INSTRB("+le1Str+","+le2Str+") + LENGTHB("+le2Str+"))";
        if (ctx.unescapeStrFunc) {
            le3Str = "SUBSTRC"+"("+unEscValue(le1Str) +
                    ",INSTRC("+unEscValue(le1Str)+","+
                             unEscValue(le2Str)+") + LENGTHC("+
                       unEscValue(le2Str)+"))";           
            
            le3Str = wrapEsc(exps.get(0)[0], 
                            "sem_apis.escape_rdf_value("+le3Str+")", 
                             "SUBSTRB"+"("+le1Str +
                             ",INSTRB("+le1Str+","+le2Str+
                        ") + LENGTHB("+le2Str+"))");
            le1Str = wrapEsc(exps.get(0)[0], 
                             unEscValue(exps.get(0)[0]), 
                             exps.get(0)[0]);
            le2Str = wrapEsc(exps.get(1)[0], 
                             unEscValue(exps.get(1)[0]), 
                             exps.get(1)[0]);
        }
        String tmpLitType = "'LIT'";

        tmpStr = exps.get(0)[4];
        tmpStr2 = exps.get(0)[5];

        retExp =
            "(CASE WHEN NOT "+
            argCompatible(exps.get(0)[1], exps.get(1)[1], 
            exps.get(0)[4], exps.get(1)[4], 
            exps.get(0)[5], exps.get(1)[5])+" THEN NULL\n"+
            "WHEN INSTRB("+le1Str+","+le2Str+") > 0 THEN "+ bcompose_rdf_term+ "("+
        le3Str+",\n" +
        tmpLitType+",\n" +
        tmpStr+",\n" +
        tmpStr2+")";
        // Unlike STRBEFORE, a NULL or to_char(chr(0)) second value returns the whole raw first
        // value, keeping its datatype and language.
        retExp += "\n"+
        "WHEN NULLIF("+exps.get(1)[0] + ",to_char(chr(0)))IS NULL THEN "+bcompose_rdf_term+"(" +
           exps.get(0)[0]+ "," +
           "'LIT',"+
           tmpStr+","+
           tmpStr2+")\n"+
        "ELSE "+bcompose_rdf_term+"('','LIT','','') END)";
        }
        else {
          tmpStr = exps.get(0)[10];
          tmpStr2 = exps.get(1)[10];
          tmpStr3 =
             tmpStr+",\n"+
             tmpStr2+",\n"+
             doc+",\n"+
             doCheck;
          retExp = STRAFTER_VC_RDFT_OP+"("+tmpStr3+")";
        }
      }
    } // strafter

    // The empty initial value is returned when func matched none of the blocks.
    return retExp;
    }

    /**
     * Wraps a SQL expression in a call to SEM_APIS.unescape_rdf_value; the text is concatenated
     * unchanged, with no quoting or checks.
     */
    protected  static String unEscValue(String value) {
        return "SEM_APIS.unescape_rdf_value("+value+")";
    }

    /**
     * Builds a CASE that uses escV when value contains a backslash byte and nescV otherwise. The
     * unescape path therefore runs only for values that hold escapes.
     */
    protected  static String wrapEsc(String value, String escV, String nescV) {
        String retStr = "CASE WHEN (" + INSTR_FUNC
                        + "(" + value
                        + "," + ESC_CHAR + ") > 0)\n"
                        +"THEN (" + escV + ")\n"
                        +"ELSE (" + nescV + ")\n"
                        +"END";
        return retStr;
    }
   
  /**
   * Builds the SQL condition that two arguments must meet to be compared. Both term types must be
   * literal codes and both datatypes must be xsd:string or missing. The language test NVL(lt1,1) =
   * NVL(NVL(lt2,lt1),1) passes when lt2 is NULL (lt1 is compared with itself) or equals lt1. For
   * lt1 'en' and lt2 NULL it holds; for lt1 NULL and lt2 'en' it compares 1 with 'en' and fails.
   */
  protected static String argCompatible(String t1, String t2, String dt1, String dt2, String lt1, String lt2) {
   // t1, t2 rdf:type
   // check dt are equal, lt are equal
   String retStr =  "(" + t1 
                    + " IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')\n"
                    + "AND " + t2 
                    + " IN " + "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')\n"
                    + "AND NVL(" + dt1 
                    + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') "
                    + "= '" + "http://www.w3.org/2001/XMLSchema#string" + "'\n"
                    + "AND NVL(" + dt2 
                    + ",'" + "http://www.w3.org/2001/XMLSchema#string" + "') = '"
                    + "http://www.w3.org/2001/XMLSchema#string" + "'\n"
                    + "AND NVL(" + lt1 + ",1) = NVL(NVL(" + lt2 + "," + lt1 + "),1)"
                    + ")";
   return retStr;
  }
}
