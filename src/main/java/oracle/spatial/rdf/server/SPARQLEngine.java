/*
 * Translates a parsed SPARQL query into one SQL string. translateSPARQL drives the work in a fixed
 * order. It reads spatial metadata when the query calls a spatial function, fills the function
 * return-type and handler maps, and builds the default hint string. It then runs an ordered chain
 * of AST rewriters, turns the rewritten AST into a SPARQLTreeNode hierarchy by recursion over
 * parser node kinds, prepares that tree and asks its root for SQL. setQueryOptions parses the
 * option bit mask and the upper-cased option string into many SQLGenContext fields, and
 * setTripleRowSources composes the SQL for triple sources, default and named graph views and
 * virtual-model views; later steps read these from the same context. The one static field caches,
 * for every connection, whether the value table has been migrated.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTAskQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTComplexPathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTServiceGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * SPARQL Engine: main translator that links together the components needed to
 * generate SQL. The triple pattern SimpleNodes of the parsed AST are
 * aggregated into a SPARQLTree hierarchy according to SPARQL block extents.
 * Once the tree is built it is optimized (prepared for translation). The
 * prepared SPARQLTree is then translated resulting in the final SQL.
 */

public final class SPARQLEngine {
  // is migrated to current value format flag. Only need to check this once.
  private static String isMigrated = null;

  // Error when the SRID value of the semantic network cannot be retrieved
  // from the all_sdo_geom_metadata table
  static final String NO_SRID_MSG = "Unable to retrieve SRID value for semantic network";
  // Error when the Dimension values cannot be retrieved from
  // all_sdo_geom_metadata.diminfo
  static final String NO_DIM_MSG = "Unable to retrieve Dimension value for semantic network";

  /**
   * Prepare an SPARQLTree for translation to SQL. The operations performed are
   * to transform the SPARQLTree into a form that is more likely to result in
   * good SQL. The tree is dumped for debugging if the context's dmpSTree flag
   * is set.
   * 
   * @param root the top-level SPARQLTree node. Changes will be made within this
   *          tree. The root of the tree may also change.
   * @param sc the SQLGenContext. Contains information about the processing
   *          options selected and the processing state so far.
   * @param lexVars set of variables that the query needs to provide lex values
   *          for. In case of an inline query, the lex values are needed for all
   *          projected variables. Otherwise its an empty set.
   * @throws TypeException
   */
  protected static void prepareSTreeForTrans(SPARQLTreeNode root,
      SQLGenContext sc, Set<String> lexVars) throws TypeException,
      RDFException {
    // The dump flag is set by the __dmpsparqltree__ marker in setQueryOptions; the tree is logged
    // before any optimizer runs so it can be compared with the final dump at the end of this
    // method.
    if (sc.dmpSTree) {
      QueryUtils.log("%%%%%%%%%% Original Bottom-up SPARQL Tree %%%%%%%%%%%%%%%%%%%");
      QueryUtils.log(root.toString(""));
      QueryUtils
          .log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }

    // Optimize the query tree.
    List<SPARQLTreeOptimizer> optList = new ArrayList<SPARQLTreeOptimizer>();
    // Only one tree optimizer exists, and DISABLE_EMPTY_STREE_OPT switches it off. An optimizer
    // may return a different node, so root is reassigned and every later step in this method works
    // on the returned node.
    if (sc.optEmptySparqlTree)
      optList.add(new EmptySPARQLTreeOptimizer());
    for (SPARQLTreeOptimizer opt : optList)
      root = opt.optimizeTree(root);

    // Type checking runs after tree optimization and before any variable bookkeeping, so a bad
    // filter expression fails with TypeException or RDFException before lex-variable, filter and
    // projection state is computed. It reads sc.funcTypeMap, which populateFuncTypeMap must
    // already have filled.
    validateFilterExpressions(root, sc.funcTypeMap); // Type check the filters
    // The calls below form a fixed pipeline over the whole tree: pushed BGPs and join-variable
    // hints first, then lex variables (requested set added, set per node, in-scope sets seeded,
    // then propagated), then filters are initialized before they are allocated to nodes, and
    // projections are set only after all variable sets exist.
    root.setPushedBGPs();
    root.pushJoinVarsForHint();
    root.addLexVars(lexVars);
    root.setLexVars();
    // Fresh empty sets seed the in-scope computation at the root, since no variable is in scope
    // above the top-level node.
    root.setInScopeVars(new HashSet<String>());
    root.setInScopeLexVars(new HashSet<String>());
    root.propagateLexVars();
    root.initFilters();
    root.allocateFilters();
    root.setProjections();
    // When the pushed-BGP assignments no longer agree with the variable lists, the lists are reset
    // instead of failing the translation.
    if (!root.verifyPushedBGPs())
      root.resetVarLists(); // Possible variable list conflicts

    if (sc.dmpSTree) {
      QueryUtils.log("%%%%%%%%% Final Bottom-up SPARQL Tree %%%%%%%%%%%%%%%%%%%%%%%");
      QueryUtils.log(root.toString(""));
      QueryUtils
          .log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }
  }

  /**
   * Validate the expressions used in SPARQL filters.
   * 
   * @param st the root of the SPARQLTree. 
   * @param funcTypeMap the map between built-in functions and their return types.
   * @throws RDFException
   * @throws TypeException
   */
  protected static void validateFilterExpressions(SPARQLTreeNode st,
      Map<String, String> funcTypeMap) throws RDFException, TypeException {
    // Iterative depth-first walk with an explicit stack instead of recursion, so a deep tree does
    // not grow the Java call stack; the parameter st is reused as the current node.
    Stack<SPARQLTreeNode> stack = new Stack<SPARQLTreeNode>();
    stack.push(st);
    while (!stack.empty()) {
      st = stack.pop();
      for (Filter f : st.getAllFilters())
        f.validateFilter(funcTypeMap);
      // Children are pushed last-to-first so the first child is popped next, giving a
      // left-to-right pre-order visit in which each node's filters are checked before its
      // descendants.
      for (int i = st.getNumChildren() - 1; i >= 0; --i)
        stack.push(st.getChild(i));
    }
  }

  /**
   * Build & return a SPARQLTree based on the given AST
   * 
   * @param n The root AST node
   * @param sc SQLGenContext
   * @param atom ASTTripleAtom representing the default graph in the query
   * @param lexVars set of variables that the query needs to provide lex values
   *          for. In case of an inline query, the lex values are needed for all
   *          projected variables. Otherwise its an empty set.
   * @param inScopeVars set of in-scope variables for the query.
   * @param qt the query text
   * @return The root SPARQLTree node
   * @throws RDFException
   */
  protected static SPARQLTreeNode buildSPARQLTree(Node n, SQLGenContext sc,
      ASTTripleAtom atom, Set<String> lexVars, Set<String> inScopeVars, String qt)
      throws RDFException {

    // AST dumps are enabled by the __dmpsparqlast__ marker; the cast assumes the root passed in is
    // a SimpleNode.
    if (sc.dmpAST) {
      QueryUtils.log("%%%%%%%%%%%%% Original AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
      ((SimpleNode) n).dump("");
      QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }

    // Call the query optimizers to normalize the query.
    SparqlQueryOptimizer cntDistStarOpt = new CntDistStarRewriteOptimizer();
    // Every rewriter is instantiated even when a flag below leaves it out; only those added to
    // optList run. Several take context values at construction (describeIncludeNG, funcTypeMap,
    // the lex and in-scope variable sets), so those context fields must be set before this method
    // is entered.
    SparqlQueryOptimizer distGroupConcatOpt = new DistGroupConcatRewriteOptimizer();
    SparqlQueryOptimizer orderByExprOpt = new OrderByExprRewriteOptimizer();
    SparqlQueryOptimizer distinctOrderByOpt = new DistinctOrderByRewriteOptimizer();
    SparqlQueryOptimizer collectionExpandOpt = new CollectionExpandOptimizer();
    SparqlQueryOptimizer bnPropListExpandOpt = new BNPropListExpandOptimizer();
    SparqlQueryOptimizer bnRewriteOpt = new BlankNodesRewriteOptimizer();
    SparqlQueryOptimizer groupByAliasRewriteOpt = new GroupByAliasRewriteOptimizer();
    SparqlQueryOptimizer bindVarOpt = new BindVarRewriteOptimizer();
    SparqlQueryOptimizer bindRewriteOpt = new BindRewriteOptimizer();

    SparqlQueryOptimizer constObjPPOpt = new ConstObjPPRewriteOptimizer();
    SparqlQueryOptimizer propertyPathZero = new PropertyPathZeroRewriteOptimizer();
    SparqlQueryOptimizer turtleOptimizer = new TurtleExpandOptimizer();
    SparqlQueryOptimizer ppSeqRewriteOpt = new PropertyPathSequenceRewriteOptimizer();
    SparqlQueryOptimizer ppAltRewriteOpt = new PropertyPathAlternateRewriteOptimizer();
    SparqlQueryOptimizer eFilterRewriteOpt = new EFilterRewriteOptimizer();
    SparqlQueryOptimizer describeRewriteOpt = new DescribeRewriteOptimizer(
        sc.describeIncludeNG);
    SparqlQueryOptimizer constructExpandOpt = new ConstructExpandOptimizer();
    SparqlQueryOptimizer bindingsRewriteOpt = new BindingsRewriteOptimizer();
    SparqlQueryOptimizer valuesRewriteOpt = new ValuesRewriteOptimizer();
    // FilterScopeOptimizer receives the caller's lexVars and inScopeVars set objects;
    // translateSPARQL passes new empty sets.
    SparqlQueryOptimizer filterScopeOpt = new FilterScopeOptimizer(
        sc.funcTypeMap, lexVars, inScopeVars);
    SparqlQueryOptimizer constBindPopulateOpt = new ConstBindRewriteOptimizer();
    SparqlQueryOptimizer geoSparqlDistanceOptimizer = new GeoSparqlDistanceFilterOptimizer();
    SparqlQueryOptimizer ggpReduceOpt = new GGPReduceOptimizer();
    // The order of optList is the order optimizeAST applies the rewrites, each one seeing the
    // output of the previous. Syntax expansions (collections, blank-node property lists, blank
    // nodes, GROUP BY aliases, binds, Turtle forms) precede the property-path rewrites, and GGP
    // reduction is always last; reordering changes what each later rewriter sees.
    List<SparqlQueryOptimizer> optList = new ArrayList<SparqlQueryOptimizer>();
    // Count-distinct-star, ORDER BY expression, collection, blank-node, alias, bind, Turtle,
    // EFILTER, DESCRIBE, CONSTRUCT, BINDINGS, filter-scope and GGP rewrites always run; every
    // other rewriter is gated by a context flag that setQueryOptions sets from the option string.
    optList.add(cntDistStarOpt);
    if (!sc.disableDistGCOpt)
      optList.add(distGroupConcatOpt);
    optList.add(orderByExprOpt);
    if (sc.distinctPdwn)
      optList.add(distinctOrderByOpt); // AST rewrite for DISTINCT order by
    optList.add(collectionExpandOpt);
    optList.add(bnPropListExpandOpt);
    optList.add(bnRewriteOpt);
    optList.add(groupByAliasRewriteOpt);
    if (sc.useBindVars)
      optList.add(bindVarOpt);
    optList.add(bindRewriteOpt);
    optList.add(turtleOptimizer); // Rewrites turtle syntax constructs
    if (!sc.disableCObjPPOpt)
      optList.add(constObjPPOpt);
    if (!sc.disableZeroPPOpt)
      optList.add(propertyPathZero);
    if (!sc.disableSeqPPOpt)
      optList.add(ppSeqRewriteOpt);
    if (!sc.disableAltPPOpt)
      optList.add(ppAltRewriteOpt);
    optList.add(eFilterRewriteOpt);
    optList.add(describeRewriteOpt);
    optList.add(constructExpandOpt);
    optList.add(bindingsRewriteOpt);
    // The VALUES rewrite is added only when valuesClauseOpt is false, which setQueryOptions sets
    // on OPT_INLINE_DATA=F.
    if (!sc.valuesClauseOpt)
      optList.add(valuesRewriteOpt);
    optList.add(filterScopeOpt);
    if (!sc.disableCBindOpt)
      optList.add(constBindPopulateOpt);
    if (!sc.disableDistanceOpt)
      optList.add(geoSparqlDistanceOptimizer);
    optList.add(ggpReduceOpt);

    Node newN = null;
    // A ParseException from any rewriter is rethrown as RDFException carrying only its message, so
    // callers handle one exception type for AST problems.
    try {
      newN = optimizeAST(n, optList, sc);
    } catch (ParseException e) {
      // Transform the ParseException into RDFException
      throw new RDFException(e.getMessage());
    }
    if (sc.dmpAST) {
      QueryUtils.log("%%%%%%%%%%%%% Optimized AST %%%%%%%%%%%%%%%%%%%%%%%%%\n");
      ((SimpleNode) newN).dump("");
      QueryUtils.log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }

    // A one-element array serves as a mutable integer shared by every recursive call: each new
    // tree node takes the current value as its number and then increments it, so numbers start at
    // 0 and are unique in creation order.
    int[] counter = new int[1];
    counter[0] = 0;

    // Recursion starts with no parent, needBGP and reuseParent false, the given default-graph atom
    // and nothing masked; the node returned is whatever the case for the root AST kind creates.
    SPARQLTreeNode rootSTree = buildSPARQLTree(null, counter, newN, sc, false,
        false, atom, false, qt);
    return rootSTree;
  }

  /**
   * Recursive worker for buildSPARQLTree(Node,SQLGenContext,ASTTripleAtom)
   * 
   * @param pSPARQLNode the parent SPARQLTreeNode
   * @param counter an array that holds the node count. Pass by reference.
   *          Needed for distinct select alias generation.
   * @param n the current AST node
   * @param sc SQLGenContext
   * @param needBGP true if a subquery block is being created for a triple
   *          pattern that occurs after nested OPTIONAL/FILTER/UNION blocks
   * @param reuseParent use the existing parent if available instead of
   *          creating a sub-block
   * @param atom ASTTripleAtom representing the default graph in the statement
   * @param unMaskChildren true if the graph variable has already been masked
   * @param qt the query text
   * @return pSPARQLNode or a new parent node generated for the current AST node
   * @throws RDFException
   */
  protected static SPARQLTreeNode buildSPARQLTree(SPARQLTreeNode pSPARQLNode,
      int[] counter, Node n, SQLGenContext sc, boolean needBGP,
      boolean reuseParent, ASTTripleAtom atom, boolean unMaskChildren, String qt)
      throws RDFException {
    // Dispatches on the parser node id; the case comments label the ids. A case either creates a
    // tree node, attaches it to pSPARQLNode when a parent exists and recurses into the AST
    // children with it as parent, or adds content (triples, filters) to pSPARQLNode and returns
    // that same parent so later siblings keep attaching to it.
    switch (((SimpleNode) n).id) {
    case 2: // RDF Query model
      // The node created for this kind is not attached to pSPARQLNode; it is returned to the
      // caller as the root of its own subtree.
      SPARQLTreeNode currSPARQLNode = new CurlyBraceSPARQLTreeNode(0, sc,
          counter[0]);
      // A non-null atom means the pattern lies inside a GRAPH scope, so the node records that atom
      // as its active graph; most cases below repeat this check.
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        currSPARQLNode.setActiveGraph(atom);
      }
      counter[0]++;

      for (int i = 0; i < n.jjtGetNumChildren(); ++i)
        buildSPARQLTree(currSPARQLNode, counter, n.jjtGetChild(i), sc,
            needBGP, reuseParent, atom, unMaskChildren, qt);

      return currSPARQLNode;
    case 5: // User query; The main starting point here
      // Only the first child that is a SELECT (7), ASK (12) or CONSTRUCT (10) is translated, with
      // a null parent so it becomes the tree root; other children of the user-query node are
      // ignored here, and an AST without any of them is rejected.
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        SimpleNode node = (SimpleNode) n.jjtGetChild(i);
        if (node.id == 7 || node.id == 12 || node.id == 10) {
          return buildSPARQLTree(null, counter, node, sc, needBGP, reuseParent,
              atom, unMaskChildren, qt);
        }
      }
      throw new RDFException(
          "Syntax Tree Error: SELECT QUERY not found under FULL SPARQL QUERY");
    case 7: // Select clause
      // The select list, dataset and solution modifiers come from the AST node's fields and go to
      // the constructor; below, only group graph pattern children (id 48) are recursed into.
      ASTSelectQuery selectNode = (ASTSelectQuery) n;
      currSPARQLNode = new SelectSPARQLTreeNode(0, sc, counter[0],
          selectNode.selDesc, selectNode.sourceDesc, selectNode.solnMod,
          sc.rdfTermsOnly, sc.plusRDFTerms);
      // Bind variable identifiers gathered by the AST node are copied onto the tree node.
      currSPARQLNode.setBindIds(selectNode.getBindVars());
      // Set the node parent now instead of within the node constructor since
      // setActiveGraph needs a node parent to find the left-most node
      // parent.
      if (pSPARQLNode != null) {
        currSPARQLNode.setParent(pSPARQLNode);
        pSPARQLNode.addChild(currSPARQLNode);
      }
      // Inside a GRAPH scope over a variable (atom type 0), a nested sub-select replaces the graph
      // atom with the one QueryUtils.maskVar builds from its name and flags itself for unmasking,
      // unless it is the top select, an ancestor sub-select already masked, or the AST node sets
      // noGraphMask. unMask=true is passed to descendants so deeper sub-selects do not mask a
      // second time.
      boolean unMask = unMaskChildren;
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        // mask a variable graph of a sub-select
        if (!selectNode.selDesc.getIsTopSelect()
            && atom.type == 0 && !unMaskChildren
            && !selectNode.noGraphMask) {
          atom = QueryUtils.maskVar(atom.name);
          currSPARQLNode.markForUnmask();
          unMask = true;
        }
        currSPARQLNode.setActiveGraph(atom);
      }

