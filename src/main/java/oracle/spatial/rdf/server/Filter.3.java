package oracle.spatial.rdf.server;

import java.util.Map;
import java.util.Stack;
import oracle.spatial.rdf.server.parser.ASTAggregate;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.SimpleNode;

public class Filter implements Cloneable{

    /* The root of this filter expression, in an AST */
    private SimpleNode filterRoot;
    
    /** This contains flags, variables, etc. related to the SQL generation process */
    private SQLGenContext ctx;

    /**
     * Translates this filter expression into the SQL parts of a select expression,
     * and returns an array of Strings composed as follows:
     *
     *  retval[0] - ID column value (i.e. integer)
     *	retval[1] - RDF Term Type Code
     *	retval[2] - RDF Value Name
     *	retval[3] - RDF Value Language Type
     *	retval[4] - RDF Term Literal Type
     *	retval[5] - RDF Term Language
     *	retval[6] - RDF Term Literal Text
     *	retval[7] - RDF Term Object
     *	retval[8] - RDF Term Result Stmt (Composition)
     *	retval[9] - SQL for the filter expression
     *	retval[10] - SQL value for the assigned variable
     *
     * @param assignVar the name that the SQL output value should be assigned to
     * @param varMap this is a map of RDF/XML vars to SQL vars
     * @param colMap this is a map of RDF/XML vars to SQL columns
     * @param typeMap this is a map of RDF/XML vars to RDF value Codes
     * @param userFunctions user defined filter functions
     * @return an array of Strings corresponding to the output described above
     */
    public String[] toSelectExprSQL(String assignVar, Map<String,String> varMap,
                                    Map<String,String> colMap, Map<String,String> typeMap,
                                    Map<String,FilterFuncHandler> userFunctions) throws RDFException {

        // Single-element arrays act as output parameters that decomposeRDFTerm fills in. The
        // geometry and boolean branches set them directly instead.
        String[] typeCode = new String[1];
        String[] valName = new String[1];
        String[] valLngType = new String[1];
        String[] litType = new String[1];
        String[] langType = new String[1];
        String[] litText = new String[1];
        String[] retval = new String[11];

        String filtSQL = filterToSQL(filterRoot, varMap, colMap, 
                                     typeMap, userFunctions, false);

        Integer I_RETTYPE;
        String termSQL = assignVar;

        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String assignSQL, colToAssign, RDFTobj, composeSQL, tempSQL;

        // geometry values are exposed as wktLiteral CLOBs
        if (I_RETTYPE == 25)
        {
            assignSQL = wrapSQLforGEOMtoCLOB(assignVar);
            colToAssign = "TO_NUMBER(NULL)";

            // NVL2 makes the type code and literal type NULL whenever the term value is NULL. An
            // unbound result therefore carries no type.
            typeCode[0] = "NVL2(" + termSQL + ",'LIT',NULL)";
            valName[0] = wrapSQLforCLOBcomp(termSQL);
            valLngType[0] = "''";
            litType[0] = "NVL2(" + termSQL + ",'"
                    + "http://www.opengis.net/ont/geosparql#wktLiteral" + "',NULL)";
            langType[0] = "''";
            litText[0] = termSQL;

            String clobName = wrapSQLforCLOBcomp(termSQL);

            RDFTobj = "MDSYS.SDO_RDF_TERM(" + typeCode[0] + ","
                    + clobName + ","
                    + litType[0] + ","
                    + langType[0] + ","
                    + litText[0] + ","
                    + "1)";
            // Without exact matching, the term object is canonicalized and the canonical compose
            // function is used.
            if (!ctx.useExactForExpr) {
                RDFTobj += ".toCanonTerm()";
            }

            tempSQL = "sem_apis.compose_rdf_term";
            if (!ctx.useExactForExpr) {
                tempSQL = "sem_apis.compose_canon_term";
            }

            composeSQL = tempSQL + "(" + clobName + ","
                    + typeCode[0] + ","
                    + litType[0] + ","
                    + langType[0] + ")";

        }

        /* BOOLEAN functions are the simplest to handle */
        else if (I_RETTYPE == 2)
        {
            // EXISTS and NOT EXISTS use the NoNull wrapper. All other boolean expressions use the
            // plain wrapper.
            if (filterRoot.id == 81 &&
                    (((ASTBuiltInCall)filterRoot).name.equals("EXISTS") ||
                            ((ASTBuiltInCall)filterRoot).name.equals("NOT EXISTS")))
            {
                filtSQL = wrapSQLforBooleanNoNullNoQuotes(filtSQL);
            }
            else
            {
                filtSQL = wrapSQLforBooleanNoQuotes(filtSQL);
            }

            assignSQL = assignVar;
            colToAssign = "TO_NUMBER(NULL)";
            typeCode[0] = "NVL2(" + termSQL + ",'LIT',NULL)";
            valName[0] = termSQL;
            valLngType[0] = "''";
            litType[0] = "NVL2(" + termSQL + ",'"
                    + "http://www.w3.org/2001/XMLSchema#boolean" + "',NULL)";

            langType[0] = "''";
            litText[0] = "''";
            RDFTobj = "MDSYS.SDO_RDF_TERM(" + typeCode[0] + ","
                    + valName[0] + ","
                    + litType[0] + ","
                    + langType[0] + ","
                    + litText[0] + ","
                    + "1)";

            composeSQL = "sem_apis.compose_rdf_term("  + valName[0] + ","
                    + typeCode[0] + ","
                    + litType[0] + ","
                    + langType[0] + ")";

        }


        else
        {
            // for these return types the term is built from the filter SQL itself
            if (I_RETTYPE == 2 ||
                    I_RETTYPE == 4 ||
                    I_RETTYPE == 12)
                termSQL = filtSQL;

            assignSQL = assignVar;

            // get sql for each rdfterm field
            decomposeRDFTerm(filterRoot, termSQL, typeMap,
                    typeCode, valName, valLngType, litType, langType, litText);

            // The raw type code from decomposeRDFTerm is turned into a CASE expression.
            typeCode[0] = genValTypeCaseStmt(typeCode[0]);

            colToAssign = "TO_NUMBER(NULL)";

            // try to grab col_id from triple term
            if (filterRoot.id == 70)
            {
                ASTTripleAtom atom = (ASTTripleAtom)filterRoot;
                if (atom.type == 9)
                {
                    colToAssign = atom.getBindVar().getIdCol();
                }
            }

            // useExactForExpr chooses between the exact and canonical forms for both the term
            // object and the composed string.
            if (ctx.useExactForExpr) {
                RDFTobj = toSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);
            }
            else {
                RDFTobj = toCanonSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);
            }

