/*
 * Holds mutable per-term counters: the constructor sets the starting degrees and occurrence count
 * and an empty list of triple positions, which the increment methods and addToAliasList then
 * update. toString renders every field on one line.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics BasicGraphPattern keeps per term and position: where it occurs (the triple
 * positions in its alias list), how often, and its in and out degree in the pattern.
 */
public class BGPNodeInfo {
  private String key;
  private String index;
  private String role;
  private String typeCode;
  private String lang;
  private String litType;
  private int inDegree;
  private int outDegree;
  private int occurrences;
  private List<Integer> aliasList;

  public BGPNodeInfo(String key, String index, String role, String typeCode,
                     String lang, String litType, int inDegree, int outDegree,
                     int occurrences) {
    this.key = key;
    this.index = index;
    this.role = role;
    this.typeCode = typeCode;
    this.lang = lang;
    this.litType = litType;
    this.inDegree = inDegree;
    this.outDegree = outDegree;
    this.occurrences = occurrences;
    // Each instance starts with its own empty list. Occurrences comes from the constructor
    // argument, not from the list's size, so the two can differ.
    this.aliasList = new ArrayList<Integer>();
  }

  public void addToAliasList(int triplePos) {
    // Positions are appended in call order, and duplicates are kept.
    aliasList.add(triplePos);
  }

  public void IncrementOutDegree() {
    outDegree++;
  }

  public void IncrementInDegree() {
    inDegree++;
  }

  public void IncrementOccurences() {
    occurrences++;
  }

  public String toString() {
    // A null lang or litType is left out. For example: "[1] ?x role=S type=V in=0 out=1 occ=1
    // triples=[0]".
    return "[" + index + "] " + key + " role=" + role + " type=" + typeCode +
           (lang != null ? " lang=" + lang : "") +
           (litType != null ? " litType=" + litType : "") +
           " in=" + inDegree + " out=" + outDegree + " occ=" + occurrences +
           " triples=" + aliasList;
  }
}
