/*
 * Translates one node of a SPARQL query tree, a basic graph pattern (myBGP) with ordered child
 * nodes, into Oracle SQL text. setProjections and setLexVars walk the tree top down: they decide
 * which variables the BGP and each child must project or carry lexically, push them down, record
 * what the BGP refuses, then recurse. toSQL reads that state. It starts from the BGP subquery, or
 * from SQL passed down by a parent in top-down mode, and folds each child in as an r1/r2 inner or
 * left outer join, a MINUS anti-join, a sem_match_nl call or a nested top-down translation. An
 * outer SELECT over alias R is added only when filters, a limit, a pushed BGP or value columns
 * still need it.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A node whose own pattern is a single BGP joined with an ordered list of children. Order matters
 * because each child is joined onto the SQL already accumulated from the BGP and all children to
 * its left.
 */
public class SimpleSPARQLTreeNode extends AbstractSPARQLTreeNode 
                                  implements SPARQLTreeNode {

    /**
     * Variables this node must project from its BGP that myBGP.addProjectVars or addProjectVar
     * refused. genBGPSubquery produces them through an outer value join, and translateMyBGP
     * reports them as projected.
     */
    private Set<String> rejectedBGPProjections;
    /**
     * Lex variables refused by myBGP.addLexVars. Like rejected projections, they are produced by
     * the wrapper built in genBGPSubquery and are added to the projection set in translateMyBGP so
     * the inner subquery returns them.
     */
    private Set<String> rejectedBGPLexVars;
    /**
     * Values table named in buildRes2VidCall when a lexical term has to be turned back into an id,
     * in ON clauses and in MINUS comparisons.
     */
    private String valuesTab;

    /**
     * Delegates to the four-argument constructor with no BGP text. That text is what getInnerSQL
     * quotes into its str_query argument.
     */
    public SimpleSPARQLTreeNode(int bgpId, 
                                SQLGenContext ctx, 
                                int t) {
        this(bgpId, ctx, t, null);
    }

    public SimpleSPARQLTreeNode(int bgpId, 
                                SQLGenContext ctx, 
                                int t, 
                                String bgpText) {

        super(bgpId, ctx, t);
        // The stored text is used only by getInnerSQL, as the query string of the sem_match_nl
        // call.
        this.setSparqlText(bgpText);

        rejectedBGPProjections = new HashSet();
        rejectedBGPLexVars = new HashSet();
        // Defaults to the name derived from the object prefix. A non-null ctx.localValues replaces
        // it.
        valuesTab = QueryUtils.getLocalValueDollarName(ctx.pfxForRdfObjName);
        if (ctx.localValues != null)
            valuesTab = ctx.localValues;
    }

    /**
     * Computed on the first call and cached. The result is the BGP's required lex vars, plus each
     * child's required lex vars limited to that child's cumulative vars, plus every filter's lex
     * vars, minus definitely bound vars whose ids are enough. Because the set is cached and made
     * unmodifiable, changes made later to the BGP, the children or the filters are not reflected.
     */
    public Set<String> getRequiredLexVars() {
        if (this.myRequiredLexVars == null) {
            myRequiredLexVars = new HashSet();
            if (myBGP != null)
                myRequiredLexVars.addAll(myBGP.getRequiredLexVars());
            // A child's need counts only for vars the child can bind itself. For example, a child
            // that needs lex for ?x and ?y but has cumulative vars {?x} contributes only ?x.
            int numChildren = getNumChildren();
            for (int i=0; i<numChildren; i++) {
                myRequiredLexVars.
                    addAll(QueryUtils.
                           getCommonVars(getChild(i).getRequiredLexVars(),
                                         getChild(i).getCumulativeVars()));
            }
            for (Filter f : myFilters)
                myRequiredLexVars.addAll(f.getRequiredLexVars());

            // Unless the VID optimisation is disabled, vars that getDefBoundVidVars returns are
            // removed, so they are joined and projected by id alone.
            if (!ctx.disableVidLexOpt) {
                Set<String> bgpDefBoundVidVars = getDefBoundVidVars();
                for (String var : bgpDefBoundVidVars)
                    myRequiredLexVars.remove(var);
            }
            // Wrapped so that callers sharing the cached set cannot change it.
            myRequiredLexVars = 
                Collections.unmodifiableSet(myRequiredLexVars);
        }
        return myRequiredLexVars;
    }

    /**
     * Distributes this node's project vars between its BGP and its children, in three passes.
     * First it finds the project vars that no component supplies on its own (remaining). Next it
     * pushes vars into the BGP and each child, recording what is projected before each child. Last
     * it makes sure every outside var needed by a child's non-local filters is projected by a left
     * sibling or the BGP. The children recurse only at the end.
     */
    public void setProjections() throws RDFException {
        int numChildren = getNumChildren();

        // A var is done when the BGP has it and it is not in localBGPFilters, or when some child
        // binds it and it is not one of that child's push candidates. For example, with project
        // vars {?a, ?b}, BGP vars {?a} and no child binding ?b, remaining ends as {?b}.
        Set<String> remaining = new HashSet(getProjectVars());
        Set<String> done = new HashSet();
        for (String var : remaining) {
            if (myBGP.getBGPVars().contains(var) && 
                !this.localBGPFilters.contains(var))
            { 
                done.add(var);
            }
            for (int i=0; i<numChildren; i++) {
                SPARQLTreeNode child = getChild(i);
                if (child.getCumulativeVars().contains(var) && 
                    !child.getPushCandidates().contains(var))
                {
                    done.add(var);
                }
            }
        }
        remaining.removeAll(done);

        Set<String> projections = new HashSet();
        List<Filter> fj = null;
        List<Set<String>> childProjections = null;
        // Slot 0 holds what is projected at BGP level, and slot i+1 what is projected once child i
        // has been handled. Slot i is therefore what is available before child i, which is why
        // numChildren+1 slots are created.
        childProjections = new ArrayList(numChildren+1);
        for (int i = 0; i < numChildren+1; i++)
            childProjections.add(new HashSet<String>());

        // Project vars used by local BGP filters, or bound inside the BGP, are projected at BGP
        // level. Any the BGP refuses go into rejectedBGPProjections for genBGPSubquery.
        Set<String> filterAndBindVars = new HashSet();
        filterAndBindVars.addAll(getJoinVarsForFilters(localBGPFilters));
        filterAndBindVars.addAll(myBGP.getBindVars());
        Set<String> commonVars = QueryUtils.getCommonVars(getProjectVars(),
                                                          filterAndBindVars);
        projections.addAll(commonVars);
        Set<String> childProjs = childProjections.get(0);
        childProjs.addAll(projections);

        Set<String> interBgpProjections = 
            myBGP.addProjectVars(commonVars);
        rejectedBGPProjections.addAll(interBgpProjections);

        for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);

            int childType = child.getType();

            // Attempt to push project vars.
            Set<String> pushable = 
                QueryUtils.getCommonVars(getProjectVars(), 
                                         child.getPushCandidates());
            // A var can be pushed only if it is a project var, the child offers it as a push
            // candidate, and the child actually binds it.
            pushable = 
                QueryUtils.getCommonVars(pushable, 
                                         child.getCumulativeVars());

            // For a non-optional child, push def bound vars if possible
            if (childType == 0) {
                // Only a non-optional child guarantees a binding. So only there do the pushed
                // definitely bound vars count as projected for later siblings and for the third
                // pass.
                Set<String> defBound = 
                    QueryUtils.getCommonVars(pushable, 
                                             child.getDefiniteBoundVars());
                projections.addAll(defBound);
                child.addProjectVars(defBound);
            }

            // Others are fair game now.  We try to push as much to the 
            // descendents as possible.
            child.addProjectVars(QueryUtils.getCommonVars(pushable,
                                                          remaining));

            // Filter bindvars which occur in this group. Deal with projections.
            Set<String> filterAndBind = 
                    getJoinVarsForFilters(child.getNonLocalFilters());
            // Vars used by the child's non-local filters. The ones the child binds are pushed into
            // it, and for a non-optional child the definitely bound ones also join projections.
            Set<String> fVars = 
                QueryUtils.getCommonVars(filterAndBind, 
                                         child.getCumulativeVars());

            if (childType == 0) {
                Set<String> nullable = child.getDefiniteBoundVars();
                projections.addAll(QueryUtils.getCommonVars(nullable, fVars));
            }

            child.addProjectVars(fVars);
            // Snapshot taken after child i, meaning what child i+1 can rely on.
            childProjs = childProjections.get(i+1);
            childProjs.addAll(projections);
        }

        // Now, we need to verify that the variables which are needed as 
        // early as possible are pushed.  This will happen to the left 
        // for child projections, but not for BGPs.  For that, we need to
        // go through the children (reverse) to see if they can project it.
        // Since the filter vars are already added to the projections,
        // we simply need to bind projection vars and optional vars required 
        // within it's subgraph.
        Set<String> done2 = new HashSet();

        // Third pass. For each child, filter vars it cannot bind itself must come from outside.
        // Vars already projected before the child, or settled for an earlier child, are skipped.
        // Each remaining var is taken from the nearest non-optional left sibling that definitely
        // binds it, else from the BGP, else from every left sibling that binds it at all.
        for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);
            fj = child.getNonLocalFilters();
            Set<String> filterJoinVars = getJoinVarsForFilters(fj);
            Set<String> ini = child.getCumulativeVars();
            // Keeps the filter join vars that the child does not bind itself.
            Set<String> fVars = QueryUtils.getDistinctVars(filterJoinVars, ini);

            // These projections don't need to be pushed since 
            // these will happen anyway. 
            childProjs = childProjections.get(i);
            fVars.removeAll(childProjs);

            // For variables which has been done already in the sibblings
            // to the left, they don't need to be pushed to the BGPs.
            fVars.removeAll(done2);

            for (String var : fVars) {
                boolean fail = false;

                // Scans left siblings from nearest to farthest and stops at the first non-optional
                // one that definitely binds var. Setting fail here means the var is handled, and
                // the later branches are skipped.
                for (int j = i-1; j>=0 && !fail; j--) {
                    SPARQLTreeNode lsibling = getChild(j);
                    if ((lsibling.getType() == 0) && 
                        lsibling.getDefiniteBoundVars().contains(var))
                    {
                        lsibling.addProjectVar(var);
                        done2.add(var);
                        fail = true;
                    }
                }

                // A refusal by the BGP still marks the var done, because genBGPSubquery supplies
                // it through rejectedBGPProjections.
                if (!fail && myBGP.getBGPVars().contains(var)) {
                    if (!myBGP.addProjectVar(var))
                        rejectedBGPProjections.add(var);
                    done2.add(var);
                    fail = true;
                }

                // Fallback: no sibling guarantees the var, so every left sibling that may bind it
                // projects it.
                if (!fail) {
                    for (int j = i-1; j>=0; j--) {
                        SPARQLTreeNode lsibling = getChild(j);
                        if (lsibling.getCumulativeVars().contains(var))
                            lsibling.addProjectVar(var);
                    }
                }
            }
        }

        // Recursion comes last, so each child sees the project vars added to it by all three
        // passes.
        for (int i=0; i<numChildren; i++) 
            getChild(i).setProjections();
    }

    /**
     * Hands the required lex vars down the tree. The BGP gets the ones among getBGPVars, with
     * refusals kept for genBGPSubquery, and each child gets the ones it binds. Only then do the
     * children recurse, so they see what was added to them. getRequiredLexVars is cached, so the
     * set used here is the one fixed at its first call.
     */
    public void setLexVars() throws RDFException {

        Set<String> commonVars = QueryUtils.getCommonVars(getRequiredLexVars(),
                                                          getBGPVars());

        Set<String> interBgpLexVars = myBGP.addLexVars(commonVars);
        rejectedBGPLexVars.addAll(interBgpLexVars);

        int numChildren = getNumChildren();

        for (int i=0; i<numChildren; i++) {
            SPARQLTreeNode child = getChild(i);

            child.addLexVars(
                QueryUtils.getCommonVars(getRequiredLexVars(), 
                                         child.getCumulativeVars()));
        }

        for (int i=0; i<numChildren; i++) 
            getChild(i).setLexVars();
    }


    /**
     * Entry point for a node translated on its own, with no SQL from an enclosing node to join
     * against.
     */
    public String toSQL() throws RDFException {
        return toSQL(null, null, null, null, null, null);
    }

    public String toSQL(String leftSQL,
                        Set<String> leftUsed, 
                        Set<String> leftDef, 
                        Set<String> leftProjections, 
                        Set<String> leftLex,
                        Set<String> leftCumulative) 
        throws RDFException {
        // No left BGP ids, no join filters, join type 0, and -1 for bgpIdToFilterOnOptionalNull,
        // so buildOn adds no optional-null indicator.
        return toSQL(leftSQL, Collections.<Integer>emptySet(), Collections.<Filter>emptyList(), 0, -1, 
                     leftUsed, leftDef, leftProjections, leftLex, leftCumulative);
    }

    /**
     * Returns the SQL for this node. With leftSQL null, the BGP subquery starts the result.
     * Otherwise (top-down mode, called by a parent) leftSQL is the parent's accumulated SQL, the
     * left* sets describe its columns, and this node's BGP is first joined onto it. Children are
     * then folded in one at a time. The sets used, def, projections, lex, cumulative and BGPIds
     * track the columns of the growing SQL, and these sets drive every buildSelect and buildOn
     * call.
     */
    public String toSQL(String leftSQL, 
                        Set<Integer> leftBGPIds, 
                        List<Filter> leftJoinFilters, 
                        int joinType,
                        int bgpIdToFilterOnOptionalNull,
                        Set<String> leftUsed, 
                        Set<String> leftDef, 
                        Set<String> leftProjections, 
                        Set<String> leftLex,
                        Set<String> leftCumulative) 
        throws RDFException {

        StringBuffer sqlBuf = new StringBuffer("");
        String sql     = "";

        String rightSQL     = "";

        String leftSelect    = "";
        String leftFrom      = "";
        String leftOn        = "";

        // These must stay r1 and r2, because buildFrom always names the two sides r1 and r2 and
        // buildOn compares r1 and r2 columns.
        String leftAlias = "r1";
        String rightAlias = "r2";

        int numChildren = getNumChildren();

        // When refsNonExistingTerm holds and there is no left SQL, the result selects only NULL
        // literals under the expected column names. WHERE 1=0 returns no rows, while a parent
        // joining this SQL still finds every column it expects.
        if (myBGP.refsNonExistingTerm() && leftSQL == null) {
            String allNullSelect = 
                buildAllNullSelect(getCumulativeAndPushedVars(), 
                                   getProjectVars(), getAllLexVars());
            String allNullFrom = "FROM " + 
                QueryUtils.getLocalNamespaceDollarName(ctx.pfxForRdfObjName);
            String allNullWhere = "WHERE 1=0";
            sqlBuf.append(allNullSelect).append("\n");
            sqlBuf.append(allNullFrom).append("\n");
            sqlBuf.append(allNullWhere);
        } else {

            Set<String> used           = null;
            Set<String> def            = null;
            Set<String> projections    = null;
            Set<String> lex            = null;
            Set<String> cumulative     = null;
            Set<Integer> BGPIds        = null;
            Set<String> impliedBinds   = null;
            boolean emptyBGP;

            if (leftSQL != null) {

                // Copies are made, so merging this node's columns below never changes the caller's
                // sets.
                used = new HashSet(leftUsed);
                def = new HashSet(leftDef);
                projections = new HashSet(leftProjections);

                lex = new HashSet(leftLex);

                cumulative = new HashSet(leftCumulative);
                BGPIds = new HashSet(leftBGPIds);

                Set<String> bgpAllVars         = new HashSet();
                Set<String> bgpDefBoundVars    = new HashSet();
                Set<String> bgpProjVars        = new HashSet();
                Set<String> bgpLexVars         = new HashSet();
                Set<String> bgpCumPushedVars   = new HashSet();
                // One-element array used as an out-parameter for translateMyBGP's empty-BGP flag.
                boolean[] empty                = new boolean[1];
                impliedBinds                   = new HashSet();
                Set<Integer> BGPIds2           = new HashSet();
                BGPIds2.add(getBGPId());

                String bgpSQL = 
                 translateMyBGP(bgpAllVars, bgpDefBoundVars, bgpProjVars, 
                                bgpLexVars, bgpCumPushedVars, 
                                empty, impliedBinds);
                emptyBGP = empty[0];

                // Vars of the parent's join filters for this node that this node binds but its BGP
                // does not project. When there are any, the BGP SQL is wrapped so that their value
                // columns exist for those filters in the ON clause.
                Set<String> filterJoinVars = getJoinVarsForFilters(leftJoinFilters);
                filterJoinVars.removeAll(QueryUtils.getDistinctVars(filterJoinVars, 
                          getCumulativeVars()));
                filterJoinVars.removeAll(myBGP.getProjectVars());

                if (filterJoinVars.size() > 0) {
                    String[] s = new String[] {""};
                    String[] f = new String[] {""};
                    String[] w = new String[] {""};
                    String[] h = new String[] {""};
                    HashMap<String, String> valueMap  = new HashMap();
                    buildFinalValueJoin(
                                   filterJoinVars, 
                                   filterJoinVars, 
                                   getDefiniteBoundVars(), 
                                   getAllLexVars(), 
                                   s, f, w, h, valueMap);
                    // The wrapper keeps every BGP column as R.* and appends the value-join
                    // columns. From then on those vars count as projected by the BGP side.
                    bgpSQL = "SELECT R.*" + s[0] +
                             "\nFROM (" + bgpSQL + ") R" + f[0] +
                             "\nWHERE (1=1)" +
                             w[0];
                    bgpProjVars.addAll(filterJoinVars);
                }

                // First join in top-down mode, with r1 as the parent's SQL and r2 as this node's
                // BGP. buildFrom uses this node's own type, so an optional node becomes a LEFT
                // OUTER JOIN. buildOn receives the joinType and BGP id passed by the parent, which
                // it uses for the BGP$ IS NOT NULL condition.
                leftSelect = buildSelect(used, bgpAllVars, projections,
                                         bgpProjVars,
                                         lex, bgpLexVars, 
                                         BGPIds, BGPIds2, 
                                         leftAlias, rightAlias,
                                         "");

                leftFrom   = buildFrom(leftSQL, 
                                       bgpSQL, getType());

                leftOn    = buildOn(
                               used, bgpAllVars,
                               def, bgpDefBoundVars,
                               lex, bgpLexVars, 
                               cumulative, bgpCumPushedVars,
                               leftJoinFilters,
                               emptyBGP, joinType,
                               bgpIdToFilterOnOptionalNull);

                sql    = leftSelect + "\n" + 
                         leftFrom   + "\n" + leftOn;

                // After the join the BGP's columns belong to the result, so the tracking sets
                // absorb them. Only definitely bound BGP vars go into def and into impliedBinds.
                used.addAll(bgpAllVars);
                cumulative.addAll(bgpCumPushedVars);
                projections.addAll(bgpProjVars);
                lex.addAll(bgpLexVars);
                BGPIds.addAll(BGPIds2);


                def.addAll(bgpDefBoundVars);
                impliedBinds.addAll(QueryUtils.getCommonVars(bgpProjVars, bgpDefBoundVars));

            } else {

                // Standalone mode: the BGP SQL alone starts the result, and translateMyBGP fills
                // the tracking sets directly.
                used        = new HashSet();
                def         = new HashSet();
                projections = new HashSet();
                lex         = new HashSet();
                BGPIds      = new HashSet();
                BGPIds.add(getBGPId());
                cumulative  = new HashSet();
                impliedBinds = new HashSet();

                boolean[] empty = new boolean[1];
                sql = translateMyBGP(used, def, projections, lex, cumulative, empty,
                                     impliedBinds);
                emptyBGP = empty[0];

            }

            for (int i = 0; i < numChildren; i++) {

                SPARQLTreeNode child = getChild(i);

                // Column sets exposed by the child's SQL. projectVars is copied because it is
                // later merged into projections.
                Set<String> childUsedVars = child.getCumulativeAndPushedVars();
                Set<String> childDefVars  = child.getDefiniteBoundAndPushedVars();
                Set<String> childCumulativeVars  = child.getCumulativeVars();
                Set<String> projectVars = new HashSet(child.getProjectVars());
                Set<String> childLexVars  = child.getAllLexVars();
                Set<Integer>childbgpIds = new HashSet();
                // Only simple nodes contribute a BGP$ id, so other node kinds add no id column.
                if (child instanceof SimpleSPARQLTreeNode) {
                    Integer childID =  child.getBGPId();
                    childbgpIds.add(childID);
                }


                boolean bond0 = false;

                // Service children with push-down enabled receive the current SQL and used vars.
                // bond0 stays false, so their result is still joined below as an ordinary right
                // side.
                if (child instanceof ServiceSPARQLTreeNode &&
                    ctx.serviceJoinPushDown) {

                    rightSQL = ((ServiceSPARQLTreeNode)child).
                        toSQL(used, sql);
                }
                else if ((child.getOverloadedServiceInfo() & 2) != 0) {

                    // Bit value 2 of getOverloadedServiceInfo selects the sem_match_nl path, and
                    // bit value 4 sets bond0. With bond0 the inner SQL is pushed whole and its
                    // output replaces sql instead of being joined. For example, info 6 gives bond0
                    // true and info 2 gives false.
                    bond0 =  ((child.getOverloadedServiceInfo() & 4) != 0);

                    rightSQL = ((SimpleSPARQLTreeNode)child).
                        getInnerSQL(used, projections, lex,
                                    childUsedVars,
                                    projectVars,
                                    childLexVars,
                                    sql,
                                    bond0);

                  // if null is returned, we just go back to the 
                  // default case.
                  if (rightSQL == null) {
                      // getInnerSQL returns null when the child shares no vars with the left side.
                      // The child is then translated on its own and joined normally.
                      bond0 = false;
                      rightSQL = child.toSQL();
                  }
                } else if (ctx.topDownOpt && 
                           isTdwnCompatible(child, used)) {

                    // Top-down: the child gets the current SQL and all tracking sets and joins
                    // itself onto them. Its result already contains the left side, so bond0 makes
                    // it replace sql outright.
                    rightSQL = ((SimpleSPARQLTreeNode)child).
                        toSQL(sql, BGPIds, childJoinFilters.get(i), getType(),
                              getBGPId(),
                              used, def, projections, lex, cumulative);
                    bond0 = true;
                } else {
                    rightSQL = child.toSQL();
                }
                // type 2 is MINUS
                if (child.getType() == 2) {
                    // For MINUS, the child only removes left rows and adds no columns, so none of
                    // the tracking sets are merged afterwards.
                    String minusHint = child.getAntiJoinHint();
                    sql = wrapForMinus(used, childUsedVars, def, childDefVars, 
                                       projections, projectVars, lex, 
                                       childLexVars, BGPIds, sql, rightSQL,
                                       leftAlias, rightAlias, minusHint);
                } else {
                    if (!bond0) {

                        // The hint is dropped for the first child when the BGP has no triples.
                        // emptyBGP also becomes true once any child contains an empty BGP, and
                        // buildOn uses it for the context-column condition.
                        String childhint = child.getJoinHint(leftAlias, rightAlias);

                        if (i == 0 && myBGP.getNumTriples() == 0) {
                            childhint = "";
                        }
                        emptyBGP = emptyBGP || child.containsEmptyBGP();

                        leftSelect = buildSelect(used, childUsedVars,
                                                 projections,
                                                 projectVars, 
                                                 lex, childLexVars, BGPIds,
                                                 childbgpIds,
                                                 leftAlias, rightAlias, childhint);

                        leftFrom   = buildFrom(sql, rightSQL,
                                               child.getType());

                        leftOn    = buildOn(
                                            used, childUsedVars, def, childDefVars,
                                            lex, childLexVars, cumulative, 
                                            childCumulativeVars, 
                                            childJoinFilters.get(i),
                                            emptyBGP,
                                            joinType, -1);

                        sql = leftSelect + "\n" +
                                leftFrom +   "\n" + leftOn;
                    } else {
                        sql = rightSQL;
                    }

                    // The child's columns now belong to the result. This merge also applies when
                    // bond0 made the child's SQL the whole result.
                    used.addAll(childUsedVars);
                    cumulative.addAll(childCumulativeVars);
                    projections.addAll(projectVars);
                    lex.addAll(childLexVars);
                    BGPIds.addAll(childbgpIds);
                    // Only a non-optional child guarantees bindings. So only its def vars become
                    // definitely bound, and only its projected def vars become implied binds.
                    if (child.getType() == 0) {
                        def.addAll(childDefVars);
                        impliedBinds.addAll(QueryUtils.getCommonVars(projectVars, childDefVars));
                    }
                }

            }

            // Starts deciding whether an outer wrapper is needed. ancillaryVars are the vars the
            // local non-BGP filters join on (excluding their own bind vars) plus the node's
            // project vars, minus the vars already bound and projected (impliedBinds). Whatever is
            // left still needs a value join outside.
            Set<String> ancillaryVars = getJoinVarsForFilters(localNonBGPFilters);
            ancillaryVars.removeAll(getBindVarsForFilters(localNonBGPFilters));
            ancillaryVars.addAll(getProjectVars());
            // Starts from every projected var and drops the vars a child or the BGP binds without
            // projecting. The remainder is treated as already bound in the result.
            Set<String> implicitProjections = new HashSet(projections);

            for (int i = 0; i < numChildren; i++) {
                SPARQLTreeNode child = getChild(i);
                implicitProjections.
                    removeAll(QueryUtils.getDistinctVars(child.getCumulativeVars(),
                                                         child.getProjectVars()));
            }

            implicitProjections.
                removeAll(QueryUtils.getDistinctVars(myBGP.getBGPVars(),
                                                     myBGP.getProjectVars()));
            impliedBinds.addAll(implicitProjections);

            ancillaryVars = 
                QueryUtils.getDistinctVars(ancillaryVars, impliedBinds);

            // projVars are project vars still lacking a value join. termVars are implied binds
            // that also need lexical values.
            Set<String> projVars = 
                QueryUtils.getDistinctVars(getProjectVars(), impliedBinds);

            Set<String> allVals = new HashSet(getAllLexVars());

            Set<String> termVars = QueryUtils.getCommonVars(impliedBinds,
                                                            allVals);

            // projRest collects termVars that the BGP or a child projects without carrying them as
            // lex vars. Their term columns must still be built in the outer SELECT.
            Set<String> projRest = new HashSet();
            projRest.addAll(QueryUtils.
                     getCommonVars(termVars, 
                                   QueryUtils.getDistinctVars(myBGP.getProjectVars(),
                                                             myBGP.getAllLexVars())));

            for (int i = 0; i < numChildren; i++) {
                SPARQLTreeNode child = getChild(i);
                projRest.addAll(QueryUtils.
                                getCommonVars(termVars,
                                  QueryUtils.
                                      getDistinctVars(child.getProjectVars(),
                                                      child.getAllLexVars())));
            }

            // No outer wrapping is needed.
            if (localNonBGPFilters.isEmpty() && 
                limit < 0 &&
                !pushingMyBGP &&
                ancillaryVars.isEmpty() && projRest.isEmpty()) {

                sqlBuf.append(sql);
            } else {

                // Otherwise the SQL is wrapped as SELECT ... FROM (sql) R WHERE (1=1), followed by
                // value joins, filters and the limit. A pushed BGP puts its WITH clause in front,
                // because translateMyBGP referred to it only by myBgpWithAlias.
                String withClause = "";
                if (pushingMyBGP) {
                    withClause = buildBGPWith();
                } 

                // projectionTerms is the same set object as allVals. So in top-down mode the left
                // lex vars added here are also passed to buildFinalValueJoin below as valuesPush.
                Set<String> projectionTerms = allVals;
                if (leftSQL != null) {
                    projectionTerms.addAll(lex);
                    impliedBinds.addAll(QueryUtils.getDistinctVars(projections,projVars));
                }

                String[] s = new String[] {""};
                String[] f = new String[] {""};
                String[] w = new String[] {""};
                String[] h = new String[] {""};
                HashMap<String, String> valueMap  = new HashMap();
                // Definitely bound vars used for the value join: the caller's leftDef in top-down
                // mode, otherwise this node's own set.
                Set<String> recomputed = leftDef;
                if (leftSQL == null)
                    recomputed = getDefiniteBoundVars();

                buildFinalValueJoin(
                               ancillaryVars, 
                               projVars,
                               recomputed,
                               allVals, 
                               s, f, w, h, valueMap);

                // The right side is empty, so every used var takes the left-only path with alias
                // R. projRest is passed as cumulatedUncertainTriples, and the collected BGP ids
                // are passed as left ids.
                String outSelect   = buildSelect(used, new HashSet(),
                                           impliedBinds, new HashSet(), 
                                           projectionTerms, 
                                           new HashSet(), BGPIds,
                                           new HashSet(),
                                           projRest, "R", "",
                                           h[0]);
                String outFrom    = "FROM (" + sql + ") " + "R";
                String outWhere   = "WHERE (1=1) ";



                outSelect += s[0];
                outFrom += f[0];
                outWhere += w[0];
                // Each bind var object of the local filters adds its alias to FROM as an extra
                // source, named by that same alias.
                for (ASTTripleAtom.BindVar b : getBindVarObjsForFilters(localNonBGPFilters))
                    outFrom += ", " + b.getAlias() + " " + b.getAlias();
               
                sqlBuf.append(withClause);
                sqlBuf.append(outSelect);
                sqlBuf.append("\n");
                sqlBuf.append(outFrom);
                sqlBuf.append("\n");
                sqlBuf.append(outWhere);
                // Filters receive the SQL built so far through setCurrSQL, and the valueMap
                // aliases produced by buildFinalValueJoin.
                String finalWhere = 
                       buildFinalWhere(valueMap, localNonBGPFilters,
                                       sqlBuf.toString(), 
                                       getCumulativeAndPushedVars(),
                                       getProjectVars(), getAllLexVars(),
                                       getCumulativeVars());

                sqlBuf.append(finalWhere);
                // limit is negative when unset. A non-negative limit becomes a ROWNUM bound
                // appended after the filters.
                if (limit >= 0) {
                    sqlBuf.append(" AND ROWNUM <= " + limit);
                }
            } // end of else
        }

        

        return sqlBuf.toString();

    }

    /**
     * Decides whether a child can be translated in top-down mode, taking the parent's accumulated
     * SQL as its left input. outerBGPVars is the parent's used set at that moment. An OPTIONAL
     * child also has to meet the extra checks at the end.
     */
    private boolean isTdwnCompatible(SPARQLTreeNode child, Set<String> outerBGPVars) {
        boolean result = true;
        // conditions for topdown to work: 
        // 1.  child is a simpleSPARQLTreeNode of type 0 or 1
        // 2.  child has no EXISTS filter and no MINUS children
        // 3.  the variables declared in an treenode of type OPTIONAL
        //     are not used by parent or anybody to the left of parent.

        if (!(child instanceof SimpleSPARQLTreeNode))
           result = false;
        else if (child.getType() != 0 &&
                 child.getType() != 1)
           result = false;

        if (result) {
            if (child.hasExistsFilter())
                result = false;
            for (int i = 0; i < child.getNumChildren() && result; i++) {
                if (child.getChild(i).getType() == 2)
                    result = false;
            }
        }

        if (result) {
            // Condition 3 in practice: for each OPTIONAL grandchild, the vars it binds beyond the
            // child's BGP must not already be used on the left. For example, a grandchild binding
            // ?z fails when the parent already uses ?z.
            Set<String> bgpVars = child.getBGPVars();
            for (int i = 0; i < child.getNumChildren() && result; i++) {
                SPARQLTreeNode gd = child.getChild(i);
                if (gd.getType() == 1) {
                    Set<String> childOptionalVars = 
                        new HashSet(gd.getCumulativeVars());
                    childOptionalVars.removeAll(bgpVars);
                    for (String var : childOptionalVars)
                        if (outerBGPVars.contains(var))
                            result = false;
                }
            }

        }

        // An OPTIONAL child must also have no child var filter, and every one of its children must
        // be a simple OPTIONAL node.
        if (result && child.getType() == 1) {
            if (child.hasChildVarFilter())
                result = false;
            for (int i = 0; i < child.getNumChildren() && result; i++) {
                SPARQLTreeNode gggd = child.getChild(i);
                if (!(gggd instanceof SimpleSPARQLTreeNode) || 
                    gggd.getType() != 1) 
                    result = false;
            }

        }

        return result;

    }

    /**
     * Builds a SELECT over the sem_match_nl table function that evaluates this node's SPARQL text,
     * with the left side's rows passed in as a cursor and joined on shared vars. It returns null
     * when no vars are shared, so the caller can fall back to toSQL. toSQL passes its used,
     * projections and lex sets as the three parent sets, and the child's used, project and lex
     * sets as the bgp sets.
     */
    private String getInnerSQL(Set<String> parentUsedVars, Set<String> parentValVars, 
                               Set<String> parentDefVars,
                               Set<String> bgpUsedVars, Set<String> bgpValVars, 
                               Set<String> bgpDefVars,
                               String outerSQL,
                               boolean bond0) {
        // join_vars is one quoted string listing each shared var followed by 1 if it is in
        // parentDefVars, else 0. For example, shared {x} with x in parentDefVars yields the pair x
        // 1.
        Set<String> jv = QueryUtils.getCommonVars(parentUsedVars, bgpUsedVars);

        String dlm = "'";
        StringBuffer jvBuffer = new StringBuffer("");
        StringBuffer innerQBuf = new StringBuffer("");

        int i;
        if (jv.size() > 0) {

            jvBuffer.append(dlm);
            for (String name : jv) {
                QueryUtils.appendToList(jvBuffer, name, " ", dlm);
                if (parentDefVars.contains(name)) {
                    QueryUtils.appendToList(jvBuffer, "1", " ", dlm);
                } else {
                    QueryUtils.appendToList(jvBuffer, "0", " ", dlm);
                }
            }
            jvBuffer.append(dlm);
            innerQBuf.append("cursor(");
            // With bond0 the whole outer SQL is pushed and its rows flow through into the result.
            // Otherwise only the distinct join-var columns are pushed.
            if (bond0) {

                innerQBuf.append(outerSQL);
            } else {
                innerQBuf.append(buildDistinct(jv, parentDefVars, outerSQL));
            }
            innerQBuf.append(")");

            StringBuffer modelBuffer = new StringBuffer(dlm);
            for (i = 0; i < ctx.models.length; i++) {
                QueryUtils.appendToList(modelBuffer, ctx.models[i], " ", dlm);
            }
            modelBuffer.append(dlm);

            Set<String> usedVars = null;
            Set<String> valVars  = null;
            Set<String> defVars  = null;

            // With bond0 the result carries both sides' columns, so the var lists cover the union
            // of the two sides. Otherwise they cover only this node's vars.
            if (bond0) {
                usedVars = QueryUtils.getUnion(parentUsedVars, bgpUsedVars);
                valVars  = QueryUtils.getUnion(parentValVars, bgpValVars);
                defVars  = QueryUtils.getUnion(parentDefVars, bgpDefVars);
            } else {
                usedVars = bgpUsedVars;
                valVars  = bgpValVars;
                defVars  = bgpDefVars;
            }

            // id_vars gets used vars found in neither valVars nor defVars. val_vars gets valVars
            // not in defVars, and term_vars gets defVars that are also in valVars. A var found
            // only in defVars appears in none of the three lists.
            StringBuffer idVars = new StringBuffer(dlm);
            for (String name : usedVars) {
                if (!defVars.contains(name) && !valVars.contains(name)) 
                    QueryUtils.appendToList(idVars, name, " ", dlm);
            }
            idVars.append(dlm);
            StringBuffer valStrings = new StringBuffer(dlm);
            for (String name : valVars) {
                if (!defVars.contains(name)) 
                    QueryUtils.appendToList(valStrings, name, " ", dlm);
            }
            valStrings.append(dlm);
            StringBuffer termVars = new StringBuffer(dlm);
            for (String name : defVars) {
                if (valVars.contains(name)) 
                    QueryUtils.appendToList(termVars, name, " ", dlm);
            }
            termVars.append(dlm);

            StringBuffer indexStatus = new StringBuffer(dlm).append("INVALID").append(dlm);
            StringBuffer rdfOptions  = new StringBuffer("''' ").
                    append("PLUS_RDFT=VC").append(" ").
                    append(ctx.queryOptions).
                    append(" '''");
            StringBuffer defaultGraphs = new StringBuffer(dlm);
            for (String graph: ctx.defaultGraphList)
                QueryUtils.appendToList(defaultGraphs, graph, " ", dlm);
            defaultGraphs.append(dlm);
            StringBuffer namedGraphs = new StringBuffer(dlm);
            for (String name: ctx.namedGraphsList)
                QueryUtils.appendToList(namedGraphs, name, " ", dlm);
            namedGraphs.append(dlm);
            String extra = "";

            // In top-down mode an extra BGP$ id column is added. It is taken from the $RDFVID
            // column of one of this node's used vars, with HashSet order deciding which, or is the
            // constant 1 when there are none. buildOn and buildSelect refer to these BGP$ columns.
            if (ctx.topDownOpt) {
                String id1 = ", 1"; 
                if (bgpUsedVars.size() > 0)
                    id1 = ", " + bgpUsedVars.iterator().next() + "$RDFVID";
                extra = id1 + " AS " + "BGP$" + getBGPId();
            }

            // Arguments are passed by name. List values are quoted, space-separated strings, and
            // the options argument is a fixed option followed by ctx.queryOptions.
            String smSQL = 
                new StringBuffer("").
                append("select SM.*" + extra + " from table(sem_match_nl(").
                append("\nstr_query=>").append(dlm).append(getSparqlText()).append(dlm).
                append(",\nstr_models=>").append(modelBuffer).
                append(",\nstr_index_status=>").append(indexStatus).
                append(",\nstr_options=>").append(rdfOptions).
                append(",\nstr_graphs=>").append(defaultGraphs).
                append(",\nstr_named_graphs=>").append(namedGraphs).
                append(",\nid_vars=>").append(idVars).
                append(",\nval_vars=>").append(valStrings).
                append(",\nterm_vars=>").append(termVars).
                append(",\njoin_vars=>").append(jvBuffer).
                append(",\npushed_results=>").append(innerQBuf).
                append(",\nnetwork_owner=>'").append(ctx.networkOwner).append("'").
                append(",\nnetwork_name=>'").append(ctx.networkName).append("'").
                append(")) SM").toString();
            return smSQL;
        } else {
            return null;
        }
    }

    /**
     * Builds SELECT DISTINCT over outerSQL with one column group per var. A var outside clobVars
     * gives its $RDFVID column. A var in clobVars gives a shortened term expression aliased
     * var$ISCLOB plus its $RDFTERM column. getInnerSQL calls this only with a non-empty set.
     */
    protected static String buildDistinct(Set<String> vars, Set<String> clobVars, String outerSQL) {

        final String isCLOB = "$ISCLOB";
        StringBuffer sqlBuf = new StringBuffer("");
        sqlBuf.append("SELECT DISTINCT ");
        int i = 0;
        for (String var : vars) {
            if (i > 0)
                sqlBuf.append(", ");
            if (!clobVars.contains(var))
                sqlBuf.append(var).append("$RDFVID");
            else {
                sqlBuf.append(QueryUtils.shortenVNforTerm(var + "$RDFCLOB",
                                                  var + "$RDFLANG",
                                                  var + "$RDFLTYP")).append(" AS ").append(var).append(isCLOB).
                    append(",").append(var).append("$RDFTERM");

            }
            i++;
        }
        sqlBuf.append(" FROM(").append(outerSQL).append(")");

        return sqlBuf.toString();
    }

    /**
     * Returns the BGP's SQL and fills the out-parameters with the columns it exposes. Rejected
     * projections and lex vars count as projected because genBGPSubquery adds them. When the BGP
     * is pushed into a WITH clause, only its alias is returned, and toSQL emits the clause itself
     * through buildBGPWith.
     */
    private String translateMyBGP(Set<String> all, Set<String> defBound, 
                                  Set<String> projections, Set<String> lex, 
                                  Set<String> cumPushed, 
                                  boolean[] empty, Set<String> bindsToJoin) 
        throws RDFException {
        String bgpSQL = "";
        int numBGPTriples = myBGP.getNumTriples();

        if (pushingMyBGP) {
            bgpSQL = myBgpWithAlias;
        } else {
            bgpSQL = genBGPSubquery();
        }

        all.addAll(myBGP.getBGPAndPushedVars());
        defBound.addAll(myBGP.getDefiniteBoundAndPushedVars());
        projections.addAll(myBGP.getProjectVars());
        projections.addAll(rejectedBGPProjections);
        // The rejected lex vars are added to the project list so that
        // they are returned by the inner subquery.
        projections.addAll(rejectedBGPLexVars);
        lex.addAll(myBGP.getAllLexVars());
        cumPushed.addAll(myBGP.getBGPVars());
        // True for a BGP with no triples, such as a group made up only of children.
        empty[0] = (numBGPTriples == 0);
        // Vars that are both projected and definitely bound are reported as already bound, so the
        // outer wrapper does not join them for values again.
        bindsToJoin.addAll(QueryUtils.getCommonVars(projections, defBound));

        return bgpSQL;
    }

    /**
     * Collects vars whose ids alone are enough. These are the definitely bound BGP vars the BGP
     * does not need lexically, plus, for each non-optional child, its definitely bound vars it
     * does not need lexically. Children of other types are skipped.
     */
    private Set<String> getDefBoundVidVars() {
        
        Set<String> vars = new HashSet();

        // Definitely bound BGP vars whose lexical values are not required
        Set<String> check = myBGP.getRequiredLexVars();

        for (String var : myBGP.getDefiniteBoundVars()) {
            if (!check.contains(var))
                vars.add(var);
        }

        for (int i = 0; i < getNumChildren(); i++) {
            SPARQLTreeNode child = getChild(i);
            Set<String> gotToKeep = child.getRequiredLexVars();

            if (child.getType() == 0) {
                for (String var : child.getDefiniteBoundVars()) {
                    if (!gotToKeep.contains(var))
                        vars.add(var);
                }
            }
        }
        return vars;
    }

    /**
     * Returns myBGP.toSQL(), wrapped in an outer SELECT over alias R when the BGP refused any
     * filter, projection or lex var. The wrapper keeps the BGP's columns, adds value-join columns
     * for the refused vars, and applies the refused filters in its WHERE clause.
     */
    private String genBGPSubquery() throws RDFException {
        String bgpSQL = myBGP.toSQL();

        // rejected BGP filters, projections and lex vars are put into a subquery.
        if (!rejectedBGPFilters.isEmpty() || 
            !rejectedBGPProjections.isEmpty() || 
            !rejectedBGPLexVars.isEmpty()) {

            Set<String> valVars = new HashSet();
            valVars.addAll(rejectedBGPProjections);
            for (Filter f : rejectedBGPFilters) {
                valVars.addAll(f.getfJoinVars());
            }

            // Refused lex vars need value columns too. Vars the BGP already projects are then
            // removed, since the BGP itself supplies them.
            valVars.addAll(rejectedBGPLexVars);

            // These vars need to be dropped off.
            valVars.removeAll(myBGP.getProjectVars());

            Set<String> allLexVars = myBGP.getAllLexVars();

            // Only refused projections and lex vars receive the full non-id columns. Vars used
            // only by filters get a select column only when they are among the BGP's lex vars.
            Set<String> nonvidVars = new HashSet(rejectedBGPProjections);
            nonvidVars.addAll(rejectedBGPLexVars);


            String[] s = new String[] {""};
            String[] f = new String[] {""};
            String[] w = new String[] {""};
            String[] h = new String[] {""};

            HashMap<String, String> valueMap  = new HashMap();
            buildFinalValueJoin(
                    valVars, nonvidVars, myBGP.getDefiniteBoundVars(), allLexVars, 
                                s, f, w, h, valueMap);

            Set<Integer> BGPIds = new HashSet();
            BGPIds.add(getBGPId());

            // Only left-side sets are given, so each BGP var is selected from R. The value-join
            // hint h[0] is placed in the SELECT.
            String outSelect   = buildSelect(myBGP.getBGPAndPushedVars(),
                                       Collections.<String>emptySet(), 
                                       myBGP.getProjectVars(), 
                                       Collections.<String>emptySet(), 
                                       allLexVars,
                                       Collections.<String>emptySet(), 
                                       BGPIds, 
                                       Collections.<Integer>emptySet(),
                                       "R", "", h[0]);
            String outFrom    = "FROM (" + bgpSQL + ") " + "R";
            String outWhere   = "WHERE (1=1) ";

            outSelect += s[0];
            outFrom += f[0];
            outWhere += w[0];

            bgpSQL = outSelect + "\n" + 
                     outFrom   + "\n" +
                     outWhere;
                     
            // The refused filters are evaluated on the wrapper, using valueMap aliases for the
            // joined values.
            String finalWhere2 = buildFinalWhere(valueMap, rejectedBGPFilters,
                                   bgpSQL, 
                                   myBGP.getBGPAndPushedVars(),
                                   myBGP.getProjectVars(), myBGP.getAllLexVars(),
                                   myBGP.getBGPVars());
            bgpSQL += finalWhere2;
        }

        return bgpSQL;
    }

    /**
     * Builds value-join pieces for valVars through genOuterSelectComponents and returns them in
     * the one-element arrays: extra FROM and WHERE text, SELECT columns and a hint. A var in
     * nonvidVars gets its non-id columns, and a var in valuesPush gets a term column aliased with
     * term_alias; one var may get both. Each column group starts with a comma so it can be
     * appended after an existing list. Column order follows HashMap iteration.
     */
    private void buildFinalValueJoin(Set<String> valVars, Set<String> nonvidVars, 
                                     Set<String> recomputed, Set<String> valuesPush,
                                     String[] select, String[] from, 
                                     String[] where, String[] hint,
                                     Map<String, String> valueMap) {
        Map<String, List<String>> exprMap = new HashMap<String, List<String>>();
        genOuterSelectComponents(valVars, recomputed, exprMap, from, where, valueMap);
        StringBuffer selectBuffer = new StringBuffer("") ;
        String result = "";
        for (Map.Entry<String, List<String>> e : exprMap.entrySet()) {
            if (nonvidVars.contains(e.getKey())) {

                selectBuffer.append(",\n");
                result = buildNonVidSelect(e.getKey(), e.getValue());
                selectBuffer.append(result);
            }

            if (valuesPush.contains(e.getKey())) {

                selectBuffer.append(", ");
                result = buildRDFTForVar("", e.getKey(), exprMap,
                                         false, true, false, true);
                result = QueryUtils.buildAliasExpr(ctx, result, e.getKey() + term_alias);
                selectBuffer.append(result);
            }
        }
        select[0] = selectBuffer.toString();
        // The hint comes from the BGP, built from the valueMap aliases and relative to alias R.
        hint[0] = myBGP.getValueJoinHint(valueMap.values(), "R");
    }

    /**
     * Emits the var's columns under every suffix in vidAliases except the id suffix at index 1,
     * taking expression i from ops, so ops must hold at least eight entries. Index 0 uses the bare
     * var name as its alias and carries no leading comma.
     */
    private String buildNonVidSelect(String var, List<String> ops) {

        StringBuffer nonVidBuf = new StringBuffer("");
        String[] vidAliases = { "", vid_alias, prefix_alias, 
                                suffix_alias, vtype_alias, 
                                longLit_alias, litType_alias, 
                                langType_alias };
        for (int i = 0; i < vidAliases.length; i++) {
            if (i == 1) continue;
            if (i > 0)
                nonVidBuf.append(", ");
            nonVidBuf.append(QueryUtils.
                             buildAliasExpr(ctx, ops.get(i), 
                                            var + vidAliases[i]));
        }
        return nonVidBuf.toString();
    }


    /**
     * Wraps genBGPSubquery in a WITH clause named myBgpWithAlias. This matches the alias
     * translateMyBGP returns when pushingMyBGP is set.
     */
    private String buildBGPWith() throws RDFException {
        StringBuffer sb = new StringBuffer("");
        sb.append("WITH " + myBgpWithAlias + " AS (\n");
        sb.append(genBGPSubquery());
        sb.append("\n)\n");
        return sb.toString();
    }

    /**
     * Renders each filter against alias R. Cumulative vars map to R.var, and valueMap entries
     * override them for value-joined vars. Each filter is first given the surrounding SQL and var
     * sets, and its condition is parenthesised and joined to the others with AND.
     */
    private String buildFinalWhere(Map<String, String> valueMap, List<Filter> filters, String outSQL, 
                                   Set<String> allVars, Set<String> projVars,
                                   Set<String> lexVars, Set<String> bgpVars) 
                                   throws RDFException {
        StringBuffer sb = new StringBuffer("");

        Map<String, String> aliasMap = buildFilterAliasMap(getCumulativeVars(), 
                                                 new HashSet(), "R", "");
        aliasMap.putAll(valueMap);
        for (Filter f : filters) {
            f.setCurrSQL(outSQL, allVars, projVars, lexVars, bgpVars);
            QueryUtils.appendToList(sb, "(" + f.toSQL(aliasMap,ctx.funcTypeMap ,ctx.funcHandMap) + ")", " AND\n", "dummy");
        }
        return sb.toString();

    }

    /**
     * Maps each right-side var to right.var and every other cumulative var to left.var. A var
     * present in both sets maps to the right side.
     */
    private Map<String, String> buildFilterAliasMap(Set<String> cumulative, Set<String> cumulativeRight, 
                                                String left, String right) {
        Map<String,String> filterAliasMap = new HashMap();
        for (String s : cumulativeRight)
            filterAliasMap.put(s, right + "." + s);
        for (String s : QueryUtils.getDistinctVars(cumulative, cumulativeRight))
            filterAliasMap.put(s, left + "." + s);
        return filterAliasMap;
    }

    /**
     * Builds the output columns for a var present on both sides of a join. buildSelect passes the
     * left and right projection sets as usedVars and usedNullVars, and the left and right lex sets
     * as usedRight and notNulls. So leftValue bits 1 and 2 mean projected left or right, and
     * rightValue bits 1 and 2 mean lex left or right.
     */
    private String buildCoalesceForVar(String left, String right, String var,
                                       Set<String> usedVars, Set<String> usedNullVars,
                                       Set<String> usedRight, Set<String> notNulls
                                       ) {
        StringBuffer ans = new StringBuffer("");
        String leftExpr = "";
        String rightExpr = "";

        int leftValue = 0;
        if (usedVars.contains(var))
            leftValue++;

        if (usedNullVars.contains(var))
            leftValue += 2;

        int rightValue = 0;
        if (usedRight.contains(var))
            rightValue++;

        if (notNulls.contains(var))
            rightValue += 2;

        // Column 0 is always emitted. Columns 1 to 7 are added when the var is projected or lex on
        // either side.
        int highEnd    = 1;

        if ((leftValue > 0) || (rightValue > 0)) {
            highEnd     = 8;
        }

        boolean leftVid = false;
        if (((leftValue & 1) == 1) || ((rightValue & 1) == 1))
            leftVid = true;
        boolean leftLex = false;
        if (((leftValue & 2) == 2) || ((rightValue & 2) == 2))
            leftLex = true;

        // From column 1 on, a COALESCE is used only when both leftVid and leftLex hold; otherwise
        // the one flagged side is read directly. For example, a var projected only on the left
        // gives leftValue 1 and rightValue 0, so column 0 is COALESCE(left, right) and columns 1
        // to 7 come from left.
        for (int i = 0; i < highEnd; i++) {
            String expr;
            if (i != 0 && (!leftVid || !leftLex)) {
                if (leftVid) {
                    expr = left + "." + var + varProjColumns[i];
                } else {
                    expr = right + "." + var + varProjColumns[i];
                }
            } else {

                rightExpr = right + "." + var + varProjColumns[i];
                leftExpr = left + "." + var + varProjColumns[i];
                expr = "COALESCE (" + leftExpr + ", " + rightExpr + ") ";
            }
            QueryUtils.appendToList(ans, QueryUtils.buildAliasExpr(ctx, expr, var + varProjColumns[i]), ", ", "");
        }

        // Column 8 appears only for lex vars. rightValue 3 (lex on both sides) gives a COALESCE, 1
        // gives the left column and 2 gives the right column.
        if (rightValue > 0) {
            String expr;
            if ((rightValue&3) > 2){
                // present on both sides
                leftExpr = left + "." + var + varProjColumns[8];
                rightExpr = right + "." + var + varProjColumns[8];
                expr = "COALESCE (" + leftExpr + ", " + rightExpr + ") ";
            } else if ((rightValue&1) > 0){
                // present on the left side only
                expr = left + "." + var + varProjColumns[8];
            } else {
                expr = right + "." + var + varProjColumns[8];
            }
            QueryUtils.appendToList(ans, QueryUtils.buildAliasExpr(ctx, expr, var + varProjColumns[8]), ", ", "");

        }

        return ans.toString();
        
    }

    /**
     * Overload with no BGP ids and no uncertain-triple vars.
     */
    private String buildSelect(Set<String> usedVars,
                               Set<String> usedRight,
                               Set<String> projectionLeft, 
                               Set<String> projectionRight, 
                               Set<String> lex, 
                               Set<String> rightLex, 
                               String left, 
                               String right,
                               String hint) {
        final Set<String> emptySet = Collections.<String>emptySet();
        final Set<Integer> emptyIds = Collections.<Integer>emptySet();
        return buildSelect(usedVars, usedRight,
                           projectionLeft, projectionRight,
                           lex, rightLex, emptyIds, emptyIds, emptySet,
                           left, right, hint);
    }

    /**
     * Overload without uncertain-triple vars.
     */
    private String buildSelect(Set<String> usedVars,
                               Set<String> usedRight,
                               Set<String> projectionLeft, 
                               Set<String> projectionRight, 
                               Set<String> lex, 
                               Set<String> rightLex, 
                               Set<Integer> leftBGPIds,
                               Set<Integer> rightBGPIds,
                               String left, 
                               String right,
                               String hint) {
        final Set<String> emptySet = Collections.<String>emptySet();
        return 
            buildSelect(usedVars, usedRight, projectionLeft, projectionRight,
                        lex, rightLex, leftBGPIds, rightBGPIds, emptySet,
                        left, right, hint);
    }

    /**
     * Overload without BGP ids.
     */
    private String buildSelect(Set<String> usedVars,
                               Set<String> usedRight,
                               Set<String> projectionLeft, 
                               Set<String> projectionRight, 
                               Set<String> lex, 
                               Set<String> rightLex, 
                               Set<String> cumulatedUncertainTriples,
                               String left, 
                               String right,
                               String hint) {
        final Set<Integer> emptyIds = Collections.<Integer>emptySet();
        return buildSelect(usedVars, usedRight, projectionLeft, projectionRight,
                            lex, rightLex, emptyIds, emptyIds, cumulatedUncertainTriples,
                            left, right, hint);

    }

    /**
     * Splits vars into left-only, common and right-only sets. One-sided vars take their own side's
     * columns through buildSelectForVar, and common vars take the coalesced columns. When the left
     * side contributes no vars at all, right.* is selected instead, preceded by left.* in top-down
     * mode. An empty list yields SELECT 1 so the statement stays valid.
     */
    private String buildSelect(Set<String> usedVars,
                               Set<String> usedRight,
                               Set<String> projectionLeft, 
                               Set<String> projectionRight, 
                               Set<String> lex, 
                               Set<String> rightLex, 
                               Set<Integer> leftBGPIds,
                               Set<Integer> rightBGPIds,
                               Set<String> cumulatedUncertainTriples, String left, 
                               String right, String hint) {

        StringBuffer selectBuf = new StringBuffer("");

        Set<String> leftOnly  = QueryUtils.getDistinctVars(usedVars, usedRight);
        Set<String> common      = QueryUtils.getCommonVars(usedVars, usedRight);
        Set<String> rightOnly = QueryUtils.getDistinctVars(usedRight, usedVars);

        if (leftOnly.size() == 0 && common.size()==0  && rightOnly.size() > 0) {

            String prefix_r1 = "";
            if (ctx.topDownOpt)
                prefix_r1 = left + ".*, ";
            QueryUtils.appendToList(selectBuf,
                                    prefix_r1 + right + ".*", ",\n", "");
        } else {
            String t = "";
            for (String var : leftOnly) {
                t = buildSelectForVar(left, var, projectionLeft, lex, cumulatedUncertainTriples);
                QueryUtils.appendToList(selectBuf, t, ",\n", "");
            }

            for (String var : common) {
                t = buildCoalesceForVar(left, right, var, projectionLeft, projectionRight, 
                                        lex, rightLex);
                QueryUtils.appendToList(selectBuf, t, ",\n", "");
            }

            for (String var : rightOnly) {
                t = buildSelectForVar(right, var, projectionRight, rightLex, cumulatedUncertainTriples);
                QueryUtils.appendToList(selectBuf, t, ",\n", "");
            }

            // These BGP$ columns let a later optional join test r1.BGP$id IS NOT NULL, as buildOn
            // does.
            if (ctx.topDownOpt) {

                for (Integer id : leftBGPIds) {
                    QueryUtils.appendToList(selectBuf, "BGP$" + id,
                                            ",\n", "");
                }
                for (Integer id : rightBGPIds) {
                    QueryUtils.appendToList(selectBuf, "BGP$" + id,
                                            ",\n", "");
                }
            }
            
            // append the context information
            if ((ctx.contextFlags & 3) > 0) {
                // When a right side exists, the context column is taken from whichever side is not
                // null.
                if (right.equals(""))  //left subtree, use left column value directly
                    QueryUtils.appendToList(selectBuf, " " + left + ".T0_CTXT2 as T0_CTXT2 ", ",\n ", "");                
                else
                    QueryUtils.appendToList(selectBuf, " nvl(" + left + ".T0_CTXT2, " + right + ".T0_CTXT2) as T0_CTXT2 ", ",\n ", "");
            }
        }

        if (selectBuf.length() == 0)
            selectBuf.append("1\n"); 
        return "SELECT " + hint + " " + selectBuf.toString();
    }


    /**
     * Builds the SELECT list of a row-less query. Each var gets NULL columns, their count
     * depending on whether it is bound and lex (see buildAllNullSelectForVar). NULL context and
     * BGP$ id columns are added when those options are on, so the column names match what a real
     * translation would expose.
     */
    private String buildAllNullSelect(Set<String> allVars, 
                                      Set<String> boundVars,
                                      Set<String> nullBoundVars) {
        StringBuffer selectBuf = new StringBuffer("");

        String t = "";
        for (String var : allVars) {
            t = buildAllNullSelectForVar(var, boundVars, nullBoundVars);
            QueryUtils.appendToList(selectBuf, t, ",\n", "");
        }

        if ((ctx.contextFlags & 3) > 0) {
            QueryUtils.appendToList(selectBuf, "NULL as T0_CTXT2 ", ",\n ", "");
        }

        if (ctx.topDownOpt) {
            QueryUtils.appendToList(selectBuf, "NULL as " + "BGP$" + getBGPId(),
                                            ",\n", "");
        }

        if (selectBuf.length() == 0)
            selectBuf.append("1\n"); 
        return "SELECT " + selectBuf.toString();
    }

    /**
     * Column count per var is 1 when the var is not in boundVars, 8 when it is, and 9 when it is
     * also in nullBoundVars. toSQL passes project vars and lex vars, so a projected lex var gets
     * columns 0 to 8 and an unprojected var only column 0. Each value comes from
     * buildNullValueForVar with lower end 7.
     */
    private String buildAllNullSelectForVar(String var, Set<String> boundVars,
                                            Set<String> nullBoundVars) {

        StringBuffer selBuf = new StringBuffer("");
        String expr = "";

        int k = 0;
        int i;
        int lowerEnd =  7;
        int maxEnd    = 7;
        if (boundVars.contains(var)) {
            maxEnd = 8;
            if (nullBoundVars.contains(var)) {
                maxEnd = 9;
            } 
        } else {
            maxEnd = 1;
        }

        for (i = k; i < maxEnd; i++) {
            expr = buildNullValueForVar(i,k,lowerEnd);
            expr = QueryUtils.
                        buildAliasExpr(ctx, expr, var + varProjColumns[i]);
            QueryUtils.appendToList(selBuf, expr, ", ", "");

        }

        return selBuf.toString();
    }

    /**
     * Joins left as r1 and right as r2. Type 1 (OPTIONAL) uses LEFT OUTER JOIN and every other
     * type INNER JOIN. The fixed aliases are what buildOn relies on.
     */
    private String buildFrom(String left, String right, int type) {
        StringBuffer fromBuf = new StringBuffer("");
        String joinType = "INNER JOIN";
        // type 1 is OPTIONAL
        if (type == 1)
            joinType = "LEFT OUTER JOIN";
        fromBuf.append("FROM (").append(left).append(") ").append("r1");
        fromBuf.append("\n").append(joinType).append("\n(").append(right).
            append(") ").append("r2");
        return fromBuf.toString();
    }

    /**
     * Builds the ON clause of an r1/r2 join from four parts. It has one equality per shared var, a
     * context-column condition when context flags are set, and the join filters rendered against
     * r1 and r2. In top-down mode it can also add an optional-null indicator. An empty clause
     * becomes ON ((1=1)).
     */
    private String buildOn(Set<String> usedVars, Set<String> usedRight,
                           Set<String> defVars, Set<String> defRight,
                           Set<String> valVars, Set<String> valRight,
                           Set<String> cumulativeVars,
                           Set<String> cumulatedUncertainTriples,
                           List<Filter> filters,
                           boolean emptyBGP,
                           int type, int bgpIdToFilterOnOptionalNull ) 
        throws RDFException {
        StringBuffer onBuf = new StringBuffer("");
        Set<String> joinVars = QueryUtils.getCommonVars(usedVars, usedRight);
        String t = "";


        // We build a series filters where the right is null or
        // the left is a coalesce of the two.  This ensures that
        // the variable is defined from the outside and can be used
        // in projections.
        for (String var : joinVars) {
            t = "";
            String leftExpr = "r1" + "." + var + vid_alias;
            String rightExpr = "r2" + "." + var + vid_alias;
            String nullMarker = "0";
            // When both sides carry lex values, the term columns are compared, with a string null
            // marker. Otherwise the id columns are compared, with 0 as the marker. When only one
            // side carries lex values, that side's term is turned into an id through
            // buildRes2VidCall on valuesTab.
            if (valVars.contains(var) && valRight.contains(var)) {
                leftExpr = "r1" + "." + var + term_alias;
                rightExpr = "r2" + "." + var + term_alias;
                nullMarker = "'RDF$NULL'";
            } else if (valVars.contains(var)) {
                leftExpr = buildRes2VidCall("r1" + "." + var + term_alias, 
                                            "r1" + "." + var + litType_alias,
                                            "r1" + "." + var + langType_alias,
                                            valuesTab);
            } else if (valRight.contains(var)) {
                rightExpr = buildRes2VidCall("r2" + "." + var + term_alias, 
                                             "r2" + "." + var + litType_alias,
                                             "r2" + "." + var + langType_alias,
                                             valuesTab);
            }
            // There are three equality styles. Plain equality is used when null joins are
            // disabled. With optJoinFlags bit 1, equality is ORed with IS NULL for each side not
            // definitely bound. Otherwise each such side becomes COALESCE(own, other, marker), so
            // a NULL side matches the other's value. For example, x definitely bound only on r2
            // gives (COALESCE(r1.x, r2.x, 0) = r2.x) on the id columns.
            if (ctx.disableNullJoin)
                t += "(" + leftExpr + " = " + rightExpr + ")";
            else if ((ctx.optJoinFlags & 1) > 0) {
                // equality with explicit NULL checks
                t += "(" + leftExpr + " = " + rightExpr;
                if (!defVars.contains(var))
                    t += " OR " + leftExpr + " IS NULL";
                if (!defRight.contains(var))
                    t += " OR " + rightExpr + " IS NULL";
                t += ")";
            } else {

                String leftSide = leftExpr;
                if (!defVars.contains(var))
                    leftSide = "COALESCE(" + leftExpr + "," + rightExpr + "," +nullMarker+ ")";
                String rightSide = rightExpr;
                if (!defRight.contains(var))
                    rightSide = "COALESCE(" + rightExpr + "," + leftExpr + "," +nullMarker+ ")";
                t += "(" + leftSide + " = " + rightSide + ")";
            }
            QueryUtils.appendToList(onBuf, t, " AND\n", "");
        }

        // By operator precedence this reads as (emptyBGP and flag value 1 or 2) or flag value 2.
        // Those cases compare the context column with a NULL-tolerant COALESCE. Flag value 1 alone
        // otherwise requires plain equality.
        if (emptyBGP && (ctx.contextFlags & 3) > 0 || 
                        ((ctx.contextFlags & 2) > 0)){
            t = "(coalesce(r1.T0_CTXT2,r2.T0_CTXT2,'RDFCTX$NULLCTX') = " +
                    "coalesce(r2.T0_CTXT2,r1.T0_CTXT2,'RDFCTX$NULLCTX'))";
            QueryUtils.appendToList(onBuf, t, " AND\n", "");
        }
        else if ((ctx.contextFlags & 1) > 0) {
            t = "(r1.T0_CTXT2 = r2.T0_CTXT2)";
            QueryUtils.appendToList(onBuf, t, " AND\n", "");
        }

        // Filter vars bound by the right side are read from r2, and all other cumulative vars from
        // r1.
        Map<String, String> filterAliasMap = 
            buildFilterAliasMap(cumulativeVars, cumulatedUncertainTriples, "r1", "r2");


        for (Filter f : filters) {
            t = "(" + f.toSQL(filterAliasMap,ctx.funcTypeMap, ctx.funcHandMap) + ")";
            QueryUtils.appendToList(onBuf, t, " AND\n", "");
        }

        String indicator = "";
        // Applies only in top-down mode with type 1 and a non-negative id. It adds r1.BGP$id IS
        // NOT NULL, so right rows attach only to left rows where that BGP produced a match.
        if (ctx.topDownOpt) {
            indicator = "";
            if (type == 1) {
                if (bgpIdToFilterOnOptionalNull >= 0) {
                    indicator = "r1.BGP$" + bgpIdToFilterOnOptionalNull + " IS NOT NULL";
                    QueryUtils.appendToList(onBuf, indicator,
                            " AND\n", "");
                }
            }
        }

        if (onBuf.length() == 0)
            onBuf.append("(1=1)");

        onBuf.insert(0, "ON (");
        onBuf.append(")");

        return onBuf.toString();
    }

    /**
     * Applies a MINUS child by keeping the left rows that have no matching right row on the shared
     * vars. It uses NOT EXISTS, or NOT IN when disableNotExists is set, via
     * buildMaskedInListClause. The shared vars are those in both usedLeft and cumPushedLeft, and
     * toSQL fills the latter with the child's used vars. With no shared vars the left SQL is
     * returned unchanged, as SPARQL MINUS removes nothing when no variables are shared.
     */
    private String wrapForMinus(Set<String> usedLeft, Set<String> cumPushedLeft,
                                Set<String> defVarsLeft, Set<String> defPushedLeft,
                                Set<String> projectionLeft, Set<String> projectionRight,
                                Set<String> lexLeft, Set<String> lexRight,
                                Set<Integer> BGPIdsLeft,
                                String leftSQL, String rightSQL,
                                String leftAlias, String rightAlias, 
                                String hint) throws RDFException {
        StringBuffer sqlBuf = new StringBuffer("");

        Set<String> jv = QueryUtils.getCommonVars(usedLeft, cumPushedLeft);

        if (!jv.isEmpty()) {

            Set<String> emptySet = Collections.<String>emptySet();

            String leftSelect  = buildSelect(usedLeft, emptySet,
                                             projectionLeft, emptySet, 
                                         lexLeft, emptySet, 
                                         BGPIdsLeft, Collections.<Integer>emptySet(), leftAlias,
                                         "", "");

            String leftFrom  = "FROM (" + leftSQL + ") " + leftAlias;

            String[] jvArray = jv.toArray(new String[0]);

            String[] leftJV = new String[jv.size()];
            String[] leftVals = new String[jv.size()];
            String[] rightJV = new String[jv.size()];
            String[] rightVals = new String[jv.size()];

            // For each shared var, chooses expressions that can be compared. Both sides lex: term
            // columns, with values '0'. One side lex: that side's term is turned into a numeric id
            // and compared with the other side's id. Neither side lex: ids on both sides. The last
            // two cases use values -1.
            for (int i = 0; i < jvArray.length; i++) {

                String var = jvArray[i];

                if (lexLeft.contains(var) && lexRight.contains(var)) {
                    leftJV[i] = leftAlias + "." + var + "$RDFTERM";
                    leftVals[i] = "'0'";
                    rightJV[i] = rightAlias + "." + var + "$RDFTERM";
                    rightVals[i] = "'0'";
                } else {
                    if (lexLeft.contains(var)) {
                        leftJV[i] = QueryUtils.
                                wrapSQLforNumeric(
                                    buildRes2VidCall(leftAlias + 
                                                     "." + var + "$RDFTERM",
                                                     leftAlias + "." + var + 
                                                     "$RDFLTYP",
                                                     leftAlias + "." + var + 
                                                     "$RDFLANG",
                                                     valuesTab));
                        leftVals[i] = "-1";
                        rightJV[i]   = rightAlias + 
                            "." + var + "$RDFVID";
                        rightVals[i] = "-1";
                    } else if (lexRight.contains(var)) {
                        leftJV[i]   = leftAlias + 
                            "." + var + "$RDFVID";
                        leftVals[i] = "-1";
                        rightJV[i] = QueryUtils.
                                wrapSQLforNumeric(
                                    buildRes2VidCall(rightAlias + 
                                                     "." + var + "$RDFTERM",
                                                     rightAlias + "." + var + 
                                                     "$RDFLTYP",
                                                     rightAlias + "." + var + 
                                                     "$RDFLANG",
                                                     valuesTab));
                        rightVals[i] = "-1";
                    } else {
                        leftJV[i] = leftAlias + "." + var + "$RDFVID";
                        leftVals[i] = "-1";
                        rightJV[i]   = rightAlias + 
                            "." + var + "$RDFVID";
                        rightVals[i] = "-1";
                    }
                }
            }

            String pred = "NOT EXISTS";
            if (ctx.disableNotExists)
                pred = "NOT IN";
            StringBuffer whereBuf = new StringBuffer("");
            whereBuf.append("WHERE ((");
            whereBuf.append(QueryUtils.
                            buildMaskedInListClause(jvArray, defVarsLeft, 
                                        defPushedLeft,
                                        leftJV,
                                        rightJV, 
                                        leftVals, 
                                        rightVals, 
                                        rightSQL, rightAlias,
                                        pred, "AND", false, hint, ctx));

            whereBuf.append(")");
            // When none of the shared vars is in defVarsLeft, a left row whose join expressions
            // are all NULL is also kept, through an OR on their COALESCE. Numeric expressions go
            // through buildSafeToChar so all COALESCE arguments share a type.
            boolean noNulls = true;
            for (String var : jv) {
                if (defVarsLeft.contains(var)) {
                    noNulls = false;
                    break;
                }
            }
            if (noNulls) {
                StringBuffer coalesceLeft = new StringBuffer("");
                if (leftJV.length > 1) {
                    String t = "";
                    coalesceLeft.append("COALESCE(");
                    for (int i = 0; i < leftJV.length; i++) {
                        if (leftVals[i].startsWith("'"))
                            t = leftJV[i];
                        else
                            t = QueryUtils.buildSafeToChar(leftJV[i]);

                        QueryUtils.appendToList(coalesceLeft, 
                                t, ",", "COALESCE(");
                    }
                    coalesceLeft.append(")");
                } else {
                    coalesceLeft.append(leftJV[0]);
                }
                whereBuf.append(" OR (" + coalesceLeft.toString() + " IS NULL)");
            }
            whereBuf.append(")"); // close the outer paren of the WHERE clause

            sqlBuf.append(leftSelect).append("\n");
            sqlBuf.append(leftFrom).append("\n");
            sqlBuf.append(whereBuf.toString());
        } else {
            // No shared vars, so the MINUS child cannot remove any row.
            sqlBuf.append(leftSQL);
        }

        return sqlBuf.toString();
    }
}
