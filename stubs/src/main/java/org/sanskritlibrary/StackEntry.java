// Replacement of org.sanskritlibrary.StackEntry, written from the siva code's calls.
package org.sanskritlibrary;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/** An element's name with a copy of its attributes, kept after the SAX callback. */
public class StackEntry {
  public String qName;
  public Hashtable<String, String> atthash = new Hashtable<>();

  public StackEntry(String qName, Attributes atts) {
    this.qName = qName;
    for (int i = 0; i < atts.getLength(); i++)
      atthash.put(atts.getQName(i), atts.getValue(i));
  }
}
