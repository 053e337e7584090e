/*
 * Parses SPARQL queries and updates with one sparqlParse instance and compares each parse tree
 * with a compact text shape, in which every node prints as its id from sparqlParseTreeConstants
 * and every triple atom prints as "a" plus its type. The shape helper also prints the tree back
 * with printSPARQLText, reparses that text and requires the same shape. It then parses the
 * original text once more, so the parser's state matches it. Tests read that state afterwards: the
 * top-level query node, the select, source and solution descriptors, and the variable and URI
 * tables. Other tests check the node-id table itself and the line and column reported in
 * ParseException messages.
 */
package oracle.spatial.rdf.server.parser.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * Parse trees of each query and update form: node ids and child layout as the translator reads
 * them, the descriptors the parser fills, and printSPARQLText read back to the same tree.
 */
public class SparqlParseTest {

    /**
     * A single parser serves the whole test instance, and reset() must run before each parse so
     * state from the previous text does not carry over; the Reader is null because parse receives
     * the text directly.
     */
    private final sparqlParse parser = new sparqlParse((Reader) null);

    /** The node-id table the translator switches on. */
    private static final String IDS = "Input QueryUnit CurlyBraceQuery LegacySelectQuery Prologue "
        + "FullSparqlQuery UpdateUnit SelectQuery SelectClause SelectExpression ConstructQuery "
        + "DescribeQuery AskQuery SolutionModifier GroupClause GroupCondition HavingClause "
        + "HavingCondition OrderClause OrderCondition LimitOffsetClauses LimitClause OffsetClause "
        + "ValuesClause InlineData DataBlock Update Load Clear Drop Create Add Move Copy InsertData "
        + "DeleteData DeleteWhere Modify DeleteClause InsertClause UsingClause GraphOrDefault "
        + "GraphRef GraphRefAll QuadPattern QuadData QuadsNotTriples TriplesBlock GroupGraphPattern "
        + "GraphPatternNotTriples OptionalGraphPattern GraphGraphPattern ServiceGraphPattern Bind "
        + "MinusGraphPattern UnionGraphPattern Filter EFilter FunctionCall ConstructTemplate "
        + "PropertyListNotEmpty ObjectList ObjectListPath PropertyListPathNotEmpty VerbSimple "
        + "PathAlternative PathSequence PathElt PathEltOrInverse SimplePathMod ComplexPathMod "
        + "PathNegatedPropertySet PathOneInPropertySet TripleAtom BlankNodePropertyList "
        + "BlankNodePropertyListPath Collection CollectionPath ConditionalOrExpression "
        + "ConditionalAndExpression RelationalExpression ComparisonOperator AdditiveExpression "
        + "AdditiveOperator MultiplicativeExpression MultiplicativeOperator UnaryExpression "
        + "UnaryOperator BuiltInCall Aggregate FunctionArgs Null";

    /** Parses, checks that the printed text parses to the same tree, and gives the tree's shape. */
    private String shape(String text) throws ParseException {
        parser.reset();
        HashMap ns = new HashMap();
        ns.put("ex", "http://ex.org/");
        ASTInput root = parser.parse(text, ns, "");
        String s = shape(root);
        // Reset again before each further parse, because the parser keeps the variables, URIs and
        // top-level node of the last text it parsed.
        parser.reset();
        // The reprinted text serves as the failure message, so a mismatch shows exactly what was
        // printed.
        assertEquals(root.printSPARQLText(), s, shape(parser.parse(root.printSPARQLText(), ns, "")));
        parser.reset();
        // The original is parsed last, so the descriptors and tables that tests read afterwards
        // come from it and not from the reprint.
        return shape(parser.parse(text, ns, ""));
    }

