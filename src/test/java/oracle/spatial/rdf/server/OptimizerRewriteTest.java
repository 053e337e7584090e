package oracle.spatial.rdf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AST rewrites on parsed queries, run in the order SPARQLEngine.buildSPARQLTree runs them
 * with the default options, and the rewritten queries on through SQLEntryPoints.translateQueryPattern.
 */
public class OptimizerRewriteTest {

  private static final String EX = "http://ex.org/";
  private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private final sparqlParse parser = new sparqlParse((Reader) null);

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("db.data", "mem");
    DriverManager.registerDriver(new OracleDriver());
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    // the IRIs the queries name, so that their patterns are translated rather than left empty
    PreparedStatement ps = conn.prepareStatement("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, "
        + "VALUE_NAME, VALUE_TYPE) SELECT COALESCE(MAX(VALUE_ID), 0) + 1, ?, 'UR' FROM MDSYS.RDF_VALUE$");
    for (String iri : new String[] {EX + "p", EX + "q", EX + "c", RDF + "first", RDF + "rest", RDF + "nil"}) {
      ps.setString(1, iri);
      ps.executeUpdate();
    }
    conn.commit();
  }

  private Node parse(String q) throws Exception {
    HashMap ns = new HashMap();
    ns.put("ex", EX);
    parser.reset();
    return parser.parse(q, ns, "");
  }

  /** The query after the optimizers that buildSPARQLTree runs with the default options. */
  private Node optimize(String q, String options) throws Exception {
    SQLGenContext sc = new SQLGenContext();
    SPARQLEngine.populateFuncTypeMap(sc);
    List<SparqlQueryOptimizer> l = new ArrayList<SparqlQueryOptimizer>(Arrays.asList(
        new CntDistStarRewriteOptimizer(), new DistGroupConcatRewriteOptimizer(),
        new OrderByExprRewriteOptimizer(), new DistinctOrderByRewriteOptimizer(),
        new CollectionExpandOptimizer(),
        new BNPropListExpandOptimizer(), new BlankNodesRewriteOptimizer(),
        new GroupByAliasRewriteOptimizer()));
    if (options.contains("USE_BIND_VAR=T"))
      l.add(new BindVarRewriteOptimizer());
    l.addAll(Arrays.asList(new BindRewriteOptimizer(), new TurtleExpandOptimizer(),
        new ConstObjPPRewriteOptimizer(), new PropertyPathZeroRewriteOptimizer(),
        new PropertyPathSequenceRewriteOptimizer(), new PropertyPathAlternateRewriteOptimizer(),
        new EFilterRewriteOptimizer(), new DescribeRewriteOptimizer(false),
        new ConstructExpandOptimizer(), new BindingsRewriteOptimizer()));
    if (options.contains("OPT_INLINE_DATA=F"))
      l.add(new ValuesRewriteOptimizer());
    l.addAll(Arrays.asList(new FilterScopeOptimizer(sc.funcTypeMap, new HashSet<String>(), new HashSet<String>()),
        new ConstBindRewriteOptimizer(), new GeoSparqlDistanceFilterOptimizer(),
        new GGPReduceOptimizer()));
    return SPARQLEngine.optimizeAST(parse(q), l, sc);
  }

  private String rewrite(String q) throws Exception {
    return ((SimpleNode) optimize(q, "")).printSPARQLText().trim();
  }

  /** The SQL of the query, which has to translate. */
  private static String sql(String q, String options) throws Exception {
    HashMap ns = new HashMap();
    ns.put("ex", EX);
    String sql = SQLEntryPoints.translateQueryPattern(0, options, new int[0], q,
        new String[] {"M"}, null, 1L, null, null, null, null, null, ns, null, new String[1][],
        new int[1], null, null, 0, null, null);
    assertTrue(sql, sql.startsWith("SELECT") || sql.startsWith("WITH"));
    return sql;
  }

  /** id(children...), each atom written as its type and name */
  private static String shape(Node n) {
    SimpleNode s = (SimpleNode) n;
    StringBuilder sb = new StringBuilder(s.id == 73
        ? ((ASTTripleAtom) s).type + ":" + ((ASTTripleAtom) s).name : "" + s.id);
    for (int i = 0; i < s.jjtGetNumChildren(); i++)
      sb.append(i == 0 ? "(" : " ").append(shape(s.jjtGetChild(i)));
    return s.jjtGetNumChildren() > 0 ? sb.append(")").toString() : sb.toString();
  }

  @Test
  public void aggregates() throws Exception {
    String q = "SELECT (COUNT(DISTINCT *) AS ?c) WHERE { ?s ex:p ?o }";
    assertEquals("SELECT ( COUNT( *)AS ?C ) { SELECT DISTINCT ?S ?O { ?S <" + EX + "p> ?O . } }",
                 rewrite(q));
    sql(q, "");
    q = "SELECT ?s (GROUP_CONCAT(DISTINCT ?o) AS ?g) WHERE { ?s ex:p ?o ; ex:q ?z } GROUP BY ?s";
    assertTrue(rewrite(q), rewrite(q).matches(
        "SELECT \\?S \\( GROUP_CONCAT\\( \\?O ;.*AS \\?G \\) \\{ SELECT DISTINCT \\?S \\?O \\{ .*"));
    sql(q, "");
    q = "SELECT ?v (COUNT(?s) AS ?c) WHERE { ?s ex:p ?o } GROUP BY (STR(?o) AS ?v)";
    assertTrue(rewrite(q), rewrite(q).matches(
        "SELECT \\?V \\( COUNT\\( \\?S *\\)AS \\?C \\) \\{ SELECT \\?S \\?O \\( \\s*STR\\(\\?O \\)AS \\?V \\)"
        + " \\{ .* \\} \\} GROUP BY \\( \\?V \\)"));
    sql(q, "");
    // another aggregate that duplicates change keeps COUNT(DISTINCT *) where it is
    assertEquals(-1, rewrite("SELECT (COUNT(DISTINCT *) AS ?c) (SUM(?o) AS ?n) WHERE { ?s ex:p ?o }")
                 .indexOf("SELECT DISTINCT"));
  }

  @Test
  public void paths() throws Exception {
    // a constant object: the path is turned round so that the constant starts it
    String q = "SELECT ?s WHERE { ?s ex:p+ ex:c }";
    assertEquals("48(47(1:" + EX + "c 67(68(1:" + EX + "p) 69) 0:S))",
                 shape(optimize(q, "").jjtGetChild(0).jjtGetChild(0).jjtGetChild(1)));
    assertTrue(sql(q, "").contains("HOP0_1("));
    // p* and p? with a constant end: the zero-length case in a UNION with p+ or p, which leave
    // out the constant, so that a constant that reaches itself comes once
    q = "SELECT ?s WHERE { ?s ex:p* ex:c }";
    assertEquals("SELECT ?S { { SELECT ( <" + EX + "c> AS ?S ) { } } UNION { <" + EX + "c> ^ <" + EX
                 + "p> + ?S . FILTER ( ( ?S != <" + EX + "c> ) ) } }", rewrite(q));
    assertTrue(sql(q, "").contains("UNION ALL"));
    q = "SELECT ?o WHERE { ex:c ex:p? ?o . ?o ex:q ?z }";
    assertEquals("SELECT ?O { { SELECT ( <" + EX + "c> AS ?O ) { } } UNION { <" + EX + "c> <" + EX
                 + "p> ?O . FILTER ( ( ?O != <" + EX + "c> ) ) } ?O <" + EX + "q> ?Z . }", rewrite(q));
    sql(q, "");
    // in GRAPH ?g the zero-length case binds ?g to each graph: the path is left as it is
    q = "SELECT ?s ?g WHERE { GRAPH ?g { ?s ex:p* ex:c } }";
    assertEquals("SELECT ?S ?G { GRAPH ?G { <" + EX + "c> ^ <" + EX + "p> * ?S . } }", rewrite(q));
    sql(q, "");
    // two equal constants match with length zero; the group then matches once
    assertEquals("SELECT * { }", rewrite("SELECT * WHERE { ex:c ex:p* ex:c }"));
    sql("SELECT * WHERE { ex:c ex:p* ex:c }", "");
    q = "SELECT ?s ?o WHERE { ?s ex:p|ex:q ?o }";
    assertEquals("SELECT ?S ?O { { ?S <" + EX + "p> ?O . } UNION { ?S <" + EX + "q> ?O . } }", rewrite(q));
    assertTrue(sql(q, "").contains("UNION ALL"));
    // EFILTER becomes a FILTER of the group, after the triples
    q = "SELECT ?s ?o WHERE { ?s ex:p EFILTER(?o > 3) ?o . ?s ex:q ?z }";
    assertEquals("SELECT ?S ?O { ?S <" + EX + "p> ?O . ?S <" + EX + "q> ?Z . FILTER ( ( ?O > 3 ) ) }",
                 rewrite(q));
    sql(q, "");
  }

  @Test
  public void turtleListsAndCollections() throws Exception {
    String q = "SELECT * WHERE { ?s ex:p ?o ; ex:q ?z , ex:c }";
    assertEquals("SELECT * { ?S <" + EX + "p> ?O . ?S <" + EX + "q> ?Z . ?S <" + EX + "q> <" + EX
                 + "c> . }", rewrite(q));
    sql(q, "");
    // each cell a blank node, which becomes a variable; the last rest is rdf:nil
    q = "SELECT ?s WHERE { ?s ex:p (1 ?x) }";
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?B$1 . ?B$1 <" + RDF + "first> 1 . ?B$1 <" + RDF
                 + "rest> ?B$2 . ?B$2 <" + RDF + "first> ?X . ?B$2 <" + RDF + "rest> <" + RDF
                 + "nil> . }", rewrite(q));
    sql(q, "");
    assertEquals("SELECT ?S { ?S <" + EX + "p> <" + RDF + "nil> . }",
                 rewrite("SELECT ?s WHERE { ?s ex:p () }"));
    // a collection as subject, and one with a property list in it
    assertTrue(rewrite("SELECT ?s WHERE { (ex:c) ex:p ?s }").startsWith(
        "SELECT ?S { ?B$1 <" + EX + "p> ?S . ?B$1 <" + RDF + "first> <" + EX + "c> ."));
    assertTrue(rewrite("SELECT ?s WHERE { ?s ex:p ([ ex:q ?z ]) }").contains(
        "?B$1 <" + RDF + "first> ?B$2 . ?B$2 <" + EX + "q> ?Z ."));
  }

  @Test
  public void describeAndConstruct() throws Exception {
    String q = "DESCRIBE ?s ex:c WHERE { ?s ex:p ?o }";
    assertEquals("CONSTRUCT { ?S ?DESC$P1 ?DESC$O1 . <" + EX + "c> ?DESC$P2 ?DESC$O2 . } { ?S <" + EX
                 + "p> ?O . { ?S ?DESC$P1 ?DESC$O1 . } UNION { <" + EX + "c> ?DESC$P2 ?DESC$O2 . } }",
                 rewrite(q));
    sql(q, "");
    sql(q, "DESCRIBE_INCL_NG=T");
    // a variable that a row may leave unbound describes only the rows that bind it, in a branch
    // of its own, rather than every subject
    q = "DESCRIBE ?v ?s WHERE { ?s ex:p ?o OPTIONAL { ?s ex:q ?v } }";
    assertTrue(rewrite(q), rewrite(q).startsWith("CONSTRUCT { ?V ?DESC$P1 ?DESC$O1 . ?S ?DESC$P2 ?DESC$O2 . } { { ?S <"
        + EX + "p> ?O . OPTIONAL { ?S <" + EX + "q> ?V . } ?S ?DESC$P2 ?DESC$O2 . } UNION { SELECT ?V { ?S <"));
    assertTrue(sql(q, "").contains("R.V$RDFVID IS NOT NULL"));
    // so a variable that the pattern does not bind describes nothing
    assertTrue(sql("DESCRIBE ?zz WHERE { ?s ex:p ?o }", "").contains("AND ((1=0))"));
    // DESCRIBE * describes each variable of the pattern
    assertTrue(rewrite("DESCRIBE * WHERE { ?s ex:p ?o }").endsWith(
        "{ ?S ?DESC$P1 ?DESC$O1 . } UNION { ?O ?DESC$P2 ?DESC$O2 . } }"));
    q = "CONSTRUCT WHERE { ?s ex:p ?o }";
    assertEquals("CONSTRUCT { ?S <" + EX + "p> ?O . } { ?S <" + EX + "p> ?O . }", rewrite(q));
    sql(q, "");
    // a blank node of the template is a new one in each solution
    q = "CONSTRUCT { ?s ex:q _:b } WHERE { ?s ex:p ?o }";
    assertEquals("0(5(10(59(47(0:S 1:" + EX + "q 0:B$$1)) 48(7(8(0:S 0:O 9(88 0:B$$1)) 48(47(0:S 1:"
                 + EX + "p 0:O)))))))", shape(optimize(q, "")));
    assertTrue(sql(q, "").contains("B$$1"));
  }

  @Test
  public void valuesAndBind() throws Exception {
    // the trailing VALUES clause joins the pattern as inline data
    String q = "SELECT ?s ?o WHERE { ?s ex:p ?o } VALUES ?o { ex:c UNDEF }";
    Node where = optimize(q, "").jjtGetChild(0).jjtGetChild(0).jjtGetChild(1);
    assertEquals("48(47(0:S 1:" + EX + "p 0:O) 49(24(25(0:O 1:" + EX + "c 91))))", shape(where));
    sql(q, "");
    // in an aggregate query the data joins the groups, after the grouping, with the order and limit
    String agg = "SELECT ?x (COUNT(*) AS ?c) WHERE { ?x ex:p ?y } GROUP BY ?x VALUES ?y { ex:c }";
    assertEquals("SELECT ?X ?C { { SELECT ?X ( COUNT( *)AS ?C ) { ?X <" + EX + "p> ?Y . } GROUP BY ( ?X ) }"
                 + " VALUES ( ?Y ) { ( <" + EX + "c> ) } }", rewrite(agg));
    String s = sql(agg, "");
    assertTrue(s, s.indexOf("GROUP BY R.X$RDFVID") < s.indexOf("'" + EX + "c' Y"));
    assertEquals("SELECT ?C { { SELECT ( COUNT( *)AS ?C ) ?X { ?X <" + EX + "p> ?Y . } GROUP BY ( ?X ) }"
                 + " VALUES ( ?X ?Y ) { ( <" + EX + "c> <" + EX + "q> ) } } ORDER BY ASC( ?X ) LIMIT 2",
                 rewrite("SELECT (COUNT(*) AS ?c) WHERE { ?x ex:p ?y } GROUP BY ?x ORDER BY ?x LIMIT 2"
                         + " VALUES (?x ?y) { (ex:c ex:q) }"));
    // without the inline data translation, one single-row select a row; UNDEF binds nothing
    assertEquals("SELECT ?S ?O { ?S <" + EX + "p> ?O . { SELECT ( <" + EX + "c> AS ?O ) { } } UNION { } }",
                 ((SimpleNode) optimize(q, "OPT_INLINE_DATA=F")).printSPARQLText().trim());
    assertTrue(sql(q, "OPT_INLINE_DATA=F").contains("UNION ALL"));
    // in GRAPH ?g the row selects leave ?g to the pattern
    assertTrue(sql("SELECT * WHERE { GRAPH ?g { ?s ex:p ?o VALUES ?o { ex:c } } }", "OPT_INLINE_DATA=F")
               .contains("COALESCE(r2.G$RDFVID,r1.G$RDFVID,0)"));
    // a constant BIND: its value goes into the triples of the group
    q = "SELECT ?s ?v WHERE { BIND (ex:c AS ?v) ?s ex:p ?v }";
    assertEquals("SELECT ?S ?V { SELECT ( <" + EX + "c> AS ?V ) { } ?S <" + EX + "p> <" + EX + "c> . }",
                 rewrite(q));
    sql(q, "");
    // with bind variables, the BIND alias is bind variable 1 of the query, which the SQL reads
    Node root = optimize(q, "USE_BIND_VAR=T");
    ASTSelectQuery top = (ASTSelectQuery) root.jjtGetChild(0).jjtGetChild(0);
    assertEquals("[1]", top.getBindVars().toString());
    assertTrue(shape(top), shape(top).endsWith("47(0:S 1:" + EX + "p 9:V)))"));
    assertTrue(sql(q, "USE_BIND_VAR=T").startsWith("WITH BV1 AS ("));
    // a CONSTRUCT builds no bind variable sources: its BIND stays a constant
    assertEquals(-1, sql("CONSTRUCT { ?s ex:q ?v } WHERE { BIND (ex:c AS ?v) ?s ex:p ?v }",
                         "USE_BIND_VAR=T").indexOf("BV1"));
  }

  @Test
  public void nestedGroupsReduce() throws Exception {
    String q = "SELECT ?s WHERE { { { ?s ex:p ?o } } { ?s ex:q ?z } }";
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?O . ?S <" + EX + "q> ?Z . }", rewrite(q));
    sql(q, "");
    // a group with an OPTIONAL stays a group of its own
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?O . { ?S <" + EX + "q> ?Z . OPTIONAL { ?Z <" + EX
                 + "p> ?W . } } }",
                 rewrite("SELECT ?s WHERE { { ?s ex:p ?o } { ?s ex:q ?z OPTIONAL { ?z ex:p ?w } } }"));
    // so does a group with a filter in an OPTIONAL, whose filter would else see ?o
    TranslateEngine te = new TranslateEngine(0, DriverManager.getConnection("jdbc:oracle:kprb:"));
    assertEquals("SELECT * { ?S <" + EX + "p> ?O . OPTIONAL { { ?S <" + EX + "q> ?W . FILTER ( ( ?W = ?O ) ) } } }",
                 te.parseAndUnparse("SELECT * WHERE { ?s <" + EX + "p> ?o OPTIONAL { { ?s <" + EX
                                    + "q> ?w FILTER(?w = ?o) } } }").trim());
  }

  @Test
  public void filterOnUnboundVariable() throws Exception {
    // an operand that no pattern binds is an error: || keeps the other side
    String q = "SELECT ?s WHERE { ?s ex:p ?o FILTER (BOUND(?zz) || ?o = 1) }";
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?O . FILTER ( ( ?O = 1 ) ) }", rewrite(q));
    sql(q, "");
    // what is left is a constant: true for !BOUND, false for &&
    q = "SELECT ?s WHERE { ?s ex:p ?o FILTER (!BOUND(?zz)) }";
    assertEquals("56(-1)", shape(optimize(q, "").jjtGetChild(0).jjtGetChild(0).jjtGetChild(1)
                                 .jjtGetChild(1).jjtGetChild(0)));
    assertTrue(sql(q, "").contains("AND ((1=1))"));
    assertTrue(sql("SELECT ?s WHERE { ?s ex:p ?o FILTER (?zz = 1 && ?o = 2) }", "").contains("AND ((1=0))"));
    // under ! an error fails the filter as true would: !(error || x) always fails
    assertTrue(sql("SELECT ?s WHERE { ?s ex:p ?o FILTER (!(?zz = 1 || ?o = 2)) }", "").contains("AND ((1=0))"));
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?O . FILTER ( ! ( ?O = 2 ) ) }",
                 rewrite("SELECT ?s WHERE { ?s ex:p ?o FILTER (!(?zz = 1 && ?o = 2)) }"));
    // IF keeps the branch that its condition may choose
    assertTrue(sql("SELECT ?s WHERE { ?s ex:p ?o FILTER (IF(?o > 1, ?zz, ?o)) }", "")
               .contains("ELSE NULL END))) = 1))"));
    // IN is an || of its items
    assertEquals("SELECT ?S { ?S <" + EX + "p> ?O . FILTER ( ( ?O IN ( 1 ) ) ) }",
                 rewrite("SELECT ?s WHERE { ?s ex:p ?o FILTER (?o IN (1, ?zz)) }"));
    // a variable of the enclosing group is not in scope in a nested group's filter
    assertTrue(sql("SELECT ?s WHERE { ?s ex:p ?o { ?s ex:q ?z FILTER (?o = 1) } }", "").contains("1=0"));
    // nor is one that only a MINUS binds
    assertTrue(sql("SELECT ?s WHERE { ?s ex:p ?o MINUS { ?s ex:q ?w } FILTER (BOUND(?w)) }", "")
               .contains("AND ((1=0))"));
  }

  @Test
  public void updates() throws Exception {
    // UpdateEngine's list, one instance for all updates
    List<SparqlQueryOptimizer> l = Arrays.asList(new CollectionExpandOptimizer(),
        new BNPropListExpandOptimizer(), new BlankNodesRewriteOptimizer(),
        new TurtleExpandOptimizer(), new ModifyRewriteOptimizer());
    for (String u : new String[] {"INSERT { ?s ex:q _:a , _:b } WHERE { ?s ex:p ?o }",
                                  "WITH <" + EX + "g> INSERT { ?s ex:q _:b } WHERE { ?s ex:p [] }"}) {
      Node n = parse(u);
      for (SparqlQueryOptimizer o : l)
        n = o.optimizeQuery(n);
      // the labels of each update are numbered from 1
      assertTrue(shape(n), shape(n).startsWith("0(26(37(39(44(47(0:S 1:" + EX + "q 0:B$1"));
    }
    Node n = parse("DELETE WHERE { ?s ex:p ?o ; ex:q ?z }");
    for (SparqlQueryOptimizer o : l)
      n = o.optimizeQuery(n);
    assertEquals("0(26(36(44(47(0:S 1:" + EX + "p 0:O 47(0:S 1:" + EX + "q 0:Z))))))", shape(n));
    try {
      l.get(2).optimizeQuery(parse("DELETE WHERE { ?s ex:p _:b }"));
      fail();
    } catch (RDFException e) {
      assertTrue(e.getMessage().contains("DELETE WHERE"));
    }
  }
}
