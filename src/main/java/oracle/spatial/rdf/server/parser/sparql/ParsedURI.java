/*
 * Splits a URI string into scheme, user, host, port, path, query and fragment ("segment") with a
 * single regular expression, then can assemble them back into a URI string. setURI resets every
 * section to "", runs the match, and copies each matched group into its field. The last Matcher is
 * kept so isDefined can report whether a group took part; setURI must have run before isDefined is
 * called.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedURI
{
    /**
     * Groups used: 2 scheme, 4 authority, 6 user, 7 host (a bracketed literal or the plain name in
     * group 8), 10 port, 11 path, 13 query, 15 fragment.
     */
    static final java.util.regex.Pattern patt = java.util.regex.Pattern.compile("(([^:/?#]*):)?(//((([^/?#@]*)@)?(\\[[^/?#]*\\]|([^/?#:]*))?(:([^/?#]*))?))?([^#?]*)?(\\?([^#]*))?(#(.*))?", Pattern.DOTALL);
    private Matcher match;

    public String scheme;
    public String user;
    public String host;
    public String port;
    public String path;
    public String query;
    public String segment;

    static final int SCHEME = 2;
    static final int USER = 6;
    static final int HOST = 7;
    static final int PORT = 10;
    static final int PATH = 11;
    static final int QUERY = 13;
    static final int SEGMENT = 15;
    static final int AUTHORITY = 4;

    static final int[] URIElements = {SCHEME,USER,HOST,PORT,PATH,QUERY,SEGMENT};

    ParsedURI(String in) 
    {
        setURI(in);
    }

    ParsedURI()
    {
    }

    public void setURI(String in) 
    {
        // Resetting first keeps sections from an earlier URI from surviving a reuse of the object.
        scheme = user = host = port = path = query = segment = "";

        match = patt.matcher(in);

        if (!match.matches())
        {
            throw new RuntimeException("Not maches for " + in + "!!!");
        }

        for (int idx = 0; idx < URIElements.length; idx++)
        {
            setSection(URIElements[idx]);
        }
    }

    public boolean isDefined( int group )
    {
        Boolean rc = false;
        // Matcher.start returns -1 for a group that did not take part in the match.
        if ( match.start(group) != -1)
        {
            rc = true;
        }
        return (rc);
    }


    void setSection(int group)
    {
        if (match.start(group) != -1)
        {
            String s = match.group(group);
            switch(group) {
            case SCHEME:
                this.scheme = s;
                break;
            case USER:
                this.user = s;
                break;
            case HOST:
                this.host = s;
                break;
            case PORT:
                this.port = s;
                break;
            case PATH:
                this.path = s;
                break;
            case QUERY:
                this.query = s;
                break;
            case SEGMENT:
                this.segment = s;
                break;
            default:
            }
        }
    }

    /** The base IRI as written, for BASE. */
    public String getBaseURI()
    {
        return getFormedURI();
    }

    /* sections still holding the initial "" literal were not present in the URI */
    public String getFormedURI()
    {
        String s = "";
        if (scheme != "")
            s += scheme + ":";
        if (host != "")
            s += "//" + (user != "" ? user + "@" : "") + host + (port != "" ? ":" + port : "");
        s += path;
        if (query != "")
            s += "?" + query;
        if (segment != "")
            s += "#" + segment;
        return(s);
    }
}