    /** id(children...), with each atom written as "a" and its type. */
    private static String shape(Node n) {
        SimpleNode s = (SimpleNode) n;
        // Id 73 is TripleAtom in the table above; its type is appended so atoms can be told apart,
        // for example ?x prints as a0 and ex:p as a1.
        StringBuilder sb = new StringBuilder(s.id == 73 ? "a" + ((ASTTripleAtom) s).type : "" + s.id);
        for (int i = 0; i < s.jjtGetNumChildren(); i++)
            sb.append(i == 0 ? "(" : " ").append(shape(s.jjtGetChild(i)));
        // A node without children prints as its bare id, such as 81 for a comparison operator;
        // otherwise its children follow in parentheses, separated by spaces.
        return s.jjtGetNumChildren() > 0 ? sb.append(")").toString() : sb.toString();
    }

    @Test
    public void nodeIdsMatchTheTable() {
        // Only the first 92 names are compared, one for each entry of IDS, from Input at 0 to Null
        // at 91; any insertion or reordering in that range fails here before the shapes do.
        assertEquals(Arrays.asList(IDS.split(" ")),
                     Arrays.asList(sparqlParseTreeConstants.jjtNodeName).subList(0, 92));
    }

    @Test
    public void selectQuery() throws ParseException {
        // Read 0(5(7(8(...) 48(...) 13(...)))) as Input, FullSparqlQuery, then SelectQuery with
        // its SelectClause, GroupGraphPattern and SolutionModifier; inside the pattern,
        // 49(50(...)) is the OPTIONAL, 49(55(...)) the UNION and 49(24(25(...))) the VALUES block.
        assertEquals("0(5(7(8(a0 9(89(a0) a0)) 48(47(a0 63(a1 a0 a1 62(a0 a0))) "
            + "49(50(48(47(a0 a1 a0)))) 49(55(48(47(a0 a1 a1)) 48(47(a0 a1 a1)))) "
            + "49(51(a0 48(47(a0 a1 a4)))) 49(54(48(47(a0 a1 a2)))) 49(53(88(a0) a0)) "
            + "49(24(25(a0 a2 a2))) 49(48(7(8(a0) 48(47(a0 a1 a0))))) "
            + "49(56(79(80(a0 81 a2) 80(a0 81 90(a1 a0 a3)))))) "
            + "13(14(15(a0)) 16(17(80(89(a0) 81 a2))) 18(19(a0) 19(a0)) 20(21(a2) 22(a2))))))",
            shape("PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
            + "SELECT DISTINCT ?n (COUNT(?x) AS ?c) FROM <http://g1> FROM NAMED <http://g2> "
            + "WHERE { ?x foaf:name ?n ; foaf:knows ?y , ?z . OPTIONAL { ?x ex:age ?a } "
            + "{ ?x a ex:C } UNION { ?x a ex:D } GRAPH ?g { ?x ex:q 'lit'@en } "
            + "MINUS { ?x ex:r 1.5 } BIND(STR(?n) AS ?s) VALUES ?v { 1 2 } "
            + "{ SELECT ?x WHERE { ?x ex:p ?o } } "
            + "FILTER(?a > 3 && ?n IN (ex:f(?a, 'b'))) } "
            + "GROUP BY ?n HAVING (COUNT(?x) > 1) ORDER BY DESC(?c) ?n LIMIT 10 OFFSET 5"));
        // After shape returns, the parser still holds the original query's top-level node, so its
        // descriptors can be read.
        ASTSelectQuery q = (ASTSelectQuery) parser.getTopLevelQueryNode();
        // Variable names come back in upper case and without the question mark: ?n and ?c become N
        // and C.
        assertEquals(Arrays.asList("N", "C"), q.selDesc.getSelectList());
        assertEquals(SparqlSelectDescriptor.DISTINCT, q.selDesc.getSelectModifier());
        assertTrue(q.selDesc.containsAggregate());
        assertEquals(Arrays.asList("<http://g1>"), q.sourceDesc.getDefaultGraphs());
        assertEquals(Arrays.asList("<http://g2>"), q.sourceDesc.getNamedGraphs());
        assertEquals(10, q.solnMod.getLimit());
        assertEquals(5, q.solnMod.getOffset());
        assertEquals(2, q.solnMod.getOrderConds().size());
        // Child 2 of the select query is SolutionModifier (13); its child 2 is OrderClause (18),
        // whose first OrderCondition is DESC(?c), and for that condition dir is 1.
        assertEquals(1, ((ASTOrderCondition) q.jjtGetChild(2).jjtGetChild(2).jjtGetChild(0)).dir);
        assertTrue(q.solnMod.hasGroupBy() && q.solnMod.hasHaving());
        // containsAll is used rather than equals because the variable set may hold more names than
        // these five.
        assertTrue(parser.variables.set.keySet().containsAll(Arrays.asList("X", "N", "Y", "S", "V")));
        // The URI table records foaf:knows expanded through the query's own PREFIX declaration.
        assertTrue(parser.URIs.toString().contains("<http://xmlns.com/foaf/0.1/knows> -> "));
    }

