/*
 * Extracts chosen elements from a parsed XML file and writes them as one HTML table cell.
 * startElement mirrors the open elements on a stack. Copying starts at an element matching
 * elementName, or the dotted path elementPath when elementName is null. characters and endElement
 * then copy text and end tags until that element closes. On close, attributes registered as
 * in-place references pull in the stored content of each referenced id. endDocument, or a failed
 * parse, hands the text to writeHtml, which escapes, re-indents and wraps it into the static
 * writer that setFile must set first.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sanskritlibrary.SAXParser;
import org.sanskritlibrary.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CompareVersions implements SAXParserHandler {

  /**
   * Shared by all instances; each parsed file appends one cell to it.
   */
  static BufferedWriter htmlFile;
  private String shortname;
  /**
   * Neither buffer nor stack is cleared between parse calls on one instance.
   */
  private StringBuilder buffer = new StringBuilder();
  private Locator locator;
  private SAXParser saxParser;
  private String elementName;
  private String elementPath;
  private int currentLevel;
  private boolean copying = false;


  static void setFile(BufferedWriter htmlFile) { 
    CompareVersions.htmlFile = htmlFile;
  }

  public CompareVersions() {
    saxParser = new SAXParser(this);
  }

  public void setElementName(String elementName) { this.elementName = elementName; }
  public void setElementPath(String elementPath) { this.elementPath = elementPath; }

  /**
   * Builds a td/pre cell from col. It escapes markup, removes each block's base indent and wraps
   * long lines at about 90 characters.
   */
  private void writeHtml(String col) {
    final int maxLength = 90;
    int lineno = 0;
    String[] lines = null;
    StringBuilder sb = new StringBuilder("<td valign='top'><pre>");
    StringBuilder wordLine = new StringBuilder();
    int adjustIndent = 0;
    String trimmed = null;
    try {
      // & must be escaped first, or the & in the later &lt; and &gt; would be escaped again.
      col = col.replaceAll("&","&amp;");
      col = col.replaceAll("<","&lt;");
      col = col.replaceAll(">","&gt;");
      lines = col.split("\n");
      sb = new StringBuilder("<td valign='top'><pre>");
      wordLine = new StringBuilder();
      adjustIndent = 0;
      for (String line : lines) {
        ++lineno;
        trimmed = line.replaceFirst("^\\s*","");
        int indent = line.length() - trimmed.length();
        // if indent is 0, assume this line is a page reference line
        if (indent == 0) { adjustIndent = 0; }
        // this will have no effect on "page line", but will adjust "copy line" indentation
        else if (adjustIndent == 0) { adjustIndent = indent; }
        // Example: after a page line with indent 0, lines indented 8, 10 and 6 set adjustIndent to
        // 8. They come out indented 1, 3 and 0, the last clamped from -1.
        int newIndent = 0;
        if (adjustIndent != 0) {
          newIndent = indent - adjustIndent + 1;
        }
        if (newIndent < 0) { newIndent = 0; }
        // Lines under 90 characters pass through whole; longer ones are split on whitespace and
        // refilled.
        if (trimmed.length() < maxLength) {
          sb.append("                                                           ".substring(0,newIndent));
          sb.append(trimmed);
          sb.append("\n");
        } else {
          String[] words = trimmed.split("\\s+");
          for (int i = 0; i < words.length; ++i) {
            // wordLine counts the space after each word, so 10-letter words fill 88 characters,
            // eight to a line; a ninth would make 98.
            if (wordLine.length() + words[i].length() > maxLength) {
              sb.append("                                                           ".substring(0,newIndent));
              sb.append(wordLine.toString());
              sb.append("\n");
              wordLine.setLength(0);
            }
            wordLine.append(words[i]);
            wordLine.append(" ");
          }
          if (wordLine.length() > 0) {
            sb.append("                                                           ".substring(0,newIndent));
            sb.append(wordLine.toString());
            sb.append("\n");
            wordLine.setLength(0);
          }
        }
      }
    } catch (Exception ex) {
      // A failure partway logs the file and line number, and the cell still closes with whatever
      // was built.
      System.out.format("%s, lineno=%d, %s\n",shortname,lineno,ex.getMessage());
    }
    sb.append("</pre></td>");
    try {
      htmlFile.write(sb.toString());
      htmlFile.write("\n");
    } catch (Exception ex) {
      // If the writer fails, the cell goes to standard output instead.
      System.out.println(sb.toString());
    }
  }

  public void parse(String filename) throws Exception{
    shortname = new File(filename).getName();
    try {
      saxParser.parse(filename);
    } catch(Exception ex) {
      // A failed parse never reaches endDocument, so its cell is written here.
      writeHtml(String.format("%s: %s", shortname, ex.getMessage()));
    }
  }

  /**
   * Holds every open element, pushed on each start and popped after each end, so peekElement in
   * endElement sees the element being closed.
   */
  private ArrayList<ElementInfo> stack = new ArrayList<ElementInfo>();

  private void pushElement(String qName, Attributes atts) {
    stack.add(new ElementInfo(qName,atts));
  }

  private ElementInfo popElement() {
    int top = stack.size() - 1;
    ElementInfo ei = stack.get(top);
    stack.remove(top);
    return ei;
  }

  private ElementInfo peekElement() {
    int top = stack.size() - 1;
    return stack.get(top);
  }

  /**
   * Joins the open element names from the root, so TEI, text, body gives TEI.text.body.
   */
  private String getPath() {
    StringBuilder sb = new StringBuilder();
    String delim = "";
    for (ElementInfo ei : stack) {
      sb.append(String.format("%s%s",delim,ei.qName));
      delim = ".";
    }
    return sb.toString();
  }

  //  <editor-fold defaultstate="collapsed" desc="Required SAX methods">
  public void warning(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  public void error(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    String msg = String.format("%s:%d.%d %s\n",shortname,locator.getLineNumber(),
      locator.getColumnNumber(),exception.getMessage());
    System.out.println(msg);
    throw new SAXException("Boom!");
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public void startDocument() throws SAXException { }

  public void endDocument() throws SAXException { 
    if (buffer.length() > 0) {
      writeHtml(buffer.toString());
    } else {
      // An empty result still produces a cell, naming the element or path that was sought.
      writeHtml(String.format("No %s elements found.",(elementName != null)?elementName:elementPath));
    }
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException { }
  public void endPrefixMapping(String prefix) throws SAXException { }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    pushElement(qName,atts);
    if (!copying) {
      // elementName wins when both are set; a path must match the full chain of open elements,
      // including this one.
      if (elementName != null) {
        if (qName.equals(elementName)) {
          copying = true;
          // Depth of the copied element, used by endElement to know when it closes.
          currentLevel = stack.size();
        }
      } else if (getPath().equals(elementPath)) {
        copying = true;
        currentLevel = stack.size();
      }
    }
    if (copying) {
      buffer.append(String.format("<%s",qName));
      int numatts = atts.getLength();
      for (int i = 0;i < numatts;++i) {
        buffer.append(String.format(" %s='%s'",atts.getQName(i),atts.getValue(i)));
      }
      buffer.append(">");
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (copying) {
      buffer.append(String.format("</%s>",qName));
      // are we done with this element, or some element higher up the tree?
      boolean emptyBuffer = false;
      // The stack still includes the closing element here, so its size equals currentLevel only at
      // the copied element's own depth.
      if (stack.size() == currentLevel) {
        // we know we cannot have nested elements with the same name
        if (elementName != null) {
          emptyBuffer = qName.equals(elementName);
        } else {
          emptyBuffer = getPath().equals(elementPath);
        }
      }
      if (emptyBuffer) {
        copying = false;
        ElementInfo ei = peekElement();
        // Hashtable gives its keys in no set order, so several in-place attributes may append
        // their content in any order.
        Enumeration<String> en = ei.h.keys();
        boolean foundxmlid = false;
        while (en.hasMoreElements()) {
          String attname = en.nextElement();
          String attvalue = ei.h.get(attname);
          // key is like: bibl.corresp which is an attribute type for the bibl element
          String refkey = String.format("%s.%s",qName,attname);
          // check to see if this is the type of corresp we're interested in
          Integer status = References.referenceAttributes.get(refkey);
          if ((status != null) && (status == References.INPLACE)) {
            // is the attvalue a space delimited set of xmlids?
            String[] fields = attvalue.split(" ");
            for (String xmlid : fields) {
              // this needs to be delimited sufficiently that it is impossible to have
              // buffer collisions
              buffer.append("\n+++++++++++++++++++++++\n");
              // Keys combine the full file name with the id, so file ms1.xml and id p3 give
              // ms1.xmlp3.
              String xmlidkey = String.format("%s%s",shortname,xmlid);
              buffer.append(References.xmlidContent.get(xmlidkey));
            }
            buffer.append("\n-----------------------\n");
            foundxmlid = true;
          }
        }
        if (!foundxmlid) {
          buffer.append("\n\n"); // separate next pb element
        }
      }
    }
    popElement();
  }

  // parser can invoke this method multiple time for a single text block
  public void characters(char[] ch, int start, int length) throws SAXException  { 
    if (copying) {
      buffer.append(new String(ch,start,length));
    }
  }

 //  </editor-fold>

  class Location {
    int row;
    int col;
    /**
     * Copies the line and column at construction, since the Locator keeps moving as parsing goes
     * on.
     */
    public Location(Locator locator) {
      row = locator.getLineNumber();
      col = locator.getColumnNumber();
    }
    public int getLineNumber() { return row; }
    public int getColumnNumber() { return col; }
  }

  /**
   * Attributes are copied into a Hashtable because SAX may reuse the Attributes object after
   * startElement returns.
   */
  class ElementInfo {
    public String qName;
    public Hashtable<String,String> h; // attributes
    public ElementInfo(String qName, Attributes atts) {
      h = new Hashtable<String,String>();
      this.qName = qName;
      int numatts = atts.getLength();
      for (int i = 0;i < numatts;++i) {
        h.put(atts.getQName(i), atts.getValue(i));
      }
    }
  }

}
