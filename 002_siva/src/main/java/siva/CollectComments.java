/*
 * Walks annotation XML with a SAX parser and builds keys marking where annotation text begins a
 * new folio. startElement takes the manuscript name from the annotations element and numbers each
 * annotation. characters gathers annotation text into buffer. endElement reads a leading folio
 * from that text and adds a key only when the folio changes. parse resets the per-file state, but
 * the key list keeps growing across calls.
 */
package siva;

import java.io.File;
import java.util.ArrayList;

import org.sanskritlibrary.Regex;
import org.sanskritlibrary.SAXParser;
import org.sanskritlibrary.SAXParserHandler;
import org.sanskritlibrary.TextFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CollectComments implements SAXParserHandler {

  private Regex re;

  public CollectComments() {
    // Captures a leading folio such as f. 12r: an f, any one character, optional spaces, digits,
    // then r or v.
    re = new Regex("","^(f.\\s*\\d+[rv])");
    saxParser = new SAXParser(this);
  }

  public void parse(String filename) throws Exception{
    this.filename = filename;
    annotationNumber = 0;
    currentManuscript = null;
    currentElement = null;
    // Reset per file so the first folio of each file is recorded even if the previous file ended
    // on the same one.
    currentFolio = "";
    buffer.setLength(0);
    shortname = new File(filename).getName();
    // Cuts the name at its first dot, so ch1.annot.xml gives ch1; a name without a dot makes
    // substring throw before parsing starts.
    shortname = shortname.substring(0,shortname.indexOf("."));
    try {
      saxParser.parse(filename);
    } catch(Exception ex) {
    }
  }

  private ArrayList<String> comments = new ArrayList<String>();
  private Locator locator;
  private String filename;
  private String shortname;
  private String currentManuscript;
  private String currentElement;
  private int annotationNumber;
  private SAXParser saxParser;

  private StringBuilder buffer = new StringBuilder();
  private String currentFolio = null;

  public ArrayList<String> getComments() { return comments; }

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
    // Inside an annotation the current element stays "annotation", so text in or after inline
    // markup is kept.
    if (!"annotation".equals(currentElement)) currentElement = qName;
    if (qName.equals("annotations")) {
      String page = atts.getValue("page");
      if (page == null) {
        System.out.format("%s missing annotations.page attribute\n",filename);
        currentManuscript = "?";
      } else {
        // Keeps the text after the last slash, so img/ms12 gives ms12; with no slash the whole
        // value is kept, since lastIndexOf gives -1 and the start becomes 0.
        currentManuscript = page.substring(page.lastIndexOf("/")+1);
      }
    } else if (qName.equals("annotation")) {
      // Every annotation is counted, whether or not it has a folio, so the number in a key is the
      // annotation's position in the file.
      ++annotationNumber;
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (qName.equals("annotation")) {
      String s = buffer.toString().toLowerCase();
      if (s.startsWith("f.")) {
        re.reset(s);
        if (re.find()) {
          String folio = re.getGroup(1);
          // Repeats are skipped: texts starting f. 12r, f. 12r, f. 12v give two keys, and texts
          // without a folio leave currentFolio unchanged.
          if (!folio.equals(currentFolio)) {
            currentFolio = folio;
            String comment = String.format("%s/%s/%s::%s",
              currentManuscript,
              shortname,
              TextFormatter.intToString(annotationNumber,4),
              folio);
            comments.add(comment);
          }
        }
      }
      buffer.setLength(0);
      currentElement = null;
    }
  }

  // parser can invoke this method multiple times for a single text block
  public void characters(char[] ch, int start, int length) throws SAXException  {
    if ("annotation".equals(currentElement)) {
      String s = new String(ch,start,length);
      if (s.contains("&")) { s = fixup(s); }
      // Each chunk is trimmed before it is joined, so whitespace at chunk boundaries, such as
      // around inline markup, is lost.
      buffer.append(s.trim());
    }
  }

  // TODO
  private String fixup(String s) { 
    return s;
  }

}
//  </editor-fold>
