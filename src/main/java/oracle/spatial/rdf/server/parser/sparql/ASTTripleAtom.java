/*
 * Holds one term of a SPARQL triple in the parse tree: a variable, IRI, literal, property path,
 * bind variable, blank node or SYS_CONTEXT instruction, with its kind in type, its text in name
 * and optional language and datatype. literalHasLang and literalHasType decide whether litLang and
 * litType take part in equality, hashing, toString and printing. processSystemTypes can turn a
 * literal with the instruction datatype into ATOM_TYPE_SYS_CTX_FUNCTION. printSPARQLText renders
 * the atom as SPARQL text and refuses kinds marked as not usable inside SERVICE,
 * printSPARQLTextForUpd adapts that output for updates, and BindVar pairs a bind variable's number
 * with its name.
 */
package oracle.spatial.rdf.server.parser.sparql;

import java.util.regex.Pattern;

public class ASTTripleAtom extends SimpleNode {

    /**
     * Kind codes stored in type; getTextLiteralType maps the lang and datatype flags onto codes 3
     * to 6.
     */
    public static final int ATOM_TYPE_VAR = 0;
    public static final int ATOM_TYPE_URI = 1;
    public static final int ATOM_TYPE_LITERAL_NUMERIC = 2;
    public static final int ATOM_TYPE_LITERAL_TEXT_PLAIN = 3;
    public static final int ATOM_TYPE_LITERAL_TEXT_LANG = 4;
    public static final int ATOM_TYPE_LITERAL_TEXT_TYPED = 5;
    public static final int ATOM_TYPE_LITERAL_TEXT_LANG_TYPED = 6;
    public static final int ATOM_TYPE_SYS_CTX_FUNCTION = 7;
    public static final int ATOM_TYPE_PROPERTY_PATH = 8;
    public static final int ATOM_TYPE_BIND_VAR = 9;
    public static final int ATOM_TYPE_BLANK_NODE = 10;

    /**
     * name holds the bare text: printSPARQLText adds the "?" for variables, the angle brackets for
     * IRIs and the quotes for text literals.
     */
    public int type = ATOM_TYPE_VAR;
    public String name = null;
    /**
     * Bit set of the ATOM_FLAG_* values, which are distinct bits and combine with OR, e.g. SUBJECT
     * | FOR_VPD_CONSTR is 0x11; cloneNode copies it, but equals and hashCode ignore it.
     */
    public int flags;
    public static final int ATOM_FLAG_FOR_VPD_CONSTR = 0x01;
    public static final int ATOM_FLAG_INVIS_VPD_VAR = 0x02;
    public static final int ATOM_FLAG_LIT_IS_ID = 0x04;
    public static final int ATOM_FLAG_BN_IS_ANON = 0x08;
    public static final int ATOM_FLAG_SUBJECT  = 0x010;
    public static final int ATOM_FLAG_PREDICATE= 0x020;
    public static final int ATOM_FLAG_OBJECT= 0x040;

    /**
     * only for ATOM_TYPE_BIND_VAR
     * sequential number
     */
    public int bindId = -1;
    /**
     * litLang is read only when literalHasLang is true, litType only when literalHasType is true.
     */
    public String litLang = null;
    public String litType = null;

    /** The SPARQL Parser constructor. */
    public ASTTripleAtom(int id)
    {
        super(id);
    }

    /** The SPARQL Parser constructor. */
    public ASTTripleAtom(sparqlParse p, int id)
    {
        super(p, id);
    }

    /**
     * creates a copy of this node
     * without parent and children
     */
    public Node cloneNode() {
        // Copies every atom field but leaves parent and children null, so cloneSubTree can attach
        // the copy under a new parent.
        ASTTripleAtom n = new ASTTripleAtom(parser, id);
        n.children = null;
        n.parent = null;
        n.type = type;
        n.bindId = bindId;
        n.name = name;
        n.flags = flags;
        n.litLang = litLang;
        n.litType = litType;

        return n;
    }

