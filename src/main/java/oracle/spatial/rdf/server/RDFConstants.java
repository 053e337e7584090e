/*
 * Holds shared string constants for translating SPARQL to Oracle SQL. These are namespace prefixes
 * and full IRIs built from them, name suffixes, value type-code lists, column and function names,
 * and SQL format literals. As interface fields they are implicitly public static final, and many
 * are compile-time constants built by concatenation.
 */
package oracle.spatial.rdf.server;

public interface RDFConstants {
    
      /**
       * These are namespace prefixes. Each ends in #, / or :, so appending a local name gives a
       * full term, as RDF_TYPE shows.
       */
      public static final String rdfnsp  = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
      public static final String rdfsnsp = "http://www.w3.org/2000/01/rdf-schema#";
      public static final String xsdnsp  = "http://www.w3.org/2001/XMLSchema#";
      public static final String owlnsp  = "http://www.w3.org/2002/07/owl#";
      public static final String dcnsp   = "http://purl.org/dc/elements/1.1/";
      public static final String dctermsnsp = "http://purl.org/dc/terms/";
      public static final String orardfnsp = "http://xmlns.oracle.com/rdf/";
      public static final String oraextf = "http://xmlns.oracle.com/rdf/extensions/";
      public static final String oraexta = "http://xmlns.oracle.com/rdf/aggExtensions/";
      public static final String oramnsp = "http://xmlns.oracle.com/models/";
      public static final String oravmnsp = "http://xmlns.oracle.com/virtual_models/";
      public static final String orardbmnsp = "http://xmlns.oracle.com/rdb_models/";
      public static final String orapgnsp  = "http://xmlns.oracle.com/pg/";
      public static final String pgndnsp  = "http://xmlns.oracle.com/pg/vertex/";
      public static final String pgednsp  = "http://xmlns.oracle.com/pg/edge/";
      public static final String pglbnsp  = "http://xmlns.oracle.com/pg/label/";
      /**
       * This is the blank-node label prefix from N-Triples and Turtle syntax, not an IRI
       * namespace.
       */
      public static final String orabnnsp  =   "_:";
      /**
       * pgndknsp and pgedknsp equal pgkey plus vertex/ or edge/, so pgndlk further down is the
       * same string as pgndknsp plus label.
       */
      public static final String pgndknsp  =   "http://xmlns.oracle.com/pg/property/vertex/";
      public static final String pgedknsp  =   "http://xmlns.oracle.com/pg/property/edge/";
      public static final String orageonsp  =   "http://xmlns.oracle.com/rdf/geo/";
      
      /**
       * Holds the same value as rdf_type further down; both are rdfnsp plus type.
       */
      public static final String RDF_TYPE  = rdfnsp+"type";
      public static final String OGC_SF_NS = "http://www.opengis.net/ont/sf#";
      public static final String OGC_GML_NS = "http://www.opengis.net/ont/gml#";
      public static final String OGC_GEOSPARQL_NS = "http://www.opengis.net/ont/geosparql#";      
      /**
       * These are GeoSPARQL literal datatypes. The ORA_ constants below name the same kinds of
       * literal under the orageonsp namespace.
       */
      public static final String OGC_GML_31_TYPE = OGC_GEOSPARQL_NS+"gmlLiteral";
      public static final String OGC_WKT_TYPE = OGC_GEOSPARQL_NS+"wktLiteral";
      
