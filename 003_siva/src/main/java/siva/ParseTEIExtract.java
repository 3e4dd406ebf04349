/*
 * Copies each element at or below a dotted extraction path to a writer as XML text, and hands
 * every start tag to pi.recordStatistics. startElement pushes the element onto the inherited path
 * stack and writes the start tag with escaped attributes. characters and endElement write escaped
 * text and end tags for the same elements, and endElement pops afterwards, so each callback sees
 * its own element's path. Comments directly inside the extraction element and processing
 * instructions are copied as well.
 */
package siva;

import java.io.BufferedWriter;

import javax.xml.parsers.SAXParser;

import org.sanskritlibrary.Config;
import org.sanskritlibrary.ResourceInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParseTEIExtract extends ParseTEI {

	public ParseTEIExtract(String fileName, ResourceInputStream ris, MarcRecord mr, Config config) throws Exception {
		super(fileName, null, null, ris, mr, config);
		reserveEntries();
		setKeys();
	}

	public ParseTEIExtract(String fileName, String extraction, BufferedWriter bw, ResourceInputStream ris, Config config) throws Exception {
		super(fileName, extraction, bw, ris, null, config);
		reserveEntries();
		setKeys();
	}

    protected void prepareParse(SAXParser saxParser) throws Exception {
		// As lexical handler this object receives comments through comment().
		saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
	}
	
	public void endDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		try {
			debug++;
			pushPath(qName);

			String thepath = getPath();
			pi.recordStatistics(qName, thepath, atts, theFileName);

			if (thepath.startsWith(extractionPath)) {
				int len = extractionPath.length();
				// The character check makes the match end at a whole name: for path TEI.teiHeader,
				// TEI.teiHeader.fileDesc is copied but TEI.teiHeaderX is not.
				if (thepath.length() == len || thepath.charAt(len) == '.') { // paths are identical or matched a complete position
					pi.rememberFile(theFileName);
					bw.write("<");
					bw.write(qName);
					int numatts = atts.getLength();
					for (int i = 0; i < numatts; i++) {
						String name = atts.getQName(i);
						// Ampersands are escaped first so the entities added for < and quotes are
						// not escaped a second time.
						String value = atts.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
						bw.write(String.format(" %s=\"%s\"", name, value));
					}
					bw.write(">");
				}
			}

		} catch (Exception ex) {
			displayError(ex.getMessage());
			// Errors are printed and rethrown as a SAXException carrying only the message, which
			// ends the parse.
			throw new SAXException(ex.getMessage());
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {

			String thepath = getPath();
			if (thepath.startsWith(extractionPath)) {
				int len = extractionPath.length();
				if (thepath.length() == len || thepath.charAt(len) == '.') {
					bw.write(String.format("</%s>", qName));
				}
			}
			// A line feed follows each close of the extraction element itself, so every copied
			// element ends its own line.
			if (thepath.equals(extractionPath)) {
				bw.write("\n");
			}

			// done with this element so pop the stack
			popPath();
		} catch (Exception ex) {
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			String thepath = getPath();
			if (thepath.startsWith(extractionPath)) {
				int len = extractionPath.length();
				if (thepath.length() == len || thepath.charAt(len) == '.') {
					bw.write(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
				}
			}
		} catch (Exception ex) {
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
		if (getPath().equals(extractionPath)) {
			StringBuilder tsb = new StringBuilder();
			// A pending newElement is cleared and a > written before the comment text.
			if (newElement != null) {
				newElement = null;
				tsb.append(">");
			}
			tsb.append("<!--");
			tsb.append(new String(ch, start, length));
			tsb.append("-->");
			if (endCommentWithLineFeed) {
				tsb.append("\n");
			}
			try {
				bw.write(tsb.toString());
			} catch (Exception ex) {
				throw new SAXException(ex);
			}
		}
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// With no extraction path every processing instruction is copied; otherwise only those
		// directly inside the extraction element.
		if (extractionPath == null || getPath().equals(extractionPath)) {
			try {
				bw.write("<?");
				bw.write(target);
				bw.write(" ");
				bw.write(data);
				bw.write("?>\n");
			} catch (Exception ex) {
				throw new SAXException(ex.getMessage());
			}
		}
	}

}
