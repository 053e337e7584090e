package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Filter Function handler for encryption e.g. SHA1 etc
 *
 */
public class EncryptFilterHandler implements FilterFuncHandler {
    /**
     * The name of MD5 function
     */
    public static final String MD5_FUNC = "MD5";

    /**
     * The name of SHA-1 function
     */
    public static final String SHA1_FUNC = "SHA1";

    /**
     * The name of SHA-256 function
     */
    public static final String SHA256_FUNC = "SHA256";

    /**
     * The name of SHA-384 function
     */
    public static final String SHA384_FUNC = "SHA384";

    /**
     * The name of SHA-512 function
     */
    public static final String SHA512_FUNC = "SHA512";

    /**
     * The DBMS operator for hash function
     */
    public static final String HASH_OP = "STANDARD_HASH";

    private SQLGenContext ctx;

    /**
     * 
     * @param ctx
     *            SQL Generation context
     */
    public EncryptFilterHandler(SQLGenContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String genSQL(List<String[]> params, String param3, String param4)
            throws RDFException {

        // params.get(0) must have at least 6 entries. Entries 1 to 5 become the arguments of
        // getV$StringVal.
        String strColumnExpr = new StringBuilder().append("sem_apis.getV$StringVal").append("(")
                .append(params.get(0)[1]).append(", ").append(params.get(0)[2])
                .append(" ,").append(params.get(0)[3]).append(",")
                .append(params.get(0)[4]).append(", ").append(params.get(0)[5]).append(")")
                .toString();

        // unescape any term including string literals
        if (ctx.unescapeStrFunc) {
            // The unescape function is called only when the value contains a backslash; the Java
            // "\\" is a single backslash in the SQL literal.
            strColumnExpr = new StringBuilder()
                    .append("(CASE WHEN INSTR(").append(strColumnExpr)
                    .append(",'\\') > 0 THEN ")
                    .append("SEM_APIS.unescape_rdf_term").append("(")
                    .append(strColumnExpr).append(") ELSE ")
                    .append(strColumnExpr).append(" END)").toString();
        }

        // convert null to null and empty string to empty string hash
        strColumnExpr = new StringBuilder().append("NVL2(").append(strColumnExpr).append(", NLS_LOWER (")
                .append(EncryptFilterHandler.HASH_OP).append("(")
                .append(strColumnExpr).append(", '").append(param3).append("')),NULL)")
                .toString();

        return strColumnExpr;
    }

}
