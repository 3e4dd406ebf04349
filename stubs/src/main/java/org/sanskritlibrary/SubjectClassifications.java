// Replacement of org.sanskritlibrary.SubjectClassifications, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A subject taxonomy: each element with an xml:id, such as
 * &lt;category xml:id="kavya"&gt;&lt;catDesc&gt;Kāvya&lt;/catDesc&gt;&lt;/category&gt;, gives the id the
 * text of its catDesc, or else its own text, with white space runs made one space.
 */
public class SubjectClassifications {
  private final Hashtable<String, String> classifications = new Hashtable<>();

  public SubjectClassifications(File file, Hashtable<String, FSM[]> fsmh, ResourceInputStream ris) throws Exception {
    this(file, (Config) null);
  }

  public SubjectClassifications(File file, Config config) throws Exception {
    NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      if (e.hasAttribute("xml:id")) {
        NodeList desc = e.getElementsByTagName("catDesc");
        String label = desc.getLength() > 0 ? desc.item(0).getTextContent() : e.getTextContent();
        classifications.put(e.getAttribute("xml:id"), label.trim().replaceAll("\\s+", " "));
      }
    }
  }

  public Hashtable<String, String> getClassifications() {
    return classifications;
  }
}