      public static final String ORA_GML_31_TYPE = orageonsp+"GML31Literal";
      public static final String ORA_WKT_TYPE = orageonsp+"WKTLiteral";
      public static final String ORA_UOM_NSP = orageonsp+"uom/";
          
      
      /**
       * These are XML Schema datatype IRIs. xsd_decimal further down equals xsdDecimal.
       */
      public static final String xsdDecimal = xsdnsp+"decimal";
      public static final String xsdDouble = xsdnsp+"double";
      public static final String xsdInteger = xsdnsp+"integer";
      public static final String xsdFloat = xsdnsp+"float";
      public static final String xsdInt = xsdnsp+"int";
      public static final String xsdNonPositiveInteger = xsdnsp+"nonPositiveInteger";
      public static final String xsdNegativeInteger = xsdnsp+"negativeInteger";
      public static final String xsdLong = xsdnsp+"long";
      public static final String xsdShort = xsdnsp+"short";
      public static final String xsdByte = xsdnsp +"byte";
      public static final String xsdNonNegativeInteger = xsdnsp+"nonNegativeInteger";
      public static final String xsdUnsignedLong = xsdnsp+"unsignedLong";
      public static final String xsdUnsignedInt = xsdnsp+"unsignedInt";
      public static final String xsdUnsignedShort = xsdnsp+"unsignedShort";
      public static final String xsdUnsignedByte = xsdnsp +"unsignedByte";
      public static final String xsdPositiveInteger = xsdnsp+"positiveInteger";
      public static final String xsdBoolean = xsdnsp +"boolean";
      public static final String xsdString = xsdnsp +"string";
      public static final String xsdDate = xsdnsp +"date";
      public static final String xsdTime = xsdnsp +"time";
      public static final String xsdDateTime = xsdnsp +"dateTime";
      
      
      public static final String rdf_Statement = rdfnsp+"Statement";
      public static final String rdf_subject = rdfnsp+"subject";
      public static final String rdf_predicate = rdfnsp+"predicate";
      public static final String rdf_object = rdfnsp+"object";
      public static final String rdf_Property = rdfnsp+"Property";
      public static final String rdf_type = rdfnsp+"type";
      /**
       * This is regular-expression text, not an IRI. It matches container membership properties
       * such as rdf:_1, and its namespace part is taken verbatim from rdfnsp.
       */
      public static final String rdf_liN_regexp = rdfnsp+"_[0-9]*";
      public static final String rdfs_CMP = rdfsnsp+"ContainerMembershipProperty";
      public static final String rdfs_domain = rdfsnsp+"domain";
      public static final String rdfs_range = rdfsnsp+"range";
      public static final String rdfs_Resource = rdfsnsp+"Resource";
      public static final String xsd_decimal = xsdnsp+"decimal";
      public static final String pgkey = "http://xmlns.oracle.com/pg/property/";
      public static final String pgndlk = pgkey+"vertex/label";
      public static final String pgndik = pgkey+"vertex/id";
      public static final String pgedlk = pgkey+"edge/label";
      public static final String pgedik = pgkey+"edge/id";
      
      /**
       * These suffixes all start with $. Appended to a base such as V, valueIdSuffix gives
       * V$RDFVID.
       */
      public static final String prefix_Suffix = "$_PREFIX";
      public static final String suffix_Suffix = "$_SUFFIX";
      public static final String valTypeSuffix = "$RDFVTYP";
      public static final String longLitSuffix = "$RDFCLOB";
      public static final String litTypeSuffix = "$RDFLTYP";
      public static final String litLangSuffix = "$RDFLANG";
      public static final String valueIdSuffix = "$RDFVID";
      public static final String ordNumSuffix = "$RDFONUM";
      public static final String ordDateSuffix = "$RDFODATE";
      public static final String ordTypeSuffix = "$RDFOTYP";
      public static final String termSuffix = "$RDFTERM";
      public static final String srtSuffix = "$SRT";
      public static final String clTermSuffix = "$RDFCLBT";
      
      public static final String pgValueSuffix = "";
      
      public static final String pgRowNum = "PG$ROWNUM";
      
      /**
       * These uppercase names mirror most of the $ suffixes above, for example v_valueIdSuffix for
       * valueIdSuffix. srtSuffix and clTermSuffix have no counterpart here, and v_vname has no $
       * counterpart.
       */
      public static final String v_vname = "VALUE_NAME";
      public static final String v_prefix_Suffix = "VNAME_PREFIX";
      public static final String v_suffix_Suffix = "VNAME_SUFFIX";
      public static final String v_valTypeSuffix = "VALUE_TYPE";
      public static final String v_longLitSuffix = "LONG_VALUE";
      public static final String v_litTypeSuffix = "LITERAL_TYPE";
      public static final String v_litLangSuffix = "LANGUAGE_TYPE";
      public static final String v_valueIdSuffix = "VALUE_ID";
      public static final String v_ordNumSuffix = "ORDER_NUM";
      public static final String v_ordDateSuffix = "ORDER_DATE";
      public static final String v_ordTypeSuffix = "ORDER_TYPE";
      