    @Test
    public void expressionsAndFunctionCalls() throws ParseException {
        assertEquals("0(5(7(8(9(89 a0)) 48(47(a0 a1 a0) "
            + "49(56(78(80(82(a0 84(a2 85 a2) 83 84(a2 85 a0)) 81 a2) 86(87 88(a0)) 80(86(87 84(a0 85 a2)) 81 a2)))) "
            + "49(56(88(48(47(a0 a1 a0))))) 49(56(80(a0 81))) 49(56(58(a1 a0)))) "
            + "13(14(15(82(a0 83 a2) a0) 15(a0) 15(58(a1 a0))) 16(17(58(a1 a0))) 18(19(88(a0)) 19(58(a1 a0)))))))",
            shape("SELECT (COUNT(*) AS ?c) { ?s ex:p ?x "
            + "FILTER(?x -1 * 2 + 3 / ?y < -2 || !BOUND(?y) || -(?x * 2) > 0) FILTER NOT EXISTS { ?s ex:q ?z } "
            + "FILTER(?x NOT IN ()) FILTER ex:fn(DISTINCT ?x) } "
            + "GROUP BY (?x + 1 AS ?k) ?s ex:h(?s) HAVING ex:f(?x) ORDER BY ASC(STR(?x)) ex:f(?s)"));
    }

    @Test
    public void selectStarProjectsTheVisibleVariablesAndKeepsHints() throws ParseException {
        shape("SELECT * { ?s ex:p ?o MINUS { ?s ex:q ?m } }");
        // SELECT * lists S and O but not M, which occurs only inside MINUS.
        assertEquals(Arrays.asList("S", "O"), parser.getTopLevelQueryNode().getselDesc().getSelectList());
        shape("SELECT (# HINT0={ DEF_NON_NULL }\n ?o AS ?x) { # HINT0={ LEADING(t0) }\n ?s ex:p ?o }");
        ASTSelectQuery q = (ASTSelectQuery) parser.getTopLevelQueryNode();
        // A hint before a select expression is keyed by the upper-cased target variable, while a
        // hint after an opening brace attaches to that GroupGraphPattern, which is child 1 of the
        // select query.
        assertEquals("HINT0={ DEF_NON_NULL }", q.selDesc.getVarComments().get("X"));
        assertEquals("HINT0={ LEADING(t0) }", ((ASTGroupGraphPattern) q.jjtGetChild(1)).comment);
    }

    @Test
    public void constructAskDescribe() throws ParseException {
        // The GRAPH block of the template appears as QuadsNotTriples (46), and the blank-node
        // property list [ ex:r 1 ] appears under it as node 74.
        assertEquals("0(5(10(59(47(a0 a1 a0) 46(a1 47(a0 a1 74(a1 a2)))) 48(47(a0 a1 a0)))))",
            shape("CONSTRUCT { ?s ex:p ?o . GRAPH ex:g { ?s ex:q [ ex:r 1 ] } } WHERE { ?s ex:p ?o }"));
        assertTrue(parser.getTopLevelQueryNode().getselDesc().isFromConstruct());
        // CONSTRUCT WHERE still gets a ConstructTemplate (59), which holds the same triple as its
        // pattern (48).
        assertEquals("0(5(10(59(47(a0 a1 a0)) 48(47(a0 a1 a0)))))", shape("CONSTRUCT WHERE { ?s ex:p ?o }"));
        assertEquals("0(5(12(48(47(a0 a1 a5)))))", shape("ASK FROM <http://g> { ?s ex:p 'x'^^<http://t> }"));
        assertEquals(Arrays.asList("<http://g>"), parser.getTopLevelQueryNode().getsourceDesc().getDefaultGraphs());
        assertEquals("0(5(11(a0 a1 48(47(a0 a1 a0)))))", shape("DESCRIBE ?s <http://x> WHERE { ?s ex:p ?o }"));
        // DESCRIBE * has no children at all; it is marked by isDescribeAll instead.
        assertEquals("0(5(11))", shape("DESCRIBE *"));
        assertTrue(parser.getTopLevelQueryNode().getselDesc().isDescribeAll());
    }

