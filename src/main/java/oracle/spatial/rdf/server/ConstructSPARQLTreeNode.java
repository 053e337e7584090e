package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * CONSTRUCT tree node
 *
 */
public class ConstructSPARQLTreeNode extends AbstractSPARQLTreeNode implements TemplateSPARQLTreeNode {

    // Number of columns per triple in UNPIVOT (4 terms, COLS_PER_VAR each)
    private static final int TOTAL_RET_COLS = 4 * 10;

    // Total number of columns in narrow UNPIVOT mode
    private static final int CUT_TOTAL_RET_COLS = 8 + 4;

    // Maximum number of columns before switching to narrow UNPIVOT mode
    private static final int MAX_NUMB_COLS = 1000;

    /**
     * Each term uses ten columns in the wide projection: eight components, then RDFTERM and
     * RDFCLBT.
     */
    private static final int COLS_PER_VAR = 10;

    private static final int ID_COL_IDX = 1;

    private static final int CLOB_COL_IDX = 5;

    private static final int TOTAL_CLOB_COLS = 8;

    private static final int CUT_TOTAL_CLOB_COLS = 4;

    private static final String MASK_COL_FLAG = "-1";

    /**
     * This is the concatenation of a masked expression and a masked alias, used to recognise slots
     * to skip.
     */
    private static final String MASK_PROJ_FLAG = MASK_COL_FLAG + MASK_COL_FLAG;

    // Basic graph patterns within the construct template
    private List<QuadBGP> bgpList;

    private boolean newBGPonTB;

    private int currBGPIdx;

    // A list of triples in the template
    private List<Quad> tbList;

    private boolean rdfTermsOnly;

    private boolean plusRDFTerms;

    // To be used instead of body SQL, if not empty
    private String bindingsSQL;

    // Subject column projected
    private boolean subjProjected;

    // Predicate column projected
    private boolean predProjected;

    // Object column projected
    private boolean objProjected;

    // Graph column projected
    private boolean graphProjected;

    Set<String> subjVars;

    Set<String> predVars;

    Set<String> objVars;

    Set<String> graphVars;


    public ConstructSPARQLTreeNode(int ridx, SQLGenContext ctx,
            int sqlGenFlags, boolean rdfTermsOnly, boolean plusRDFTerms,
            String bindingsSQL) {
        super(ridx, ctx, sqlGenFlags);
        this.rdfTermsOnly = rdfTermsOnly;
        this.plusRDFTerms = plusRDFTerms;
        bgpList = new ArrayList<QuadBGP>();
        newBGPonTB = true;
        currBGPIdx = -1;

        tbList = null;

        this.bindingsSQL = bindingsSQL;

        subjProjected = false;
        predProjected = false;
        objProjected = false;
        graphProjected = false;

        /* Sets with variable names used in the template */
        subjVars = new HashSet<String>();
        predVars = new HashSet<String>();
        objVars = new HashSet<String>();
        graphVars = new HashSet<String>();
    }

    @Override
    public void openBGP() {
        /* Flag to allocate a new QuadBGP on the following addTB */
        newBGPonTB = true;
    }

    @Override
    public void closeBGP() {
        /* Flag to allocate a new QuadBGP on the following addTB */
        newBGPonTB = true;
        // The graph is cleared so that a BGP opened later does not inherit the graph of a closed
        // GRAPH block.
        setActiveGraph(null);
    }

    @Override
    public boolean containsEmptyBGP() {
        for (int i = 0; i < getNumChildren(); ++i) {
            SPARQLTreeNode c = getChild(i);
            if (c.containsEmptyBGP())
                return true;
        }
        return false;
    }