      public static final String v_termSuffix = "RDFTERM";
      /**
       * These are built by concatenation and come out as _S, _P and _O.
       */
      public static final String v_subjSuffix = "_"+"S";
      public static final String v_predSuffix = "_"+"P";
      public static final String v_objSuffix = "_"+"O";
   
      
      /**
       * These are three-letter value type codes. The SQL lists below also include other spellings
       * of each kind.
       */
      public static final String valTypeCodeURI = "URI";
      public static final String valTypeCodeLit = "LIT";
      public static final String valTypeCodeBlankNode = "BLN";
      /**
       * Each value is a complete, parenthesised SQL list of quoted codes, ready to follow IN.
       * ALL_LIT_TYPES holds every plain and typed code plus PL@, PLL@ and CPLL@.
       */
      public static final String PLAIN_LIT_TYPES = "('PL','PLL','LIT','CPLL')";
      public static final String TYPED_LIT_TYPES = "('TL','TLL','CTLL')";
      public static final String ALL_LIT_TYPES = "('LIT','PL','PLL','CPLL','TL','TLL','CTLL','PL@','PLL@','CPLL@')";
      public static final String URI_TYPES = "('UR','URI')";
      public static final String BLN_TYPES = "('BL','BLN','BN')";
      
      public static final String VDOL_VID_IDX = "C_PK_VID";
      
      /**
       * These are column names spelled as SQL identifiers. CID_COL and OID_COL differ only by the
       * CANON_ prefix.
       */
      public static final String GID_COL = "G_ID";
      public static final String MID_COL = "MODEL_ID";
      public static final String SID_COL = "START_NODE_ID";
      public static final String PID_COL = "P_VALUE_ID";
      public static final String CID_COL = "CANON_END_NODE_ID";
      public static final String OID_COL = "END_NODE_ID";
      
      /**
       * These are schema-qualified SQL function names, all under MDSYS.SDO_RDF.
       */
      public static final String VNAME_VC_FUNC = "MDSYS.SDO_RDF.VNAME";
      public static final String VTYPE_VC_FUNC = "MDSYS.SDO_RDF.VTYPE";  
      public static final String VNPFX_VC_FUNC = "MDSYS.SDO_RDF.VNPFX";
      public static final String VNSFX_VC_FUNC = "MDSYS.SDO_RDF.VNSFX";
      public static final String LTYPE_VC_FUNC = "MDSYS.SDO_RDF.LTYPE";
      public static final String LATAG_VC_FUNC = "MDSYS.SDO_RDF.LATAG";
      
      /**
       * Each value carries its own SQL quoting, so it splices in as a literal. The doubled single
       * quotes here yield NLS_Numeric_Characters='.,', which makes the point the decimal separator
       * and the comma the group separator.
       */
      public static final String NLS_NUM_CHAR_ARG = "'NLS_Numeric_Characters=''.,'''";
      public static final String DEFAULT_NUM_FMT = "'TM9'";
      /**
       * In this Oracle datetime format, S gives a signed year, the double-quoted T is a literal
       * character, FF9 gives nine fractional-second digits, and TZH:TZM gives the zone offset.
       */
      public static final String DATETIME_FMT = "'SYYYY-MM-DD"+"\""+"T"+"\""+"HH24:MI:SS.FF9TZH:TZM'";
      public static final String DATE_FMT = "'SYYYY-MM-DDTZH:TZM'";
      public static final String DEFAULT_TZ = "'Z'";
      public static final String NULL_CLOB = "TO_CLOB(NULL)";
      /**
       * These are function names under sem_apis rather than the MDSYS.SDO_RDF package above.
       */
      public static final String RDFT_VC_FUNC = "sem_apis.compose_rdf_term";
      public static final String NUMBER_FUNC = "sem_apis.getV$NumericVal";
    
}
