/*
 * Renders a parsed TEI manuscript file as one HTML page. prepareParse opens the output file and
 * writes the page head. The SAX callbacks only pass element starts, ends and text to the shared
 * PathInfo pi. endDocument then writes the inherited section builders, the mapping output and the
 * closing tags. prepareParse must run before the parse reaches endDocument, because bw is opened
 * there. Any failure in a callback is reported through displayError and rethrown as a
 * SAXException, which stops the parse.
 */
package siva;

import javax.xml.parsers.SAXParser;

import org.sanskritlibrary.Config;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.ResourceInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParseTEIFormat extends ParseTEI
{
	public ParseTEIFormat (String fileName,
						   ResourceInputStream ris,
						   Config config) throws Exception
	{
		super(fileName, null, null, ris, null, config);
		reserveEntries();
		setKeys();
	}

	protected void prepareParse(SAXParser saxParser) throws Exception
	{
		// For input "ms12.xml" the page is written to Main.htmlpath followed by "ms12.html", and
		// that name is also the page title.
		shortName = shortName.replace(".xml", ".html");
		bw = IOAssistance.openWriter
				(Main.htmlpath + shortName);
		bw.write(String.format
		   ("<html><head><meta http-equiv='Content-Type' " +
 		    "content='text/html; charset=utf-8'/>" +
			"<title>%s</title>" +
			"<style type='text/css'>br{margin-bottom:8px}" +
			"</style>" +
			"<script type='text/javascript'>%s</script>" +
			"</head><body onload='init()'>\n", shortName, script));
	}

	public void endDocument () throws SAXException
	{
		try
		{
			// Sections are written in this fixed order whatever their order in the source. Only
			// the transcription gets the extra transcriptionFixup pass, applied after fixup.
			bw.write(fixup(manuscriptIdentifiers.toString()));
			bw.write(fixup(contents.toString()));
			bw.write(fixup(physicalDescription.toString()));
			bw.write(fixup(hands.toString()));
			bw.write(fixup(decoration.toString()));
			bw.write(fixup(history.toString()));
			bw.write(fixup(subjectHeadings.toString()));
			bw.write(fixup(changes.toString()));
			bw.write(fixup(facsimile.toString()));
			bw.write(transcriptionFixup(fixup(transcription.toString())));
			// The mapping output goes after the transcription and before the closing tags.
			bw.write(doMappings());
			bw.write("</body></html>");
			bw.close();
		} catch (Exception ex)
		{
			throw new SAXException(ex);
		}
	}

	public void startElement (String uri, String localName,
							  String qName, Attributes atts)
			throws SAXException
	{
		try
		{
			debug++;
			// A locus with neither attribute is only reported; it is still pushed like any other
			// element.
			if (qName.equals("locus") && atts.getValue("facs") == null && atts.getValue("target") == null)
			{
				displayError("locus element has neither a facs nor a target attribute");
			}

			if (qName.equals("graphic"))
			{
				qName = "graphic";
			}

			pi.pushElement(qName, atts);
		} catch (Exception ex)
		{
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	public void endElement (String uri, String localName,
							String qName)
			throws SAXException
	{
		try
		{
			if (locator.getLineNumber() == 168)
			{
				localName = null;
			}

 			pi.popElement(qName);
		} catch (Exception ex)
		{
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	public void characters (char[] ch, int start, int length)
			throws SAXException
	{
		try
		{
  			String s = new String(ch, start, length);
			// Text is passed on unchanged; PathInfo.append escapes it and keeps it only inside a
			// registered container.
			pi.append(s);
		} catch (Exception ex)
		{
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

    public void comment (char[] ch, int start, int length)
                    throws SAXException
    {
		boolean displayComment = false;
	}

	public void processingInstruction (String target, String data)
				throws SAXException
	{
	}

}