    public boolean literalHasLang() {
        return ((type == ATOM_TYPE_LITERAL_TEXT_LANG) || (type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED));
    }
    /**
     * Numeric literals count as typed, so their litType is compared, hashed, shown by toString and
     * printed for updates.
     */
    public boolean literalHasType() {
        return ((type == ATOM_TYPE_LITERAL_TEXT_TYPED) || (type == ATOM_TYPE_LITERAL_TEXT_LANG_TYPED) || (type == ATOM_TYPE_LITERAL_NUMERIC));
    }
    /**
     * E.g. has_lang true and has_type false gives ATOM_TYPE_LITERAL_TEXT_LANG (4); neither flag
     * gives PLAIN (3).
     */
    public static int getTextLiteralType(boolean has_lang, boolean has_type) {
        if (has_lang && has_type) {
            return(ATOM_TYPE_LITERAL_TEXT_LANG_TYPED);
        } else if (has_lang) {
            return(ATOM_TYPE_LITERAL_TEXT_LANG);
        } else if (has_type) {
            return(ATOM_TYPE_LITERAL_TEXT_TYPED);
        } else {
            return(ATOM_TYPE_LITERAL_TEXT_PLAIN);
        }
    }

    /**
     * @returns true if there are some system (non-RDF) type
     * possibly embedded into text literal
     * and changed the type of this node to something system-specific
     */
    public boolean processSystemTypes() throws ParseException {
        return processInstructionType();
    }

