// Replacement of org.sanskritlibrary.Config, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.File;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Settings read from an XML file: each field takes the trimmed text of the first element of its
 * name, e.g. &lt;textsDirectory&gt;texts/&lt;/textsDirectory&gt;. A missing one stays null.
 */
public class Config {
  public String catalogEntriesWithFacsimiles;
  public String catalogEntriesHTML;
  public String textsDirectory;
  public String imagesSitaAnnotated;
  public String croppedXMLRepaired;
  public String transcoderDirectory;

  public Config(String fileName) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
    for (Field field : Config.class.getFields()) {
      NodeList list = doc.getElementsByTagName(field.getName());
      if (list.getLength() > 0)
        field.set(this, list.item(0).getTextContent().trim());
    }
  }
}
