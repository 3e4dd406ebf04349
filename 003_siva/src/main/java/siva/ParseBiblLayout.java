/*
 * Reads a layout XML file with SAX and builds a table from dotted field paths to display labels.
 * startElement pushes each element name onto a stack that buildPath joins with dots, characters
 * gathers text per such path, and endElement reads and clears that text before popping, so each
 * callback sees the path of the element it belongs to. Paths and labels gathered inside a field
 * element are paired only when that field closes. The table, prefix and base survive Java
 * serialization, while the transient parse state does not.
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

/**
 * Read the layout instructions that map field paths to their labels.
 */
public class ParseBiblLayout extends DefaultHandler2 implements SAXParserHandler, Serializable {
	transient Locator locator;
	transient ArrayList<String> pathStack = new ArrayList<>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<>();
	private Hashtable<String, String> pathmap = new Hashtable<>();
	private String currentLabel;
	private ArrayList<String> paths = new ArrayList<>();
	private String prefix = "";
	private String base = "";

	/**
	 * Parse file
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public ParseBiblLayout(String fileName) throws Exception {
		// External general and parameter entities are switched off, so the layout file cannot pull
		// in outside content; the constructor returns only after the whole file has been read.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(fileName), this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public Hashtable<String, String> getPathMap() {
		return pathmap;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getBase() {
		return base;
	}

	private void push(String qName) {
		pathStack.add(qName);
	}

	private String pop() {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	private String peek() {
		int last = pathStack.size() - 1;
		String top = null;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack) {
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}

		return sb.toString();
	}

	private void displayError(String msg) {
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	public void warning(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void error(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		displayError(exception.getMessage());
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void startDocument() throws SAXException {

	}

	public void endDocument() throws SAXException {

	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		push(qName);

		if (qName.equals("fields")) {
			// Expects the fields element to carry xml:base; slashes become dots, so "a/b/" gives
			// prefix "a.b." and base "a.b", which relies on a trailing separator.
			prefix = atts.getValue("xml:base").replaceAll("/", ".");
			base = prefix.substring(0, prefix.length() - 1);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The path is built before pop, so it still ends with the name of the element being
		// closed.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value = "";
		if (buffer != null) {
			// Text is trimmed, and the buffer is emptied so a later element at the same path
			// starts fresh.
			value = buffer.toString().trim();
			buffer.setLength(0);
		}

		if (path.equals("fields.field.label")) {
			currentLabel = value;
		} else if (path.equals("fields.field.path")) {
			if (value.trim().length() > 0) {
				paths.add(value);
			}
		} else if (path.equals("fields.field")) {
			// Mapping waits for the end of the field, so label and path elements may come in
			// either order; each path gets the prefix, and a path already mapped by an earlier
			// field takes the later field's label.
			for (String p : paths) {
				pathmap.put(prefix + p, currentLabel);
			}
			paths.clear();
			currentLabel = null;
		}

		pop(); // we are done with this element
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) {
			sb = new StringBuilder();
			buffers.put(path, sb);
		}
		sb.append(new String(ch, start, length));
	}

	public void comment(char[] ch, int start, int length) throws SAXException {
	}

}