    private boolean processInstructionType() throws ParseException {
        boolean rc = false;
        // Without a datatype, or with any datatype other than the instruction IRI, the method
        // returns false and leaves the node unchanged.
        if (this.litType == null) return rc;
        if (this.litType.equals("http://xmlns.oracle.com/rdf/instruction")) {
            rc = true;
            // Escaped quotes \' become plain quotes before matching, so the pattern sees 'USERENV'
            // instead of \'USERENV\'.
            this.name = this.name.replace("\\\'", "\'");
            String pat = "^\\s*SYS_CONTEXT\\s*\\(\\s*\'[A-Za-z0-9_#\\$]+\'\\s*,\\s*\'[A-Za-z0-9_#\\$]+\'\\s*\\)\\s*$";
            // Matching runs on an upper-cased copy while name keeps its case, so
            // "sys_context('userenv', 'x')" passes; arguments may hold only letters, digits, _, #
            // and $.
            if (Pattern.compile(pat)
                    .matcher(this.name.toUpperCase()).find()) {
                this.type = ATOM_TYPE_SYS_CTX_FUNCTION;
            } else {
                throw new ParseException("unsupported instruction used in literal " + this.name);
            }
        }

        return rc;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ASTTripleAtom)) return(false);
        ASTTripleAtom a = (ASTTripleAtom)o;
        // Atoms are equal when type and name match; litType is compared only for typed or numeric
        // kinds and litLang only for language kinds, so a plain literal's leftover litType is
        // ignored.
        if (this.type == a.type) {
            if (!this.name.equals(a.name)) return(false);
            if (this.literalHasType() && !this.litType.equals(a.litType)) return(false);
            if (this.literalHasLang() && !this.litLang.equals(a.litLang)) return(false);
            return(true);
        }
        return(false);
    }

    public int hashCode() {
        // XORs the same fields that equals compares, so equal atoms always get equal hashes.
        int h = this.type ^ this.name.hashCode();
        if (this.literalHasType()) h ^= this.litType.hashCode();
        if (this.literalHasLang()) h ^= this.litLang.hashCode();
        return (h);
    }

    public String toString() {
        // E.g. a language literal gives the node name followed by: 4 "chat" (lang: fr).
        String s = sparqlParseTreeConstants.jjtNodeName[id] + ": " + this.type + " \"" + this.name + "\"";
        if (bindId >= 0)  s += " (bindId: " + bindId + ")";
        if (literalHasLang())  s += " (lang: " + this.litLang + ")";
        if (literalHasType())  s += " (type: " + this.litType + ")";
        return (s);
    }

    public BindVar getBindVar() {
        // Returns a new BindVar on each call, or null for any other kind.
        if (this.type == ATOM_TYPE_BIND_VAR) {
            return(new BindVar(this.bindId, this.name));
        } else {
            return(null);
        }
    }

    @Override
    public String printSPARQLText() throws ParseException {
        StringBuffer node_text = new StringBuffer();


        switch(type) {

        case ATOM_TYPE_VAR:
            node_text.append("?");
            node_text.append(name);
            break;

        case ATOM_TYPE_URI:
            node_text.append("<");
            node_text.append(name);
            node_text.append(">");
            break;

        case ATOM_TYPE_LITERAL_TEXT_PLAIN:
            node_text.append("\"");
            node_text.append(name);
            node_text.append("\"");
            break;

        case ATOM_TYPE_LITERAL_TEXT_LANG:
            node_text.append("\"");
            node_text.append(name);
            node_text.append("\"@");
            node_text.append(litLang);
            break;

        case ATOM_TYPE_LITERAL_TEXT_TYPED:
            node_text.append("\"");
            node_text.append(name);
            node_text.append("\"^^<");
            node_text.append(litType);
            node_text.append(">");
            break;

        case ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
            /* language tag and type are not printed */
            node_text.append("\"");
            node_text.append(name);
            node_text.append("\"");
            break;


        case ATOM_TYPE_LITERAL_NUMERIC:
            node_text.append(name);
            break;

        // These three kinds throw a ParseException instead of producing text.
        case ATOM_TYPE_SYS_CTX_FUNCTION:
            throw new ParseException(name + "should not be used inside SERVICE");


        case ATOM_TYPE_PROPERTY_PATH:
            node_text.append(name);
            break;

        case ATOM_TYPE_BIND_VAR:
            throw new ParseException(name + "should not be used inside SERVICE");


        case ATOM_TYPE_BLANK_NODE:
            throw new ParseException(name + "should not be used inside SERVICE");

        }
        // The trailing space separates atoms, because SimpleNode.printSPARQLText joins children
        // without a separator.
        node_text.append(" ");

        return(node_text.toString());
    }

    /**
     * formats the atom as SPARQL text for updates
     */
    public String printSPARQLTextForUpd() throws ParseException {
        // Blank nodes return their name as it stands, since printSPARQLText would throw for them.
        if (type == ATOM_TYPE_BLANK_NODE) {
            return(name);
        } else if (type == ATOM_TYPE_LITERAL_NUMERIC) {
            // E.g. name 42 with the xsd integer IRI gives "42"^^<that IRI>, so numeric literals
            // carry an explicit datatype.
            return("\"" + name + "\"^^<" + litType + ">");
        } else {
            // All other kinds reuse printSPARQLText, with its trailing space trimmed.
            return(printSPARQLText().trim());
        }
    }

    /**
     * Pairs a bind variable's number and name; its string form is "id$name", and the alias and
     * column names come from the number: id 3 gives BV3, BV3.VALUE_ID and BV3.TERM.
     */
    public static class BindVar {
        public int bvId = -1;
        public String bvName = "";
        public BindVar() {
            bvId = -1;
            bvName = "";
        }
        public BindVar(String spec) {
            // Splits at the first $, e.g. "3$city" gives 3 and "city"; without a $, substring
            // throws, and a non-numeric prefix throws NumberFormatException.
            bvId = Integer.parseInt(spec.substring(0, spec.indexOf("$")));
            this.bvName = spec.substring(spec.indexOf("$") + 1);
        }
        public BindVar(int _bvId, String _bvName) {
            bvId = _bvId;
            bvName = _bvName;
        }
        public String getBVStr() {
            return(String.valueOf(this.bvId)+"$"+this.bvName);
        }
        public String getIdCol() {
            return("BV"+this.bvId+".VALUE_ID");
        }
        public String getTermCol() {
            return("BV"+this.bvId+".TERM");
        }
        public String getAlias() {
            return("BV"+this.bvId);
        }
        public boolean equals(Object o) {
            if (!(o instanceof BindVar)) return (false);
            BindVar bv = (BindVar)o;
            if (this.bvId != bv.bvId) return (false);
            if (!this.bvName.equals(bv.bvName)) return (false);
            return (true);
        }
        /**
         * Hashes the same "id$name" string that equals compares field by field.
         */
        public int hashCode() {
            return (this.getBVStr().hashCode());
        }
    }

}
