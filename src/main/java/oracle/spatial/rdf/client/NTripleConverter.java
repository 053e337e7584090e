package oracle.spatial.rdf.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CLOB;

/**
 * A client used to load RDF triples in NTriple format to the N-Triple Data
 * Model table or a staging table that has <code>SDO_RDF_TRIPLE_S</code>
 * column, and to export model data back to N-Triple format.
 *
 * <p> Users can specify a subset RDF triples to be process for testing:
 * - skip rows
 * Predefined values are: 0
 * Values: [0,N] 
 * - max rows to process
 * Predefined values are: 0 
 * Values: [0,N] 
 *
 * <p> Switches for debugging and fine tuned process control:
 * - skip prepare phase
 * If the value is non-0, an "already exists" error (955) raised while
 * starting the batch load is ignored.
 * Predefined values are: 0 
 * Values: [0,N] 
 *
 * @see oracle.spatial.rdf.client.NTripleTokenizer
 *
 */
public class NTripleConverter
{

  PrintStream m_psOut = null;
  PrintStream m_psErr = null;

  /**
   * Constructor for NTripleConverter. Output and error streams are
   * System.out and System.err.
   */  
  public NTripleConverter()
  {
    // Set default output streams
    m_psOut = System.out;
    m_psErr = System.err;
  }  

  /**
   * Constructor for NTripleConverter. This will allow the user to set the
   * output and error streams. 
   */
  public NTripleConverter(PrintStream ps, PrintStream ps2)
  {
    m_psOut = ps;
    m_psErr = ps2;
    
  }

  /**
   * This is the batch size used in batch loading. By default the size is
   * set to 25.
   */
  private int m_iBatchSize = 25;

  /**
   * This method is used to set the batch size. By default, the batch size 
   * is set to 25.
   * 
   * @param a_size    Batch size value
   */
  public void setBatchSize(int a_size)
  {
    m_iBatchSize = a_size;
  }

  /**
   * ID column name in the target table. By default, it is set to "ID". 
   */
  private String m_szIDColumnName = "ID";

  /**
   * This method is used to get the ID column name set in the target table. 
   * If a custom name has not been set (using method 
   * 'setIdColumnName()'), then this method will return "ID" as the ID
   * column name.
   * 
   * @return          ID column name
   */
  public String getIdColumnName()
  {
    return m_szIDColumnName;
  }

  /**
   * This method is used to set the ID column name. 
   * 
   * @param a_name    Name of ID column  
   */
  public void setIdColumnName(String a_name)
  {
    m_szIDColumnName = a_name;
  }

  /**
   * TRIPLE column name in the target table.
   * By default, it is set to "TRIPLE". 
   */
  private String m_szTripleColumnName = "TRIPLE";
  /**
   * This method is used to get the TRIPLE column name set in the target table. 
   * If a custom name has not been set (using method 
   * 'setTripleColumnName()'), then this method will return "TRIPLE" as the 
   * TRIPLE column name.
   * 
   * @return          TRIPLE column name
   */
  public String getTripleColumnName()
  {
    return m_szTripleColumnName;
  }

  /**
   * This method is used to set the TRIPLE column name. 
   * 
   * @param a_name    Name of TRIPLE column  
   */
  public void setTripleColumnName(String a_name)
  {
    m_szTripleColumnName = a_name;
  }


  /**
   * This and the following settings are static, so they are shared by every converter in the JVM.
   * Changing them affects all later loads and exports.
   */
  private static int m_iStartID = 1;

  /**
   * This method retrieves the starting ID value currently set. Default is 1.
   *
   * @return the starting ID value
   */
  public static int getStartID()
  {
    return m_iStartID;
  }

  /**
   * This method sets the starting ID value used for the ID column of the
   * inserted rows.
   * When calling this object's loadNTriple() method multiple times to continue
   * loading triples to the data model table, this parameter can be used to 
   * avoid conflicts in values for the ID column.
   *
   * @param a_iStartID - the starting ID value
   */
  public static void setStartID(int a_iStartID)
  {
    m_iStartID = a_iStartID;
  }

  private static int m_iSkip = 0;
  /**
   * This method retrieves the skip value currently set. Default is 0.
   *
   * @return the skip value
   */
  public static int getSkip()
  {
    return m_iSkip;
  }

  /**
   * This method sets the skip value as the number of rows not to be processed
   * from the source N-Triple data.
   * This parameter allows users to specify certain rows to be skipped for
   * converting or loading. 
   *
   * @param a_iSkip the skip value
   */
  public static void setSkip(int a_iSkip)
  {
    m_iSkip = a_iSkip;
  }

  private static int m_iSkipPrepare = 0;

  /**
   * This method retrieves the skipPrepare switch value currently set. 
   * Default is 0.
   *
   * @return 0 indicates to have the prepare phase executed.
   *         otherwise indicate to skip the prepare phase
   */
  public static int getSkipPrepare()
  {
    return m_iSkipPrepare;
  }

  /**
   * This method sets the switch for whether to skip the prepare phase.
   *
   * <p> If set to non-0, an "already exists" error (955) raised while
   * starting the batch load is ignored and loading continues.
   *
   * @param a_iSkipPrepare
   *        0: do not skip the prepare phase;
   *        otherwise: skip the prepare phase
   */
  public static void setSkipPrepare(int a_iSkipPrepare)
  {
    m_iSkipPrepare = a_iSkipPrepare;
  }

  private static int m_iMax = 0;

  /**
   * This method retrieves the max value currently set. Default is 0.
   * The default value means to process all the rows in the source N-Triple 
   * data remaining after skipping the rows specified in skip operation.
   *
   * @return the max number of rows
   */
  public static int getMax()
  {
    return m_iMax;
  }

  /**
   * This method sets the max number of rows to be processed.
   * <p> When calling this object's loadNTriple method multiple times to
   * load an N-Triple source multiple times, this parameter allows user
   * to set a max number of rows to be processed for each iteration. 
   *
   * @param a_iMax - the max number of rows
   */
  public static void setMax(int a_iMax)
  {
    m_iMax = a_iMax;
  }