    @Override
    public void setProjections() throws RDFException {
        /* Check we have just one children */
        if (getNumChildren() != 1)
            throw new RDFException("Invalid number of children under " +
            "ConstructSPARQLTreeNode");

        SPARQLTreeNode c = getChild(0);

        /* Set projection variables in our children */

        /* Variables in the CONSTRUCT template */
        Set<String> templateVars = new HashSet<String>();
        for (Quad qq : getTBList()) {

            TriplesBlock tb = qq.triple;

            /* Handle variables in the subject of TB */
            TriplesBlock.Element tbElem = tb.getSubject();
            if (tbElem.isVariable()){
                templateVars.add(tbElem.getName());
                subjVars.add(tbElem.getName());
            } else if (!ctx.constructNoConstProj) {
                subjProjected = true;
            }
            /* Handle variables in the predicate of TB */
            tbElem = tb.getPredicate();
            if (tbElem.isVariable()){
                templateVars.add(tbElem.getName());
                predVars.add(tbElem.getName());
            } else if (!ctx.constructNoConstProj) {
                predProjected = true;
            }
            /* Handle variables in the object of TB */
            tbElem = tb.getObject();
            if (tbElem.isVariable()){
                templateVars.add(tbElem.getName());
                objVars.add(tbElem.getName());
            } else if (!ctx.constructNoConstProj) {
                objProjected = true;
            }
            /* Handle variables or values for the graph of qq */
            if (qq.graph != null) {
                tbElem = TriplesBlock.getElementForNode(qq.graph, ctx);
                if(tbElem.isVariable()) {
                    templateVars.add(tbElem.getName());
                    graphVars.add(tbElem.getName());
                } else if (!ctx.constructNoConstProj) {
                    graphProjected = true;
                }
            }
        }

        /* If CONSTRUCT strict mode, project subject, predicate and graph columns */
        if (ctx.constructStrict) {
            subjProjected = true;
            predProjected = true;
            graphProjected = true;
        }

        /* Get all variables in the CONSTRUCT body */
        Set<String> bodyVars = getAllLexVars();

        /* If not projecting already, check subject variables */
        if (!subjProjected && QueryUtils.containsAny(bodyVars, subjVars))
            subjProjected = true;

        /* If not projecting already, check predicate variables */
        if (!predProjected && QueryUtils.containsAny(bodyVars, predVars))
            predProjected = true;

        /* If not projecting already, check object variables */
        if (!objProjected && QueryUtils.containsAny(bodyVars, objVars))
            objProjected = true;

        /* If not projecting already, check graph variables */
        if (!graphProjected && QueryUtils.containsAny(bodyVars, graphVars))
            graphProjected = true;

        /* A requested column other than the ID forces projection of its term */
        for (int pschIdx = 0; pschIdx < ctx.pIDs.length; ++pschIdx) {
            // pIDs encode a term and a column as term * COLS_PER_VAR + column, so 23 means column
            // 3 of the object (23 / 10 = 2). Ids of TOTAL_RET_COLS (40) or more lie outside the
            // four terms and are ignored, and asking for only the ID column (remainder ID_COL_IDX)
            // does not force projection.
            if (ctx.pIDs[pschIdx] < TOTAL_RET_COLS &&
                ctx.pIDs[pschIdx] % COLS_PER_VAR != ID_COL_IDX) {
                /* Check which primary term is being projected */
                if (ctx.pIDs[pschIdx] / COLS_PER_VAR == 0) {
                    subjProjected = true;
                } else if (ctx.pIDs[pschIdx] / COLS_PER_VAR == 1) {
                    predProjected = true;
                } else if (ctx.pIDs[pschIdx] / COLS_PER_VAR == 2) {
                    objProjected = true;
                } else if (ctx.pIDs[pschIdx] / COLS_PER_VAR == 3) {
                    graphProjected = true;
                }
            }
        }

        /* Template variables not defined in the body are an error */
        Set<String> projVars = QueryUtils.getDistinctVars(templateVars, c.getCumulativeVars());
        // Only the first undefined variable is reported; any one is enough to reject the query.
        if (projVars.isEmpty() == false) {
            Iterator<String> it = projVars.iterator();
            if (it.hasNext()) {
                String str = it.next();
                throw new RDFException("CONSTRUCT template variable ?" + str + " is undefined");
            }
        }

        if (subjProjected) {
            c.addProjectVars(subjVars);
        }
        if (predProjected) {
            c.addProjectVars(predVars);
        }
        if (objProjected) {
            c.addProjectVars(objVars);
        }
        if (graphProjected) {
            c.addProjectVars(graphVars);
        }

        /* call recursively */
        c.setProjections();
    }

    @Override
    public void setActiveGraph(ASTTripleAtom graph) {
        activeGraph = graph;
    }

    @Override
    public void addTriplesBlock(SPARQLTriplesBlock tb) {
        /* New QuadBGP is created if a new BGP was flagged */
        if (newBGPonTB) {
            BasicGraphPattern qquad = new BasicGraphPattern();
            bgpList.add(new QuadBGP(activeGraph, qquad));
            currBGPIdx += 1;
            newBGPonTB = false;
        }

        // The guard above keeps currBGPIdx valid: openBGP and the constructor set newBGPonTB, so
        // the first call always allocates a QuadBGP before it is indexed.
        bgpList.get(currBGPIdx).bgp.addTriplesBlock(tb, ctx);
    }

    @Override
    public String toSQL() throws RDFException {
        String res = "";

        List<Quad> tripleBlockList = getTBList();

        if (tripleBlockList.size() == 0)
            throw new RDFException("An empty CONSTRUCT template " + "is not allowed");

        if (getNumChildren() != 1 )
            throw new RDFException("Unexpected number of children " + "under ConstructSPARQLTreeNode");

        String childSQL;

        // Precomputed bindings SQL, when non-empty, replaces the child's SQL as the body.
        if (bindingsSQL != null && bindingsSQL.length() > 0) {
            childSQL = bindingsSQL;
        } else {
            SPARQLTreeNode c = getChild(0);
            childSQL = c.toSQL();
        }
        /* Build the final UNPIVOT expression */
        res = buildUnPivot(childSQL);
        return res;
    }

    /**
     * The list is built once and cached. Triples added after the first call are not reflected, so
     * it must not be called until the template is complete.
     */
    private List<Quad> getTBList() {
        if (tbList == null) {
            tbList = new ArrayList<Quad>();
            if (bgpList != null) {
                for (QuadBGP qquad: bgpList)
                    for (TriplesBlock tb: qquad.bgp.getTriplesList()) {
                        tbList.add(new Quad(qquad.graph, tb));
                    }
            }
        }
        return tbList;
    }

