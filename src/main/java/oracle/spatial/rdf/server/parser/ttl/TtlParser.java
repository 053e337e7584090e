package oracle.spatial.rdf.server.parser.ttl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * Reads a Turtle or TriG document (and so N-Triples), or an N-Quads document, and hands each
 * triple or quad to a QuadHandler with its terms in N-Triples form: init first, then
 * processQuad for each, with a null graph for the default graph, then commit.
 * The reading is done by the rdf4j Rio parsers.
 */
public class TtlParser {

  public static TtlParser getParser() {
    return new TtlParser();
  }

  public void parse(InputStream in, QuadHandler handler) throws ParseException {
    byte[] data;
    try {
      // The whole input is held in memory because it may be parsed twice, first as TriG and then
      // as N-Quads.
      data = in.readAllBytes();
    } catch (IOException e) {
      throw new ParseException(e.getMessage());
    }
    // TriG covers Turtle and N-Triples; a document that is not TriG may be N-Quads.
    // When neither reads it, the error of the parser that got further is reported.
    List<String[]> quads;
    try {
      quads = read(RDFFormat.TRIG, data);
    } catch (RDFParseException trigError) {
      try {
        quads = read(RDFFormat.NQUADS, data);
      } catch (RDFParseException nquadsError) {
        // When both errors are on the same line, the TriG error is reported.
        RDFParseException e =
          nquadsError.getLineNumber() > trigError.getLineNumber() ? nquadsError : trigError;
        throw new ParseException(e.getMessage());
      }
    }
    // The handler is reached only after a full successful read. A document that fails gives it no
    // init and no quads.
    handler.init();
    for (String[] q : quads)
      handler.processQuad(q[0], q[1], q[2], q[3]);
    handler.commit();
  }

  private static List<String[]> read(RDFFormat format, byte[] data) {
    final List<String[]> quads = new ArrayList<String[]>();
    RDFParser parser = Rio.createParser(format);
    // Blank node labels stay as written, such as _:b1, instead of being replaced by generated ids.
    parser.getParserConfig().set(BasicParserSettings.PRESERVE_BNODE_IDS, true);
    parser.setRDFHandler(new AbstractRDFHandler() {
      @Override
      public void handleStatement(Statement st) {
        quads.add(new String[] {
          NTriplesUtil.toNTriplesString(st.getSubject()),
          NTriplesUtil.toNTriplesString(st.getPredicate()),
          NTriplesUtil.toNTriplesString(st.getObject(), true),
          st.getContext() == null ? null : NTriplesUtil.toNTriplesString(st.getContext())});
      }
    });
    try {
      parser.parse(new ByteArrayInputStream(data), "");
    } catch (IOException e) {
      // Wrapped so that the fallback in parse also catches read failures as parse errors.
      throw new RDFParseException(e);
    }
    return quads;
  }
}
