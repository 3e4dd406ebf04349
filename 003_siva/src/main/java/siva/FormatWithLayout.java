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

/**
 * Formats an XML bibliography file as HTML using a bibliography layout.
 */

public class FormatWithLayout
    extends DefaultHandler2
    implements SAXParserHandler, Serializable
{
    /**
     * Element names from the root to the current element.
     */
    transient Locator locator;
    transient ArrayList<String> pathStack = new ArrayList<>();
    /**
     * Character data gathered for each dotted element path.
     */
    transient Hashtable<String,StringBuilder> buffers = new Hashtable<>();
    private ParseBiblLayout layout;
    private String prefix;
    private String base;
    private boolean firstEntry = true;
    private Hashtable<String,String> pathmap;
    /**
     * The xml:lang value for each path, used to transcode that element's text when it ends.
     */
    private Hashtable<String,String> lang = new Hashtable<>();
    private StringBuilder sb = new StringBuilder();
    private ArrayList<ArrayList<String>> sequence;


    /**
     * Parses the given XML file and builds its HTML representation.
     */

    public FormatWithLayout(String fileName, ParseBiblLayout layout)
        throws Exception
    {
        this.layout = layout;
        this.prefix = layout.getPrefix();
        this.base = layout.getBase();
        this.pathmap = layout.getPathMap();

        // Create and configure the parser.
        //
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Turning off external entities keeps the parser from reading files or URLs that the
        // document references.
        factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        SAXParser saxParser = factory.newSAXParser();

        // Parse the XML file.
        //
        try {
            // This handler receives the parse callbacks. The HTML is complete once parse returns.
            saxParser.parse(new File(fileName),this);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public String getHTML()
    {
        return sb.toString();
    }

    /**
     * Push an element to the path stack.
     *
     * @param qName The local name (without prefix), or the
     * qualified name (with prefix).
     */

    private void push(String qName)
    {
        pathStack.add(qName);
    }

    /**
     * Remove an element from the end of the stack and return its name.
     */

    private String pop()
    {
        // Returns null on an empty stack instead of throwing.
        String top = null;
        int last = pathStack.size() - 1;

        if (last >= 0) {
            top = pathStack.get(last);
            pathStack.remove(last);
        }
        return top;
    }

    /**
     * Return the last element in the path stack.
     */

    private String peek()
    {
        String top = null;
        int last = pathStack.size() - 1;

        if (last >= 0) {
            top = pathStack.get(last);
        }
        return top;
    }

    /**
     * Construct the path from the path stack.
     */

    private String buildPath()
    {
        StringBuilder sb = new StringBuilder();
        String delim = "";

        for (String name : pathStack) {
            // For the stack [bibl, title] this builds "bibl.title".
            sb.append(String.format("%s%s",delim,name));
            delim = ".";
        }
        return sb.toString();
    }

    private void displayError(String msg)
    {
        // Depends on the parser having called setDocumentLocator before it reports anything.
        System.out.format("Line %d: %s\n",locator.getLineNumber(),msg);
    }

    /**
     * Receive notification of a parser warning.
     *
     * Implements {@link org.xml.sax.ErrorHandler}
     */

    @Override
    public void warning(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }

    /**
     * Report a recoverable XML parser error.
     *
     * Implements {@link org.xml.sax.ErrorHandler}
     *
     * @param exception The error information.
     * @see org.xml.sax.ErrorHandler#error
     */

    @Override
    public void error(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }


    /**
     * Report a non-recoverable XML parser error.
     *
     * Implements {@link org.xml.sax.ErrorHandler}.
     */

    @Override public void fatalError(SAXParseException exception)
        throws SAXException
    {
        displayError(exception.getMessage());
    }


    /**
     * SAX locator object. Implementation of {@link org.xml.sax.ContentHandler}.
     *
     * @param locator The SAX locator object for this document.
     * @see org.xml.sax.Locator
     */

    @Override public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    /**
     * Note the start of the XML document.
     * Implementation of {@link org.xml.sax.ContentHandler}.
     *
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#startDocument
     */

    @Override public void startDocument()
        throws SAXException
    {
        sb.append("<html><head><title>Bibliography</title></head><body>\n");
    }

    /**
     * Note the end of the XML document.
     * Implementation of {@link org.xml.sax.ContentHandler}.
     *
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#endDocument
     */

    @Override public void endDocument()
        throws SAXException
    {
        sb.append("</body></html>");
    }

    @Override public void startPrefixMapping(String prefix,String uri)
        throws SAXException
    {
    }

    /**
     * @see org.xml.sax.ContentHandler#endPrefixMapping
     */

    @Override public void endPrefixMapping(String prefix)
        throws SAXException {
    }

    /**
     * Note the start of an element.
     * Implementation of ContentHandler interface.
     *
     * @see org.xml.sax.ContentHandler#startElement
     */

    @Override
    public void startElement(String uri,String localName,String qName,Attributes atts)
        throws SAXException
    {
        // The element is pushed first so the path includes it.
        push(qName);
        String path = buildPath();

        // An element at the base path starts a new entry. It gets an anchor from its xml:id, a
        // line break before every entry but the first, and a table that endElement closes.
        if (path.equals(base)) {
            sb.append(String.format("<a name='%s'/>\n",escapeHtml(atts.getValue("xml:id"))));
            if (firstEntry) {
                firstEntry = false;
            } else {
                sb.append("<br/>");
            }
            sb.append("<table>\n");
        } else {
            int length = atts.getLength();
            for (int i=0; i<length; i++) {
                String name = atts.getQName(i);
                // Attribute labels are looked up under "path@name", for example "bibl.title@type".
                String key = String.format("%s@%s",path,name);
                String label = pathmap.get(key);
                if (label != null) {
                    sb.append(String.format("<tr><td>%s:</td><td>%s</td></tr>\n",label,escapeHtml(atts.getValue(i))));
                }
                if (name.equals("xml:lang")) {
                    lang.put(path,atts.getValue(i));
                }
            }
        }
    }

    /**
     * Note the end of an element.
     * Implementation of ContentHandler interface.
     *
     * @see org.xml.sax.ContentHandler#endElement
     */

    @Override public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // The path is built before the pop, so it still names the ending element.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        String value = "";

        if (buffer != null) {
            value = buffer.toString().trim();
            // The buffer is cleared so a later sibling with the same path starts from empty text.
            buffer.setLength(0);
        }

        if (path.equals(base)) {
            sb.append("</table>\n");
        } else if (value.trim().length() > 0) {
            String label = pathmap.get(path);
            if (label != null) {
                if (lang.get(path) != null) {
                    value = Main.transcode(value,lang.get(path));
                    // The language is dropped once used, so a later element with the same path is
                    // not transcoded with it.
                    lang.remove(path);
                } else {
                    // Transcoded text is already entities; only plain text is escaped here.
                    value = escapeHtml(value);
                }
                sb.append(String.format("<tr><td>%s:</td><td>%s</td></tr>\n",label,value));
            }
        }
        pop();
    }

    /**
     * Returns null for null input. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Note the presence of character data.
     * Implementation of ContentHandler interface.
     *
     * @see org.xml.sax.ContentHandler#characters
     */

    @Override public void characters(char[] ch,int start,int length)
        throws SAXException
    {
        // A parser may split one element's text across several calls, so the pieces are appended
        // to that path's buffer.
        String path = buildPath();
        StringBuilder sb = buffers.get(path);

        if (sb == null) {
            sb = new StringBuilder();
            buffers.put(path,sb);
        }
        sb.append(new String(ch,start,length));
    }

    /**
     * Note the presence of a comment.
     * Implementation of LexicalHandler interface.
     *
     * @see org.xml.sax.ext.LexicalHandler#comment
     */

    @Override public void comment(char[] ch,int start,int length)
        throws SAXException {
    }

    class ValueInfo
    {
        String value;
        int idx;
    }
}