    /**
     * Given the SQL representation of the body, builds the unpivot expression
     * @param sqlBody SQL representation of the body
     * @return The SQL representation of the CONSTRUCT expression
     */
    private String buildUnPivot(String sqlBody) {

        /* If DISTINCT, eliminate duplicates */
        boolean distinct = ctx.constructUnique;

        /* Strict mode restricts the term types */
        boolean strict = ctx.constructStrict;

        /* Compact or wide representation used */
        boolean narrow = ctx.constructNarrowCols;

        /* Total number of columns (incl SEM$ROWNUM) */
        int totNumCols = getTBList().size() * TOTAL_RET_COLS;

        /* Count the SEM$ROWNUM column */
        if (!distinct)
            totNumCols += 1;

        /* Too many columns, switch to the narrow representation */
        if (totNumCols > MAX_NUMB_COLS)
            narrow = true;

        /* List of output columns */
        StringBuffer rdfTermsList = new StringBuffer("");

        /* List of short columns used in the narrow UNPIVOT */
        StringBuffer utypeList = new StringBuffer("");

        /* Outer select list for DISTINCT in narrow representation */
        StringBuffer uldatList = new StringBuffer("");

        /* Outer select list for DISTINCT in wide representation */
        StringBuffer innerRdfTList = new StringBuffer("");

        /* List of decomposed RDFTERM in expression to project */
        StringBuffer decomposedRdfTerms = new StringBuffer("");

        /* Different terms in the CONSTRUCT template */
        String[] termTypes = {"SUBJ", "PRED", "OBJ", "GRAPH"};

        for (int i = 0; i < termTypes.length; ++i) {
            /* Add the columns of this term */
            QueryUtils.appendToList(rdfTermsList,
                buildColumnsList(termTypes[i], distinct, false), ",\n", "");

            if (narrow) {
                /* Build list for short output */
                QueryUtils.appendToList(utypeList,
                    buildShortColumnsList(termTypes[i], distinct, false), ",\n", "");

                /* Decompose the RDFTERM */
                QueryUtils.appendToList(decomposedRdfTerms,
                    decomposeRDFTerm(termTypes[i], distinct), ",\n", "");
            }

            /* If DISTINCT, there is no need for ROWNUM. Add the select list */
            if (distinct) {
                QueryUtils.appendToList(innerRdfTList,
                    buildColumnsList(termTypes[i], false, true), ",\n", "");

                QueryUtils.appendToList(uldatList,
                    buildColumnsList(termTypes[i], false, true), ",\n", "");
            }
        }

        /* If not DISTINCT, the output includes a SEM$ROWNUM */
        if (!distinct) {
            QueryUtils.appendToList(rdfTermsList, "SEM$ROWNUM", ",\n", "");
            QueryUtils.appendToList(utypeList, "SEM$ROWNUM", ",\n", "");
            QueryUtils.appendToList(decomposedRdfTerms, "SEM$ROWNUM", ",\n", "");
        }

        /* Build a list of destination columns for the UNPIVOT */
        StringBuffer utypeColList = new StringBuffer("");

        int initTotCol = TOTAL_RET_COLS;
        int clobCols = TOTAL_CLOB_COLS;

        /*If a narrow representation is used, use fewer columns */
        if (narrow) {
            initTotCol = CUT_TOTAL_RET_COLS;
            clobCols = CUT_TOTAL_CLOB_COLS;
        }

        /* If DISTINCT, remove CLOB columns */
        if (distinct)
            initTotCol -= clobCols;

        // The destination column count must equal the number of columns in each UNPIVOT tuple.
        // Wide mode gives 40 columns less 8 when DISTINCT (32), and narrow mode gives 12 less 4
        // when DISTINCT (8); CRNUM is added for SEM$ROWNUM when not DISTINCT.
        for (int i = 0; i < initTotCol; i++) {
            QueryUtils.appendToList(utypeColList, "C" + i, ", ", "");
        }

        /* If not DISTINCT, add the row number */
        if (!distinct) {
            QueryUtils.appendToList(utypeColList, "CRNUM", ", ", "");
        }

        /* Build a list of source columns for the UNPIVOT */
        StringBuffer rdfTColList = new StringBuffer("");
        // The term prefixes are reused in short form here, so the UNPIVOT source columns become
        // S0, P0, O0, G0, S1 and so on. These must match the aliases built by buildTBProjection
        // with the same term index.
        termTypes[0] = "S";
        termTypes[1] = "P";
        termTypes[2] = "O";
        termTypes[3] = "G";

        for (int i = 0; i < getTBList().size(); i++) {
            StringBuffer currColList = new StringBuffer("");
            for (int j = 0; j < termTypes.length; ++j) {
                if (!narrow) {
                    QueryUtils.appendToList(currColList,
                        buildColumnsList(termTypes[j] + i, distinct, false), ",\n", "");
                } else {
                    QueryUtils.appendToList(currColList,
                        buildShortColumnsList(termTypes[j] + i, distinct, false), ",\n", "");
                }
            }

            if (!distinct) {
                QueryUtils.appendToList(currColList, "SEM$ROWNUM", ",\n", "");
            }
            /* Add the projection list as a tuple */
            QueryUtils.appendToList(rdfTColList, "(" +
                    currColList.toString() + ")", ",\n", "");
        }

        StringBuffer result = new StringBuffer("");
        /* Add the select list plus UNPIVOT */
        result.append("SELECT ");
        /* If DISTINCT, add it */
        if (distinct)
            result.append("DISTINCT ");

        result.append(rdfTermsList.toString());

        result.append("\n");

        /* In narrow representation, add a top FROM clause */
        if (narrow) {
            result.append("FROM (\n SELECT ")
            .append(decomposedRdfTerms)
            .append("\n");
        }

        result.append("FROM (\n")
        .append(buildConstructWrapper(sqlBody, distinct, narrow))
        .append(")\n");

        result.append("UNPIVOT INCLUDE NULLS\n");

        if (!narrow)
            result.append("((")
            .append(rdfTermsList.toString())
            .append(")\n");
        else
            result.append("((")
            .append(utypeList.toString())
            .append(")\n");

        /* Add the destination columns */
        result.append("FOR (")
        .append(utypeColList.toString())
        .append(")\n");

        result.append("IN (")
        .append(rdfTColList.toString())
        .append("))");

        // Under DISTINCT the ROWNUM is applied after duplicates are removed, in an outer wrapper;
        // it is the constant 1 unless the row-number optimisation is disabled.
        if (distinct) {
            /* ROWNUM to be eliminated in the optimization */
            String ROWNUMExpr = "1";
            if (ctx.disableRowNumOpt)
                ROWNUMExpr = "ROWNUM";
            /* Wrap with the outer select list and root ROWNUM */
            if (!narrow) {
                result.insert(0,"SELECT " +
                        innerRdfTList.toString() +
                        ",\n" + ROWNUMExpr + " AS SEM$ROWNUM\nFROM (");
            } else {
                result.insert(0,"SELECT " +
                        uldatList.toString() + ",\n" +
                        ROWNUMExpr + " AS SEM$ROWNUM\nFROM (");
            }
            result.append(")");
        }

        /* In narrow representation, close the top FROM clause */
        if (narrow) {
            result.append("\n)");
        }

        /* Filter out rows with missing terms */
        result.append("\nWHERE (1=1) ");

        /* In strict mode, keep only valid subject, predicate and graph types */
        if (strict) {
            // NVL lets a NULL graph pass the strict check as if it were a URI.
            result.append("AND SUBJ$RDFVTYP IN ('UR','URI','BL','BLN') AND " +
            "PRED$RDFVTYP IN ('UR','URI') AND NVL(GRAPH$RDFVTYP,'UR') IN ('UR','URI') ");
        }

        if (subjProjected)
            result.append("AND SUBJ$RDFVTYP IS NOT NULL ");
        else
            result.append("AND SUBJ$RDFVID IS NOT NULL ");

        if (predProjected)
            result.append("AND PRED$RDFVTYP IS NOT NULL ");
        else
            result.append("AND PRED$RDFVID IS NOT NULL ");

        if (objProjected)
            result.append("AND OBJ$RDFVTYP IS NOT NULL ");
        else
            result.append("AND OBJ$RDFVID IS NOT NULL ");

        return result.toString();
    }

