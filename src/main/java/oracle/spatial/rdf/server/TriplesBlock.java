package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * A resolved triple pattern: each position is an Element that carries, for a constant, its value
 * id from the context's URI and literal sets. A property path predicate is kept as getPath().
 */
public class TriplesBlock {

  private Element subject;
  private Element predicate;
  private Element object;
  private PPNode path;

  /**
   * @param spo the subject, predicate and object atoms
   * @param ctx the context whose URImap and litMap hold the value ids
   * @param path the property path of the predicate, or null
   */
  public TriplesBlock(SimpleNode[] spo, SQLGenContext ctx, PPNode path) {
    this.subject = getElementForNode((ASTTripleAtom)spo[0], ctx);
    this.predicate = getElementForNode((ASTTripleAtom)spo[1], ctx);
    this.object = getElementForNode((ASTTripleAtom)spo[2], ctx);
    this.path = path;
  }

  public Element getSubject() {
    return subject;
  }

  public Element getPredicate() {
    return predicate;
  }

  public Element getObject() {
    return object;
  }

  public PPNode getPath() {
    return path;
  }

  /**
   * Looks up the value id of the atom in the context: IRIs in ctx.URImap, literals in ctx.litMap.
   */
  public static Element getElementForNode(ASTTripleAtom atom, SQLGenContext ctx) {
    Long id = null;
    Long exactId = null;
    String vid = null;
    String exact = null;
    // With this flag the name already holds the id, so no map lookup is done.
    if ((atom.flags & ASTTripleAtom.ATOM_FLAG_LIT_IS_ID) != 0) {
      // the name already holds the value id
      vid = atom.name;
    } else if (atom.type == 1) {
      // Without a URImap the id stays null, and exists() then reports the IRI as absent.
      if (ctx.URImap != null)
        vid = ctx.URImap.get(atom.name);
    } else if (atom.type >= 2 && atom.type <= 6) {
      if (ctx.litMap != null) {
        vid = ctx.litMap.get(atom);
        exact = ctx.litMap.getExact(atom);
      }
    }
    // The ids are trimmed before parsing because Long.valueOf rejects surrounding spaces.
    if (vid != null)
      id = Long.valueOf(vid.trim());
    if (exact != null)
      exactId = Long.valueOf(exact.trim());
    return new Element(atom, id, exactId);
  }

  public boolean equals(Object o) {
    if (!(o instanceof TriplesBlock))
      return false;
    TriplesBlock t = (TriplesBlock)o;
    // The path is compared by reference. hashCode leaves it out, so blocks that differ only in
    // path share a hash but stay unequal.
    return subject.equals(t.subject) && predicate.equals(t.predicate) &&
           object.equals(t.object) && path == t.path;
  }

  public int hashCode() {
    return 31 * (31 * subject.hashCode() + predicate.hashCode()) + object.hashCode();
  }

  public String toString() {
    return subject.toString() + " " + predicate.toString() + " " + object.toString();
  }

  /**
   * One position of a triple pattern.
   */
  public static class Element {
    private ASTTripleAtom atom;
    private Long canonicalID;
    private Long exactID;

    Element(ASTTripleAtom atom, Long canonicalID, Long exactID) {
      this.atom = atom;
      this.canonicalID = canonicalID;
      this.exactID = exactID;
    }

    public boolean isVariable() {
      return atom.type == ASTTripleAtom.ATOM_TYPE_VAR;
    }

    /**
     * The variable name; for a SYS_CONTEXT atom the SQL expression that gives the value id.
     */
    public String getName() {
      return atom.name;
    }

    /** The atom type (ASTTripleAtom.ATOM_TYPE_*). */
    public int getType() {
      return atom.type;
    }

    /** The IRI or the lexical form of the literal. */
    public String getValueName() {
      return atom.name;
    }

    public String getLitLang() {
      return atom.literalHasLang() ? atom.litLang : null;
    }

    public String getLitType() {
      return atom.literalHasType() ? atom.litType : null;
    }

    /** The bind variable of a type 9 atom, else null. */
    public ASTTripleAtom.BindVar getBindVar() {
      return atom.getBindVar();
    }

    /** The value id of the constant, or null when it is a variable or not in the data. */
    public Long getCanonicalID() {
      return canonicalID;
    }

    /** The id of the exact (non-canonical) form of a literal, or null when there is none. */
    Long getExactID() {
      return exactID;
    }

    /**
     * False only for an IRI or literal that has no value id, i.e. a term absent from the data.
     */
    public boolean exists() {
      if (canonicalID != null)
        return true;
      // Types 1 to 6 (IRIs and literals) need a value id to exist. Variables and types above 6
      // always count as existing.
      return !(atom.type >= 1 && atom.type <= 6);
    }

    public boolean equals(Object o) {
      if (!(o instanceof Element))
        return false;
      // Equality rests on the atom alone; the ids are not compared.
      return atom.equals(((Element)o).atom);
    }

    public int hashCode() {
      return atom.hashCode();
    }

    public String toString() {
      switch (atom.type) {
        case 0:
          return "?" + atom.name;
        case 1:
          return "<" + atom.name + ">";
        default:
          String s = "\"" + atom.name + "\"";
          if (getLitLang() != null)
            s += "@" + getLitLang();
          if (getLitType() != null)
            s += "^^<" + getLitType() + ">";
          // Types above 6 get their number appended, e.g. "x"[9].
          if (atom.type > 6)
            s += "[" + atom.type + "]";
          return s;
      }
    }
  }
}
