/*
 * Scans one XHTML page with SAX and copies table rows to the caller's writer. A section starts
 * after an h3 directly under body whose text equals section. Inside it, a row is copied when its
 * top-aligned label cell begins with label, or for any label when label is "*". Each copied row
 * starts with a bold cell holding the file name without its last five characters, followed by the
 * matching content, rebuilt from events into buffer by getTag, endElement and characters. State
 * passes between callbacks through inSection, inRow, path and buffer.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseHTML extends DefaultHandler
{
    String currentDirectory;
    Locator locator;
    ArrayList<String> path = new ArrayList<>();    // path to the current location in the document
    /**
     * section is the heading text to look for and label the prefix a label cell must start with;
     * "*" as label accepts every label.
     */
    String section;
    String label;
    BufferedWriter bw;
    /**
     * inSection runs from the end of a matching h3 to the start of the next h3; inRow is true
     * while a copied row is still open in buffer.
     */
    boolean inSection = false;
    boolean inRow     = false;
    String filename;
    /**
     * Collects text and rebuilt markup between events; which end tags clear it decides what
     * reaches the output.
     */
    StringBuilder buffer = new StringBuilder();

    /**
     * Parses fn at once. Failures are printed and not rethrown, so the caller sees only the rows
     * written before the failure. bw stays the caller's and is never closed here.
     */
    public ParseHTML(String fn, String section, String label, BufferedWriter bw)
    {
        this.bw = bw;
        this.section = section;
        this.label = label;

        // parse the file and write the matching rows
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try
        {
            SAXParser saxParser = factory.newSAXParser();
            File f = new File(fn);
            filename = f.getName();
            // Drops the last five characters of the name, e.g. "page.html" gives "page"; a name
            // shorter than five characters throws, and the catch prints it.
            filename = filename.substring(0, filename.length() - 5);
            saxParser.parse(f, this);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        } // end of catch
    }

    private String getPath()
    {
        StringBuilder sb = new StringBuilder();

        String delim = "";
        for (String name : path)
        {
            sb.append(String.format("%s%s", delim, name));
            delim = ".";
        } // end of for

        return sb.toString();
    } // end of private String getPath()



    /**
     * A valign attribute becomes part of the path step, e.g. a top-aligned td is pushed as
     * td[valign='top'], which is how endElement tells label cells from content cells.
     */
    private void pushPath(String qname, Attributes atts)
    {
        String valign = "";
        if (atts.getValue("valign") != null)
        {
            valign = String.format("[valign='%s']", atts.getValue("valign"));
        }

        path.add(qname + valign);
    } // end of private void pushPath()



    /************************ implementation of the ErrorHandler interface ************************/
    @Override
    public void warning(SAXParseException exception)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void error(SAXParseException exception)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void fatalError(SAXParseException exception)
    throws SAXException
    {
        // Prints the problem, then rethrows so the parse ends and the constructor's catch reports
        // it.
        System.out.format("Error parsing %s.htm: %s\n", filename, exception.getMessage());
        throw exception;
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

    } // end of startDocument()



    @Override
    public void endDocument()
    throws SAXException
    {
        try
        {
            // A row still open when the document ends, e.g. one whose content never closes a plain
            // td under a tr, is written here in the same two-cell wrapper the h3 case uses.
            if (inRow)
            {
                bw.write(String.format("<tr><td valign='top'><b>%s</b></td><td>%s</td></tr>\n", filename, buffer.toString().trim()));
            }

        }
        catch (Exception ex)
        {
            throw new SAXException(ex.getMessage());
        }
    } // end of endDocument()


    @Override
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void endPrefixMapping(String prefix)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
    {
        try
        {
            pushPath(qName, atts);
            if (inRow)
            {
                // While a row is open, br tags are dropped and an h3 writes the pending row in the
                // two-cell wrapper and closes it; every other start tag is rebuilt into buffer.
                if (qName.equals("br") || qName.equals("h3"))
                {
                    if (qName.equals("h3"))
                    {
                        bw.write(String.format("<tr><td valign='top'><b>%s</b></td><td>%s</td></tr>\n", filename, buffer.toString().trim()));
                        inRow = false;
                    }
                }
                else
                {
                    buffer.append(getTag(qName, atts));
                }
            }

            // Any heading directly under body ends the current section; the end of that same h3
            // turns the section on again only if its text matches.
            if (getPath().equals("html.body.h3"))
            {
                inSection = false;
            }
        }
        catch (Exception ex)
        {
            throw new SAXException(ex.getMessage());
        } // end of catch
    } // end of startElement()



    /**
     * Rebuilds a start tag from the parser's qualified names and values. It is never self-closed,
     * since endElement adds the matching end tag while a row is open.
     */
    private String getTag(String qName, Attributes atts)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<%s", qName));
        int len = atts.getLength();
        for (int i = 0; i < len; ++i)
        {
            String name  = atts.getQName(i);
            String value = atts.getValue(i);
            // Attribute values are wrapped in single quotes, with & < and ' escaped.
            sb.append(String.format(" %s='%s'", name, value.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;")));
        } // end of for
        sb.append(">");

        return sb.toString();
    } // end of private String getTag(String qName, Attributes atts)



    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
        try
        {
            if (getPath().equals("html.body.h3"))
            {
                // buffer holds just the heading's text here, because the end tag before it cleared
                // the buffer; with label "*" the row opens at once, without a label test.
                if (buffer.toString().trim().equals(section))
                {
                    if (section.equals("Facsimile"))
                    {
                        section = "Facsimile";
                    }

                    inSection = true;
                    inRow = label.equals("*");
                }

                buffer.setLength(0);
            }
            else if (inSection && !inRow && getPath().equals("html.body.table.tr.td[valign='top']"))
            {
                // buffer holds the label cell's whole text, which the last branch below keeps
                // across nested end tags.
                String s = buffer.toString().trim();
                // trim leaves U+00A0 in place, so a label that starts with a no-break space has
                // every such space removed before the prefix test, e.g. two of them before "Date"
                // leave "Date".
                if (!s.isEmpty() && s.charAt(0) == 160)
                {
                    s = s.replaceAll("\u00a0", "");
                }
                if (s.startsWith(label) || label.equals("*"))
                {
                    // The row opens with the file name, not the label text. Because inRow is now
                    // set, the end-tag append after these branches puts this cell's </td> first in
                    // the fresh buffer, so the row reads <b>name</b></td> followed by the content
                    // cell.
                    bw.write(String.format("<tr style='color:black'><td valign='top'><b>%s</b></td>", filename));
                    inRow = true;
                }
                buffer.setLength(0);
            }
            else if (inRow)
            {
                // A plain td directly under tr ends the row: buffer, holding that cell's rebuilt
                // start tag and content, is written with </tr>. The end-tag append after the
                // branches is then skipped, because inRow is already false.
                if (getPath().equals("html.body.table.tr.td"))
                {
                    inRow = false;
                    bw.write(String.format("%s</tr>\n", buffer.toString().trim()));
                    buffer.setLength(0);
                }
            }
            else if (!getPath().startsWith("html.body.table.tr.td[valign='top']."))
            {
                // Outside a label cell, text is discarded at every end tag, so the buffer holds
                // only text since the last end tag.
                buffer.setLength(0);
            } // end of else

            // While a row is open, every end tag except h3 is echoed into buffer, pairing the
            // start tags rebuilt in startElement.
            if (inRow && !qName.equals("h3"))
            {
                buffer.append(String.format("</%s>", qName));
            }

            // ready the path for the next element
            path.remove(path.size() - 1);
        }
        catch (Exception ex)
        {
            throw new SAXException(ex.getMessage());
        } // end of catch
    } // end of endElement()



    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        // Only & and < are escaped; text is appended everywhere, and the end tags decide what is
        // kept.
        buffer.append(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
    }



    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void processingInstruction(String target, String data)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void skippedEntity(String name)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void notationDecl(String name, String publicId, String systemId)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