    /**
     * Returns the list of column names projected for a term
     * @param pref Prefix of the variable to project
     * @param distinct If DISTINCT must be used (CLOB columns are skipped)
     * @param lastDaT If true, the CLOB columns are projected as NULL
     * @return The list of columns
     */
    private String buildColumnsList(String pref, boolean distinct, boolean lastDaT) {
        /* List with the columns to project */
        StringBuffer cList = new StringBuffer("");

        String init = "";
        /* Add the columns one by one */
        for (int i = 0; i < TOTAL_CLOB_COLS; i++) {
            /* If distinct and current col is the CLOB column, skip */
            if (!(distinct) || i != CLOB_COL_IDX) {
                // finalCols is indexed 0 to 7, so the loop covers the eight term components.
                String currCol = pref + finalCols[i];
                /* Project the CLOB column as NULL */
                if (lastDaT && i == CLOB_COL_IDX) {
                    currCol = "NULL AS " + currCol;
                }
                QueryUtils.appendToList(cList, currCol, ", ", init);
            }
        }
        // RDFTERM always follows the eight components, and RDFCLBT is added only without DISTINCT,
        // matching the slot order of buildElemProjection.
        QueryUtils.appendToList(cList, pref + "$RDFTERM", ", ", init);
        if (!distinct) {
            String currCol = pref + "$RDFCLBT";
            /* Project the CLOB term as NULL */
            if (lastDaT) {
                currCol = "NULL AS " + currCol;
            }
            QueryUtils.appendToList(cList, currCol, ", ", init);
        }

        return cList.toString();
    }

    /**
     * Returns the short list of column names (ID, CLOB and RDFTERM) projected
     * for a term
     * @param pref Prefix of the variable to project
     * @param distinct If DISTINCT must be used (CLOB column is skipped)
     * @param lastDaT If true, the CLOB column is projected as NULL
     * @return The list of columns
     */
    private String buildShortColumnsList(String pref, boolean distinct, boolean lastDaT) {
        /* List with the columns to project */
        StringBuffer cList = new StringBuffer("");

        String init = "";
        /* Add the columns one by one */
        QueryUtils.appendToList(cList, pref + finalCols[ID_COL_IDX], ", ", init);
        if (!distinct) {
            String currCol = pref + finalCols[CLOB_COL_IDX];
            /* Project the CLOB column as NULL */
            if (lastDaT) {
                currCol = "NULL AS " + currCol;
            }
            QueryUtils.appendToList(cList, currCol, ", ", init);
        }
        QueryUtils.appendToList(cList, pref + "$RDFTERM", ", ", init);

        return cList.toString();
    }

    /**
     * Builds the inner SELECT that projects the terms of every template triple
     * @param sqlBody SQL representation of the body
     * @param distinct If DISTINCT must be added
     * @param narrow If UNPIVOT is applied compactly
     * @return The internal SELECT clause
     */
    private String buildConstructWrapper(String sqlBody, boolean distinct, boolean narrow) {

        StringBuffer wPart = new StringBuffer("SELECT ");

        /* Obtain all variables in the body */
        Set<String> allVars = getAllLexVars();

        /* Start the projection for the first TB */
        int currTerm = 0;

        for (Quad qq: getTBList()) {
            TriplesBlock tb = qq.triple;
            // currTerm numbers the triples from 0 in getTBList order; buildUnPivot relies on this
            // same order for its S0 to G0 style source columns.
            QueryUtils.appendToList(wPart, buildTBProjection(qq.graph, tb, currTerm,
                allVars, narrow), ",\n", "SELECT ");
            currTerm++;
        }

        if (distinct == false) {
            /* ROWNUM to be eliminated in the optimization */
            String ROWNUMExpr = "1";
            if (ctx.disableRowNumOpt)
                ROWNUMExpr = "ROWNUM";
            QueryUtils.appendToList(wPart, ROWNUMExpr + " AS SEM$ROWNUM", ",\n", "SELECT ");
        }

        /* Finish the clause with the inner FROM and table aliases */
        wPart.append("\nFROM (\n" + sqlBody + ") R");

        return wPart.toString();
    }


