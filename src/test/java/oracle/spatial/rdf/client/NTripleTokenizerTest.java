package oracle.spatial.rdf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NTripleTokenizerTest {
  private final NTripleTokenizer tok = new NTripleTokenizer();

  private void check(String line, String s, String p, String o) throws Exception {
    tok.parse(line);
    assertEquals(s, tok.getSubject());
    assertEquals(p, tok.getProperty());
    assertEquals(o, tok.getObject());
  }

  @Test
  public void irisAndBlankNodesKeepTheirForm() throws Exception {
    check("<http://ex.org/s>\t<http://ex.org/p>   <http://ex.org/o#x> .",
          "<http://ex.org/s>", "<http://ex.org/p>", "<http://ex.org/o#x>");
    check("_:b.1 <http://p> _:b2.", "_:b.1", "<http://p>", "_:b2");
  }

  @Test
  public void plainLanguageAndTypedLiterals() throws Exception {
    check("<s:a> <p:b> \"a b\" .", "<s:a>", "<p:b>", "\"a b\"");
    check("<s:a> <p:b> \"chat\"@fr-CA .", "<s:a>", "<p:b>", "\"chat\"@fr-CA");
    check("<s:a> <p:b> \"5\"^^<http://www.w3.org/2001/XMLSchema#int>.", "<s:a>", "<p:b>",
          "\"5\"^^<http://www.w3.org/2001/XMLSchema#int>");
  }

  @Test
  public void escapesStayAsWritten() throws Exception {
    String lit = "\"say \\\"hi\\\" \\\\ \\t \\u00e9 \\U0001F600\"";
    check("<s:a> <p:b> " + lit + " .", "<s:a>", "<p:b>", lit);
  }

  @Test
  public void commentAfterTheTripleIsAllowed() throws Exception {
    check("<s:a> <p:b> <o:c> . # note", "<s:a>", "<p:b>", "<o:c>");
  }

  @Test
  public void malformedLinesAreRejected() {
    String[] bad = {
      "<s:a> <p:b> <o:c>",            // no final dot
      "<s:a> <p:b> \"open .",         // unterminated literal
      "<s:a> <p:b> \"\\q\" .",        // unknown escape
      "<s:a> <p:b> \"\\u12\" .",      // short hex escape
      "<s:a b> <p:b> <o:c> .",        // space in an IRI
      "\"lit\" <p:b> <o:c> .",        // literal as subject
      "<s:a> _:p <o:c> .",            // blank node as property
      "<s:a> <p:b> .",                // no object
      "<s:a> <p:b> <o:c> . <x:y>",    // more after the dot
      "<s:a> <p:b> \"x\"@ .",         // empty language tag
      "_: <p:b> <o:c> .",             // empty blank node label
    };
    for (String line : bad) {
      try {
        tok.parse(line);
        fail("accepted: " + line);
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed N-Triple line"));
      }
    }
  }
}