            composeSQL = toVCTerm(assignVar, ctx.useExactForExpr, varMap, colMap, typeMap, userFunctions);
        }


        retval[0] = colToAssign;
        retval[1] = typeCode[0];
        retval[2] = valName[0];
        retval[3] = valLngType[0];
        retval[4] = litType[0];
        retval[5] = langType[0];
        retval[6] = litText[0];
        retval[7] = RDFTobj; // SDO_RDF_term object constructor
        retval[8] = composeSQL; // Call to compose rdf term
        retval[9] = filtSQL; // filter SQL
        retval[10] = assignSQL;

        return retval;

    }


    public String  toSDORDFTobj(String assignVar, Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm;

        Integer I_RETTYPE;

        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String filtSQL = assignVar;

        // For these return types the term is built from the filter expression itself. For all
        // others it is built from the assigned variable.
        if (I_RETTYPE == 4 ||
                I_RETTYPE == 2 ||
                I_RETTYPE == 12)
        {
            filtSQL = filterToSQL(filterRoot, varMap, colMap, typeMap, userFunctions, false);
        }

        // Type 27 is already a term object and passes through unchanged. Type 28 is wrapped in the
        // SDO_RDF_TERM constructor.
        if (I_RETTYPE == 27) {
            RDFTerm = filtSQL;
        }
        else if (I_RETTYPE == 28) {
            RDFTerm = "MDSYS.SDO_RDF_TERM(" + filtSQL + ")";
        }
        else
        {
            RDFTerm = this.genRDFtermObj(filterRoot, filtSQL, typeMap);
        }
        return RDFTerm;
    }
    
    public String  toCanonSDORDFTobj(String assignVar, Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm = "";

        RDFTerm = this.toSDORDFTobj(assignVar, varMap, colMap, typeMap, userFunctions);

        // The canonicalization call is appended to whatever toSDORDFTobj returns, including a
        // pass-through term of type 27.
        RDFTerm += ".toCanonTerm()";
        return RDFTerm;
    }
    
    
    
      public String  toVCTerm(String assignVar, boolean useExact, 
                              Map<String,String> varMap, 
                                Map<String,String> colMap, Map<String,String> typeMap,
                                Map<String,FilterFuncHandler> userFunctions) 
     throws RDFException {

        String RDFTerm;
        String postfix = ".canonTermStr()";

        Integer I_RETTYPE;

        String spqName = "sem_apis.compose_canon_term";
        // Exact mode pairs nonCanonTermStr with compose_rdf_term. Otherwise canonTermStr is paired
        // with compose_canon_term.
        if (useExact) {
            postfix = ".nonCanonTermStr()";
            spqName = "sem_apis.compose_rdf_term";
        }
        
        I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        String filtSQL = assignVar;
        if (I_RETTYPE == 4 ||
                I_RETTYPE == 2 ||
                I_RETTYPE == 12 )
        {
            filtSQL = filterToSQL(filterRoot, varMap, colMap, typeMap, userFunctions, false);
        }

        if (I_RETTYPE == 28)
        {
            // a SAMPLE aggregate without exact matching still goes through the compose function
            if (!useExact && filterRoot.id == 82
                    && ((ASTAggregate)filterRoot).name.equals("SAMPLE")) {
                RDFTerm = this.buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
            }
            else {
                RDFTerm = filtSQL; 
            }

        }
        else if (I_RETTYPE == 27) {
                // A term object of type 27 is turned into a string through the chosen postfix.
                RDFTerm = filtSQL + postfix;
        }

        else {
            RDFTerm = this.buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
        }
        
        return RDFTerm;
    }
      
      public String toOrderBySQL(Map<String,String> varMap,
                                 Map<String,String> colMap, 
                                 Map<String,String> typeMap, 
                                 Map<String,FilterFuncHandler> userFunctions, 
                                 String vDollarFlag, String sortDir) throws RDFException {
    
        // Unlike the select path, ORDER BY and GROUP BY call filterToSQL with the final flag set
        // to true.
        String filtSQL = this.filterToSQL(filterRoot, varMap, colMap, 
                                      typeMap, userFunctions, true);



        Integer I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);

        switch (I_RETTYPE) {
            case 2:
            {
                filtSQL = wrapSQLforBoolean(filtSQL);
                break;
            }
            case 3:
            {
                filtSQL = wrapSQLforNumeric(filtSQL);
                break;
            }
            case 5:
            {
                filtSQL = wrapSQLforURI(filtSQL);
                break;
            }
            // These return types are sorted on the filter SQL unchanged.
            case 6:
            case 7:
            {
                break;
            }
            case 8:
            {
                // use simple type comparison
                filtSQL = wrapSQLforLit(filtSQL, null, null, true);
                break;
            }
          case 21:
          case 23:
          {
              filtSQL = wrapSQLforCLOBcomp(filtSQL);
              break;
          }
          case 25:
          {
              filtSQL = wrapSQLforGEOMtoVC(filtSQL);
              break;
          }
          case 27:
          case 28:
          {

              String vName = "", vType = "", vLang = "", vTLit = "", dollarsNStuff = "";

             // The type, name and literal fields come straight from the attributes of the term
             // object.
             if (I_RETTYPE == 27) {
                vName = filtSQL + "." + "VALUE_NAME";
                vType = filtSQL + "." + "VALUE_TYPE";
                vLang = filtSQL + "." + "LITERAL_TYPE";
                vTLit = filtSQL + "." + "LANGUAGE_TYPE";
                dollarsNStuff = filtSQL + "." + "VALUE_TYPE" + ", " + filtSQL + "." + "VALUE_NAME" + ", " +
                         "''," + filtSQL + "." + "LITERAL_TYPE" + ", " + filtSQL + "." + "LANGUAGE_TYPE";
              }
             else if (I_RETTYPE == 28) {
                String[] typeCode = new String[1];
                String[] valName = new String[1];
                String[] valLngType = new String[1];
                String[] litType = new String[1];
                String[] langType = new String[1];
                String[] litText = new String[1];
                decomposeRDFTerm(filterRoot, filtSQL, typeMap,
                        typeCode, valName, valLngType, litType, langType, litText);
                vName = "MDSYS.SDO_RDF.VNAME(" + filtSQL + ")";
                vType = typeCode[0];
                vLang = litType[0];
                vTLit = langType[0];
                // The argument list has the same order as for type 27: type, name, an empty
                // string, literal type, language type.
                dollarsNStuff = typeCode[0] + ", " + vName + ", " + "'',"
                + litType[0] + ", " + langType[0];
             }

              // Builds four sort keys in order. The first is a rank: NULL type 0, blank node 1,
              // URI 2, and literals 3, 4 or 5. A literal with a language type ranks 5, one with
              // only a literal type ranks 4, and any other literal ranks 3. Any other type code
              // yields NULL. Note that vTLit holds the language type and vLang holds the literal
              // type. The second key is the numeric value for the listed numeric datatypes, and
              // the third is the calendar order value for date, time and dateTime. Both are NULL
              // for other types, so those rows fall through to the final key, the value name.
              String orderByStmt = "CASE WHEN (" + vType + " IS NULL) THEN 0\n" +
                      "WHEN (" + vType + " IN ('BLN','BN')) THEN 1\n" +
                      "WHEN (" + vType + " IN ('URI','UR')) THEN 2\n" +
                      "WHEN (" + vType + " IN ('PL', 'PLL', 'CPLL', 'PL@', " +
                      "'PLL@', 'CPLL@', 'TL', 'TLL', 'CTLL', 'LIT'))\n" +
                      "THEN (CASE WHEN (" + vTLit + " IS NOT NULL) THEN 5\n" +
                      "WHEN (" + vLang + " IS NOT NULL) THEN 4\n" +
                      "ELSE 3 END)\n" +
                      "ELSE NULL END" + " " + sortDir + ",\n" +
                      "CASE WHEN (" + vLang + " IN " +
                      "('http://www.w3.org/2001/XMLSchema#decimal',"
                      +"'http://www.w3.org/2001/XMLSchema#double',"
                      +"'http://www.w3.org/2001/XMLSchema#integer',"
                      +"'http://www.w3.org/2001/XMLSchema#float',"
                      +"'http://www.w3.org/2001/XMLSchema#int',"
                      +"'http://www.w3.org/2001/XMLSchema#nonPositiveInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#negativeInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#long',"
                      +"'http://www.w3.org/2001/XMLSchema#short',"
                      +"'http://www.w3.org/2001/XMLSchema#byte',"
                      +"'http://www.w3.org/2001/XMLSchema#nonNegativeInteger',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedLong',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedInt',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedShort',"
                      +"'http://www.w3.org/2001/XMLSchema#unsignedByte',"
                      +"'http://www.w3.org/2001/XMLSchema#positiveInteger'"
                      + ")" + ")\n" + "THEN " +

                      "sem_apis.getV$NumericVal" + "(" + dollarsNStuff + ")\n" +
                      "ELSE NULL END " + sortDir + ",\n" +
                      "CASE WHEN (" + vLang + " IN " +
                      "('http://www.w3.org/2001/XMLSchema#date',"
                      + "'http://www.w3.org/2001/XMLSchema#time',"
                      +"'http://www.w3.org/2001/XMLSchema#dateTime'"
                      + ")" + ")\n" + "THEN " +

                      "sem_apis.getV$CalendarOrderVal" + "(" + dollarsNStuff + "," + vDollarFlag + ")\n" +
                      "ELSE NULL END " +  sortDir + ",\n" +
                      "(" + vName + ") ";

              filtSQL = orderByStmt;
              break;
          }
          default:
          {
              // Any other return type sorts on a constant, so it does not change row order.
              filtSQL = "'a'";
              break;
          }

        }


        return filtSQL;


    }
    

    public String toGroupBySQL(Map<String,String> varMap,
                               Map<String,String> colMap,
                               Map<String,String> typeMap,
                               Map<String,FilterFuncHandler> userFunctions) throws RDFException {

        String filtSQL = this.filterToSQL(filterRoot, varMap, colMap, 
                                      typeMap, userFunctions, true);


        Integer I_RETTYPE = getNodeRetType(filterRoot, typeMap, ctx);
        switch (I_RETTYPE) {
            // A term object of type 27 is grouped on its exact term string, or on COMPARE() when
            // exact matching is off.
            case 27:
            {
                if (ctx.useExactForExpr) {
                    filtSQL += ".nonCanonTermStr()";
                }
                else {
                    filtSQL += ".COMPARE()";
                }
                break;
            }
            // Type 28 is grouped on the filter SQL unchanged.
            case 28:
            {

                break;
            }
            default:
            {
                // All other types are grouped on a composed term string, canonical unless exact
                // matching is on.
                String spqName = "sem_apis.compose_canon_term";
                if (ctx.useExactForExpr) {
                    spqName = "sem_apis.compose_rdf_term";
                }
                filtSQL = buildVDollarFuncCall(spqName, filterRoot, filtSQL, typeMap);
                break;
            }
        }
        return filtSQL;
    }
    
    public void validateFilter(Map<String,String> typeMap) throws RDFException, TypeException {

        
        // push vars onto stack
        Stack<SimpleNode> stack = new Stack<SimpleNode>();
        SimpleNode curr = filterRoot;
        Integer retType;
        stack.push(curr);

        SimpleNode left, right, operator, operand;
        ASTComparisonOperator compOp;

        // depth first search algorithm
        while (!stack.empty())
        {
            curr = stack.pop();

            int leftRet, rightRet, leftFam, rightFam;

            switch (curr.id)
            {
                // These nodes are checked only for the side effect of getNodeRetType validating
                // their variables. Its result is discarded.
                case 59:
                case 83:
                {
                    // getNodeRetType() will check these nodes for valid variables
                    getNodeRetType(curr, typeMap, ctx);
                    break;
                }

                case 70:
                {
                    ASTTripleAtom atom = (ASTTripleAtom)curr;

                    // need to check validation of literals
                    if (atom.litType != null)
                    {
                        // Literal text is checked against the lexical form of its family. The form
                        // is an optional leading minus and a four-digit year. dateTime and time
                        // allow up to nine fractional-second digits. All three allow an optional Z
                        // or a +hh:mm/-hh:mm offset, and time also allows a leading T.
                        if (litFamily(atom.litType) == 2)
                        {
                            if (!atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d" +
                                    "(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid dateTime String");
                            }
                        }
                        else if (litFamily(atom.litType) == 3)
                        {
                            if (!atom.name.matches("^(-)?\\d\\d\\d\\d-\\d\\d-\\d\\d(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid date String");
                            }
                        }
                        else if (litFamily(atom.litType) == 4)
                        {
                            if (!atom.name.matches("^(T)?\\d\\d:\\d\\d:\\d\\d" +
                                    "(\\.(\\d){0,9})?(Z|(\\+|-)\\d\\d:\\d\\d)?$"))
                            {
                                throw new TypeException("Invalid time String");
                            }
                        }
                    }

                    break;
                }

                case 73:
                {
                    // A plain comparison needs exactly three children with a comparison operator
                    // in the middle. Any other shape is accepted only if child 1's text contains
                    // "IN".
                    if (curr.jjtGetNumChildren() == 3 &&
                            ((SimpleNode)curr.jjtGetChild(1)).id == 74)
                    {
                        left = (SimpleNode)curr.jjtGetChild(0);
                        compOp = (ASTComparisonOperator)curr.jjtGetChild(1);
                        right = (SimpleNode)curr.jjtGetChild(2);

                        leftRet = getNodeRetType(left, typeMap, ctx);
                        leftFam = getCompFamily(leftRet);
                        rightRet = getNodeRetType(right, typeMap, ctx);
                        rightFam = getCompFamily(rightRet);

                        // if one operand has return type 4, only the other operand's family is checked
                        if (leftRet == 4 || rightRet == 4)
                        {
                            int fam;
                            if (leftRet == 4 && rightRet != 4) {
                                fam = rightFam;
                            } else {
                                fam = leftFam;
                            }
                            if ( ! ((compOp.name.equals("=")) ||
                                    (compOp.name.equals("!="))
                                    || (compOp.name.contains("IN")) )
                                    && (fam == 9 || fam == 13))
                            {
                                throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");
                            }
                            break;
                        }

                        // otherwise, check if both operands are of the same type
                        // or can be compared implicitly
                        if ((leftFam == 1 || leftFam == 4) &&
                            (rightFam == 1 || rightFam == 4)) {
                            break;
                        }

                        if ((leftFam == 2 || leftFam == 5) && 
                            (rightFam == 2 || rightFam == 5)) {
                            break;
                        }

                        if ((leftFam == 3 || leftFam == 6) && 
                            (rightFam == 3 || rightFam == 6)) {
                            break;                 
                        }

                        if (leftFam == 14 || rightFam == 14 ||
                            leftFam == 15 || rightFam == 15) {
                            break;
                        }
                        
                        // Equal families pass, with two limits. For family 11 both operands are
                        // read as triple atoms and must have the same litType. For families 9 and
                        // 13 only the equality and IN operators are allowed.
                        if (leftFam == rightFam) {
                            if (leftFam == 11) {
                                // if we are both typed literals, we must check that
                                // the literal type is the same
                                String lit1Type = ((ASTTripleAtom)left).litType;
                                String lit2Type = ((ASTTripleAtom)right).litType;
                                if (!lit1Type.equals(lit2Type)) {
                                    throw new TypeException("Comparison of incompatible types in SPARQL filter expression");
                                }
                                
                            }
                            // comparing these families with non-equality operations is not
                            // well defined, so we will generate an exception
                            else if ( ! ((compOp.name.equals("=")) ||  
                                    (compOp.name.equals("!="))  
                                    || (compOp.name.contains("IN")) )
                                    && (leftFam == 9 || leftFam == 13))
                            {
                                throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");
                            }

                            break;
                        } else {
                            throw new TypeException("Comparison of incompatible types " +
                                        "in SPARQL filter expression");                                            
                        }
                    }
                    else if (!((SimpleNode)curr.jjtGetChild(1)).toString().contains("IN"))
                    {
                        throw new TypeException("Cannot directly compare more than two" +
                                " values in a SPARQL filter expression");
                    }

                    break;
                }

                case 75:

                case 77:
                {
                    // make sure all operands are of numeric types
                    for (int i = 0; i < curr.jjtGetNumChildren(); i++)
                    {
                        retType = getNodeRetType((SimpleNode)curr.jjtGetChild(i), typeMap, ctx);
                        if (retType != 3 && 
                                retType != 12 &&
                                retType != 0 &&
                                retType != 4 &&
                                retType != 27 &&
                                retType != 28)
                        {
                            throw new TypeException("Cannot add or multiply non-numeric " +
                                    "values inside a SPARQL filter expression");
                        }
                    }
                    break;
                }

                case 79:
                {
                    // A unary node must have exactly an operator child and an operand child. "!"
                    // accepts any operand. "+" and "-" require one of the numeric-compatible
                    // return types.
                    if (curr.jjtGetNumChildren() == 2)
                    {
                        operator = (SimpleNode)curr.jjtGetChild(0);
                        operand = (SimpleNode)curr.jjtGetChild(1);

                        if (((ASTUnaryOperator)operator).name.equals("!"))
                        {
                            break;
                        }

                        retType = getNodeRetType(operand, typeMap, ctx);
                        if (retType != 3 &&
                                retType != 4 &&
                                retType != 27 && 
                                retType != 28)
                        {
                            throw new TypeException("Cannot use unary operators \"+\", " +
                                    "\"-\" with non-numeric values");
                        }
                    }
                    else
                    {
                        throw new TypeException("Cannot apply unary operator to more than one expression");
                    }

                    break;
                }

                case 81:
                {
                    ASTBuiltInCall call = (ASTBuiltInCall)curr;

                    // check simple things, like if all arguments are correct types
                    if (call.name.equals("LANGMATCHES") || call.name.equals("LANG")
                            || call.name.equals("DATATYPE"))
                    {
                        for (int i = 0; i < call.jjtGetNumChildren(); i++)
                        {
                            retType = getNodeRetType((SimpleNode)call.jjtGetChild(i), typeMap, ctx);
                            if (retType == 5 || retType == 6 )
                            {
                                throw new TypeException("Cannot use a URI as input to the" +
                                        " following SPARQL built-ins: langMatches()," +
                                        " LANG(), DATATYPE()");
                            }
                        }
                    }

                    if (call.name.equals("REGEX") || call.name.equals("REPLACE"))
                    {
                        // The first two arguments must not be URIs.
                        int i=0;
                        while (i < 2)
                        {
                            retType = getNodeRetType((SimpleNode)call.jjtGetChild(i), typeMap, ctx);
                            if (retType == 5 || retType == 6)
                            {
                                throw new TypeException("Cannot use a URI as input to the REGEX()" +
                                        " or REPLACE()SPARQL built-in");
                            }
                            i++;
                        }

                        // check flags
                        i = call.name.equals("REGEX") ? 2 : 3;
                        if (call.jjtGetNumChildren() > i)
                        {
                            operator = (SimpleNode)call.jjtGetChild(i);
                            if (getNodeRetType(operator, typeMap, ctx) == 20)
                            {
                                char[] flags = ((ASTTripleAtom)operator).name.toCharArray();
                                for (int j=0; j < flags.length; j++)
                                {
                                    if (!(flags[j] == 's' || flags[j] == 'm' || flags[j] == 'i' || flags[j] == 'x'))
                                    {
                                        throw new TypeException(flags[j] + " is not a valid REGEX flag");
                                    }
                                }
 
                            }
                            else
                            {
                                throw new TypeException("Flag parameter for REGEX must be " +
                                        "a constant literal");
                            }
                        }
                    }


                    break;
                }

                default:
                    break;
            }

            // push children on in reverse order for depth first (left to right)
            for (int i = curr.jjtGetNumChildren()-1; i >= 0; i--)
            {
                stack.push((SimpleNode)curr.jjtGetChild(i));
            }
        }

    }
    
    /**
     * Convenience overload that always passes false as the final flag.
     */
    public String filterToSQL(SimpleNode filter, Map<String,String> varMap, Map<String,String> colMap, 
                              Map<String,String> typeMap, Map<String,FilterFuncHandler> userFunctions) 
            throws RDFException {
        return filterToSQL(filter, varMap, colMap, typeMap, userFunctions, false);
    }



}