  /**
   * When this is non-null, START_BATCH$ is called with named parameters and receives this table
   * name.
   */
  private static String ms_szBatchLoadTmpTabName = null;
  /**
   * This method retrieves the BatchLoadTmpTabName value currently set. Default is null.
   *
   * @return szTempTabName
   */
  public static String getBatchLoadTmpTabName()
  {
    return ms_szBatchLoadTmpTabName;
  }

  /**
   * This method specifies the temporary table name passed to
   * {@code MDSYS.RDF_APIS.START_BATCH$} when batch loading.
   */
  public static void setBatchLoadTmpTabName(String szBatchLoadTmpTabName)
  {
    ms_szBatchLoadTmpTabName = szBatchLoadTmpTabName;
  }

  private static boolean ms_bJustTriple = false;
  /**
   * This method retrieves the JustTriple value currently set. Default is false.
   *
   * @return ms_bJustTriple
   */
  public static boolean getJustTriple()
  {
    return ms_bJustTriple;
  }

  /**
	 * Sets the ms_bJustTriple member. When true, the ID column is left out
	 * of the insert statements and only the triple column is filled.
	 *
	 * @param  bJustTriple
   */
  public static void setJustTriple(boolean bJustTriple)
  {
    ms_bJustTriple = bJustTriple;
  }

  private static String ms_szEncoding = null;
  /**
   * This method retrieves the encoding value currently set. Default is null.
   *
   * @return ms_szEncoding
   */
  public static String getEncoding()
  {
    return ms_szEncoding ;
  }

	/**
	 * This method sets the ms_szEncoding.
	 *
	 * @param  szEncoding -  set Java charset encoding which will be used when
	 * reading triples from file and writing N-Triple output files.
	 */
  public static void setEncoding(String szEncoding)
  {
    ms_szEncoding = szEncoding;
  }


  private static boolean ms_bMergeAppend = false;
  private static int ms_iPreserveDataMode = 0;

  public static boolean isMergeAppend()
  { return ms_bMergeAppend; }

	 /**
	 * 	Return preserve data mode value passed to START_BATCH$ when merge and
	 *  append is set.
	 */
  public static int getPreserveDataMode()
  { return ms_iPreserveDataMode; }

  private boolean skipPreparePhase()
  {
    return (getSkipPrepare() != 0);
  }

	/**
	 * Sets the parameters used for the call to RDF_APIS.START_BATCH$.
	 * @param bMergeAppend true for merge & append functionality
	 * @param preserveDataMode flag to set the preserve data mode of merge and load 
	 */  
  public static void setMergeParameters(boolean bMergeAppend, int preserveDataMode)
  {
    ms_bMergeAppend = bMergeAppend;
    ms_iPreserveDataMode = preserveDataMode;
  }
  
  private static OracleConnection ms_conn = null;

  /**
   * This method sets the static Oracle JDBC connection which can be taken as the default
   * connection used by this loadNTriple method.
   *
   * @param a_conn - static Oracle JDBC connection
   */
  public static void setConnection(OracleConnection a_conn)
  {
    ms_conn  = a_conn;
  }

  private OracleConnection m_conn = null;

  /**
   * This method sets this object's own Oracle JDBC connection which can overwrite
   * the static connection globally set by {@code setConnection} method.
   *
   * @param a_conn - local Oracle JDBC connection
   */
  public void setLocalConnection(OracleConnection a_conn)
  {
    m_conn = a_conn;
  }

  /**
   * Returns the upper-cased name for use inside a quoted identifier.
   * Quoted identifiers cannot contain double quotes or NUL characters.
   */
  private static String quotedNamePart(String a_szName)
  throws SQLException
  {
    // The name is upper-cased because it is placed inside a quoted identifier, where case is kept
    // exactly as written.
    String szName = a_szName.toUpperCase();
    if (szName.indexOf('"') >= 0 || szName.indexOf('\0') >= 0)
    {
      throw new SQLException("Invalid name: " + a_szName);
    }
    return szName;
  }

  /**
   * This method copies the contents of the reader to the writer using the
   * given buffer.
   */
  private void writeClob (char[] a_chars, int a_size,
                          Reader a_clob, Writer a_ps)
  throws IOException
  {
    int iLen = 0;
    // Copies until end of stream. Each write passes only the characters actually read, so a short
    // last read does not repeat stale buffer contents.
    while ((iLen = a_clob.read(a_chars, 0, a_size)) != -1)
    {
      a_ps.write(a_chars, 0, iLen);
    }
 
  }

