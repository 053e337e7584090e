package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Set;

/** Service node.  SQL generation dispatches to SPARQL_SERVICE.
 * Any shared variables from the parent are bound into a cursor
 * and passed down.
 */
public class ServiceSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

  public static final int VIA_GET = 1;
  public static final int VIA_POST_PAR = 2;
  public static final int VIA_POST_DIR = 3;
  
  private boolean silent;
  private String endpoint;
  private String graphPattern;
  private String comment;

  /** Construct an ServiceSPARQLTreeNode
   * 
   *  @param nodeId the node Id
   *  @param ctx the SQL generation context
   *  @param id the id
   *  @param endpoint the endpoint
   *  @param graphPattern the graph pattern
   *  @param silent the silent parameter; if true errors are ignored
   *  @param comment any comment that goes with the service operator
   */
  public ServiceSPARQLTreeNode( int nodeId,
                                SQLGenContext ctx, 
                                int id, 
                                String endpoint,
                                String graphPattern,
                                boolean silent,
                                String comment) {
    super(nodeId, ctx, id);

    this.endpoint = endpoint;
    this.graphPattern = graphPattern;
    this.silent = silent;
    this.comment = comment;
  }
  
  /** Get the SQL to generate the node.  This is a dispatch
   * to SPARQL_SERVICE.
   * 
   *  @see oracle.spatial.rdf.server.SPARQLTreeNode#toSQL()
   *  @param parentVars variables the parent node knows about; these
   *    are passed to the service as a cursor
   *  @param prefix prefix string used when building the cursor
   *  @return An SQL string of the SERVICE call
   *  @throws RDFException
   */
  public String toSQL(Set<String> parentVars,
                      String prefix)
  throws RDFException {
    StringBuffer ret = new StringBuffer("");

    // The first argument is a quoted SPARQL string made of the PREFIX lines and then the graph
    // pattern, with embedded quotes escaped so the SQL literal stays closed.
    ret.append("select * from table (sparql_service('");
    ret.append(getJenaPrefixes());
    
    ret.append("\nselect * where ");
    ret.append(QueryUtils.escapeSingleQuotes(graphPattern));
    ret.append(" ','");
    ret.append(QueryUtils.escapeSingleQuotes(endpoint));
    ret.append("','");
    // The third argument lists the returned variables separated by single spaces, with no space
    // after the last one.
    Set<String> retVars = getCumulativeAndPushedVars();
    int ctr = 0;
    for( String retVar : retVars ) {
      ret.append(retVar);
      if( ctr < retVars.size() - 1 )
        ret.append(" ");
      ctr++;
    }
    
    Set<String> commonVars;
    // A null parentVars, as passed by toSQL(), ends up here and gives an empty set, so no cursor
    // is sent.
    try {
      commonVars = QueryUtils.getCommonVars(parentVars, retVars);
    } catch( NullPointerException e ) {
      commonVars = new HashSet<String>();
    }
    // Shared variables are passed as a cursor plus a space-separated list of their names;
    // otherwise both arguments are SQL null.
    if( commonVars.size() > 0 ) {
      ret.append("',cursor(");
      ret.append(QueryUtils.buildUnpivot(commonVars, prefix, false));
      ret.append("),'");
      ctr = 0;
      for( String commonVar : commonVars ) {
        ctr++;
        if( ctr > 1 )
          ret.append(" ");
        ret.append(commonVar);
      }
      ret.append("'");
    } else {
      ret.append("',null,null");
    }
    
    // The last argument is an option string; an option is written only when it differs from its
    // default.
    ret.append(",' ");
    // This compares contents, so any empty string is left out.
    if( !"".equals(ctx.serviceProxy) ) {
      ret.append("SERVICE_PROXY=");
      ret.append(QueryUtils.escapeSingleQuotes(ctx.serviceProxy));
      ret.append(" ");
    }
    
    if( !"".equals(ctx.serviceURLCharset) ) {
      ret.append("SERVICE_URL_CHARSET=");
      ret.append(QueryUtils.escapeSingleQuotes(ctx.serviceURLCharset));
      ret.append(" ");
    }
    
    if( silent )
      ret.append("SILENT=T ");
       
    if( ctx.escapeService == false )
      ret.append("SERVICE_ESCAPE=F ");
    
    if( ctx.httpMethod != 1 ) {
      ret.append("HTTP_METHOD=");
      ret.append(ctx.httpMethod);
      ret.append(" ");
    }
    if( ctx.useXMLParser == true )
      ret.append("USE_XMLPARSER=T ");
    if( ctx.nullServiceCLOB == true )
      ret.append("SERVICE_CLOB=F ");
    // parseInt throws NumberFormatException on a value that is not numeric; in the output it
    // writes the number without padding, for example "007" gives 7.
    if( ctx.serviceNRows != "0" ) {
      ret.append("SERVICE_NROWS=");
      ret.append(Integer.parseInt(ctx.serviceNRows));
      ret.append(" ");
    }
    
    ret.append("'))");

    return ret.toString();
  }

  /** Builds PREFIX declarations from ORACLE_SEM_xx_NS=<uri> entries
   *  in the comment.
   */
  private String getJenaPrefixes() {
    StringBuffer retStrBuf = new StringBuffer("");

    int issCntr;
    int eqIdx;
    int ltIdx;
    int gtIdx;
    int nameIdx = 0;
    int endNameIdx;
    String nsPrefix;

    Set<String> validNSs = new HashSet<String>();
    validNSs.add("HT_NS");
    validNSs.add("FS_NS");
    validNSs.add("UEAP_NS");
    validNSs.add("UEPJ_NS");
    validNSs.add("UEBV_NS");
    validNSs.add("AP_NS");

    boolean gotNS = true;
    issCntr = 0;
    while( gotNS ) {
      nameIdx = comment.indexOf("ORACLE_SEM_", nameIdx);
      if( nameIdx >= 0 ) {
        nameIdx += "ORACLE_SEM_".length();
        endNameIdx = comment.indexOf("_NS", nameIdx);
        // The name between "ORACLE_SEM_" and "_NS" may be at most 4 characters long, as in "UEAP".
        if( endNameIdx >= 0 && endNameIdx - nameIdx <= 4 ) {
          nsPrefix = comment.substring(nameIdx, endNameIdx + "_NS".length());
          nameIdx = endNameIdx + "_NS".length();
          if( validNSs.contains(nsPrefix) ) {
            eqIdx = comment.indexOf("=", nameIdx);
            if( eqIdx >= 0 ) {
              // found a potential namespace; need to have "<" between "=" and ">"
              ltIdx = comment.indexOf("<", nameIdx);
              if( ltIdx >= 0 && eqIdx < ltIdx ) {
                // indexOf returns -1 when there is no match, so +1 gives 0 and fails the test
                // gtIdx >= 1.
                gtIdx = comment.indexOf(">", eqIdx) + 1;
                // we should now have "<" and ">" after "="
                if( gtIdx >= 1 && ltIdx < gtIdx ) {
                  nameIdx = gtIdx;
                  retStrBuf.append("\nPREFIX ORACLE_SEM_");
                  retStrBuf.append(nsPrefix);
                  retStrBuf.append(":");
                  retStrBuf.append(
                    QueryUtils.escapeSingleQuotes(
                      comment.substring(ltIdx, gtIdx)
                    )
                  );
                } else {
                  // Continue the search just after "=" so that the loop keeps moving forward and
                  // ends.
                  nameIdx = eqIdx + 1;
                } 
              }    
            }
          }
        }
      } else {
        gotNS = false;
      }
    }
    
    return retStrBuf.toString();
  }
  
  /** SQL generation is handled via toSQL(Set, String),
   *  so implementation is a dummy in this class.
   *  @throws RDFException
   */
  public void setProjections() throws RDFException { }
  
  public String toSQL()
    throws RDFException {
    return toSQL(null, null);
  }

  /** The following variable accessors all return the cumulative
   *  and pushed variables of this node.
   */
  public Set<String> getAllLexVars() {
    return getCumulativeAndPushedVars();
  }

  public Set<String> getRequiredLexVars() {
    return getCumulativeAndPushedVars();
  }

  public Set<String> getProjectVars() {
    return getCumulativeAndPushedVars();
  }
  
  public void propagateLexVars()
    throws RDFException { }

  public void pushBGP(SPARQLBGP bgp,
                      String parentPrefix) {
  }
  
  public boolean needsParentBGPPushDown() {
    return false;
  }

}
