// Replacement of org.sanskritlibrary.SAXParser, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Parses files with the JDK's SAX parser (not namespace-aware) and hands each event to handler. */
public class SAXParser {
  private final SAXParserHandler handler;

  public SAXParser(SAXParserHandler handler) {
    this.handler = handler;
  }

  public void parse(String fileName) throws Exception {
    SAXParserFactory.newInstance().newSAXParser().parse(new File(fileName), new DefaultHandler() {
      public void warning(SAXParseException e) throws SAXException { handler.warning(e); }
      public void error(SAXParseException e) throws SAXException { handler.error(e); }
      public void fatalError(SAXParseException e) throws SAXException { handler.fatalError(e); }
      public void setDocumentLocator(Locator locator) { handler.setDocumentLocator(locator); }
      public void startDocument() throws SAXException { handler.startDocument(); }
      public void endDocument() throws SAXException { handler.endDocument(); }
      public void startPrefixMapping(String prefix, String uri) throws SAXException { handler.startPrefixMapping(prefix, uri); }
      public void endPrefixMapping(String prefix) throws SAXException { handler.endPrefixMapping(prefix); }
      public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException { handler.startElement(uri, localName, qName, atts); }
      public void endElement(String uri, String localName, String qName) throws SAXException { handler.endElement(uri, localName, qName); }
      public void characters(char[] ch, int start, int length) throws SAXException { handler.characters(ch, start, length); }
    });
  }
}
