package oracle.spatial.rdf.server;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.spatial.rdf.server.parser.sparql.ASTCopy;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteData;
import oracle.spatial.rdf.server.parser.sparql.ASTDeleteWhere;
import oracle.spatial.rdf.server.parser.sparql.ASTInsertData;
import oracle.spatial.rdf.server.parser.sparql.ASTLoad;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTMove;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Runs one SPARQL Update request against the database. Options become flags, the request is parsed
 * and optimized, and each operation is dispatched by syntax-tree node id inside one transaction
 * that this class commits or rolls back.
 */
public class UpdateEngine {

    private sparqlParse parser;
    private Connection conn;
    private String matchOptions = "";
    private String options = "";

    /**
     * CLOB_UPDATE_SUPPORT=T switches this to RDF_UPD_INS_CLOB$, and CLOB_UPDATE_SUPPORT=F or a
     * LOAD switches it back.
     */
    private String insertTabName = "RDF_UPD_INS$";
    private String networkOwner;
    private String networkName;

    private boolean debug=false;

    private int numOps=0;
    private boolean bulkSafe=false;
    private boolean disableMM=false;
    private boolean forceMM=false;
    private boolean disableMMValidity=false;
    private String  mmOptions="";
    private String appIdxName="";
    private boolean disableBulk=false;
    private boolean forceBulk=false;
    private String  bulkOptions="";
    private boolean disableTripleValidity=false;
    private boolean disableTripleDup=false;
    private boolean dumpTempTabs=false;
    private boolean strictBNode=false;
    private boolean recordBindings=false;
    private boolean recordMM=false;
    private boolean recordInserts=false;
    private boolean recordDeletes=false;
    private boolean clobSupport=false;
    private boolean safeForHints=false;
    private boolean append=false;
    private boolean parallel=false;
    private int     dop=0;
    private boolean ods=false;
    private int     ods_level=0;
    private boolean inStream=true;
    Statement delStmt = null;
    Statement insStmt = null;
    private boolean delAsIns=false;
    private boolean daiSafe=false;
    private boolean resumeLoad=false;
    private String  loadOptions="";
    private String  loadDirName="";
    private boolean projExact=false;
    private boolean truncateSafe=false;
    private boolean externalConn=false;
    private boolean forceTtlParser=false;
    private boolean clobOnlyLoad=false;
    private String  loadFormat=null;
    private String  isoLevel=null;
    private int     nonautoFlag=0;
    private int     fetchSize=500;
    private boolean autocommit=true;
    private int     ctxFlag=0;
    /**
     * Static, so every instance shares one list. Optimizers run in list order, each receiving the
     * previous one's output.
     */
    private static List<SparqlQueryOptimizer> astOptimizers =
        new ArrayList<SparqlQueryOptimizer>();


