/*
 * Turns an XML fragment into output text by running a SAX parse and letting a TagHandler, chosen
 * per element name, produce the markup. Each element's qName is pushed on a context stack that
 * handlers receive, and character data is routed to the handler of the innermost open element.
 * Handler output accumulates in one builder that getHTML returns. Callers set the default handler
 * before parse; an element name missing from the map passed to parse falls back to it, and with no
 * handler at all the element produces nothing.
 */
package siva;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseDocument extends DefaultHandler {
  private Locator locator;
  /**
   * Replaced by the map given to each parse call; null means every element uses the default
   * handler.
   */
  private Hashtable<String,TagHandler> h = new Hashtable<String,TagHandler>();
  private ArrayList<String> context = new ArrayList<String>();
  private StringBuilder sb = new StringBuilder();
  private SAXParser saxParser;
  private TagHandler defaultTagHandler;
  private PathInfo pi;
  
  public ParseDocument(PathInfo pi) {
    this.pi = pi;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Do not resolve external entities.
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
    catch (Throwable t) {
      t.printStackTrace();
      }
    // If the parser cannot be built, saxParser stays null and each later parse fails inside its
    // try block, printing a stack trace.
    try {
        saxParser = factory.newSAXParser();
      }
    catch (Throwable t) {
      t.printStackTrace();
      }
    }
    
  /**
   * Sets the handler used for tags that have no handler of their own.
   * @param th 
   */
  public void setDefaultTagHandler(TagHandler th) {
    defaultTagHandler = th;
    }
    
  public void parse(String xml) {
    parse(xml, null);
    }
    
  public void parse(String xml, Hashtable<String,TagHandler> h) {
    try {
      this.h = h;
      // Each call resets the output, so getHTML reflects only the latest document; blank input
      // leaves it empty.
      sb.setLength(0);
      if (xml.trim().length() == 0)
        return;
      // Every & is escaped, so entity references arrive as literal text. For example, "&lt;"
      // becomes "&amp;lt;" and reaches the handlers as "&lt;".
      xml = xml.replace("&", "&amp;");
      StringReader sr = new StringReader(xml);
      InputSource is = new InputSource(sr);
      saxParser.parse(is, this);
      }
    catch (Throwable t) {
      // Any parse failure is printed and swallowed; the builder keeps whatever was produced before
      // the failure.
      t.printStackTrace();
      }
    }
    
  public String getHTML() {
    return sb.toString();
    }
  
  
/*
** private utilities
*/

  private String topContext() {
    int top = context.size()-1;
    if (context.size() >= 0)
      return context.get(top);
    return null;
    }
    
  private void pushContext(String qName) {
    context.add(qName);
    }
  private void popContext() {
    context.remove(context.size()-1);
    }

/*
** Error handlers.
*/
  @Override
  public void warning(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet.");
    }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet.");
    }

  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet.");
    }
    
/*
** Document handlers.
*/
  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
    }

  @Override
  public void startDocument() throws SAXException {
    }

  @Override
  public void endDocument() throws SAXException {
    }
    
    
/*
** Element handlers.
*/
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    pushContext(qName);
    TagHandler th = null;
    if (h != null)
      th = h.get(qName);
    if (th == null)
      th = defaultTagHandler;
    if (th != null) {
      // The handler's buffered text is flushed before the tag, so text preceding this element
      // appears ahead of it in the output.
      sb.append(th.fixup(th.getCharacters()));
      sb.append(th.getStartTag(context, atts));
      }
    }
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    TagHandler th = null;
    if (h != null)
      th = h.get(qName);
    if (th == null)
      th = defaultTagHandler;
    if (th != null) {
      sb.append(th.fixup(th.getCharacters()));
      sb.append(th.getEndTag(context));
      }
    // Popped after the end tag, so the handler still sees this element at the top of the context.
    popContext();
    }
    
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    String qName = topContext();
    TagHandler th = null;
    if (h != null)
      th = h.get(qName);
    if (th == null)
      th = defaultTagHandler;
    // Text under a non-printable handler is dropped; otherwise it waits in the handler's buffer
    // until the next start or end tag flushes it.
    if (th != null && th.isPrintable()) {
      String s = new String(ch, start, length);
      th.appendBuffer(s);
      }
    }

  private String transcode(String s) {
    return s;
    }
      
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    throw new UnsupportedOperationException("Not supported yet.");
    }
  }
