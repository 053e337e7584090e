package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * This is a simple visitor for transforming property paths
 * to SQL.
 */
public class SimplePPSQLTransVisitor implements PPSQLTransVisitor {

  public static final int DEFAULT_PP_DEPTH = 10;

  private ASTTripleAtom activeGraph = null;

  private SQLGenContext ctx;
  private Map<Hint.QueryOption, String> queryOptions;
  private String linkTab = "";

  // Other state information/configuration
  private int ppMaxDepth = DEFAULT_PP_DEPTH;
  private String  joinType = null;
  private boolean disableSJ = false;
  private boolean disableSJdist = false;
  private boolean useRW = false;
  private String  searchType = null;
  private boolean distinctRW = false;
  private int     wCount = 0; // count for X in WITH...
  private List<String> wList = null;
  private String linkObjCol = "CANON_END_NODE_ID";

  // properties for which the schema property path handling applies
  private static Set<String> rdfsProperties;

  static {
    rdfsProperties = new HashSet<String>();
    rdfsProperties.add("http://www.w3.org/2000/01/rdf-schema#subClassOf");
    rdfsProperties.add("http://www.w3.org/2000/01/rdf-schema#subPropertyOf");
    rdfsProperties.add("http://www.w3.org/2004/02/skos/core#broader");
    rdfsProperties.add("http://www.w3.org/2004/02/skos/core#narrower");
  }

