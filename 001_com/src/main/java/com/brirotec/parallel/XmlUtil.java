/*
 * The helpers accept each other's null results, so findSonNode followed by getAttribute chains
 * without checks.
 */
package com.brirotec.parallel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Small DOM helpers for the unit config files; each returns null when the node or value is absent. */
public class XmlUtil {
  /** The first child element whose name matches, ignoring case. */
  public static Node findSonNode(Node parent, String name) {
    if (parent == null) {
      return null;
    }
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      // Every child node is compared by name, text and comment nodes included.
      if (nl.item(i).getNodeName().equalsIgnoreCase(name)) {
        return nl.item(i);
      }
    }
    return null;
  }

  public static String getAttribute(Node node, String name) {
    if (node == null || node.getAttributes() == null) {
      return null;
    }
    Node a = node.getAttributes().getNamedItem(name);
    // An attribute that is present but empty gives "", not null.
    return a == null ? null : a.getNodeValue();
  }

  public static String getNodeValue(Node node) {
    // getTextContent joins the text of all descendants, not just the direct text.
    return node == null ? null : node.getTextContent();
  }
}