    /**
     * Builds the projection for a triples pattern
     * @param qAtom The graph variable, if not null
     * @param tb The triples pattern to project
     * @param termID TB/term identifier
     * @param allVars List of variable names in the body
     *        NOTE: Note that projection variables is a different list
     * @param narrow If UNPIVOT is applied compactly
     * @return Return the SQL representation of the triples pattern
     */
    private String buildTBProjection(ASTTripleAtom qAtom, TriplesBlock tb,
            int termID, Set<String> allVars, boolean narrow) {

        StringBuffer result = new StringBuffer("");
        TriplesBlock.Element gElem = null;

        if (qAtom != null)
            gElem = TriplesBlock.getElementForNode(qAtom, ctx);

        /* Get the SPO+ elements and build their projection */
        TriplesBlock.Element sElem = tb.getSubject();
        TriplesBlock.Element pElem = tb.getPredicate();
        TriplesBlock.Element oElem = tb.getObject();

        QueryUtils.appendToList(result, buildElemProjection(sElem, "S" + termID,
                subjProjected, allVars, narrow), ", ", "");

        result.append("\n");

        QueryUtils.appendToList(result, buildElemProjection(pElem, "P" + termID,
                predProjected, allVars, narrow), ", ", "");

        result.append("\n");

        QueryUtils.appendToList(result, buildElemProjection(oElem, "O" + termID,
                objProjected, allVars, narrow), ", ", "");

        result.append("\n");

        // A quad with no graph passes null, which yields the NULL-filled graph columns.
        QueryUtils.appendToList(result, buildElemProjection(gElem, "G" + termID,
                graphProjected, allVars, narrow), ", ", "");

        return result.toString();
    }

