/*
 * Loads layout rules from an XML file with SAX into static tables that formatting code queries
 * through getMarkup, ignoreElement, getMacro and overrideStyle. A stack of elements with their
 * attributes gives each callback a dotted path, and text is gathered per path. The current fields
 * collect the parts of a markup rule, macro, style override or value map until its closing element
 * commits it. A format element owns a buffer into which nested value and macro elements are
 * written back as markup, so stored format text keeps them in document order. The tables are
 * static, so every parsed file adds to the same rules.
 */
package siva;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.SAXParserHandler;
import org.sanskritlibrary.StackEntry;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Read the layout instructions to format manuscript and headers
 */
public class ParseLayout extends DefaultHandler2 implements SAXParserHandler, Serializable, Comparator<MarkupInfo> {
	transient Locator locator;
	transient ArrayList<StackEntry> pathStack = new ArrayList<>();
	transient Hashtable<String, StringBuilder> buffers = new Hashtable<>();
	public static Hashtable<String, Boolean> expectedTags = new Hashtable<>();
	/**
	 * Static, so rules from every parsed layout file pile up here and are shared by all instances;
	 * the hash tables only guard against duplicate keys, while the lists keep rules in file order
	 * for lookup.
	 */
	private static Hashtable<String, Boolean> markupHash = new Hashtable<>();
	private static ArrayList<MarkupInfo> markup = new ArrayList<>();
	private static Hashtable<String, Boolean> ignoreHash = new Hashtable<>();
	private static ArrayList<MarkupInfo> ignore = new ArrayList<>();
	private static Hashtable<String, MacroInfo> macros = new Hashtable<>();
	private static String root;
	private static Hashtable<String, Style> layoutTypes = new Hashtable<>();
	public static Hashtable<String, Style> styleOverrides = new Hashtable<>();
	public static Hashtable<String, Hashtable<String, MapInfo>> maps = new Hashtable<>();
	static boolean styleOverridden;
	Style currentStyle;
	/**
	 * One prefix per open element, pushed in startElement and removed in endElement, so it stays
	 * the same depth as pathStack.
	 */
	ArrayList<String> currentPrefixStack = new ArrayList<>();
	String currentMarkupPath = null;
	ArrayList<FormatInfo> currentMarkupBeforeFormat = new ArrayList<>();
	ArrayList<FormatInfo> currentMarkupAfterFormat = new ArrayList<>();
	ArrayList<FormatInfo> currentMarkupFormat = new ArrayList<>();
	ArrayList<FormatInfo> currentMacroFormat = new ArrayList<>();
	ArrayList<TestExistenceInfo> currentMacroTests = new ArrayList<>();
	Hashtable<String, MapInfo> currentMap;
	MapInfo currentMapInfoValue;
	FormatInfoRaw currentFormatRaw = null;
	String currentStylePath = null;
	String currentStyleValue = null;
	TestExistenceInfo currentMacroTest = null;
	String currentMacroID = null;
	String currentFormatBuffer = null;
	String currentMapType;
	String currentMissing;
	String currentCapitalizeFirstLetter;
	String currentValueMap = null;

	static {
		// Accepted values of a layout element's style attribute; any other value leaves
		// currentStyle null.
		layoutTypes.put("text", Style.TEXT_STRUCTURE);
		layoutTypes.put("manuscript", Style.MANUSCRIPT_LAYOUT);
		layoutTypes.put("header", Style.HEADER);

		styleOverridden = false;
	}

	/**
	 * Parse file
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public ParseLayout(String fileName) throws Exception {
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

	private void push(String qName, Attributes att) {
		pathStack.add(new StackEntry(qName, att));
	}

	private StackEntry pop() {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	private StackEntry peek() {
		int last = pathStack.size() - 1;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	private StackEntry peek(int n) {
		int last = pathStack.size() - 1 - n;
		StackEntry top = null;
		if (last >= 0) {
			top = pathStack.get(last);
		}
		return top;
	}

	private String buildPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (StackEntry se : pathStack) {
			sb.append(String.format("%s%s", delim, se.qName));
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

	/**
	 * Reports whether an ignore rule matches the node in the given style, falling back to rules
	 * declared for Style.ANY.
	 */
	public static boolean ignoreElement(Node node, String context, Style style) {
		MarkupInfo result = getMarkup(node, ignore, context, style);
		if (result == null) {
			result = getMarkup(node, ignore, context, Style.ANY);
			if (result != null) {
				style = Style.ANY;
			}
		}

		return result != null;
	}

