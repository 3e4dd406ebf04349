/*
 * Parses one TEI manuscript file with SAX inside the constructor and does one of three jobs chosen
 * by actionType. Insert mode rebuilds the XML in insertBuffer with new indentation, default
 * attributes and optional MARC altIdentifiers, then writes it under XML-fixedup. Extract mode
 * copies everything at or below extractionPath to the caller's writer and records path statistics.
 * Format mode feeds events to a PathInfo whose registered handlers fetch DOM subtrees through
 * pi.getXML and render them, mostly through the recursive getMarkedText, into section buffers that
 * endDocument writes as HTML. Every facsimile link depends on zoneMap, which is read from
 * ParseFacsimiles before parsing starts.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.FSM;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.ResourceInputStream;
import org.sanskritlibrary.SubjectClassifications;
import org.sanskritlibrary.TextFormatter;
import org.sanskritlibrary.XML;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ParseTEI extends DefaultHandler2 {

	/**
	 * append uses this to drop a leading "<br/>" when the text written just before ends in an
	 * opening td tag, optionally followed by whitespace.
	 */
	static Regex reTD = new Regex("","<td.*?>\\s*$");
	static Regex reTable = new Regex("","</table>\\s*$");
	static Regex reHeader = new Regex("","</h3>\\s*$");
	/**
	 * buildHTMLLink uses this on targets such as "xml/abc.xml#p3": group 1 is "abc" and group 2 is
	 * "#p3", with the '#' kept, or null when there is no anchor.
	 */
	static Regex reHTML = new Regex("", "^xml/(.+)\\.xml(#.*)?$");
	/**
	 * Group 1 is the text file name after the text subdirectory, up to the first '#'. Group 2 is
	 * the anchor, up to the first whitespace, and may be empty. buildTextLink consumes both
	 * groups.
	 */
	static Regex reText = new Regex("", Main.textSubdirectory + "([^#]+)#([^\\s]*)");
	/**
	 * Matches the same file#anchor shape without the subdirectory prefix. get_bibl tries it on
	 * biblScope values only after reText has failed.
	 */
	static Regex reTextNoType = new Regex("", "([^#]+)#([^\\s]*)");
	
	/**
	 * Values of the rend attribute map to these. getMarkedText turns COLOR, ITALIC, SMALL and BOLD
	 * into a span and SMALLCAP into an h4, and any other rend value is ignored.
	 */
	public enum RenderType {COLOR, SMALLCAP, ITALIC, SMALL, BOLD};
	
	/**
	 * The Style handed to ParseLayout for ignore and markup decisions. Handler_transcription sets
	 * it for each rendering pass and resets it to HEADER afterwards, and contentSection overrides
	 * it only for the length of one call.
	 */
	Style style = Style.HEADER;
	
	public final static String indent = "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;";
	/**
	 * getXMLIndentation takes two of these spaces per nesting level, so the deepest usable level
	 * is half this string's length. Anything deeper makes substring throw.
	 */
	public final static String xmlindent = "                                                                                                              ";
	/**
	 * The arguments are indentation, label, then value. The label cell is top-aligned and ends
	 * with a colon.
	 */
	public final static String rowTemplate = "<tr><td valign='top'>%s%s:</td><td>%s</td></tr>\n";
	public final static String rowTemplateNoLabel = "<tr><td valign='top'></td><td>%s</td></tr>\n";
	public final static String rowTemplateHeader = "<tr><th valign='top'>%s:</th><th>%s</th></tr>\n";
	public final static String rowTemplateNoLabelHeader = "<tr><th valign='top'></th><th>%s</th></tr>\n";
	
	/**
	 * These select which startElement, endElement and characters variant the dispatching SAX
	 * callbacks call. They also decide what the constructor opens and what endDocument writes.
	 */
	public static final int ACTION_INSERT = 1;
	public static final int ACTION_FORMAT = 2;
	public static final int ACTION_EXTRACT = 3;
	
	public static String target = "roman";
	/**
	 * Loaded by the first constructor call and shared by every later instance. classifications
	 * maps catRef identifiers to the headings that Handler_profileDesc shows.
	 */
	private static SubjectClassifications sc = null;
	private static Hashtable<String,String> classifications;
	/**
	 * The same table goes to SubjectClassifications and to every PathInfo in format and extract
	 * modes.
	 */
	static Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();
	/**
	 * In insert mode, an element named here that has no content is closed as "<x/>". Other empty
	 * elements get "<x></x>".
	 */
	static Hashtable<String,Boolean> onetag;
	/**
	 * Inline elements that insert mode leaves on the current line. Every other element starts on a
	 * new, indented line, and its closing tag may get a line of its own.
	 */
	static Hashtable<String,Boolean> embeddedTags;
	static Hashtable<String,RenderType> rendAttributeValues;
	/**
	 * errorTags remembers every unexpected tag name already printed, so each one is reported only
	 * once per run, across files. missingPoundSign does the same for the missing-'#' report, once
	 * per file name.
	 */
	static Hashtable<String,Boolean> unexpected;
	static Hashtable<String,Boolean> missingPoundSign;
	static Hashtable<String,Boolean> errorTags;
	public static Hashtable<String,StringBuilder> action;
	/**
	 * Static and null unless set from outside. When writing fails, and that includes a null
	 * writer, displayError prints the same line to standard output instead.
	 */
	public static BufferedWriter sivaErrorReport;
	
	private static String script;
	/**
	 * Counter raised by getMarkedText for each node it visits. It appears as the second number in
	 * every error line, so a report can be tied to a point in the rendering.
	 */
	private static int debugging = 0;
						
	/**
	 * Insert-mode nesting depth. It rises before a start tag is written and falls after the end
	 * tag, so a child's indentation is twice its own depth.
	 */
	private int tagLevel = 0;
	private PathInfo pi;
	ResourceInputStream ris;
	String currentDirectory;
	Locator locator;
	ArrayList<String> path;
	int actionType;
	int debug = 0;
	int ignoreUntil = -1;
	BufferedWriter bw;
	/**
	 * Set to false once the TEI root opens in insert mode, so comments inside the document are
	 * written without a trailing newline. Comments before the root still get one.
	 */
	boolean endCommentWithLineFeed = true;
	String extractionPath;
	StringBuilder contents;
	StringBuilder manuscriptIdentifiers;
	StringBuilder physicalDescription;
	private Hashtable<String,Boolean> references = null;
	private Hashtable<String,String> targets = null;
	StringBuilder hands;
	StringBuilder decoration;
	StringBuilder history;
	StringBuilder subjectHeadings;
	StringBuilder facsimile;
	StringBuilder transcription;
	StringBuilder changes;
	ArrayList<ChangeInfo> changeItems;
	
	String theFileName;
	ArrayList<String> languageStack;
	/**
	 * getCharacters transcodes this buffer with the language on top of languageStack, then empties
	 * it.
	 */
	StringBuilder currentBuffer;
	
	boolean biblLink = false;
	/**
	 * Insert-mode path of the element whose start tag is still open, with its '>' not yet written.
	 * Whatever comes next decides how it closes: a child or text writes '>', and an immediate end
	 * tag gives an empty or self-closing element.
	 */
	String newElement = null;
	MarcRecord mr = null;
	/**
	 * Set from whether a MarcRecord was given. It drops to false after the MARC identifiers are
	 * written, so they are inserted only once.
	 */
	boolean insertMARC = true;
	/**
	 * The quantity attribute of the measure element that is currently open in insert mode. It lets
	 * an empty measure be filled with text such as "3 folios".
	 */
	String measureQuantity = null;
	/**
	 * One column counter per open list, innermost last. A cb element updates only the top counter,
	 * and outside any list it becomes a line break instead.
	 */
	ArrayList<Integer> inList;
	int columnCount = 0;
	/**
	 * Together these make getMarkedText put "/" between the element children of a choice element.
	 * choiceLevel is -1 while no choice is being rendered.
	 */
	int choiceLevel = -1;
	boolean firstChoice = false;
	public static Hashtable<String,String> lb;
	public static Hashtable<String,String> pb;
	public static Hashtable<String,String> lg;
	/**
	 * In insert mode the whole rewritten document builds up here. endDocument writes it in one
	 * piece after the XML declaration.
	 */
	StringBuilder insertBuffer;
	/**
	 * Numbers the tableScroller and facsTable ids, so several facsimile elements in one file get
	 * distinct HTML ids.
	 */
	int currentFacsimile = 1;
	
	/**
	 * Trimmed copy of the last non-empty text passed to append, with anchors excluded. append and
	 * emitBreak read its ending to decide whether a "<br/>" is needed.
	 */
	String lastAppend = "";
	/**
	 * Level of the contents table closed most recently. A table opened at a shallower level than
	 * this is preceded by "<br/>", which separates it from the nested tables above it.
	 */
	int levelNoLastEndTable = -1;
	
	/**
	 * Maps facsimile IDs to image names. _buildLink and buildLinkURL look IDs up here, and
	 * doMappings copies the whole map into the page.
	 */
	Hashtable<String,String> zoneMap = null;
	
	static {
		// Static setup runs once per class load, so every instance shares these tables and the
		// script text.
		rendAttributeValues = new Hashtable<String,RenderType>();
		unexpected = new Hashtable<String,Boolean>();
		missingPoundSign = new Hashtable<String,Boolean>();
		errorTags = new Hashtable<String,Boolean>();
		action = new Hashtable<String,StringBuilder>();
		sivaErrorReport = null;

		try {
			// script.js is read once and put into the head of every HTML page. If reading fails,
			// the message is printed and script stays null.
			script = IOAssistance.readEntireFile("script.js");
		}
		catch(Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		rendAttributeValues.put("smallcap", RenderType.SMALLCAP);
		rendAttributeValues.put("red",      RenderType.COLOR);
		rendAttributeValues.put("italic",   RenderType.ITALIC);
		rendAttributeValues.put("small",    RenderType.SMALL);
		rendAttributeValues.put("bold",     RenderType.BOLD);
		
		
		onetag = new Hashtable<String,Boolean>();
		onetag.put("lb", true);
		onetag.put("pb", true);
		onetag.put("catRef", true);
		onetag.put("graphic", true);
		onetag.put("cb", true);
		onetag.put("milestone", true);
		onetag.put("refState", true);
		onetag.put("caesura", true);
		onetag.put("link", true);
		onetag.put("anchor", true);
		
		embeddedTags = new Hashtable<String,Boolean>();
		embeddedTags.put("add", true);
		embeddedTags.put("biblScope", true);
		embeddedTags.put("catRef", true);
		embeddedTags.put("corr", true);
		embeddedTags.put("persName", true);
		embeddedTags.put("date", true);
		embeddedTags.put("desc", true);
		embeddedTags.put("del", true);
		embeddedTags.put("gap", true);
		embeddedTags.put("graphic", true);
		embeddedTags.put("sic", true);
		embeddedTags.put("unclear", true);
		embeddedTags.put("foreign", true);
		
		debugging = 0;
		lb = new Hashtable<String,String>();
		pb = new Hashtable<String,String>();
		lg = new Hashtable<String,String>();
		sivaErrorReport = null;
	}
	
	/**
	 * Attributes and text of one locus element. buildLink turns them into HTML by trying target
	 * first, then facs, then from.
	 */
	class LocusInfo {
		String scheme;
		String locus;
		String from;
		String to;
		String target;
		String facs;
		String[] facList;
		
		/**
		 * A null argument leaves facs and facList null. Otherwise the '#' signs are removed and
		 * the rest is split on whitespace, so a value holding two pointers gives a two-element
		 * facList.
		 */
		void setfacs(String facs) {
			if (facs != null) {
				facs = TextFormatter.normalizeID(facs);
				this.facs = facs.replace("#", "");
				this.facList = this.facs.split("\\s+");
			}
		}
		
		public String buildLink() {
			String link1;
			String link2;
			if (target != null) {
				return String.format("<a href='%s'>%s</a>", target, locus);
			}
			else if (facs != null) {
				// One facsimile ID becomes a single link labelled with the locus text. Two become
				// a range of two links, each labelled through formatFolioID. Three or more come
				// out as the plain ID list with no link.
				if (facList.length == 1) {
					return ParseTEI.this._buildLink(facs, locus, "black");
				}
				else if (facList.length == 2) {
					link1 = ParseTEI.this._buildLink(facList[0], formatFolioID(facList[0]), "black");
					link2 = ParseTEI.this._buildLink(facList[1], formatFolioID(facList[1]), "black");
					return String.format("%s&ndash;%s", link1, link2);
				}
				else {
					return facs;
				}
			}
			else if (from != null) {
				// Without target or facs, the from attribute yields a red link that calls
				// displayImage with the ID prefixed by 'f'. With none of the three, the result is
				// "?".
				return String.format("<a style='color:red' href=\"javascript:displayImage('f%s')\">%s</a>", from, locus);
			}
			else {
				return "?";
			}
		}
	}
	
	/**
	 * An ID longer than two characters whose second character is not '.' has its first character
	 * replaced by "f. ". For example "f12r" gives "f. 12r", while "f.12r" and "12" are returned as
	 * they are.
	 */
	public String formatFolioID(String id) {
		if (id.length() > 2 && id.charAt(1) != '.') {
			return "f. " + id.substring(1);
		}
		return id;
	}
	
	public ParseTEI (String fileName, int actionType, ResourceInputStream ris, MarcRecord mr) throws Exception {
		this(fileName, actionType, null, null, ris, mr);
	}
	
	public ParseTEI (String fileName, int actionType, ResourceInputStream ris) throws Exception {
		this(fileName, actionType, null, null, ris, null);
	}
	
	public ParseTEI (String fileName, int actionType, String extractionPath, BufferedWriter bw, ResourceInputStream ris) throws Exception {
		this(fileName, actionType, extractionPath, bw, ris, null);
	}

	/**
	 * All the work happens here: the file is parsed before the constructor returns, so building
	 * the object runs the whole job. Parse failures are reported through displayError and are not
	 * thrown to the caller.
	 */
	public ParseTEI (String fileName, int actionType, String extractionPath, BufferedWriter bw, ResourceInputStream ris, MarcRecord mr) throws Exception {
		this.ris = ris;
		this.mr = mr;
		File fn = new File(fileName);
		String name = fn.getName();
		this.theFileName = name;

		this.path = new ArrayList<String>();
		this.contents = new StringBuilder();
		this.manuscriptIdentifiers = new StringBuilder();
		this.physicalDescription = new StringBuilder();
		
		this.hands = new StringBuilder();
		this.decoration = new StringBuilder();
		this.history = new StringBuilder();
		this.subjectHeadings = new StringBuilder();
		this.facsimile = new StringBuilder();
		this.transcription = new StringBuilder();
		this.changes = new StringBuilder();
		this.changeItems = new ArrayList<ChangeInfo>();

		this.languageStack = new ArrayList<String>();
		this.currentBuffer = new StringBuilder();
		this.inList = new ArrayList<Integer>();
		this.actionType = actionType;
		this.insertBuffer = new StringBuilder();
		this.extractionPath = extractionPath;
		this.bw = bw;
		
		// Only the first constructor call loads the classification file. All later instances reuse
		// the static result.
		if (sc == null) {
			sc = new SubjectClassifications(new File("IndicSubjectClassification.xml"), fsmh, ris);
			classifications = sc.getClassifications();
		}

		this.pi = new PathInfo();
		// Handlers are registered for format and extract modes alike. The decoNote key on the type
		// attribute makes the three decoNote entries reserved in reserveEntries distinct paths.
		if ((actionType == ACTION_FORMAT) || (actionType == ACTION_EXTRACT)) {
			pi.setResourceInputStream(this.ris);
			pi.setFSMH(fsmh);
			reserveEntries();
			pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote", "type");
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc", new Handler_physDesc());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier", new Handler_msIdentifierStruct());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents", new Handler_msContents());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions", new Handler_handDesc());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc", new Handler_decoDesc());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history", new Handler_history());
			pi.handler("TEI.teiHeader.profileDesc", new Handler_profileDesc());
			pi.handler("TEI.facsimile", new Handler_facsimile());
			pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist", new Handler_recordHist());
			pi.handler("TEI.text", new Handler_transcription());
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser saxParser = factory.newSAXParser();

            // Insert mode needs the lexical handler so that comment() receives comments. The
            // output file keeps the source name under XML-fixedup, and the XML declaration goes
            // first because everything else is buffered until endDocument.
            if (actionType == ACTION_INSERT) {
            	saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
        		this.bw = IOAssistance.openWriter("./XML-fixedup/"+name);
        		this.bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        		insertMARC = mr != null;
            }
            else if (actionType == ACTION_FORMAT) {
            	// The HTML page takes the source name with ".xml" replaced by ".html". Its head
            	// carries the script, and the body calls init on load.
            	name = name.replace(".xml", ".html");
        		this.bw = IOAssistance.openWriter(Main.htmlpath + name);
        		this.bw.write(String.format("<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><title>%s</title><style type='text/css'>br{margin-bottom:8px}</style><script type='text/javascript'>%s</script></head><body onload='init()'>\n", name, script));
            }
            else if (actionType == ACTION_EXTRACT) {
            	endCommentWithLineFeed = true;
            	saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            }

            // The zone map is read in every mode, before parsing, because handlers that run during
            // parsing and doMappings in endDocument both look up image names in it.
            ParseFacsimiles parseFacsimile = new ParseFacsimiles(fileName);
            this.zoneMap = parseFacsimile.getZoneMap();
            
	        saxParser.parse(fn, this);
		}
		catch(Throwable t) {
	        displayError(t.getMessage());
	        // endDocument, which closes the writer of format and insert modes, was not reached.
	        if ((actionType == ACTION_FORMAT || actionType == ACTION_INSERT) && this.bw != null) try { this.bw.close(); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Each report has the form "name (line, counter): message", where line is 0 when the parser
	 * has supplied no locator yet.
	 */
	private void displayError(String message) {
		
		try {
			sivaErrorReport.write(String.format("%s (%d, %d): %s\n", this.theFileName, this.locator == null ? 0 : this.locator.getLineNumber(), ParseTEI.debugging, message));
		}
		catch(Exception ex) {
			System.out.format("%s (%d, %d): %s\n", this.theFileName, this.locator == null ? 0 : this.locator.getLineNumber(), ParseTEI.debugging, message);
		}
	}

	public static void writeAllPaths(BufferedWriter bw) throws Exception {
		PathInfo.writeStatistics(bw);
	}

	/**
	 * Joins the extract-mode element stack with dots, so [TEI, text, body] gives "TEI.text.body".
	 * An empty stack gives "".
	 */
	private String getPath() {
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : path) {
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	private void pushPath(String qname) {
		path.add(qname);
	}

	/**
	 * Called only from endElementExtract, after the closing tag has been written, so the path used
	 * there still includes the ending element.
	 */
	private String popPath() {
		int top = path.size() - 1;
		String s = path.get(top);
		path.remove(top);
		return s;
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// The location is reported first, and the exception is rethrown so the parser stops and
		// the constructor's catch runs.
		String message = String.format("%d:%d %s\n", locator.getLineNumber(), locator.getColumnNumber(), exception.getMessage());
		displayError(message);
		throw exception;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	/**
	 * Format mode writes its sections in this fixed order, whatever their order in the source.
	 * Only the transcription also goes through transcriptionFixup.
	 */
	@Override
	public void endDocument() throws SAXException {
		if (actionType == ACTION_FORMAT || actionType == ACTION_INSERT) {
			try {
				if (actionType == ACTION_FORMAT) {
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
					bw.write(doMappings());
					bw.write("</body></html>");
				}
				else if (actionType == ACTION_INSERT) {
					bw.write(insertBuffer.toString());
					insertBuffer.setLength(0);
				}
				bw.close();
			} catch (Exception ex) {
				displayError(ex.getMessage());
				throw new SAXException(ex.getMessage());
			}
		}
	}

	// Collapses consecutive "...<br/>" lines into one
	private String transcriptionFixup(String s) {
		int len;
		// One replaceAll pass does not merge runs of three or more, because matches do not
		// overlap. "...<br/>...<br/>...<br/>" becomes "...<br/>...<br/>" on the first pass and
		// "...<br/>" on the second, so the loop repeats until the length stops changing.
		do {
			len = s.length();
			s = s.replaceAll("\\.\\.\\.<br/>\\s*\\.\\.\\.<br/>", "...<br/>");
		}
		while (s.length() != len);
		return s;
	}
	
	/**
	 * Emits the zone map as a JavaScript object literal named facsmap, with keys in sorted string
	 * order, so "f10" comes before "f2". The first entry is prefixed with a tab and the rest with
	 * ",\n\t".
	 */
	private String doMappings() {
		StringBuilder sb = new StringBuilder();
		Enumeration<String> enumeration = this.zoneMap.keys();
		ArrayList<String> keys = new ArrayList<String>();
		String key;
		
		while (enumeration.hasMoreElements()) {
			key = enumeration.nextElement();
			keys.add(key);
		}
		
		Collections.sort(keys);
		sb.append("<script type='text/javascript'>");
		sb.append("var facsmap = {\n");
		String delim = "\t";
		for (String _key : keys) {
			sb.append(String.format("%s'%s':'%s'", delim, _key, this.zoneMap.get(_key)));
			delim = ",\n\t";
		}
		sb.append("};\n");
		sb.append("</script>");
		return sb.toString();
	}
	
	/**
	 * Only an '&' followed by a space is escaped, so existing entities such as "&nbsp;" survive.
	 * For example, "A & B -- C" gives "A &amp; B &ndash; C".
	 */
	private String fixup(String s) {
		s = s.replaceAll("& ", "&amp; ");
		s = s.replaceAll("--", "&ndash;");
		return s;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		++debug;

		try {
			if (actionType == ACTION_INSERT) {
				startElementInsert(uri, localName, qName, atts);
			}
			else if (actionType == ACTION_FORMAT) {
				startElementFormat(uri, localName, qName, atts);
			} 
			else if (actionType == ACTION_EXTRACT) {
				startElementExtract(uri, localName, qName, atts);
			}
		} catch (Exception ex) {
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (actionType == ACTION_INSERT) {
				endElementInsert(uri, localName, qName);
			}
			else if (actionType == ACTION_FORMAT) {
				endElementFormat(uri, localName, qName);
			}
			else if (actionType == ACTION_EXTRACT) {
				endElementExtract(uri, localName, qName);
			}
		}
		catch (Exception ex) {
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			if (actionType == ACTION_INSERT) {
				charactersInsert(ch, start, length);
			}
			else if (actionType == ACTION_FORMAT) {
				charactersFormat(ch, start, length);
			}
			else if (actionType == ACTION_EXTRACT) {
				charactersExtract(ch, start, length);
			}
		}
		catch (Exception ex) {
			displayError(ex.getMessage());
			throw new SAXException(ex.getMessage());
		}
	}

	public void startElementInsert(String uri, String localName, String qName, Attributes atts) throws Exception {
		int i, numatts;
		String name, value;

		// The parent's start tag is still open, and since a child follows it must now be closed
		// with '>'.
		if (newElement != null && newElement.equals(pi.currentPath.toString())) {
			insertBuffer.append(">");
			newElement = null;
		}

		if (embeddedTags.get(qName) == null) {
			// Non-embedded elements start on a new, indented line
			for (i = insertBuffer.length() - 1; i >= 0 && insertBuffer.charAt(i) <= ' '; --i) {
				insertBuffer.deleteCharAt(i);
			}
			insertBuffer.append("\n");
			insertBuffer.append(this.getXMLIndentation(this.tagLevel));
		}

		pi.pushElement(qName, atts);
		++tagLevel;
		// From here on this element's '>' is deferred. Attribute defaults added below are appended
		// while the tag is still open.
		newElement = pi.currentPath.toString();
		if (qName.equals("TEI")) {
			endCommentWithLineFeed = false;
		}

		insertBuffer.append("<");
		insertBuffer.append(qName);
		numatts = atts.getLength();
		for (i = 0; i < numatts; ++i) {
			name = atts.getQName(i);
			value = atts.getValue(i);
			// SAX hands over attribute values already decoded, so '&', '<' and '"' are escaped
			// again before the value goes back inside double quotes.
			insertBuffer.append(String.format(" %s=\"%s\"", name, value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
		}
		
		// The main title gets '>' at once and generated text built from the file name. The regex
		// splits the name at the first run of digits, so "abc12.xml" gives "abc" and "12", and the
		// text is "SLMsCat abc 12". Two collection prefixes are renamed. Any original title text
		// still follows, because newElement is now null.
		if (newElement.equals("TEI.teiHeader.fileDesc.titleStmt.title")) {
			String collection;
			String itemNumber;
			insertBuffer.append(">");
			newElement = null;
			Regex re = new Regex(this.theFileName, "(.+?)(\\d+)");
			if (re.find()) {
				collection = re.getGroup(1).toLowerCase();
				itemNumber = re.getGroup(2);
				if (collection.equals("penn")) { collection = "UPenn"; }
				else if (collection.equals("br")) { collection = "Brown"; }
				String title = String.format("SLMsCat %s %s", collection, itemNumber);
				insertBuffer.append(title);
			}
		}
		else if (newElement.endsWith(".title")) {
			if (atts.getValue("rend") == null) {
				insertBuffer.append(" rend='smallcap'");
			}
		}
		else if (newElement.equals("TEI.teiHeader")) {
			if (atts.getValue("xml:lang") == null) {
				insertBuffer.append(" xml:lang='en'");
			}
		}
		else if (newElement.equals("TEI.text")) {
			if (atts.getValue("xml:lang") == null) {
				// The default script of the text depends on the file name prefix. Either way it is
				// added only when xml:lang is absent.
				if (this.theFileName.startsWith("penn")) {
					insertBuffer.append(" xml:lang='sa-Latn-x-KH'");
				}
				else {
					insertBuffer.append(" xml:lang='sa-Latn-x-SLP1'");
				}
			}
		}
		else if (newElement.endsWith(".pb")) {
			if (atts.getValue("type") == null) {
				insertBuffer.append(" type='folio'");
			}
		}
		else if (newElement.endsWith(".measure")) {
			// The quantity is kept for endElementInsert, which fills an empty measure. A measure
			// without quantity clears any earlier value.
			if (atts.getValue("quantity") != null) {
				this.measureQuantity = atts.getValue("quantity");
			}
			else {
				this.measureQuantity = null;
			}
		}
	}

	public void endElementInsert(String uri, String localName, String qName) throws Exception {
		String unit;
		String s = "";
		
		// newElement still equals this path only when nothing was written inside the element, so
		// its start tag has not been closed yet.
		if (newElement != null && newElement.equals(pi.currentPath.toString())) {
			newElement = null;

			if (this.measureQuantity != null && qName.equals("measure")) {
				unit = "folios";
				// For example quantity "1" gives ">1 folio</measure>", and "12" gives ">12
				// folios</measure>".
				if (this.measureQuantity.equals("1")) {
					unit = "folio";
				}
				insertBuffer.append(String.format(">%s %s</measure>", this.measureQuantity, unit));
				this.measureQuantity = null;
			}
			else if (onetag.get(qName) != null) {
				// The line break with the parent's indentation goes after the self-closing tag, so
				// the next sibling starts on its own line.
				insertBuffer.append("/>");
				insertBuffer.append(String.format("\n%s", this.getXMLIndentation(this.tagLevel-1)));
			}
			else {
				insertBuffer.append(String.format("></%s>", qName));
			}
			pi.rememberEmptyElement(qName);
		}
		else {
			// A closing tag goes on its own line, at the element's indentation, only for block
			// elements whose content already spans a line. Otherwise it stays directly after the
			// content.
			if (embeddedTags.get(qName) == null && containsEOL(qName)) {
				this.trimRight();
				s = String.format("\n%s", this.getXMLIndentation(this.tagLevel-1));
			}
			insertBuffer.append(String.format("%s</%s>", s, qName));
		}

		if (insertMARC) {
			// The check uses pi.currentKey before popElement, so it fires as the first
			// altIdentifier inside msIdentifier closes. The five MARC identifiers follow it as
			// siblings, and insertMARC becomes false so this happens once.
			if (pi.currentKey.toString().equals("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier")) {
				insertMARC = false;
				writeMARCIdentifier("marc:leader", mr.leader);
				writeMARCIdentifier("marc:oclc", mr.control001);
				writeMARCIdentifier("marc:data", mr.control008);
				writeMARCIdentifier("marc:institution", mr.datafield035);
				writeMARCIdentifier("marc:master", mr.datafield079);
			}
		}
		
		pi.popElement(qName);
		--tagLevel;
	}

	private void writeMARCIdentifier(String type, String idno) throws Exception {
		// The new elements are indented at the level of the altIdentifier just closed, with idno
		// two spaces deeper.
		String margin = getXMLIndentation(this.tagLevel - 1);
		String margin2 = margin + "  ";
		insertBuffer.append(String.format("\n%s<altIdentifier type='%s'>\n%s<idno>%s</idno>\n%s</altIdentifier>", margin, type, margin2, idno, margin));
	}
	
	public void charactersInsert(char[] ch, int start, int length) throws Exception {
		// The first text inside an element closes its start tag, and leading whitespace is dropped
		// so the content starts right after '>'.
		if (newElement != null) {
			newElement = null;
			insertBuffer.append(">");
			
			while (length > 0 && ch[start] <= ' ') {
				++start;
				--length;
			}
		}
		String s = new String(ch, start, length);
		// SAX delivers text with entities already decoded, so a literal '&' and '<' have to be
		// escaped again before they go back into XML.
		s = s.replace("&", "&amp;").replace("<", "&lt;");
		String ind = String.format("\n%s", this.getXMLIndentation(tagLevel));
		// Each line break, together with the whitespace around it, becomes a newline plus the
		// current indentation. At tagLevel 3, "a  \n   b" becomes "a", a newline, six spaces, then
		// "b".
		s = s.replaceAll("\\s*\n\\s*", ind);
		insertBuffer.append(s);
	}
	
	private void trimRight() {
		int n = insertBuffer.length() - 1;
		
		while (n >= 0 && insertBuffer.charAt(n) <= ' ') {
			insertBuffer.deleteCharAt(n--);
		}
	}

	/**
	 * Scans insertBuffer backwards from its end and returns true if a newline comes before the
	 * start tag of this element, meaning "<" followed by qName and then ' ' or '>'. For qName "p",
	 * a prefix match such as "<pb" is passed over, because the next character is 'b'.
	 */
	private boolean containsEOL(String qName) {
		char ch;
		int namelen = qName.length();
		boolean found;
		int j;
		int i;
		
		for (int n = insertBuffer.length() - 1; n > 0; --n) {
			ch = insertBuffer.charAt(n);
			
			if (ch == '\n') { return true; }
			if (ch == '<') { 
				// A '<' within namelen characters of the buffer start ends the scan with false, so
				// the comparison below never reads past the buffer.
				if (n > namelen) {
					found = true;
					for (i = n+1, j = 0; j < namelen; ++i, ++j) {
						if (insertBuffer.charAt(i) != qName.charAt(j)) {
							found = false;
							break;
						}
					}

					if (found) {
						ch = insertBuffer.charAt(i);
						if (ch == ' ' || ch == '>') {
							return false;
						}
					}
				}
				else {
					return false;
				}
			}
		}
		return false;
	}
	
	private String getXMLIndentation(int level) {
		return this.xmlindent.substring(0, level * 2);
	}
	
	/**
	 * Format mode only reports a locus that lacks both facs and target, then hands the element to
	 * PathInfo. Rendering happens in the registered handlers.
	 */
	public void startElementFormat(String uri, String localName, String qName, Attributes atts) throws Exception {
		if (qName.equals("locus")) {
			if (atts.getValue("facs") == null && atts.getValue("target") == null) {
				displayError("locus element has neither a facs nor a target attribute");
			}
		}
		if (qName.equals("graphic")) {
			qName = "graphic";
		}
		pi.pushElement(qName, atts);
	}
	
	public void endElementFormat(String uri, String localName, String qName) throws Exception {
		if (locator.getLineNumber() == 153) {
			localName = null;
		}
		// Pops the element in PathInfo and nothing else.
		pi.popElement(qName);
	}
	
	public void charactersFormat(char[] ch, int start, int length) throws Exception {
		String s = new String(ch, start, length);
		// Text goes to PathInfo unchanged. Escaping and transcoding happen later, when handlers
		// render the DOM nodes.
		pi.append(s);
	}
	
	public void startElementExtract(String uri, String localName, String qName, Attributes atts) throws Exception {
		int i, numatts;
		String name, value, thepath;
		int len;

		pushPath(qName);
		thepath = this.getPath();
		// Statistics are recorded for every element of every file, not only those under
		// extractionPath.
		pi.recordStatistics(qName, thepath, atts, this.theFileName);

		if (thepath.startsWith(extractionPath)) {
			len = extractionPath.length();
			// The character after the prefix must be '.', so a match ends on a whole element name.
			// "TEI.text" therefore matches "TEI.text" and "TEI.text.body" but not "TEI.textClass".
			if (thepath.length() == len || thepath.charAt(len) == '.') {
				pi.rememberFile(this.theFileName);
				bw.write("<");
				bw.write(qName);
				numatts = atts.getLength();
				for (i = 0; i < numatts; ++i) {
					name = atts.getQName(i);
					value = atts.getValue(i);
					bw.write(String.format(" %s=\"%s\"", name, value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
				}
				bw.write(">");
			}
		}
	}
	
	public void endElementExtract(String uri, String localName, String qName) throws Exception {
		int len;
		String thepath = this.getPath();
		if (thepath.startsWith(this.extractionPath)) {
			len = this.extractionPath.length();
			if (thepath.length() == len || thepath.charAt(len) == '.') {
				bw.write(String.format("</%s>", qName));
			}
		}
		
		// A newline follows the closing tag of each extraction root, so every extracted element
		// ends up on its own line.
		if (thepath.equals(extractionPath)) {
			bw.write("\n");
		}
		popPath();
	}
	
	public void charactersExtract(char[] ch, int start, int length) throws Exception {
		String thepath = this.getPath();
		if (thepath.startsWith(this.extractionPath)) {
			int len = this.extractionPath.length();
			if (thepath.length() == len || thepath.charAt(len) == '.') {
				// Text at or below the extraction path is written with '&' and '<' escaped again.
				bw.write(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
			}
		}
	}
	
	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		try {
			boolean displayComment = false;
			if (actionType == ACTION_INSERT) {
				displayComment = true;
			}
			else if (actionType == ACTION_EXTRACT) {
				if (this.getPath().equals(this.extractionPath)) {
					displayComment = true;
				}
			}

			
			StringBuilder tsb = new StringBuilder();
			if (displayComment) {
				if (newElement != null) {
					newElement = null;
					tsb.append(">");
				}
				tsb.append("<!--");
				tsb.append(new String(ch, start, length));
				tsb.append("-->");
				if (this.endCommentWithLineFeed) {
					tsb.append("\n");
				}
				if (actionType == ACTION_INSERT) {
					insertBuffer.append(tsb.toString());
				}
				else {
					bw.write(tsb.toString());
				}
			}
		} catch (Exception ex) {
			throw new SAXException(ex.getMessage());
		}
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// Nothing is written in format mode or when there is no writer. In insert mode
		// extractionPath is null, so instructions go straight to bw and precede the buffered
		// document body written at endDocument.
		if (bw == null || actionType == ACTION_FORMAT) {
			return;
		}
		if (extractionPath != null && getPath().equals(extractionPath) == false) {
			return;
		}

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

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Pre-registers these keys with PathInfo before any handler is added. The decoNote keys carry
	 * the same [type='...'] text that Handler_decoDesc passes to pi.getXML.
	 */
	private void reserveEntries() {
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='color']");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='border']");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='illustration']");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.bindingDesc");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.sealDesc");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.accMat");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.provenance");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.acquisition");
		pi.put("TEI.teiHeader.profileDesc");
		pi.put("TEI.facsimile");
		pi.put("TEI.text");
		pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist");
	}

	/**
	 * Appends raw HTML unchanged, with no row wrapper.
	 */
	public void writeRow(StringBuilder sb, String value) {
		sb.append(value);
	}
	
	/**
	 * An empty label gives an unlabelled row even when the value is empty. A non-empty label with
	 * a blank value adds no row, so absent fields vanish from the tables.
	 */
	public void writeRow(StringBuilder sb, String type, String value, int level) {
		String indentation;
		
		if (type.length() == 0) {
			sb.append(String.format(rowTemplateNoLabel, value));
		}
		else if (value.trim().length() > 0) {
			indentation = getHTMLIndentation(level);
			sb.append(String.format(rowTemplate, indentation, type, value));
		}
	}
	
	/**
	 * Each "&#160;" is six characters, so level 2 takes 36 characters. A level above the length of
	 * indent divided by 18 makes substring throw.
	 */
	private String getHTMLIndentation(int level) {
		return this.indent.substring(0, 18 * level);   // three &#160; per level
	}
	
	public void writeRow(StringBuilder sb, String type, String value) {
		writeRow(sb, type, value, 0);
	}
	
	/**
	 * Same rules as writeRow, but with th cells and no indentation.
	 */
	public void writeRowHeader(StringBuilder sb, String type, String value) {
		if (type.length() == 0) {
			sb.append(String.format(rowTemplateNoLabelHeader, value));
		}
		else if (value.trim().length() > 0) {
			sb.append(String.format(rowTemplateHeader, type, value));
		}
	}
	
	/**
	 * Renders the node as visible markup. Tags are escaped as &lt; and &gt; so the browser shows
	 * them, while text nodes are copied as they are. An element with no children is shown
	 * self-closing.
	 */
	public void writeXML(Node node, StringBuilder sb) throws Exception {
		int i;
		int len;
		String tagName = writeStartTag(node, sb);
		NodeList list = node.getChildNodes();

		len = list.getLength();
		if (len > 0) {
			sb.append("&gt;");
		}
		
		for (i = 0; i < len; ++i) {
			writeXML(list.item(i), sb);
		}
		// A text node returns a null tag name and has no children, so it gets no closing markup.
		if (tagName != null) {
			if (len == 0) {
				sb.append("/&gt;");
			}
			else {
				sb.append(String.format("&lt;/%s&gt;", tagName));
			}
		}
	}
	

	/**
	 * Wraps the escaped markup in a span with the given colours. processRef uses it to flag a ref
	 * element without a target.
	 */
	public void writeXML(Node node, StringBuilder sb, String backgroundColor, String textColor) throws Exception {
		sb.append(String.format("<span style='background-color:%s; color:%s'>", backgroundColor, textColor));
		writeXML(node, sb);
		sb.append("</span>");
	}
	
	public String writeStartTag(Node node, StringBuilder sb) {
		int i;
		int len;

		// For a text node only its content is written, and null is returned so that writeXML adds
		// no closing tag.
		if (node.getNodeType() == Node.TEXT_NODE) {
			sb.append(node.getTextContent());
			return null;
		}

		sb.append(String.format("&lt;%s", node.getNodeName()));
		NamedNodeMap atts = node.getAttributes();
		len = atts.getLength();
		for (i = 0; i < len; ++i) {
			Node att = atts.item(i);
			sb.append(String.format(" %s='%s'", att.getNodeName(), att.getNodeValue()));
		}

		return node.getNodeName();
	}
	
	/**
	 * Looks up the node by path first. Any error is reported and gives null.
	 */
	String getAttributeValue(XML xml, String path, String attname) {
		String value = null;
		try {
			Node node = xml.getNode(path);
			value = getAttributeValue(node, attname);
		}
		catch(Exception ex) {
			displayError(ex.getMessage());
		}
		return value;
	}

	/**
	 * A null node, a node without attributes or a missing attribute all give null. Exceptions are
	 * reported and never thrown.
	 */
	String getAttributeValue(Node node, String attname) {
		String value = null;
		Node att;
		NamedNodeMap atts;
		
		try {
			if (node != null) {
				atts = node.getAttributes();
				att = atts.getNamedItem(attname);
				if (att != null) {
					value = att.getNodeValue();
				}
			}
		}
		catch(Exception ex) {
			displayError(String.format("Error in getAttributeValue: %s", ex.getMessage()));
		}
		return value;
	}
	
	/**
	 * Every piece of rendered HTML goes through here. A piece that starts with "<br/>" loses
	 * everything up to and including it when the last text ended with "<br/>", an opening td,
	 * "</table>" or "</h3>", so breaks never stack after block ends. For example, with lastAppend
	 * "</table>", "<br/>Note" is appended as "Note".
	 */
	void append(StringBuilder sb, String s) {
		if (s.trim().startsWith("<br/>")) {
			if (lastAppend.endsWith("<br/>")) {
				s = s.substring(s.indexOf("<br/>") + 5);
			}
			else {
				reTD.reset(lastAppend);
				if (reTD.find()) {
					s = s.substring(s.indexOf("<br/>") + 5);
				}
				else {
					reTable.reset(lastAppend);
					if (reTable.find()) {
						s = s.substring(s.indexOf("<br/>") + 5);
					}
					else {
						reHeader.reset(lastAppend);
						if (reHeader.find()) {
							s = s.substring(s.indexOf("<br/>") + 5);
						}
					}
				}
			}
		}
		// "!!!" strips trailing whitespace from the buffer
		if (s.equals("!!!")) {
			int last = sb.length()-1;
			int n = 0;
			char ch;
			int j;
			for (j = last; j >= 0; --j) {
				ch = sb.charAt(j);
				if (Character.isWhitespace(ch)) {
					++n;
					continue;
				}
				break;
			}
			// When the trimmed buffer ends in ':', one space is put back so a label stays apart
			// from what follows. "Note:   " becomes "Note: ".
			if (n > 0) {
				sb.setLength(sb.length()-n);
				if (sb.length() > 0) {
					if (sb.charAt(sb.length()-1) == ':') {
						sb.append(" ");
					}
				}
			}
		}
		else if (s.length() > 0) {
			// After a "&nbsp;" only leading whitespace is dropped. The added '.' stops trim from
			// cutting the trailing part too, so "  foo " becomes "foo ".
			if (Character.isWhitespace(s.charAt(0))) {
				String bfr = sb.toString();
				if (bfr.length() > 6 && bfr.endsWith("&nbsp;")) {
					s = (s + '.').trim();
					s = s.substring(0, s.length()-1);
				}
			}
			sb.append(s);
			s = s.trim();
			// lastAppend takes the trimmed text, but never an "<a name" anchor, so an anchor
			// written between two breaks does not hide the first one.
			if (s.length() > 0 && s.startsWith("<a name") == false) {
				lastAppend = s;
			}
		}
	}
	
	/**
	 * Adds a break only when something has been appended, that text does not end with "<br/>", and
	 * its last character is not '.' or ','. Since the break goes through append, it is also
	 * dropped after an opening td, "</table>" or "</h3>".
	 */
	void emitBreak(StringBuilder sb) {
		char ch;
		if (lastAppend.length() > 0 && lastAppend.endsWith("<br/>") == false) {
			ch = lastAppend.charAt(lastAppend.length() - 1);
			if (ch != '.' && ch != ',') {
				this.append(sb, "<br/>");
			}
		}
	}

	/**
	 * Returns true for a single fixed counter value and has no other effect.
	 */
	private boolean checkDebugging(int n) {
		if (n == 84) {
			n = 84;
			return true;
		}
		return false;
	}
	
	/**
	 * Recursive renderer from a DOM node to HTML. A null node, or one whose name ParseLayout does
	 * not expect, gives "", with an unexpected name printed once. The rend attribute opens a
	 * wrapper, then each child is either transcoded text or an element rendered through
	 * ParseLayout markup or one of the special cases below. Errors are reported and the partial
	 * result is returned.
	 */
	String getMarkedText(Node node, String parentlang, int level, String context) {
		String nn;
		String closingElement = null;
		String lastseg = "";
		StringBuilder sb = new StringBuilder();
		String id;
		boolean isFragment;
		boolean isSpan;
		NamedNodeMap atts;
		Node rendAttribute;
		NodeList list;
		int i,len;
		int col;
		String subContext = "";
		boolean isTextNode;
		String nodeName;
		
		if (node == null) {
			return "";
		}
		
		nn = node.getNodeName();
		if (ParseLayout.expectedTags.get(nn) == null) {
			if (errorTags.get(nn) == null) {
				System.out.format("Unexpected tag: %s\n", nn);
				errorTags.put(nn, true);
			}
			return "";
		}

		MarkupInfo markupInfo = null;
		try {
			checkDebugging(++ParseTEI.debugging);
			// For a document node, such as the parsed chunks from _contentSection, children keep
			// the caller's context instead of extending it.
			isFragment = node.getNodeName().equals("#document");

			atts = node.getAttributes();
			rendAttribute = null;
			if (atts != null) {
				rendAttribute = atts.getNamedItem("rend");
			}

			isSpan = false;
			if (rendAttribute != null) {
				String rend = rendAttribute.getNodeValue();
				// For COLOR the rend value itself becomes the CSS colour, so rend="red" gives
				// color:red. SMALLCAP uses an h4 instead of a span, which emitEnding closes
				// through closingElement.
				if (rendAttributeValues.get(rend) != null) {
					RenderType renderType = rendAttributeValues.get(rend);
					if (renderType == RenderType.COLOR) {
						isSpan = true;
						this.append(sb, String.format("<span style='color:%s'>", rend));
					}
					else if (renderType == RenderType.ITALIC) {
						isSpan = true;
						this.append(sb, String.format("<span style='font-style:italic'>"));
					}
					else if (renderType == RenderType.SMALL) {
						isSpan = true;
						this.append(sb, String.format("<span style='font-size:10pt'>"));
					}
					else if (renderType == RenderType.BOLD) {
						isSpan = true;
						this.append(sb, "<span style='font-weight:bold'>");
					}
					else if (renderType == RenderType.SMALLCAP) {
						this.append(sb, "<h4>");
						closingElement = "</h4>";
					}
				}
			}

			String lang;
			lang = getLanguage(node, parentlang);

			list = node.getChildNodes();
			len = list.getLength();
			for (i = 0; i < len; ++i) {
				checkDebugging(++ParseTEI.debugging);
				
				node = list.item(i);
				markupInfo = null;
				String _lang;
				
				// Only element children have a null node value, so while rendering a choice, each
				// element child after the first is preceded by "/".
				// "<choice><sic>a</sic><corr>b</corr></choice>" gives "a/b", and whitespace text
				// between them adds no slash.
				if (node.getNodeValue() == null && level == choiceLevel) {
					if (firstChoice) {
						firstChoice = false;
					}
					else {
						this.append(sb, "/");
					}
				}
				_lang = getLanguage(node, lang);
				
				nodeName = node.getNodeName();
				if (nodeName.equals("title")) {
					nodeName = "title";
				}
				
				isTextNode = node.getNodeType() == Node.TEXT_NODE;
				if (!isTextNode) {
					// Each element with an xml:id gets a named anchor first, so local references
					// can jump to it.
					id = getAttributeValue(node, "xml:id");
					if (id != null) {
						this.append(sb, String.format("<a name='%s'></a>", id));
					}

					if (isFragment) {
						subContext = context;
					}
					else {
						// The context is the dotted element path from the section root.
						// ParseLayout uses it to pick ignore rules and markup.
						subContext = String.format("%s.%s", context, node.getNodeName());
					}
					checkDebugging(ParseTEI.debugging);
					if (ParseLayout.ignoreElement(node, subContext, this.style)) {
						continue;
					}
					
        			// A non-empty format list replaces the element's own rendering entirely.
        			// before and after only wrap the default rendering below.
        			markupInfo = ParseLayout.getMarkup(node, subContext, this.style);
				}
				else if (isTextNode) {
					String text = node.getNodeValue();
					if (lang != null) {
						// Text is transcoded with the language of the element being rendered,
						// which falls back to the parent language.
						text = this.pi.transcode(text, lang);
					}
					this.append(sb, text);
					markupInfo = null;
					continue;
				}
				
				if (ParseLayout.expectedTags.get(nodeName) == null) {
					if (errorTags.get(nodeName) == null) {
						System.out.format("Unexpected tag: %s\n", nodeName);
						errorTags.put(nodeName, true);
					}
				}
				else {

					if (markupInfo != null) {
						if (markupInfo.before.size() > 0) {
							this.append(sb, markupInfo.format(pi, this.style, node, markupInfo.before, subContext));
						}
						if (markupInfo.format.size() > 0) {
							this.append(sb, markupInfo.format(pi, this.style, node, markupInfo.format, subContext));
							markupInfo = null;
							continue;
						}
					}
					
					if (nodeName.equals("bibl")) {
						this.append(sb, get_bibl(node, _lang, level, subContext));
					}
					else if (nodeName.equals("ref")) {
						processRef(node, sb, lang, level, subContext);
					}
					else if (nodeName.equals("locus")) {
						// Loci are always read with language "eng". A locus with blank text adds
						// nothing.
						LocusInfo li = get_locus(node, "eng");
						if (li.locus.trim().length() > 0) {
							this.append(sb, li.buildLink());
						}
					}
					else if (nodeName.equals("seg")) {
						String seg = getMarkedText(node, lang, level + 1, subContext);
						this.append(sb, seg);
						// The space goes after the current segment when the previous segment in
						// this element ended in one of these letters. It also goes after the first
						// segment, because lastseg starts empty and contains("") is true.
						if ("aAiIuUfFxXeEoOMH".contains(lastseg)) {
							this.append(sb, " ");
						}
						if (seg.length() > 0) lastseg = seg.substring(seg.length() - 1);
					}
					else if (nodeName.equals("pb")) {
						String type = getAttributeValue(node, "type");
						// Only untyped or folio page breaks with a facs longer than one character
						// get a link. The first character is dropped and every "f" in the rest
						// becomes "f.", so "#f12r" links "f12r" with the text "f.12r" in green.
						if (type == null || type.equals("folio")) {
							String facs = this.getAttributeValue(node, "facs");
							if (facs != null && facs.length() > 1) {
								facs = facs.substring(1);
								String text = facs.replace("f", "f.");
								this.append(sb, _buildLink(facs, text, "green"));
							}
						}
					}
					else if (nodeName.equals("cb")) {
						// Inside a list, a column break closes the previous cell (unless it is the
						// first), counts the column and opens a top-aligned cell. Outside any list
						// it becomes a line break.
						int last = inList.size() - 1;
						if (last >= 0) {
							col = inList.get(last);
							if (col > 0) {
								this.append(sb, "</td>");
							}
							inList.set(last, col+1);
							this.append(sb, "<td valign='top'>");
						}
						else {
							emitBreak(sb);
						}
						++columnCount;
					}
					else if (nodeName.equals("list")) {
						// Each list pushes its own column counter, so nested lists number their
						// columns separately. The counter is popped after the closing markup.
						inList.add(0);
						this.append(sb, "<table border='1' style='border-collapse:collapse;border:0px;margin:0px;'>\n<tr>\n");
						this.append(sb, getMarkedText(node, _lang, level + 1, subContext));
						this.append(sb, "</td></tr>\n</table>\n");
						inList.remove(inList.size()-1);
					}
					else if (nodeName.equals("choice")) {
						// Children of the choice sit one level deeper, which is where the slash
						// check above compares. choiceLevel returns to -1 afterwards.
						choiceLevel = level+1;
						firstChoice = true;
						this.append(sb, getMarkedText(node, _lang, level + 1, subContext));
						choiceLevel = -1;
					}
					else if (nodeName.equals("dimensions")) {
						this.append(sb, this.formatDimensions(node));
					}
					else {
						this.append(sb, getMarkedText(node, _lang, level + 1, subContext));
					}
					
					if (markupInfo != null) {
						if (markupInfo.after.size() > 0) {
							this.append(sb, markupInfo.format(pi, this.style, node, markupInfo.after, subContext));
						}
						markupInfo = null;
					}
				}
			}
			
			emitEnding(sb, isSpan, closingElement);
		} catch (Exception ex) {
			displayError(String.format("Error in getMarkedText: %s", ex.getMessage()));
		}
		return sb.toString();
	}
	
	private void emitEnding(StringBuilder sb, boolean isSpan, String endElement) {
		if (isSpan) {
			this.append(sb, "</span>");
		}
		else if (endElement != null) {
			this.append(sb, endElement);
		}
	}

	private void savePath(Node node, Hashtable<String,String> h, String context) {
		if (h.get(context) == null) {
			h.put(context, this.theFileName);
		}
	}
	
	/**
	 * Lists each child element as name, text and unit, so height 30 and width 10 with unit "cm"
	 * give "Dimensions: height 30cm, width 10cm.". Whitespace text nodes are skipped, and a
	 * missing unit leaves the numbers bare.
	 */
	private String formatDimensions(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList list;
		Node _node; 
		int i;
		int len;
		
		String unit = "";
		if (node.getAttributes().getNamedItem("unit") != null) {
			unit = node.getAttributes().getNamedItem("unit").getNodeValue();
		}

		sb.append("Dimensions: ");
		list = node.getChildNodes();
		len = list.getLength();
		String delim = "";
		for (i = 0; i < len; ++i) {
			_node = list.item(i);
			if (_node.getNodeType() != Node.TEXT_NODE) {
				sb.append(delim);
				delim = ", ";
				sb.append(String.format("%s %s%s", _node.getNodeName().trim(), _node.getTextContent(), unit));
			}
		}
		sb.append(".");
		
		return sb.toString();
	}
	
	/**
	 * Sorts a ref target into one of four kinds: a text directory target becomes a LoadText link,
	 * an xml directory target goes through buildHTMLLink, an http: target is kept, and any other
	 * target without '#' gets one added and is reported once per file. The link text is rendered
	 * with the ref's own xml:lang if present.
	 */
	private void processRef(Node node, StringBuilder sb, String parentlang, int level, String context) throws Exception {
		String linktext;
		String tgt;
		Node tn;

		tn = node.getAttributes().getNamedItem("target");
		if (tn != null && tn.getNodeValue().length() > 0) {
			tgt = tn.getNodeValue();
			if (tgt.equals("#s7.i")) {
				tgt = "#s7.i";
			}
			if (tgt != null && tgt.length() > 0) {
				if (tgt.startsWith(Main.textSubdirectory)) {
					reText.reset(tgt);
					if (reText.find()) {
						tgt = buildTextLink(reText.getGroup(1), reText.getGroup(2)); 
					}
					else {
						displayError(String.format("ref target '%s' has unknown text directory. Used as is\n", tgt));
					}
				}
				else if (tgt.startsWith(Main.xmlSubdirectory)) {
					Regex re = new Regex(tgt, Main.xmlSubdirectory + "(.*)");
					if (re.find()) {
						tgt = buildHTMLLink(tgt, re);
					}
					else {
						displayError(String.format("ref target '%s' has unknown xml directory. Used as is\n", tgt));
					}
				}
				else if (tgt.startsWith("http:")) {
					tgt = String.format("%s", tgt);
				}
				else if (tgt.charAt(0) != '#') {
					if (missingPoundSign.get(this.theFileName) == null) {
						missingPoundSign.put(this.theFileName, true);
						displayError(String.format("At least one ref target '%s' is missing #. One added.", tgt));
					}
					tgt = "#" + tgt;
				}
			}

			Node lang = node.getAttributes().getNamedItem("xml:lang");
			if (lang != null) {
				parentlang = lang.getNodeValue();
			}
			
			linktext = getMarkedText(node, parentlang, level, context);
			// '#' targets call localReference in the page. Targets without "javascript:" open in
			// the 'text' window. The rest, which are displayHTML fallbacks from buildHTMLLink, are
			// shown in red.
			if (tgt.charAt(0) == '#') {
				sb.append(String.format("<a href='javascript:localReference(\"%s\")'>%s</a>", tgt, linktext));
			}
			else if (tgt.contains("javascript:") == false) {
				sb.append(String.format("<a target='text' href='%s'>%s</a>", tgt, linktext));
			}
			else {
				sb.append(String.format("<a target='broken' style='color:red' href='%s'>%s</a>", tgt, linktext));
			}
		}
		else {
			// Without a target, or with an empty one, the ref is reported and shown as escaped XML,
			// white on red.
			displayError("Missing or empty target attribute of ref element. Search for <ref ...");
			this.writeXML(node, sb, "red", "white");
		}
	}
	
	/**
	 * A target that matches reHTML becomes a query to the HTML server, so "xml/abc.xml#p3" gives
	 * html=abc#p3. Otherwise the xml-directory remainder, with every "xml" replaced by "html",
	 * goes to displayHTML. When re is null, as for bibl corresp values, the whole target is used.
	 */
	private String buildHTMLLink(String tgt, Regex re) {
		reHTML.reset(tgt);
		if (reHTML.find()) {
			if (reHTML.getGroup(2) != null) {
				tgt = String.format("http://%s?html=%s%s", Main.htmlServer, reHTML.getGroup(1), reHTML.getGroup(2));
			}
			else {
				tgt = String.format("http://%s?html=%s", Main.htmlServer, reHTML.getGroup(1));
			}
		}
		else if (re != null) {
			tgt = String.format("javascript:displayHTML(\"%s\")", re.getGroup(1).replaceAll("xml", "html"));
		}
		else {
			tgt = String.format("javascript:displayHTML(\"%s\")", tgt);
		}
		return tgt;
	}
	
	/**
	 * True unless the node has both a title child and a p child.
	 */
	private boolean isQuotable(Node node) {
		String nodeName;
		boolean hasTitle;
		boolean hasParagraph;
		NodeList list = node.getChildNodes();
		int len = list.getLength();
		int i;
		
		hasTitle = false;
		hasParagraph = false;
		for (i = 0; i < len; ++i) {
			if (hasTitle && hasParagraph) {
				break;
			}
			Node _node = list.item(i);
			nodeName = _node.getNodeName();
			if (nodeName.equals("title")) {
				hasTitle = true;
			}
			else if (nodeName.equals("p")) {
				hasParagraph = true;
			}
		}
		return !hasTitle || !hasParagraph;
	}
	
	/**
	 * A match counts only when its first element has children, so an empty "<colophon/>" counts as
	 * absent.
	 */
	boolean nodeExists(Node node, String name) throws Exception {
		NodeList _list = XML.getRelativeNodeList(node, name);
		return _list != null && _list.getLength() > 0 && _list.item(0).getChildNodes().getLength() > 0;
	}
	
	/**
	 * An xml:lang attribute on the node wins over the inherited language. A null node, or one
	 * without attributes, keeps the inherited value.
	 */
	String getLanguage(Node node, String lang) {
		NamedNodeMap atts = node == null ? null : node.getAttributes();
		if (atts != null && atts.getNamedItem("xml:lang") != null) {
			return atts.getNamedItem("xml:lang").getNodeValue();
		}
		return lang;
	}
	
	/**
	 * Returns one StringBuilder per output row. The first starts with the element name,
	 * capitalised, and each condition child starts a new "Condition" row. Callers split each row
	 * at its first space into label and value, which is why every row begins with a word and a
	 * space.
	 */
	ArrayList<StringBuilder> get_seal_or_bindingDesc(Node node, String type, String parentlang, int level, String context) {
		ArrayList<StringBuilder> lines = new ArrayList<StringBuilder>();
		StringBuilder workingElement = new StringBuilder();
		String nodeName;
		NodeList list;
		int len;
		int i;

		String lang = getLanguage(node, parentlang);
		nodeName = node.getNodeName();
		workingElement.append(String.format("%c%s ", Character.toUpperCase(nodeName.charAt(0)), nodeName.substring(1)));
		lines.add(workingElement);
		
		list = node.getChildNodes();
		len = list.getLength();
		
		for (i = 0; i < len; ++i) {
			Node _node = list.item(i);
			if (_node.getNodeType() == Node.TEXT_NODE) {
				workingElement.append(_node.getTextContent());
			}
			else {
				String _lang = getLanguage(_node, lang);
				nodeName = _node.getNodeName();
				String subContext = String.format("%s.%s", context, nodeName);
				
				if (nodeName.equals("p")) {
					workingElement.append(getMarkedText(_node, _lang, level + 1, subContext));
				}
				else if (nodeName.equals("condition")) {
					workingElement = new StringBuilder("Condition   ");
					lines.add(workingElement);
					
					String condition = getMarkedText(_node, _lang, level + 1, subContext);
					if (condition.trim().length() > 0) {
						this.emitBreak(workingElement);
						workingElement.append(String.format("%s", condition));
					}
				}
				else {
					workingElement.append(getMarkedText(_node, _lang, level + 1, subContext));
				}
			}
		}
		return lines;
	}

	/**
	 * Builds rows as get_seal_or_bindingDesc does, starting with the capitalised element name.
	 * formula and signatures children start new rows, and other children are added to the current
	 * row. Non-empty text is trimmed and padded with a space on each side.
	 */
	ArrayList<StringBuilder> get_foliation(Node node, String lang, int level, String context) {
		ArrayList<StringBuilder> lines = new ArrayList<StringBuilder>();
		StringBuilder workingElement = new StringBuilder();
		Node _node;
		NodeList list;
		int len;
		int i;
		String nodeName;
		
		String _lang = getLanguage(node, lang);
		list = node.getChildNodes();
		len = list.getLength();
		String id = getAttributeValue(node, "xml:id");
		nodeName = node.getNodeName();
		workingElement.append(String.format("%c%s ", Character.toUpperCase(nodeName.charAt(0)), nodeName.substring(1)));
		lines.add(workingElement);

		if (id == null) {
			id = "";
		}
		
		for (i = 0; i < len; ++i) {

			_node = list.item(i);
			String subContext = String.format("%s.%s", context, _node.getNodeName());
			
			if (_node.getNodeType() == Node.TEXT_NODE) {
				String text = _node.getTextContent().trim();
				if (text.length() > 0) {
					if (lang != null) {
						text = pi.transcode(text, _lang);
					}
					workingElement.append(" ");
					workingElement.append(text);
					workingElement.append(" ");
				}
			}
			else if (_node.getNodeName().equals("formula")) {
				workingElement = new StringBuilder ("Formula ");
				lines.add(workingElement);
				String formula = getMarkedText(_node, _lang, level + 1, subContext);
				if (formula.trim().length() > 0) {
					// When the foliation element has an xml:id, the formula text is prefixed with
					// it in parentheses, such as "(f1) ".
					workingElement.append(String.format("%s%s ", id.length() == 0 ? "" : String.format("(%s) ", id), formula));
				}
			}
			else if (_node.getNodeName().equals("signatures")) {
				workingElement = new StringBuilder ("Signatures ");
				lines.add(workingElement);
				String mt = getMarkedText(_node, _lang, level + 1, subContext).trim();
				if (mt.length() > 0) {
					workingElement.append(String.format("%s ", mt));
				}
			}
			else if (_node.getNodeName().equals("locus")) {
				workingElement.append(this.get_locus(_node, "eng").buildLink());
			}
			else if (_node.getNodeName().equals("ref")) {
				StringBuilder sb = new StringBuilder();
				try {
					processRef(_node, sb , lang, level+1, subContext);
					workingElement.append(sb.toString());
				}
				catch(Exception ex) {
					workingElement.append(String.format(" %s %s ", _node.getNodeName(), getMarkedText(_node, _lang, level + 1, subContext)));
				}
			}
			else {
				workingElement.append(String.format(" %s %s ", _node.getNodeName(), getMarkedText(_node, _lang, level + 1, subContext)));
			}
		}
		
		return lines;
	}
	
	/**
	 * All attributes are read first and the locus text comes from get_xtext. The first character
	 * of scheme is dropped, so scheme "#A" gives "(A foliation scheme) 1r-5v".
	 */
	LocusInfo get_locus(Node node, String parentlang) {
		LocusInfo li = new LocusInfo();
		String lang = getLanguage(node, parentlang);
		li.scheme = getAttributeValue(node, "scheme");
		li.target = getAttributeValue(node, "target");
		li.from = getAttributeValue(node, "from");
		li.to = getAttributeValue(node, "to");
		li.setfacs(getAttributeValue(node, "facs"));
		li.locus = get_xtext(node, lang);

		if (li.from != null) {
			li.from = TextFormatter.normalizeID(li.from);
		}
		if (li.to != null) {
			li.to = TextFormatter.normalizeID(li.to);
		}
		if (li.scheme != null) {
			li.locus = String.format("(%s foliation scheme) %s", li.scheme.substring(1), li.locus);
		}
		return li;
	}
	
	/**
	 * Renders a bibl element. Its text is linked through corresp when that is present, and each
	 * biblScope becomes an image link, a text link or a red broken link. The language is "eng"
	 * unless the bibl has xml:lang. A result without corresp is wrapped in parentheses, so "Smith
	 * 1990" becomes "(Smith 1990)".
	 */
	String get_bibl(Node node, String parentlang, int level, String context) {
		StringBuilder sb = new StringBuilder();
		String corresp = null;
		int i,len;
		
		try {
			parentlang = "eng";

			Node correspAttr = node.getAttributes().getNamedItem("corresp");
			if (correspAttr != null) {
				corresp = correspAttr.getNodeValue().trim();
			}
			
			Node xmllangAttr = node.getAttributes().getNamedItem("xml:lang");
			if (xmllangAttr != null) {
				parentlang = xmllangAttr.getNodeValue();
			}
			
			NodeList list = node.getChildNodes();
			len = list.getLength();
			for (i = 0; i < len; ++i) {
				Node _node = list.item(i);
				
				if (_node.getNodeType() == Node.TEXT_NODE) {
					String text = _node.getTextContent();
					if (text.length() > 0) {
						if (parentlang != null) {
							text = pi.transcode(text, parentlang);
						}

						if (corresp != null) {
							String tgt = buildHTMLLink(corresp, null);
							this.append(sb, String.format("<a target='html' href='%s'>%s</a>", tgt, text));
						}
						else {
							this.append(sb, text);
						}
					}
				}
				else if (_node.getNodeName().equals("biblScope")) {
					String from = getAttributeValue(_node, "from");
					if (from == null) {
						from = this.getAttributeValue(_node, "to");
					}
					String value = _node.getTextContent().trim();
						
					if (from != null) {
						if (from.startsWith("editions")) {
							// The last four characters are dropped and ".jpg" is added in the URL,
							// so "editions/p001.png" requests "editions/p001.jpg".
							from = from.substring(0, from.length() - 4);
							this.append(sb, String.format("<a target='image' href='http://%s?name=%s.jpg'>%s</a>", Main.manuscriptServer, from, value));
						}
						else {
							reText.reset(from);
							if (reText.find()) {
								String tgt = buildTextLink(reText.getGroup(1), reText.getGroup(2));
								this.append(sb, String.format(" <a target='text' href='%s'>%s</a> ", tgt, value));
							}
							else {
								reTextNoType.reset(from);
								if (reTextNoType.find()) {
									String tgt = buildTextLink(reTextNoType.getGroup(1), reTextNoType.getGroup(2));
									this.append(sb, String.format(" <a target='text' href='%s'>%s</a> ", tgt, value));
								}
								else {
									this.append(sb, String.format(" <a target='broken' style='color:red' href='javascript:displayText(\"%s\")'>%s</a> ", from, value));
								}
							}
						}
					}
					else {
						this.append(sb, value);
					}
				}
				else {
					String subContext = String.format("%s.%s", context, _node.getNodeName());
					String _lang = this.getLanguage(_node, parentlang);
					this.append(sb, getMarkedText(_node, _lang, level + 1, subContext));
				}
			}
		}
		catch(Exception ex) {
			displayError(String.format("Error in get_bibl: %s", ex.getMessage()));
		}
		
		String s = sb.toString().trim();
		if (corresp == null && s.length() > 0) {
			s = String.format("(%s)", s);
		}
		return s;
	}

	/**
	 * Gives "30 x 10 cm (h x w)" for height 30, width 10 and unit cm. A missing unit shows as "?",
	 * and a missing height or width as empty text.
	 */
	String get_dimensions(Node node, String lang) throws Exception {
		Node _node;
		String _lang;
		String height;
		String width;
		
		_lang = getLanguage(node, lang);
		String unit = getAttributeValue(node, "unit");
		if (unit == null) {
			unit = "?";
		}
		_node = XML.getRelativeNode(node, "height");
		height = get_xtext(_node, _lang);

		_node = XML.getRelativeNode(node, "width");
		width = get_xtext(_node, _lang);
		return String.format("%s x %s %s (h x w)", height, width, unit);
	}
	
	/**
	 * The path lookup and the rendering are wrapped so that any failure is reported and yields "".
	 */
	String get_xtext(XML xml, String path, String parentlang) {
		String value = "";
		try {
			Node node = xml.getNode(path);
			value = get_xtext(node, parentlang);
		}
		catch(Exception ex) {
			displayError(String.format("Error in get_xtext: %s", ex.getMessage()));
		}
		return value;
	}
	
	/**
	 * Joins direct text children, transcoded when a language is known. Any child element is
	 * written as escaped markup and the whole result is reported, so unexpected structure stays
	 * visible on the page.
	 */
	String get_xtext(Node node, String lang) {
		String text;
		NodeList list;
		int i, len;
		boolean unknown = false;
		StringBuilder sb = new StringBuilder();
		
		try {
			if (node != null) {
				lang = getLanguage(node, lang);
				list = node.getChildNodes();
				len = list.getLength();
				for (i = 0; i < len; ++i) {
					node = list.item(i);
					if (node.getNodeType() == Node.TEXT_NODE) {
						text = node.getNodeValue();
						if (lang != null) {
							text = this.pi.transcode(text, lang);
						}
						sb.append(text);
					} else {
						unknown = true;
						this.writeXML(node, sb);
					}
				}
			}
		}
		catch(Exception ex) {
			displayError(String.format("Error in get_xtext: %s", ex.getMessage()));
		}

		if (unknown) {
			displayError(String.format("In get_xtext, unexpected element: %s", sb.toString()));
		}
		return sb.toString();
	}

	/**
	 * Writes a second-folio row and a signatures row for each witDetail child. A missing part
	 * renders as "", and writeRow then leaves its row out.
	 */
	void witnessDetail(StringBuilder sb, Node node, String label, int level, int levelx, String context) throws Exception {
		Node _node;
		Node secFol;
		Node signatures;
		NodeList _list;
		int _len;
		int j;
		String val;

		_list = XML.getRelativeNodeList(node, "witDetail");
		if (_list != null) {
			_len = _list.getLength();
			for (j = 0; j < _len; ++j) {
				_node = _list.item(j);
				secFol = XML.getRelativeNode(_node, "secFol");
				val = getMarkedText(secFol, getLanguage(secFol, null), levelx, context + ".secFol");
				this.writeRow(sb, "Second&#160;folio", val, level);
				signatures = XML.getRelativeNode(_node, "signatures");
				val = getMarkedText(signatures, getLanguage(signatures,  null), levelx, context + ".signatures");
				this.writeRow(sb, "Signatures", val, level);
			}
		}
	}

	/**
	 * Lets ParseLayout override the style for the path, or for the node name when path is null,
	 * and restores the old style afterwards. With a path, every matching child is rendered.
	 * Without one, the node itself is.
	 */
	void contentSection(StringBuilder sb, Node node, String context, String path, String label, int level) throws Exception {
		NodeList _list;
		Node _node;
		int _len;
		int j;

		Style oldStyle = this.style;
		
		String key = path;
		if (key == null) {
			key = node.getNodeName();
		}
		this.style = ParseLayout.overrideStyle(key, this.style);
		
		if (path != null) {
			_list = XML.getRelativeNodeList(node, path);
			if (_list != null) {
				_len = _list.getLength();
				for (j = 0; j < _len; ++j) {
					_node = _list.item(j);
					_contentSection(sb, _node, label, level, String.format("%s.%s", context, _node.getNodeName()));
				}
			}
		} else {
			_contentSection(sb, node, label, level, String.format("%s.%s", context, node.getNodeName()));
		}
		
		this.style = oldStyle;
	}

	/**
	 * Renders the node, then looks at its in-place reference attribute, if References lists one
	 * for the element name. Each whitespace-separated ID is looked up by file name plus ID, and
	 * the stored chunk is parsed and rendered after the node's own text. An unknown ID is reported
	 * and skipped.
	 */
	void _contentSection(StringBuilder sb, Node _node, String label, int level, String context) throws Exception {
		String value,name,val;
		String[] attvalues;
		Node tn;
		XML xml;
		Node refnode;
		String refatt;
		XMLChunk chunk;
		StringReader sr;
			
		val = getMarkedText(_node, null, 0, context); 
		
		name = _node.getNodeName();
		refatt = References.hasInplaceAttribute.get(name);
		if (refatt != null) {
			tn = _node.getAttributes().getNamedItem(refatt);
			if (tn != null) {
				value = tn.getNodeValue();
				attvalues = value.split("\\s+");
				if (attvalues.length > 1) {
					checkDebugging(++debugging);
				}
				for (String attvalue : attvalues) {
					chunk = References.xmlidContent.get(String.format("%s%s", theFileName, attvalue));
					if (chunk == null) {
						displayError(String.format("%s is not accessible", attvalue));
					}
					else {
						sr = new StringReader(chunk.xml);
						xml = new XML(sr);
						refnode = xml.getNode("/");
						val = val + getMarkedText(refnode, chunk.language, 0, chunk.path);
					}
				}
			}
		}
		writeRow(sb, label, val, level);
	}
	
	public void appendBuffer(String s) {
		this.currentBuffer.append(s);
	}
	
	/**
	 * With an empty languageStack this returns "" and keeps the buffer. Otherwise it returns the
	 * transcoded buffer and empties it.
	 */
	public String getCharacters() {
		String s;
		String language;
		int top = languageStack.size() - 1;
		if (top >= 0) {
			language = languageStack.get(languageStack.size()-1);
			s = this.currentBuffer.toString();
			this.currentBuffer.setLength(0);
			return pi.transcode(s, language);
		}
		return "";
	}
	
	/**
	 * Builds the identifier table from direct children of msIdentifier and from each catalog
	 * altIdentifier. The Location row appears when any of settlement, region or country exists,
	 * and a missing part shows as "?", so only a country X gives "?, ?, X".
	 */
	class Handler_msIdentifierStruct implements ElementHandler {
		public void process(String path) {
			Node _node;
			String val = null;
			StringBuilder sb = new StringBuilder();
			try {
				Node identifierNode = pi.getXML("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");
				if (identifierNode == null) {
					return;
				}

				_node = XML.getRelativeNode(identifierNode, "collection");
				if (_node != null) {
					val = get_xtext(_node, null);
					writeRow(sb, "Collection", val);
				}

				_node = XML.getRelativeNode(identifierNode, "idno");
				if (_node != null) {
					val = get_xtext(_node, null);
					writeRow(sb, "Item", val);
				}

				_node = XML.getRelativeNode(identifierNode, "repository");
				if (_node != null) {
					val = get_xtext(_node, null);
					writeRow(sb, "Repository", val);
				}

				_node = XML.getRelativeNode(identifierNode, "institution");
				if (_node != null) {
					val = get_xtext(_node, null);
					writeRow(sb, "Institution", val);
				}

				String settlement = "?";
				String region = "?";
				String country = "?";

				_node = XML.getRelativeNode(identifierNode, "settlement");
				if (_node != null) {
					settlement = get_xtext(_node, null);
				}

				_node = XML.getRelativeNode(identifierNode, "region");
				if (_node != null) {
					region = get_xtext(_node, null);
				}

				_node = XML.getRelativeNode(identifierNode, "country");
				if (_node != null) {
					country = get_xtext(_node, null);
				}

				if (settlement.equals("?") == false || region.equals("?") == false || country.equals("?") == false) {
					val = String.format("%s, %s, %s", settlement, region, country);
					writeRow(sb, "Location", val);
				}

				NodeList list;
				int len;
				int i;
				Node nodeCatalog;
				Node nodeIdno;

				list = XML.getRelativeNodeList(identifierNode, "altIdentifier[@type='catalog']");
				if (list != null) {
					len = list.getLength();
					for (i = 0; i < len; ++i) {
						_node = list.item(i);

						nodeCatalog = XML.getRelativeNode(_node, "collection");
						if (nodeCatalog != null) {
							val = get_xtext(nodeCatalog, null);
							writeRow(sb, "Catalog", val);
						}

						nodeIdno = XML.getRelativeNode(_node, "idno");
						if (nodeIdno != null) {
							val = get_xtext(nodeIdno, null);
							writeRow(sb, "Item", val);
						}
					}
				}

				if (sb.length() > 0) {
					manuscriptIdentifiers.append("<h3>Manuscript Identifiers</h3>\n");
					manuscriptIdentifiers.append("<table>\n");
					manuscriptIdentifiers.append(sb.toString());
					manuscriptIdentifiers.append("</table>\n");
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_msIdentifierStruct: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Numbers the top-level msItemStruct and msItem children 1, 2, and so on, and renders each as
	 * its own table. Nothing is added to contents when no item produced output.
	 */
	class Handler_msContents implements ElementHandler {
		public void process(String path) {
			int workNumber = 1;
			StringBuilder sb = new StringBuilder();
			try {
				String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents";
				Node contentNode = pi.getXML(context);
				NodeList list = contentNode.getChildNodes();
				Node node;
				int len = list.getLength();

				for (int i = 0; i < len; ++i) {
					node = list.item(i);
					if (node.getNodeName().equals("msItemStruct")) {
						processItemStruct(node, sb, 0, "", workNumber++, context + ".msItemStruct");
					}
					else if (node.getNodeName().equals("msItem")) {
						processItem(node, sb, 0, "", workNumber++, context + ".msItemStruct");
					}
				}

				if (sb.length() > 0) {
					contents.append("<h3>Contents</h3>\n");
					contents.append(sb.toString());
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_msContents.process: %s", ex.getMessage()));
			}
		}

		String getType(Node node) {
			NamedNodeMap attributes;
			Node typeAttribute;
			attributes = node.getAttributes();
			if (attributes != null) {
				typeAttribute = attributes.getNamedItem("type");
				if (typeAttribute != null) {
					return typeAttribute.getNodeValue();
				}
			}
			return null;
		}

		/**
		 * Writes one work table with its fields in a fixed order, whatever their order in the
		 * source, then recurses into nested msItemStruct children. Only defective="false", in any
		 * letter case, counts as complete. Nested works are numbered from the parent's number, so
		 * work 2 gives "Work 2.1" and "Work 2.2".
		 */
		private void processItemStruct(Node node, StringBuilder sb, int levelno, String prefix, int workNumber, String context) {
			Node _node;
			String val;
			String status;
			
			try {
				if (node != null) {
					// A deeper table closed just before this one, so a break separates the two.
					if (levelNoLastEndTable > levelno) {
						sb.append("<br/>");
					}
					sb.append("<table>\n");
					
					val = ParseTEI.this.getAttributeValue(node, "defective");
					boolean complete = false;
					if (val != null) {
						complete = val.toLowerCase().equals("false");
					}
					if (complete) {
						status = " (complete)";
					}
					else {
						status = " (incomplete)";
					}
					sb.append(String.format(String.format("<h4>%sWork&#160;%s%s</h4>\n", getHTMLIndentation(levelno), String.format("%s%d", prefix, workNumber), status)));
					
					_node = XML.getRelativeNode(node, "locus");
					if (_node != null) {
						LocusInfo li = ParseTEI.this.get_locus(_node, "en");
						String link = li.buildLink();
						writeRow(sb, "Locus", link, levelno);
					}

					_node = XML.getRelativeNode(node, "author");
					if (_node != null) {
						val = getMarkedText(_node, null, 0, context + ".author");
						if (val.trim().length() == 0) {
							_node = XML.getRelativeNode(node, "author/persName");
							if (_node != null) {
								val = get_xtext(_node, null);
							}
						}
						writeRow(sb, "Author", val, levelno);
					}

					_node = XML.getRelativeNode(node, "title[@type='main']");
					if (_node != null) {
						val = getMarkedText(_node, null, 0, context + ".title");
						writeRow(sb, "Title", val, levelno);
					}

					NodeList list;
					int i, len;
					
					list = XML.getRelativeNodeList(node, "title[@type='part']");
					if (list != null) {
						len = list.getLength();
						for (i = 0; i < len; ++i) {
							_node = list.item(i);
							val = getMarkedText(_node, null, 0, context + ".title");
							writeRow(sb, "Part", val, levelno);
						}
					}
	
					contentSection(sb, node, context, "rubric[@type='cover']", "Cover&#160;rubric", levelno);
					
					contentSection(sb, node, context, "incipit", "Incipit", levelno);
					contentSection(sb, node, context, "explicit", "Explicit", levelno);
					contentSection(sb, node, context, "finalRubric", "Final&#160;rubric", levelno);
					if (nodeExists(node, "colophon")) {
						contentSection(sb, node, context, "colophon", "Colophon", levelno);
					}
					contentSection(sb, node, context, "note", "Note", levelno);
					contentSection(sb, node, context, "filiation", "Filiation", levelno);  // Before witnessDetail!
					witnessDetail(sb, node, "Second folio", levelno, 0, context);
					_node = XML.getRelativeNode(node, "textLang");
					if (_node != null) {
						val = getMarkedText(_node, null, 0, context + ".textLang");
						writeRow(sb, "Language", val, levelno);
					}

					sb.append("</table>\n");
					levelNoLastEndTable = levelno;
					// Sub-works come after this table is closed, so their tables follow it rather
					// than sitting inside it.
					list = XML.getRelativeNodeList(node, "msItemStruct");
					len = list.getLength();
					for (i = 0; i < len; ++i) {
						_node = list.item(i);
						processItemStruct(_node, sb, levelno+1, String.format("%s%d.", prefix, workNumber), i+1, context + ".msItemStruct");
					}				
				}
			} catch (Exception ex) {
				displayError(String.format("Handler_msContents failed with: %s", ex.getMessage()));
			}
		}
		
		/**
		 * Renders the fields of an msItem in document order. The table is closed before the first
		 * nested item and reopened when further fields follow one, so nested works never end up
		 * inside the parent's table.
		 */
		private void processItem(Node node, StringBuilder sb, int levelno, String prefix, int workNumber, String context) {
			Node _node;
			String val;
			String label;
			String status;
			String subContext;
			int len;
			int subWorkNumber;
			String nodeName;
			int subi;
			LocusInfo li;
			boolean sectionEnded;
			String link;
			NodeList list;
			String type;
			
			try {
				if (node != null) {
					subWorkNumber = 1;
					sectionEnded = false;
					if (levelNoLastEndTable > levelno) {
						sb.append("<br/>");
					}
					sb.append("<table>\n");
					
					val = ParseTEI.this.getAttributeValue(node, "defective");
					boolean complete = false;
					if (val != null) {
						complete = val.toLowerCase().equals("false");
					}
					if (complete) {
						status = " (complete)";
					}
					else {
						status = " (incomplete)";
					}
					sb.append(String.format(String.format("<h4>%sWork&#160;%s%s</h4>\n", getHTMLIndentation(levelno), String.format("%s%d", prefix, workNumber), status)));
					
					list = node.getChildNodes();
					len = list.getLength();
					for (subi = 0; subi < len; ++subi) {
						_node = list.item(subi);
						nodeName = _node.getNodeName();
						// Whitespace text between children is skipped, so it neither reopens a
						// table nor produces output.
						if (nodeName.equals("#text")) {
							continue;
						}
						subContext = String.format("%s.%s", context, nodeName);
						if (sectionEnded && (nodeName.equals("msItemStruct")==false) && (nodeName.equals("msItem")==false)) {
							if (levelNoLastEndTable > levelno) {
								sb.append("<br/>");
							}
							sb.append("<table>\n");
							sectionEnded = false;
						}
						if (nodeName.equals("locus")) {
							li = ParseTEI.this.get_locus(_node, "en");
							link = li.buildLink();
							writeRow(sb, "Locus", link, levelno);
						}
						else if (nodeName.equals("author")) {
							val = getMarkedText(_node, null, 0, subContext);
							if (val.trim().length() == 0) {
								_node = XML.getRelativeNode(_node, "persName");
								if (_node != null) {
									val = get_xtext(_node, null);
								}
							}
							writeRow(sb, "Author", val, levelno);
						}
						else if (nodeName.equals("title")) {
							type = getType(_node);
							label = null;
							if ("main".equals(type)) {
								label = "Title";
							}
							else if ("part".equals(type)) {
								label = "Part";
							}
							if (label != null) {
								val = getMarkedText(_node, null, 0, subContext);
								writeRow(sb, label, val, levelno);
							}
						}
						else if (nodeName.equals("rubric")) {
							type = getType(_node);
							if (type != null && type.equals("cover")) {
								contentSection(sb, _node, context, null, "Cover&#160;rubric", levelno);
							}
						}
						else if (nodeName.equals("incipit")) {
							contentSection(sb, _node, context, null, "Incipit", levelno);
						}
						else if (nodeName.equals("explicit")) {
							contentSection(sb, _node, context, null, "Explicit", levelno);
						}
						else if (nodeName.equals("finalRubric")) {
							contentSection(sb, _node, context, null, "Final&#160;rubric", levelno);
						}
						else if (nodeName.equals("colophon")) {
							contentSection(sb, _node, context, null, "Colophon", levelno);
						}
						else if (nodeName.equals("note")) {
							contentSection(sb, _node, context, null, "Note", levelno);
						}
						else if (nodeName.equals("filiation")) {
							contentSection(sb, _node, context, null, "Filiation", levelno);
						}						
						else if (nodeName.equals("textLang")) {
							val = getMarkedText(_node, null, 0, subContext);
							writeRow(sb, "Language", val, levelno);
						}
						else if (nodeName.equals("witDetail")) {
							// witnessDetail writes every witDetail of node, so it is called at the first one only.
							if (_node == XML.getRelativeNode(node, "witDetail"))
								witnessDetail(sb, node, "Second folio", levelno, 0, subContext);
						}
						else if (nodeName.equals("msItemStruct")) {
							if (sectionEnded == false) {
								sb.append("</table>\n");
								levelNoLastEndTable = levelno;
								sectionEnded = true;
							}
							processItemStruct(_node, sb, levelno+1, String.format("%s%d.", prefix, workNumber), subWorkNumber, subContext);
							++subWorkNumber;
						}
						else if (nodeName.equals("msItem")) {
							if (sectionEnded == false) {
								sb.append("</table>\n");
								levelNoLastEndTable = levelno;
								sectionEnded = true;
							}
							processItem(_node, sb, levelno+1, String.format("%s%d.", prefix, workNumber), subWorkNumber, subContext);
							++subWorkNumber;
						}
					}
					// Closes the table unless a nested item already closed it and no later field
					// reopened it.
					if (sectionEnded == false) {
						sb.append("</table>\n");
						levelNoLastEndTable = levelno;
					}

				}
			} catch (Exception ex) {
				displayError(String.format("Handler_msContents failed with: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Builds the physical description table in a fixed order from objectDesc, then from
	 * bindingDesc, sealDesc and accMat, and ends with the layouts. Nothing is written when
	 * objectDesc is absent.
	 */
	class Handler_physDesc implements ElementHandler {
		public void process(String path) {
			int len;
			int i;
			Node _node;
			Node objectDescNode;
			String subContext;
			String val;
			StringBuilder sb;
			
			try {
				sb = new StringBuilder();
				String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc";
				objectDescNode = pi.getXML(context);
				if (objectDescNode != null) {
					val = getAttributeValue(objectDescNode, "form");
					// The form value is capitalised and needs at least two characters.
					if (val != null && val.length() > 1) {
						writeRow(sb, "Form", String.format("%c%s", Character.toUpperCase(val.charAt(0)), val.substring(1)));
					}

					subContext = "supportDesc/support/material";
					_node = XML.getRelativeNode(objectDescNode, subContext);
					if (_node != null) {
						val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
						writeRow(sb, "Material", val);
					}

					subContext = "supportDesc/support/watermark";
					_node = XML.getRelativeNode(objectDescNode, subContext);
					if (_node != null) {
						val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
						writeRow(sb, "Watermark", val);
					}
					subContext = "supportDesc/extent/measure";
					_node = XML.getRelativeNode(objectDescNode, subContext);
					if (_node != null) {
						val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
						if (val.length() > 0) {
							writeRow(sb, "Extent", val);
						}
					}
					_node = XML.getRelativeNode(objectDescNode, "supportDesc/extent/dimensions");
					if (_node != null) {
						val = get_dimensions(_node, null);
						writeRow(sb, "Dimension", val);
					}
					NodeList list;
					String label;
					subContext = "supportDesc/foliation";
					list = XML.getRelativeNodeList(objectDescNode, subContext);
					if (list != null) {
						len = list.getLength();
						for (i = 0; i < len; ++i) {
							_node = list.item(i);
							ArrayList<StringBuilder> lines = get_foliation(_node, null, 0, subContext);
							boolean first = true;
							label = null;
							for (StringBuilder line : lines) {
								// Each line starts with a word and a space, so the split always
								// gives label and value. Rows after the first in a foliation block
								// are indented with three non-breaking spaces.
								String[] fields = line.toString().split(" ", 2);
								if (first) {
									label = fields[0];
									first = false;
								}
								else {
									label = String.format("&nbsp;&nbsp;&nbsp;%s", fields[0]);
								}
								writeRow(sb, label, fields[1]);
							}
						}
					}
					
					subContext = "supportDesc/collation";
					_node = XML.getRelativeNode(objectDescNode, subContext);
					if (_node != null) {
						ArrayList<StringBuilder> lines = get_foliation(_node, null, 0, subContext);
						for (StringBuilder line : lines) {
							String[] fields = line.toString().split(" ", 2);
							writeRow(sb, fields[0], fields[1]);
						}
					}
					
					subContext = "supportDesc/condition";
					_node = XML.getRelativeNode(objectDescNode, subContext);
					if (_node != null) {
						val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
						writeRow(sb, "Condition", val);
					}

					subContext = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.bindingDesc";
					Node bindingDescNode = pi.getXML(subContext);
					if (bindingDescNode != null) {
						list = XML.getRelativeNodeList(bindingDescNode, "binding");
						if (list != null) {
							len = list.getLength();
							for (i = 0; i < len; ++i) {
								_node = list.item(i);
								formatSealOrBindingDesc(sb, _node, "Binding", null, 0,  String.format("%s.%s", subContext, _node.getNodeName()));
							}
						}
					}
					
					subContext = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.sealDesc";
					Node sealDescNode = pi.getXML(subContext);
					if (sealDescNode != null) {
						list = XML.getRelativeNodeList(sealDescNode, "seal");
						if (list != null) {
							len = list.getLength();
							for (i = 0; i < len; ++i) {
								_node = list.item(i);
								formatSealOrBindingDesc(sb, _node, "Seal", null, 0,  String.format("%s.%s", subContext, _node.getNodeName()));
							}
						}
					}

					subContext = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.accMat";
					Node accMatNode = pi.getXML(subContext);
					if (accMatNode != null) {
						val = getMarkedText(accMatNode, getLanguage(accMatNode, null), 0, subContext);
						writeRow(sb, "Accompanying material", val);
					}
					
					subContext = "layoutDesc/layout";
					list = XML.getRelativeNodeList(objectDescNode, subContext);
					if (list != null) {
						len = list.getLength();
						for (i = 0; i < len; ++i) {
							_node = list.item(i);
							val = getMarkedText(_node, null, 0, String.format("%s.%s.%s", context, subContext, _node.getNodeName()));
							writeRow(sb, "Layout", val);
						}
					}
				}
	
				if (sb.length() > 0) {
					physicalDescription.append("<h3>Physical description</h3>\n");
					physicalDescription.append("<table>\n");
					physicalDescription.append(sb.toString());
					physicalDescription.append("</table>\n");
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_physDesc: %s", ex.getMessage()));
			}
		}
		
		/**
		 * Splits each row from get_seal_or_bindingDesc at its first space into label and value,
		 * and indents every row after the first.
		 */
		private void formatSealOrBindingDesc(StringBuilder sb, Node node, String type, String parentlang, int level, String context) {
			ArrayList<StringBuilder> lines = get_seal_or_bindingDesc(node, "Binding", null, 0,  context);
			boolean first = true;
			String label = null;
			String[] fields;
			
			for (StringBuilder line : lines) {
				fields = line.toString().split(" ", 2);
				if (first) {
					label = fields[0];
					first = false;
				}
				else {
					label = String.format("&nbsp;&nbsp;&nbsp;%s", fields[0]);
				}
				writeRow(sb, label, fields[1]);
			}
		}
	}
	
	/**
	 * Fills the Hands section from handDesc and then from additions. Additions are shown only when
	 * handDesc exists, and hand notes are labelled "Hand 1", "Hand 2" and so on in document order.
	 */
	class Handler_handDesc implements ElementHandler {
		public void process(String path) {
			try {
				Node _node;
				Node node;
				String _lang;
				String val = null;
				StringBuilder sb = new StringBuilder();

				String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc";
				node = pi.getXML(context);
				if (node != null) {
					_node = XML.getRelativeNode(node, "summary");
					if (_node != null) {
						val = getMarkedText(_node, null, 0, context + ".summary");
						writeRow(sb, "Summary", val);
					}

					NodeList list;
					int i, len;
					list = XML.getRelativeNodeList(node, "handNote");
					if (list != null) {
						len = list.getLength();
						for (i = 0; i < len; ++i) {
							_node = list.item(i);
							_lang = getLanguage(_node, null);
							val = getMarkedText(_node, _lang, 0, String.format("%s.handNote.%s", context, _node.getNodeName())); 
							writeRow(sb, String.format("Hand %d", i+1), val);
						}
					}

					context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions";
					node = pi.getXML(context);
					if (node != null) {
						val = getMarkedText(node, null, 0, context);
						writeRow(sb, "Additions", val);
					}

					if (sb.length() > 0) {
						hands.append("<h3>Hands</h3>\n");
						hands.append("<table>\n");
						hands.append(sb.toString());
						hands.append("</table>");
					}
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_handDesc: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Each of the three decoNote types gets its own row, in a fixed order, and the section is
	 * written only when one of them exists.
	 */
	class Handler_decoDesc implements ElementHandler {
		public void process(String path) {
			Node node;
			String val = null;
			StringBuilder sb = new StringBuilder();
			String context;

			try {
				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='color']";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Color", val);
				}

				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='border']";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Border", val);
				}

				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='illustration']";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Illustration", val);
				}
				if (sb.length() > 0) {
					decoration.append("<h3>Decoration</h3>\n");
					decoration.append("<table>\n");
					decoration.append(sb.toString());
					decoration.append("</table>");
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_decoDesc: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Origin, provenance and acquisition rows come in that order, whatever their order in the
	 * source.
	 */
	class Handler_history implements ElementHandler {
		public void process(String path) {
			Node node;
			String val = null;
			StringBuilder sb = new StringBuilder();
			String context;

			try {
				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Origin", val);
				}

				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.provenance";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Provenance", val);
				}

				context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.acquisition";
				node = pi.getXML(context);
				if (node != null) {
					val = getMarkedText(node, getLanguage(node, null), 0, context);
					writeRow(sb, "Acquisition", val);
				}
				if (sb.length() > 0) {
					history.append("<h3>History</h3>\n");
					history.append("<table>\n");
					history.append(sb.toString());
					history.append("</table>");
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_history: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Writes one SubjectLC row per LCSH list item. The first catRef target is resolved as "#id"
	 * through the classification table, and an unknown or unmatched target leaves only the scheme
	 * in parentheses.
	 */
	class Handler_profileDesc implements ElementHandler {
		public void process(String path) {
			NodeList list;
			String subContext;
			int len;
			int i;
			Node node;
			Node _node = null;
			String context;
			String val = null;
			String scheme;
			StringBuilder sb = new StringBuilder();
			
			try {
				context = "TEI.teiHeader.profileDesc";
				node = pi.getXML(context);

				if (node != null) {
					subContext = "textClass/keywords[@scheme='#LCSH']/list/item";
					list = XML.getRelativeNodeList(node, subContext);
					if (list != null) {
						val = null;
						_node = null;
						len = list.getLength();
						for (i = 0; i < len; ++i) {
							_node = list.item(i);
							val = getMarkedText(_node, getLanguage(_node, null), 0, String.format("%s.%s.%s", context, subContext, _node.getNodeName()));
							writeRow(sb, "SubjectLC", val);
						}
					}

					_node = XML.getRelativeNode(node, "textClass/catRef");
					if (_node != null) {
						String target = getAttributeValue(_node, "target");
						if (target != null) {
							Regex re = new Regex(target, "#(.*)$");
							if (re.find()) {
								target = re.getGroup(1);
								target = classifications.get(target);
							}
							else {
								target = null;
							}
						}
						if (target == null) {
							target = "";
						}
						scheme = getAttributeValue(_node, "scheme");
						if (scheme != null) {
							scheme = String.format("(%s)", scheme);
						}
						else {
							scheme = "";
						}
						if (target.length() > 0 || scheme.length() > 0) {
							val = String.format("%s %s", target, scheme);
							writeRow(sb, "SubjectSL", val);
						}
					}
				}
				if (sb.length() > 0) {
					subjectHeadings.append("<h3>Subject headings</h3>\n");
					subjectHeadings.append("<table>\n");
					subjectHeadings.append(sb.toString());
					subjectHeadings.append("</table>");
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_profileDesc: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Builds the facsimile table with one row per surface, holding the links to its graphic
	 * children. When any surface has more than one zone, a second column lists the zone graphics
	 * as well. The heading takes the facsimile's xml:id with "images" replaced by "work ".
	 */
	class Handler_facsimile implements ElementHandler {
		public void process(String path) {
			NodeList list;
			Node surface;
			Node node;
			String xmlid;
			int len;
			int i;
			StringBuilder sbZone = new StringBuilder();
			try {
				if (checkDebugging(debugging)) {
				}
				StringBuilder sb = new StringBuilder();

				node = pi.getXML("TEI.facsimile");
				
				xmlid = getAttributeValue(node, "xml:id");
				if (xmlid != null) {
					sb.append(String.format("<a name='%s'/>", xmlid));
				}
					
				if (node != null) {
					String id = "";
					if (node.getAttributes().getNamedItem("xml:id") != null) {
						id = node.getAttributes().getNamedItem("xml:id").getNodeValue();
						id = String.format("&nbsp;(%s)", id.replace("images", "work "));
					}
	
					sb.append(String.format("<div id='tableScroller%d'>\n", currentFacsimile));
					sb.append(String.format("<table id='facsTable%d' border='0'>", currentFacsimile));
					++currentFacsimile;

					sb.append("<tr>");
					sb.append("<th>Whole image</th>");
					list = XML.getRelativeNodeList(node, "surface");
					
					// The column count is decided once for the whole table, so every row has the
					// same layout.
					int columns = countColumnsNeeded(list);
					if (columns == 2) {
						sb.append("<th>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>");
						sb.append("<th>Individual pages</th>");
					}
					sb.append("</tr>\n");

					len = list.getLength();
					int j;
					for (i = 0; i < len; ++i) {
						// sbZone is cleared for each surface, so zone links never carry over to
						// the next row.
						sbZone.setLength(0);
						surface = list.item(i);
						sb.append("<tr>\n");
						NodeList surfaceChildren = surface.getChildNodes();
						int numSurfaceChildren = surfaceChildren.getLength();
						Node surfaceChild;
						String childName;
						
						int numZones = 0;
						for (j = 0; j < numSurfaceChildren; ++j) {
							surfaceChild = surfaceChildren.item(j);
							childName = surfaceChild.getNodeName();

							if (childName.equals("graphic")) {
								sb.append("<td>");
								ParseTEI.this.buildLink(surfaceChild, sb);
								sb.append("</td>");
							}
							else if (columns == 2 && childName.equals("zone")) {
								if (numZones == 0) {
									sbZone.append("<td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>");
								}
								++numZones;
								ParseTEI.this.buildLink(XML.getRelativeNode(surfaceChild, "graphic"), sbZone);
								sbZone.append("&nbsp;&nbsp;");
							}
						}
						if (columns == 2) {
							sb.append(sbZone.toString());
						}
						sb.append("</tr>\n");
					}
					sb.append("</table>\n");
					sb.append("</div>\n");
					
					if (sb.toString().trim().length() > 0) {
						facsimile.append(String.format("<h3>Facsimile %s</h3>\n", id));
						facsimile.append(sb.toString());
					}
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_facsimile: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Returns 2 as soon as any surface has more than one zone child, otherwise 1.
	 */
	private int countColumnsNeeded(NodeList list) {
		int len = list.getLength();
		Node surface;
		NodeList surfaceChildren;
		int numSurfaceChildren;
		Node surfaceChild;
		int i,j;
		String childName;
		
		for (i = 0; i < len; ++i) {
			surface = list.item(i);
			surfaceChildren = surface.getChildNodes();
			numSurfaceChildren = surfaceChildren.getLength();
			int numZones = 0;
			for (j = 0; j < numSurfaceChildren; ++j) {
				surfaceChild = surfaceChildren.item(j);
				childName = surfaceChild.getNodeName();
				if (childName.equals("zone")) {
					++numZones;
				}
			}
			if (numZones > 1) { return 2; }
		}
		return 1;
	}
	
	/**
	 * Only a graphic with an xml:id produces a link, and the text of its desc child, if any,
	 * becomes the link text.
	 */
	private void buildLink(Node graphicNode, StringBuilder sb) throws Exception {
		String id = getAttributeValue(graphicNode, "xml:id");
		if (id != null) {
			String desc = "";
			Node descNode = XML.getRelativeNode(graphicNode, "desc");
			if (descNode != null) {
				desc = descNode.getTextContent();
			}
			sb.append(buildLinkURL(id, desc));
		}
	}
	
	/**
	 * An ID found in zoneMap gives a black cropped-image link. An unknown ID gives a red link that
	 * calls displayImage in the page.
	 */
	private String buildLinkURL(String id, String desc) {
		String url;
		id = id.trim();
		url = this.zoneMap.get(id);
		if (url != null) {
			return this._buildLink(id, desc, "black");
		}
		return String.format("<a style='color:red' href=\"javascript:displayImage('%s')\">%s</a>", id, desc);
	}
	
	/**
	 * Renders TEI.text twice, as text structure and as manuscript layout. The first div is shown
	 * and the second is hidden, and the button placed before them calls toggleTranscription.
	 */
	class Handler_transcription implements ElementHandler {
		public void process(String path) {
			transcription.append("<br/><button id='btnToggle' onclick='toggleTranscription()'>Show manuscript layout</button><br/>");
			
			_process(Style.TEXT_STRUCTURE, "text structure");
			_process(Style.MANUSCRIPT_LAYOUT, "manuscript layout");
		}
		
		private void _process(Style s, String desc) {
			ParseTEI.this.style = s;
			try {
				StringBuilder sb = new StringBuilder();
				StringBuilder sb1 = new StringBuilder();
				String context = "TEI.text";
				Node node = pi.getXML(context);

				if (node != null) {
					// Used only when TEI.text has no xml:lang attribute.
					String lang = "sa-Latn-x-KH";
					if (node.hasAttributes()) {
						Node attlang = node.getAttributes().getNamedItem("xml:lang");
						if (attlang != null) {
							lang = attlang.getNodeValue();
						}
					}
					
					append(sb, getMarkedText(node, lang, 0, context));
					if (sb.toString().trim().length() > 0) {
						if (s == Style.MANUSCRIPT_LAYOUT) {
							append(sb1, String.format("<div id='%s' style='display:none'>\n", s.toString()));
							transcription.append(sb1.toString());
						}
						else {
							append(sb1, String.format("<div id='%s' style='display:block'>\n", s.toString()));
							transcription.append(sb1);
						}
						sb1.setLength(0);
						
						append(sb1, String.format(String.format("<h3>Transcription (%s)</h3>\n", desc)));
						append(sb1, sb.toString().trim());
						transcription.append(sb1.toString());
						transcription.append("</div>\n");
					}
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_transcription: %s", ex.getMessage()));
			}
			// Runs after the try, so an error in one pass still leaves the style at HEADER for
			// later handlers.
			ParseTEI.this.style = Style.HEADER;
		}
	}
	
	/**
	 * Only the date of the last change element is shown, as a single Revised row.
	 */
	class Handler_recordHist implements ElementHandler {
		public void process(String path) {
			try {
				Node node;
				Node _node;
				NodeList list;
				int len;
				node = pi.getXML("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist");
				if (node != null) {
					list = XML.getRelativeNodeList(node, "change");
					if (list != null) {
						len = list.getLength();
						if (len > 0) {
							_node = list.item(len-1);
							_node = XML.getRelativeNode(_node, "date");
							if (_node != null) {
								changes.append("<h3>Record history</h3>");
								writeRow(changes, "Revised",String.format(" %s", _node.getTextContent()));
							}
						}
					}
				}
			} catch (Exception ex) {
				displayError(String.format("Error in Handler_recordHist: %s", ex.getMessage()));
			}
		}
	}
	
	/**
	 * Drops everything from the last '.' of the file name. With an empty anchor the anchor
	 * parameter is left out, so "abc.xml" and "" request text=abc.
	 */
	private String buildTextLink(String text, String anchor) {
		int idx = text.lastIndexOf(".");
		if (idx != -1) {
			text = text.substring(0, idx);
		}
		if (anchor.length() == 0) {
			return String.format("http://localhost:8080/ManuscriptViewer/LoadText?text=%s", text);
		}
		return String.format("http://localhost:8080/ManuscriptViewer/LoadText?text=%s&anchor=%s", text, anchor);
	}
	
	/**
	 * Greedy, so group 1 is everything before the last dot: "a.b.jpg" gives "a.b". A name without
	 * a dot does not match and is used as it is.
	 */
	static Regex reNoExtension = new Regex("", "^(.*)\\.");

	/**
	 * An ID missing from zoneMap gives the visible placeholder "[[facs=..., locus=...]]" instead
	 * of a link. Otherwise the image name and this file's name both lose their extensions, so
	 * "ms12.xml" is sent as "ms12".
	 */
	private String _buildLink(String facs, String locus, String color) {
		String url = this.zoneMap.get(facs);
		String fn;
		
		if (url == null) {
			return String.format("[[facs=%s, locus=%s]]", facs, locus);
		}
		
		reNoExtension.reset(url);
		if (reNoExtension.find()) {
			url = reNoExtension.getGroup(1);
		}
		
		reNoExtension.reset(this.theFileName);
		fn = this.theFileName;
		if (reNoExtension.find()) {
			fn = reNoExtension.getGroup(1);
		}

		return String.format("<a style='color:%s' target='image' href='http://%s?type=cropped&file=%s&image=%s'>%s</a>", color, Main.manuscriptServer, fn, url, locus);
	}
}
