/*
 * Feeds Turtle, TriG and N-Quads text to TtlParser and records every callback it makes on a
 * QuadHandler, so tests can compare the exact call sequence. The expected sequence is init, then
 * one processQuad per triple or quad with terms in N-Triples form and a null graph for the default
 * graph, then commit. Blank nodes get generated _: labels, so tests read those labels back from
 * earlier calls instead of fixing them.
 */
package oracle.spatial.rdf.server.parser.ttl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TtlParserTest {

  private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

  /** Records the calls a parser makes; each quad as "s p o g". */
  private static class Recorder implements QuadHandler {
    final List<String> calls = new ArrayList<String>();
    public void init() { calls.add("init"); }
    public void processQuad(String s, String p, String o, String g) { calls.add(s + " " + p + " " + o + " " + g); }
    public void commit() { calls.add("commit"); }
  }

  private static List<String> parse(String doc, Recorder r) throws ParseException {
    // The text is encoded as UTF-8, and the handler is the one the caller passed in, so the caller
    // can still inspect its calls when parse throws.
    TtlParser.getParser().parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)), r);
    return r.calls;
  }

  private static List<String> parse(String doc) throws ParseException {
    return parse(doc, new Recorder());
  }

  @Test
  public void turtleGivesTermsInNTriplesForm() throws Exception {
    List<String> calls = parse(
        "@prefix ex: <http://ex/> .\n@base <http://b/> .\n"
        + "<s> ex:p \"chat\"@fr, \"7\"^^ex:t ;\n  ex:q \"\"\"two\nlines \"quoted\" end\"\"\" .\n");
    // Relative <s> resolves against @base, ex: terms expand, the language and datatype tags are
    // kept, and the triple-quoted string is folded onto one line with \n and escaped quotes.
    assertEquals(Arrays.asList("init",
        "<http://b/s> <http://ex/p> \"chat\"@fr null",
        "<http://b/s> <http://ex/p> \"7\"^^<http://ex/t> null",
        "<http://b/s> <http://ex/q> \"two\\nlines \\\"quoted\\\" end\" null",
        "commit"), calls);
  }

  @Test
  public void blankNodePropertyListsAndCollections() throws Exception {
    List<String> calls = parse("@prefix ex: <http://ex/> .\n"
        + "ex:s ex:knows [ ex:name \"n\" ] ; ex:list ( 1 ex:o ) .\n");
    // Nine calls: init, the knows, name and list triples, a first/rest pair for each of the two
    // list items, and commit.
    assertEquals(9, calls.size());
    // Because labels are generated, each blank node is taken from the object of an earlier call:
    // call 1 gives the [ ] node, call 3 the list head, and call 5 the second list cell.
    String person = calls.get(1).split(" ")[2];
    assertTrue(person.startsWith("_:"));
    assertEquals(person + " <http://ex/name> \"n\" null", calls.get(2));
    String head = calls.get(3).split(" ")[2];
    assertEquals(head + " <" + RDF + "first> \"1\"^^<http://www.w3.org/2001/XMLSchema#integer> null", calls.get(4));
    String rest = calls.get(5).split(" ")[2];
    assertEquals(rest + " <" + RDF + "first> <http://ex/o> null", calls.get(6));
    assertEquals(rest + " <" + RDF + "rest> <" + RDF + "nil> null", calls.get(7));
  }

  @Test
  public void graphsOfTriGAndNQuads() throws Exception {
    // TriG: the graph block ex:g { ... } gives its quad the expanded graph IRI, while the triple
    // outside the block has null.
    assertEquals(Arrays.asList("init", "<http://a> <http://p> _:x null",
        "<http://a> <http://p> <http://o> <http://ex/g>", "commit"),
        parse("@prefix ex: <http://ex/> .\n<http://a> <http://p> _:x .\nex:g { <http://a> <http://p> <http://o> }\n"));
    // N-Quads: a fourth term on a line sets the graph, and without it the graph is null.
    assertEquals(Arrays.asList("init", "<http://a> <http://p> \"v\" null",
        "<http://a> <http://p> \"v\" <http://g>", "commit"),
        parse("<http://a> <http://p> \"v\" .\n<http://a> <http://p> \"v\" <http://g> .\n"));
  }

  @Test
  public void syntaxErrorGivesItsLineAndLoadsNothing() {
    Recorder r = new Recorder();
    try {
      parse("@prefix ex: <http://ex/> .\nex:a ex:b ex:c .\nfoo:a ex:b ex:c .\n", r);
      fail("no ParseException");
    } catch (ParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
    }
    assertTrue(r.calls.isEmpty());
  }
}
