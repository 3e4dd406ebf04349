// Replacement of org.sanskritlibrary.ElementStack, written from the siva code's calls.
package org.sanskritlibrary;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/** The open elements of a SAX parse; index 0 is the root. */
public class ElementStack {
  private final ArrayList<ElementInfo> stack = new ArrayList<>();

  public void pushElement(String qName, Attributes atts) {
    stack.add(new ElementInfo(qName, atts));
  }

  public ElementInfo popElement() {
    return stack.isEmpty() ? null : stack.remove(topIndex());
  }

  public ElementInfo peekElement() {
    return stack.isEmpty() ? null : stack.get(topIndex());
  }

  public ElementInfo getElement(int index) {
    return stack.get(index);
  }

  public int topIndex() {
    return stack.size() - 1;
  }

  /** The names from the root to the top, joined with dots, e.g. TEI.text.body.div. */
  public String getPath() {
    StringBuilder sb = new StringBuilder();
    for (ElementInfo ei : stack)
      sb.append(sb.length() > 0 ? "." : "").append(ei.qName);
    return sb.toString();
  }

  /** The xml:lang of the nearest element that has one, the top included; null if none. */
  public String getLanguage() {
    for (int i = topIndex(); i >= 0; i--)
      if (stack.get(i).h.get("xml:lang") != null)
        return stack.get(i).h.get("xml:lang");
    return null;
  }
}