      // The counter is bumped after this node took its number and before any child is built, so
      // every child gets a higher number than its parent.
      counter[0]++;
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        SimpleNode child = (SimpleNode) n.jjtGetChild(i);
        if (child.id == 48) {
          buildSPARQLTree(currSPARQLNode, counter, child, sc, needBGP,
              reuseParent, atom, unMask, qt);
        }
      }
      return currSPARQLNode;
    case 10: // Construct clause
      // CONSTRUCT keeps the query text qt in its node. Unlike SELECT and ASK, every AST child is
      // recursed into, including the construct template (case 46), and the node is never attached
      // to a parent.
      ASTConstructQuery cn = (ASTConstructQuery) n;
      currSPARQLNode = new ConstructSPARQLTreeNode(0, sc, counter[0],
          sc.rdfTermsOnly, sc.plusRDFTerms, qt);

      counter[0]++;
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        currSPARQLNode.setActiveGraph(atom);
      }

      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        buildSPARQLTree(currSPARQLNode, counter, (SimpleNode) n.jjtGetChild(i),
            sc, needBGP, reuseParent, atom, unMaskChildren, qt);
      }
      return currSPARQLNode;
    case 12: // ASK clause
      ASTAskQuery askNode = (ASTAskQuery) n;
      // ASK does no graph-variable masking: unMaskChildren is passed through unchanged and only
      // children with id 48 are built.
      currSPARQLNode = new AskSPARQLTreeNode(0, sc, counter[0],
          sc.rdfTermsOnly, sc.plusRDFTerms, askNode.getselDesc());
      currSPARQLNode.setBindIds(askNode.getBindVars());
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        currSPARQLNode.setActiveGraph(atom);
      }

      counter[0]++;
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        SimpleNode child = (SimpleNode) n.jjtGetChild(i);
        if (child.id == 48) {
          buildSPARQLTree(currSPARQLNode, counter, child, sc, needBGP,
              reuseParent, atom, unMaskChildren, qt);
        }
      }
      return currSPARQLNode;
    case 24: // Inline data (VALUES)
      // The single child must have id 25; extractValues fills vars with upper-cased variable names
      // and m[0] with the value rows. m is a one-slot holder so the callee can hand back the row
      // matrix.
      List<String> vars = new ArrayList<String>();
      Node[][][] m = new Node[1][][];
      SimpleNode child = (SimpleNode) n.jjtGetChild(0);
      if (child.id == 25)
        extractValues(child, vars, m);
      else
        throw new RDFException(
            "Unexpected node type found under JJTInlineData");
      currSPARQLNode = new ValuesSPARQLTreeNode(0, sc, counter[0], vars, m[0]);
      counter[0]++;
      if (pSPARQLNode != null) {
        currSPARQLNode.setParent(pSPARQLNode);
        pSPARQLNode.addChild(currSPARQLNode);
      }
      return currSPARQLNode;
    case 46: // Subclass of Construct clause
      // A template needs exactly two children, a graph atom at index 0 and the template triples at
      // index 1; one child alone means the template body is empty, which is rejected.
      if (n.jjtGetNumChildren() == 1) {
        throw new RDFException("An empty CONSTRUCT template is not allowed");
      } else if (n.jjtGetNumChildren() != 2) {
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under "
                + n.toString());
      } else if (((SimpleNode) n.jjtGetChild(0)).id != 73) {
        throw new RDFException(
            "Syntax Tree Error: Expecting TripleAtom under " + n.toString());
      } else {
        // Only one BGP child
        ASTTripleAtom gAtom = (ASTTripleAtom) n.jjtGetChild(0);
        // The template triples all go into one BGP opened on the parent, which is cast to
        // TemplateSPARQLTreeNode. Children are built with reuseParent=true so a group pattern
        // fills this node instead of creating a sub-block, and with needBGP and unMaskChildren
        // reset to false.
        TemplateSPARQLTreeNode parent = (TemplateSPARQLTreeNode) pSPARQLNode;
        parent.openBGP(); // Set-up a new block
        parent.setActiveGraph(gAtom);
        for (int i = 1; i < n.jjtGetNumChildren(); ++i)
          buildSPARQLTree(parent, counter, n.jjtGetChild(i), sc, false, true,
              gAtom, false, qt);
        parent.closeBGP(); // Close the open BGP
        return pSPARQLNode; // return the same parent so subsequent siblings can
                            // be treated as children
      }
    case 47: // Triples block
      // needBGP is true when this triples block follows both an earlier triples block and another
      // kind of group element in the same group pattern; the triples then go into a new
      // SimpleSPARQLTreeNode so they form their own block, which gets the default BGP hint.
      if (needBGP) {
        SPARQLTreeNode newParent = new SimpleSPARQLTreeNode(0, sc, counter[0]);
        if (pSPARQLNode != null) {
          newParent.setParent(pSPARQLNode);
          pSPARQLNode.addChild(newParent);
        }
        if (atom != null) {
          newParent.setIsGraphQuery(true);
          newParent.setActiveGraph(atom);
        }
        counter[0]++;
        pSPARQLNode = newParent;

        needBGP = false;
        pSPARQLNode.addUserHint(QueryUtils.extractHint0Contents(sc.defaultBGPHint));
      }
      // A triples block is subject, predicate and object, optionally followed by a fourth child
      // that continues the same block and is handled recursively at the end.
      if (n.jjtGetNumChildren() != 3 && n.jjtGetNumChildren() != 4) {
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under TriplesBlock");
      } else if ((((SimpleNode) n.jjtGetChild(1)).id == 65 || // ALTERNATIVE
          ((SimpleNode) n.jjtGetChild(1)).id == 66 || // SEQ
          ((SimpleNode) n.jjtGetChild(1)).id == 67 || // ELEMENT
          ((SimpleNode) n.jjtGetChild(1)).id == 68 || // INVERSE
          ((SimpleNode) n.jjtGetChild(1)).id == 71 || // NOT_IPATH
          ((SimpleNode) n.jjtGetChild(1)).id == 72)) { // INVERSE_ELEMENT
        // Property path in this triple-pattern
        if (OptimizerUtils.containsNodeType(n.jjtGetChild(1), 57))
          throw new RDFException(
              "EFILTER clauses are not supported inside property path expressions");
        // The predicate is a property path, already checked above to contain no EFILTER node (id
        // 57). It is converted to a PPNode tree starting in direction 0, and sc.ppQuery is set on
        // the shared context.
        PPNode ppRoot = extractPPTree(null, n.jjtGetChild(1), 0);
        if (ppRoot != null)
          sc.ppQuery = true;

        // Subject and object must still be plain atoms; they become the path's start and end
        // nodes, and the triples block keeps both the atoms and the path root.
        if (((SimpleNode) n.jjtGetChild(0)).id != 73
            || ((SimpleNode) n.jjtGetChild(2)).id != 73) {
          throw new RDFException(
              "Syntax Tree Error: unexpected child type under TriplesBlock");
        } else {
          ppRoot.setStartNode((ASTTripleAtom) n.jjtGetChild(0));
          ppRoot.setEndNode((ASTTripleAtom) n.jjtGetChild(2));
          pSPARQLNode.addTriplesBlock(new SimpleSPARQLTriplesBlock(
              (ASTTripleAtom) n.jjtGetChild(0), ppRoot,
              (ASTTripleAtom) n.jjtGetChild(2)));
        }
      } else {
        // Without a path, all three positions must be ASTTripleAtom nodes (id 73).
        for (int i = 0; i < 3; ++i) {
          if (((SimpleNode) n.jjtGetChild(i)).id != 73) { // Check for
                                                          // ASTTripleAtom
            throw new RDFException(
                "Syntax Tree Error: unexpected child type under TriplesBlock");
          }
        }
        pSPARQLNode.addTriplesBlock(new SimpleSPARQLTriplesBlock(
            (ASTTripleAtom) n.jjtGetChild(0), (ASTTripleAtom) n.jjtGetChild(1),
            (ASTTripleAtom) n.jjtGetChild(2)));
      }
      // The optional fourth child is built with the same parent and flags; if a new block was
      // opened above, pSPARQLNode already points to it and needBGP is false, so the continuation
      // lands in that block.
      if (n.jjtGetNumChildren() == 4)
        buildSPARQLTree(pSPARQLNode, counter, n.jjtGetChild(3), sc, needBGP,
            reuseParent, atom, unMaskChildren, qt);
      return pSPARQLNode; // return the same parent so subsequent siblings can
                          // be treated as children
    case 48: // Group graph pattern
      // A new SimpleSPARQLTreeNode is created unless a parent exists and reuseParent is true; in
      // that case the pattern's contents go straight into the parent, as when called from the
      // template, GRAPH, MINUS and kind-50 cases.
      SPARQLTreeNode newParent = null;
      if (pSPARQLNode == null || !reuseParent) {
        newParent = new SimpleSPARQLTreeNode(0, sc, counter[0]);
        if (pSPARQLNode != null) {
          newParent.setParent(pSPARQLNode);
          pSPARQLNode.addChild(newParent);
        }
        if (atom != null) {
          newParent.setIsGraphQuery(true);
          newParent.setActiveGraph(atom);
        }
        counter[0]++;
      } else {
        newParent = pSPARQLNode;
      }

      boolean preExistingParent = false;
      ASTGroupGraphPattern ggpNode = (ASTGroupGraphPattern) n;
      // Every group node gets the default BGP hint; the outermost group pattern also gets the hint
      // from the query options, and any group gets the hint from its own comment field.
      newParent.addUserHint(QueryUtils.extractHint0Contents(sc.defaultBGPHint));
      // Walks up the AST ancestors; any ancestor with id 48 means this pattern is nested. Example:
      // in SELECT * { ?s ?p ?o { ?a ?b ?c } } the outer braces are top-level and the inner braces
      // are not.
      Node p = n.jjtGetParent();
      boolean isTopLevelGGP = true;
      while (p != null) {
        if (((SimpleNode) p).id == 48) {
          isTopLevelGGP = false;
          break;
        }
        p = p.jjtGetParent();
      }

      // Hints of the query options only apply to the top-level pattern
      String qo = null;
      if (sc.queryOptions != null) {
        qo = sc.queryOptions;
      }
      if (isTopLevelGGP && qo != null) {
        String contents = QueryUtils.extractHint0Contents(qo);
        if (contents != null)
          newParent.addUserHint(contents);
      }

      // extractHint0Contents may return null, and then no hint is added; the same null check
      // guards the query-option hint above.
      if (ggpNode.comment.length() > 0) {
        String contents = QueryUtils
            .extractHint0Contents(ggpNode.comment);
        if (contents != null)
          newParent.addUserHint(contents);
      }

      // These flags decide needBGP for the next child: it is true only once both a triples block
      // (47) and some other element have been seen. A child of kind 49 counts as other unless its
      // sole child is a filter (56), so filters between triple blocks do not split them. Flags are
      // updated after each call, so a child sees only earlier siblings. Example: children 47, 49
      // (not a lone filter), 47 give needBGP=true to the third.
      boolean hasTripleBlock = false;
      boolean hasOther = false;
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        // preExistingParent is never set to true, so every nested group pattern under this node
        // gets its own tree node.
        buildSPARQLTree(newParent, counter, n.jjtGetChild(i), sc,
            hasTripleBlock && hasOther, preExistingParent, atom,
            unMaskChildren, qt);
        if (((SimpleNode) n.jjtGetChild(i)).id == 47) { 
          hasTripleBlock = true;
        } else if (((SimpleNode) n.jjtGetChild(i)).id == 49) {
          if (n.jjtGetChild(i).jjtGetNumChildren() != 1
            || ((SimpleNode) n.jjtGetChild(i).jjtGetChild(0)).id != 56) {
            hasOther = true;
          }
        }
      }
      return newParent;
    case 50:
    case 54: // Minus block
      // Kind 50 and MINUS (54) share construction; the node type passed to the constructor is 1
      // for kind 50 and 2 for MINUS, while plain blocks elsewhere use 0. Children are built with
      // reuseParent=true, so a group pattern directly below fills this node instead of nesting
      // another.
      int type = 1;
      if (((SimpleNode) n).id == 54)
        type = 2;

      currSPARQLNode = new SimpleSPARQLTreeNode(type, sc, counter[0]);
      if (pSPARQLNode != null) {
        currSPARQLNode.setParent(pSPARQLNode);
        pSPARQLNode.addChild(currSPARQLNode);
      }
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        currSPARQLNode.setActiveGraph(atom);
      }
      currSPARQLNode.addUserHint(QueryUtils.extractHint0Contents(sc.defaultBGPHint));
      counter[0]++;
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        buildSPARQLTree(currSPARQLNode, counter, n.jjtGetChild(i), sc, needBGP,
            true, atom, unMaskChildren, qt);
      }

      return currSPARQLNode;
    case 51: // GRAPH block
      SPARQLTreeNode graphParentNode = pSPARQLNode;

      // Child 0 must be the graph atom and child 1 the pattern; any other shape is rejected.
      if (n.jjtGetNumChildren() != 2) {
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under "
                + n.toString());
      } else if (((SimpleNode) n.jjtGetChild(0)).id != 73) {
        throw new RDFException(
            "Syntax Tree Error: Expecting TripleAtom under " + n.toString());
      } else {
        ASTTripleAtom gAtom = (ASTTripleAtom) n.jjtGetChild(0);

        // A dedicated node carries the new active graph. Its children are built with
        // reuseParent=true, so the pattern's group goes straight into it, and with
        // unMaskChildren=false because masking starts afresh under a new graph atom.
        graphParentNode = new SimpleSPARQLTreeNode(0, sc, counter[0]);
        graphParentNode.setIsGraphQuery(true);
        graphParentNode.setActiveGraph(gAtom);

        if (pSPARQLNode != null) {
          graphParentNode.setParent(pSPARQLNode);
          pSPARQLNode.addChild(graphParentNode);
        }
        counter[0]++;
        SimpleSPARQLTreeNode activeParent = (SimpleSPARQLTreeNode) graphParentNode;
        for (int i = 1; i < n.jjtGetNumChildren(); ++i)
          buildSPARQLTree(activeParent, counter, n.jjtGetChild(i), sc, needBGP,
              true, gAtom, false, qt);

        // Returns the outer parent rather than the graph node, so siblings after the GRAPH block
        // keep attaching to the enclosing node; with no parent this returns null.
        return pSPARQLNode;
      }
    case 52: // SERVICE block
      if (n.jjtGetNumChildren() != 2) {
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under "
                + n.toString());
      } else {
        String endpoint = null;
        SPARQLTreeNode serviceNode = null;
        try {
          // getEndpoint may throw ParseException, converted to RDFException as elsewhere in this
          // method.
          endpoint = ((ASTServiceGraphPattern) n).getEndpoint();
        } catch (ParseException e) {
          throw new RDFException(e.getMessage());
        }
        boolean isModel = false;
        boolean isVM = false;
        boolean isRDB2RDF = false;
        String models[] = {""};
        // Check if the service points to a model
        if (endpoint.startsWith("http://xmlns.oracle.com/models/")) {
          isModel = true;
          models[0] = endpoint.substring("http://xmlns.oracle.com/models/".length()).toUpperCase();
        }
        else if (endpoint.startsWith("http://xmlns.oracle.com/virtual_models/")) {
          isModel = true;
          isVM = true;
          models[0] = endpoint.substring("http://xmlns.oracle.com/virtual_models/".length()).toUpperCase();
        }
          else if (endpoint.startsWith("http://xmlns.oracle.com/rdb_models/")) {
            isModel = true;
            isRDB2RDF = true;
            models[0] = endpoint.substring("http://xmlns.oracle.com/rdb_models/".length()).toUpperCase();
          }
        // The model name is spliced into table and view names in SQL text below, so it must
        // consist only of word characters; an empty suffix or one containing, for example, a dot
        // or quote is rejected.
        if (isModel && !models[0].matches("\\w+")) {
          throw new RDFException(
              "Invalid model name in SERVICE endpoint: " + endpoint);
        }
        // Without a virtual model, a default graph view whose SQL contains UNION was built by
        // setTripleRowSources from more than one source, a case the error message names as
        // multiple models or entailments.
        if (isModel) {
          // The service clause is "overloaded" to query another model. A
          // cloned context with the service model is used so that the
          // original context is maintained.
          if (sc.vmViewName == null && sc.defaultGraph.contains("UNION")) { // no
                                                                            // overloading
                                                                            // with
                                                                            // multi
                                                                            // models
                                                                            // or
                                                                            // entailments
            throw new RDFException(
                "Overloaded service is not allowed with multiple models nor with entailments");
          } else {
            // The service is translated with a clone of the context so the outer query's models
            // and graph views stay as they were; sc2 is passed to every child of the SERVICE node.
            try {
              SQLGenContext sc2 = (SQLGenContext) sc.clone();
              sc2.models = models;
              sc2.isRdfVWModel = isRDB2RDF;
              // Table names in the copied graph SQL are rewritten by regex. Pattern.quote makes
              // the object-name prefix match literally, and $1 keeps it in the replacement.
              // Example with prefix P_ and model FOO: P_RDFM_BAR becomes P_RDFM_FOO. When a
              // virtual model is active, the default and named SQL are first taken from its views,
              // and SEMV_ or SEMU_ names are replaced instead.
              String rdfPattern = Pattern.quote(sc.pfxForRdfObjName);
              String semRegex = "("+rdfPattern+")(RDFM)_(\\w)+";
              String newTableName = "$1RDFM_" + models[0];
              if (sc2.vmViewName != null) {  // replace default/named with the virtual model ones
                sc2.defaultGraph = sc2.vmDefault;
                sc2.namedGraphs = sc2.vmNamed;
                semRegex = "("+rdfPattern+")(SEMV|SEMU)_(\\w)+";
              }
              sc2.defaultGraph = "("+sc2.defaultGraph.replaceAll(semRegex, newTableName)+")";
              sc2.namedGraphs = "("+sc2.namedGraphs.replaceAll(semRegex, newTableName)+")";
              // For a virtual-model endpoint the cloned context's view becomes the prefix plus
              // SEMU_ or SEMV_ plus the model name (SEMU_ when serviceSEMU is set, which
              // ALLOW_DUP=T clears), and RDFM_ names in the VM SQL are rewritten to that view. For
              // the other model kinds the VM fields are cleared so the service reads plain model
              // tables.
              if (isVM) {  // replace vm model with new model
                sc2.vmDefault = sc2.defaultGraph;
                sc2.vmNamed = sc2.namedGraphs;
                String prefixRegex = "(" + rdfPattern + ")(RDFM)_(\\w)+";
                String vmNewTableName = "";
                if(sc2.serviceSEMU){
                  sc2.vmViewName = sc2.pfxForRdfObjName+"SEMU_" + models[0];
                  vmNewTableName = "$1SEMU_" + models[0];
                } else {
                  sc2.vmViewName = sc2.pfxForRdfObjName+"SEMV_" + models[0];
                  vmNewTableName = "$1SEMV_" + models[0];
                }

                sc2.vmDefault = sc2.vmDefault.replaceAll(prefixRegex, vmNewTableName);
                sc2.vmNamed = sc2.vmNamed.replaceAll(prefixRegex, vmNewTableName);

              } else {
                sc2.vmViewName = null;
                sc2.vmDefault = null;
                sc2.vmNamed = null;
              }
              // serv_flags bits: 1 marks an overloaded service, 2 asks for push-down
              // (OVERLOADED_NL from the options or the SERVICE comment), and 4 for join push-down
              // (JOIN_OVERLOADED), which also turns off top-down optimization in both the outer
              // and the cloned context. Example: a comment with only OVERLOADED_NL=T gives 1|2 =
              // 3.
              int serv_flags = 1;    // overloaded
              String serv_comment = ((ASTServiceGraphPattern) n).getComment().toUpperCase();
              if (sc2.overloadedNL || serv_comment.contains("OVERLOADED_NL=T")){
                serv_flags = serv_flags | 2;  // push down
              }
              if (sc2.joinOverloaded || serv_comment.contains("JOIN_OVERLOADED=T")){
                serv_flags = serv_flags | 4;  // join push down
                sc.topDownOpt = false;
                sc2.topDownOpt = false;
              }
              // Without the push-down bit the service node is an ordinary block. With it, the node
              // also stores the SPARQL text of the service pattern, wrapped as { GRAPH atom ... }
              // inside a GRAPH scope so the text keeps the active graph.
              boolean emptyList = (serv_flags & 2) == 0;
              if (emptyList) {
                serviceNode = new SimpleSPARQLTreeNode(0, sc2, counter[0]);
              } else {
                try {
                  String servText = n.jjtGetChild(1).printSPARQLText();
                  if (atom != null) {
                    servText = "{ GRAPH " + atom.printSPARQLText()
                        + servText + " }";
                  }
                  serviceNode = new SimpleSPARQLTreeNode(0, sc2,
                      counter[0], servText);
                } catch (ParseException e) {
                  throw new RDFException(e.getMessage());
                }

              }
              serviceNode.setOverloadedServiceInfo(serv_flags);
              if (pSPARQLNode != null) {
                serviceNode.setParent(pSPARQLNode);
                pSPARQLNode.addChild(serviceNode);
              }
              if (atom != null) {
                serviceNode.setIsGraphQuery(true);
                serviceNode.setActiveGraph(atom);
              }
              counter[0]++;
              for (int i = 1; i < n.jjtGetNumChildren(); ++i)
                buildSPARQLTree(serviceNode, counter, n.jjtGetChild(i), sc2,
                    needBGP, reuseParent, atom, unMaskChildren, qt);
              
            } catch (CloneNotSupportedException e) {
              e.printStackTrace();
            }
          }
        } else {
            // A remote SERVICE may not appear inside GRAPH. Its node takes the endpoint, the graph
            // pattern, the SILENT flag and the comment, and its children are built with the
            // original context.
            if (atom != null) {
              throw new RDFException(
                  "Syntax Tree Error: SERVICE should not be called inside of GRAPH clause");
            }
            // the endpoint is not a model
            try {
              serviceNode = new ServiceSPARQLTreeNode(0, sc, counter[0], endpoint,
                                                      ((ASTServiceGraphPattern) n).getGraphPattern(),
                                                      ((ASTServiceGraphPattern) n).getSilent(),
                                                      ((ASTServiceGraphPattern) n).getComment());
            } catch (ParseException e) {
              throw new RDFException(e.getMessage());
            }
            if (pSPARQLNode != null) {
              serviceNode.setParent(pSPARQLNode);
              pSPARQLNode.addChild(serviceNode);
            }
            counter[0]++;
            for (int i = 1; i < n.jjtGetNumChildren(); ++i)
              buildSPARQLTree(serviceNode, counter, n.jjtGetChild(i), sc,
                              needBGP, reuseParent, atom, unMaskChildren, qt);
          }
        return serviceNode;
      }
    case 55: // Union Block
      // Each UNION branch child is built under this node with the flags passed through unchanged.
      currSPARQLNode = new UnionSPARQLTreeNode(0, sc, counter[0]);
      if (pSPARQLNode != null) {
        currSPARQLNode.setParent(pSPARQLNode);
        pSPARQLNode.addChild(currSPARQLNode);
      }
      if (atom != null) {
        currSPARQLNode.setIsGraphQuery(true);
        currSPARQLNode.setActiveGraph(atom);
      }

      counter[0]++;
      for (int i = 0; i < n.jjtGetNumChildren(); ++i) {
        buildSPARQLTree(currSPARQLNode, counter, n.jjtGetChild(i), sc, needBGP,
            reuseParent, atom, unMaskChildren, qt);
      }
      return currSPARQLNode;
    case 56: // Filter block
      // Filters attach to the current parent instead of creating a node; extractFilters flattens
      // filters nested under FILTER or kind-79 nodes, and each gets the active graph atom.
      for (Filter f : extractFilters((SimpleNode) n, sc, atom))
        pSPARQLNode.addFilter(f);
      return pSPARQLNode;
    // Kind 59 is transparent: its children join the current parent directly.
    case 59: // Children are added to the current parent
      for (int i = 0; i < n.jjtGetNumChildren(); ++i)
        buildSPARQLTree(pSPARQLNode, counter, n.jjtGetChild(i), sc, needBGP,
            reuseParent, atom, unMaskChildren, qt);
      return pSPARQLNode; // return the same parent so subsequent siblings can
                          // be treated as children
    default:
      // Pass through nodes with a single child
      if (n.jjtGetNumChildren() != 1) {
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under "
                + n.toString());
      } else {
        return buildSPARQLTree(pSPARQLNode, counter, n.jjtGetChild(0), sc,
            needBGP, reuseParent, atom, unMaskChildren, qt);
      }
    }
  }

  /**
   * Splits a VALUES data node into variable names and rows. Leading children that are variable
   * atoms (id 73, type 0) form the header; the index of the first other child is the variable
   * count, and names are upper-cased. Values follow row by row. Example: 2 variables and 3 rows
   * give 8 children; 8 % 2 == 0, so 8 / 2 - 1 = 3 rows, filled from children 2..7 at position i %
   * 2. With no value child the result is an empty matrix.
   */
  private static void extractValues(SimpleNode n, List<String> vars,
      Node[][][] ret) throws RDFException {
    boolean foundFirstValue = false;
    int varCnt = 0;
    for (int i = 0; i < n.jjtGetNumChildren() && !foundFirstValue; i++) {
      Node currentChild = n.jjtGetChild(i);
      if (((SimpleNode) currentChild).id == 73
          && ((ASTTripleAtom) currentChild).type == 0) {
        vars.add(((ASTTripleAtom) currentChild).name
          .toUpperCase());
      } else {
        foundFirstValue = true;
        varCnt = i;
      }
    }
    if (!foundFirstValue) {
      ret[0] = new Node[0][];
      return;
    }
    // The total child count, header included, must be a multiple of the variable count; otherwise
    // some row would be short.
    if (n.jjtGetNumChildren() % varCnt != 0)
      throw new RDFException("Incorrect number of BINDINGS specified");

    ret[0] = new Node[n.jjtGetNumChildren() / varCnt - 1][];

    int pos = 0;
    // A fresh array replaces currentRow after each full row is stored, so stored rows are never
    // overwritten; position i % varCnt lines up with the header because the header also holds
    // varCnt entries.
    Node[] currentRow = new Node[varCnt];
    List<Node> currentVector = new ArrayList<Node>(varCnt);
    for (int i = varCnt; i < n.jjtGetNumChildren(); i++) {
      currentRow[i % varCnt] = n.jjtGetChild(i);
      if ((i + 1) % varCnt == 0) {
        ret[0][pos] = currentRow;
        currentRow = new Node[varCnt];
        pos++;
      }
    }
  }

  /**
   * Recursively converts a property-path AST into a PPNode tree, linking each new node and parNode
   * in both directions and returning the subtree root. direction starts at 0 and toggles at each
   * inverse: (0+1)%2 = 1 and (1+1)%2 = 0, so a double inverse is back to 0. Only inverse nodes
   * pass a direction to their child; children of alternative, sequence, modifier and negated nodes
   * restart at 0.
   */
  protected static PPNode extractPPTree(PPNode parNode, Node n, int direction)
      throws RDFException {
    switch (((SimpleNode) n).id) {
    case 65: // ALTERNATIVE
      PPNode rootAltNode = new PPAltNode();
      rootAltNode.setDirection(direction);
      if (parNode != null) {
        parNode.addChild(rootAltNode);
        rootAltNode.setParent(parNode);
      }

      for (int i = 0; i < n.jjtGetNumChildren(); ++i)
        extractPPTree(rootAltNode, n.jjtGetChild(i), 0);

      return rootAltNode;
    case 66: // SEQ
      PPNode rootSeqNode = new PPSeqNode();
      rootSeqNode.setDirection(direction);
      if (parNode != null) {
        parNode.addChild(rootSeqNode);
        rootSeqNode.setParent(parNode);
      }
      for (int i = 0; i < n.jjtGetNumChildren(); ++i)
        extractPPTree(rootSeqNode, n.jjtGetChild(i), 0);

      return rootSeqNode;
    case 67: // ELEMENT including *,+,?
      // A modified element has the path at child 0 and the modifier at child 1; the modifier cases
      // (69, 70) cast parNode to PPModNode and set its details, so they are valid only as this
      // second child.
      if (n.jjtGetNumChildren() != 2)
        throw new RDFException(
            "Syntax Tree Error: unexpected number of children under Path Elt");
      PPNode rootModNode = new PPModNode();
      rootModNode.setDirection(direction);
      if (parNode != null) {
        parNode.addChild(rootModNode);
        rootModNode.setParent(parNode);
      }

      extractPPTree(rootModNode, n.jjtGetChild(0), 0);
      extractPPTree(rootModNode, n.jjtGetChild(1), 0); // modifier
      return rootModNode;
    case 68: // INVERSE
    case 72: // INVERSE ELEMENT
      if (n.jjtGetNumChildren() != 1)
        throw new RDFException(
            "Syntax Tree Error: unexpected number children under Inverse Path Elt");
      return extractPPTree(parNode, n.jjtGetChild(0), (direction + 1) % 2);
    case 69: // SIMPLE '?'|'+'|'*'
      // Simple modifiers get codes 0, 1 and 2, with min and max counts of -1 because they carry no
      // explicit bounds; the bounded form below uses code 3.
      PPModNode modNode = (PPModNode) parNode;
      ASTSimplePathMod simplePathMod = (ASTSimplePathMod) n;
      int type = -1;
      if (simplePathMod.name.equals("?"))
        type = 0; // zero or one
      else if (simplePathMod.name.equals("*"))
        type = 1; // zero or more
      else if (simplePathMod.name.equals("+"))
        type = 2; // one or more
      else
        throw new RDFException("Syntax Tree Error: unexpected property path "
            + "modifier: " + simplePathMod.name);
      modNode.setModDetails(type, false, -1, -1);
      return modNode;
    case 70: // COMPLEX '{'[0-9]+','[0-9]+'}'
      modNode = (PPModNode) parNode;
      ASTComplexPathMod complexPathMod = (ASTComplexPathMod) n;
      // Bounded repetition copies the exact flag and the minimum and maximum occurrence counts
      // from the AST node.
      modNode.setModDetails(3, complexPathMod.exact,
          complexPathMod.minOcc, complexPathMod.maxOcc);
      return modNode;
    case 71: // NOT_IPATH
      // A negated path set collects its member paths as children, each starting in direction 0.
      PPNode rootNegNode = new PPNegatedNode();
      rootNegNode.setDirection(direction);
      if (parNode != null) {
        parNode.addChild(rootNegNode);
        rootNegNode.setParent(parNode);
      }

      for (int i = 0; i < n.jjtGetNumChildren(); ++i)
        extractPPTree(rootNegNode, n.jjtGetChild(i), 0);
      return rootNegNode;
    case 73: // ASTTripleAtom
      // Leaf: a predicate atom becomes a PPIRINode with the current direction, so an inverse above
      // it is recorded here.
      PPNode ppRoot = new PPIRINode((ASTTripleAtom) n);
      ppRoot.setDirection(direction);
      if (parNode != null) {
        parNode.addChild(ppRoot);
        ppRoot.setParent(parNode);
      }
      return ppRoot;
    // Any node kind outside the path grammar handled above aborts the conversion.
    default:
      throw new RDFException(
          "Syntax Tree Error: unexpected node type encountered "
              + "while processing property path");
    }
  }

  /**
   * Given a filter node, create a Filter for each of its filter expressions.
   * Nodes of type 79 and 56 are expanded into their children.
   * 
   * @param n Filter node
   * @param sc SQLGenContext
   * @param atom Graph the filter(s) are active over
   * @return The list of filters created from the filter node
   */
  protected static List<Filter> extractFilters(SimpleNode n, SQLGenContext sc,
      ASTTripleAtom atom) {
    // Uses an explicit stack; children of the container kinds 79 and 56 are pushed in reverse so
    // they are popped, and returned, in source order. Every other node becomes one Filter, so a
    // container with children X and Y yields [Filter(X), Filter(Y)].
    List<Filter> ret = new ArrayList<Filter>();

    Stack<SimpleNode> s = new Stack<SimpleNode>();
    s.push(n);

    while (!s.empty()) {
      n = s.pop();

      switch (n.id) {
      case 79:
      case 56: // Filter
        for (int i = n.jjtGetNumChildren() - 1; i >= 0; --i)
          s.push((SimpleNode) n.jjtGetChild(i));
        break;
      default:
        ret.add(new Filter(n, sc, atom));
      }
    }

    return ret;
  }

  /**
   * Apply the given optimizers, in order, to a copy of the AST.
   * 
   * @param n AST root node
   * @param optList List of optimizer objects
   * @param sc SQLGenContext
   * @return The optimized copy of the AST
   * @throws ParseException
   * @throws RDFException
   */
  protected static Node optimizeAST(Node n, List<SparqlQueryOptimizer> optList,
      SQLGenContext sc) throws RDFException, ParseException {
    // Each optimizer returns the node the next one works on, which may be a new root; the list is
    // applied once, in order, and the final node is returned.
    Node ret = n.cloneSubTree();

    for (SparqlQueryOptimizer opt : optList)
      ret = opt.optimizeQuery(ret);

    return ret;
  }

  /**
   * Populate the function/expression type mapping. This is used by the
   * optimizer and translator objects.
   * 
   * @param sc SQLGenContext
   */
  protected static void populateFuncTypeMap(SQLGenContext sc) {
    // Keys are upper-case built-in names or full function IRIs; values are type names read by
    // filter validation and by FilterScopeOptimizer. Types that depend on flags are fixed once
    // here, so clobAggSupport, clobExpSupport and useOldOptimizationForSTR must be set before this
    // call.
    Map<String, String> ret = new HashMap<String, String>();

    /* Return types for the new functions introduced as part of SPARQL 1.1 */
    // GROUP BY functions
    ret.put("COUNT", "INTEGER");
    ret.put("SUM", "NUMERIC");
    ret.put("AVG", "NUMERIC");
    // With CLOB aggregate support (CLOB_AGG_SUPPORT=T) the string-valued aggregates are typed
    // SDO_RDF_TERM, otherwise VC_RDF_TERM; COUNT, SUM and AVG do not depend on the flag.
    if (sc.clobAggSupport) {
      ret.put("GROUP_CONCAT", "SDO_RDF_TERM");
      ret.put("MIN", "SDO_RDF_TERM");
      ret.put("MAX", "SDO_RDF_TERM");
      ret.put("SAMPLE", "SDO_RDF_TERM");
    } else {
      ret.put("GROUP_CONCAT", "VC_RDF_TERM");
      ret.put("MIN", "VC_RDF_TERM");
      ret.put("MAX", "VC_RDF_TERM");
      ret.put("SAMPLE", "VC_RDF_TERM");
    }

    // Plain String Functions
    ret.put("CONTAINS", "BOOLEAN");
    ret.put("STRLEN", "INTEGER");
    ret.put("STRSTARTS", "BOOLEAN");
    ret.put("STRENDS", "BOOLEAN");
    ret.put("ENCODE_FOR_URI", "VC_RDF_TERM");

    // Numeric Functions
    ret.put("ABS", "NUMERIC");
    ret.put("ROUND", "NUMERIC");
    ret.put("CEIL", "NUMERIC");
    ret.put("FLOOR", "NUMERIC");
    ret.put("RAND", "NUMERIC");

    // DateTime Functions. SECONDS is typed NUMERIC
    ret.put("NOW", "DATETIME");
    ret.put("YEAR", "INTEGER");
    ret.put("MONTH", "INTEGER");
    ret.put("DAY", "INTEGER");
    ret.put("HOURS", "INTEGER");
    ret.put("MINUTES", "INTEGER");
    ret.put("SECONDS", "NUMERIC");

    // Encryption functions -- all return simple literals
    ret.put("MD5", "LITERAL");
    ret.put("SHA1", "LITERAL");
    ret.put("SHA256", "LITERAL");
    ret.put("SHA384", "LITERAL");
    ret.put("SHA512", "LITERAL");

    // Term construction functions
    ret.put("UUID", "URI");
    ret.put("STRUUID", "LITERAL");

    // STR is typed LITERAL only when the old STR optimization is on and CLOB expressions are not
    // supported; CLOB_STR=T turns the old optimization off and STR becomes SDO_RDF_TERM.
    if (sc.useOldOptimizationForSTR && !sc.clobExpSupport)
      ret.put("STR", "LITERAL");
    else
      ret.put("STR", "SDO_RDF_TERM");
    ret.put("LANG", "LITERAL");
    ret.put("LANGMATCHES", "BOOLEAN");
    ret.put("DATATYPE", "URI");

    // SPARQL 1.0 functions
    ret.put("BOUND", "BOOLEAN");
    ret.put("REGEX", "BOOLEAN");
    ret.put("ISURI", "BOOLEAN");
    ret.put("ISIRI", "BOOLEAN");
    ret.put("ISBLANK", "BOOLEAN");
    ret.put("ISLITERAL", "BOOLEAN");
    ret.put("ISNUMERIC", "BOOLEAN");
    ret.put("SAMETERM", "BOOLEAN");
    ret.put("IN", "BOOLEAN");
    ret.put("NOT IN", "BOOLEAN");
    ret.put("EXISTS", "BOOLEAN");
    ret.put("NOT EXISTS", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/hasVID", "BOOLEAN");

    /* Return types for the customly defined functions */

    // The return type of IF, COALESCE and REPLACE depends on the CLOB
    // expression support flag
    if (sc.clobExpSupport) {
      ret.put("IF", "SDO_RDF_TERM");
      ret.put("COALESCE", "SDO_RDF_TERM");
      ret.put("REPLACE", "SDO_RDF_TERM");
    } else {
      ret.put("IF", "VC_RDF_TERM");
      ret.put("COALESCE", "VC_RDF_TERM");
      ret.put("REPLACE", "VC_RDF_TERM");
    }
    // String Functions
    if (sc.clobExpSupport) {
      ret.put("UCASE", "SDO_RDF_TERM");
      ret.put("LCASE", "SDO_RDF_TERM");
      ret.put("SUBSTR", "SDO_RDF_TERM");
      ret.put("CONCAT", "SDO_RDF_TERM");
      ret.put("STRBEFORE", "SDO_RDF_TERM");
      ret.put("STRAFTER", "SDO_RDF_TERM");
      
      // Term Construction Functions
      ret.put("URI", "SDO_RDF_TERM");
      ret.put("IRI", "SDO_RDF_TERM");
      ret.put("BNODE", "SDO_RDF_TERM");
      ret.put("STRLANG", "SDO_RDF_TERM");
      ret.put("STRDT", "SDO_RDF_TERM");
      
      // DateTime Functions
      ret.put("TIMEZONE", "SDO_RDF_TERM");
      ret.put("TZ", "SDO_RDF_TERM");
    } else {
      ret.put("UCASE", "VC_RDF_TERM");
      ret.put("LCASE", "VC_RDF_TERM");
      ret.put("SUBSTR", "VC_RDF_TERM");
      ret.put("CONCAT", "VC_RDF_TERM");
      ret.put("STRBEFORE", "VC_RDF_TERM");
      ret.put("STRAFTER", "VC_RDF_TERM");
      
      // Term Construction Functions
      ret.put("URI", "VC_RDF_TERM");
      ret.put("IRI", "VC_RDF_TERM");
      ret.put("BNODE", "VC_RDF_TERM");
      ret.put("STRLANG", "VC_RDF_TERM");
      ret.put("STRDT", "VC_RDF_TERM");
      
      // DateTime Functions
      ret.put("TIMEZONE", "VC_RDF_TERM");
      ret.put("TZ", "VC_RDF_TERM");
    }

    // Extension functions are keyed by full IRI; these property-graph and text tests return
    // BOOLEAN, except textScore, which is NUMERIC.
    ret.put("http://xmlns.oracle.com/pg/isVertex", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isEdge", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isVertexProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isEdgeProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isValue", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isVertexLabelProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isVertexIdProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isEdgeLabelProperty", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/pg/isEdgeIdProperty", "BOOLEAN");

    ret.put("http://xmlns.oracle.com/rdf/sameCanonTerm", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/textContains", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/textScore", "NUMERIC");
    ret.put("http://xmlns.oracle.com/rdf/like", "BOOLEAN");

    // map XSD functions
    ret.put("http://www.w3.org/2001/XMLSchema#boolean", "BOOLEAN");
    ret.put("http://www.w3.org/2001/XMLSchema#decimal", "NUMERIC");
    ret.put("http://www.w3.org/2001/XMLSchema#double", "DOUBLE");
    ret.put("http://www.w3.org/2001/XMLSchema#float", "FLOAT");
    ret.put("http://www.w3.org/2001/XMLSchema#integer", "INTEGER");
    ret.put("http://www.w3.org/2001/XMLSchema#int", "INTEGER");
    ret.put("http://www.w3.org/2001/XMLSchema#string", "SDO_RDF_TERM");
    ret.put("http://www.w3.org/2001/XMLSchema#dateTime", "DATETIME");

    // Spatial Functions
    ret.put("http://www.opengis.net/def/function/geosparql/relate",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/distance",
        "NUMERIC");
    ret.put("http://www.opengis.net/def/function/geosparql/buffer",
        "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/envelope",
        "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/convexHull",
        "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/difference",
        "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/symDifference",
        "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/union",
        "SDO_GEOM");
    ret
        .put("http://www.opengis.net/def/function/geosparql/intersection",
            "SDO_GEOM");
    ret.put("http://www.opengis.net/def/function/geosparql/getSRID", "URI");
    ret.put("http://www.opengis.net/def/function/geosparql/boundary",
        "SDO_GEOM");

    ret.put("http://www.opengis.net/def/function/geosparql/sfEquals",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfDisjoint",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfIntersects",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfTouches",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfCrosses",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfWithin",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfContains",
        "BOOLEAN");
    ret.put("http://www.opengis.net/def/function/geosparql/sfOverlaps",
        "BOOLEAN");

    // Oracle Spatial Functions
    ret.put("http://xmlns.oracle.com/rdf/geo/withinDistance", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/geo/idxWithinDistance", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/geo/funcWithinDistance", "BOOLEAN");

    ret.put("http://xmlns.oracle.com/rdf/geo/relate", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/geo/idxRelate", "BOOLEAN");
    // funcRelate returns LITERAL, unlike relate and idxRelate, which return BOOLEAN.
    ret.put("http://xmlns.oracle.com/rdf/geo/funcRelate", "LITERAL");

    ret.put("http://xmlns.oracle.com/rdf/geo/nearestNeighbor", "BOOLEAN");

    ret.put("http://xmlns.oracle.com/rdf/geo/area", "NUMERIC");
    ret.put("http://xmlns.oracle.com/rdf/geo/centroid", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/length", "NUMERIC");

    ret.put("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate", "NUMERIC");
    ret.put("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate", "NUMERIC");

    ret.put("http://xmlns.oracle.com/rdf/geo/distance", "NUMERIC");
    ret.put("http://xmlns.oracle.com/rdf/geo/buffer", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/convexHull", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/intersection", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/union", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/difference", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/xor", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/mbr", "SDO_GEOM");

    ret.put("http://xmlns.oracle.com/rdf/geo/sdoJoin", "BOOLEAN");
    ret.put("http://xmlns.oracle.com/rdf/geo/sdoDistJoin", "BOOLEAN");

    ret.put("http://xmlns.oracle.com/rdf/geo/getSRID", "URI");

    ret.put("http://xmlns.oracle.com/rdf/geo/aggrCentroid", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrConcatLines", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrConvexhull", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrMBR", "SDO_GEOM");
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrUnion", "SDO_GEOM");
    // The context gets the map only after every entry is in place.
    sc.funcTypeMap = ret;
  }

  /**
   * Populate the function/expression handler mapping. This is used by the
   * optimizer and translator objects.
   * 
   * @param sc SQLGenContext
   */
  protected static void populateFuncHandMap(SQLGenContext sc) {
    // Maps function names to the handler that translates them; one handler instance serves every
    // name in its group. Handlers built with the context see it as it is at this call, and
    // SpatialFilterHandler takes strictOGC (STRICT_OGC=T) now. Names that have a return type but
    // no entry here, such as COUNT, REGEX, STR, IF or COALESCE, are not dispatched through this
    // map.
    Map<String, FilterFuncHandler> ret = new HashMap<String, FilterFuncHandler>();

    // prepare functions
    StringFilterHandler sfh = new StringFilterHandler(sc);
    NumericFilterHandler nfh = new NumericFilterHandler();
    CalendarFilterHandler cfh = new CalendarFilterHandler();
    EncryptFilterHandler efh = new EncryptFilterHandler(sc);
    TermConstructFilterHandler tfh = new TermConstructFilterHandler(sc);

    // map String Functions
    ret.put("CONTAINS", sfh);
    ret.put("STRLEN", sfh);
    ret.put("UCASE", sfh);
    ret.put("LCASE", sfh);
    ret.put("STRSTARTS", sfh);
    ret.put("STRENDS", sfh);
    ret.put("SUBSTR", sfh);
    ret.put("CONCAT", sfh);
    ret.put("ENCODE_FOR_URI", sfh);
    ret.put("STRBEFORE", sfh);
    ret.put("STRAFTER", sfh);

    // map Numeric Functions
    ret.put("ABS", nfh);
    ret.put("ROUND", nfh);
    ret.put("CEIL", nfh);
    ret.put("FLOOR", nfh);
    ret.put("RAND", nfh);

    // map DateTime Functions
    ret.put("NOW", cfh);
    ret.put("YEAR", cfh);
    ret.put("MONTH", cfh);
    ret.put("DAY", cfh);
    ret.put("HOURS", cfh);
    ret.put("MINUTES", cfh);
    ret.put("SECONDS", cfh);

    // map Encryption Functions
    ret.put("MD5", efh);
    ret.put("SHA1", efh);
    ret.put("SHA256", efh);
    ret.put("SHA384", efh);
    ret.put("SHA512", efh);

    // Term Construction Functions
    ret.put("IRI", tfh);
    ret.put("URI", tfh);
    ret.put("BNODE", tfh);
    ret.put("STRLANG", tfh);
    ret.put("STRDT", tfh);
    ret.put("TIMEZONE", tfh);
    ret.put("TZ", tfh);
    ret.put("UUID", tfh);
    ret.put("STRUUID", tfh);

    // map Property Graph Functions
    PGFilterHandler pfh = new PGFilterHandler();
    ret.put("http://xmlns.oracle.com/pg/isVertex", pfh);
    ret.put("http://xmlns.oracle.com/pg/isEdge", pfh);
    ret.put("http://xmlns.oracle.com/pg/isVertexProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isEdgeProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isValue", pfh);
    ret.put("http://xmlns.oracle.com/pg/isVertexLabelProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isVertexIdProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isEdgeLabelProperty", pfh);
    ret.put("http://xmlns.oracle.com/pg/isEdgeIdProperty", pfh);

    // map XSD Functions
    XSDConstructFilterHandler xfh = new XSDConstructFilterHandler();
    ret.put("http://www.w3.org/2001/XMLSchema#boolean", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#decimal", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#double", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#float", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#integer", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#string", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#dateTime", xfh);
    ret.put("http://www.w3.org/2001/XMLSchema#int", xfh);

    // map Text Functions
    TextFilterHandler thf = new TextFilterHandler();
    ret.put("http://xmlns.oracle.com/rdf/textContains", thf);
    ret.put("http://xmlns.oracle.com/rdf/textScore", thf);
    ret.put("http://xmlns.oracle.com/rdf/like", thf);

    // SpatialFilterHandler
    SpatialFilterHandler spatialfh = new SpatialFilterHandler(sc, sc.strictOGC);
    // One spatial handler serves both the GeoSPARQL and the extension spatial functions, including
    // the aggregates at the end.
    ret.put("http://www.opengis.net/def/function/geosparql/relate", spatialfh);

    ret.put("http://www.opengis.net/def/function/geosparql/distance",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/buffer",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/envelope",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/convexHull",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/difference",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/symDifference",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/union", spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/intersection",
        spatialfh);

    ret.put("http://www.opengis.net/def/function/geosparql/getSRID",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/boundary",
        spatialfh);

    ret.put("http://xmlns.oracle.com/rdf/geo/withinDistance", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/idxWithinDistance", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/funcWithinDistance", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/relate", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/idxRelate", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/funcRelate", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/nearestNeighbor", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/area", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/centroid", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/length", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/distance", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/buffer", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/convexHull", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/intersection", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/union", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/difference", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/xor", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/mbr", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/sdoJoin", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/sdoDistJoin", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/getSRID", spatialfh);

    ret.put("http://www.opengis.net/def/function/geosparql/sfEquals",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfDisjoint",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfIntersects",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfTouches",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfCrosses",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfWithin",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfContains",
        spatialfh);
    ret.put("http://www.opengis.net/def/function/geosparql/sfOverlaps",
        spatialfh);

    ret.put("http://xmlns.oracle.com/rdf/geo/aggrCentroid", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrConcatLines", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrConvexhull", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrMBR", spatialfh);
    ret.put("http://xmlns.oracle.com/rdf/geo/aggrUnion", spatialfh);
    sc.funcHandMap = ret;
  }

  /**
   * Translate the given SPARQL query to SQL
   * 
   * @param sc SQLGenContext
   * @param query root node of the SPARQL query AST
   * @param root top-level query node holding the dataset description, or null
   * @param pIDs Array of tablespace IDs
   * @param qt the query text
   * @return The generated SQL
   * @throws TypeException
   * @throws FilterException
   * @throws ParseException
   * @throws RDFException
   * @throws SQLException
   */

  protected static String translateSPARQL(SQLGenContext sc, Node query,
      ASTTopLevelQueryNode root, int[] pIDs, String qt) throws TypeException,
      FilterException, ParseException, RDFException, SQLException {
    // get network srid, dim, tolerance
    setNetworkSpatialInfo(sc, query);
    // Setup the translator's built in function return type mapping
    populateFuncTypeMap(sc);
    // Setup the translator's filter mapping
    populateFuncHandMap(sc);

    // pIDs is stored on the context for later SQL generation; root is optional and, when present,
    // supplies the query's default and named graph lists.
    sc.pIDs = pIDs;

    if (root != null) {
      sc.defaultGraphList = root.getsourceDesc().getDefaultGraphs();
      sc.namedGraphsList = root.getsourceDesc().getNamedGraphs();
    }

    // The default hint must exist before the tree is built, because group, triples, MINUS and
    // kind-50 nodes copy sc.defaultBGPHint when created; the function maps above must also exist
    // first, because filter validation and FilterScopeOptimizer read sc.funcTypeMap.
    buildDefaultBGPHint(sc);
    SPARQLTreeNode rootSTree = buildSPARQLTree(query, sc, null,
        new HashSet<String>(), new HashSet<String>(), qt);
    prepareSTreeForTrans(rootSTree, sc, new HashSet<String>());

    // SQL is generated from rootSTree, the node buildSPARQLTree returned.
    String ret = rootSTree.toSQL();

    if (sc.dmpSQL) {
      QueryUtils
          .log("%%%%%%%%%%% Bottom-up SQL: Size [" + ret.length() + "] %%%%%%%%%%%%%%%%%%%");
      QueryUtils.log(ret);
      QueryUtils
          .log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
    }

    return ret;
  }

  /**
   * Set the query options of the SQLGenContext from the given option flags and
   * the query options string of the context. The query options influence the
   * final SQL generated by the translator.
   * 
   * @param sc SQLGenContext
   * @param qo Query option flags
   * @throws RDFException if the data needs migration or an option value is
   *           invalid
   */
  protected static void setQueryOptions(SQLGenContext sc, int qo)
      throws RDFException {
    // See if migration has been completed.
    try {
      // getIsMigrated queries the database only on its first call and caches the answer for every
      // later call and connection; an unmigrated value table stops option parsing with
      // RDFException, and an SQL error during the check is also reported as RDFException after its
      // stack trace is printed.
      if (!getIsMigrated(sc.conn)) {
        throw new RDFException("RDF_VALUE$ Table needs data migration with SEM_APIS.MIGRATE_DATA_TO_CURRENT");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RDFException("Error checking data migration. Verify MDSYS.RDF_PARAMETER table");

    }

    // These three graph flags come only from the qo bit mask and are set even when no option
    // string is present.
    sc.allUnnamedTrips = (qo & TranslateEngine.FLAG_NG_ALL_UNNAMED) > 0;
    sc.entUnnamedTrips = (qo & TranslateEngine.FLAG_USE_ENT_UNNAMED) > 0;
    sc.nonEmptyNamed = (qo & TranslateEngine.FLAG_NONEMPTY_NAMED) > 0;

    // These qo bits are kept in locals and used only inside the option-string block below, so with
    // a null queryOptions they have no effect.
    boolean strictDefault = (qo & TranslateEngine.FLAG_STRICT_DEFAULT) > 0;
    boolean constructStrict = (qo & TranslateEngine.FLAG_CONS_STRICT) > 0;
    boolean constructUnique = (qo & TranslateEngine.FLAG_CONS_UNIQUE) > 0;
    boolean noConstProj = (qo & TranslateEngine.FLAG_CONS_NO_CONST_PROJ) > 0;
    boolean projCanonValues = (qo & TranslateEngine.FLAG_PROJ_CANON) > 0;

    // Bit value 4 of qo sets notTableRewrite directly.
    sc.notTableRewrite = (qo & 4) > 0;

    // Get the hints
    if (sc.queryOptions != null) {

      // Options are matched case-insensitively by upper-casing once and searching with indexOf. An
      // option name found anywhere in the string, not only as a whole token, sets its flag, so a
      // new option whose name contains an existing one would set both.
      String hints = sc.queryOptions;  
      String userHints = "";
      if(hints != null){
        userHints = hints.toUpperCase();
      }
      
      // minimum Label, Policy Name
      int idxStart = 0;
      // The MIN_LABEL= value runs to the next space, comma or end of string, and POLICY_NAME= is
      // parsed the same way only when MIN_LABEL is present. Example: MIN_LABEL=L1,POLICY_NAME=P1
      // gives minLabel L1 and policyName P1, both upper-case because the whole string was
      // upper-cased.
      if ((idxStart = userHints.indexOf("MIN_LABEL=")) != -1) {
        idxStart += 10;
        StringBuffer sb = new StringBuffer();
        while (idxStart < userHints.length()
            && userHints.charAt(idxStart) != ' '
            && userHints.charAt(idxStart) != ',')
          sb.append(userHints.charAt(idxStart++));
        sc.minLabel = sb.toString().trim();
        if ((idxStart = userHints.indexOf("POLICY_NAME=")) != -1) {
          idxStart += 12;
          sb = new StringBuffer();
          while (idxStart < userHints.length()
              && userHints.charAt(idxStart) != ' '
              && userHints.charAt(idxStart) != ',')
            sb.append(userHints.charAt(idxStart++));
          sc.policyName = sb.toString().trim();
        }
      }

      // Allow dup on/off
      if (userHints.indexOf("ALLOW_DUP=T") >= 0) {
        // ALLOW_DUP=T also clears serviceSEMU, so overloaded virtual-model SERVICE calls use SEMV_
        // views, and setTripleRowSources skips its duplicate-removing GROUP BY.
        sc.forceDup = true;
        sc.serviceSEMU = false;
      }
      if (userHints.indexOf("RELAX_FILTER=T") >= 0)
        sc.relaxFilter = true;
      // filterFlags is a bit set combined by OR: 1 for FAST_DATE_FILTER=T, 2 for
      // STRICT_TERM_COMP=F, 4 for DISABLE_VID_F_OPT.
      if (userHints.indexOf("FAST_DATE_FILTER=T") >= 0)
        sc.filterFlags |= 1;
      if (userHints.indexOf("STRICT_TERM_COMP=F") >= 0)
        sc.filterFlags |= 2;
      if (userHints.indexOf("DISABLE_VID_F_OPT") >= 0)
        sc.filterFlags |= 4;

      if (userHints.indexOf("DISABLE_SQL_XSD_CAST") >= 0)
        sc.disableSqlXsdCast = true;
      if (userHints.indexOf("DISABLE_IM_VIRTUAL_COL") >= 0)
        sc.disableIMVC = true;


      if (userHints.indexOf("DISABLE_NO_MERGE") >= 0)
        sc.disableNoMerge = true;

      if (userHints.indexOf("ENABLE_NO_MERGE") >= 0)
        sc.enableNoMerge = true;

      if (userHints.indexOf("ENABLE_SUB_NO_MERGE") >= 0)
        sc.enableSubNoMerge = true;

      if (userHints.indexOf("DISABLE_GRAPH_MAT_VIEW") >= 0)
        sc.disableGMVOpt = true;

      if (userHints.indexOf("DISABLE_NO_SWAP_JOIN_INPUTS") >= 0)
        sc.disableNoSwap = true;
      if (userHints.indexOf("ENABLE_SUB_NO_SWAP_JOIN_INPUTS") >= 0)
        sc.enableSubNoSwap = true;
      if (userHints.indexOf("DISABLE_VALUE_NO_SWAP") >= 0)
        sc.disableValueNoSwap = true;

      // All modes
      if (userHints.indexOf(Hint.QueryOption.ALL_LINK_HASH.getName()) >= 0)
        sc.allLinkHash = true;
      if (userHints.indexOf(Hint.QueryOption.ALL_LINK_NL.getName()) >= 0)
        sc.allLinkNL = true;
      if (userHints.indexOf(Hint.QueryOption.NO_LINK_INDEX.getName()) >= 0)
        sc.allLinkNoIndex = true;

      if (userHints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName()) >= 0)
        sc.allNLValueHash = true;
      if (userHints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_NL.getName()) >= 0)
        sc.allNLValueNL = true;

      if (userHints.indexOf(Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE.getName()) >= 0)
        sc.allValueNoMerge = true;

      if (userHints.indexOf(Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName()) >= 0)
        sc.allLValueHash = true;
      if (userHints.indexOf(Hint.QueryOption.ALL_LOCAL_VALUE_NL.getName()) >= 0)
        sc.allLValueNL = true;

      if (userHints.indexOf(Hint.QueryOption.NO_VALUE_INDEX.getName()) >= 0)
        sc.allLValueNoIndex = true;

      if (userHints.indexOf(Hint.QueryOption.NO_NL_VALUE_INDEX.getName()) >= 0)
        sc.allNLValueNoIndex = true;

      // force final value joins
      if (userHints.indexOf("FINAL_VALUE_HASH") >= 0)
        sc.finalValJoinFlag |= 1;
      if (userHints.indexOf("FINAL_VALUE_NL") >= 0)
        sc.finalValJoinFlag |= 2;
      if (userHints.indexOf("FINAL_VALUE_NO_INDEX") >= 0)
        sc.finalValJoinFlag |= 4;

      if (userHints.indexOf("ALL_NO_INDEXES") >= 0) {
        sc.allLinkNoIndex = true;
        sc.allLValueNoIndex = true;
        sc.allNLValueNoIndex = true;
        sc.finalValJoinFlag |= 4;
      }

      if (userHints.indexOf("ALL_BGP_HASH") >= 0)
        sc.allBgpHash = true;
      if (userHints.indexOf("ALL_BGP_NL") >= 0)
        sc.allBgpNL = true;

      if (userHints.indexOf("ALL_NO_MERGE") >= 0)
        sc.allNoMerge = true;

      if (userHints.indexOf("ALL_BGP_SWAP_JOIN_INPUTS") >= 0)
        sc.allSwap = true;

      if (userHints.indexOf("ALL_ORDERED") >= 0)
        sc.allOrdered = true;

      if (userHints.indexOf("NO_PUSH_VALUE") >= 0)
        sc.noPushVal = true;
      // TOP_DOWN_TRANS=T switches the translation away from bottom-up.
      if (userHints.indexOf("TOP_DOWN_TRANS=T") >= 0)
        sc.useBottomUpTrans = false;
      if (userHints.indexOf("ALL_PULL_PARENT_BGP") >= 0)
        sc.allPullBgp = true;

      // Set materialize all flag
      if (userHints.indexOf("ALL_MATERIALIZE") >= 0)
        sc.allMaterialize = true;

      // Set service proxy
      String proxy = QueryUtils.extractPlainOption(userHints,
          "SERVICE_PROXY");
      // extractPlainOption returns null when the option is absent, leaving the existing value;
      // since the string was upper-cased, a proxy value found here is upper-case too.
      if (proxy != null)
        sc.serviceProxy = proxy;

      // Set service URLCharset
      String urlCharset = QueryUtils.extractPlainOption(userHints,
          "SERVICE_URL_CHARSET");
      if (urlCharset != null)
        sc.serviceURLCharset = urlCharset;

      // SERVICE http method
      if (userHints.indexOf("HTTP_METHOD=POST_PAR") >= 0)
        sc.httpMethod = 2;
      else if (userHints.indexOf("HTTP_METHOD=POST_DIR") >= 0)
        sc.httpMethod = 3;
      // Service is escaped by default
      if (userHints.indexOf("SERVICE_ESCAPE=F") >= 0)
        sc.escapeService = false;
      // Service XML Parser
      if (userHints.indexOf("USE_XMLPARSER=T") >= 0)
        sc.useXMLParser = true;
      if (userHints.indexOf("SERVICE_CLOB=F") >= 0)
        sc.nullServiceCLOB = true;

      // Number of rows in each page 
      String nRows = QueryUtils.extractPlainOption(userHints,
          "SERVICE_NROWS");
      // The row count stays a string; it is not checked for being numeric here.
      if (nRows != null)
        sc.serviceNRows = nRows;
      // Join Push Down service query
      if (userHints.indexOf("SERVICE_JPDWN=T") >= 0) {
        // SERVICE_JPDWN=T also disables the VID lexical optimization.
        sc.disableVidLexOpt = true;
        sc.serviceJoinPushDown = true;
      }
      // Overloaded Service
      if (userHints.indexOf("OVERLOADED_NL=T") >= 0) {
        sc.overloadedNL = true;
      }
      if (userHints.indexOf("JOIN_OVERLOADED=T") >= 0) {
        // JOIN_OVERLOADED=T turns off top-down optimization for the whole query; a SERVICE comment
        // can do the same during tree building.
        sc.joinOverloaded = true;
        sc.topDownOpt = false;
      }

      if (userHints.indexOf("START_PP_OPT=F") >= 0)
        sc.startPPOpt = false;

      if (userHints.indexOf("STRICT_PP_NODE_SET=T") >= 0)
        sc.strictPPNodeSet = true;

      // Rdf terms only projections
      if (userHints.indexOf("RDFT_ONLY=T") >= 0)
        sc.rdfTermsOnly = true;

      // RDF_T + VID
      if (userHints.indexOf("PLUS_RDFT=T") >= 0)
        sc.plusRDFTerms = true;

      // VC terms
      if (userHints.indexOf("RDFT_ONLY=VC") >= 0) {
        // RDFT_ONLY=VC does not contain RDFT_ONLY=T, so each form is detected on its own; the VC
        // forms also set vcTerms.
        sc.rdfTermsOnly = true;
        sc.vcTerms = true;
      }

      if (userHints.indexOf("PLUS_RDFT=VC") >= 0) {
        sc.plusRDFTerms = true;
        sc.vcTerms = true;
      }

      // OGC compliance
      if (userHints.indexOf("STRICT_OGC=T") >= 0)
        sc.strictOGC = true;

      // ALL_USE_RDF_STATS may be followed by an argument in parentheses, with only blanks in
      // between. Example: ALL_USE_RDF_STATS(ABC) gives argument ABC; with no parentheses, or other
      // text before the next '(', the argument is null and buildDefaultBGPHint emits the bare
      // hint.
      String allHints = "ALL_USE_RDF_STATS";
      if (userHints.indexOf(allHints) >= 0) {
        sc.allStatsHints = true;
        int index0 = userHints.indexOf(allHints) + allHints.length();
        int ix1 = userHints.indexOf("(", index0);
        int ix2 = userHints.indexOf(")", ix1);
        if (ix1 < 0 || ix2 < 0
            || userHints.substring(index0, ix1).trim().length() != 0)
          sc.allStatsHintsArg = null;
        else
          sc.allStatsHintsArg = userHints.substring(ix1 + 1, ix2);
      }

      // Exact Values
      if (userHints.indexOf("GET_EXACT_VALUES") >= 0)
        sc.useExactValue = true;

      if (userHints.indexOf("USE_OLD_HINTS=F") >= 0) {
        sc.useOldHintGenerator = false;
      }

      if (userHints.indexOf("OPT_COALESCE=F") >= 0)
        sc.optJoinFlags |= 1;

      // Unlike the flags around it, ngJoinFlags bit 1 is set by default and left unset only when
      // NG_COALESCE=T appears.
      if (userHints.indexOf("NG_COALESCE=T") < 0)
        sc.ngJoinFlags |= 1;

      // for NG query, Turn on/off NG join optimization
      if (userHints.indexOf("NG_JOIN_OPT=F") >= 0)
        sc.ngJoinFlags |= 2;

      // For Ng query, Turn on/off NG join transitive optimization
      if (userHints.indexOf("NG_JOIN_TRANS_OPT=F") >= 0)
        sc.ngJoinFlags |= 4;

      // OPT_INLINE_DATA=F makes buildSPARQLTree add the VALUES rewrite to its optimizer chain.
      if (userHints.indexOf("OPT_INLINE_DATA=F") >= 0)
        sc.valuesClauseOpt = false;

      if (userHints.indexOf("ALL_LEX_JOIN") >= 0)
        sc.lexJoinFlags |= 1;

      if (userHints.indexOf("ALL_REJECT_FILTER") >= 0)
        sc.allRejectFilter = true;
      // With USE_RAW_VM=T the bracketed VM_EXPR text is stored; setTripleRowSources uses it in
      // place of the virtual model view in the default and named SQL.
      if (userHints.indexOf("USE_RAW_VM=T") >= 0) {
        sc.vmExpression = QueryUtils.extractBracketedOption(userHints,
            "VM_EXPR");
      }

      // Check if we have VALUE assignments in the hints
      if (userHints.indexOf("USE_LOCAL_VALUES=[") >= 0) {
        // The bracketed USE_LOCAL_VALUES text is stored as extracted, upper-cased with the rest of
        // the string.
        sc.localValues = QueryUtils.extractBracketedOption(userHints,
            "USE_LOCAL_VALUES");
      }

      // SPARQL AST/SQL dump option
      if (hints != null && hints.indexOf("__dmpbupsql__") >= 0)
        sc.dmpSQL = true;

      // Debug markers are lower-case, so they are searched in the original hints string; they
      // could never match the upper-cased copy.
      if (hints != null && hints.indexOf("__dmpsparqlast__") >= 0)
        sc.dmpAST = true;

      if (hints != null && hints.indexOf("__dmpsparqltree__") >= 0)
        sc.dmpSTree = true;

      // STRICT_DEFAULT from either qo or the string clears allGraphsDefault, and
      // setTripleRowSources then limits an unrestricted default graph to rows with G_ID IS NULL.
      if (strictDefault || userHints.indexOf("STRICT_DEFAULT=T") >= 0)
        sc.allGraphsDefault = false;

      // GRAPH_MATCH_UNNAMED=T also sets bit 4 of contextFlags.
      if (userHints.indexOf("GRAPH_MATCH_UNNAMED=T") >= 0){
        sc.graphMatchUnnamed = true;
        sc.contextFlags |= 4;
      }

      // Bind variable support
      if (userHints.indexOf("USE_BIND_VAR=T") >= 0
          || userHints.indexOf("USE_BIND_VAR=JDBC") >= 0
          || userHints.indexOf("USE_BIND_VAR=PLSQL") >= 0)
        sc.useBindVars = true;

      // Bind variable values
      if (userHints.indexOf("__BIND_VALUES__=[") >= 0
          || userHints.indexOf("USE_BIND_VAR=PLSQL") >= 0)
        sc.useBindValues = true;

      
      // Deactivate constant bind rewrite
      if (userHints.indexOf("DISABLE_CBIND_OPT") >= 0)
        sc.disableCBindOpt = true;

      // deactivate distance rewrite
      if (userHints.indexOf("DISTANCE_REWRITE=F") >= 0)
        sc.disableDistanceOpt = true;

      // deactivate distinct group_concat options
      if (userHints.indexOf("DISABLE_DIST_GC_REWRITE=T") >= 0)
        sc.disableDistGCOpt = true;

      // Schema PP options
      if (userHints.indexOf("DISABLE_SCHEMA_PP_OPT") >= 0)
        sc.disableSPPOpt = true;

      if (userHints.indexOf("DISABLE_COBJ_PP_OPT") >= 0)
        sc.disableCObjPPOpt = true;

      if (userHints.indexOf("DISABLE_ZERO_PP_OPT") >= 0)
        sc.disableZeroPPOpt = true;

      if (userHints.indexOf("DISABLE_SEQ_PP_OPT") >= 0)
        sc.disableSeqPPOpt = true;

      if (userHints.indexOf("DISABLE_ALT_PP_OPT") >= 0)
        sc.disableAltPPOpt = true;

      // Turns off the only SPARQL-tree optimizer used in prepareSTreeForTrans.
      if (userHints.indexOf("DISABLE_EMPTY_STREE_OPT") >= 0)
        sc.optEmptySparqlTree = false;

      // CLOB_STR=T changes the STR return type chosen in populateFuncTypeMap.
      if (userHints.indexOf("CLOB_STR=T") >= 0)
        sc.useOldOptimizationForSTR = false;

      // useExactForExpr is turned off by the PROJ_CANON qo bit or by PROJ_CANON_VALUES=T.
      if (projCanonValues || userHints.indexOf("PROJ_CANON_VALUES=T") >= 0)
        sc.useExactForExpr = false;

      if (userHints.indexOf("ALLOW_PP_DUP=T") >= 0)
        sc.allowPPDup = true;

      // PP max depth
      int startIdx = userHints.indexOf("ALL_MAX_PP_DEPTH");
      // ALL_MAX_PP_DEPTH(n) sets the path depth limit; a value that does not parse as an integer
      // is logged and the previous limit is kept, so a bad value never aborts translation.
      if (startIdx >= 0) {
        String val = QueryUtils.extractParenValue(userHints,
            startIdx, "ALL_MAX_PP_DEPTH");
        if (val != null) {
          try {
            sc.ppMaxDepth = Integer.parseInt(val);
          } catch (Exception e) {
            QueryUtils.log("Error setting ppMaxDepth: "
                + e.getMessage());
          }
        }
      }

      // Hash wins over nested loops when both path options are present; BFS likewise wins over DFS
      // below.
      if (userHints.indexOf("ALL_USE_PP_HASH") >= 0)
        sc.ppUseHash = true;
      else if (userHints.indexOf("ALL_USE_PP_NL") >= 0)
        sc.ppUseNL = true;

      if (userHints.indexOf("ALL_DISABLE_PP_SJ") >= 0)
        sc.disablePPsj = true;

      if (userHints.indexOf("ALL_DISABLE_PP_DIST_SJ") >= 0)
        sc.disablePPsjDist = true;

      if (userHints.indexOf("ALL_USE_PP_RW") >= 0)
        sc.ppUseRW = true;

      if (userHints.indexOf("ALL_RW_PP_DISTINCT") >= 0)
        sc.ppDistinctRW = true;

      if (userHints.indexOf("ALL_USE_PP_BFS") >= 0)
        sc.ppUseBFS = true;
      else if (userHints.indexOf("ALL_USE_PP_DFS") >= 0)
        sc.ppUseDFS = true;

      if (userHints.indexOf("DISABLE_SEL_EXPR_NO_MERGE") >= 0)
        sc.disableSelExprNoMerge = true;

      // disable short alias
      if (userHints.indexOf("DISABLE_ALIAS_LEN_OPT") >= 0) {
        sc.disableAliasOpt = true;
      }

      if (constructUnique || userHints.indexOf("CONSTRUCT_UNIQUE=T") >= 0) {
        sc.constructUnique = true;
      }

      if (constructStrict || userHints.indexOf("CONSTRUCT_STRICT=T") >= 0) {
        sc.constructStrict = true;
      }

      // disable construct constant projection
      if (noConstProj || userHints.indexOf("DISABLE_CONSTRUCT_CONST_PROJ") >= 0) {
        sc.constructNoConstProj = true;
      }

      if (userHints.indexOf("CONSTRUCT_WIDE_COL=F") >= 0) {
        sc.constructNarrowCols = true;
      }

      if (userHints.indexOf("DO_UNESCAPE=T") >= 0)
        sc.unescapeResults = true;

      // Force PG processing
      if (userHints.indexOf("PG_MATCH=T") >= 0)
        sc.isPGQuery = true;

      if (userHints.indexOf("ESCAPE_STR_FUNC=F") >= 0)
        sc.unescapeStrFunc = false;

      if (userHints.indexOf("DISABLE_REGEX_UNESC") >= 0)
        sc.unescapeUniRegex = false;

      if (userHints.indexOf("DISABLE_VID_LEX_OPT") >= 0)
        sc.disableVidLexOpt = true;

      if (userHints.indexOf("DISABLE_ROWNUM_OPT") >= 0)
        sc.disableRowNumOpt = true;

      if (userHints.indexOf("DISABLE_RDFT_OPT") >= 0)
        sc.disableClobRDFTOpt = true;

      if (userHints.indexOf("DISABLE_INLINE_RDFT") >= 0)
        sc.disableInLineRDFT = true;

      if (userHints.indexOf("DISABLE_ORDER_COL") >= 0)
        sc.useOrderCol = false;

      if (userHints.indexOf("DISABLE_SAMEAS_BLOOM") >= 0){
        sc.useBloomFilter = false;
      }

      // CLOB_AGG_SUPPORT and CLOB_EXP_SUPPORT decide the aggregate and expression return types in
      // populateFuncTypeMap.
      if (userHints.indexOf("CLOB_AGG_SUPPORT=T") >= 0)
        sc.clobAggSupport = true;

      if (userHints.indexOf("CLOB_EXP_SUPPORT=T") >= 0)
        sc.clobExpSupport = true;
      
      if (userHints.indexOf("FORCE_RDFT_STR_EXPR=T") >= 0)
        sc.rdftStrExp = true;

      if (userHints.indexOf("DISABLE_RDFT_STR_EXPR") >= 0)
        sc.noRdftStrExp = true;

      // Strict cardinality for some aggregates
      if (userHints.indexOf("STRICT_AGG_CARD=T") >= 0)
        sc.strictAggCard = true;

      if (userHints.indexOf("VJOIN_AGG_PDWN=T") >= 0)
        sc.aggValPushDown = true;

      if (userHints.indexOf("DISABLE_NULL_JOIN") >= 0)
        sc.disableNullJoin = true;

      if (userHints.indexOf("DISABLE_NULL_EXPR_JOIN") >= 0)
        sc.disableNullExprJoin = true;

      // DESCRIBE_INCL_NG=T also makes the default graph strict, as STRICT_DEFAULT does.
      if (userHints.indexOf("DESCRIBE_INCL_NG=T") >= 0) {
        sc.describeIncludeNG = true;
        sc.allGraphsDefault = false;
      }

      // Deactivate inline ORDER BY processing
      if (userHints.indexOf("DISABLE_INLINE_ORDER_BY") >= 0)
        sc.inlineOrderBy = false;

      // Deactivate inline aggregate processing
      if (userHints.indexOf("DISABLE_INLINE_AGG") >= 0)
        sc.inlineAggregates = false;

      // Deactivate inline sample processing
      if (userHints.indexOf("DISABLE_INLINE_SAMPLE") >= 0)
        sc.inlineSample = false;

      if (userHints.indexOf("LEX_VID_HASH=T") >= 0)
        sc.hashVids = true;

      if (userHints.indexOf("DISABLE_DISTINCT_PDWN") >= 0)
        sc.distinctPdwn = false;

      // Disable the not exists negation optimization
      if (userHints.indexOf("DISABLE_NE_NEGATION") >= 0)
        sc.disableNotExists = true;

      // Force the mask for negation
      if (userHints.indexOf("FORCE_MASK_FOR_NEGATION=T") >= 0)
        sc.forceMaskForNE = true;

      // Disable the mask for negation
      if (userHints.indexOf("DISABLE_MASK_FOR_NEGATION") >= 0)
        sc.disableMaskForNE = true;

      // NE mask threshold
      startIdx = userHints.indexOf("NEGATION_MASK_THRESHOLD");
      // NEGATION_MASK_THRESHOLD(n) is parsed like ALL_MAX_PP_DEPTH: a bad value is logged and
      // ignored.
      if (startIdx >= 0) {
        String val = QueryUtils.extractParenValue(userHints,
            startIdx, "NEGATION_MASK_THRESHOLD");
        if (val != null) {
          try {
            sc.neMaskThreshold = Integer.parseInt(val);
          } catch (Exception e) {
            QueryUtils.log("Error setting neMaskThreshold: "
                + e.getMessage());
          }
        }
      }

      // Global switches for UNNEST
      if (userHints.indexOf("ALL_AJ_UNNEST") >= 0)
        sc.allUnnest = true;
      if (userHints.indexOf("ALL_AJ_NO_UNNEST") >= 0)
        sc.allNest = true;

      // Global switches for Hash/NL/Merge AJ
      if (userHints.indexOf("ALL_AJ_HASH") >= 0)
        sc.allHashAj = true;
      if (userHints.indexOf("ALL_AJ_NL") >= 0)
        sc.allNlAj = true;
      if (userHints.indexOf("ALL_AJ_MERGE") >= 0)
        sc.allMergeAj = true;

      if (userHints.indexOf("RDFV_LEX_FOPT=T") >= 0)
        sc.forceRDFVFilterOpt = true;

      if (userHints.indexOf("DISABLE_RDFV_LEX_FOPT") >= 0)
        sc.disableRDFVFilterOpt = true;

      if (userHints.indexOf("DISABLE_LOCAL_LEX_FOPT") >= 0)
        sc.disableLocalLexFilterOpt = true;

      if (userHints.indexOf("TOP_DOWN_OPT=F") >= 0)
        sc.topDownOpt = false;

      if (userHints.indexOf("EXTENDED_VC=T") >= 0) {
        sc.extendedVc = true;
      }
      
      if (userHints.indexOf("EXPR_UNDEF_VAR_CHECK=T") >= 0) {
        sc.allowUnDefVarsInExpr = false;
      }

      if (userHints.indexOf("INF_ONLY=T") >= 0)
        sc.infOnly = true;


      // AS_OF=[TIMESTAMP,ts] or AS_OF=[SCN,n] builds a flashback clause that setTripleRowSources
      // appends to the model tables in the graph views and to the virtual-model views. The
      // timestamp must pass isSafeTimestamp before it is placed in a SQL literal, and the SCN must
      // parse as a long; any other kind leaves asOfClause unset. Example: AS_OF=[SCN,12345] gives
      // AS OF SCN 12345.
      if (userHints.indexOf("AS_OF=[") >= 0) {
        String aos = QueryUtils.extractBracketedOption(userHints,
                                                       "AS_OF");
        if (aos.substring(0, aos.indexOf(",")).equals("TIMESTAMP")) {
          String ts = aos.substring(aos.indexOf(",") + 1);
          if (!QueryUtils.isSafeTimestamp(ts)) {
            throw new RDFException("Error setting timestamp:" + ts);
          }
          sc.asOfClause = "\nAS OF TIMESTAMP TO_TIMESTAMP('" + ts + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
        } else if (aos.substring(0, aos.indexOf(",")).equals("SCN")) {
          String ts = aos.substring(aos.indexOf(",") + 1);
          try {
            long scn = Long.parseLong(ts);
            sc.asOfClause = "\nAS OF SCN " + scn;
          } catch (Exception e) {
            throw new RDFException("Error setting SCN:" + ts);
          }
        }
      }
      // RDB2RDF subject map matchability level
      if (hints != null) {
        // RDB2RDF options are matched against the original hints text, so they are case-sensitive
        // and must be written in upper case; the first matching matchability level wins in the
        // order MIN, CONGRUENT, SIMILAR, MAX.
        if ( hints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=MIN") >= 0)
          sc.r2r_smap_matchability_level = 0;
        else if ( hints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=CONGRUENT") >= 0)
          sc.r2r_smap_matchability_level = 1;
        else if ( hints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=SIMILAR") >= 0)
          sc.r2r_smap_matchability_level = 2;
        else if ( hints.indexOf("RDB2RDF_SUBJECTMAP_MATCHABILITY=MAX") >= 0)
          sc.r2r_smap_matchability_level = 99;
      }
      // RDB2RDF flags
      if (hints != null && hints.indexOf("__r2rlog__") >= 0)
        sc.R2RFlags |= 1L; // log
      if (hints != null && hints.indexOf("__r2rlog2__") >= 0)
        sc.R2RFlags |= 2L; // second log level
      if (hints != null && hints.indexOf("__r2rlog4__") >= 0)
        sc.R2RFlags |= 4L; // third log level
      if (hints != null && hints.indexOf("CONFORMANCE=T") >= 0)
        sc.R2RFlags |= 0x10L;
      if (hints != null && hints.indexOf("BFLOAT_AS_DOUBLE=T") >= 0)
        sc.R2RFlags |= 0x20L;      
      if (hints != null && hints.indexOf("SKIP_BNODE_AUGM=T") >= 0)
        sc.R2RFlags |= 0x40L;
      if (hints != null && hints.indexOf("SKIP_BNODE_GRAPH_AUGM=T") >= 0)
        sc.R2RFlags |= 0x80L;
      // RDB2RDF_ESCAPE=F sets both escape bits 0x100 and 0x200 and skips the two separate escape
      // options.
      if (hints != null && hints.indexOf("RDB2RDF_ESCAPE=F") >= 0)
        sc.R2RFlags |= (0x100L | 0x200L); // no IRI and no TTL escape
      else {
        if (hints != null && hints.indexOf("RDB2RDF_IRI_ESCAPE=F") >= 0)
          sc.R2RFlags |= 0x100L;
        if (hints != null && hints.indexOf("RDB2RDF_TTL_ESCAPE=F") >= 0)
          sc.R2RFlags |= 0x200L;
      }
      
      // Only one value-component mode is recorded, INLINE taking priority over EMBEDDED.
      if (hints != null && hints.indexOf("RDB2RDF_VALUE_COMPONENT=INLINE") >= 0)
        sc.R2RFlags |= 0x400L;
      else if (hints != null && hints.indexOf("RDB2RDF_VALUE_COMPONENT=EMBEDDED") >= 0)
        sc.R2RFlags |= 0x800L;
            
      if (hints != null && hints.indexOf("RDB2RDF_NATIVE_FILTER=F") >= 0)
        sc.R2RFlags |= 0x1000L;
      
      if (hints != null && hints.indexOf("RDB2RDF_NO_MERGE_HINT=F") >= 0)
        sc.R2RFlags |= 0x2000L;
      
      if (hints != null && hints.indexOf("RDB2RDF_UNION_ALL_OPT=F") >= 0)
        sc.R2RFlags |= 0x4000L;
      
      if (hints != null && hints.indexOf("RDB2RDF_SKIP_SPARQL_2V_FILTER=T") >= 0)
        sc.R2RFlags |= 0x8000L;
      
      if (hints != null && hints.indexOf("RDB2RDF_USE_UTL_URL=T") >= 0)
        sc.R2RFlags |= 0x10000L;
      
      // Only one SQL form is recorded: FORCE_NO_CNF beats FORCE_CNF, which beats CNF.
      if (hints != null && hints.indexOf("RDB2RDF_SQL_FORM=FORCE_NO_CNF") >= 0)
        sc.R2RFlags |= 0x100000L;
      else if (hints != null && hints.indexOf("RDB2RDF_SQL_FORM=FORCE_CNF") >= 0)
        sc.R2RFlags |= 0x80000L;
      else if (hints != null && hints.indexOf("RDB2RDF_SQL_FORM=CNF") >= 0)
        sc.R2RFlags |= 0x40000L;
      
      // escape signed byte
      if (hints != null && hints.indexOf("ESC_SBYTE_OPT=F") >= 0)
        sc.R2RFlags |= 0x20000L;     
    }
  }

  /**
   * Identify the graphs to consider for a SPARQL query and
   * set the triple row sources, virtual model and graph variables of the
   * SQLGenContext.
   *
   * @param sc SQLGenContext
   * @param models Array of model names
   * @param entailment Entailment name, or null
   * @param modelId Model ID added to the model ID list for unnamed entailed
   *          triples
   * @param entailmentState State of the entailment
   * @param defaultVM Virtual Model view name, or null
   * @param defaultGraphIds Array of default graph IDs
   * @param namedGraphIds Array of named graph IDs
   * @param modelIds Array of model IDs
   * @param namedModels Array of model names whose unnamed triples are in the
   *          default graph
   * @param qo Query option flags
   */
  protected static void setTripleRowSources(SQLGenContext sc,
      String models[], String entailment, long modelId,
      String entailmentState, String defaultVM, long[] defaultGraphIds,
      long[] namedGraphIds, long[] modelIds, String[] namedModels, int qo) {

    // Four SQL texts are built in parallel: fullUnion (explicit columns, INLINE hints) and
    // defaultUnion list triples with no graph restriction, defaultView limits them to the default
    // graph and namedView to named graphs. Each model adds one UNION ALL branch and an entailment
    // one more. G_ID IS NULL is the test used for unnamed triples.
    String useGraphIdSyntax = "G_ID IS NULL ";
    String notUseGraphIdSyntax = "G_ID IS NOT NULL ";
    StringBuffer fullUnion = new StringBuffer();
    StringBuffer defaultUnion = new StringBuffer();
    StringBuffer defaultView = new StringBuffer();
    StringBuffer namedView = new StringBuffer();
    String optimalDISTINCT = "";
    boolean addOuterUnion = false;
    boolean entailmentInvalid = false;
    // Branches below test these lists by length: a zero-length list means no explicit graphs of
    // that kind were given.
    String defaultInList = QueryUtils.buildInList("G_ID", defaultGraphIds);
    String namedInList = QueryUtils.buildInList("G_ID", namedGraphIds);
    String beginAND = " WHERE ";

    // Escape quotes before placing the label values in SQL literals
    String policyNameLit = sc.policyName == null ? null : sc.policyName.replace("'", "''");
    String minLabelLit = sc.minLabel == null ? null : sc.minLabel.replace("'", "''");

    List<String> nGraphNames = new ArrayList<String>();
    if (namedModels != null)
      nGraphNames.addAll(Arrays.asList(namedModels));

    String modelIdsRestrict = QueryUtils.buildInList("MODEL_ID", modelIds);

    // true if the default graph is restricted to given graphs or models
    boolean defaultRestricted = defaultInList.length() > 0
        || modelIdsRestrict.length() > 0
        || sc.allUnnamedTrips || sc.entUnnamedTrips;

    // INF_ONLY=T drops the asserted models so only the entailment contributes rows.
    if (sc.infOnly) // inferred only
      models = null;

    // number of UNION branches in merged table view
    int unionPart = 0;
    // unionPart counts branches; models {A,B} plus an entailment give 3, and more than one branch
    // needs a wrapper around the whole list.
    if (models != null)
      unionPart = models.length;
    if (entailment != null)
      unionPart++;
    boolean multipleParts = unionPart > 1;

    // Several models, or an entailment that is not VALID, get a GROUP BY wrapper keeping one row
    // per start node, predicate and canonical end node with MIN(END_NODE_ID), per the duplicate
    // rule noted below. ALLOW_DUP=T (forceDup) skips all grouping and keeps duplicates. Example:
    // models {A,B} with a VALID entailment group A and B, then append the entailment outside the
    // group.
    if (models != null && models.length > 1)
      addOuterUnion = true;

    // an entailment that is not valid may contain duplicate rows
    if (entailment != null && !entailmentState.equals("VALID"))
      entailmentInvalid = true;

    boolean noGroupBy = !entailmentInvalid && !addOuterUnion;

    if (sc.forceDup) {
      noGroupBy = true;
      addOuterUnion = false;
      entailmentInvalid = false;
    }

    // Without grouping, several branches are wrapped only in SELECT * FROM ( ... ), closed near
    // the end of this method.
    if (multipleParts && noGroupBy) {
      fullUnion.append("\nSELECT /*+ INLINE */ * FROM (");
      defaultUnion.append("\nSELECT * FROM (");
      defaultView.append("\nSELECT * FROM (");
      namedView.append("\nSELECT * FROM (");
    }

    // add a GROUP BY expression so that no duplicates are returned
    if (addOuterUnion || entailmentInvalid) {
      // The graph views also group by G_ID, so the same triple in two graphs stays two rows there.
      fullUnion.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID,")
        .append(" MIN(END_NODE_ID) END_NODE_ID FROM (");
      defaultUnion.append("\nSELECT START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID,")
        .append(" MIN(END_NODE_ID) END_NODE_ID FROM (");
      defaultView.append("\nSELECT START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID,")
        .append(" MIN(END_NODE_ID) END_NODE_ID, " + "G_ID FROM (");
      namedView.append("\nSELECT START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID,")
        .append(" MIN(END_NODE_ID) END_NODE_ID, " + "G_ID FROM (");
    }

    // List of models
    if (models != null) {
      for (int i = 0; i < models.length; i++) {

        // op starts as WHERE and becomes AND once a label predicate is appended, so each later
        // restriction joins the same WHERE clause.
        String op = beginAND;
        if (i > 0) {
          fullUnion.append("\nUNION ALL");
          defaultUnion.append("\nUNION ALL");
          defaultView.append("\nUNION ALL");
          namedView.append("\nUNION ALL");
        }

        fullUnion
          .append(
              "\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, " +
              "END_NODE_ID")
          .append(
              " FROM " + sc.pfxForRdfObjName + "RDFM_"
              + models[i].toUpperCase());
        defaultUnion
          .append(
              "\nSELECT * FROM " + sc.pfxForRdfObjName + "RDFM_"
              + models[i].toUpperCase());
        defaultView.append("\nSELECT * FROM " +  sc.pfxForRdfObjName + "RDFM_"
            + models[i].toUpperCase());
        namedView.append("\nSELECT * FROM " + sc.pfxForRdfObjName + "RDFM_"
            + models[i].toUpperCase());

        // add flashback support
        if (sc.asOfClause != null) {
          // Flashback applies only to the two graph views, not to fullUnion or defaultUnion.
          defaultView.append(sc.asOfClause);
          namedView.append(sc.asOfClause);
        }

        // With a policy name and minimum label both set, every branch of all four texts keeps only
        // rows for which strictly_dominates of the given label over ctxt1 is 0.
        if (sc.policyName.length() > 0 && sc.minLabel.length() > 0) {
          // lab <= given min label
          op = " AND ";
          defaultUnion.append(" WHERE strictly_dominates(char_to_label('")
            .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
          fullUnion.append(" WHERE strictly_dominates(char_to_label('")
            .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
          defaultView.append(" WHERE strictly_dominates(char_to_label('")
            .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
          namedView.append(" WHERE strictly_dominates(char_to_label('")
            .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");

        }

        // Restrict the default graph
        if (defaultInList.length() <= 0
            && !nGraphNames.contains(models[i].toUpperCase())
            && !sc.allUnnamedTrips) {
          // If no default graphs are listed, the model is not in namedModels and not all unnamed
          // triples are wanted: with no restriction at all, the default graph is every triple, or
          // only unnamed ones when allGraphsDefault is off; with some other restriction this model
          // adds nothing (1=0). Otherwise the branch keeps the listed graphs, OR unnamed triples
          // when all are wanted or this model is in namedModels.
          if (!defaultRestricted && namedInList.length() <= 0) {
            if (!sc.allGraphsDefault)
              defaultView.append(op).append(" " + useGraphIdSyntax);
          } else {
            defaultView.append(op).append("(1=0) ");
          }
        } else {
          defaultView.append(op).append(" (");
          String seperator = "";
          if (defaultInList.length() > 0) {
            defaultView.append(defaultInList);
            seperator = " OR ";
          }

          if (sc.allUnnamedTrips) {
            defaultView.append(seperator).append(" " + useGraphIdSyntax);
          } else if (nGraphNames.contains(models[i].toUpperCase())) {
            defaultView.append(seperator).append(" " +  useGraphIdSyntax);
          }
          defaultView.append(") ");
        }

        // Restrict the named graphs
        if (namedInList.length() > 0) {
          // Named-graph rule per branch: listed named graphs (plus unnamed triples with
          // GRAPH_MATCH_UNNAMED); nothing when only default graphs were listed and NONEMPTY_NAMED
          // is off; otherwise every triple with a graph ID, or no filter at all with
          // GRAPH_MATCH_UNNAMED.
          namedView.append(op).append("(").append(namedInList);
          if (sc.graphMatchUnnamed)
            namedView.append(" OR " + useGraphIdSyntax);
          namedView.append(")");
        } else if (!sc.nonEmptyNamed && defaultInList.length() > 0) {
          namedView.append(op).append("(1=0) ");
        } else if (!sc.graphMatchUnnamed) {
          namedView.append(op).append(" " + notUseGraphIdSyntax);
        }
      }
    }

    // The model GROUP BY closes here only for a VALID entailment; for an invalid one it closes
    // after the entailment branch so that branch is grouped too.
    if (addOuterUnion && !entailmentInvalid) {
      fullUnion.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID");
      defaultUnion.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID");
      defaultView.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID, G_ID");
      namedView.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID, G_ID");
    }

    // Entailment
    if (entailment != null) {
      String op = beginAND;
      // The entailment joins the model branches with UNION ALL only when models exist; with
      // INF_ONLY it stands alone.
      if (models != null && models.length > 0) {
        fullUnion.append("\nUNION ALL");
        defaultUnion.append("\nUNION ALL");
        defaultView.append("\nUNION ALL");
        namedView.append("\nUNION ALL");
      }

      fullUnion.append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID, END_NODE_ID")
        .append(" FROM " +  sc.pfxForRdfObjName + "RDFI_"
            + entailment.toUpperCase());
      // After a closed GROUP BY, the entailment branch names its columns explicitly to match the
      // grouped select (with G_ID in the views); otherwise it uses SELECT * like the model
      // branches.
      if (addOuterUnion && !entailmentInvalid) {
        defaultUnion
          .append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, " +
              "CANON_END_NODE_ID, END_NODE_ID")
          .append(" FROM " + sc.pfxForRdfObjName + "RDFI_"
              + entailment.toUpperCase());
        defaultView
          .append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, " +
              "CANON_END_NODE_ID, END_NODE_ID, G_ID")
          .append(" FROM " + sc.pfxForRdfObjName + "RDFI_"
              + entailment.toUpperCase());
        namedView
          .append("\nSELECT /*+ INLINE */ START_NODE_ID, P_VALUE_ID, " +
              "CANON_END_NODE_ID, END_NODE_ID, G_ID")
          .append(" FROM " + sc.pfxForRdfObjName + "RDFI_"
              + entailment.toUpperCase());
      } else {
        defaultUnion.append("\nSELECT * FROM " + sc.pfxForRdfObjName + "RDFI_"
            + entailment.toUpperCase());
        defaultView.append("\nSELECT * FROM " + sc.pfxForRdfObjName + "RDFI_"
            + entailment.toUpperCase());
        namedView.append("\nSELECT * FROM " + sc.pfxForRdfObjName + "RDFI_"
            + entailment.toUpperCase());
      }

      if (sc.policyName.length() > 0 && sc.minLabel.length() > 0) {
        // lab <= given min label
        op = " AND ";
        defaultUnion.append(" WHERE strictly_dominates(char_to_label('")
          .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
        fullUnion.append(" WHERE strictly_dominates(char_to_label('")
          .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
        defaultView.append(" WHERE strictly_dominates(char_to_label('")
          .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
        namedView.append(" WHERE strictly_dominates(char_to_label('")
          .append(policyNameLit).append("','").append(minLabelLit).append("'), ctxt1)=0 ");
      }

      // Restrict the default graph
      if (defaultInList.length() <= 0 && !sc.entUnnamedTrips
          && !sc.allUnnamedTrips) {
        // Same default-graph rule as for models, with entUnnamedTrips in place of the namedModels
        // check, so unnamed inferred triples join the default graph when USE_ENT_UNNAMED or
        // all-unnamed is set.
        if (!defaultRestricted && namedInList.length() <= 0) {
          if (!sc.allGraphsDefault)
            defaultView.append(op).append(" " + useGraphIdSyntax);
        } else {
          defaultView.append(op).append("(1=0) ");
        }
      } else {
        defaultView.append(op).append(" (");
        String seperator = "";
        if (defaultInList.length() > 0) {
          defaultView.append(defaultInList);
          seperator = " OR ";
        }
        if (sc.allUnnamedTrips) {
          defaultView.append(seperator).append(" " + useGraphIdSyntax);
        } else if (sc.entUnnamedTrips) {
          defaultView.append(seperator).append(" " + useGraphIdSyntax);
        }
        defaultView.append(") ");
      }

      // Restrict the named graphs
      if (namedInList.length() > 0) {
        namedView.append(op).append("(").append(namedInList);
        if (sc.graphMatchUnnamed)
          namedView.append(" OR " + useGraphIdSyntax);
        namedView.append(")");
      } else if (!sc.nonEmptyNamed && defaultInList.length() > 0) {
        namedView.append(op).append("(1=0) ");
      } else if (!sc.graphMatchUnnamed) {
        namedView.append(op).append(" " + notUseGraphIdSyntax);
      }
    }

    if (entailmentInvalid) {
      fullUnion.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID");
      defaultUnion.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID");
      defaultView.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID, G_ID");
      namedView.append("\n) GROUP BY START_NODE_ID, P_VALUE_ID, " +
          "CANON_END_NODE_ID, G_ID");
    }

    // Closes the plain wrapper opened before the model branches.
    if (multipleParts && noGroupBy) {
      fullUnion.append("\n)");
      defaultUnion.append("\n)");
      defaultView.append("\n)");
      namedView.append("\n)");
    }

    // Virtual model
    if (defaultVM != null) {
      // With a virtual model, graph access goes through its view; VM_EXPR, when given, replaces
      // the view in the default and named SQL, while vmViewName keeps the view name for the
      // distinct-graph query.
      sc.vmViewName = defaultVM;
      sc.vmDefault = defaultVM;
      sc.vmNamed = defaultVM;
      sc.useVM = true;

      if (sc.vmExpression != null && sc.vmExpression.length() > 0) {
        sc.vmDefault = sc.vmExpression;
        sc.vmNamed = sc.vmExpression;
      }

      // With USE_ENT_UNNAMED the given modelId is appended to modelIds, so that model's unnamed
      // triples also count as default. Example: modelIds {3,5} and modelId 9 give an in-list over
      // 3, 5 and 9.
      if (sc.entUnnamedTrips) {
        long[] joinIDS = new long[modelIds.length + 1];
        System.arraycopy(modelIds, 0, joinIDS, 0, modelIds.length);
        joinIDS[modelIds.length] = modelId;

        modelIdsRestrict = QueryUtils.buildInList("MODEL_ID", joinIDS);
      }

      if (sc.asOfClause != null) {
        sc.vmDefault += sc.asOfClause;
        sc.vmNamed += sc.asOfClause;
      }

      // Restrict the default graph
      if (defaultInList.length() <= 0 && modelIdsRestrict.length() <= 0
          && !sc.allUnnamedTrips) {
        // Same default-graph rule as for models, with the model-ID list in place of namedModels:
        // listed graphs OR unnamed triples of the listed models, wrapped in parentheses.
        if (!defaultRestricted && namedInList.length() <= 0) {
          if (!sc.allGraphsDefault)
            sc.vmDefault = "( SELECT * FROM " + sc.vmDefault + " WHERE "
                + useGraphIdSyntax + ")";
        } else {
          sc.vmDefault = "( SELECT * FROM " + sc.vmDefault
              + " WHERE (1=0) )";
        }
      } else {
        sc.vmDefault = " SELECT * FROM " + sc.vmDefault + " WHERE ";
        String seperator = "";
        if (defaultInList.length() > 0) {
          sc.vmDefault += defaultInList;
          seperator = " OR ";
        }
        if (sc.allUnnamedTrips) {
          sc.vmDefault += (seperator + useGraphIdSyntax);
        } else if (modelIdsRestrict.length() > 0) {
          sc.vmDefault += (seperator + "(" + modelIdsRestrict + " AND "
            + useGraphIdSyntax + ")");
        }
        sc.vmDefault = "(" + sc.vmDefault + ")";
      }

      // Restrict the named graphs
      if (namedInList.length() > 0) {
        // Besides the named SQL, optimalDISTINCT is built as a query over the distinct G_ID values
        // of the view under the same restriction; it ends up in sc.optDistinctGQuery.
        sc.vmNamed = " SELECT * FROM " + sc.vmNamed + " WHERE ("
            + namedInList;

        String distinctQuery = " SELECT G_ID FROM ( " +
            "SELECT DISTINCT G_ID FROM "
            + sc.vmViewName + ") WHERE (" + namedInList;
        if(sc.graphMatchUnnamed) {
          sc.vmNamed += " OR " +  useGraphIdSyntax;
          distinctQuery += " OR " +  useGraphIdSyntax;
        }
        sc.vmNamed += ")";
        optimalDISTINCT = distinctQuery + ")";
        sc.vmNamed = "(" + sc.vmNamed + ")";
      } else {
        if (!sc.nonEmptyNamed && defaultInList.length() > 0) {
          sc.vmNamed = " SELECT * FROM " + sc.vmNamed + " WHERE (1=0) ";
          optimalDISTINCT = " SELECT G_ID FROM ( " +
              "SELECT DISTINCT G_ID FROM "
              + sc.vmViewName + ") WHERE (1=0)";
        } else {
          sc.vmNamed = " SELECT * FROM " + sc.vmNamed;
          optimalDISTINCT = " SELECT G_ID FROM " +
              "( SELECT DISTINCT G_ID FROM "
              + sc.vmViewName + ")";
          // With GRAPH_MATCH_UNNAMED or bit 0x80 of qo, no G_ID IS NOT NULL filter is added, so
          // unnamed triples stay in the named view and the distinct-graph query.
          if(!sc.graphMatchUnnamed && (qo & 0x80) == 0){
            sc.vmNamed += " WHERE " + notUseGraphIdSyntax;
            optimalDISTINCT += " WHERE " + notUseGraphIdSyntax;
          }
        }
        sc.vmNamed = "(" + sc.vmNamed + ")";
      }

    }

    // optDistinctGQuery changes only when a virtual model produced a distinct-graph query;
    // otherwise its previous value stays.
    if (optimalDISTINCT != null)
      if (optimalDISTINCT.length() > 0)
        sc.optDistinctGQuery = (optimalDISTINCT);

    // basicTriples is wrapped in parentheses here; the other three texts are stored as built.
    sc.basicTriples = "(" + defaultUnion.toString() + ")";
    sc.basicTriplesWith = fullUnion.toString(); // with
    sc.defaultGraph = defaultView.toString();
    sc.namedGraphs = namedView.toString();
  }

  /**
   * Turns the global hint flags into one string in sc.defaultBGPHint, which group and block nodes
   * add as a user hint. Join methods go inside BGP_JOIN( ... ) and anti-join methods inside
   * ANTI_JOIN( ... ), one method per if/else chain. The path depth limit is always appended, so
   * the result is never empty and always becomes HINT0={ ... }. Example: ALL_BGP_NL plus
   * ALL_NO_MERGE put the nested-loop and no-merge names inside BGP_JOIN.
   */
  protected static void buildDefaultBGPHint(SQLGenContext sc) {
    StringBuffer buf = new StringBuffer("");
    if (sc.allBgpNL)
      buf.append(" " + Hint.JoinHint.USE_NL.getName());
    else if (sc.allSwap)
      buf.append(" " + Hint.JoinHint.SWAP_JOIN_INPUTS.getName());
    else if (sc.allBgpHash)
      buf.append(" " + Hint.JoinHint.USE_HASH.getName());
    if (sc.allNoMerge)
      buf.append(" " + Hint.JoinHint.NO_MERGE.getName());
    if (sc.allPullBgp)
      buf.append(" " + Hint.QueryOption.BGP_PUSH_DOWN.getName());

    // BGP_JOIN wraps only the join hints gathered so far; everything appended later stays outside
    // it.
    if (buf.length() > 0) {
      buf.insert(0, "BGP_JOIN( ");
      buf.append(" )");
    }

    // Set the hint for anti-join type
    StringBuffer insBuf = new StringBuffer("");
    if (sc.allUnnest)
      insBuf.append(" " + Hint.AntiJoinHint.UNNEST.getName());
    else if (sc.allNest)
      insBuf.append(" " + Hint.AntiJoinHint.NO_UNNEST.getName());
    else if (sc.allHashAj)
      insBuf.append(" " + Hint.AntiJoinHint.HASH_AJ.getName());
    else if (sc.allNlAj)
      insBuf.append(" " + Hint.AntiJoinHint.NL_AJ.getName());
    else if (sc.allMergeAj)
      insBuf.append(" " + Hint.AntiJoinHint.MERGE_AJ.getName());

    if (insBuf.length() > 0) {
      insBuf.insert(0, "ANTI_JOIN( ");
      insBuf.append(" )");
      buf.append(" " + insBuf.toString());
    }

    // Nested loops beats hash for link hints, while hash beats nested loops for both value-hint
    // pairs below.
    if (sc.allLinkNL)
      buf.append(" " + Hint.QueryOption.ALL_LINK_NL.getName());
    else if (sc.allLinkHash)
      buf.append(" " + Hint.QueryOption.ALL_LINK_HASH.getName());

    if (sc.allLinkNoIndex)
      buf.append(" " + Hint.QueryOption.NO_LINK_INDEX.getName());

    if (sc.allNLValueHash)
      buf.append(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_HASH.getName());
    else if (sc.allNLValueNL)
      buf.append(" " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NL.getName());

    if (sc.allValueNoMerge)
      buf.append(
          " " + Hint.QueryOption.ALL_NONLOCAL_VALUE_NO_MERGE.getName());

    if (sc.allNLValueNoIndex)
      buf.append(" " + Hint.QueryOption.NO_NL_VALUE_INDEX.getName());

    if (sc.allLValueHash)
      buf.append(" " + Hint.QueryOption.ALL_LOCAL_VALUE_HASH.getName());
    else if (sc.allLValueNL)
      buf.append(" " + Hint.QueryOption.ALL_LOCAL_VALUE_NL.getName());

    if (sc.allLValueNoIndex)
      buf.append(" " + Hint.QueryOption.NO_VALUE_INDEX.getName());



    // Set the hint for PP
    buf.append(" " + Hint.QueryOption.MAX_PP_DEPTH.getName() + "("
        + sc.ppMaxDepth + ")");

    if (sc.ppUseHash)
      buf.append(" " + Hint.QueryOption.USE_PP_HASH.getName());
    else if (sc.ppUseNL)
      buf.append(" " + Hint.QueryOption.USE_PP_NL.getName());

    if (sc.disablePPsj)
      buf.append(" " + Hint.QueryOption.DISABLE_PP_SJ.getName());

    if (sc.disablePPsjDist)
      buf.append(" " + Hint.QueryOption.DISABLE_PP_SJ_DIST.getName());

    if (sc.ppUseRW)
      buf.append(" " + Hint.QueryOption.USE_PP_RW.getName());

    if (sc.ppDistinctRW)
      buf.append(" " + Hint.QueryOption.RW_PP_DISTINCT.getName());

    if (sc.ppUseBFS)
      buf.append(" " + Hint.QueryOption.USE_PP_BFS.getName());

    if (sc.ppUseDFS)
      buf.append(" " + Hint.QueryOption.USE_PP_DFS.getName());

    // Set ALL Materialize flag
    if (sc.allMaterialize)
      buf.append(" MATERIALIZE");

    if (sc.allOrdered)
      buf.append(" ORDERED");

    // The stats hint carries an argument only when setQueryOptions parsed a non-empty one;
    // otherwise it is bare.
    if (sc.allStatsHints)
      if (sc.allStatsHintsArg != null && sc.allStatsHintsArg.length() > 0)
        buf.append(" "
            + String.format("%s(%s)", "USE_RDF_STATS",
                sc.allStatsHintsArg));
      else
        buf.append(" USE_RDF_STATS");

    if (buf.length() > 0)
      buf.insert(0, "HINT0={ ").append(" }");

    // Set the default BGP hint
    sc.defaultBGPHint = buf.toString();
  }

  /**
   * Reports whether the value table is migrated, querying the parameter table only on the first
   * call; the answer stays in the static field for the life of the class and is reused for every
   * connection. A count above zero for the INVALID_ORDER_COLUMNS row means not migrated. Result
   * set and statement are closed in finally even when the query fails.
   */
  protected static boolean getIsMigrated(Connection conn) throws SQLException {
      if (isMigrated == null) {
          isMigrated = "YES";
          PreparedStatement S = null;
          ResultSet rs = null;
          try {
              S = conn.prepareStatement("SELECT count(*) FROM MDSYS.RDF_PARAMETER "
                    + "WHERE namespace = 'MDSYS' "
                    + "  AND attribute = 'RDF_VALUE$' "
                    + "  AND value     = 'INVALID_ORDER_COLUMNS' ");
              rs = S.executeQuery();
              if (rs.next()){
                  if(rs.getInt(1) > 0){
                      isMigrated = "NO";
                  }
              }               
          } finally {
              if ( rs != null ) rs.close();
              if ( S != null ) S.close();

          }
      }
      if ( isMigrated == "YES") return true;
      return false;
  }
  
  /**
   * Runs the metadata lookups only when the query calls a spatial function, so other queries never
   * touch the spatial metadata. In the long array slot 0 is 1 for a plain GEOM column and slot 1
   * is the SRID; the string array holds the geometry column, tolerance and dimension-array SQL
   * text.
   */
  private static void setNetworkSpatialInfo(SQLGenContext sc, Node query)
          throws RDFException, SQLException{
        if (isSpatialQuery(query)) {
              long[] networkSpatialArray = new long[2];
              String[] networkColumnDimArray = new String[3];
              getNetworkSpatialInfo(networkSpatialArray, networkColumnDimArray, sc);
              sc.matSpaIdx = (networkSpatialArray[0] == 1) ? true : false;
              sc.srid = networkSpatialArray[1];
              sc.geoColumn = networkColumnDimArray[0];
              sc.geoTolerance = networkColumnDimArray[1];
              sc.geoDimension = networkColumnDimArray[2];
        }
  }
  
  /**
   * Walks the whole AST with a stack and returns true at the first function-call node (id 58 or
   * 90) whose first child is an atom named by an entry of the set; names must match exactly, and
   * the bare GeoSPARQL function namespace is an entry too. The set is rebuilt on each call.
   */
  private static boolean isSpatialQuery(Node query){
    final Set<String> spatialFuncs = new HashSet<String>();
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/relate");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/distance");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/buffer");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/envelope");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/convexHull");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/intersection");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/union");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/difference");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/symDifference");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/getSRID");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/boundary");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/sfEquals");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/sfDisjoint");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/sfIntersects");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/sfTouches");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/sfCrosses");
    spatialFuncs.add("http://www.opengis.net/def/function/geosparql/sfWithin");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/sfContains");
    spatialFuncs
        .add("http://www.opengis.net/def/function/geosparql/sfOverlaps");

    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/withinDistance");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/idxWithinDistance");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/funcWithinDistance");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/relate");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/idxRelate");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/funcRelate");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/nearestNeighbor");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/area");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/centroid");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/length");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/distance");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/buffer");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/convexHull");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/intersection");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/union");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/difference");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/xor");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/mbr");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/sdoJoin");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/sdoDistJoin");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/getSRID");

    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/aggrCentroid");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/aggrConcatLines");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/aggrConvexhull");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/aggrMBR");
    spatialFuncs.add("http://xmlns.oracle.com/rdf/geo/aggrUnion");

    final Stack<SimpleNode> stack = new Stack<SimpleNode>();
    stack.push((SimpleNode) query);

    while (!stack.isEmpty()) {
      SimpleNode top = stack.pop();
      // function call nodes whose first child names the function
      if ((top.id == 58 || top.id == 90)
          && top.jjtGetNumChildren() > 0) {
        SimpleNode func = (SimpleNode) top.jjtGetChild(0);
        if (func.id == 73
            && spatialFuncs.contains(((ASTTripleAtom) func).name)) {
          return true;
        }
      }
      for (int i = 0; i < top.jjtGetNumChildren(); ++i)
        stack.push((SimpleNode) top.jjtGetChild(i));
    }
    return false;
  }
  
  /**
   * Reads the SRID and geometry column of the network's value table from the spatial metadata,
   * then its dimension info, filling r and s. The second query binds the column name found by the
   * first, so the order is fixed. Any failure in either step, including an empty result, is
   * printed and rethrown as RDFException with NO_SRID_MSG or NO_DIM_MSG.
   */
  private static void getNetworkSpatialInfo(long r[], String s[], SQLGenContext sc)
          throws RDFException, SQLException {
          Connection conn = sc.conn;
          ResultSet result = null;
          PreparedStatement prepStmt = null;
          long tmpSRID = -1;
          String owner = QueryUtils.getNetworkOwnerOrMdsys(sc.conn, sc.networkOwner);
          // An owner name in double quotes is unquoted before comparison with the metadata owner
          // column: "ABC" becomes ABC.
          if (owner.charAt(0) == '"' &&
              owner.charAt(owner.length()-1)=='"'){
            owner = owner.substring(1, owner.length()-1);
          }
          // The table name is the network-name prefix plus RDF_VALUE$; it and the owner are bound
          // as parameters, not spliced into the SQL.
          String tab = QueryUtils.getNetworkNamePfx(sc.networkName) + "RDF_VALUE$";
          String sql = "SELECT /*+ dynamic_sampling(0) result_cache */ "
                           + " md.srid as srid, md.column_name as col "
                           + "FROM   all_sdo_geom_metadata md "
                           + "WHERE  md.owner = ? AND "
                           + "       md.table_name = ? AND "
                           + "       (md.column_name = ? OR "
                           + "        md.column_name like ?)";
    try {
        prepStmt = conn.prepareStatement(sql);
        prepStmt.setString(1, owner);
        prepStmt.setString(2, tab);
        prepStmt.setString(3, "GEOM");
        // The column is matched either as the plain GEOM column or, through LIKE and the trailing
        // %, as an expression whose text starts with the given function call.
        prepStmt.setString(4, "MDSYS.SDO_RDF.GETV$GEOMETRYVAL(VALUE_TYPE,VNAME_PREFIX," +
                          "VNAME_SUFFIX,LITERAL_TYPE,LANGUAGE_TYPE,LONG_VALUE,%");
        result = prepStmt.executeQuery();
        // Only the first matching row is used; r[0] is 1 only for the plain GEOM column.
        if (result.next()) {
            r[1] = result.getLong(1); // SRID
            s[0] = result.getString(2); // GEOM column
            // materialized spatial index only if the column is "GEOM"
            r[0] = s[0].equals("GEOM") ? 1 : 0;
        } else {
            throw new RDFException(NO_SRID_MSG);
        }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RDFException(NO_SRID_MSG);
    } finally {
        if (result != null)
            result.close();
        if (prepStmt != null)
            prepStmt.close();
    }
    // retrieve dim array, sdo_element_array
    ResultSet dimResult = null;
    PreparedStatement dimPrepStmt = null;
    // The query renders each diminfo element as sdo_dim_element('name','lb','ub','tol') text, and
    // the loop joins them with commas into sdo_dim_array(...). Example: two dimensions give
    // sdo_dim_array(sdo_dim_element(...),sdo_dim_element(...)). The tolerance comes from the first
    // element only.
    sql = "select /*+ dynamic_sampling(0) result_cache */  'sdo_dim_element('''|| "
          + " d.sdo_dimname ||''',''' || "
          + " d.sdo_lb || ''',''' || "
          + " d.sdo_ub || ''',''' || "
          + " d.sdo_tolerance ||''')' "
          + "as dim,  d.sdo_tolerance as tol from table "
          + " (SELECT md.diminfo "
          + "  FROM all_sdo_geom_metadata md "
          + "  WHERE md.owner = ? "
          + "  AND   md.table_name = ? "
          + "  AND   md.column_name = ?) d";
    try{
      dimPrepStmt = conn.prepareStatement(sql);
      dimPrepStmt.setString(1, owner);
      dimPrepStmt.setString(2, tab);
      dimPrepStmt.setString(3, s[0]);
      
      dimResult = dimPrepStmt.executeQuery();
      StringBuffer sb = new StringBuffer("sdo_dim_array(");
      boolean isFirst = true;
      while(dimResult.next()){
        if (!isFirst){
          sb.append(",");
        }else{
          s[1] = dimResult.getString(2); // Tolerance
        }
        sb.append(dimResult.getString(1)); // sdo_dim_element
        isFirst = false;
        
      }
      // No dimension rows means the metadata is incomplete; this RDFException is caught just below
      // and rethrown with the same message.
      if (isFirst){
        throw new RDFException(NO_DIM_MSG);
      }else{
        sb.append(")");
        s[2] = sb.toString();
      }        
    }catch(Exception e){
      e.printStackTrace();
      throw new RDFException(NO_DIM_MSG);
    } finally{
      if (dimResult != null)
        dimResult.close();
      if (dimPrepStmt != null)
        dimPrepStmt.close();
    }
  }
}
