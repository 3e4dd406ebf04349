package siva;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks that a text is well-formed XML. The constructor does nothing more on success.
 */
public class XMLDebug
{
  /**
   * Throws an Exception whose message gives line.column, the parser message and the offending
   * line.
   */
  public XMLDebug(String xml) throws Exception
  {
    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)),
          new DefaultHandler());
    }
    catch (SAXParseException ex)
    {
      int line = ex.getLineNumber();
      String[] lines = xml.split("\r\n|\r|\n", -1);
      String text = line >= 1 && line <= lines.length ? lines[line - 1] : "";
      throw new Exception(String.format("%d.%d: %s\n%s", line, ex.getColumnNumber(),
          ex.getMessage(), text), ex);
    }
  }
}
