package siva;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A Tag Handler emits the HTML start and end tags for an element
 * and processes the element's character buffer.
 */
public interface TagHandler {
  /**
   * context lists open element names with the innermost last, including this element.
   */
  public String getStartTag(ArrayList<String> context, Attributes atts);
  public String getFormat(ArrayList<String> context, Attributes atts);
  public String getEndTag(ArrayList<String> context);
  public boolean isPrintable();
  public String fixup(String s);
  public void appendBuffer(String s);
  public String getCharacters();
  }
