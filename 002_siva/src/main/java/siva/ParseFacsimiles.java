/*
 * Parses one XML file in the constructor and maps the xml:id of each graphic element that sits
 * directly inside an element whose name ends in "zone" to its url attribute; getZoneMap returns
 * that table. pathStack holds the names of the open elements, pushed in startElement and popped in
 * endElement. buildPath joins them with dots so a rule can match on the whole path. Character data
 * is gathered per path in buffers, then trimmed and cleared at the element's end tag.
 */
package siva;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ParseFacsimiles extends DefaultHandler2 implements SAXParserHandler, Serializable
{
    /**
     * Only zoneMap is serialized; the parser state fields are transient and come back null after
     * deserialization.
     */
    transient Locator locator;
    transient ArrayList<String> pathStack = new ArrayList<>();
    transient Hashtable<String, StringBuilder> buffers = new Hashtable<>();

    /**
     * Maps each graphic's xml:id to its url; a later graphic with the same id replaces the earlier
     * entry.
     */
    private Hashtable<String, String> zoneMap = new Hashtable<>();

    /**
     * All parsing happens here, and any exception thrown while creating the parser or parsing the
     * file reaches the caller, so no object is built.
     */
    public ParseFacsimiles(String fileName)
    throws Exception
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        try
        {
            saxParser.parse(new File(fileName), this);
        }
        catch (Exception ex)
        {
            throw ex;
        } // end of catch
    }

    public Hashtable<String, String> getZoneMap()
    {
        return zoneMap;
    }




    private void push(String qName)
    {
        pathStack.add(qName);
    } // end of private void push(String qName)



    /**
     * Returns null on an empty stack instead of throwing; peek does the same without removing the
     * top.
     */
    private String pop()
    {
        int last = pathStack.size() - 1;
        String top = null;
        if (last >= 0)
        {
            top = pathStack.get(last);
            pathStack.remove(last);
        }

        return top;
    } // end of private String pop()



    private String peek()
    {
        int last = pathStack.size() - 1;
        String top = null;
        if (last >= 0)
        {
            top = pathStack.get(last);
        }

        return top;
    } // end of private String peek()



    /**
     * Joins the open element names with dots, e.g. a stack of a, zone, graphic gives
     * "a.zone.graphic".
     */
    private String buildPath()
    {
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String name : pathStack)
        {
            sb.append(String.format("%s%s", delim, name));
            delim = ".";
        }

        return sb.toString();
    } // end of private String buildPath()



    /**
     * Prints the message with the parser's current line, read from the locator stored by
     * setDocumentLocator.
     */
    private void displayError(String msg)
    {
        System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
    }

    /**
     * Warnings, errors and fatal errors are only printed here and not thrown.
     */
    @Override
    public void warning(SAXParseException exception)
    throws SAXException
    {
        displayError(exception.getMessage());
    }



    @Override
    public void error(SAXParseException exception)
    throws SAXException
    {
        displayError(exception.getMessage());
    }



    @Override
    public void fatalError(SAXParseException exception)
    throws SAXException
    {
        displayError(exception.getMessage());
    }



    // Implementation of the DefaultHandler methods
    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }



    @Override
    public void startDocument()
    throws SAXException
    {

    }



    @Override
    public void endDocument()
    throws SAXException
    {
    }



    @Override
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException
    {
    }



    @Override
    public void endPrefixMapping(String prefix)
    throws SAXException
    {
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
    {
        push(qName);

        // Matches a graphic element directly inside any element whose name ends in "zone", at any
        // depth: "a.subzone.graphic" matches too. Hashtable rejects nulls, so a graphic without
        // xml:id or url is left out.
        if (buildPath().endsWith("zone.graphic"))
        {
            String id = atts.getValue("xml:id");
            String url = atts.getValue("url");
            if (id != null && url != null) zoneMap.put(id, url);
        }
    } // end of startElement()



    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
        String value = "";
        // The path is built before pop so that it matches the key characters used for this
        // element's text; the buffer is emptied so the next element with the same path starts
        // fresh.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        if (buffer != null)
        {
            value = buffer.toString().trim();
            buffer.setLength(0);
        }

        pop();
    } // end of endElement()



    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        String data = new String(ch, start, length);
        String path = buildPath();
        // The parser may split one run of text over several calls, so data is appended to a buffer
        // kept per path; a parent's text before and after a child lands in the same buffer.
        StringBuilder sb = buffers.get(path);
        if (sb == null)
        {
            sb = new StringBuilder();
            buffers.put(path, sb);
        }
        sb.append(data);

    } // end of characters()


    @Override
    public void comment(char[] ch, int start, int length)
    throws SAXException
    {
    }
}
