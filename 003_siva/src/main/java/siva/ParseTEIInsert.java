/*
 * Rewrites a TEI file as indented XML under ./XML-fixedup/, filling in default attributes and
 * generated content along the way. Output builds up in insertBuffer and is written only in
 * endDocument, but processing instructions go straight to bw, so they land just after the XML
 * declaration. newElement holds the path of a start tag whose closing ">" is still pending, which
 * lets endElement write an element with no content as "/>" or "></name>". tagLevel is the
 * indentation depth, and pi is kept in step so that its currentPath names the element being
 * handled.
 */
package siva;

import javax.xml.parsers.SAXParser;

import org.sanskritlibrary.Config;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.ResourceInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParseTEIInsert extends ParseTEI
{
	public ParseTEIInsert (String fileName,
						   ResourceInputStream ris,
						   MarcRecord mr,
						   Config config) throws Exception
	{
		super(fileName, null, null, ris, mr, config);
		reserveEntries();
		setKeys();

	}

	protected void prepareParse(SAXParser saxParser) throws Exception
	{
		// Registering as lexical handler is what makes the parser call comment() below.
		saxParser.setProperty
			("http://xml.org/sax/properties/lexical-handler", this );
		bw = IOAssistance.openWriter
				("./XML-fixedup/" + shortName);
		bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		insertMARC = (mr != null);
	}

	public void endDocument () throws SAXException
	{
		try
		{
			bw.write(insertBuffer.toString());
			bw.close();
			insertBuffer.setLength(0);
		} catch (Exception ex)
		{
			displayError(ex.getMessage());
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
			// A child that arrives while its parent's start tag is still open closes that tag
			// first.
			if (newElement != null && newElement.equals(pi.currentPath.toString()))
			{
				insertBuffer.append(">");
				newElement = null;
			}

			// Elements not listed in embeddedTags start on a fresh line, and trailing blanks are
			// dropped first so the new indentation does not pile onto old whitespace.
			if (embeddedTags.get(qName) == null)
			{
				for (int i = insertBuffer.length() - 1; i >= 0 && insertBuffer.charAt(i) <= ' '; i--)
				{
					insertBuffer.deleteCharAt(i);
				}
				insertBuffer.append("\n");
				insertBuffer.append(getXMLIndentation(tagLevel));
			}

			pi.pushElement(qName, atts);

			tagLevel++;

			// The start tag is left open here; the next text, child, comment or end tag decides
			// how it is closed.
			newElement = pi.currentPath.toString();


			// Comments before the root element are followed by a line feed; comments inside it are
			// not.
			if (qName.equals("TEI")) endCommentWithLineFeed = false;

			insertBuffer.append("<");
			insertBuffer.append(qName);
			int numatts = atts.getLength();
			for (int i = 0; i < numatts; i++)
			{
				String name = atts.getQName(i);
				// & is replaced first so that the & in the entities added next is not escaped
				// again.
				String value = atts.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
				insertBuffer.append(String.format(" %s=\"%s\"",
												  name, value));
			}
			// The generated title is appended right after the start tag. For a file name with
			// prefix "penn" and digits "123" it reads "SLMsCat UPenn 123". If the name has no
			// digits, no title is added.
			if (newElement.equals("TEI.teiHeader.fileDesc.titleStmt.title"))
			{
				// The title start tag is closed at once so the generated text follows it, and with
				// newElement null, endElement writes a plain end tag.
				insertBuffer.append(">");
				newElement = null;

				Regex re = new Regex(theFileName, "(.+?)(\\d+)");

				if (re.find())
				{
					String collection = re.getGroup(1).toLowerCase();
					String itemNumber = re.getGroup(2);
					// Only these two prefixes are renamed; any other prefix is kept in lower case,
					// so "ms45" gives "SLMsCat ms 45".
					if (collection.equals("penn")) collection = "UPenn"; else
					if (collection.equals("br")) collection = "Brown";
					String title = String.format("SLMsCat %s %s", collection, itemNumber);
					insertBuffer.append(title);
				}

			} else
			if (newElement.endsWith(".title"))
			{
				// Defaults go inside the still-open start tag, and only where the source lacks the
				// attribute.
				if (atts.getValue("rend") == null)
				{
					insertBuffer.append(" rend='smallcap'");
				}
			} else
			if (newElement.equals("TEI.teiHeader"))
			{
				if (atts.getValue("xml:lang") == null)
				{
					insertBuffer.append(" xml:lang='en'");
				}
			} else
			if (newElement.equals("TEI.text"))
			{
				if (atts.getValue("xml:lang") == null)
				{
					// The language tag decides how PathInfo.transcode reads the text later: a tag
					// ending in KH is read as hk, and one ending in SLP1 as slp1.
					if (theFileName.startsWith("penn"))
					{
						insertBuffer.append(" xml:lang='sa-Latn-x-KH'");
					} else
					{
						insertBuffer.append(" xml:lang='sa-Latn-x-SLP1'");
					}
				}
			} else
			if (newElement.endsWith(".pb"))
			{
				if (atts.getValue("type") == null)
				{
					insertBuffer.append(" type='folio'");
				}
			} else
			if (newElement.endsWith(".measure"))
			{
				if (atts.getValue("quantity") != null)
				{
					measureQuantity = atts.getValue("quantity");
				} else

				{
					measureQuantity = null;
				}
			}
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
			// A start tag that is still open here means nothing came in between, so the element is
			// written as empty.
			if (newElement != null && newElement.equals(pi.currentPath.toString()))
			{
				newElement = null;
					
				// For quantity "12" this writes ">12 folios</measure>"; for "1" the unit is
				// "folio".
				if (measureQuantity != null && qName.equals("measure"))
				{
					String unit = "folios";
					if (measureQuantity.equals("1")) unit = "folio";
					insertBuffer.append(String.format
							(">%s %s</measure>", measureQuantity, unit));
					measureQuantity = null;
				} else
				if (onetag.get(qName) != null)
				{
					insertBuffer.append("/>");
					insertBuffer.append(String.format
							("\n%s", getXMLIndentation(tagLevel-1)));
				}
				else insertBuffer.append(String.format("></%s>", qName));
				pi.rememberEmptyElement(qName);
			} else
			{
				String s = "";
				// When containsEOL holds for a non-embedded element, trailing blanks are trimmed
				// and the end tag goes on its own line at the parent's depth.
				if (embeddedTags.get(qName) == null && containsEOL(qName))
				{
					trimRight();
					s = String.format("\n%s", getXMLIndentation(tagLevel-1));
				}
				insertBuffer.append(String.format("%s</%s>", s, qName));
			}

			// currentKey still names the closing element here because popElement comes after this
			// check, so the MARC fields follow the first altIdentifier end tag.
			if (insertMARC && pi.currentKey.toString().equals
					("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier"))
			{
				insertMARC = false;
				writeMARCIdentifier("marc:leader", mr.leader);
				writeMARCIdentifier("marc:oclc", mr.control001);
				writeMARCIdentifier("marc:data", mr.control008);
				writeMARCIdentifier("marc:institution", mr.datafield035);
				writeMARCIdentifier("marc:master", mr.datafield079);
			}

 			pi.popElement(qName);
			tagLevel--;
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
			if (newElement != null)
			{
				newElement = null;
				// Text closes any pending start tag.
				insertBuffer.append(">");

				//Suppress blanks that follow the > immediately.

				while (length > 0 && ch[start] <= ' ')
				{
					start++;
					length--;
				}
			}
  			String s = new String(ch, start, length);
			s = s.replace("&", "&amp;").replace("<", "&lt;");
			String ind = String.format("\n%s", getXMLIndentation(tagLevel));
			// Each line break and the blanks around it become one break plus the current
			// indentation, so at tagLevel 2 "a \n   b" becomes "a", a break, the level-2
			// indentation, then "b".
			s = s.replaceAll("\\s*\n\\s*", ind);
			insertBuffer.append(s);

		} catch (Exception ex)
		{
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

    public void comment (char[] ch, int start, int length)
                    throws SAXException
    {
		StringBuilder tsb = new StringBuilder();
		if (newElement != null)
		{
			newElement = null;
			tsb.append(">");
		}
		tsb.append("<!--");
		tsb.append(new String(ch, start, length));
		tsb.append("-->");
		// The comment text is copied as it came.
		if (endCommentWithLineFeed) tsb.append("\n");
		insertBuffer.append(tsb.toString());
    }

	public void processingInstruction (String target, String data)
				throws SAXException
	{
		if (extractionPath != null)
		{
			if (!getPath().equals(extractionPath))
			{
				return;
			}
		}

		try
		{
			// The instruction goes to bw rather than insertBuffer, so it comes out before the
			// buffered body.
			bw.write("<?");
			bw.write(target);
			bw.write(" ");
			bw.write(data);
			bw.write("?>\n");
		} catch (Exception ex)
		{
			throw new SAXException(ex.getMessage());
		}
	}

}