    /**
     * A flag is reset only where an assignment precedes its check. strictBNode, clobSupport, ods,
     * dop, inStream, autocommit and the extracted strings keep their earlier value when their
     * option is absent. Where both values appear, the later check wins: =F for STRICT_BNODE and
     * CLOB_UPDATE_SUPPORT, =T for STREAMING and AUTOCOMMIT.
     */
    private void setOptions() throws RDFException {
        debug = false;
        // One-element array so extractEnclosedOption can hand back the string with the braced
        // value cut out. Later contains() checks then cannot match flag text inside a braced
        // value.
        String[] optStr = new String[1];
        optStr[0] = options.toUpperCase();
        if (optStr[0].contains("DEBUG=T")) {
            debug = true;
        }
        // Extracted first, while optStr[0] still lines up with options, so the same indices copy
        // the value in its original case. The braced options after it come back upper-cased.
        if (optStr[0].contains("LOAD_OPTIONS")) {
            loadOptions = extractEnclosedOption("LOAD_OPTIONS", optStr, options);
        }
        if (optStr[0].contains("LOAD_DIR")) {
          // A blank value leaves the previous directory in place.
          String dir = extractEnclosedOption("LOAD_DIR", optStr, null).trim();
          if (dir.length() > 0) {
              loadDirName = dir;
          }
        }        
        if (optStr[0].contains("BULK_OPTIONS")) {
            bulkOptions = extractEnclosedOption("BULK_OPTIONS", optStr, null);
        }
        if (optStr[0].contains("MM_OPTIONS")) {
            mmOptions = extractEnclosedOption("MM_OPTIONS", optStr, null);
        }
        if (optStr[0].contains("APP_TAB_IDX")) {
          String idx = extractEnclosedOption("APP_TAB_IDX", optStr, null).trim();
          if (idx.length() > 0) {
              appIdxName = idx;
          }
        }        
        disableBulk = false;
        if (optStr[0].contains("ENABLE_BULK=F")) {
            disableBulk = true;
        }
        forceBulk = false;
        if (optStr[0].contains("FORCE_BULK=T")) {
            forceBulk = true;
        }
        disableMM = false;
        if (optStr[0].contains("ENABLE_MM=F")) {
            disableMM = true;
        }
        forceMM = false;
        if (optStr[0].contains("FORCE_MM=T")) {
            forceMM = true;
        }
        disableMMValidity = false;
        if (optStr[0].contains("MM_VALIDITY=F")) {
            disableMMValidity = true;
        }
        disableTripleValidity = false;
        if (optStr[0].contains("TRIPLE_VALID_CHECK=F")) {
            disableTripleValidity = true;
        }
        disableTripleDup = false;
        if (optStr[0].contains("TRIPLE_DUP_CHECK=F")) {
            disableTripleDup = true;
        }
        dumpTempTabs = false;
        if (optStr[0].contains("DUMP_TEMP_TABS=T")) {
            dumpTempTabs = true;
        }
        if (optStr[0].contains("STRICT_BNODE=T")) {
            strictBNode = true;
        }
        if (optStr[0].contains("STRICT_BNODE=F")) {
            strictBNode = false;
        }
        recordBindings = false;
        if (optStr[0].contains("RECORD_BINDINGS=T")) {
            recordBindings = true;
        }
        recordMM = false;
        if (optStr[0].contains("RECORD_MM=T")) {
            recordMM = true;
        }
        recordInserts = false;
        if (optStr[0].contains("RECORD_INSERTS=T")) {
            recordInserts = true;
        }
        recordDeletes = false;
        if (optStr[0].contains("RECORD_DELETES=T")) {
            recordDeletes = true;
        }
        // Checked after the ENABLE_BULK test, so CLOB support turns bulk loading off whatever
        // ENABLE_BULK says.
        if (optStr[0].contains("CLOB_UPDATE_SUPPORT=T")) {
            clobSupport = true;
            disableBulk = true;
            insertTabName = "RDF_UPD_INS_CLOB$";
        }
        if (optStr[0].contains("CLOB_UPDATE_SUPPORT=F")) {
            clobSupport = false;
            insertTabName = "RDF_UPD_INS$";
        }
        append = false;
        parallel = false;
        // Plain substring tests: the word anywhere in the remaining option text sets the flag.
        if (optStr[0].contains("APPEND")) {
            append = true;
        }
        if (optStr[0].contains("PARALLEL")) {
            parallel = true;
            // Gives -1 when no parenthesized integer follows, e.g. a bare PARALLEL.
            dop = extractNumericParenOption("PARALLEL", optStr[0]);
        }
        if (optStr[0].contains("DYNAMIC_SAMPLING")) {
            ods = true;
            ods_level = extractNumericParenOption("DYNAMIC_SAMPLING", optStr[0]);
        }
        projExact = false;
        if (optStr[0].contains("PROJ_EXACT_VALUES=T")) {
            projExact = true;
        }
        forceTtlParser = false;
        if (optStr[0].contains("TTL_PARSER=T")) {
            forceTtlParser = true;
        }
        clobOnlyLoad = false;
        if (optStr[0].contains("LOAD_CLOB_ONLY=T")) {
            clobOnlyLoad = true;
        }
        loadFormat = null;
        if (optStr[0].contains("LOAD_FORMAT")) {
            // Read from the upper-cased text, so the format name comes back upper-case.
            loadFormat = extractEqualsOption("LOAD_FORMAT", optStr[0]);
        }
        // Update option default: STREAMING=T
        if (optStr[0].contains("STREAMING=F")) {
            inStream = false;
        }
        if (optStr[0].contains("STREAMING=T")) {
            inStream = true;
        }
        delAsIns = false;
        if (optStr[0].contains("DEL_AS_INS=T")) {
            delAsIns = true;
        }
        resumeLoad = false;
        if (optStr[0].contains("RESUME_LOAD=T")) {
            resumeLoad = true;
        }
        // Update option: SERIALIZABLE=T / SERIALIZABLE=F
        isoLevel = "READ COMMITTED";
        if (optStr[0].contains("SERIALIZABLE=T")) {
            isoLevel = "SERIALIZABLE";
            nonautoFlag = 1;
        }
        if (optStr[0].contains("AUTOCOMMIT=F")) {
            autocommit = false;
        }
        if (optStr[0].contains("AUTOCOMMIT=T")) {
            autocommit = true;
        }
        log("Options\n" +
            "            ctxFlag=[" + ctxFlag + "]\n" +
            "              debug=[" + debug + "]\n" +
            "        disableBulk=[" + disableBulk + "]\n" +
            "          forceBulk=[" + forceBulk + "]\n" +
            "          disableMM=[" + disableMM + "]\n" +
            "            forceMM=[" + forceMM + "]\n" +
            "  disableMMValidity=[" + disableMMValidity + "]\n" +
            "       dumpTempTabs=[" + dumpTempTabs + "]\n" +
            "        strictBNode=[" + strictBNode + "]\n" +
            "        clobSupport=[" + clobSupport + "]\n" +
            "             append=[" + append + "]\n" +
            "                dop=[" + dop + "]\n" +
            "          ods_level=[" + ods_level + "]\n" +
            "         appIdxName=[" + appIdxName + "]\n" +
            "           inStream=[" + inStream + "]\n" +
            "           delAsIns=[" + delAsIns + "]\n" +
            "         resumeLoad=[" + resumeLoad + "]\n" +
            "           isoLevel=[" + isoLevel + "]\n" +
            "         autocommit=[" + autocommit + "]\n" +
            "        loadDirName=[" + loadDirName + "]\n" +
            "          projExact=[" + projExact + "]\n" +
            "     forceTtlParser=[" + forceTtlParser + "]\n" +
            "       clobOnlyLoad=[" + clobOnlyLoad + "]\n" +
            "         loadFormat=[" + loadFormat + "]\n" +
            "       externalConn=[" + externalConn + "]\n" +
            "       networkOwner=[" + networkOwner + "]\n" +
            "        networkName=[" + networkName + "]\n"
            , debug);
        // Appended to whatever matchOptions already holds, not assigned.
        matchOptions = matchOptions + " PLUS_RDFT=VC "; 
        log("Query Translation Options=[" + matchOptions + "]", debug);
    }

