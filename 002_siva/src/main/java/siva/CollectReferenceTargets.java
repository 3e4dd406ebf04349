/*
 * Captures, as XML text, each element whose xml:id appears in a given table of referenced ids.
 * startElement opens a capture on such an element and serializes it and each descendant start tag
 * through copyElement. characters appends text while a capture is open. endElement closes the
 * capture and stores the text in targets under the id. The targets table grows across parse calls
 * on one instance.
 */
package siva;

import java.util.Hashtable;

import org.sanskritlibrary.SAXParser;
import org.sanskritlibrary.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CollectReferenceTargets implements SAXParserHandler {


  /**
   * The table is held by reference; only its keys are consulted.
   */
  public CollectReferenceTargets(Hashtable<String,Boolean> references) { 
    this.references = references;
    saxParser = new SAXParser(this);
  }

  public void parse(String filename) throws Exception{
    this.filename = filename;
    // A capture left open by a parse that stopped must not swallow the next file.
    currentElement = null;
    try {
      saxParser.parse(filename);
    } catch(Exception ex) {
    }
  }

  public Hashtable<String,String> getTargets() { return targets; }

  private Locator locator;
  private String filename;
  private SAXParser saxParser;
  private Hashtable<String,String> targets = new Hashtable<String,String>();
  private Hashtable<String,Boolean> references;
  private String currentID;
  private String currentElement;
  private StringBuilder buffer ;


  //  <editor-fold defaultstate="collapsed" desc="Required SAX methods">
  public void warning(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  public void error(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  public void fatalError(SAXParseException exception) throws SAXException {
    System.out.format("%s:%d.%d %s\n",filename,locator.getLineNumber(),
      locator.getColumnNumber(),exception.getMessage());
    throw new SAXException("Boom!");
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public void startDocument() throws SAXException { }
  public void endDocument() throws SAXException { }

  public void startPrefixMapping(String prefix, String uri) throws SAXException { }
  public void endPrefixMapping(String prefix) throws SAXException { }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    String value = atts.getValue("xml:id");
    // An id counts as a target whenever it has an entry, whether its Boolean is true or false.
    if (value != null && references.get(value) != null) {
      // is it in the references table?
      if (references.get(value) != null) {
        // Captures cannot nest; a second target inside one throws, which stops the parse of this
        // file.
        if (currentElement != null) {
          throw new SAXException("Nested xml:id");
        }
        currentID = value;
        currentElement = qName;
        buffer = new StringBuilder();
        copyElement(buffer,qName,atts);
      }
    } 
    else if (currentElement != null) {
      copyElement(buffer,qName,atts);
    }
  }

  /**
   * Writes a start tag only. Values containing an apostrophe go in double quotes and others in
   * single quotes, so n=3 becomes n='3' and title=it's becomes title="it's".
   */
  private void copyElement(StringBuilder sb, String qName, Attributes atts) {
    sb.append(String.format("<%s",qName));
    int numatts = atts.getLength();
    for (int i = 0;i < numatts;++i) {
      String value = atts.getValue(i);
      if (value.contains("'")) {
        sb.append(String.format(" %s=\"%s\"",atts.getQName(i),value));
      } else {
        sb.append(String.format(" %s='%s'",atts.getQName(i),value));
      }
    }
    sb.append(">");
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (currentElement != null) {
      // The capture ends at the first end tag bearing the root's name; other end tags are copied
      // into it.
      if (qName.equals(currentElement)) {
        buffer.append(String.format("</%s>",currentElement));
        // A later capture of the same id, in this or another file, replaces the stored text.
        targets.put(currentID,buffer.toString());
        currentElement = null;
        buffer = null;
      } else {
        buffer.append(String.format("</%s>",qName));
      }
    }
  }

  // parser can invoke this method multiple time for a single text block
  public void characters(char[] ch, int start, int length) throws SAXException  { 
    // buffer is non-null only during a capture, so text outside targets is ignored; captured text
    // is kept untrimmed.
    if (buffer != null) {
      String s = new String(ch,start,length);
      if (s.contains("&")) { s = fixup(s);  }
      buffer.append(s);
    }
  }

   private String fixup(String s) { 
    return s;
   }

}
//  </editor-fold>