  /**
   * This method loads the N-Triple data to the relational table where RDF data
   * is stored.
   *
   * @param a_szFileName - file that stored the n-triple source data
   * @param a_szRelTabName name of the target relationaltable where the n-triple
   *                       data is stored
   * @param a_szTablespaceName tablespace where you want to insert the rdf data
   * @param a_szModelName - model for which the data is being parsed
   * @param a_iModelID - model id of the model for which this object will parse
   *        the triples for blank nodes
   * @param a_bBatch - flag to determine if batch loading should be started.
   *
   * @return nothing
   */
  public void loadNTriple(String a_szFileName,
                          String a_szRelTabName,
                          String a_szTablespaceName,
                          String a_szModelName,
                          int a_iModelID,
			  boolean a_bBatch)
    throws Exception
  {
    // The tokenizer is reused for every line, and its subject, property and object are read right
    // after each parse.
    NTripleTokenizer tok = new NTripleTokenizer();
    int iLoop = 0;
    BufferedReader readBuf = null;
    int iTripleCount = 0, iTripleCountNoBlank = 0, iTripleCountBlank = 0;
    int iModelID = 0;
    int iTmp = 0;
    String szSub = "", szProp = "", szObj = "";
    OraclePreparedStatement psInsert = null;
    OraclePreparedStatement psInsertBlank = null;
    // Any nonzero model ID enables blank-node handling. A positive value must match the model's
    // own ID. A negative value is replaced by the looked-up ID without a check.
    boolean bBlankNodeHandling = (a_iModelID != 0);
    ZipInputStream zis = null;

    Exception ecp = null;
    boolean bZipFile = false;

    // contains the temporary table name which will be used by the loader
    String szTempTabName = getBatchLoadTmpTabName();

    try
    {
      // The fallback is stored in m_conn. Later calls on this object keep using that connection
      // even if the static one changes.
      if (m_conn == null)
      {
         // fallback: use static global JDBC connection
         m_conn = ms_conn;
      }

      if (m_conn == null)
      {
        throw new Exception("DB Connection is null.");
      }

      // Auto-commit is turned off so that the periodic commits and the rollback on failure decide
      // what persists. The setting stays off on the connection after the method returns.
      m_conn.setAutoCommit(false);

      // Archives are read entry by entry through one stream. Every entry is treated as N-Triple
      // text, and only the first is opened here.
      if (a_szFileName.endsWith(".zip") || a_szFileName.endsWith(".jar"))
      {
        if (a_szFileName.endsWith(".zip"))
        {
          zis = new ZipInputStream(new FileInputStream(a_szFileName));
        }
        else
        {
          zis = new JarInputStream(new FileInputStream(a_szFileName));
        }
        ZipEntry zEntry = zis.getNextEntry();
        m_psOut.println("Now processing entry " + zEntry.getName());
        if (zEntry.getSize() > 0)
        {
          m_psOut.println(" size " + zEntry.getSize() +
             ", compressedSize " + zEntry.getCompressedSize());
        }
        m_psOut.flush();
 
        if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0)
        {
          readBuf = new BufferedReader(new InputStreamReader(zis, ms_szEncoding));
        }
        else
        {
          readBuf = new BufferedReader(new InputStreamReader(zis));
        }
        bZipFile = true;
      }
      else
      {
        if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0)
        {
          readBuf = new BufferedReader(new InputStreamReader(
                                              new FileInputStream(a_szFileName), ms_szEncoding));
        }
        else
        {
          readBuf = new BufferedReader(new FileReader(a_szFileName));
        }
      }


      PreparedStatement psTemp = m_conn.prepareStatement(
        "SELECT SDO_RDF.GET_MODEL_ID(?) id FROM DUAL");
      psTemp.setString(1, a_szModelName);
      ResultSet rs1 = psTemp.executeQuery();

      if (rs1.next())
      {
        iModelID = rs1.getInt(1);
      }
      psTemp.close();
      if (bBlankNodeHandling)
      {
        // The check runs only for a positive argument. After it, a_iModelID always equals the ID
        // looked up from the model name.
        if (a_iModelID > 0 && iModelID != a_iModelID)
        {
          throw new Exception("Mismatch between the model ID " + iModelID +
                            " and the blank-node model ID " + a_iModelID +
                            ". Check model name parameter.");
        }
        a_iModelID = iModelID;
      }

      // GET_MODEL_ID returning no row or 0 is treated as an unknown model. The load stops before
      // any table access.
      if (iModelID == 0)
      {
        throw new Exception("Model ID incorrect. Check model name " +
                            "'" + a_szModelName + "' parameter.");
      }

      // Batch loading requires an empty target table. Rows already present are allowed only for
      // merge-append, or when a skip value is set to resume an earlier partial load.
      if (a_bBatch)
      {
        rs1 = m_conn.prepareStatement("SELECT COUNT(*) cnt FROM " + a_szRelTabName + " ").executeQuery();
        if (rs1.next())
        {
          if (rs1.getInt("cnt") != 0)
          {
            if ((!isMergeAppend()) && (getSkip() == 0) ) {
              throw new Exception("Application table contains data. Cannot proceed.");
            }
          }
        }
        rs1.getStatement().close();

        try
        {
          CallableStatement cs;

          // With a temporary table name, named parameters are used, and exchange is either bound
          // to the preserve-data mode or passed as null. Without one, positional calls are used:
          // three arguments, or four with the preserve-data mode when merging.
          if (szTempTabName != null)
          {
            if (isMergeAppend())
              cs = m_conn.prepareCall("{ call " +
                "MDSYS.RDF_APIS.START_BATCH$(tempTblName=> ?, " +
                                            "model_id=> ?, " +
	                                          "model_name=> ?, " +
	                                          "rdf_tablespace=>?, " +
	                                          "exchange=>?" +
	                                          ") }");
            else
              cs = m_conn.prepareCall("{ call " +
                "MDSYS.RDF_APIS.START_BATCH$(tempTblName=> ?, " +
                                            "model_id=> ?, " +
	                                          "model_name=> ?, " +
	                                          "rdf_tablespace=>?, " +
	                                          "exchange=>null" +
	                                          ") }");
            cs.setString(1, szTempTabName);
            cs.setInt(2, iModelID);
            cs.setString(3, a_szModelName);
            cs.setString(4, a_szTablespaceName);
            if (isMergeAppend())
              cs.setInt(5, getPreserveDataMode());
          }
          else
          {
            if (isMergeAppend())
              cs = m_conn.prepareCall("{ call MDSYS.RDF_APIS.START_BATCH$(?, ?, ?, ?) }");
            else
              cs = m_conn.prepareCall("{ call MDSYS.RDF_APIS.START_BATCH$(?, ?, ?) }");
            cs.setInt(1, iModelID);
            cs.setString(2, a_szModelName);
            cs.setString(3, a_szTablespaceName);
            if (isMergeAppend())
              cs.setInt(4, getPreserveDataMode());
          }
          cs.execute();
          cs.close();
        }
        catch (SQLException sqlex)
        {
          // if skip prepare phase is not set, then throw exception
          if (!skipPreparePhase())
          {
            // Error 955 (name already in use) is only reported here and then rethrown, because the
            // prepare phase is not being skipped.
            if (sqlex.getErrorCode() == 955)
            {
              m_psErr.println("Temporary table already exists!");
            }
            throw sqlex;
          }
          else
          {
            // if skip-prepare, only 955 is ignored; other errors are rethrown
            if (sqlex.getErrorCode() == 955)
            {
              m_psOut.println("Skip preparation phase...");
            }
            else
            {
              throw sqlex;
            }
          }
        }
        m_psOut.println("Batch loading started...");
      }
      else
      {
        m_psOut.println("Loading (non-batch style) started...");
      }
      m_psOut.flush();

