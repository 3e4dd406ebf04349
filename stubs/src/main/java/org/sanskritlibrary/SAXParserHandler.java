// Replacement of org.sanskritlibrary.SAXParserHandler, written from the siva code's calls.
package org.sanskritlibrary;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** The SAX callbacks that SAXParser hands on. */
public interface SAXParserHandler {
  void warning(SAXParseException e) throws SAXException;
  void error(SAXParseException e) throws SAXException;
  void fatalError(SAXParseException e) throws SAXException;
  void setDocumentLocator(Locator locator);
  void startDocument() throws SAXException;
  void endDocument() throws SAXException;
  void startPrefixMapping(String prefix, String uri) throws SAXException;
  void endPrefixMapping(String prefix) throws SAXException;
  void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException;
  void endElement(String uri, String localName, String qName) throws SAXException;
  void characters(char[] ch, int start, int length) throws SAXException;
}
