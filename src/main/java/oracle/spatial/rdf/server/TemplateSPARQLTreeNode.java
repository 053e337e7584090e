package oracle.spatial.rdf.server;

/**
 * A tree node that collects the triple blocks of a CONSTRUCT template. The blocks added between
 * openBGP and closeBGP form one basic graph pattern, in the active graph set after openBGP.
 */
public interface TemplateSPARQLTreeNode extends SPARQLTreeNode {

  /** Starts a new pattern for the triple blocks that follow. */
  public void openBGP();

  /** Ends the open pattern; the blocks after it go into a new one. */
  public void closeBGP();
}
