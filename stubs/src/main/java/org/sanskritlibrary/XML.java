// Replacement of org.sanskritlibrary.XML, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** An XML text as a DOM, built without namespace awareness, read with XPath. */
public class XML {
  private final Document document;

  public XML(Reader reader) throws Exception {
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
  }

  /** The first node the path selects; "/" gives the document node. */
  public Node getNode(String xpath) throws Exception {
    return getRelativeNode(document, xpath);
  }

  /** The first node the path selects from context, or null. */
  public static Node getRelativeNode(Node context, String xpath, String... extra) throws Exception {
    NodeList list = getRelativeNodeList(context, xpath);
    return list.getLength() > 0 ? list.item(0) : null;
  }

  /** Every node the path selects from context, in document order; empty when none. */
  public static NodeList getRelativeNodeList(Node context, String xpath) throws Exception {
    return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
  }
}