	/**
	 * Drops any bracketed suffix, so "p[2]" is looked up as "p". styleOverridden is a static flag
	 * reset on every call and set only when an override was found, so it reflects only the latest
	 * call.
	 */
	static Style overrideStyle(String key, Style style) {
		int idx = key.indexOf('[');
		styleOverridden = false;
		if (idx != -1) {
			key = key.substring(0, idx);
		}
		if (styleOverrides.get(key) != null) {
			style = styleOverrides.get(key);
			styleOverridden = true;
		}
		return style;
	}

	public static MarkupInfo getMarkup(Node node, String context, Style style) {
		MarkupInfo result = getMarkup(node, markup, context, style);
		if (result == null) {
			result = getMarkup(node, markup, context, Style.ANY);
			if (result != null) {
				style = Style.ANY;
			}
		}
		return result;
	}

	public static MacroInfo getMacro(Style style, String id) {
		// Keys are the style's enum name and the macro id joined by a slash, the same form
		// endElement stores, for example MANUSCRIPT_LAYOUT/sig.
		return macros.get(String.format("%s/%s", style.name(), id));
	}

	/**
	 * Scans rules in list order and returns the first whose style name equals the requested one,
	 * whose path matches the context, and whose attribute condition, if any, holds on the node; a
	 * rule failing its attribute test is dropped and the scan goes on.
	 */
	private static MarkupInfo getMarkup(Node node, ArrayList<MarkupInfo> mis, String context, Style style) {
		MarkupInfo result = null;

		String s_style = style.name();

		for (MarkupInfo mi : mis) {
			if (mi.debugging == 45 && context.endsWith(".div.gap")) {
				mi.debugging = 45;
			}
			if (!mi.style.equals(s_style)) {
				continue;
			}
			if (mi.path.re != null) {
				// find is used rather than a full match, so a regular expression rule matches if
				// it occurs anywhere in the context.
				mi.path.re.reset(context);
				if (mi.path.re.find()) {
					result = mi;
					if (mi.debugging == 44) {
						mi.debugging = 44;
					}
				}
			} else if (mi.path != null) {
				String path = mi.path.toString();
				// If it starts with the root such as TEI. root then
				// we need to be identical else just need to end with
				if (path.startsWith(ParseLayout.root)) {
					if (context.equals(path)) {
						result = mi;
					}
				} else {
					// The leading dot makes the match end at a whole name: rule div.p matches
					// TEI.text.body.div.p but not TEI.text.body.xdiv.p.
					if (context.endsWith(String.format(".%s", mi.path.toString()))) {
						result = mi;
					}
				}
			}
			if (result == null) {
				continue;
			}
			if (result.path.attributeName == null) {
				break; // OK we match our best rule so far
			}
			// Now look for an attribute
			Node att = node.getAttributes().getNamedItem(result.path.attributeName);
			if (att == null) {
				result = null;
				continue;
			}
			if (att.getNodeValue().equals(result.path.attributeValue)) {
				break; // OK we match with this attribute
			}
			result = null; // Let us try again
		}
		return result;
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {

	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		if (locator.getLineNumber() == 158) {
			localName=null;
		}

		// Each element pushes one stack entry here and one prefix below, matching the two removals
		// at the end of endElement.
		push(qName, atts);
		String path = buildPath();
		// A format element starts a buffer keyed by its own path. Text directly inside it and the
		// markup written by nested value and macro elements all land there, and a new
		// FormatInfoRaw records the optional test attribute.
		if (qName.equals("format")) {
			currentFormatBuffer = path;
			StringBuilder bfr = buffers.get(currentFormatBuffer);
			if (bfr == null) {
				buffers.put(currentFormatBuffer, new StringBuilder());
			}
			currentFormatRaw = new FormatInfoRaw();
			if (atts.getValue("test") != null) {
				currentFormatRaw.test = atts.getValue("test");
			}
			currentFormatRaw.buffer = null; // We will fill this in later at </format>
		}
		String prefix = atts.getValue("prefix");
		pushPrefix(prefix);
		if (path.equals("layouts")) {
			root = atts.getValue("root");
			if (root == null) {
				System.out.println("No root attribute of layouts element. Root is set to TEI");
				root = "TEI";
			}
			// The trailing dot lets getMarkup tell root-anchored rule paths such as TEI.text apart
			// from relative ones.
			root = root + ".";
		} else if (path.equals("layouts.layout")) {
			currentStyle = layoutTypes.get(atts.getValue("style"));
		} else if (path.endsWith("macro")) {
			currentMacroID = atts.getValue("id");
		} else if (path.endsWith("macro.test")) {
			currentMacroTest = new TestExistenceInfo();
			if (atts.getValue("outcome") != null) {
				currentMacroTest.outcome = atts.getValue("outcome").equals("true");
			}
		} else if (path.endsWith("maps.map")) {
			currentMap = new Hashtable<>();
			String id = atts.getValue("id");
			currentMapType = atts.getValue("type");
			currentMissing = atts.getValue("missing");
			currentCapitalizeFirstLetter = atts.getValue("capitalizeFirstLetter");
			maps.put(id, currentMap);
		} else if (path.endsWith("maps.map.value")) {
			currentMapInfoValue = new MapInfo(currentMissing, currentMapType, currentCapitalizeFirstLetter);
		} else if (path.endsWith("format.value")) {
			currentValueMap = atts.getValue("map");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		String value = "";

		if (locator.getLineNumber() == 408) {
			localName = null;
		}

		if (buffer != null) {
			value = buffer.toString();
			buffer.setLength(0);
		}
		if (path.equals("layouts.layout")) {
			currentStyle = null;
		} else if (path.equals("layouts.expectedTags.tag")) {
			expectedTags.put(value, Boolean.TRUE);
		} else if (path.endsWith("ignore.path")) {
			MarkupInfo mi = new MarkupInfo(value, null, null, null, currentStyle, locator.getLineNumber());
			// The first rule with a given key wins; later duplicates are reported and dropped.
			if (ignoreHash.get(mi.getKey()) == null) {
				ignoreHash.put(mi.getKey(), Boolean.TRUE);
				ignore.add(mi);
			} else {
				System.out.format("Duplicate ignore: %d: %s\n", locator.getLineNumber(), mi.getKey());
			}
		} else if (path.endsWith("markup")) {
			// The path and the three format lists collected from the children become one rule.
			// Fresh lists are then made rather than cleared, so the lists handed to this rule are
			// not reused.
			MarkupInfo mi = new MarkupInfo(currentMarkupPath, currentMarkupFormat, currentMarkupBeforeFormat,
					currentMarkupAfterFormat, currentStyle, locator.getLineNumber());
			String key = null;
			if (markupHash.get(mi.getKey()) == null) {
				markupHash.put(mi.getKey(), Boolean.TRUE);
				markup.add(mi);
			} else {
				System.out.format("Duplicate markup: %d: %s\n", locator.getLineNumber(), mi.getKey());

			}
			currentMarkupPath = null;
			currentMarkupBeforeFormat = new ArrayList<>();
			currentMarkupAfterFormat = new ArrayList<>();
			currentMarkupFormat = new ArrayList<>();
		} else if (path.endsWith("markup.path")) {
			currentMarkupPath = value;
		} else if (path.endsWith("markup.before")) {
			// A nested before.format closes first and fills the list, so plain text is used only
			// when no format child exists; <before>[</before> yields one format with no test and
			// buffer "[".
			if (currentMarkupBeforeFormat.size() == 0) {
				currentMarkupBeforeFormat.add(new FormatInfo(new FormatInfoRaw(null, value)));
			}
		} else if (path.endsWith("markup.after")) {
			if (currentMarkupAfterFormat.size() == 0) {
				currentMarkupAfterFormat.add(new FormatInfo(new FormatInfoRaw(null, value)));
			}
		} else if (path.endsWith("markup.format")) {
			// value is the whole format buffer; for example <format>By
			// <value>author</value></format> gives By <value>author</value>.
			currentFormatRaw.buffer = value;
			currentMarkupFormat.add(new FormatInfo(currentFormatRaw));
		} else if (path.endsWith("markup.before.format")) {
			currentFormatRaw.buffer = value;
			currentMarkupBeforeFormat.add(new FormatInfo(currentFormatRaw));
		} else if (path.endsWith("markup.after.format")) {
			currentFormatRaw.buffer = value;
			currentMarkupAfterFormat.add(new FormatInfo(currentFormatRaw));
		} else if (path.endsWith("format.value")) {
			StringBuilder formatBuffer = buffers.get(currentFormatBuffer);
			if (currentValueMap != null) {
				formatBuffer.append(String.format("<value map='%s'>%s</value>", currentValueMap, value));
				currentValueMap = null;
			} else {
				formatBuffer.append(String.format("<value>%s</value>", value));
			}
		} else if (path.endsWith("format.macro")) {
			StringBuilder formatBuffer = buffers.get(currentFormatBuffer);
			StackEntry se = peek();
			String id = (String) se.atthash.get("id");
			formatBuffer.append(String.format("<macro id='%s'/>", id));
		} else if (path.equals("layouts.styles.style.path")) {
			currentStylePath = value;
		} else if (path.equals("layouts.styles.style.value")) {
			currentStyleValue = value;
		} else if (path.equals("layouts.styles.style")) {
			// Pairs the path and value read from the children; the value must be one of the layout
			// names text, manuscript or header.
			styleOverrides.put(currentStylePath, layoutTypes.get(currentStyleValue));
		} else if (path.endsWith("macro")) {
			// Stored under the enclosing layout's style, so the macro must sit inside a layout
			// element for currentStyle to be set.
			macros.put(String.format("%s/%s", currentStyle.name(), currentMacroID),
					new MacroInfo(currentMacroID, currentMacroFormat, currentMacroTests));
			currentMacroFormat = new ArrayList<>();
			currentMacroTests = new ArrayList<>();
		} else if (path.endsWith("macro.test")) {
			currentMacroTests.add(currentMacroTest);
		} else if (path.endsWith("macro.test.path")) {
			currentMacroTest.path = new Path(value);
		} else if (path.endsWith("macro.format")) {
			currentFormatRaw.buffer = value;
			currentMacroFormat.add(new FormatInfo(currentFormatRaw));
		} else if (path.endsWith("maps.map")) {
			// The fallback entry under "?" reuses the MapInfo of the map's last value element.
			currentMap.put("?", currentMapInfoValue);
		} else if (path.endsWith("maps.map.value")) {
			currentMap.put(value, currentMapInfoValue);
		}

		pop(); // we are done with this element
		currentPrefixStack.remove(currentPrefixStack.size() - 1); // We are done with this prefix
	}

	/**
	 * Uses the element's own trimmed prefix attribute, else inherits the parent's, else starts
	 * with an empty prefix at the outermost element.
	 */
	private void pushPrefix(String prefix) {
		if (prefix != null) {
			currentPrefixStack.add(prefix.trim());
		} else if (currentPrefixStack.size() == 0) {
			currentPrefixStack.add("");
		} else {
			currentPrefixStack.add(currentPrefixStack.get(currentPrefixStack.size() - 1));
		}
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

	/**
	 * Regular expression rules sort before plain paths, and within each kind shorter patterns come
	 * first; lengths 5 and 8 give -3, so the 5 sorts first.
	 */
	public int compare(MarkupInfo mi1, MarkupInfo mi2) {
		if (mi1.re != null && mi2.re != null) {
			return mi1.re.getPattern().length() - mi2.re.getPattern().length();
		} else if (mi1.re == null && mi2.re == null) {
			return mi1.path.toString().length() - mi2.path.toString().length();
		} else {
			return mi1.re != null ? -1 : 1; // Put regular expressions first
		}
	}
}
