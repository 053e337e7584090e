package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTInput;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Semantic analysis for RDF VPD policies: the preparation of a policy constraint, a match
 * pattern (antecedent) with its apply pattern (consequent), and the enforcement of the policies
 * of the networks on a curly-brace query.
 */
public class sparqlSemAnalyzer {

  private String[] networks;

  /**
   * The policies cannot be read (see applyVPDPolicy), so only the models are kept.
   * @param networks the models of the query
   * @param enforce whether the policies are enforced
   * @param conn the connection of the query
   * @param uris the resolved IRIs of the query
   * @param literals the resolved literals of the query
   */
  public sparqlSemAnalyzer(String[] networks, boolean enforce, Connection conn,
                           URIset uris, LiteralSet literals) {
    // Only networks is kept; the other arguments are not used.
    this.networks = networks;
  }

  /**
   * Rewrites the curly-brace query under root by the VPD policies of the networks. The policies
   * are kept by the host, and this code holds no table or call that reads them; the query is
   * refused rather than translated without its policies.
   */
  public void applyVPDPolicy(SimpleNode root) throws RDFException {
    // Always throws, so no query is translated through this method.
    throw new RDFException("VPD: the policies of the models " + Arrays.toString(networks)
                           + " cannot be read; the query is not translated without them");
  }

  /**
   * Prepares a VPD constraint. conqVars are the variables of the apply pattern that the match
   * pattern does not bind (the constraint's own variables); vars receives the variables that
   * join the two patterns: those of the match pattern that the apply pattern uses, in the order
   * of the match pattern. The IRIs and literals of both patterns are resolved by the caller; the
   * patterns themselves are left as they are, for unparseSparql.
   */
  public static void processVPDConstraint(Set conqVars, ASTInput antecedent, ASTInput consequent,
                                          URIset uris, LiteralSet literals,
                                          ArrayList<String> vars) {
    List<ASTTripleAtom> atoms = new ArrayList<ASTTripleAtom>();
    collectAtoms(consequent, atoms);
    Set<String> used = new HashSet<String>();
    // used holds the consequent's variables that are not its own. For example, consequent { ?x :p
    // ?c } with conqVars {c} gives used {x}.
    for (ASTTripleAtom a : atoms)
      if (a.type == ASTTripleAtom.ATOM_TYPE_VAR && !conqVars.contains(a.name))
        used.add(a.name);

    atoms.clear();
    collectAtoms(antecedent, atoms);
    for (ASTTripleAtom a : atoms)
      if (a.type == ASTTripleAtom.ATOM_TYPE_VAR && used.contains(a.name) && !vars.contains(a.name))
        vars.add(a.name);
  }

  /**
   * The SPARQL text of a pattern, as the parser reads it back. A SYS_CONTEXT instruction is
   * written as the typed literal it was given as.
   */
  public static String unparseSparql(ASTInput pattern) throws ParseException {
    List<ASTTripleAtom> atoms = new ArrayList<ASTTripleAtom>();
    collectAtoms(pattern, atoms);
    List<ASTTripleAtom> instructions = new ArrayList<ASTTripleAtom>();
    for (ASTTripleAtom a : atoms) {
      if (a.type == ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION) {
        // The retyping lasts only while printing; the finally block restores every changed atom
        // even if printing throws. The tree is changed during this call, so the same pattern must
        // not be printed from another thread at the same time.
        a.type = ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED;
        instructions.add(a);
      }
    }
    try {
      return pattern.printSPARQLText().trim();
    } finally {
      for (ASTTripleAtom a : instructions)
        a.type = ASTTripleAtom.ATOM_TYPE_SYS_CTX_FUNCTION;
    }
  }

  private static void collectAtoms(Node n, List<ASTTripleAtom> atoms) {
    if (n == null)
      return;
    // Pre-order with children left to right, so atoms come in tree order. A null node adds
    // nothing.
    if (n instanceof ASTTripleAtom)
      atoms.add((ASTTripleAtom) n);
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      collectAtoms(n.jjtGetChild(i), atoms);
  }
}