  /**
   * Reads the property path related query options.
   */
  public SimplePPSQLTransVisitor(ASTTripleAtom activeGraph,
                                 SQLGenContext ctx,
                                 Map<Hint.QueryOption, String> queryOptions,
                                 String linkTab)
  {
    this.activeGraph = activeGraph;
    this.ctx = ctx;
    this.queryOptions = queryOptions;
    this.linkTab = linkTab;

    ppMaxDepth = DEFAULT_PP_DEPTH;
    String maxDepthOpt = queryOptions.get(Hint.QueryOption.MAX_PP_DEPTH);
    if (maxDepthOpt != null) {
      try {
        // A value that cannot be parsed is only logged, and the default depth is kept.
        ppMaxDepth = Integer.parseInt(maxDepthOpt);
      } catch (Exception e) {
        QueryUtils.log("Error reading MAX_PP_DEPTH for\n" +
                       maxDepthOpt+"\n"+e.getMessage());
      }
    }

    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_HASH)) {
      joinType = "USE_HASH";
    } else if (queryOptions.containsKey(Hint.QueryOption.USE_PP_NL)) {
      joinType = "USE_NL";
    } 

    if (queryOptions.containsKey(Hint.QueryOption.DISABLE_PP_SJ)) {
      disableSJ = true;
    } 

    if (queryOptions.containsKey(Hint.QueryOption.DISABLE_PP_SJ_DIST)) {
      disableSJdist = true;
    } 

    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_RW)) {
      useRW = true;
    }

    if (queryOptions.containsKey(Hint.QueryOption.RW_PP_DISTINCT)) {
      distinctRW = true;
    }

    if (queryOptions.containsKey(Hint.QueryOption.USE_PP_BFS)) {
      searchType = "BREADTH";
    } else if (queryOptions.containsKey(Hint.QueryOption.USE_PP_DFS)) {
      searchType = "DEPTH";
    } 

    wCount = 0;
    wList = new ArrayList<String>();

    // Exact-value mode joins on END_NODE_ID instead of the canonical end ID. Every generated
    // column name follows this choice.
    if (ctx.useExactValue) {
      linkObjCol = "END_NODE_ID";
    }
  }

  /**
   * Visit a PPModNode:
   *  - one child
   *  - applies the node's modifier
   */
  @Override
  public String visit(PPModNode node, String[] subqueries)
    throws RDFException
  {
    // Each modifier applies to exactly one sub-path, and only subqueries[0] is read below.
    if (node.getNumChildren() != 1) {
      throw new RDFException("Unexpected number of children under PPModNode");
    }

    StringBuffer sb = new StringBuffer("");

    switch (node.getModifier()) {
      case 0:
      /* zero-length path or one hop:
       *  SELECT/ FROM (zeroPath UNION ALL 1-hop)
       */
        sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sb.append("\n");
        sb.append("FROM (\n");

        // zero-length piece
        sb.append(buildZeroLengthQuery(node));
        sb.append("\nUNION ALL\n");

        // 1-hop query
        sb.append("(");
        // The inner branches always run forward. Direction is applied once, by the outer SELECT.
        sb.append(buildNHopQuery(node, subqueries[0], 0, 1, true));
        sb.append(")");

        sb.append(") T0");
        
        break;

      case 1:
      /* zero-length path or an unbounded path:
       *  SELECT ...
       *  FROM (zero-length q UNION ALL unbounded q)
       */

        sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sb.append("\n");
        sb.append("FROM (\n");

        // zero-length piece
        sb.append(buildZeroLengthQuery(node));
        sb.append("\nUNION ALL\n");

        sb.append("(SELECT START_NODE_ID, "+linkObjCol+", G_ID\n");
        sb.append("FROM ("); // put entire piece together

        sb.append(buildBasicUnbound(node, subqueries[0]));

        sb.append(")\n");
        sb.append(")"); //end of 1-to-inf
        sb.append(") T0");
        
        break;

      case 2:
      /* unbounded path only:
       *  SELECT ...
       *  FROM (unbounded query)
       */
        sb.append(buildPPSelect("T0", "T0", node.getDirection(), true));
        sb.append("\n");
        sb.append("FROM (\n");

        sb.append(buildBasicUnbound(node, subqueries[0]));

        sb.append(") T0");
        break;

      case 3:
        int min = node.getMinOcc();
        int max = node.getMaxOcc();

        // must be {M} ==> {M,M}
        if (node.isExactRange()) {
          // For {M}, exactly M hops are needed, so no union is built. M=0 yields only the
          // zero-length query.
          sb.append(buildNHopQuery(node, subqueries[0], node.getDirection(), min, true));

        } else {

          // A negative maximum means no upper bound (p{min,}), which is handled with NHOP plus
          // CONNECT BY.
          if (max >= 0) {

            sb.append(buildPPSelect("T0", "T0", node.getDirection()));
            sb.append("\n");

            // The lowest count must be min (well, if min greater than zero, else zero)
            StringBuffer from = new StringBuffer("FROM (");

            // A negative minimum is treated as zero. For example, {2,4} unions the 2-, 3- and
            // 4-hop queries, and i=0 adds the zero-length query instead.
            int curIx = (min >= 0) ? min : 0;
            String clause = "";
            for (int i = curIx; i <= max; ++i) {
              clause = buildNHopQuery(node, subqueries[0], 0, i, true);
              QueryUtils.appendToList(from,
                                      "("+clause+")",
                                      "\nUNION ALL\n",
                                      "FROM (");
            }
            from.append(") T0\n");
            sb.append(from);
          }  else {
              // p{min, }: the min-hop paths are declared as NHOP,
              //   then extended with a CONNECT BY over the sub-query

              sb.append("WITH NHOP AS (");
              // NHOP is built without start or end constraints. They are applied once, on the
              // final T0, below.
              sb.append(buildNHopQuery(node, subqueries[0], 0, min, false));
              sb.append(")\n");

              sb.append(buildPPSelect("T0", "T0", node.getDirection()));
              sb.append("\n");

              StringBuffer from = new StringBuffer("FROM (");

              /* (SELECT START_NODE_ID, END_NODE_ID, G_ID FROM NHOP)
               * UNION ALL
               * (SELECT NH.start, UB.end, NH.g_id
               *  FROM
               *  (SELECT START_NODE_ID, END_NODE_ID, G_ID FROM NHOP) NH,
               *  (SELECT
               *     CONNECT_BY_ROOT T0.START_NODE_ID, T0.END_NODE_ID, G_ID
               *   FROM (SELECT START_NODE_ID, END_NODE_ID, G_ID
               *         FROM (SQ)
               *         WHERE start <> end) T0
               *   START WITH (start IN (select end_node_id from NHOP))
               *   CONNECT BY NOCYCLE PRIOR end_node_id = start_node_id
               *      AND PRIOR G_ID = G_ID) UB
               *  WHERE NH.end_node_id = UB.start_node_id AND NH.G_ID=UB.G_ID
               * )
               */

              //START,END,G_ID from (NHOP)
              from.append( "(SELECT START_NODE_ID, " + linkObjCol + ", G_ID FROM NHOP)");
              from.append("\nUNION ALL\n");

              String objCol = linkObjCol;
              String startCol = "START_NODE_ID";

              // G_ID is kept within UB so that NH and UB can be
              //   joined on the same graph
              from.append(
                "(SELECT NH." + startCol + ", UB." + linkObjCol +
                ", NH." + "G_ID" + "\nFROM\n");

              // The min-hop paths are extended by any number of further hops starting at their end
              // nodes. The UNION ALL above keeps the exactly-min paths themselves.
              from.append(
                "(SELECT START_NODE_ID, " + linkObjCol + ", G_ID FROM NHOP) NH,\n");

              // We don't want value/link if it is a '=' since
              //  it is circular (start = end)

              from.append(
                "(SELECT " + QueryUtils.buildAliasExpr(ctx, "CONNECT_BY_ROOT T0."+startCol, "START_NODE_ID") + ", " +
                             QueryUtils.buildAliasExpr(ctx, "T0."+objCol, linkObjCol) + ", " +
                             QueryUtils.buildAliasExpr(ctx, "T0.G_ID", "G_ID") +
                "\nFROM (SELECT START_NODE_ID, " + linkObjCol + ", G_ID\n" +
                         "FROM (" + subqueries[0] + ")\n" +
                         "WHERE " + "START_NODE_ID" + "<>" + linkObjCol + ") T0\n" +
                "START WITH (" + startCol + " IN (SELECT " + objCol + "\n" +
                               "FROM NHOP))\n" +
                "CONNECT BY NOCYCLE " +
                    "PRIOR " + objCol + "=" + startCol);

            // In a graph query the traversal stays inside the graph of its root row.
            if (isGraphQuery()) {
                from.append(" AND PRIOR G_ID=G_ID"); // use roots graph
            }

            from.append(
                ") UB\n");

              from.append(
                  "WHERE NH." + objCol + "=UB." + startCol);

              if (isGraphQuery()) {
                  from.append(" AND NH.G_ID=UB.G_ID");
              }

              from.append(")");


              from.append(") T0");
              sb.append(from);

              // Constraints on start and end node
              StringBuffer where = new StringBuffer("WHERE ");

              appendStartEndConstraint(where, "T0", node);
              // A length of 6 means only "WHERE " was written, so no constraint was added and the
              // clause is dropped.
              if (where.length() > 6) {
                sb.append("\n");
                sb.append(where);
              }
          }
        }
        break;
    }

    return sb.toString();
  }

  /**
   * Visit a PPSeqNode
   *  - joins the sub-queries so that the end of one is the
   *    start of the next
   **/
  @Override
  public String visit(PPSeqNode node, String[] subqueries)
    throws RDFException
  {
    StringBuffer sb = new StringBuffer("");

    // {start AS START_NODE_ID, linkObjCol, G_ID}
    sb.append(buildPPSelect("T0",
                            "T"+(node.getNumChildren()-1),
                            node.getDirection(),
                            false, 
                            node.getNumChildren()));
    sb.append("\n");

    // from (Q1, Q2)
    sb.append(buildPPFrom(subqueries));
    sb.append("\n");

    // Consecutive hops are chained so that each end node feeds the next start node, and, in a
    // graph query, each hop stays in the same graph.
    StringBuffer where = new StringBuffer("WHERE ");
    // constrain: Qx.END_NODE_ID = Qy.START_NODE_ID.G_ID...
    appendPathJoin(where, node.getNumChildren());
    sb.append(where);

    return sb.toString();
  }

  /**
   * Visit a PPAltNode
   **/
  @Override
  public String visit(PPAltNode node, String[] subqueries)
    throws RDFException
  { 
    StringBuffer sb = new StringBuffer("");
    sb.append(buildPPSelect("T0", "T0", node.getDirection()));
    sb.append("\n");

    StringBuffer from = new StringBuffer("FROM (");
    for (int i = 0; i < node.getNumChildren(); ++i) {

      // start/end distinct but different names to ID and linkobj
      QueryUtils.appendToList(from,
                              "(SELECT START_NODE_ID, "+linkObjCol+", G_ID" +
                              "\nFROM (" + subqueries[i] + "))",
                              "\nUNION ALL\n",
                              "FROM (");
    }
    from.append(") T0\n");
    sb.append(from);

    return sb.toString();
  }

  /**
   * Visit a PPNegatedNode
   *  forward query UNION ALL inverse query
   **/
  @Override
  public String visit(PPNegatedNode node, String[] subqueries)
    throws RDFException
  {
    List<PPIRINode> fwd = new ArrayList<PPIRINode>();
    List<PPIRINode> inv = new ArrayList<PPIRINode>();

    // separate kids out based on direction
    for (int i = 0; i < node.getNumChildren(); ++i) {
      PPIRINode kid = (PPIRINode)node.getChild(i);
      if (kid.getDirection() == 0) {
        fwd.add(kid);
      } else {
        inv.add(kid);
      }
    }

    // find values which are not a predicate/link
    StringBuffer sbF = new StringBuffer("");
    int unions = 0;
    // Forward and inverse negated predicates are built separately. The NOT IN filter for each
    // direction lists only that direction's predicates, and the two results are unioned.
    if (fwd.size() > 0) {
      sbF.append(buildBasicIRIQuery(fwd, 0, false));
      appendStartEndConstraint(sbF, "T0", node);
      unions++;
    }

    // this is !^p3
    StringBuffer sbI = new StringBuffer("");
    if (inv.size() > 0) {
      sbI.append(buildBasicIRIQuery(inv, 1, false));
      appendStartEndConstraint(sbI, "T0", node);
      unions++;
    }

    StringBuffer sb = new StringBuffer("");
    sb.append(buildPPSelect("T0", "T0", node.getDirection()));
    sb.append("\n");
    sb.append("FROM (\n");

    if (sbF.length() > 0) {
      sb.append("(").append(sbF).append(")");
    }
    // UNION ALL is added only when both sides are non-empty, so a negated set with only forward or
    // only inverse members yields a single branch.
    if (unions > 1) {
      sb.append("\nUNION ALL\n");
    }
    if (sbI.length() > 0) {
      sb.append("(").append(sbI).append(")");
    }
    sb.append(") T0");

    return sb.toString();
  }

  /**
   * Visit a PPIRINode
   **/
  @Override
  public String visit(PPIRINode node, String[] subqueries)
    throws RDFException
  {
    // The sub-queries are not used; the query is built
    //  directly against the link table
    
    StringBuffer sb = new StringBuffer("");

    List<PPIRINode> data = new ArrayList<PPIRINode>(1);
    data.add(node);
    sb.append(buildBasicIRIQuery(data, node.getDirection(), true));

    appendStartEndConstraint(sb, "T0", node);

    return sb.toString();
  }

  /**
   * Build clause with WITH q1, q2, ...
   *  return just WITH or empty string if nothing to return
   *  to put within a SQL query to declare sub-queries
   */
  @Override
  public String getWITHClauses()
    throws RDFException
  {
    StringBuffer wc = new StringBuffer("");
    if (wList.size() > 0) {
      wc.append("WITH\n");
      for (String ws : wList) {
        QueryUtils.appendToList(wc, ws, ",\n", "WITH\n");
      }
    }
    return wc.toString();
  }

  private boolean isGraphQuery() {
    return (activeGraph != null);
  }

  private String buildPPSelect(String start, String end, int direction)
    throws RDFException
  {
    return buildPPSelect(start, end, direction, false);
  }

  /**
   * SELECT Q1.start AS START_NODE_ID, Q2.end AS LINK_END_NODE_ID, Q2.G_ID
   *  - alias for DATA and T0 column names
   * @param  start  T0 alias for the start node
   * @param  end    TN alias for the end node
   * @param direction  0=forward, 1=inverse
   */
  private String buildPPSelect(String start, String end, int direction,
                               boolean distinct)
    throws RDFException
  {
    return buildPPSelect(start, end, direction, distinct, 0);
  }

  private String buildPPSelect(String start, String end,
                               int direction, boolean distinct,
                               int numHops)
    throws RDFException
  {
    StringBuffer sb = new StringBuffer("SELECT ");

    // Join Hint
    // HASH or NL
    StringBuffer jList = new StringBuffer("");
    // A join hint is added only when more than one hop alias exists to name. The alias list
    // T0..T(n-1) must match the aliases buildPPFrom assigns.
    if (numHops > 1 && joinType != null) {
      jList.append("/*+ " + joinType + "(");
      for (int i = 0; i < numHops; ++i) {
       jList.append(" " + "T" + i);
      }
      jList.append(") */ ");
    }
    sb.append(jList.toString());

    if (distinct && !ctx.allowPPDup) {
     sb.append("DISTINCT ");
    }

    switch(direction) {
      case 0:
        sb.append(
          QueryUtils.buildAliasExpr(ctx, start+"."+"START_NODE_ID",
                                         "START_NODE_ID"));
        sb.append(",\n");
        sb.append(
          QueryUtils.buildAliasExpr(ctx, end+"."+linkObjCol,
                                    linkObjCol));
        break;

      // In an inverse path the columns swap, so the end of the last hop becomes START_NODE_ID. The
      // outer column names stay the same in both directions.
      case 1: //inverse
        sb.append(
          QueryUtils.buildAliasExpr(ctx, end+"."+linkObjCol,
                                         "START_NODE_ID"));
        sb.append(",\n");
        sb.append(
            QueryUtils.buildAliasExpr(ctx, start+"."+"START_NODE_ID",
                                           linkObjCol));

        break;

      default:
        throw new RDFException("Unexpected property path direction");
    }

    sb.append(",\n");

    // G_ID is always taken from the start alias. The path join keeps every hop in the same graph
    // when a graph is active.
    sb.append(
      QueryUtils.buildAliasExpr(ctx, start+"."+"G_ID","G_ID"));
    return sb.toString();
  }

  /**
   * FROM ({Q1}) T0, ({Q2}) T1, ...
   */
  private String buildPPFrom(String[] subqueries)
  {
    StringBuffer sb = new StringBuffer("FROM ");
    boolean first = true;
    for (int i = 0; i < subqueries.length; ++i) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append("(").append(subqueries[i]).append(") ").append("T"+i);
    }
    return sb.toString();
  }

  /**
   * Appends Qx.end/Qy.start and same for graph
   */
  private void appendPathJoin(StringBuffer where, int numHops)
  {
    for (int i = 1; i < numHops; ++i) {
      QueryUtils.appendToList(where, "T"+(i-1) + "." + linkObjCol + "=T"+i+"."+"START_NODE_ID",
                              " AND ",
                              "WHERE ");
      if (isGraphQuery()) {
        QueryUtils.appendToList(
            where, "T"+(i-1) + ".G_ID=T"+i+".G_ID",
            " AND ",
        "WHERE ");
      }
    }
  }

  /**
   * Builds a basic IRI query -- i.e. p or ^p expression
   *   with UNION ALL.
   * T0.position AS START_NODE_ID, T0.CANON_END_NODE_ID, T0.G_ID
   * FROM (MDSYS.RDF_LINK$) T0
   * WHERE T0.P_VALUE_ID [NOT IN] (IN)
   * @param data       list of IRI info objects
   * @param direction  0=FWD, 1=INV node
   **/
  private String buildBasicIRIQuery(List<PPIRINode> data, int direction,
                                    boolean isIn)
    throws RDFException
  {
    StringBuffer sb = new StringBuffer("");
    sb.append(buildPPSelect("T0", "T0", direction));
    sb.append("\n");

    sb.append(buildPPFrom(new String[] { linkTab }));
    sb.append("\n");

    StringBuffer where = new StringBuffer("WHERE ");
    // predValue IN ( , , , ) OR NOT IN (, , , )
    if (data.size() == 1) { //simple equality
      applyIDConstraint(where, "T0", "P_VALUE_ID", isIn, data.get(0).getPredAtom());

    } else { // in list

      String idList = buildVIDinList(data);
      where.append("T0.P_VALUE_ID");
      if (isIn) {
        where.append(" IN ");
      } else {
        where.append(" NOT IN ");
      }
      where.append(idList);

    }
    sb.append(where);

    return sb.toString();

  }

  /**
   * Add Constraint on start/end node
   *  - name of end node is based on direction
   */
  private void appendStartEndConstraint(StringBuffer where,
                                        String alias,
                                        PPNode node)
    throws RDFException
  {

    if (node.hasConstrainedStart()) {
      String startCol;
      if (node.getDirection() == 0) {
        startCol = "START_NODE_ID";
      } else {
        startCol = linkObjCol;
      }
      applyIDConstraint(where, alias, startCol, true, node.getStartNode());
    }
    if (node.hasConstrainedEnd()) {
      String endCol;
      if (node.getDirection() == 0) {
        endCol = linkObjCol;
      } else {
        endCol = "START_NODE_ID";
      }
      applyIDConstraint(where, alias, endCol, true, node.getEndNode());
    }
  }

  /**
   * Applies an ID constraint 
   * @param isEq, true ==> use '=', else '<>'
   */
  private void applyIDConstraint(StringBuffer where, String alias,
                                 String column, boolean isEq,
                                 ASTTripleAtom triple)
    throws RDFException
  {

    // type 7: SYS_CONTEXT node
    if (triple.type == 7) {
      throw new RDFException("SYS_CONTEXT functions not allowed within property path expressions");
    }

    TriplesBlock.Element el = TriplesBlock.getElementForNode(triple, ctx);
    Long id = el.getCanonicalID();
    String eq = "=";
    if (!isEq) {
      eq = "<>";
    }

    // A term with no canonical ID that also does not exist in the data can match nothing. (1=0)
    // forces an empty result, or (1<>0) when the comparison is negated. A term that exists without
    // an ID adds no constraint.
    if (id != null) {
      QueryUtils.appendToList(where, alias + "." + column + eq +
                                     id.toString(),
                              " AND ", "WHERE ");
    } else {
      if (!el.exists()) {
        QueryUtils.appendToList(where, "(1"+eq+"0)", " AND ", "WHERE ");
      }
      // else, we are selecting, so don't add constraint
    }
  }

  /**
   * Builds (a list of) VIDs that are in an
   *   IN list
   * @param data is the predicate information (e.g. the values)
   */
  private String buildVIDinList(List<PPIRINode> data)
    throws RDFException
  {
    Long l = null;
    TriplesBlock.Element node = null;
    ASTTripleAtom ast = null;

    StringBuffer sb = new StringBuffer("(");

    for (PPIRINode d : data) {
      ast = d.getPredAtom();

      // type 7: SYS_CONTEXT node
      if (ast.type == 7) {
        throw new RDFException("SYS_CONTEXT functions not allowed within property path expressions");
      }

      node = TriplesBlock.getElementForNode(ast, ctx);
      l = node.getCanonicalID();
      // A predicate with no canonical ID becomes 0 in the list, which keeps the IN or NOT IN list
      // well formed.
      if (l == null) {
        l = new Long(0);
      }
      QueryUtils.appendToList(sb, l.toString(), ", ", "(");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Build a PP sub-query for a query of the form X{N}
   * SELECT position AS START_NODE_ID, T0.CANON_END_NODE_ID, T0.G_ID
   * FROM (MDSYS.RDF_LINK$) T0,
   *     (MDSYS.RDF_LINK$) T1,
   *     (MDSYS.RDF_LINK$) T2
   * WHERE T0.CANON_END_NODE_ID = T1.START_NODE_ID
   *    AND T1.CANON_END_NODE_ID = T2.START_NODE_ID
   * @param subquery     sub-query of X
   **/
  private String buildNHopQuery(PPNode node, String subquery,
                                int direction, int ntimes,
                                boolean isConstrained)
    throws RDFException
  {
    StringBuffer sb = new StringBuffer("");

    if (ntimes == 0) {
      sb.append(buildZeroLengthQuery(node));
    } else {

      sb.append(buildPPSelect("T0", "T"+(ntimes-1), direction, false, ntimes));
      sb.append("\n");

      // from (subquery), (subquery) where T1.end = T2.start.Gid, ..
      String [] qs = new String[ntimes];
      for (int i = 0; i < ntimes; ++i) {
        qs[i] = subquery;
      }

      sb.append(buildPPFrom(qs));

      // constrain: Qx.END_NODE_ID = Qy.START_NODE_ID.G_ID...
      StringBuffer where = new StringBuffer("WHERE ");
      // A single hop has nothing to join. Only start and end constraints may apply to it.
      if (ntimes > 1) { //only join needed if >1
        appendPathJoin(where, ntimes);
      }

      // start and end IRI constraints
      String[] t = { "", "" };
      if (isConstrained && node.hasConstrainedStart()) {
        t[0] = "START_NODE_ID";
        String col = t[0];
        String alias = "T0";
        // In an inverse path the bound start matches the last hop's end column, and the bound end
        // matches the first hop's start column.
        if (node.getDirection() == 1) {
          t[0] = linkObjCol; //start&end column flip in inverse queries
          col = t[0];
          alias = "T"+(ntimes -1);
        }

        applyIDConstraint(where, alias, col, true, node.getStartNode());
      }
      if (isConstrained && node.hasConstrainedEnd()) {
        t[1] = linkObjCol;
        String col = t[1];
        String alias = "T"+(ntimes-1);
        if (node.getDirection() == 1) {
          t[1] = "START_NODE_ID";
          col = t[1];
          alias = "T0";
        }
        applyIDConstraint(where, alias, col, true, node.getEndNode());
      }

      // Empty WHERE check, as in visit(PPModNode).
      if (where.length() > 6) {
        sb.append("\n");
        sb.append(where);
      }
    }

    return sb.toString();
  }


  /**
   * Get the zero-length path part of a modified path.
   *
   *  Internal logic (depends on start and end possibles):
   *   - if start and end have values: s=s if s = e
   *   - if start bound: s=s
   *   - if end bound: e=e
   *   - if both unbound: v=v, v is in S UNION ALL v is in E
   */

  private String buildZeroLengthQuery(PPNode node)
    throws RDFException
  {
    StringBuffer sb = new StringBuffer("");

    Long start_val_id = getStartNodeID(node);
    Long end_val_id = getEndNodeID(node);

    // Without a graph, zero-length rows have a NULL G_ID, because the node is not tied to a graph.
    if (!isGraphQuery()) {


        if (start_val_id != null && end_val_id != null)
        {
          // START_NODE_ID, LINK_END_NODE_ID
          sb.append("(SELECT " +
                    QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), "START_NODE_ID") +
                    ", " +
                    QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), linkObjCol) +
          ", NULL AS " + "G_ID" + "\n"+
          "FROM dual\n" +
          "WHERE " +
          start_val_id.toString() + "=" +
          end_val_id.toString());

          // the node must occur in the link table
          if (ctx.strictPPNodeSet) {
            sb.append("\n");
            sb.append("AND ((").append(start_val_id.toString()).append(" IN ")
              .append("(SELECT " + "START_NODE_ID" + " FROM " + linkTab + "))")
            .append(" OR\n(")
            .append(start_val_id.toString()).append(" IN ")
            .append("(SELECT " + linkObjCol + " FROM " + linkTab + ")))");
          }
          sb.append(")");

        } else if (start_val_id != null) {
          // just one
          sb.append("(SELECT " +
                    QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), "START_NODE_ID") +
                    ", " +
                    QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), linkObjCol) +
          ", NULL AS " + "G_ID" + "\n" +
          "FROM dual");

          if (ctx.strictPPNodeSet) {
            sb.append("\n");
            sb.append("WHERE (").append(start_val_id.toString()).append(" IN ")
                .append("(SELECT " + "START_NODE_ID" + " FROM " + linkTab + "))")
              .append(" OR\n(")
              .append(start_val_id.toString()).append(" IN ")
              .append("(SELECT " + linkObjCol + " FROM " + linkTab + "))");
          }

          sb.append(")");

        } else if (end_val_id != null) {
          //just end specified
          sb.append("(SELECT " +
                    QueryUtils.buildAliasExpr(ctx, end_val_id.toString(), "START_NODE_ID") +
                    ", "  +
          QueryUtils.buildAliasExpr(ctx, end_val_id.toString(), linkObjCol) +
          ", NULL AS " + "G_ID" + "\n" +
          "FROM dual");

          if (ctx.strictPPNodeSet) {
            sb.append("\n");
            sb.append("WHERE (").append(end_val_id.toString()).append(" IN ")
              .append("(SELECT " + "START_NODE_ID" + " FROM " + linkTab + "))")
            .append(" OR\n(")
            .append(end_val_id.toString()).append(" IN ")
            .append("(SELECT " + linkObjCol + " FROM " + linkTab + "))");
          }

          sb.append(")");

        } else {
          /*
            SELECT VID AS START_NODE_ID, VID AS LINK...
            FROM
              (SELECT VID
              FROM (
                (SELECT START_NODE_ID AS VID FROM (MDSYS.RDF_LINK$))
                UNION ALL
                (SELECT CANON_END_NODE_ID AS VID FROM (MDSYS.RDF_LINK$)))
              )
          */

          sb.append("(SELECT " +
          "VID AS " + "START_NODE_ID" + ", " +
          "VID AS " + linkObjCol + ", " +
          "NULL AS " + "G_ID" + "\n" +
          "FROM (" +
          "SELECT VID\n" +
          "FROM (" +
            "(SELECT " + "START_NODE_ID" + " AS VID FROM (" + linkTab + "))" +
            " UNION ALL " +
            "(SELECT " + linkObjCol + " AS VID FROM (" + linkTab + "))))" +
          ")");
        }
    } else {

      String graphFilter = "";
      // type 1: IRI node
      if (activeGraph.type == 1) {
        String graphID = ctx.URImap.get(activeGraph.name);
        graphFilter = " AND G_ID=" + graphID;
      }

      if (start_val_id == null && end_val_id == null) {
        /// no bound constraints
        /*
         * SELECT VID AS START_NODE_ID, VID AS CANON...,
         * FROM
         *   (SELECT VID, G_ID
         *    FROM ((SELECT START_NODE_ID AS VID, G_ID FROM (MDSYS.RDF_LINK$) WHERE 1=1 AND G_ID=?)
         *       UNION ALL
         *          (SELECT END_NODE_ID AS VID, G_ID FROM (MDSYS.RDF_LINK$) WHERE 1=1 AND G_ID=?)))
         */

        sb.append("(SELECT " +
            "VID AS " + "START_NODE_ID" + ", " +
            "VID AS " + linkObjCol + ", " +
            QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID") + "\n" +
            "FROM (" +
            "SELECT VID" + ", " + "G_ID" + "\n" +
            "FROM (" +
              "(SELECT " + "START_NODE_ID" + " AS VID, " +
                QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID") +
              " FROM (" + linkTab + ")" +
              " WHERE 1=1" + graphFilter + ")" +
              " UNION ALL " +
              "(SELECT " + linkObjCol + " AS VID " + ", "
                + QueryUtils.buildAliasExpr(ctx, "G_ID", "G_ID") +
              " FROM (" + linkTab + ")" +
                " WHERE 1=1" + graphFilter + ")" +
              " )" +
            "))"
      );

      } else {
        String select = "";
        if (start_val_id != null && end_val_id != null) {
          select = "(SELECT " + QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), "START_NODE_ID") + ", " +
          QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), linkObjCol) +
            "\nFROM dual\n" +
            "WHERE " + start_val_id.toString() + "=" +
            end_val_id.toString() +
            ")";
        } else if (start_val_id != null) {
          select = "(SELECT " + QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), "START_NODE_ID") + ", " +
          QueryUtils.buildAliasExpr(ctx, start_val_id.toString(), linkObjCol) +
            "\nFROM dual" +
          ")";
        } else if (end_val_id != null) {
          select = "(SELECT " + QueryUtils.buildAliasExpr(ctx, end_val_id.toString(), "START_NODE_ID") + ", " +
          QueryUtils.buildAliasExpr(ctx, end_val_id.toString(), linkObjCol) +
            "\nFROM dual" +
          ")";
        }
        sb.append(select);

        // join with the link table to obtain the graph of the node
        sb.insert(0,
                  "(SELECT " + QueryUtils.buildAliasExpr(ctx, "T0."+"START_NODE_ID", "START_NODE_ID") + ", " +
                               QueryUtils.buildAliasExpr(ctx, "T0."+linkObjCol, linkObjCol) + ", " +
                               QueryUtils.buildAliasExpr(ctx, "G."+"G_ID", "G_ID") +
                  "\nFROM (");
        sb.append(") T0" + ",\n");
        sb.append(linkTab).append(" G" + "\n");

        sb.append("WHERE (G." + "START_NODE_ID" + " = T0." + "START_NODE_ID" +
                " OR G." + linkObjCol + " = T0." + "START_NODE_ID" + ")" +
                graphFilter + ")");
      }
    }

    return sb.toString();
  }

  /**
   * Get Internal value ID for the start node
   **/
  private Long getStartNodeID(PPNode node) {
    TriplesBlock.Element el = null;
    Long id = null;
    if (node.hasConstrainedStart()) {
      el = TriplesBlock.getElementForNode(node.getStartNode(), ctx);
      id = el.getCanonicalID();
    }
    return id;
  }

  /**
   * Get Internal value ID for the end node
   **/
  private Long getEndNodeID(PPNode node) {
    TriplesBlock.Element el = null;
    Long id = null;
    if (node.hasConstrainedEnd()) {
      el = TriplesBlock.getElementForNode(node.getEndNode(), ctx);
      id = el.getCanonicalID();
    }
    return id;
  }


  /**
   * Builds the 1-or-more-hop body for modifiers 1 and 2. It uses CONNECT BY or a recursive WITH
   * when self-joins are disabled, when the depth limit is zero or below, or when the path is a
   * single schema property. Otherwise it unions fixed-depth self-join views.
   */
  private String buildBasicUnbound(PPModNode node, String subquery)
  {
    String graphCol = "";
    boolean isSPP = (!ctx.disableSPPOpt && isSchemaPropertyPath(node));

    String basic = "";
    // A depth of zero or below cannot drive the self-join, because the hop loop would emit no
    // views. It also means no LEVEL limit is applied in the hierarchical form.
    if (disableSJ || ppMaxDepth <= 0 || isSPP) { // no self-join if depth <= 0
      // - just do a CONNECT_BY (or recursive WITH)

      if (isGraphQuery()) {
        graphCol = ", G_ID";
      } else {
        graphCol = ", NULL AS " + "G_ID";
      }

      // for inverse relations the start and end values are swapped
      Long start_val_id = null;
      Long end_val_id = null;
      // For an inverse path the bound start of the pattern is matched against the link's end, so
      // the two IDs trade places before the query is built.
      if ( (node.getDirection() == 0) )
      {
        start_val_id = getStartNodeID(node);
        end_val_id = getEndNodeID(node);
      } else { // inverse relation

        start_val_id = getEndNodeID(node); // start=end
        end_val_id = getStartNodeID(node); // end=start
      }

      StringBuffer sb = new StringBuffer("");
      if (!useRW) {
        sb.append(buildConnectBy(node, subquery, graphCol, start_val_id, end_val_id, isSPP));
      } else {
        sb.append(buildRecursiveWith(node, subquery, graphCol, start_val_id, end_val_id));
      }

      // filter on the end value
      if (end_val_id != null)
      {
        sb.insert(0, "SELECT * FROM (");
        sb.append(") WHERE (" + linkObjCol + "=" + end_val_id.toString() + ")" + "\n");
      }
      basic = sb.toString();

    } else {
      // A set of inline views
      basic = buildPlainJoinUnbound(node, subquery);
    }
    return basic;

  }

  private StringBuffer buildConnectBy(PPModNode node, String subquery, String graphCol,
                                      Long start_val_id, Long end_val_id,
          boolean isSPP)
  {
    StringBuffer sb = new StringBuffer("");
    sb.append("SELECT " +
              QueryUtils.buildAliasExpr(ctx, "CONNECT_BY_ROOT T0."+"START_NODE_ID", "START_NODE_ID") + ", " +
              QueryUtils.buildAliasExpr(ctx, "T0."+linkObjCol, linkObjCol) + ", " +
              QueryUtils.buildAliasExpr(ctx, "T0."+"G_ID", "G_ID") +
    "\n");
    sb.append("FROM (SELECT " + "START_NODE_ID" + ", " + linkObjCol +
      graphCol + "\n");
    sb.append("FROM " + "(" + subquery + ")\n" + ") T0\n");

    if (start_val_id != null)
    {
      sb.append("START WITH (").append("START_NODE_ID").append("=" + start_val_id.toString() + ")").append("\n");
    }
    else if (node.hasConstrainedStart())
    {
      ASTTripleAtom startNode = node.getStartNode();
      // type 7: SYS_CONTEXT node
      if (startNode.type==7)
      {
        TriplesBlock.Element el = TriplesBlock.getElementForNode(startNode,ctx);
        sb.append("START WITH (").append("START_NODE_ID").append("=" + el.getName() + ")").append("\n");
      }
    }

    sb.append("CONNECT BY NOCYCLE PRIOR " +
              linkObjCol + "=" + "START_NODE_ID");
    if (isGraphQuery()) {
      sb.append(" AND PRIOR " + "G_ID" + "=" + "G_ID");
    }
    // Schema property paths are walked without a depth limit, so a subClassOf chain longer than
    // MAX_PP_DEPTH is still followed to its end.
    if (ppMaxDepth > 0 && !isSPP) {
      sb.append(" AND LEVEL <= " + ppMaxDepth);
    }
    return sb;
  }

  private StringBuffer buildRecursiveWith(PPModNode node, String subquery, String graphCol,
                                          Long start_val_id, Long end_val_id)
  {
      StringBuffer sb = new StringBuffer("");
      String graphID = "R." + "G_ID";
      String graphCond = "";
      if (!isGraphQuery())
      {
          graphID = "NULL AS " + "G_ID";
      }
      else
      {
          // Within a graph, each recursive step must stay in the graph of the row it extends.
          graphCond = "\n" + "AND RW." + "G_ID" + " =  " + "R." + "G_ID";
      }

      // WITH ROOT_ID, START_ID, END_ID
      sb.append("WITH RW (ROOT_ID, " + linkObjCol + ", " + "G_ID");
      // The LVL column exists only when a depth limit applies. The column list, base row,
      // recursive row and final filter must all add it together, or the WITH column count will not
      // match.
      if (ppMaxDepth > 0)
      {
        sb.append(", LVL");
      }
      sb.append(") AS\n");

      // Base query
      sb.append("(SELECT ROOT_ID, " + linkObjCol + graphCol);
      if (ppMaxDepth > 0)
      {
        sb.append(", LVL ");
      }
      sb.append(" FROM\n");

      sb.append("(SELECT " + "START_NODE_ID" + " ROOT_ID, " + linkObjCol + ", " + "G_ID");
      if (ppMaxDepth > 0)
      {
        sb.append(", 1 LVL");
      }
      sb.append("\n" + "FROM(" + subquery + ")\n");
      if (start_val_id != null)
      {
        sb.append("WHERE " + "START_NODE_ID" + " = " + start_val_id.toString());
      }
      else if (node.hasConstrainedStart())
      {
        ASTTripleAtom startNode = node.getStartNode();
        // type 7: SYS_CONTEXT node
        if (startNode.type==7)
        {
          TriplesBlock.Element el = TriplesBlock.getElementForNode(startNode,ctx);
          sb.append("WHERE " + "START_NODE_ID" + " = " + el.getName());
        }
      }
      sb.append(")" + "\n");

      sb.append("UNION ALL\n");
      sb.append("SELECT ");
      if (distinctRW)
      {
        sb.append("DISTINCT ");
      }
      // Recursive query
      sb.append("RW.ROOT_ID, " +
                "R." + linkObjCol + ", " +
                graphID);

      if (ppMaxDepth > 0)
      {
          sb.append(", RW.LVL+1");
      }
      sb.append("\n");
      sb.append("FROM (" + subquery + ") R, RW\n");
      sb.append("WHERE RW." + linkObjCol + " = " + "R." + "START_NODE_ID");

      sb.append(graphCond);

      if (ppMaxDepth > 0)
      {
        // The check is on the parent's level, so the recursion produces rows up to ppMaxDepth+1.
        // The final WHERE LVL <= ppMaxDepth then trims the extra level. For example, with a depth
        // of 10, rows reach level 11 and are then cut back to 10.
        sb.append(" AND RW.LVL <= " + ppMaxDepth);
      }

      sb.append(")\n");

      if (searchType != null)
      {
        sb.append("SEARCH " + searchType + " FIRST BY " + linkObjCol + " SET SEM$ROWNUM" + "\n");
      }

      // The CYCLE clause stops the recursion from looping forever on cyclic data, playing the role
      // NOCYCLE plays in the CONNECT BY form.
      sb.append("CYCLE " + linkObjCol + " set y_cycle to 1 default 0\n");
      sb.append("SELECT ROOT_ID " + "START_NODE_ID" + ", " + linkObjCol + ", " + "G_ID" + " FROM RW\n");

      if (ppMaxDepth > 0)
      {
          sb.append(" WHERE LVL <= " + ppMaxDepth);
      }

      return sb;
  }

  /**
   * @return true if the property appearing in
   *    the property path is an RDFS property
   */
  private boolean isSchemaPropertyPath(PPModNode node) {
    boolean isSPP = false;
    // Only a single plain IRI under the modifier counts. Expressions such as (a|b)* never qualify.
    if (node.getNumChildren() == 1 && node.getChild(0) instanceof PPIRINode) {
      ASTTripleAtom pred = ((PPIRINode)node.getChild(0)).getPredAtom();
      if (rdfsProperties.contains(pred.name)) {
        isSPP = true;
      }
    }
    return isSPP;
  }

  /**
   * Create a list of { 1-hop, 2-hop, ..., MAX_DEPTH }
   *  in a SELF-JOIN.
   */
  private String buildPlainJoinUnbound(PPModNode node,
                                       String subquery)
  {
      // Each call adds ppMaxDepth WITH entries to wList, named HOP<wCount>_<n>. wCount is
      // incremented at the end, so several unbounded paths in one query get distinct view names.
      // getWITHClauses must later emit these before the query that uses them.
      StringBuffer sb = new StringBuffer("");
      String h = ""; //hint
      if (joinType != null) {
        h = "/*+ "+joinType+"(T0 T1) */ ";
      }

      String dist = "";
      if (!disableSJdist) {
        dist = "DISTINCT ";
      }

      String graphCol = ",T0."+"G_ID";
      if (!isGraphQuery()) {
        graphCol = ",NULL AS "+"G_ID";
      }

      Long start_val_id = null;
      Long end_val_id = null;
      if ( (node.getDirection() == 0) ) // normal
      {
        start_val_id = getStartNodeID(node);
        end_val_id = getEndNodeID(node);
      }
      else // inverse
      {
        start_val_id = getEndNodeID(node); // start=end
        end_val_id = getStartNodeID(node); // end=start
      }

      StringBuffer sbQ = new StringBuffer("");
      sbQ.append("HOP" + wCount + "_" + 1 +
                  "(" + "START_NODE_ID" + "," +
                  linkObjCol + "," +
                  "G_ID" + ")" +
                  " AS\n" + "(\n");
      sbQ.append("SELECT " + dist +
                 "T0." + "START_NODE_ID" + "," +
                 "T0." + linkObjCol + graphCol+"\n");
      sbQ.append("FROM (" + subquery + ") T0\n");
      // Only the first hop carries the start constraint. Later hops extend HOP_{n-1}, so the
      // constraint carries through without being repeated.
      if (start_val_id != null) {
        sbQ.append("WHERE (" + "T0." + "START_NODE_ID" + "=" + start_val_id.toString() + ")" + "\n");
      }
      sbQ.append(")");

      //make this a WITH statement
      wList.add(sbQ.toString());

      // The view for level n joins the view for level n-1 with one more subquery hop. For example,
      // with a depth of 3 this builds HOP0_1, HOP0_2 and HOP0_3, and the union covers paths of 1
      // to 3 hops only.
      for (int cur = 2; cur <= ppMaxDepth; ++cur) {
        sbQ = new StringBuffer("");
        sbQ.append("HOP" + wCount + "_" + cur +
                   "(" + "START_NODE_ID" + "," +
                   linkObjCol + "," +
                   "G_ID" + ")" +
                   " AS\n" + "(\n");

        sbQ.append("SELECT " + h + dist +
                   "T0." + "START_NODE_ID" + "," +
                   "T1." + linkObjCol+graphCol + "\n");
        sbQ.append("FROM " + "HOP" + wCount + "_" + (cur-1) +
                   " T0," + "(" + subquery + ") T1\n" +
                   "WHERE T0." + linkObjCol + "=T1." + "START_NODE_ID");
        if (isGraphQuery()) {
          sbQ.append("\n").append("AND T0." + "G_ID" + "=T1." + "G_ID");
        }

        sbQ.append(")");
        wList.add(sbQ.toString());
      }

      sb.append("SELECT * FROM(\n");

      // union of all the hop views
      String LIST_DELIM = "\nUNION ALL\n";
      String CMD_STRING = "";
      StringBuffer unionBuff = new StringBuffer("");
      // Paths longer than ppMaxDepth are not returned by this form.
      for (int i = 1; i <= ppMaxDepth; ++i) {
        QueryUtils.appendToList(unionBuff,
                "(SELECT * FROM HOP" + wCount + "_" + i + ")",
                LIST_DELIM,
                CMD_STRING);
      }

      sb.append(unionBuff.toString());
      sb.append(")");

      // The end value is applied to the unioned result, matching the behaviour of the hierarchical
      // form.
      if (end_val_id != null) {
        sb.insert(0, "SELECT * FROM (");
        sb.append(") WHERE (" + linkObjCol + "=" + end_val_id.toString() + ")" + "\n");
      }

      ++wCount;

      return sb.toString();
  }
}