      OraclePreparedStatement oStmt = null, oStmtBlank = null;

      // Batch statements take six triple arguments with a model ID and the "BATCH" marker.
      // Non-batch statements take five or four with the model name. The blank-node form always has
      // one more argument, for the blank-node model ID.
      if (a_bBatch)
      {
        // insert statement for blank nodes
        oStmtBlank = (OraclePreparedStatement)m_conn.prepareStatement(
                                "INSERT INTO " + a_szRelTabName + " (" +
                                (getJustTriple() ? " " : (getIdColumnName() + ", ")) +
                                getTripleColumnName() +
                                 ") " +
                                 " VALUES (" +
                                 (getJustTriple() ? " " : "?,") +
                                 " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?, ?)) ");
        // insert statement for non-blank nodes
        oStmt = (OraclePreparedStatement)m_conn.prepareStatement(
                                "INSERT INTO " + a_szRelTabName + " (" +
                                (getJustTriple() ? " " : (getIdColumnName() + ", ")) +
                                getTripleColumnName() +
                                ") " +
                                "VALUES (" +
                                (getJustTriple() ? " " : "?,") +
                                " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ");
  
        psInsertBlank = oStmtBlank;
        psInsert = oStmt;
  
        // Oracle-style batching queues rows client side. executeUpdate sends them to the server
        // only when m_iBatchSize rows have gathered, so its return value is 0 until then.
        oStmtBlank.setExecuteBatch(m_iBatchSize);
        oStmt.setExecuteBatch(m_iBatchSize);
      }
      else
      {
        // insert statement for blank nodes
        oStmtBlank = (OraclePreparedStatement)m_conn.prepareStatement(
                                "INSERT INTO " + a_szRelTabName + " (" +
                                (getJustTriple() ? " " : (getIdColumnName() + ", ")) +
                                getTripleColumnName() +
                                 ") " +
                                 " VALUES (" +
                                 (getJustTriple() ? " " : "?,") +
                                 " SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ");

        // insert statement for non-blank nodes
        oStmt = (OraclePreparedStatement)m_conn.prepareStatement(
                                "INSERT INTO " + a_szRelTabName + " (" +
                                (getJustTriple() ? " " : (getIdColumnName() + ", ")) +
                                getTripleColumnName() +
                                 ") " +
                                 " VALUES (" +
                                 (getJustTriple() ? " " : "?,") +
                                 " SDO_RDF_TRIPLE_S(?, ?, ?, ?)) ");

        psInsertBlank = oStmtBlank;
        psInsert = oStmt;
      }

      int iCntSkipped = 0;
      String szLine = null;
      long lStart = System.currentTimeMillis();

      do
      {
        szLine = readBuf.readLine();
        // At the end of an entry the next one is opened on the same archive stream. If there is
        // none, the null line ends the loop below.
        if (szLine == null && bZipFile)
        {
          ZipEntry zEntry = zis.getNextEntry();
          if (zEntry != null)
          {
            m_psOut.println("Now processing entry " + zEntry.getName());
            if (zEntry.getSize() > 0)
            {
              m_psOut.println(" size " + zEntry.getSize() +
                  ", compressedSize " + zEntry.getCompressedSize());
            }
            m_psOut.flush();
            if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0)
            {
               readBuf = new BufferedReader(new InputStreamReader(zis, ms_szEncoding));
            }
            else
            {
              readBuf = new BufferedReader(new InputStreamReader(zis));
            }
            // Starts the next iteration so that the first line is read from the new entry's
            // reader.
            continue;
          }
        }
        if (szLine == null)
           break;

        // Leading and trailing whitespace is dropped before blank and "#" comment lines are
        // tested, so indented comments are skipped too.
        szLine = szLine.trim();
        if (szLine.length() == 0 || szLine.charAt(0) == '#')
          continue;

        // iLoop counts only non-empty, non-comment lines. Both skip and max are measured against
        // this one counter, so max is an absolute line position, not a count after skipping. With
        // skip 10 and max 50, lines 11 to 50 are loaded, which is 40 triples.
        iLoop++;

        if (getSkip() > 0)
        {
          // Skipped lines are not parsed, so malformed lines inside the skipped range cause no
          // error.
          if (iLoop <= getSkip())
          {
            continue; // skipping
          }
          else if (iLoop == (getSkip() + 1))
          {
            m_psOut.println("Skipped # of lines " + getSkip());
            m_psOut.flush();
          }
        }

        if (getMax() > 0)
        {
           // The limit is checked after the skip, so it stops at the line position max, including
           // the skipped lines.
           if (iLoop > getMax())
           {
              m_psOut.println("Reached max # of lines " + getMax());
              break;
           }
        }

        tok.parse(szLine.trim());
        szSub = tok.getSubject();
        szProp = tok.getProperty();
        szObj = tok.getObject();

        iTripleCount++;
        // When the ID column is left out, every later bind index shifts down by one. This offset
        // (0 or 1) is subtracted from each index, so the same code serves both statement shapes.
        iCntSkipped = (getJustTriple() ? 1 : 0);