    @Test
    public void curlyBracePatternWithPropertyPaths() throws ParseException {
        // Triples are chained: each TriplesBlock holds one triple and then the next TriplesBlock
        // as its last child, which produces the deep nesting.
        assertEquals("0(2(48(47(a0 66(a1 67(a1 69)) a0 47(a0 67(65(a1 68(a1)) 69) a0 "
            + "47(a0 71(a1 72(a1)) a0 47(a0 67(a1 70) a0 47(a0 67(a1 57(80(a0 81 a2))) a0 "
            + "47(a0 64(a0 57(88(a0))) a0 47(a0 a1 77(a2 a2)))))))))))",
            shape("{ ?s ex:p/ex:q* ?o . ?s (ex:a|^ex:b)+ ?x . ?s !(ex:c|^ex:d) ?y . "
            + "?s ex:e{2,5} ?z . ?s ex:f EFILTER(?w > 1) ?w . ?s ?pp EFILTER(bound(?pp)) ?v . "
            + "?s ex:h ( 1 2 ) }"));
        // A bare pattern in braces parses as a CurlyBraceQuery (2) and sets no top-level query
        // node.
        assertFalse(parser.hasTopLevelQueryNode());
        assertEquals(8 * 16, parser.variables.returnSignature().length);
        // a SYS_CONTEXT instruction literal becomes a type 7 atom, which prints only as an error
        assertEquals("0(2(48(47(a0 a1 a7))))", shape(parser.parse("{ ?s <http://p> "
            + "\"SYS_CONTEXT('USERENV','X')\"^^<http://xmlns.oracle.com/rdf/instruction> }", null, "")));
    }

    @Test
    public void parenthesizedTriplesAreCollected() throws ParseException {
        String q = "(?x <http://p> ?y) (?y <http://q> 'z')";
        // Parenthesized triples form a LegacySelectQuery (3) that holds one TriplesBlock per
        // triple.
        assertEquals("0(3(47(a0 a1 a0) 47(a0 a1 a3)))", shape(q));
        ASTInput root = parser.parse(q, null, "");
        // collect() must run before the counts are read: 2 triples and the 2 distinct variables ?x
        // and ?y.
        root.collect();
        assertEquals(2, root.getNTriples());
        assertEquals(2, root.getNVars());
    }

    @Test
    public void dataAndPatternUpdates() throws ParseException {
        // INSERT DATA parses as Update (26), then InsertData (34), then QuadData (45); the GRAPH
        // part follows the default-graph triple as QuadsNotTriples (46).
        assertEquals("0(26(34(45(47(a1 a1 a3) 46(a1 47(a1 a1 a2))))))",
            shape("INSERT DATA { ex:a ex:b 'c' . GRAPH ex:g { ex:a ex:b 2 } }"));
        // Operations separated by a semicolon become sibling children of one Update node.
        assertEquals("0(26(35(45(47(a1 a1 a3))) 36(44(47(a0 a1 a0)))))",
            shape("DELETE DATA { ex:a ex:b 'c' }; DELETE WHERE { ?s ex:p ?o }"));
        // WITH produces no node in the tree and is kept in the source descriptor instead, as the
        // assertion below checks; each USING clause appears as its own node 40.
        assertEquals("0(26(37(38(44(47(a0 a1 a0))) 39(44(47(a0 a1 a0))) 40(a1) 40(a1) 48(47(a0 a1 a0)))))",
            shape("WITH <http://w> DELETE { ?s ex:p ?o } INSERT { ?s ex:q ?o } "
            + "USING <http://u> USING NAMED <http://n> WHERE { ?s ex:p ?o }"));
        ASTModify m = (ASTModify) parser.parse("WITH <http://w> INSERT { ?s <http://q> ?o } WHERE { ?s <http://p> ?o }",
                                               null, "").jjtGetChild(0).jjtGetChild(0);
        // The WITH graph is stored without angle brackets.
        assertEquals("http://w", m.getsourceDesc().getWithGraph());
    }