    /**
     * Must run after setOptions, because isoLevel is null until then. The non-streaming modes
     * (STREAMING=F, FORCE_MM, FORCE_BULK, DEL_AS_INS) need READ COMMITTED isolation and autocommit
     * on. The forced modes also turn streaming off.
     */
    private void postProcessOptions() throws RDFException {
        boolean serializable = isoLevel.equals("SERIALIZABLE");
        if (!inStream) {
            if (serializable) {
                throw new RDFException
                  ("Serializable isolation level is not supported with " + 
                   "STREAMING=F");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "STREAMING=F");
            }
        }
        if (forceMM) {
            if (strictBNode) {
                throw new RDFException("STRICT_BNODE=F flag should be used " +
                  "for MERGE MODELS");
            }
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with MERGE_MODELS");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "MERGE_MODELS");
            }
            inStream = false;
        }
        if (forceBulk) {
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with BULK_LOAD");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "BULK_LOAD");
            }
            inStream = false;
        }
        if (delAsIns) {
            if (serializable) {
                throw new RDFException("Serializable isolation level is " +
                  "not supported with DELETE AS INSERT");
            }
            if (!autocommit) {
                throw new RDFException("AUTOCOMMIT=F is not supported with " +
                  "DELETE AS INSERT");
            }
            inStream = false;
        }
        // Tested on the flags alone, so this fires even though setOptions already disables bulk
        // when CLOB support is on.
        if (forceBulk && clobSupport) {
            throw new RDFException("BULK_LOAD is not supported with " +
              "CLOB_UPDATE_SUPPORT");
        }
    }

    /**
     * Reads an integer from "NAME(n)", allowing whitespace between the name and the parenthesis.
     * For "PARALLEL ( 4 )" it returns 4. It returns -1 when the name is absent, no parenthesis
     * follows, other text sits between them, the parentheses are empty, or the content is not an
     * integer. Only the first occurrence of the name is examined.
     */
    private int extractNumericParenOption(String optionName, String optionStr) {
        int start = optionStr.indexOf(optionName);
        int result = -1;
        if (start >= 0) {
            int firstParen = optionStr.indexOf("(", start);
            if (firstParen >= 0) {
                String match = optionStr.substring(start, firstParen + 1).
                    replaceAll("\n","").replaceAll("\t","").replaceAll(" ", "");
                if (match.equals(optionName + "(")) {
                    int endParen = optionStr.indexOf(")", firstParen);
                    if (endParen > firstParen + 1) {
                        try {
                            result =
                                Integer.parseInt(optionStr.substring(firstParen + 1, endParen).trim());
                        } catch (NumberFormatException nfe) {
                            log("Error extracting numeric value for option [" +
                                optionName + "]: " + nfe.getMessage(), debug);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the text between NAME={ and its matching closing brace, counting nested braces. It
     * cuts that text out of optionStr[0], leaving the braces. Example: "LOAD_OPTIONS={A{B}C} X"
     * yields "A{B}C" and leaves "LOAD_OPTIONS={} X". When originalStr is given, the value is
     * copied from it at the same indices. A missing key or unbalanced braces give "" and leave
     * optionStr[0] unchanged.
     */
    private String extractEnclosedOption(String optionName,
            String[] optionStr, String originalStr) {
        int lcurly = (int)'{';
        int rcurly = (int)'}';
        int numcurly = 1;
        String extracted = "";
        log("Extracting enclosed option:\n" +
            "    optionName=[" + optionName + "]\n" +
            "     optionStr=[" + optionStr[0] + "]", debug);
        String optionKey = optionName + "=" + (char)lcurly;
        int start = optionStr[0].indexOf(optionKey);
        int endCurly = 0;
        if (start >= 0) {
            int startCurly = start + optionKey.length();
            for(int i=startCurly;i<optionStr[0].length()&&numcurly>0;i++) {
                if (optionStr[0].charAt(i)==lcurly) numcurly++;
                else if (optionStr[0].charAt(i)==rcurly) numcurly--;
                if (numcurly==0) endCurly=i;
            }
            // A matching brace always lies past the key, so endCurly stays 0 only when none was
            // found.
            if(endCurly>0&&numcurly==0) {
                if (originalStr != null) {
                    extracted = originalStr.substring(startCurly,endCurly);
                } else {
                    extracted = optionStr[0].substring(startCurly,endCurly);
                }
                optionStr[0] = optionStr[0].substring(0,startCurly) +
                               optionStr[0].substring(endCurly);
            }
        }
        log("Extracted enclosed option:\n" +
            "          optionKey=[" + optionKey + "]\n" +
            "    extractedOption=[" + extracted + "]\n" +
            "          optionStr=[" + optionStr[0] + "]", debug);
        return extracted;
    }

    /**
     * Returns the text after NAME= up to the first space, comma or newline, or to the end of the
     * string. Example: "LOAD_FORMAT=NT, X" yields "NT". An absent key, or a delimiter right after
     * the equals sign, gives "". Only the first occurrence is examined.
     */
    private String extractEqualsOption(String optionName, String optionStr) {
        String extracted = "";
        log("Extracting equals option:\n" +
            "    optionName=[" + optionName + "]\n" +
            "     optionStr=[" + optionStr + "]", debug);
        String optionKey = optionName + "=";
        int start = optionStr.indexOf(optionKey);
        int end = 0;
        if (start >= 0) {
            int letter = start + optionKey.length();
            boolean found = false;
            for(int i=letter;i<optionStr.length()&&!found;i++) {
                if (optionStr.charAt(i)==' ' || optionStr.charAt(i)==',' ||
                    optionStr.charAt(i)=='\n') {
                    end = i;
                    found = true;
                }
            }
            // Any delimiter found lies past the key, so 0 means none was found.
            if (end == 0) {
                end = optionStr.length();
            }
            extracted = optionStr.substring(letter,end);
        }
        log("Extracted equals option:\n" +
            "          optionKey=[" + optionKey + "]\n" +
            "    extractedOption=[" + extracted + "]\n" +
            "          optionStr=[" + optionStr + "]", debug);
        return extracted;
    }
    
    /**
     * A literal containing a single quote becomes the empty SQL literal '' instead of a quoted
     * copy. Any other literal is wrapped in quotes unchanged.
     */
    private String enquoteLiteral(String literal) {
        if (literal.contains("'")) {
            return "''";
        } else {
            return "'" + literal + "'";
        }
    }

    /**
     * Rejects names holding a single or double quote, a space or a semicolon.
     */
    private boolean containsIllegalChars(String fileName) {
        if (fileName.contains("'") || fileName.contains("\"") ||
            fileName.contains(" ") || fileName.contains(";")) return true;
        else return false;
    }


    /**
     * Builds a comma-separated list of sanitized file names; an empty list yields "". The first
     * name with a rejected character aborts the whole list, and the error shows it under baseName.
     */
    private String getLocation(String baseName, List<String> fileNames)
            throws RDFException, SQLException {
        StringBuffer sb = new StringBuffer();
        boolean started = false;
        for (String name : fileNames) {
            if (containsIllegalChars(name)) {
                throw new RDFException("Invalid file URI: <" + baseName +
                                       "/" + name + ">");
            }
            if (started) sb.append(",");
            started = true;
            sb.append(getSanitizedLiteral(name));
        }
        return sb.toString();
    }

    /**
     * The connection must have JDBC auto-commit off, because this method commits (when AUTOCOMMIT
     * is on) or rolls back itself. Any failure in the operation loop rolls back, drops transient
     * tables and is rethrown as an RDFException carrying only the message.
     */
    public void doUpdate(String update) 
      throws ParseException, SQLException, RDFException, TypeException,
             FilterException {
        log("Processing Update Statement\n" + update, debug);
        if (conn.getAutoCommit()) {
            throw new RDFException("Connection should not be in auto-commit "
                + "mode");
        }

        // New statements on every call. Both are closed in the finally block, before the commit.
        delStmt = conn.createStatement();
        insStmt = conn.createStatement();
        log("Setting fetch size: " + fetchSize, debug);
        delStmt.setFetchSize(fetchSize);
        insStmt.setFetchSize(fetchSize);
        HashMap namespaces = SQLEntryPoints.setupNamespaceMap(null);
        parser.reset();
        SimpleNode node = parser.parse(update, namespaces, matchOptions);
        if (debug) {
            log("Syntax Tree:\n", debug);
            log("\n" + node.dumpToStr(""), debug);
        }
        for (SparqlQueryOptimizer optimizer : astOptimizers) {
            node = (SimpleNode)optimizer.optimizeQuery(node);
        }
        if (debug) {
            log("Optimized Syntax Tree:\n", debug);
            log("\n" + node.dumpToStr(""), debug);
        }
        // The raw request text is checked only when the translation options turn input escaping
        // off.
        if (matchOptions != null &&
            matchOptions.contains("INPUT_ESCAPE=F")) {
            checkForUnescapedChars(update);
        }
        insertConstVals(node);

        // Set only when this method will also commit the work.
        if (autocommit) {
            setTransction();
        }
        // Descend along the first children down to the Update node
        boolean done = false;
        while (!done) {
            switch (node.id) {
                case 26:
                    done = true;
                    break;
                default:
                    if (node.jjtGetNumChildren() > 0) {
                        node = (SimpleNode)node.jjtGetChild(0);
                    } else {
                        throw new ParseException("No UPDATE command found");
                    }
            }
        }

        // Recorded before the loop so each case knows whether it is the only operation. The bulk,
        // delete-as-insert, truncate and hint shortcuts apply only to a single-operation request.
        numOps = node.jjtGetNumChildren();
        try {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                log("Processing Update " + i, debug);
                SimpleNode n = (SimpleNode)node.jjtGetChild(i);
                switch (n.id) {
                    case 27:
                        log("Executing LOAD", debug);
                        if (numOps > 1) {
                            throw new ParseException("LOAD should be called as "
                                + "a single operation");
                        }
                        if (isoLevel.equals("SERIALIZABLE")) {
                            throw new ParseException("Serializable isolation "
                                + "level is not supported for LOAD");
                        }
                        if (!autocommit) {
                            throw new ParseException("AUTOCOMMIT=F is not "
                                + "supported for LOAD");
                        }
                        // LOAD always runs non-streaming and into the non-CLOB insert table,
                        // overriding CLOB_UPDATE_SUPPORT.
                        inStream = false;
                        insertTabName = "RDF_UPD_INS$";
                        doLoad((ASTLoad)n);
                        break;
                    case 28:
                    case 29:
                        log("Executing CLEAR/DROP", debug);
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                            if (autocommit) {
                                log("Marking as safe for truncate", debug);
                                // Truncate is allowed only when this method commits the request
                                // itself.
                                truncateSafe = true;
                            }
                        }
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        doClear(n);
                        break;
                    case 30:
                        log("Executing CREATE", debug);
                        doCreate();
                        break;
                    case 31:
                        log("Executing ADD", debug);
                        if (!disableBulk && numOps == 1) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        doAdd(n);
                        break;
                    case 32:
                        log("Executing MOVE", debug);
                        doMove((ASTMove)n);
                        break;
                    case 33:
                        log("Executing COPY", debug);
                        doCopy((ASTCopy)n);
                        break;
                    case 34:
                        log("Executing INSERT DATA", debug);
                        doInsertData((ASTInsertData)n);
                        break;
                    case 35:
                        log("Executing DELETE DATA", debug);
                        doDeleteData((ASTDeleteData)n);
                        break;
                    case 36:
                        log("Executing DELETE WHERE", debug);
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        if (numOps == 1) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }
                        doDeleteWhere((ASTDeleteWhere)n);
                        break;
                    case 37:
                        log("Executing MODIFY", debug);
                        // Child node ids: 38 is the delete template, 39 the insert template
                        if (!disableBulk && numOps == 1 &&
                            n.jjtGetNumChildren() >= 1 && ((SimpleNode)n.jjtGetChild(0)).id ==
                                39) {
                            log("Marking as safe for bulk load", debug);
                            bulkSafe = true;
                        }
                        if ((append || parallel) && numOps == 1) {
                            log("Marking as safe for SQL hints", debug);
                            safeForHints = true;
                        }
                        // A delete template followed by anything but an insert template is a
                        // delete-only MODIFY.
                        if (numOps == 1 && n.jjtGetNumChildren() >= 2 &&
                            ((SimpleNode)n.jjtGetChild(0)).id ==
                                38 &&
                            ((SimpleNode)n.jjtGetChild(1)).id !=
                                39) {
                            log("Marking as safe for delete as insert", debug);
                            daiSafe = true;
                        }
                        // Strict blank nodes are switched on only for this operation and restored
                        // afterwards, so later operations see the configured value.
                        boolean prev_bnode = strictBNode;
                        // Use strict blank nodes if the insert template has a blank node variable
                        if (!strictBNode && n.jjtGetNumChildren() >= 1 &&
                            ((SimpleNode)n.jjtGetChild(0)).id ==
                                39) {
                            strictBNode =
                                OptimizerUtils.hasBNVar(n.jjtGetChild(0));
                        } else if (!strictBNode && n.jjtGetNumChildren() >= 2 &&
                            ((SimpleNode)n.jjtGetChild(1)).id ==
                                39) {
                            strictBNode =
                                OptimizerUtils.hasBNVar(n.jjtGetChild(1));
                        }
                        log("MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        doModify((ASTModify)n, false);
                        strictBNode = prev_bnode;
                        log("End MODIFY, strictBNode=[" + strictBNode + "]", debug);
                        break;
                    default:
                        throw new ParseException("Unexpected node type under "
                            + "Update");
                }
            }
        } catch (Exception e) {
            log("Exception found: " + 
                e.getClass().toString() + ": " + 
                e.getMessage() + "\n" + 
                " ...Rolling back transaction", debug);
            e.printStackTrace(System.out);
            conn.rollback();
            dropTransientTables();
            throw new RDFException(e.getMessage());
        } finally {
            if (delStmt != null) {
                try { delStmt.close(); }
                catch (SQLException sqle) {
                    log("Exception found closing delete statement:" 
                        + sqle.getMessage(), 
                        debug);
                }
            }
            if (insStmt != null) {
                try { insStmt.close(); }
                catch (SQLException sqle) {
                    log("Exception found closing insert statement:" 
                        + sqle.getMessage(), debug);
                }
            }
        }
        if (autocommit) {
            log("Operations completed normally ...committing transaction",
                debug);
            conn.commit();
        } else {
            log("Autocommit is off", debug);
        }
        log("Dropping transient tables", debug);
        dropTransientTables();
        // Temporary tables are cleaned up only for non-streaming execution, after the commit.
        if (!inStream) {
            log("Cleaning up temporary tables", debug);
            cleanupTemporaryTables(true);
        }
    }
}