        // A triple takes the blank-node statement only when blank-node handling is on (a nonzero
        // model ID argument) and its subject or object starts with "_:". Otherwise it goes through
        // the plain statement, even if it has blank nodes.
        if (bBlankNodeHandling &&
              (szSub.startsWith("_:") || szObj.startsWith("_:")))
        {

          if (!getJustTriple())
          {
            // IDs are consecutive from the start ID. With start ID 1 the first triple gets 1; with
            // start ID 1001 the fifth triple gets 1005. Skipped and comment lines do not use up
            // IDs, because only parsed triples raise iTripleCount.
            psInsertBlank.setInt(1, iTripleCount + getStartID() - 1);
          }
          // In batch mode the numeric model ID is bound. In non-batch mode the model name is
          // bound. This matches the different SDO_RDF_TRIPLE_S argument lists prepared above.
          if (a_bBatch)
          {
            psInsertBlank.setInt(2 - iCntSkipped, iModelID);
          }
          else
          {
            psInsertBlank.setString(2 - iCntSkipped, a_szModelName);
          }
          psInsertBlank.setString(3 - iCntSkipped, szSub);
          psInsertBlank.setString(4 - iCntSkipped, szProp);
          // Objects of up to 4000 characters are bound as plain strings. Anything longer is copied
          // into a session-duration temporary CLOB and bound as a CLOB.
          if (szObj.length() < 4001) // longer objects are bound as CLOB
          {
            psInsertBlank.setString(5 - iCntSkipped, szObj);
          }
          else
          {
            CLOB clob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
            clob.setString(1, szObj);
            psInsertBlank.setClob(5 - iCntSkipped, clob);
          }

          // Batch inserts add the "BATCH" marker and then the blank-node model ID. Non-batch
          // inserts take the blank-node model ID in the same position as the marker, so the batch
          // statement has one more argument.
          if (a_bBatch)
          {
            psInsertBlank.setString(6 - iCntSkipped, "BATCH");
            psInsertBlank.setInt(7 - iCntSkipped, a_iModelID);
          }
          else
          {
            psInsertBlank.setInt(6 - iCntSkipped, a_iModelID);

          }

          iTmp = psInsertBlank.executeUpdate();
          iTripleCountBlank +=  iTmp;

        }
        else
        {

          if (!getJustTriple())
          {
            // Same ID rule as the blank-node branch: iTripleCount + startID - 1.
            psInsert.setInt(1, iTripleCount + getStartID() - 1);
          }
          if (a_bBatch)
          {
            psInsert.setInt(2 - iCntSkipped, iModelID);
          }
          else
          {
            psInsert.setString(2 - iCntSkipped, a_szModelName);
          }
          psInsert.setString(3 - iCntSkipped, szSub);
          psInsert.setString(4 - iCntSkipped, szProp);
          // Same 4000-character limit as the blank-node branch.
          if (szObj.length() < 4001) // longer objects are bound as CLOB
          {
            psInsert.setString(5 - iCntSkipped, szObj);
          }
          else
          {
            CLOB clob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
            clob.setString(1, szObj);
            psInsert.setClob(5 - iCntSkipped, clob);
          }
          // The plain batch statement takes the "BATCH" marker as its last argument. The non-batch
          // one has no further argument.
          if (a_bBatch)
          {
            psInsert.setString(6 - iCntSkipped, "BATCH");
          }

          iTmp = psInsert.executeUpdate();
          iTripleCountNoBlank += iTmp;

        }

        // Commits every m_iBatchSize * 40 triples, which is 1000 with the default batch size of
        // 25. This keeps the open transaction bounded. A batch size of 0 makes the modulus zero
        // and throws ArithmeticException.
        if ( (iTripleCount % (m_iBatchSize * 40)) == 0 )
        {
          m_conn.commit();
        }