    /**
     * Computes the RDF term clob or string representation for a Triple Block
     * Element
     * @param elem TB Element
     * @param prefix Prefix for the alias in the element projection
     * @param project If the elem should be projected
     * @param allVars List of SPARQL-lex variables in the CONSTRUCT body
     * @param narrow If UNPIVOT is applied compactly
     * @return The projection list for the element
     */
    private String buildElemProjection(TriplesBlock.Element elem, String prefix,
            boolean project, Set<String> allVars, boolean narrow) {
        StringBuffer result = new StringBuffer("");

        /* Temporal lists to build projection: expressions and their aliases */
        String[] utypeColList = new String[COLS_PER_VAR];
        String[] utypeAlisList = new String[COLS_PER_VAR];

        /* Indexes of the proj cols vector used in the projection */
        int idColIdx = 0;
        int valColIdx = 1;
        int typeColIdx = 2;
        int prefColIdx = 3;
        int sufColIdx = 4;
        int ltypColIdx = 5;
        int langColIdx = 6;
        int clobColIdx = 7;
        int rdftColIdx = 8;
        int clbtColIdx = 9;

        if (elem != null) {

            switch (elem.getType()) {
            /* Variable, projection of the variable columns in the body */
            case 0 :
                // Slots run from the ID up to the CLOB column. In narrow mode only the ID and CLOB
                // slots are kept and the rest are masked, since narrow output rebuilds the other
                // components from RDFTERM later.
                for (int i = 0; i <= clobColIdx; ++i) {
                    if (!narrow || i == idColIdx || i == clobColIdx) {
                        // An unprojected variable still supplies its ID, because the WHERE filter
                        // tests $RDFVID when the term's type column is not projected.
                        if (!project && i != idColIdx) {
                            utypeColList[i] = "NULL";
                        } else {
                            utypeColList[i] = "R." + elem.getName() + varProjColumns[i];
                            if (ctx.unescapeResults) {
                              if(i == valColIdx || i == prefColIdx || i == sufColIdx || i == ltypColIdx || i == langColIdx){
                                utypeColList[i] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[i]);
                              }else if(i == clobColIdx){
                                utypeColList[i] = unescapeColumn("SEM_APIS.unescape_clob_value", utypeColList[i]);
                              }
                            }
                        }

                        utypeAlisList[i] = " AS " + prefix + varProjColumns[i];
                    } else {
                        utypeColList[i] = MASK_COL_FLAG;
                        utypeAlisList[i] = MASK_COL_FLAG;
                    }
                }

                if (project) {
                    /* Compose RDFTERM expression */
                    utypeColList[rdftColIdx] = buildRDFTForVar("R", elem.getName(),
                            null, false, false, false,
                            allVars.contains(elem.getName()), false,
                            "SEM_APIS.COMPOSE_RDF_TERM");
                    if (ctx.unescapeResults)
                        utypeColList[rdftColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_term",
                          utypeColList[rdftColIdx]);
                } else {
                    utypeColList[rdftColIdx] = "NULL";
                }

                utypeAlisList[rdftColIdx] = " AS " + prefix + "$RDFTERM";

                if (!narrow) {
                    if (project) {
                        /* Compose RDFCLOB expression */
                        utypeColList[clbtColIdx] = buildRDFTForVar("R",
                                elem.getName(), null, true, false, false,
                                allVars.contains(elem.getName()), false,
                                "SEM_APIS.COMPOSE_RDF_TERM");
                        if (ctx.unescapeResults)
                            utypeColList[clbtColIdx] = unescapeColumn("SEM_APIS.unescape_clob_term",
                              utypeColList[clbtColIdx]);
                    } else {
                        utypeColList[clbtColIdx] = "NULL";
                    }
                    utypeAlisList[clbtColIdx] = " AS " + prefix + "$RDFCLBT";
                } else {
                    utypeColList[clbtColIdx] = MASK_COL_FLAG;
                    utypeAlisList[clbtColIdx] = MASK_COL_FLAG;
                }
                break;

            /* IRIREF, build the components from the constant */
            case 1 :
                // A constant without a canonical ID gets a typed NULL so that the UNPIVOT column
                // types stay consistent.
                String idExpr = "TO_NUMBER(NULL)";
                if (elem.getCanonicalID() != null)
                    idExpr = "TO_NUMBER('" + elem.getCanonicalID() + "')";
                utypeColList[idColIdx] = idExpr;
                utypeAlisList[idColIdx] = " AS " + prefix +
                    varProjColumns[idColIdx];

                String iri = QueryUtils.escapeSingleQuotes(elem.getValueName());

                utypeColList[valColIdx] = "'" + iri + "'";
                if (ctx.unescapeResults)
                  utypeColList[valColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[valColIdx]);
                utypeAlisList[valColIdx] = " AS " + prefix + varProjColumns[valColIdx];

                utypeColList[typeColIdx] = "'URI'";
                utypeAlisList[typeColIdx] = " AS " + prefix + varProjColumns[typeColIdx];

                utypeColList[prefColIdx] = "MDSYS.RDF_APIS.VALUE_NAME_PREFIX('" +
                    iri + "','URI')";
                if (ctx.unescapeResults)
                  utypeColList[prefColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[prefColIdx]);
                utypeAlisList[prefColIdx] = " AS " + prefix + varProjColumns[prefColIdx];

                utypeColList[sufColIdx] = "MDSYS.RDF_APIS.VALUE_NAME_SUFFIX('" +
                    iri + "','URI')";
                if (ctx.unescapeResults)
                  utypeColList[sufColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[sufColIdx]);
                utypeAlisList[sufColIdx] = " AS " + prefix + varProjColumns[sufColIdx];

                utypeColList[ltypColIdx] = "NULL";
                utypeAlisList[ltypColIdx] = " AS " + prefix + varProjColumns[ltypColIdx];

                utypeColList[langColIdx] = "NULL";
                utypeAlisList[langColIdx] = " AS " + prefix + varProjColumns[langColIdx];

                utypeColList[clobColIdx] = "NULL";
                utypeAlisList[clobColIdx] = " AS " + prefix + varProjColumns[clobColIdx];

                /* Arguments to compose the RDF term */
                List<String> iriTermArgs = new ArrayList<String>(8);
                iriTermArgs.add(utypeColList[valColIdx]);
                iriTermArgs.add(utypeColList[idColIdx]);
                iriTermArgs.add(utypeColList[prefColIdx]);
                iriTermArgs.add(utypeColList[sufColIdx]);
                iriTermArgs.add(utypeColList[typeColIdx]);
                iriTermArgs.add(utypeColList[clobColIdx]);
                iriTermArgs.add(utypeColList[ltypColIdx]);
                iriTermArgs.add(utypeColList[langColIdx]);

                utypeColList[rdftColIdx] = QueryUtils.buildFuncCall(
                        "SEM_APIS.COMPOSE_RDF_TERM", RDFT_VC_COLS,
                        iriTermArgs);

                utypeAlisList[rdftColIdx] = " AS " + prefix + "$RDFTERM";

                if (!narrow) {
                    utypeColList[clbtColIdx] = QueryUtils.buildFuncCall(
                            "SEM_APIS.COMPOSE_RDF_TERM", RDFT_CLOB_COLS,
                            iriTermArgs);

                    utypeAlisList[clbtColIdx] = " AS " + prefix + "$RDFCLBT";
                } else {
                    // Keeping the array without null values!!!
                    for (int i = 1; i <= langColIdx; ++i) {
                        utypeColList[i] = MASK_COL_FLAG;
                        utypeAlisList[i] = MASK_COL_FLAG;
                    }
                    utypeColList[clbtColIdx] = MASK_COL_FLAG;
                    utypeAlisList[clbtColIdx] = MASK_COL_FLAG;
                }
                break;
            /* Literal, build the components from the constant */
            default :
                idExpr = "TO_NUMBER(NULL)";
                if (elem.getCanonicalID() != null)
                    idExpr = "TO_NUMBER('" + elem.getCanonicalID() + "')";
                utypeColList[idColIdx] = idExpr;
                utypeAlisList[idColIdx] = " AS " + prefix + varProjColumns[idColIdx];

                String valueName = elem.getValueName();
                String ldat = elem.getLitLang();
                String ltyp = elem.getLitType();

                int termLen = QueryUtils.computeConstTermLen(valueName, ldat, ltyp);
                boolean clobLit = false;
                // A constant whose composed length passes 4000 characters is also carried in the
                // CLOB column, split into chunks of 3500.
                if (termLen > 4000)
                    clobLit = true;
                String litName = QueryUtils.shortenConstVNforTerm(valueName, ldat, ltyp);

                litName = QueryUtils.escapeSingleQuotes(litName);

                utypeColList[valColIdx] = "'" + litName + "'";
                if (ctx.unescapeResults)
                  utypeColList[valColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[valColIdx]);
                utypeAlisList[valColIdx] = " AS " + prefix + varProjColumns[valColIdx];

                utypeColList[typeColIdx] = "'LIT'";
                utypeAlisList[typeColIdx] = " AS " + prefix + varProjColumns[typeColIdx];

                utypeColList[prefColIdx] = "'" + litName + "'";
                if (ctx.unescapeResults)
                  utypeColList[prefColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[prefColIdx]);
                utypeAlisList[prefColIdx] = " AS " + prefix + varProjColumns[prefColIdx];

                utypeColList[sufColIdx] = "NULL";
                utypeAlisList[sufColIdx] = " AS " + prefix + varProjColumns[sufColIdx];

                if (ltyp != null) {
                    ltyp = QueryUtils.escapeSingleQuotes(ltyp);
                    utypeColList[ltypColIdx] = "'" + ltyp + "'";
                } else {
                    utypeColList[ltypColIdx] = "NULL";
                }
                if (ctx.unescapeResults)
                  utypeColList[ltypColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[ltypColIdx]);
                utypeAlisList[ltypColIdx] = " AS " + prefix + varProjColumns[ltypColIdx];

                if (ldat != null) {
                    utypeColList[langColIdx] = "'" + ldat + "'";
                } else {
                    utypeColList[langColIdx] = "NULL";
                }
                if (ctx.unescapeResults)
                  utypeColList[langColIdx] = unescapeColumn("SEM_APIS.unescape_rdf_value", utypeColList[langColIdx]);
                utypeAlisList[langColIdx] = " AS " + prefix + varProjColumns[langColIdx];

                utypeColList[clobColIdx] = "NULL";
                if (clobLit){
                    utypeColList[clobColIdx] = QueryUtils.splitClobInChunks(valueName,
                            TranslateEngine.CLOB_CHUNK_SIZE, true);
                   if (ctx.unescapeResults)
                     utypeColList[clobColIdx] = unescapeColumn("SEM_APIS.unescape_clob_value", utypeColList[clobColIdx]);
                }
                utypeAlisList[clobColIdx] = " AS " + prefix + varProjColumns[clobColIdx];

                /* Arguments to compose the RDF term */
                List<String> litTermArgs = new ArrayList<String>(8);
                litTermArgs.add(utypeColList[valColIdx]);
                litTermArgs.add(utypeColList[idColIdx]);
                litTermArgs.add(utypeColList[prefColIdx]);
                litTermArgs.add(utypeColList[sufColIdx]);
                litTermArgs.add(utypeColList[typeColIdx]);
                litTermArgs.add(utypeColList[clobColIdx]);
                litTermArgs.add(utypeColList[ltypColIdx]);
                litTermArgs.add(utypeColList[langColIdx]);

                // Literals default to the canonical term form unless exact composition is
                // requested.
                String fName = "SEM_APIS.COMPOSE_CANON_TERM";

                /* Use the exact term composition when requested */
                if (ctx.useExactForExpr)
                    fName = "SEM_APIS.COMPOSE_RDF_TERM";

                utypeColList[rdftColIdx] = QueryUtils.buildFuncCall(fName,
                        RDFT_VC_COLS, litTermArgs);

                utypeAlisList[rdftColIdx] = " AS " + prefix + "$RDFTERM";

                if (!narrow) {
                    utypeColList[clbtColIdx] = QueryUtils.buildFuncCall(
                            "SEM_APIS.COMPOSE_RDF_TERM", RDFT_CLOB_COLS,
                            litTermArgs);

                    utypeAlisList[clbtColIdx] = " AS " + prefix + "$RDFCLBT";
                } else {
                    // Keeping the array without null values!!!
                    for (int i = 1; i <= langColIdx; ++i) {
                        utypeColList[i] = MASK_COL_FLAG;
                        utypeAlisList[i] = MASK_COL_FLAG;
                    }
                    utypeColList[clbtColIdx] = MASK_COL_FLAG;
                    utypeAlisList[clbtColIdx] = MASK_COL_FLAG;
                }
                break;
            }

            if (ctx.hashVids) {
                // With hashed value ids, a body variable's ID becomes a hash of its RDFTERM. A
                // constant uses its canonical ID when it has one and a hash of its term otherwise.
                // A template variable absent from the body keeps its column reference.
                if (elem.getType() == 0 && allVars.contains(elem.getName()))
                    utypeColList[idColIdx] = QueryUtils.buildVidHash(utypeColList[rdftColIdx]);
                else if (elem.getType() != 0) {
                    String hashExpr = QueryUtils.buildVidHash(utypeColList[rdftColIdx]);
                    String hashIdExpr = hashExpr;
                    if (elem.getCanonicalID() != null) {
                        hashIdExpr = "TO_NUMBER('" + elem.getCanonicalID() + "')";
                    }
                    utypeColList[idColIdx] = hashIdExpr;
                }
            }
        } else {
            /* Expression not associated */
            utypeColList[idColIdx] = "TO_NUMBER(NULL)";
            utypeAlisList[idColIdx] = " AS " + prefix + varProjColumns[idColIdx];
            utypeColList[clobColIdx] = "TO_CLOB(NULL)";
            utypeAlisList[clobColIdx] = " AS " + prefix + varProjColumns[clobColIdx];
            utypeColList[rdftColIdx] = "NULL";
            utypeAlisList[rdftColIdx] = " AS " + prefix + "$RDFTERM";

            if (!narrow) {
                utypeColList[valColIdx] = "NULL";
                utypeAlisList[valColIdx] = " AS " + prefix + varProjColumns[valColIdx];

                utypeColList[typeColIdx] = "NULL";
                utypeAlisList[typeColIdx] = " AS " + prefix + varProjColumns[typeColIdx];

                utypeColList[prefColIdx] = "NULL";
                utypeAlisList[prefColIdx] = " AS " + prefix + varProjColumns[prefColIdx];

                utypeColList[sufColIdx] = "NULL";
                utypeAlisList[sufColIdx] = " AS " + prefix + varProjColumns[sufColIdx];

                utypeColList[ltypColIdx] = "NULL";
                utypeAlisList[ltypColIdx] = " AS " + prefix + varProjColumns[ltypColIdx];

                utypeColList[langColIdx] = "NULL";
                utypeAlisList[langColIdx] = " AS " + prefix + varProjColumns[langColIdx];

                utypeColList[clbtColIdx] = "TO_CLOB(NULL)";
                utypeAlisList[clbtColIdx] = " AS " + prefix + "$RDFCLBT";
            } else {
                // Keeping the array without null values!!!
                for (int i = 1; i <= langColIdx; ++i) {
                    utypeColList[i] = MASK_COL_FLAG;
                    utypeAlisList[i] = MASK_COL_FLAG;
                }
                utypeColList[clbtColIdx] = MASK_COL_FLAG;
                utypeAlisList[clbtColIdx] = MASK_COL_FLAG;
            }
        }

