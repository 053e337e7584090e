package oracle.spatial.rdf.client;

/**
 * Splits one N-Triple line into its subject, property and object. Each term is kept in its
 * N-Triple form: an IRI with its angle brackets, a blank node with its "_:" prefix, and a literal
 * with its quotes, its escapes as written, and its language tag or datatype. A line that is not
 * one triple ended by "." (and an optional comment) raises an exception.
 *
 * @see oracle.spatial.rdf.client.NTripleConverter
 */
public class NTripleTokenizer
{
  private String m_szLine = null;
  private int m_iPos = 0;

  private String m_szSubject = null;
  private String m_szProperty = null;
  private String m_szObject = null;

  /**
   * Parses one N-Triple line. The terms are then read with getSubject, getProperty and
   * getObject.
   *
   * @param a_szLine the line, without its line end
   * @exception Exception if the line is not one well-formed triple
   */
  public void parse(String a_szLine)
    throws Exception
  {
    m_szLine = a_szLine;
    m_iPos = 0;
    m_szSubject = m_szProperty = m_szObject = null;

    skipSpace();
    String szSub = m_szLine.startsWith("_:", m_iPos) ? blankNode() : iri();
    String szProp = skipSpace().iri();
    String szObj;
    skipSpace();
    if (m_szLine.startsWith("_:", m_iPos))
      szObj = blankNode();
    else if (m_iPos < m_szLine.length() && m_szLine.charAt(m_iPos) == '"')
      szObj = literal();
    else
      szObj = iri();

    if (skipSpace().m_iPos >= m_szLine.length() || m_szLine.charAt(m_iPos) != '.')
      throw error("'.' expected");
    m_iPos++;
    if (skipSpace().m_iPos < m_szLine.length() && m_szLine.charAt(m_iPos) != '#')
      throw error("end of line expected");

    m_szSubject = szSub;
    m_szProperty = szProp;
    m_szObject = szObj;
  }

  /** Returns the subject of the last line parsed. */
  public String getSubject()
  {
    return m_szSubject;
  }

  /** Returns the property of the last line parsed. */
  public String getProperty()
  {
    return m_szProperty;
  }

  /** Returns the object of the last line parsed. */
  public String getObject()
  {
    return m_szObject;
  }

  private NTripleTokenizer skipSpace()
  {
    while (m_iPos < m_szLine.length() &&
           (m_szLine.charAt(m_iPos) == ' ' || m_szLine.charAt(m_iPos) == '\t'))
      m_iPos++;
    return this;
  }

  private Exception error(String a_szWhat)
  {
    return new Exception("Malformed N-Triple line, " + a_szWhat + " at column " +
                         (m_iPos + 1) + ": " + m_szLine);
  }

  /** An IRI: "<", no space, quote or angle bracket, ">". */
  private String iri()
    throws Exception
  {
    int iStart = m_iPos;
    if (m_iPos >= m_szLine.length() || m_szLine.charAt(m_iPos) != '<')
      throw error("'<' expected");
    for (m_iPos++; m_iPos < m_szLine.length(); m_iPos++)
    {
      char c = m_szLine.charAt(m_iPos);
      if (c == '>')
        return m_szLine.substring(iStart, ++m_iPos);
      if (c <= ' ' || c == '<' || c == '"')
        break;
    }
    throw error("bad IRI");
  }

  /** A blank node: "_:" and a label of letters, digits, '_', '-' and inner '.'. */
  private String blankNode()
    throws Exception
  {
    int iStart = m_iPos;
    m_iPos += 2;
    while (m_iPos < m_szLine.length())
    {
      char c = m_szLine.charAt(m_iPos);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.'))
        break;
      m_iPos++;
    }
    // a label does not end with '.', which ends the triple
    while (m_szLine.charAt(m_iPos - 1) == '.')
      m_iPos--;
    if (m_iPos == iStart + 2)
      throw error("blank node label expected");
    return m_szLine.substring(iStart, m_iPos);
  }

  /** A literal: quoted text with escapes, then an optional "@lang" or "^^" IRI. */
  private String literal()
    throws Exception
  {
    int iStart = m_iPos;
    for (m_iPos++; ; m_iPos++)
    {
      if (m_iPos >= m_szLine.length())
        throw error("unterminated literal");
      char c = m_szLine.charAt(m_iPos);
      if (c == '"')
        break;
      if (c == '\\')
      {
        m_iPos++;
        char e = m_iPos < m_szLine.length() ? m_szLine.charAt(m_iPos) : ' ';
        int iHex = (e == 'u') ? 4 : (e == 'U') ? 8 : 0;
        if (iHex == 0 && "tbnrf\"'\\".indexOf(e) < 0)
          throw error("bad escape");
        for (int i = 0; i < iHex; i++)
          if (++m_iPos >= m_szLine.length() ||
              Character.digit(m_szLine.charAt(m_iPos), 16) < 0)
            throw error("bad escape");
      }
    }
    m_iPos++;
    if (m_szLine.startsWith("^^", m_iPos))
    {
      m_iPos += 2;
      iri();
    }
    else if (m_szLine.startsWith("@", m_iPos))
    {
      int iTag = ++m_iPos;
      while (m_iPos < m_szLine.length() &&
             (Character.isLetterOrDigit(m_szLine.charAt(m_iPos)) ||
              (m_szLine.charAt(m_iPos) == '-' && m_iPos > iTag)))
        m_iPos++;
      if (m_iPos == iTag || !Character.isLetter(m_szLine.charAt(iTag)))
        throw error("bad language tag");
    }
    return m_szLine.substring(iStart, m_iPos);
  }
}