        // Progress is reported every 100000 triples, counted over both statements together.
        if ( (iTripleCount % 100000) == 0 )
        {
          m_psOut.print("\nRows: " + iTripleCount);
          m_psOut.print(", Elapsed time (sec): ");
          m_psOut.print((System.currentTimeMillis() - lStart) / 1000);
          m_psOut.println();
          m_psOut.flush();
        }

      } while (true);

      // Sends the rows still queued below a full batch. Without this, the last partial batch would
      // be lost before the commit and exchange. The blank-node statement is flushed only when it
      // can have been used.
      if (a_bBatch)
      {
        if (bBlankNodeHandling)
        {
          iTmp = psInsertBlank.sendBatch();
          iTripleCountBlank +=  iTmp;
        }
        iTmp = psInsert.sendBatch();
        iTripleCountNoBlank += iTmp;
      }

      // The staged rows must be committed before EXCHANGE_MODEL_PART$ moves them into the model's
      // partition.
      if (a_bBatch)
      {
        m_conn.commit();
        CallableStatement stmt = m_conn.prepareCall("{ call " +
                                                  "MDSYS.RDF_APIS.EXCHANGE_MODEL_PART$(?, ?) " +
                                                  "}");
        stmt.setInt(1, iModelID);
        stmt.setString(2, a_szTablespaceName);

        stmt.execute();
        stmt.close();

        m_psOut.println("Batch loading successful.");
      }
      else
      {
        m_psOut.println("Loading (non-batch style) successful.");
      }
      // Final commit. In non-batch mode this is what makes the last rows since the periodic commit
      // permanent.
      m_conn.commit();
      m_psOut.println("Total triples converted: " + iTripleCount);
      m_psOut.println();


      m_psOut.print("Elapsed time (sec): ");
      m_psOut.print((System.currentTimeMillis() - lStart) / 1000);
      m_psOut.println();
      m_psOut.flush();

    }
    catch(Exception ex)
    {
      ecp = ex;
    }
    finally
    {
      // The insert statements are closed before any rollback, so rows still queued in a batch are
      // undone with the rest of the failed load.
      try
      {
        if (psInsertBlank != null)
        {
          psInsertBlank.close();
        }
      } catch (Throwable ss) {}
      try
      {
        if (psInsert != null)
        {
          psInsert.close();
        }
      } catch (Throwable ss) {}

      // On failure, the last parsed triple and its count are printed to help find the failing
      // input line. Everything since the last periodic commit is rolled back. Rows already
      // committed stay.
      if (ecp != null)
      {
        if (iTripleCount > 0)
        {
          m_psErr.println("Subject: " + szSub);
          m_psErr.println("Property: " + szProp);
          m_psErr.println("Object: " + szObj);

          m_psErr.println("\nLoading up to rows = " + iTripleCount);
          m_psErr.flush();
        }

        if (m_conn != null)
        {
          try
          {
            m_conn.rollback();
          } catch (Throwable ss) {}
        }
      }

      // The reader is closed on both success and failure. A close error is ignored so that it does
      // not mask the original exception.
      try
      {
        if (readBuf != null)
        {
          readBuf.close();
        }
      } catch (Throwable ss) {}

      // The exception is rethrown only after rollback and cleanup, so the caller sees the original
      // failure.
      if (ecp != null)
      {
        throw ecp;
      }
    }
  }

  /**
   * This method exports the data of the given models (or model ID) to an
   * N-Triple format file, without ordering.
   *
   * @param a_szNTripleFileName output file for the N-Triple data
   * @param a_szModelNames model names to export
   * @param a_szIndexName name of the index whose data is exported as well
   * @param a_iModelID numeric ID of the model to export; if not positive,
   *                   the model names and index name are used
   *                   
   * @return nothing
   */
  public void convertLinks(String a_szNTripleFileName, 
                           String [] a_szModelNames, 
                           String a_szIndexName, 
                           int a_iModelID)
    throws Exception
  {
    convertLinks(a_szNTripleFileName, a_szModelNames, 
                 a_szIndexName, a_iModelID, false);
  }

  /**
   * This method will allow user to specify whether the N-Triple output
   * file be ordered in sub, prop, obj sequence.
   *
   * @param a_szNTripleFileName output file for the N-Triple data
   * @param a_szModelNames model names to export
   * @param a_szIndexName name of the index whose data is exported as well
   * @param a_iModelID numeric ID of the model to export; if not positive,
   *                   the model names and index name are used
   * @param a_bOrdered specifies whether the output should be ordered (true)
   *                   
   * @return nothing
   */
  public void convertLinks(String a_szNTripleFileName, 
                           String [] a_szModelNames, 
                           String a_szIndexName, 
                           int a_iModelID,
                           boolean a_bOrdered)
    throws Exception
  {
    BufferedWriter         outPut = null;

    if (ms_szEncoding != null && ms_szEncoding.trim().length() != 0)
    {
      outPut = new BufferedWriter(new OutputStreamWriter
                                    (new FileOutputStream(a_szNTripleFileName), ms_szEncoding));
    }
    else
    {
      outPut = new BufferedWriter(new FileWriter(a_szNTripleFileName));
    }

    // The inner export also closes the writer. Closing it again here is harmless for a
    // BufferedWriter.
    try
    {
      convertLinks(a_szModelNames, a_szIndexName, a_iModelID, a_bOrdered, outPut);
    }
    finally
    {
      if ( outPut != null ) 
        outPut.close();
    }
  }

  /**
   * This method will allow user to specify whether the N-Triple output
   * be ordered in sub, prop, obj sequence. The writer is closed when
   * done.
   *
   * @param a_szModelNames model names to export
   * @param a_szIndexName name of the index whose data is exported as well
   * @param a_iModelID numeric ID of the model to export; if not positive,
   *                   the model names and index name are used
   * @param a_bOrdered specifies whether the output should be ordered (true)
   * @param outPut writer receiving the N-Triple data
   *                   
   * @return nothing
   */
  public void convertLinks( String [] a_szModelNames, 
                            String a_szIndexName, 
                            int a_iModelID, 
                            boolean a_bOrdered, 
                            Writer outPut )
    throws Exception
  {
    ResultSet rs = null;
    String szSubj = "", szSubjType = "", szProp = "", szObj = "", 
      szObjType = "", szLang = "", szLtype = "";
      CLOB clob = null;
      int iLength = 0;
      Reader cr = null;
      char[] cNTriple = null;
      Exception ecp = null;

    try
    {

      if (m_conn == null)
      {
         // fallback: use static global JDBC connection
         m_conn = ms_conn;
      }

      if (m_conn == null)
      {
        throw new Exception("DB Connection is null.");
      }

      OracleStatement stmt3 = (OracleStatement) m_conn.createStatement();  
      String szQuery = null;
   
        // A positive model ID reads the link table directly by model ID. In that case the model
        // names and the index name are not used.
        if(a_iModelID > 0)
        {

             szQuery = 
               "SELECT b.value_name sub, b.value_type, " +
               "a.value_name prop, c.value_name obj, c.value_type, " +
               "c.long_value llit, c.literal_type lt, " +
               "c.language_type lang FROM MDSYS.RDF_VALUE$ a, MDSYS.RDF_VALUE$ b, " + 
               "MDSYS.RDF_VALUE$ c, MDSYS.RDF_LINK$ d " +
               "WHERE d.model_id="+a_iModelID+
           "AND d.p_value_id=a.value_id "+
           "AND d.start_node_id=b.value_id "+
           "AND d.end_node_id=c.value_id ";
       
        }
        else // no model ID: query the model views and the index view
        {
      StringBuffer sb3 = new StringBuffer();

      sb3.append(" (");

      // Each model is read from its quoted, upper-cased view name. Names with a double quote or
      // NUL are rejected before they reach the SQL text.
      for (int i2 = 0; i2 < a_szModelNames.length; i2++)

      {
        if (i2 > 0)
        sb3.append(" UNION ALL ");

        sb3.append("SELECT * FROM \"MDSYS\".\"RDFM_")
        .append(quotedNamePart(a_szModelNames[i2])).append("\" ");

      }

      if(a_szIndexName != null && a_szIndexName.length() > 0) {
        // The separator is added only when at least one model view comes before the index view, so
        // the union never starts with UNION ALL.
        if (a_szModelNames.length > 0)
          sb3.append(" UNION ALL ");
        sb3.append( "SELECT * FROM \"MDSYS\".\"RDFI_")
          .append(quotedNamePart(a_szIndexName)).append("\" ");
      }

      sb3.append(" ) d ");

      szQuery = "SELECT b.value_name sub, b.value_type, " +
        "a.value_name prop, c.value_name obj, c.value_type, " +
        "c.long_value llit, c.literal_type lt, " +
        "c.language_type lang FROM MDSYS.RDF_VALUE$ a, MDSYS.RDF_VALUE$ b, " + 
        "MDSYS.RDF_VALUE$ c, " + sb3.toString() +
              "WHERE " +
        "d.p_value_id=a.value_id " +
        "AND d.start_node_id=b.value_id " +
        "AND d.end_node_id=c.value_id ";

        }

        // The ordering uses the column aliases sub, prop and obj. Without it, the row order is
        // whatever the database returns.
        if ( a_bOrdered ) 
         szQuery = szQuery + " order by sub, prop, obj";

      rs = stmt3.executeQuery(szQuery);

					      while ( rs.next() )
      {
        szSubj = rs.getString(1);
        szSubjType = rs.getString(2);
        szProp = rs.getString(3);
        szObj = rs.getString(4);
        szObjType = rs.getString(5);
        // Long literal types keep their text in the CLOB column, not in value_name. A reader and a
        // buffer sized to the CLOB's buffer size are set up here for writeClob.
        if ( szObjType.equals("CTLL") || 
        	szObjType.equals("TLL") || 
        	szObjType.equals("CPLL@") || 
        	szObjType.equals("PLL@") || 
        	szObjType.equals("CPLL") || 
        	szObjType.equals("PLL") )
        {
              // long literals are read from the CLOB column
              clob =  ((OracleResultSet)rs).getCLOB(6);
              cr = clob.getCharacterStream();
              iLength = clob.getBufferSize();
              cNTriple = new char[iLength];
        }
        szLtype = rs.getString(7);
        szLang = rs.getString(8);
        StringBuffer sbSub = new StringBuffer();
        StringBuffer sbProp = new StringBuffer();
        StringBuffer sbObj = new StringBuffer();
        if (szSubjType.equals("UR"))
          sbSub.append("<").append(szSubj).append(">");
        else if (szSubjType.equals("BN"))
        {
          // The short "_:" label is cut out only for a single source: a model ID, or one model
          // with no index. The label is everything after the first "m" found from position 3 on.
          // For "abcxm7", substring(3) is "xm7", indexOf gives 1, and the cut at 5 leaves "7".
          // With several sources the stored name is written as is.
          if(a_iModelID > 0 || (a_szModelNames.length == 1 && a_szIndexName == null) )
            sbSub.append("_:").append
              (szSubj.substring(szSubj.substring(3).indexOf("m")+4));
          else
            sbSub.append(szSubj);
        }
        if(szObjType.equals("UR"))
          sbObj.append("<").append(szObj).append(">");
        else if(szObjType.equals("CPL") || szObjType.equals("PL"))
          sbObj.append("\"").append(szObj).append("\"");
        else if (szObjType.equals("CTL") || szObjType.equals("TL"))
          sbObj.append("\"").append(szObj).append("\"").append("^^<")
            .append(szLtype).append(">");
        else if (szObjType.equals("CPL@") || szObjType.equals("PL@"))
          sbObj.append("\"").append(szObj).append("\"").append("@")
            .append(szLang);
        else if (szObjType.equals("BN"))
        {
          if(a_iModelID > 0 || (a_szModelNames.length == 1 && a_szIndexName == null) )
            sbObj.append("_:").append
              (szObj.substring(szObj.substring(3).indexOf("m")+4));
          else
            sbObj.append(szObj);
        }
        sbProp.append("<").append(szProp).append(">");
        // Short value types were fully formatted into sbObj above. Only the long-literal types
        // need the CLOB streamed between the quotes and the suffix.
        if (!szObjType.equals("UR") && !szObjType.equals("CPL")
          && !szObjType.equals("BN") && !szObjType.equals("PL")
          && !szObjType.equals("CTL") && !szObjType.equals("TL")
          && !szObjType.equals("CPL@") && !szObjType.equals("PL@") )
        {

          // Plain long literals are written as the quoted CLOB text with no suffix.
          if (szObjType.equals("CPLL") || szObjType.equals("PLL"))
                               {
                                    outPut.write(sbSub.toString());
                                    outPut.write(" ");
                                    outPut.write(sbProp.toString());
                                    outPut.write(" "+"\"");
                                    writeClob (cNTriple, iLength, cr, outPut);
                                    outPut.write("\"");
                                    outPut.write(" .");
                                    outPut.write("\n");
                               }
          else if (szObjType.equals("CTLL") || szObjType.equals("TLL"))
                               {
                                    outPut.write(sbSub.toString());
                                    outPut.write(" ");
                                    outPut.write(sbProp.toString());
                                    outPut.write(" "+"\"");
                                    writeClob(cNTriple, iLength, cr, outPut);
                                    outPut.write("\"^^<");
                                    outPut.write(szLtype);
                                    outPut.write("> .");
                                    outPut.write("\n");
                               }
          else if (szObjType.equals("CPLL@") || szObjType.equals("PLL@"))
                               {
                                    outPut.write(sbSub.toString());
                                    outPut.write(" ");
                                    outPut.write(sbProp.toString());
                                    outPut.write(" "+"\"");
                                    writeClob (cNTriple, iLength, cr, outPut);
                                    outPut.write("\"@");
                                    outPut.write(szLang);
                                    outPut.write(" .");
                                    outPut.write("\n");
                               }
          else
            {
              outPut.write(sbSub.toString());
              outPut.write(" ");
              outPut.write(sbProp.toString());
              outPut.write(" ");
              outPut.write(sbObj.toString());
              outPut.write(" .");
              outPut.write("\n");
            }
        }
        else
        {
          outPut.write(sbSub.toString());
          outPut.write(" ");
          outPut.write(sbProp.toString());
          outPut.write(" ");
          outPut.write(sbObj.toString());
          outPut.write(" .");
          outPut.write("\n");
        }
      }

      rs.close();
    }
    catch (Exception ex)
    {
      ecp = ex;
    }
    finally
    {
      try
      {
        // The writer is closed here even when a caller passed it in. The file-based overload
        // closes it again afterwards.
        if ( outPut != null ) 
            outPut.close();
      } catch (Throwable ss) {}

      // Failures are rethrown only after the writer is closed, so partial output is flushed to the
      // file.
      if ( ecp != null )
      {
        throw ecp;
      }
    }
  }

  /**
   * Not supported; always throws an exception.
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szModelName name of the model that will store the data
   * @param a_szTablespaceName tablespace name
   *
   * @return nothing
   *
   * @exception Exception always
   */
  public static void nTriple2NDMBatch(String a_szNTripleFileName,
                                      String a_szTabName,
                                      String a_szModelName,
                                      String a_szTablespaceName)
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();

    // Both forms without a model ID are rejected here, before any file or database access.
    throw new Exception("Blank Node no-reuse option is not supported");

  }

  /**
   * This is a convenience method to load a converted N-Triple (to blank-node
   * supported format) file into the relational Data Model in batch mode.
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szTablespaceName tablespace where the rdf data is inserted
   * @param a_szModelName name of the model that will store the data
   * @param a_iModelID numeric ID that was given when the converted format was
   *                   created from the input (source) N-triple file
   *
   * @return nothing
   */
  public static void nTriple2NDMBatch(String a_szNTripleFileName,
                                      String a_szTabName,
                                      String a_szTablespaceName,
                                      String a_szModelName,
                                      int a_iModelID)
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();
    obj.loadNTriple(a_szNTripleFileName,
                    a_szTabName,
                    a_szTablespaceName,
                    a_szModelName,
                    a_iModelID, true);

  }

  /**
   * The simplest way to load a converted N-Triple (to blank-node supported
   * format) file into the relational Data Model (non-batch style).
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szModelName name of the model that will store the data
   * @param a_iModelID numeric ID that was given when the converted format was
   *                   created from the input (source) N-triple file
   *
   * @return nothing
   */
  public static void nTriple2NDM(String a_szNTripleFileName,
                                 String a_szTabName,
                                 String a_szModelName,
                                 int a_iModelID)
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();
    obj.loadNTriple(a_szNTripleFileName,
                    a_szTabName,
                    "_NA",
                    a_szModelName,
                    a_iModelID, false);

  }

  /**
   * Not supported; always throws an exception.
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szModelName name of the model that will store the data
   *
   * @return nothing
   *
   * @exception Exception always
   */
  public static void nTriple2NDM(String a_szNTripleFileName,
                                 String a_szTabName,
                                 String a_szModelName
                                 )
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();

    throw new Exception("Blank Node no-reuse option is not supported");

  }

  /**
   * This is a convenience method to convert entire data in a Data Model
   * to an N-Triple format source file.
   * 
   * @param a_szNTripleFileName file where the n-triple format data would be 
   *                            stored
   * @param a_szModelNames model names to export
   * @param a_szIndexName name of the index whose data is exported as well
   *                   
   * @return nothing
   */
  public static void NDM2NTriple(String a_szNTripleFileName, 
                                 String [] a_szModelNames,
                                 String a_szIndexName
                                 )
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();
    obj.convertLinks(a_szNTripleFileName, a_szModelNames, a_szIndexName, 0);

  }

  /**
   * This is a convenience method to convert entire data in a Data Model
   * to an N-Triple format source file.
   * 
   * @param a_szNTripleFileName file where the n-triple format data would be 
   *                            stored
   * @param a_szModelName model name to export
   * @param a_iModelID numeric ID of the model to export
   *                   
   * @return nothing
   */
  public static void NDM2NTriple(String a_szNTripleFileName, 
                                 String a_szModelName,
                                 int a_iModelID)
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();

    String [] szModels = new String[1];
    szModels[0] = a_szModelName;

    // Supplying the model name and ID through a single-element array lets convertLinks use the
    // model ID path when the ID is positive.
    obj.convertLinks(a_szNTripleFileName, szModels , null, a_iModelID);

  }


  /**
   * This is a convenience method to load a converted N-Triple (to blank-node
   * supported format) file into the relational Data Model in batch mode,
   * using the server-side internal connection (jdbc:oracle:kprb:).
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szTablespaceName tablespace where the rdf data is inserted
   * @param a_szModelName name of the model that will store the data
   * @param a_iModelID numeric ID that was given when the converted format was
   *                   created from the input (source) N-triple file
   *
   * @return nothing
   */
  public static void nTriple2NDMBatchInner(String a_szNTripleFileName,
                                           String a_szTabName,
                                           String a_szTablespaceName,
                                           String a_szModelName,
                                           int a_iModelID)
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();
    // The kprb URL gives the server-side internal connection, so these variants work only when
    // running inside the database.
    obj.setLocalConnection((OracleConnection)
      (DriverManager.getConnection("jdbc:oracle:kprb:")));
    obj.loadNTriple(a_szNTripleFileName,
                    a_szTabName,
                    a_szTablespaceName,
                    a_szModelName,
                    a_iModelID, true);

  }

  /**
   * The simplest way to load a converted N-Triple (to blank-node supported
   * format) file into the relational Data Model (non-batch style), using
   * the server-side internal connection (jdbc:oracle:kprb:).
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szModelName name of the model that will store the data
   * @param a_iModelID numeric ID that was given when the converted format was
   *                   created from the input (source) N-triple file
   *
   * @return nothing
   */
  public static void nTriple2NDMInner(String a_szNTripleFileName,
                                      String a_szTabName,
                                      String a_szModelName,
                                      int a_iModelID
                                      )
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();
    obj.setLocalConnection((OracleConnection)
      (DriverManager.getConnection("jdbc:oracle:kprb:")));
    obj.loadNTriple(a_szNTripleFileName,
                    a_szTabName,
                    "_NA",
                    a_szModelName,
                    a_iModelID, false);

  }

  /**
   * Not supported; always throws an exception.
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szTablespaceName tablespace name
   * @param a_szModelName name of the model that will store the data
   *
   * @return nothing
   *
   * @exception Exception always
   */
  public static void nTriple2NDMBatchInner(String a_szNTripleFileName,
                                      String a_szTabName,
                                           String a_szTablespaceName,
                                           String a_szModelName
                                      )
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();

    throw new Exception("Blank Node no-reuse option is not supported");

  }

  /**
   * Not supported; always throws an exception.
   * 
   * @param a_szNTripleFileName input file name to load
   * @param a_szTabName name of the target table
   * @param a_szModelName name of the model that will store the data
   *
   * @return nothing
   *
   * @exception Exception always
   */
  public static void nTriple2NDMInner(String a_szNTripleFileName,
                                      String a_szTabName,
                                      String a_szModelName
                                      )
    throws Exception
  {

    NTripleConverter obj = new NTripleConverter();

    throw new Exception("Blank Node no-reuse option is not supported");

  }

}
