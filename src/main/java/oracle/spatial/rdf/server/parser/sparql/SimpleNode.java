package oracle.spatial.rdf.server.parser.sparql;

import java.lang.reflect.Constructor;

/*** A sparqlParse impl class for nodes. */

public class SimpleNode implements Node {

    /**
     * Base tree node. children may hold null slots, and printing and dumping skip them.
     */
    public Node parent;
    public Node[] children;
    public int id;
    protected Object value;


    public  sparqlParse parser;


    public SimpleNode(int i)
    {
        id = i;
        parent = null;
        children = null;
        parser = null;
    }

    public SimpleNode(sparqlParse p, int i)
    {
        this(i);
        parser = p;
        parent = null;
        children = null;
    }

    /**
     * creates a new node of the same class 
     * without parent and children
     * for the same parser
     */
    public Node cloneNode() {
        Node n = null;
        try {
            // Looks up the (sparqlParse, int) constructor by reflection. Without one, the failure
            // is caught, printed, and null is returned. Subclasses with extra state override this
            // to copy their fields.
            Constructor[] con = this.getClass().getDeclaredConstructors();
            Constructor c = null;
            for (int i=0; i < con.length; i++) {
                if (  (con[i].getParameterTypes().length == 2) && 
                        (con[i].getParameterTypes()[0].getName().equals("oracle.spatial.rdf.server.parser.sparql.sparqlParse"))  &&
                        (con[i].getParameterTypes()[1].getName().equals("int"))
                        ) {
                    c = con[i];
                    break;
                }
            }

            n = (Node)c.newInstance(parser, id);


        } catch (Exception e) {
            System.out.println("Error cloning AST Node: [" + sparqlParseTreeConstants.jjtNodeName[id] + "]");
            e.printStackTrace();
        }
        return n;
    }

    /**
     * clones whole subtree with children nodes,
     * keeping parent-child relations consistent
     */
    public Node cloneSubTree() {
        Node copy = this.cloneNode();

        // Presizing lets jjtAddChild fill the slots in place, so the copy keeps the child order.
        copy.jjtSetInitCapacity(this.jjtGetNumChildren());

        Node n = null;
        for ( int i = 0; i < this.jjtGetNumChildren(); i++) {
            if (this.jjtGetChild(i) == null) continue;
            n = this.jjtGetChild(i).cloneSubTree();
            n.jjtSetParent(copy);
            copy.jjtAddChild(n, i);
        }

        return copy;
    }

    /**
     * adds a node in the beginning of the children array
     */
    public void addFirstChild(Node n) {
        // children must already be non-null. The parent of n is not set here.
        Node children2[] = new Node[children.length+1];
        System.arraycopy(children, 0, children2, 1, children.length);
        children = children2;
        children[0] = n;
    }

    /**
     * replaces the children nodes from start to end (including both)
     * with the specified node
     *
     */
    public void replaceChildren(int start, int end, Node n) {
        // Example: 5 children with start 1 and end 3 give [c0, n, c4], a length of start + length
        // - end = 3. Parents are not updated.
        int s1 = start - 0;
        if (s1<0) s1 = 0;
        int s3 = children.length - end;
        if (s3<0) s3 = 0;

        Node children2[] = new Node[s1+s3];
        int i;
        for (i=0; i<s1; i++) children2[i] = children[i]; 
        children2[start] = n;
        for (i=end+1; i<children.length; i++) children2[i - end + start] = children[i]; 

        children = children2;
    }

   public void jjtOpen()
    {
    }

    public void jjtClose()
    {
    }

    public void jjtSetParent(Node n)
    {
        parent = n;
    }

    public Node jjtGetParent()
    {
        return parent;
    }

    public void jjtAddChild(Node n, int i)
    {
        if (children == null)
        {
            // Grows the array to i + 1 only. Skipped indexes stay null.
            children = new Node[i + 1];
        } else
        if (i >= children.length)
        {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i)
    {
        return children[i];
    }

    public int jjtGetNumChildren()
    {
        // A node with null children reports zero children.
        return children != null? children.length : 0;
    }

    public void jjtSetValue(Object value) 
    {
        this.value = value;
    }

    public Object jjtGetValue() 
    {
        return value;
    }


  /** A reference to the Token object that represents the first character. */
  protected Token firstToken;

  /** A reference to the last character. */
  protected Token lastToken;

  /** Accessor.
    * @return the Token object that represents the first character.
    */
  public Token jjtGetFirstToken()
  {
        return firstToken;
  }

  /** Set wrapper method.
    * @param t the Token object that represents the first character.
    */
  public void jjtSetFirstToken(Token t)
  {
        firstToken = t;
  }

  /** Accessor.
    * @return the Token object that represents the last character.
    */
  public Token jjtGetLastToken()
  {
        return lastToken;
  }

  /** Set wrapper method.
    * @param t the Token object that represents the last character.
    */
  public void jjtSetLastToken(Token t)
  {
        lastToken = t;
  }

  public void jjtSetInitCapacity(int num) {
      // Replaces any existing children with empty slots.
      children = new Node[num];
  }

  public void jjtRemoveChild(int num) {
      // An out-of-range index leaves the array unchanged. Example: removing index 1 from [c0, c1,
      // c2, c3] gives [c0, c2, c3].
      if (num < children.length) {
          Node[] c = new Node[children.length - 1];
          int i2 = 0;
          for (int i=0; i<children.length; i++) {
              if (i != num) {
                  c[i2] = children[i];
                  i2++;
              }
          }
          children = c;
      }

  }

    /* You can override these two methods in subclasses of SimpleNode to
     customize the way the node appears when the tree is dumped.  If
     you want to keep the default display, but add-in a line or two of
     your own, call super.toString*/
    public String toString()
    {
        return sparqlParseTreeConstants.jjtNodeName[id];
    }
    public String toString(String s)
    {
        return (s + toString());
    }

    /** Dumps the node and all its sub nodes to a String */
    public String dumpToStr(String prefix)
    {
        String res = "";
        res += toString(prefix) + "\n";
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                SimpleNode n = (SimpleNode)children[i];
                if (n != null)
                {
                    res += n.dumpToStr(prefix + " ");
                }
            }
        }

        return res;
    }

    /** Dumps the node and all its sub nodes to System.out */
    public void dump(String prefix)
    {
        System.out.println(toString(prefix));
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                SimpleNode n = (SimpleNode)children[i];
                if (n != null)
                {
                    n.dump(prefix + " ");
                }
            }
        }
    }


    /** 
    * Reproduces the SPARQL text of this node from its children.
    */
    public String printSPARQLText() throws ParseException {
        // Children are concatenated with no separator. Atoms supply their own trailing space.
        // Nodes with keywords take them from sparqlParse.textOf: before, between and after the
        // children (between only pairs of a property list).
        String[] f = sparqlParse.textOf(this);
        StringBuffer node_text = new StringBuffer(f[0]);

        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                Node n = children[i];
                if (n != null)
                {
                    if (i > 0 && (i % 2 == 0 || (id != 60 && id != 63))) node_text.append(f[1]);
                    node_text.append(n.printSPARQLText());
                }
            }
        }

        return node_text.append(f[2]).toString();
    }

}