    @Test
    public void graphManagementUpdates() throws ParseException {
        // DROP ALL parses as 29(43), with no IRI under GraphRefAll, while ADD DEFAULT TO GRAPH
        // gives 31(41 41(a1)), where an empty GraphOrDefault stands for DEFAULT.
        assertEquals("0(26(27(a1 42(a1)) 28(43(42(a1))) 29(43) 30(42(a1)) 31(41 41(a1)) 32(41(a1) 41) 33(41(a1) 41(a1))))",
            shape("LOAD SILENT <file:///x.nt> INTO GRAPH <http://g>; CLEAR GRAPH <http://g>; DROP ALL; "
            + "CREATE GRAPH <http://h>; ADD DEFAULT TO GRAPH <http://g>; MOVE <http://a> TO DEFAULT; "
            + "COPY GRAPH <http://a> TO <http://b>"));
        Node update = parser.parse("LOAD <file:///x.nt>; DROP NAMED", null, "").jjtGetChild(0);
        // SILENT is absent here, so getSilent returns false.
        assertFalse(((ASTLoad) update.jjtGetChild(0)).getSilent());
        // GraphRefAll keeps the keyword in its name field.
        assertEquals("NAMED", ((ASTGraphRefAll) update.jjtGetChild(1).jjtGetChild(0)).name);
    }

    @Test
    public void syntaxErrorGivesItsPosition() {
        try {
            parser.parse("SELECT ?s\nWHERE { ?s ?p }", null, "");
            fail();
        } catch (ParseException e) {
            // Column 15 is the closing brace, where the object after ?s ?p is missing.
            assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 15"));
        }
        try {
            parser.parse("SELECT ?s { ?s nope:p ?o }", null, "");
            fail();
        } catch (ParseException e) {
            // Column 16 is the start of nope:p, whose prefix is declared neither in the text nor
            // in the prefix map, which is null here.
            assertTrue(e.getMessage(), e.getMessage().contains("line 1, column 16"));
        }
        try {
            parser.parse("SELECT ?s { ?s <http://p> 'open }", null, "");
            fail();
        } catch (ParseException e) {
            // Column 34 is just past the last character, so the unterminated literal is reported
            // at the end of input.
            assertTrue(e.getMessage(), e.getMessage().contains("line 1, column 34"));
        }
        // None of the failed parses left a top-level query node behind.
        assertNull(parser.getTopLevelQueryNode());
    }

    @Test
    public void builtInCallsTakeTheirNumberOfArguments() throws ParseException {
        // These arities are accepted: SUBSTR with three arguments, REPLACE with four, and CONCAT
        // and BNODE with none.
        shape("SELECT ?s { ?s ex:p ?o FILTER(SUBSTR(?o, 1, 2) = REPLACE(?o, 'a', 'b', 'i') && CONCAT() = STR(BNODE())) }");
        for (String call : new String[] { "STRLEN(?o, ?s)", "STRLANG(?o)", "SUBSTR(?o)", "rand(?o)", "IF(?o, 1)" }) {
            try {
                parser.parse("SELECT ?s\n{ ?s <http://p> ?o FILTER(" + call + ") }", null, "");
                fail(call);
            } catch (ParseException e) {
                // Column 27 is where the call starts, right after FILTER(, so a wrong argument
                // count is reported at the function name.
                assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 27"));
            }
        }
    }
}
