package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.ASTAdditiveOperator;
import oracle.spatial.rdf.server.parser.ASTAggregate;
import oracle.spatial.rdf.server.parser.ASTBooleanSpecialNode;
import oracle.spatial.rdf.server.parser.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.ASTComparisonOperator;
import oracle.spatial.rdf.server.parser.ASTFunctionArgs;
import oracle.spatial.rdf.server.parser.ASTMultiplicativeOperator;
import oracle.spatial.rdf.server.parser.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.ASTUnaryOperator;
import oracle.spatial.rdf.server.parser.SimpleNode;

/**
 * Filter: Class to support Filters (Boolean Expressions) inside queries
 */

public class Filter implements Cloneable {
  private SQLGenContext ctx;

  private boolean wrapForHaving;

  /*
   ****************************************************************************
   * method filterToSQL: walks through the Filter (AST) tree and generates the
   *                     corresponding SQL-Where-Clause.                      *
   ****************************************************************************
   */
  public String filterToSQL(SimpleNode simpleNode, Map<String, String> aliases, Map<String, String> idxAliases,
                            Map<String, String> dtypes, Map<String, FilterFuncHandler> funcHandlerMap,
                            boolean flippedExpr) throws RDFException {
    // Aliases are updated before recursing so every child sees the same bind-variable aliases.
    updateAliasesForBindVars(aliases, idxAliases);
    String retValue = "";
    String subfilters[] = new String[0];
    // Children of an EXISTS node are not translated bottom-up here. All other nodes get their
    // children translated first, and the results are used through subfilters.
    if (!isExistsNode(simpleNode) && simpleNode.jjtGetNumChildren() > 0) {
      subfilters = new String[simpleNode.jjtGetNumChildren()];
      for (int i = 0; i < subfilters.length; i++) {
        subfilters[i] = filterToSQL((SimpleNode)simpleNode.jjtGetChild(i), aliases, idxAliases, dtypes,
                                    funcHandlerMap, flippedExpr);
      }
    }
    switch (simpleNode.id) {
    case -1:
      retValue += ((ASTBooleanSpecialNode)simpleNode).name;
      break;
    case 17:
      // HAVING wraps only the first child, which is translated again here rather than taken from
      // subfilters.
      retValue = "HAVING (" + filterToSQL((SimpleNode)simpleNode.children[0], aliases, idxAliases, dtypes,
                                          funcHandlerMap, flippedExpr) + ")";
      break;
    case 59:
    case 83: {
      String toApply =  "";
      String fname = ((ASTTripleAtom)simpleNode.jjtGetChild(0)).name;
      FilterFuncHandler fdesc = null;
      List<String[]> ffargs = prepareExtFuncArgs(simpleNode, subfilters, dtypes, 1/* arity */);
      fdesc = funcHandlerMap.get(fname);
      // Handlers not found in the map are chosen by the namespace of the function IRI. DISTINCT is
      // honoured only for the aggregate-extension namespace.
      if (fdesc == null) {
        if (fname.contains("http://xmlns.oracle.com/rdf/extensions/")) {
          fdesc = new UserDefinedFuncHandler();
        } else if (fname.contains("http://xmlns.oracle.com/rdf/aggExtensions/")) {
          fdesc = new UserDefinedAggHandler();
          /* user-defined aggregate over DISTINCT values */
          if (((ASTFunctionArgs)simpleNode).getDistinct()) {
            toApply = " DISTINCT ";
          }
        } else
          throw new RDFException("Unsupported Function: " + fname);
      }
      retValue = fdesc.genSQL(ffargs, fname, toApply);
      break;
    }
    case 70: {
      ASTTripleAtom atom = (ASTTripleAtom)simpleNode;
      switch (getNodeRetType(simpleNode, dtypes, ctx)) {
      case 4:
      case 27:
        // Types 4 and 27 emit the column alias. This is "null" text if the name has no alias.
        retValue += aliases.get(atom.name);
        break;
      case 12:
        retValue += atom.name;
        break;
      default:
        if (atom == null || atom.name.length() == 0)
          retValue += "chr(0)";
        else
          retValue += "'" + atom.name.replace("'", "''") + "'";
      }
      break;
    }
    case 71: {
      // OR gets its own outer parentheses so it binds as one operand when nested inside AND.
      retValue += "(";
      for (int i = 0; i < subfilters.length; i++) {
        SimpleNode child = (SimpleNode)simpleNode.jjtGetChild(i);
        if (i > 0)
          retValue += " OR (" + getEBVSQL(child, subfilters[i], dtypes) + ")";
        else
          retValue += "(" + getEBVSQL(child, subfilters[i], dtypes) + ")";
      }
      retValue += ")";
      break;
    }
    case 72:
      // Each operand is reduced to its effective boolean value before joining.
      for (int i = 0; i < subfilters.length; i++) {
        SimpleNode child = (SimpleNode)simpleNode.jjtGetChild(i);
        if (i > 0)
          retValue += " AND (" + getEBVSQL(child, subfilters[i], dtypes) + ")";
        else
          retValue += "(" + getEBVSQL(child, subfilters[i], dtypes) + ")";
      }
      break;
    case 73:
      if (simpleNode.jjtGetNumChildren() == 3) {
        String selFilter = "";
        SimpleNode left, middle, right;
        left = (SimpleNode)simpleNode.jjtGetChild(0);
        middle = (SimpleNode)simpleNode.jjtGetChild(1);
        right = (SimpleNode)simpleNode.jjtGetChild(2);

        int exprRetType = getNodeRetType(left, dtypes,  ctx);
        int cmpFamily = getCompFamily(exprRetType);
        int rightRetType = getNodeRetType(right, dtypes,  ctx);
        int rightCmpFamily = getCompFamily(rightRetType);

        if (subfilters[1].contains("IN")) {
            // A three-child IN has a single list item, so "IN" becomes "=" and "NOT IN" becomes
            // "!=" and the usual comparison path handles it. The test also matches "NOT IN",
            // because it only looks for the substring.
            subfilters[1] = subfilters[1].equals("IN") ? "=" : "!=";
        }
        // filterFlags bits: 4 forces lexical comparison, 2 enables value-id equality, and 1
        // suppresses the extra buildFuncCompStr conjunct on calendar comparisons.
        boolean useLexicalValues = (0 < (ctx.filterFlags & 4));

        boolean useWeakComparisons =
          (!useLexicalValues &&
           isNonLex(left) && isNonLex(right));
        boolean optEquality = (0 < (ctx.filterFlags & 2));
        boolean esc = false;

        /* value-id based equality is only tried for non-lexical terms */
        if (useWeakComparisons) {
          // The branch order matters. Both sides as type-4 atoms come first, then a constant on
          // the right, then a constant on the left. Type-7 atoms are excluded while flag 2 is set.
          // Without the flag, a constant qualifies only if isSafeForVIDComp accepts it.
          if (optEquality &&
              exprRetType == 4 &&
              rightRetType == 4 &&
              (subfilters[1].equals("=") || subfilters[1].equals("!="))) {
            retValue =
              "(" + getVIDExpr(((ASTTripleAtom)left).name, subfilters[0], idxAliases) + " " +  subfilters[1] + " " +
              getVIDExpr(((ASTTripleAtom)right).name, subfilters[2], idxAliases) + ")";
            esc = true;
          } else if (optEquality &&
                     exprRetType == 4 &&
                     right.id == 70 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     ((ASTTripleAtom)right).type != 7) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)left, subfilters[0],
                                    (ASTTripleAtom)right, subfilters[1], idxAliases);
            esc = true;
          } else if (optEquality &&
                     rightRetType == 4 &&
                     left.id == 70 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     ((ASTTripleAtom)left).type != 7) {
            // The arguments are swapped so the type-4 side is always the one given a value-id
            // expression.
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)right, subfilters[2],
                                    (ASTTripleAtom)left, subfilters[1], idxAliases);
            esc = true;
          } else if (exprRetType == 4 && right.id == 70 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!="))&&
                     isSafeForVIDComp((ASTTripleAtom)right,  subfilters[1])) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)left, subfilters[0],
                                    (ASTTripleAtom)right, subfilters[1], idxAliases);
            esc = true;
          } else if (rightRetType == 4 && left.id == 70 &&
                     (subfilters[1].equals("=") || subfilters[1].equals("!=")) &&
                     isSafeForVIDComp((ASTTripleAtom)left, subfilters[1])) {
            retValue =
              getSQLforOptEqualComp((ASTTripleAtom)right, subfilters[2],
                                    (ASTTripleAtom)left, subfilters[1], idxAliases);
            esc = true;
          }
        }

        if (!esc) {
          // Comparison against a single side's family is not used for "!=".
          if (exprRetType == 4 &&
              rightRetType != 4 &&
              allowsIdxBasedComp(right, dtypes) &&
              !subfilters[1].equals("!=")) {
            String lhs = getRelExprVal(left, subfilters[0], dtypes, rightCmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, rightCmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            // Unless flag bit 1 is set, calendar comparisons also AND in the buildFuncCompStr
            // comparison.
            if (isCalendarType(rightRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else if (rightRetType == 4 &&
                     exprRetType != 4 &&
                     allowsIdxBasedComp(left, dtypes) &&
                     !subfilters[1].equals("!=")) {
            String lhs = getRelExprVal(left, subfilters[0], dtypes, cmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, cmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            if (isCalendarType(exprRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else if (((exprRetType == 3 || exprRetType == 12) &&
                      (rightRetType == 3 || rightRetType == 12)) ||
                     ((exprRetType == 8 || exprRetType == 20 || exprRetType == 11) &&
                      (rightRetType == 8 || rightRetType == 20 || rightRetType == 11)) ||
                     (isCalendarType(exprRetType) && isCalendarType(rightRetType) &&
                      !(hasNegationParent(left) && (ctx.filterFlags & 1) <= 0))) {
            /* both sides of the same kind: compare the values directly */
            String lhs = getRelExprVal(left, subfilters[0], dtypes, cmpFamily);
            String rhs = getRelExprVal(right, subfilters[2], dtypes, rightCmpFamily);
            retValue = "(" + lhs + " " + subfilters[1] + " " + rhs + ")";

            if (isCalendarType(exprRetType) &&
                (0 == (ctx.filterFlags & 1))) {
              selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
              retValue = "(" + retValue + " AND " + selFilter + ")";
            }
          } else {
            selFilter = buildFuncCompStr(left, subfilters[0], subfilters[1], right, subfilters[2], dtypes);
            retValue = selFilter;
          }
        }
      } else if (subfilters[1].contains("IN")) {
        if (simpleNode.jjtGetNumChildren() == 2) {
          /* empty IN list */
          retValue = (subfilters[1].contains("NOT")) ? "(1=1)" : "(1=0)";
        } else {
          SimpleNode baseNode = (SimpleNode)simpleNode.jjtGetChild(0);
          boolean inConj = (subfilters[1].contains("NOT"));
          String compOp = !inConj ? "=" : "!=";

          String[] objectTypes = new String[1];
          String[] subject_types = new String[1];
          String[] property_types = new String[1];
          String[] objComponents = new String[1];
          String[] modelTypes = new String[1];
          String[] subgraphTypes = new String[1];
          decomposeRDFTerm(baseNode, subfilters[0], dtypes,  objectTypes, subject_types,
                           property_types, objComponents, modelTypes, subgraphTypes);
          String origRDFKey = objectTypes[0] + ", " + subject_types[0] + ", " +
          property_types[0] + ", " + objComponents[0] + ", " + modelTypes[0] ;
          int subjType = getNodeRetType(baseNode, dtypes, ctx);
          SimpleNode firstTerm = baseNode;

          boolean baseNonLex =
            (subjType == 4 &&
             isNonLex((ASTTripleAtom)baseNode)) ? true : false;

          boolean treatRefsAsNonLex =
            0 < (ctx.filterFlags & 2);

          List<String> l = new ArrayList<String>();

          // Child 0 is the base term and child 1 is the IN operator, so list items start at index
          // 2.
          for (int i = 2; i < simpleNode.jjtGetNumChildren(); i++) {
            SimpleNode rightHandTest =
              (SimpleNode)simpleNode.jjtGetChild(i);

            boolean rightTermIsVID = false;
            if (rightHandTest.id == 70) {
              rightTermIsVID = isSafeForVIDComp((ASTTripleAtom)rightHandTest, compOp) ||
                               (treatRefsAsNonLex && isNonLex(rightHandTest));
            }

            // A term goes into the IN list only when both it and the base term can be compared by
            // value id. Every other term gets its own equality test.
            if (rightTermIsVID && baseNonLex) {
              ASTTripleAtom atom = (ASTTripleAtom)rightHandTest;
              String val = null;
              if (atom.type == 1) {
                val = ctx.URImap.get(atom.name);
              } else if (atom.type == 2 || atom.type == 3 ||
                         atom.type == 4 || atom.type == 5 ||
                         atom.type == 6) {
                val = ctx.litMap.get(atom);
              } else if (atom.type == 0) {
                val = getVIDExpr(atom.name, subfilters[i], idxAliases);
              }
              if (val == null) {
                /* scalar subquery without a row: the term never matches */
                val = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))";
              }
              l.add(val);
            } else {
              String pTerm;
              if (getNodeRetType(rightHandTest, dtypes, ctx) == 4 &&
                  firstTerm.id == 70 &&
                  (compOp.equals("=") || compOp.equals("!=")) &&
                  (isSafeForVIDComp((ASTTripleAtom)
                                    firstTerm,  compOp) || (treatRefsAsNonLex &&
                                                            isNonLex(rightHandTest)))) {
                pTerm =
                  getSQLforOptEqualComp((ASTTripleAtom)rightHandTest, subfilters[i],
                                        (ASTTripleAtom)firstTerm, compOp, idxAliases);
              } else {
                decomposeRDFTerm(rightHandTest, subfilters[i],dtypes, objectTypes, subject_types,
                                 property_types, objComponents, modelTypes, subgraphTypes);
                pTerm =
                  "sem_apis.rdfTermEqual(" + origRDFKey + ", " +
                             objectTypes[0] + ", " +
                             subject_types[0] + ", " +
                             property_types[0] + ", " +
                             objComponents[0] + ", " +
                             modelTypes[0] + ") = " +
                  (inConj ? "0" : "1");
              }
              // NOT IN needs every term to differ, so terms are joined with AND and rdfTermEqual
              // must be 0. IN needs any term to match, so terms are joined with OR and
              // rdfTermEqual must be 1.
              retValue += pTerm +
                ((inConj) ? " AND \n" : " OR \n");
            }
          }
          if (!retValue.equals("")) {
            // Drops the last five characters, which is the length of the trailing " OR \n"
            // separator added after the final term. The string is non-empty only if at least one
            // term took the rdfTermEqual or opt-equality path.
            retValue = retValue.substring(0, retValue.length() - 5);
          }

          /* Terms resolved to value ids are gathered into a single IN list
             on the left-hand term */
          String optExpr = "";
          if (l.size() > 0) {
            SimpleNode leftChild =
              (SimpleNode)simpleNode.jjtGetChild(0);

            // This casts the base term to ASTTripleAtom unless its type is 8, 11 or 20. Types 8,
            // 11 and 20 are compared as strings instead.
            String lhs =
              (subjType == 8 ||
                   subjType == 11 ||
                   subjType == 20) ?
              wrapSQLforVCHARcomp(subfilters[0]) :
              getVIDExpr(((ASTTripleAtom)leftChild).name,
                         subfilters[0], idxAliases);

            optExpr =
              "( " + lhs + " " + subfilters[1] +
              " (";
            for (String val : l) {
              optExpr += val + ", ";
            }
            // Strips the final ", ". For example, l = [a, b] gives "( lhs IN (a, b))".
            optExpr =
                optExpr.substring(0, optExpr.length() - 2) + "))";
            if (!retValue.equals("")) {
              optExpr += (inConj) ? " AND \n" : " OR \n";
            }
          }
          // The value-id IN list comes first, then its separator, then the per-term tests. For
          // example: "(( lhs IN (a) OR \nsem_apis.rdfTermEqual(...) = 1))".
          retValue = "(" + optExpr + retValue + ")";
        }
      }
      break;
    case 74:
      retValue += ((ASTComparisonOperator)simpleNode).name;
      break;
    case 75:
      for (int i = 0; i < subfilters.length; i++) {
        int childRetType =
          getNodeRetType((SimpleNode)simpleNode.jjtGetChild(i), dtypes,
                         ctx);
        // Operands of type 4, 27 or 28 are converted to numbers via getV$NumericVal before
        // arithmetic.
        if ((childRetType == 4) ||
            (childRetType == 27) ||
            (childRetType == 28)) {
          subfilters[i] =
              buildVDollarFuncCall("sem_apis.getV$NumericVal", (SimpleNode)simpleNode.jjtGetChild(i), subfilters[i], dtypes);
        }
      }
      // An explicit " + " is inserted only between two adjacent operands.
      retValue += "(" + subfilters[0];
      for (int i = 1; i < subfilters.length; i++) {
        int prevID =
          ((SimpleNode)simpleNode.jjtGetChild(i - 1)).id;
        int id = ((SimpleNode)simpleNode.jjtGetChild(i)).id;

        if (prevID == 76 || id == 76) {
          /* the additive operator node supplies its own sign */
          retValue += " " + subfilters[i];
        } else {
          retValue += " + " + subfilters[i];
        }
      }
      retValue += ")";
      break;
    case 76:
      retValue += ((ASTAdditiveOperator)simpleNode).name;
      break;
    case 77:
      for (int i = 0; i < subfilters.length; i++) {
        int childRetType =
          getNodeRetType((SimpleNode)simpleNode.jjtGetChild(i), dtypes, ctx);
        if ((childRetType == 4) ||
            (childRetType == 27) ||
            (childRetType == 28)) {
          subfilters[i] =
              buildVDollarFuncCall("sem_apis.getV$NumericVal", (SimpleNode)simpleNode.jjtGetChild(i), subfilters[i], dtypes);
        }
      }
      // Operand and operator children alternate, so joining them with spaces gives, for example,
      // "(a * b)".
      retValue = "(" + concatStrArray(subfilters, " ") + ")";
      break;
    case 78:
      retValue += ((ASTMultiplicativeOperator)simpleNode).name;
      break;
    case 79:
      // A unary node needs exactly the operator and one operand. Any other shape yields an empty
      // string.
      if (simpleNode.jjtGetNumChildren() == 2) {
        int rtype = getNodeRetType(simpleNode, dtypes, ctx);
        SimpleNode  child = (SimpleNode)simpleNode.jjtGetChild(1);
        int ctype = getNodeRetType(child, dtypes, ctx);
        // A result of type 2 needs the operand's effective boolean value. A result of type 3 needs
        // a numeric value for value-typed operands.
        if (rtype == 2) {
          subfilters[1] = getEBVSQL(child, subfilters[1], dtypes);
        } else if (rtype == 3 &&
                   (ctype == 4 ||
                    ctype == 27 ||
                    ctype == 28)) {
          subfilters[1] = buildVDollarFuncCall("sem_apis.getV$NumericVal", child, subfilters[1], dtypes);
        }
        retValue = subfilters[0] + "(" + subfilters[1] + ")";
      }
      break;
    case 80:
      // The SPARQL "!" is written as SQL NOT. Other unary operators are copied unchanged.
      if (((ASTUnaryOperator)simpleNode).name.equals("!")) {
        retValue += "NOT";
      } else {
        retValue += ((ASTUnaryOperator)simpleNode).name;
      }
      break;
    case 81:
      retValue =
          getSQLforBuiltIn((ASTBuiltInCall)simpleNode, subfilters, idxAliases, dtypes,
                           flippedExpr,
                           funcHandlerMap, aliases);
      break;
    case 82: {
      boolean orig = wrapForHaving;
      retValue =
          getSQLforAggregateFunct((ASTAggregate)simpleNode, subfilters, idxAliases, dtypes,
                                  flippedExpr,
                                  funcHandlerMap);
      break;
    }
    default:
      throw new RDFException("Unexpected AST node type in FILTER: " + simpleNode.getClass().toString());
    }
    return retValue;
  }


  /**
   * Builds "(<value-id expr of left> op <value id of right>)". Right type 1 is looked up in URImap
   * and types 2 to 6 in litMap. Any other type, or a missing entry, uses a subquery that returns
   * no row, so the test never matches.
   */
  public String getSQLforOptEqualComp(ASTTripleAtom left,
                                      String srdfLeft,
                                      ASTTripleAtom right,
                                      String op,
                                      Map<String, String> idxAliases)  {
    String result = op;
    String rhs = null;
    String valSubQuery = null;

    if (right.type == 1) {
      rhs = ctx.URImap.get(right.name);
    } else if (right.type == 2 || right.type == 3 || right.type == 4 || right.type == 5 ||
               right.type == 6) {
      rhs = ctx.litMap.get(right);
    }


    if (rhs == null) {
      valSubQuery = "(SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1))"; /* scalar subquery without a row */
    } else {
      valSubQuery = rhs;
    }


    result = "(" + getVIDExpr(left.name, srdfLeft, idxAliases)  + " " + result + " " +
      valSubQuery +  ")";


    return result;

  }
}