        /* Add the result to the buffer, skipping masked columns */

        for (int i = 0; i < utypeColList.length; ++i) {
            // Masked slots hold "-1" in both expression and alias, so their concatenation equals
            // MASK_PROJ_FLAG ("-1-1") and they are dropped; every other slot must hold a non-null
            // expression and alias, or the concatenation would read "null" and be emitted.
            if (!(utypeColList[i] + utypeAlisList[i]).equals(MASK_PROJ_FLAG))
                QueryUtils.appendToList(result, utypeColList[i]
                        + utypeAlisList[i], ", ", "");
        }

        return result.toString();
    }

    /**
     * This rebuilds each term's components from its RDFTERM for narrow output, in the same column
     * order as buildColumnsList so that the outer select list lines up.
     */
    private String decomposeRDFTerm(String pref, boolean distinct) {
        StringBuffer cList = new StringBuffer("");

        String init = "";

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.VNAME(" + pref + "$RDFTERM" + ") "
            + pref, ", ", init);

        QueryUtils.appendToList(cList, pref + "$RDFVID", ", ", init);

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.VNPFX(" + pref + "$RDFTERM" + ") "
            + pref +"$_PREFIX", ", ", init);

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.VNSFX(" + pref + "$RDFTERM" + ") "
            + pref +"$_SUFFIX", ", ", init);

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.VTYPE(" + pref + "$RDFTERM" + ") "
            + pref +"$RDFVTYP", ", ", init);

        if (!distinct) {
            QueryUtils.appendToList(cList, pref +"$RDFCLOB", ", ", init);
        }

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.LTYPE(" +  pref + "$RDFTERM" +
            ") "+ pref +"$RDFLTYP", ", ", init);

        QueryUtils.appendToList(cList, "MDSYS.SDO_RDF.LATAG(" +  pref + "$RDFTERM" +
            ") "+ pref +"$RDFLANG", ", ", init);

        QueryUtils.appendToList(cList, pref + "$RDFTERM", ", ", init);

        String rExpr = "SEM_APIS.COMPOSE_RDF_TERM(MDSYS.SDO_RDF.VNAME(" + pref + "$RDFTERM)"
            + ", MDSYS.SDO_RDF.VTYPE(" + pref + "$RDFTERM)"
            + ", MDSYS.SDO_RDF.LTYPE(" + pref + "$RDFTERM)"
            + ", MDSYS.SDO_RDF.LATAG(" + pref + "$RDFTERM), ";

        // Under DISTINCT there is no CLOB column, so the CLOB term is composed with NULL.
        if (!distinct) {
            rExpr += pref + "$RDFCLOB";
        }
        else {
            rExpr += "NULL";
        }
        rExpr += ") " + pref + "$RDFCLBT";
        QueryUtils.appendToList(cList, rExpr, ", ", init);

        return cList.toString();
    }

    @Override
    public String toString(String indent) {
        String result = "";

        result += indent +"====== Construct Pattern =======\n";
        for (QuadBGP qq: bgpList) {
            if (qq.graph != null) {
                result +=  "GRAPH: " + qq.graph.toString() + "\n";
            }
            result += qq.bgp.toString() + "\n";
        }
        result += indent +"================================\n";
        result += super.toString(indent);

        return result;
    }

    private static class QuadBGP {
        public ASTTripleAtom graph;
        public BasicGraphPattern bgp;

        public QuadBGP(ASTTripleAtom graph, BasicGraphPattern bgp) {
            this.graph = graph;
            this.bgp = bgp;
        }
    }

    private static class Quad {
        public ASTTripleAtom graph;
        public TriplesBlock triple;

        public Quad(ASTTripleAtom graph, TriplesBlock triple) {
            this.graph = graph;
            this.triple = triple;
        }
    }
}
