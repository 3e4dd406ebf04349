// Replacement of org.sanskritlibrary.ElementInfo, written from the siva code's calls.
package org.sanskritlibrary;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/** An element on an ElementStack: its name and a copy of its attributes. */
public class ElementInfo {
  public String qName;
  public Hashtable<String, String> h = new Hashtable<>();

  ElementInfo(String qName, Attributes atts) {
    this.qName = qName;
    for (int i = 0; i < atts.getLength(); i++)
      h.put(atts.getQName(i), atts.getValue(i));
  }
}
