/*
 * Turns one TEI manuscript file into HTML sections by acting as a SAX handler whose element
 * callbacks come from subclasses. The constructor stores its inputs and creates a parser, and the
 * shared subject classification table is loaded on the first construction. parseTEI calls the
 * subclass's prepareParse, loads zoneMap from the facsimile data and then parses the file, with
 * this object receiving the callbacks. setKeys registers one ElementHandler per dotted element
 * path on pi, and each handler's process fetches its DOM node with pi.getXML and writes a titled
 * table into its own StringBuilder, such as contents or physicalDescription. Most text goes
 * through getMarkedText, which renders a DOM subtree recursively with ParseLayout markup and uses
 * append to drop redundant line breaks. The instance fields style, lastAppend, inList, choiceLevel
 * and firstChoice carry state between these recursive calls.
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

import org.sanskritlibrary.Config;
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

public abstract class ParseTEI extends DefaultHandler2 {
    /**
     * reTD, reTable and reHeader match text that ends, apart from trailing whitespace, in an
     * opening td tag, a closing table tag or a closing h3 tag. append tests lastAppend against
     * them to decide whether a leading <br/> would repeat a break that is already there. Each call
     * resets the shared static matcher before it calls find.
     */
    static Regex reTD = new Regex("", "<td.*?>\\s*$");
    static Regex reTable = new Regex("", "</table>\\s*$");
    static Regex reHeader = new Regex("", "</h3>\\s*$");

    /**
     * Group 1 is the name between "xml/" and ".xml", and group 2 is an optional anchor with its
     * '#'. For example, "xml/cat.xml#p2" gives "cat" and "#p2", while "xml/cat.xml" leaves group 2
     * null, which buildHTMLLink checks for.
     */
    static Regex reHTML = new Regex("", "^xml/(.+)\\.xml(#.*)?$");
    /**
     * The greedy group keeps everything before the last dot, so "a.b.jpg" yields "a.b". A string
     * with no dot does not match, and callers then keep the string unchanged.
     */
    static Regex reNoExtension = new Regex("", "^(.*)\\.");
    /**
     * Group 1 is the text name after Main.textSubdirectory, up to the first '#'. Group 2 is
     * everything after that '#' up to whitespace, and it can be empty. buildTextLink later drops
     * the name's extension.
     */
    static Regex reText = new Regex("", Main.textSubdirectory + "([^#]+)#([^\\s]*)");
    /**
     * Like reText but with no directory prefix. get_bibl uses it as a second try when a biblScope
     * reference does not start with the text directory.
     */
    static Regex reTextNoType = new Regex("", "([^#]+)#([^\\s]*)");

    /**
     * The values rendAttributeValues can map a rend attribute to. getMarkedText opens a styled
     * span for COLOR, ITALIC, SMALL and BOLD, and an h4 element for SMALLCAP.
     */
    public static enum RenderType {
        COLOR,
        SMALLCAP,
        ITALIC,
        SMALL,
        BOLD
    }

    /**
     * The layout style passed to ParseLayout while rendering. It starts as HEADER.
     * Handler_transcription sets TEXT_STRUCTURE and then MANUSCRIPT_LAYOUT and sets HEADER again
     * afterwards, and contentSection swaps in an override and restores the old value.
     */
    Style style = Style.HEADER;
    /**
     * Each "&#160;" is six characters. getHTMLIndentation takes 18 characters, three entities, per
     * level, so a level whose 18 × level exceeds this string's length throws.
     */
    public static final String indent = "&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;";
    /**
     * getXMLIndentation takes two spaces of this string per level. A negative level, or one whose
     * doubled value is longer than the string, throws StringIndexOutOfBoundsException.
     */
    public static final String xmlindent = "                                                                                                              ";

    /**
     * The arguments are indentation, label and value. The colon is always added after the label,
     * so labels are passed without one.
     */
    public static final String rowTemplate = "<tr><td valign='top'>%s%s:</td><td>%s</td></tr>\n";
    public static final String rowTemplateNoLabel = "<tr><td valign='top'></td><td>%s</td></tr>\n";
    public static final String rowTemplateHeader = "<tr><th valign='top'>%s:</th><th>%s</th></tr>\n";
    public static final String rowTemplateNoLabelHeader = "<tr><th valign='top'></th><th>%s</th></tr>\n";
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_FORMAT = 2;
    public static final int ACTION_EXTRACT = 3;

    public static String target = "roman";
    private static SubjectClassifications sc = null;
    /**
     * Shared by every instance and filled only once, when the first instance is built.
     * Handler_profileDesc looks up the part of a catRef target after '#' here to get the text
     * shown in the SubjectSL row.
     */
    private static Hashtable<String, String> classifications;

    /**
     * Only the keys of these three tables matter: onetag and embeddedTags hold only TRUE values,
     * and rendAttributeValues maps each known rend value to its RenderType.
     */
    static final Hashtable<String, Boolean> onetag = new Hashtable<>();
    static final Hashtable<String, Boolean> embeddedTags = new Hashtable<>();
    static final Hashtable<String, RenderType> rendAttributeValues = new Hashtable<>();
    /**
     * These tables are static, so a warning recorded in them is printed once per run, not once per
     * file. errorTags holds tag names that getMarkedText has already reported as unexpected, and
     * missingPoundSign holds file names for which processRef has already reported a target without
     * '#'.
     */
    static Hashtable<String, Boolean> unexpected = new Hashtable<>();
    static Hashtable<String, Boolean> missingPoundSign = new Hashtable<>();
    static Hashtable<String, Boolean> errorTags = new Hashtable<>();
    public static Hashtable<String, StringBuilder> action = new Hashtable<>();
    /**
     * displayError writes to this writer. While it is still null, the write fails inside
     * displayError and the message goes to standard output instead.
     */
    public static BufferedWriter sivaErrorReport = null;

    /**
     * Holds the contents of script.js, read once when the class loads. If the read fails it stays
     * null and only a message is printed.
     */
    protected static String script;
    /**
     * Incremented for every node that getMarkedText visits, across all instances. It appears as
     * the second number in every error line, which helps locate the node being rendered when an
     * error occurred.
     */
    private static int debugging;

    /**
     * fileName is the path given to the parser. shortName and theFileName hold only its last path
     * component, and theFileName is the one used in error messages, link parameters and reference
     * lookups.
     */
    String fileName;
    String shortName;
    /**
     * writeMARCIdentifier indents by tagLevel - 1, so it must be at least 1 when that method runs.
     */
    protected int tagLevel = 0;
    protected PathInfo pi;
    ResourceInputStream ris;
    String currentDirectory;
    Locator locator;
    /**
     * A stack of element names. pushPath and popPath must be called in pairs, and getPath joins
     * the stack with dots into the same form as the handler keys in setKeys.
     */
    ArrayList<String> path = new ArrayList<>();
    int debug = 0;
    int ignoreUntil = -1;
    BufferedWriter bw;
    boolean endCommentWithLineFeed = true;
    String extractionPath;

    StringBuilder contents = new StringBuilder();
    StringBuilder manuscriptIdentifiers = new StringBuilder();
    StringBuilder physicalDescription = new StringBuilder();

    private Hashtable<String, Boolean> references = null;
    private Hashtable<String, String> targets = null;

    StringBuilder hands = new StringBuilder();
    StringBuilder decoration = new StringBuilder();
    StringBuilder history = new StringBuilder();
    StringBuilder subjectHeadings = new StringBuilder();
    StringBuilder facsimile = new StringBuilder();
    StringBuilder transcription = new StringBuilder();
    StringBuilder changes = new StringBuilder();
    ArrayList<ChangeInfo> changeItems = new ArrayList<>();
    String theFileName;
    /**
     * getCharacters uses the top entry as the transcoding language. When the stack is empty, the
     * buffered characters are neither returned nor cleared.
     */
    ArrayList<String> languageStack = new ArrayList<>();
    /**
     * appendBuffer adds characters here, and getCharacters transcodes them and then empties the
     * buffer.
     */
    StringBuilder currentBuffer = new StringBuilder();
    boolean biblLink = false;
    String newElement = null;
    MarcRecord mr = null;
    boolean insertMARC = true;
    String measureQuantity = null;
    /**
     * Holds one column counter for each list that getMarkedText is currently rendering, with the
     * innermost list last. A cb element opens a new cell inside a list, and outside any list it
     * only produces a line break.
     */
    ArrayList<Integer> inList = new ArrayList<>();
    /**
     * Counts every cb element rendered in this parse, whether or not it is inside a list.
     */
    int columnCount = 0;
    /**
     * When a choice element is rendered, choiceLevel is set to the level of its children, and
     * every element child after the first gets a "/" before it. A value of -1 means no choice is
     * being rendered.
     */
    int choiceLevel = -1;
    boolean firstChoice = false;
    public static Hashtable<String, String> lb, pb, lg;

    /**
     * writeMARCIdentifier appends to this buffer, while trimRight and containsEOL look at its end.
     */
    StringBuilder insertBuffer = new StringBuilder();

    /**
     * Numbers the facsimile tables so that each div and table id in the output is distinct. It
     * starts at 1 and goes up by one for each facsimile handled.
     */
    int currentFacsimile = 1;
    /**
     * The trimmed text of the last non-blank piece passed to append, not counting anchors that
     * start with "<a name". append and emitBreak check how it ends before adding a break.
     */
    String lastAppend = "";
    /**
     * The nesting level at which the last work table was closed. A new work table at a shallower
     * level than this is preceded by a <br/>.
     */
    int levelNoLastEndTable = -1;
    /**
     * Loaded in parseTEI before parsing starts, so it is null while prepareParse runs. The keys
     * are the facsimile and zone ids looked up by _buildLink and buildLinkURL, and the values are
     * the image names placed in links and in doMappings output.
     */
    Hashtable<String, String> zoneMap = null;
    SAXParser saxParser;
    Config config;


    static {

        // initialize script
        try {
            // Runs once when the class loads. A failure here only prints a message, so the class
            // still loads with script left null.
            script = IOAssistance.readEntireFile("script.js", new String[] {});
        } catch (Exception ex) {
            System.out.println(String.format("Error reading script.js: %s", ex.getMessage()));
        }
        
        // The COLOR branch in getMarkedText uses the rend value itself as the CSS color. Because
        // "red" is the only COLOR key, that branch always produces color:red.
        rendAttributeValues.put("smallcap", RenderType.SMALLCAP);
        rendAttributeValues.put("red", RenderType.COLOR);
        rendAttributeValues.put("italic", RenderType.ITALIC);
        rendAttributeValues.put("small", RenderType.SMALL);
        rendAttributeValues.put("bold", RenderType.BOLD);

        onetag.put("lb", Boolean.TRUE);
        onetag.put("pb", Boolean.TRUE);
        onetag.put("catRef", Boolean.TRUE);
        onetag.put("graphic", Boolean.TRUE);
        onetag.put("cb", Boolean.TRUE);
        onetag.put("milestone", Boolean.TRUE);
        onetag.put("refState", Boolean.TRUE);
        onetag.put("caesura", Boolean.TRUE);
        onetag.put("link", Boolean.TRUE);
        onetag.put("anchor", Boolean.TRUE);

        embeddedTags.put("add", Boolean.TRUE);
        embeddedTags.put("biblScope", Boolean.TRUE);
        embeddedTags.put("catRef", Boolean.TRUE);
        embeddedTags.put("corr", Boolean.TRUE);
        embeddedTags.put("persName", Boolean.TRUE);
        embeddedTags.put("date", Boolean.TRUE);
        embeddedTags.put("desc", Boolean.TRUE);
        embeddedTags.put("del", Boolean.TRUE);
        embeddedTags.put("gap", Boolean.TRUE);
        embeddedTags.put("graphic", Boolean.TRUE);
        embeddedTags.put("sic", Boolean.TRUE);
        embeddedTags.put("unclear", Boolean.TRUE);
        embeddedTags.put("foreign", Boolean.TRUE);
        debugging = 0;

        lb = new Hashtable<>();
        pb = new Hashtable<>();
        lg = new Hashtable<>();
        
    }

    /**
     * Builds a handler for one file. The inputs are stored without checks, and the DOM state and
     * parser belong to this instance only.
     */
    public ParseTEI(String fileName, String extractionPath, BufferedWriter bw, ResourceInputStream ris, MarcRecord mr,
            Config config) throws Exception {
        this.ris = ris;
        this.mr = mr;
        this.fileName = fileName;
        this.config = config;
        File fn = new File(fileName);
        // File.getName keeps the last path component, so "/data/ms/x.xml" becomes "x.xml".
        shortName = fn.getName();
        theFileName = shortName;
        this.extractionPath = extractionPath;
        this.bw = bw;

        // The static check means only the first instance reads IndicSubjectClassification.xml, and
        // later instances reuse the table it produced.
        if (sc == null) {
            sc = new SubjectClassifications(new File("IndicSubjectClassification.xml"), config);
            classifications = sc.getClassifications();
        }

        pi = new PathInfo();

        // The factory is left with its default settings, so the parser is not namespace-aware.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        saxParser = factory.newSAXParser();

    }

    /**
     * Order matters here. prepareParse runs first, while zoneMap is still null, then the zone map
     * is loaded, and only then does parsing begin. Link-building code needs zoneMap, so it can
     * only run after this point. saxParser.parse sends all callbacks to this object.
     */
    public void parseTEI() throws Exception {
        prepareParse(saxParser);
        zoneMap = new ParseFacsimiles(fileName).getZoneMap();
        System.out.println(fileName);
        saxParser.parse(fileName, this);
    }

    // prepare parsing
    abstract void prepareParse(SAXParser saxParser) throws Exception;

    /**
     * Each path string passed to pi.handler must match, character for character, the dotted path
     * built by getPath, and the same paths are given to pi.put in reserveEntries. The decoNote
     * path gets "type" as its key attribute, which fits the decoNote[type='...'] paths used
     * elsewhere.
     */
    protected void setKeys() {
        pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote", "type");

        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc", new Handler_physDesc());
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier", new Handler_msIdentifierStruct());
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents", new Handler_msContents());
        // The additions path is tied to Handler_handDesc, and that handler reads both handDesc and
        // additions.
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions", new Handler_handDesc());
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc", new Handler_decoDesc());
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history", new Handler_history());
        pi.handler("TEI.teiHeader.profileDesc", new Handler_profileDesc());
        pi.handler("TEI.facsimile", new Handler_facsimile());
        pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist",
                new Handler_recordHist());
        pi.handler("TEI.text", new Handler_transcription());
    }

    /**
     * Writes lines of the form "name (line, counter): message". Any exception during the write,
     * including a null report writer, sends the same text to standard output.
     */
    protected void displayError(String message) {
        try {
            sivaErrorReport.write(String.format("%s (%d, %d): %s\n", theFileName, locator.getLineNumber(), debugging,
                    message));
        } catch (Exception ex) {
            System.out.format("Error in displayError: %s (%d, %d): %s\n", theFileName, locator.getLineNumber(),
                    debugging, message);
        }
    }

    public static void writeAllPaths(BufferedWriter bw) throws Exception  {
        PathInfo.writeStatistics(bw);
    }

    /**
     * Joins the stack with dots. For example, ["TEI", "teiHeader", "fileDesc"] becomes
     * "TEI.teiHeader.fileDesc", and an empty stack gives "".
     */
    protected String getPath() {
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String name : path) {
            sb.append(String.format("%s%s", delim, name));
            delim = ".";
        }

        return sb.toString();
    }

    protected void pushPath(String qname) {
        path.add(qname);
    }

    /**
     * Calling this on an empty stack throws IndexOutOfBoundsException, because the index becomes
     * -1.
     */
    protected String popPath() {
        int top = path.size() - 1;
        String s = path.get(top);

        path.remove(top);

        return s;
    }

    // error handling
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
        // The message holds the parser position and already ends in a newline, and displayError
        // adds another. The exception is then thrown again, so parsing stops at the first fatal
        // error.
        String message = String.format("%d:%d %s\n", locator.getLineNumber(), locator.getColumnNumber(),
                exception.getMessage());

        displayError(message);
        throw exception;
    }

    /**
     * Sets the current locator for locating elements. Used in displaying error
     * messages
     * 
     * @param locator
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        // empty
    }

    @Override
    public abstract void endDocument() throws SAXException;

    // get rid of incidents of
    // ...<br/> ...<br/>
    protected String transcriptionFixup(String s) {
        int len;

        // The loop repeats because one replaceAll pass does not catch overlapping runs. For
        // "...<br/>...<br/>...<br/>", the first pass merges the first pair and leaves
        // "...<br/>...<br/>", and the second pass leaves "...<br/>". The loop ends when a pass no
        // longer shortens the string.
        do {
            len = s.length();
            s = s.replaceAll("\\.\\.\\.<br/>\\s*\\.\\.\\.<br/>", "...<br/>");
        } while (s.length() != len);

        return s;
    }

    /**
     * Writes zoneMap as a JavaScript object named facsmap inside a script element. zoneMap must
     * already be loaded.
     */
    protected String doMappings() {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> en = zoneMap.keys();
        ArrayList<String> sortedKeys = new ArrayList<>();

        while (en.hasMoreElements()) {
            String key = en.nextElement();

            sortedKeys.add(key);
        }

        // Hashtable enumeration order is unspecified, so the keys are sorted to make the output
        // stable. For entries b→x.jpg and a→y.jpg the result is "var facsmap =
        // {\n\t'a':'y.jpg',\n\t'b':'x.jpg'};\n", and an empty map gives "{\n};".
        Collections.sort(sortedKeys);

        sb.append("<script type='text/javascript'>");
        sb.append("var facsmap = {\n");

        String delim = "\t";

        for (String key : sortedKeys) {
            sb.append(String.format("%s'%s':'%s'", delim, key, zoneMap.get(key)));
            delim = ",\n\t";
        }

        sb.append("};\n");
        sb.append("</script>");

        return sb.toString();
    }

    /**
     * Only an ampersand followed by a space is escaped, so entities already in the text such as
     * "&amp;" or "&#160;" stay intact. Every "--" becomes an en dash, including any run inside
     * longer hyphen sequences.
     */
    protected String fixup(String s) {
        s = s.replaceAll("& ", "&amp; ");
        s = s.replaceAll("--", "&ndash;"); // replace a double hyphen by an en dash in HTML

        return s;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // The parser from the default factory is not namespace-aware, so it does not report prefix
        // mappings to this method.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public abstract void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException;

    @Override
    public abstract void endElement(String uri, String localName, String qName) throws SAXException;

    @Override
    public abstract void characters(char[] ch, int start, int length) throws SAXException;

    /**
     * Adds an altIdentifier block to insertBuffer, starting with a newline. With tagLevel 3, the
     * outer lines are indented by four spaces and the idno line by six.
     */
    protected void writeMARCIdentifier(String type, String idno) throws Exception {
        String margin = getXMLIndentation(tagLevel - 1);
        String margin2 = margin + "  ";

        insertBuffer.append(String.format("\n%s<altIdentifier type='%s'>\n%s<idno>%s</idno>\n%s</altIdentifier>",
                margin, type, margin2, idno, margin));
    }

    /**
     * Removes every trailing character whose code is at or below a space, which covers spaces,
     * tabs, line breaks and other control characters. An empty buffer is left alone.
     */
    protected void trimRight() {
        int n = insertBuffer.length() - 1;

        while (n >= 0 && insertBuffer.charAt(n) <= ' ') {
            insertBuffer.deleteCharAt(n--);
        }
    }

    /**
     * Scans insertBuffer backwards. It returns true if a line break appears before a start tag
     * "<qName" followed by a space or '>', and false if that start tag comes first. A closing
     * "</qName" does not count, because '/' follows the '<'. For qName "idno", "<idno>\n<x" gives
     * true and "<idno>abc" gives false.
     */
    protected boolean containsEOL(String qName) {
        int namelen = qName.length();
        for (int n = insertBuffer.length() - 1; n > 0; --n) {
            char ch = insertBuffer.charAt(n);

            if (ch == '\n') {
                return true;
            } else if (ch == '<') {
                // A '<' too close to the start to hold the whole name ends the scan with false.
                if (n > namelen) {
                    int i = n + 1;
                    boolean found = true;

                    for (int j = 0; j < namelen; j++) {
                        if (insertBuffer.charAt(i++) != qName.charAt(j)) {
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
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Two spaces per level, so level 3 gives six spaces.
     */
    protected String getXMLIndentation(int level) {
        return xmlindent.substring(0, level * 2);
    }

    public void charactersExtract(char[] ch, int start, int length) throws Exception {
    }

    @Override
    public abstract void comment(char[] ch, int start, int length) throws SAXException;

    @Override
    public abstract void processingInstruction(String target, String data) throws SAXException;

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Whitespace the parser reports as ignorable is dropped and never reaches characters.
        return;
    }

    /**
     * Entries reserved for putting in XML tree
     *
     */
    protected void reserveEntries() {
        // Each path reserved here has a handler in setKeys, except that the objectDesc,
        // bindingDesc, sealDesc, accMat, handDesc and history paths are read by the physDesc,
        // additions and history handlers through pi.getXML.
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
     * Appends the value exactly as given, with no row or cell markup.
     */
    public void writeRow(StringBuilder sb, String value) {
        sb.append(value);
    }

    /**
     * With an empty label the row is always written. With a label, a blank value writes no row.
     * writeRow(sb, "Item", "42", 1) adds "<tr><td
     * valign='top'>&#160;&#160;&#160;Item:</td><td>42</td></tr>\n". Neither argument may be null.
     */
    public void writeRow(StringBuilder sb, String type, String value, int level) {
        if (type.length() == 0) {
            sb.append(String.format(rowTemplateNoLabel, value));
        } else if (value.trim().length() > 0) {
            // Level 0 gives an empty indentation, and each further level adds three &#160;
            // entities before the label.
            String indentation = getHTMLIndentation(level);
            sb.append(String.format(rowTemplate, indentation, type, value));
        }
    }

    /**
     * Has the same failure rule as getXMLIndentation: a negative level throws, and so does any
     * level that needs more of indent than it holds.
     */
    private String getHTMLIndentation(int level) {
        int len = 18 * level;

        return indent.substring(0, len);
    }

    public void writeRow(StringBuilder sb, String type, String value) {
        writeRow(sb, type, value, 0);
    }

    /**
     * Follows the same rules as writeRow but uses th cells and never indents. An empty label
     * writes the row even when the value is blank.
     */
    public void writeRowHeader(StringBuilder sb, String type, String value) {
        if (type.length() == 0) {
            sb.append(String.format(rowTemplateNoLabelHeader, value));
        } else if (value.trim().length() > 0) {
            sb.append(String.format(rowTemplateHeader, type, value));
        }
    }

    /**
     * Writes a DOM subtree as visible, escaped markup. writeStartTag leaves the start tag open,
     * and this method closes it with "&gt;" when there are children or "/&gt;" when empty. <a
     * x='1'/> becomes "&lt;a x='1'/&gt;" and <b>t</b> becomes "&lt;b&gt;t&lt;/b&gt;".
     */
    public void writeXML(Node node, StringBuilder sb) throws Exception {
        String tagName = writeStartTag(node, sb);
        NodeList list = node.getChildNodes();
        int len = list.getLength();

        if (len > 0) {
            sb.append("&gt;");
        }

        for (int i = 0; i < len; i++) {
            writeXML(list.item(i), sb);
        }

        if (tagName != null) {
            if (len == 0) {
                sb.append("/&gt;");
            } else {
                sb.append(String.format("&lt;/%s&gt;", tagName));
            }
        }
    }

    /**
     * Write the node as escaped XML inside a colored span
     * 
     * @param node
     * @param sb
     * @param backgroundColor
     * @param textColor
     */
    public void writeXML(Node node, StringBuilder sb, String backgroundColor, String textColor) throws Exception {
        sb.append(String.format("<span style='background-color:%s; color:%s'>", backgroundColor, textColor));
        writeXML(node, sb);
        sb.append("</span>");
    }

    /**
     * A text node is appended as it is, without escaping, and the method returns null so that
     * writeXML adds no closing tag. For an element, "&lt;name" and its attributes are written, and
     * the tag is left open for writeXML to close.
     */
    public String writeStartTag(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            sb.append(node.getTextContent());

            return null;
        } else {
            sb.append(String.format("&lt;%s", node.getNodeName()));

            NamedNodeMap atts = node.getAttributes();
            int len = atts.getLength();

            for (int i = 0; i < len; ++i) {
                Node att = atts.item(i);

                // Each attribute is written as name='value' with the value copied unchanged.
                sb.append(String.format(" %s='%s'", att.getNodeName(), att.getNodeValue()));
            }

            return node.getNodeName();
        }
    }

    /**
     * Any failure while finding the node is reported through displayError and the method returns
     * null. A missing attribute also gives null.
     */
    String getAttributeValue(XML xml, String path, String attname) {
        String value = null;

        try {
            Node node = xml.getNode(path);

            value = getAttributeValue(node, attname);
        } catch (Exception ex) {
            displayError(ex.getMessage());
        }

        return value;
    }

    /**
     * Returns null for a null node or a missing attribute. Text nodes have no attribute map, so
     * passing one causes an exception that is caught, reported as an error, and turned into null.
     */
    String getAttributeValue(Node node, String attname) {
        String value = null;

        try {
            if (node != null) {
                NamedNodeMap atts = node.getAttributes();
                Node att = atts.getNamedItem(attname);

                if (att != null) {
                    value = att.getNodeValue();
                }
            }
        } catch (Exception ex) {
            displayError(String.format("Error in getAttributeValue: %s", ex.getMessage()));
        }

        return value;
    }

    void append(StringBuilder sb, String s) {
        // A leading <br/> is dropped when the previous piece already ends a line: a break, an
        // opening td cell, a closing table or a closing h3. The cut removes the "<br/>" with the
        // whitespace before it.
        if (s.trim().startsWith("<br/>")) {
            if (lastAppend.endsWith("<br/>")) {
                // Cuts s just after its first "<br/>". For example, s = "  <br/>abc" after
                // lastAppend "x<br/>" becomes "abc", and s = "<br/>" becomes empty and so adds
                // nothing.
                s = s.substring(s.indexOf("<br/>") + 5);
            } else {
                reTD.reset(lastAppend);

                if (reTD.find()) {
                    s = s.substring(s.indexOf("<br/>") + 5);
                } else {
                    reTable.reset(lastAppend);

                    if (reTable.find()) {
                        s = s.substring(s.indexOf("<br/>") + 5);
                    } else {
                        reHeader.reset(lastAppend);

                        if (reHeader.find()) {
                            s = s.substring(s.indexOf("<br/>") + 5);
                        }
                    }
                }
            }
        }

        // "!!!" is a signal and is never appended. It removes the buffer's trailing whitespace,
        // and only when something was removed and the buffer then ends in ':', it adds back one
        // space. "Note:  \n" becomes "Note: ", while "Note:" stays as it is.
        if (s.equals("!!!")) {
            // get rid of trailing whitespace and insert a blank before an ending :
            int last = sb.length() - 1;
            int n = 0;

            for (int j = last; j >= 0 && Character.isWhitespace(sb.charAt(j)); --j) {
                ++n;
            }

            if (n > 0) {
                sb.setLength(sb.length() - n);
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ':') {
                    sb.append(" ");
                }
            }
        } else if (s.length() > 0) {
            // drop leading whitespace when the buffer ends with a non-breaking space
            if (Character.isWhitespace(s.charAt(0))) {
                String bfr = sb.toString();

                // Leading whitespace is removed only when the buffer ends in "&nbsp;" and holds
                // more than that one entity.
                if (bfr.length() > 6 && bfr.endsWith("&nbsp;")) {
                    // Adding '.' before trimming keeps the trailing whitespace and removes only
                    // the leading whitespace, and the '.' is cut off afterwards. "  ab " becomes "
                    // ab .", then "ab .", then "ab ".
                    s = (s + '.').trim();

                    s = s.substring(0, s.length() - 1);
                }
            }

            sb.append(s);
            s = s.trim();

            // Whitespace-only pieces and anchor pieces are still appended but do not replace
            // lastAppend, so an anchor between two breaks does not stop the second break from
            // being dropped.
            if (s.length() > 0 && !s.startsWith("<a name")) {
                lastAppend = s;
            }
        }
    }

    /**
     * Adds a break only if something has been appended before, the last piece does not already end
     * in <br/>, and it does not end in '.' or ','. lastAppend "folio 3" gets a break and "folio
     * 3." does not. The break also passes through append's own checks.
     */
    void emitBreak(StringBuilder sb) {
        if (lastAppend.length() > 0 && !lastAppend.endsWith("<br/>")) {
            char ch = lastAppend.charAt(lastAppend.length() - 1);

            if (ch != '.' && ch != ',') {
                append(sb, "<br/>");
            }
        }
    }

    private boolean checkDebugging(int n) {
        if (n == 84) {
            n = 84;

            return true;
        }
        return false;
    }

    /**
     * Renders a node and its subtree as HTML. The result is "" for a null node or for a node whose
     * name is not in ParseLayout.expectedTags, and such a name is printed only once per run. Text
     * children are transcoded in the inherited language. Element children go through ParseLayout's
     * ignore and markup rules or through the branches for specific names below, each of which
     * recurses with a longer context path. Any exception is reported, and the output built up to
     * that point is returned.
     */
    String getMarkedText(Node node, String parentlang, int level, String context) {
        if (node == null) {
            return "";
        }
        
        // Set only for the SMALLCAP rend, which wraps the output in h4 instead of a span.
        String closingElement = null; // inserted at end if matching <hi>

        String nn = node.getNodeName();

        if (ParseLayout.expectedTags.get(nn) == null) {
            if (errorTags.get(nn) == null) {
                System.out.format("Unexpected tag: %s\n", nn);
                errorTags.put(nn, Boolean.TRUE);
            }
            return "";
        }

        boolean isFragment = false;
        String subContext = "";
        String lastseg = "";
        StringBuilder sb = new StringBuilder();
        MarkupInfo markupInfo = null;

        try {
            // Each visit increments the shared counter, which makes the counter in error lines
            // grow with the number of nodes rendered.
            checkDebugging(++debugging);

            // A "#document" root is the parsed chunk that _contentSection passes in. Its children
            // keep the caller's context instead of having "#document" added to it.
            isFragment = node.getNodeName().equals("#document");

            NamedNodeMap atts = node.getAttributes();
            Node rendAttribute = null;

            if (atts != null) {
                rendAttribute = atts.getNamedItem("rend");
            }

            boolean isSpan = false;

            // A rend value not in rendAttributeValues adds no wrapper, and its children are
            // rendered as usual.
            if (rendAttribute != null) {
                String rend = rendAttribute.getNodeValue();

                if (rendAttributeValues.get(rend) != null) {
                    RenderType renderType = rendAttributeValues.get(rend);

                    if (renderType == RenderType.COLOR) {
                        isSpan = true;
                        append(sb, String.format("<span style='color:%s'>", rend));
                    } else if (renderType == RenderType.ITALIC) {
                        isSpan = true;
                        append(sb, String.format("<span style='font-style:italic'>"));
                    } else if (renderType == RenderType.SMALL) {
                        isSpan = true;
                        append(sb, String.format("<span style='font-size:10pt'>"));
                    } else if (renderType == RenderType.BOLD) {
                        isSpan = true;
                        append(sb, "<span style='font-weight:bold'>");
                    } else if (renderType == RenderType.SMALLCAP) {
                        append(sb, "<h4>");

                        closingElement = "</h4>";
                    }
                }
            }

            // The node's own xml:lang takes precedence, and otherwise the caller's language is
            // used. The result is used for the text children and as the default for each child
            // element.
            String lang = getLanguage(node, parentlang);
            NodeList list = node.getChildNodes();
            int len = list.getLength();

            for (int i = 0; i < len; i++) {
                checkDebugging(++debugging);

                node = list.item(i);
                markupInfo = null; // just in case

                // DOM elements have a null node value, while text nodes do not. Only element
                // children of the choice element being rendered take part: the first one clears
                // firstChoice and each later one is preceded by "/". For example,
                // <choice><sic>a</sic><corr>b</corr></choice> gives "a/b".
                if (node.getNodeValue() == null && level == choiceLevel) {
                    if (firstChoice) {
                        firstChoice = false;
                    } else {
                        append(sb, "/");
                    }
                }

                String _lang = getLanguage(node, lang);
                String nodeName = node.getNodeName();

                if (nodeName.equals("title")) {
                    nodeName = "title"; // temporary breakpoint
                }

                boolean isTextNode = node.getNodeType() == Node.TEXT_NODE;

                if (!isTextNode) {
                    // The anchor is written before the ignore check, so an element that is ignored
                    // still leaves its anchor in the output.
                    String id = getAttributeValue(node, "xml:id");

                    if (id != null && !ParseLayout.styleOverridden) {
                        append(sb, String.format("<a name='%s'></a>", id));
                    }

                    // For example, context "TEI.text" and child "div" give subContext
                    // "TEI.text.div". ParseLayout uses this path to choose markup.
                    if (isFragment) {
                        subContext = context;
                    } else {
                        subContext = String.format("%s.%s", context, node.getNodeName());
                    }

                    checkDebugging(debugging);

                    // An ignored element adds nothing to the output, and its before and after
                    // markup is also skipped.
                    if (ParseLayout.ignoreElement(node, subContext, style)) {
                        continue;
                    }

                    // May be null. When it is not, before is emitted first, format if present
                    // replaces the element's normal rendering, and after is emitted last.
                    markupInfo = ParseLayout.getMarkup(node, subContext, style);
                } else if (isTextNode) {
                    String text = node.getNodeValue();

                    if (lang != null) {
                        text = Main.transcode(text, lang);
                    }

                    append(sb, text);

                    markupInfo = null; // no 'after' elements since we encountered a text element

                    continue; // avoid else clause
                }

                // An element with an unexpected name is reported once per name, and its whole
                // content is dropped from the output.
                if (ParseLayout.expectedTags.get(nodeName) == null) {
                    if (errorTags.get(nodeName) == null) {
                        System.out.format("Unexpected tag: %s\n", nodeName);
                        errorTags.put(nodeName, Boolean.TRUE);
                    }

                    markupInfo = null;
                } else {
                    if (markupInfo != null) {
                        if (markupInfo.before.size() > 0) {
                            append(sb, markupInfo.format(pi, style, node, markupInfo.before, subContext));
                        }

                        // Once the format markup has produced the output, the element's own branch
                        // and its after markup are skipped.
                        if (markupInfo.format.size() > 0) {
                            append(sb, markupInfo.format(pi, style, node, markupInfo.format, subContext));

                            markupInfo = null; // we handled this
                            continue;
                        }
                    }

                    // get_bibl chooses its own language, so the _lang passed here has no effect on
                    // the result.
                    if (nodeName.equals("bibl")) {
                        append(sb, get_bibl(node, _lang, level, subContext));
                    } else if (nodeName.equals("ref")) {
                        // processRef writes its link straight into sb rather than through append,
                        // so lastAppend does not change to reflect the link.
                        processRef(node, sb, lang, level, subContext);
                    } else if (nodeName.equals("locus")) {
                        // The locus text is always read with language "eng", and a blank locus
                        // adds no link.
                        LocusInfo li = get_locus(node, "eng");

                        if (li.locus.trim().length() > 0) {
                            append(sb, li.buildLink());
                        }
                    } else if (nodeName.equals("seg")) {
                        String seg = getMarkedText(node, lang, level + 1, subContext);

                        append(sb, seg);

                        // lastseg holds the last character of the previous seg in this call. Its
                        // starting value "" is also treated as contained, so the first seg here is
                        // always followed by a blank.
                        if ("aAiIuUfFxXeEoOMH".contains(lastseg)) {
                            append(sb, " ");
                        }

                        // Math.max guards against an empty seg: substring(0) then gives "", and
                        // lastseg goes back to its starting value.
                        lastseg = seg.substring(Math.max(seg.length() - 1, 0));
                    } else if (nodeName.equals("pb")) {
                        // Only page breaks with no type or type "folio" produce output. facs
                        // "#f12" becomes "f12", is shown as "f.12", and is linked in green. A facs
                        // of just "#" is skipped.
                        String type = getAttributeValue(node, "type");

                        if (type == null || type.equals("folio")) {
                            String facs = getAttributeValue(node, "facs");

                            if (facs != null && facs.length() > 1) {
                                facs = facs.substring(1);

                                String text = facs.replace("f", "f.");

                                append(sb, _buildLink(facs, text, "green"));
                            }
                        }
                    } else if (nodeName.equals("cb")) {
                        // Inside a list, the first cb opens a cell, and every later cb closes the
                        // previous cell and opens a new one, with the innermost counter tracking
                        // how many have opened. Outside any list, a cb becomes a line break.
                        int last = inList.size() - 1;

                        if (last >= 0) {
                            int col = inList.get(last);

                            if (col > 0) {
                                append(sb, "</td>");
                            }

                            inList.set(last, col + 1);
                            append(sb, "<td valign='top'>");
                        } else {
                            emitBreak(sb);
                        }

                        ++columnCount;
                    } else if (nodeName.equals("list")) {
                        // A new zero counter is pushed so that cb elements in this list open cells
                        // in the row started here. The counter is removed again once the list's
                        // contents are rendered, and the closing markup ends the last cell, the
                        // row and the table.
                        inList.add(0);
                        append(sb, "<table border='1' style='border-collapse:collapse;border:0px;margin:0px;'>\n<tr>\n");
                        append(sb, getMarkedText(node, _lang, level + 1, subContext));
                        append(sb, "</td></tr>\n</table>\n");
                        inList.remove(inList.size() - 1);
                    } else if (nodeName.equals("choice")) {
                        // alternatives are separated by a slash
                        choiceLevel = level + 1;
                        // choiceLevel and firstChoice are instance fields, so the recursive call
                        // for the choice's children sees them. choiceLevel goes back to -1 after
                        // that call, and later siblings get no separator.
                        firstChoice = true;

                        append(sb, getMarkedText(node, _lang, level + 1, subContext));

                        choiceLevel = -1;
                    } else if (nodeName.equals("dimensions")) {
                        // formatDimensions gives one sentence naming each child element with its
                        // value and unit.
                        append(sb, formatDimensions(node));
                    } else {
                        append(sb, getMarkedText(node, _lang, level + 1, subContext));
                    }

                    if (markupInfo != null) {
                        if (markupInfo.after.size() > 0) {
                            append(sb, markupInfo.format(pi, style, node, markupInfo.after, subContext));
                        }

                        markupInfo = null;
                    }
                }
            }

            // Closes whatever the rend attribute opened. An exception skips this step, so a span
            // or h4 may be left open in the returned text.
            emitEnding(sb, isSpan, closingElement);
        } catch (Exception ex) {
            displayError(String.format("Error in getMarkedText: %s", ex.getMessage()));
        }

        String text = sb.toString();

        if (text.contains("The addition covers")) {
            return text;
        }

        return text;
    }

    /**
     * Only one wrapper can be open, because the SMALLCAP branch never sets isSpan.
     */
    private void emitEnding(StringBuilder sb, boolean isSpan, String endElement) {
        if (isSpan) {
            append(sb, "</span>");
        } else if (endElement != null) {
            append(sb, endElement);
        }
    }

    /**
     * Records a file name for a context only the first time that context is seen, so later files
     * do not overwrite the entry.
     */
    private void savePath(Node node, Hashtable<String, String> h, String context) {
        if (h.get(context) == null) {
            h.put(context, theFileName);
        }
    }

    /**
     * For <dimensions unit="cm"><height>30</height><width>10</width></dimensions> the result is
     * "Dimensions: height 30cm, width 10cm.". The unit follows the value with no space, text
     * children are skipped, and a node without element children gives "Dimensions: .".
     */
    private String formatDimensions(Node node) {
        StringBuilder sb = new StringBuilder();
        String unit = "";

        if (node.getAttributes().getNamedItem("unit") != null) {
            unit = node.getAttributes().getNamedItem("unit").getNodeValue();
        }

        sb.append("Dimensions: ");

        NodeList list = node.getChildNodes();
        int len = list.getLength();
        String delim = "";

        for (int i = 0; i < len; i++) {
            Node _node = list.item(i);
            if (_node.getNodeType() == Node.TEXT_NODE) {
                continue;
            } else {
                sb.append(delim);
                delim = ", ";
                sb.append(String.format("%s %s%s", _node.getNodeName().trim(), _node.getTextContent(), unit));
            }
        }

        sb.append(".");

        return sb.toString();
    }

    /**
     * Writes a link built from the target attribute, with the ref's rendered content as link text.
     * The target is rewritten by its prefix: a text directory path becomes a LoadText URL, an xml
     * directory path goes through buildHTMLLink, "http:" is kept, and anything else without '#'
     * gets one added. A missing or empty target is reported, and the ref is shown as escaped red
     * XML instead.
     */
    private void processRef(Node node, StringBuilder sb, String parentlang, int level, String context) throws Exception {
        Node tn = node.getAttributes().getNamedItem("target");

        if (tn != null && tn.getNodeValue().length() > 0) {
            String tgt = tn.getNodeValue();

            if (tgt.equals("#s7.i")) {
                tgt = "#s7.i";
            }

            if (tgt != null && tgt.length() > 0) {
                // For example, Main.textSubdirectory + "abc.txt#p3" becomes
                // "../LoadText?text=abc&anchor=p3#p3". A target with the prefix but no '#' is
                // reported and kept unchanged.
                if (tgt.startsWith(Main.textSubdirectory)) {
                    reText.reset(tgt);

                    if (reText.find()) {
                        tgt = buildTextLink(reText.getGroup(1), reText.getGroup(2));
                    } else {
                        displayError(String.format("ref target '%s' has unknown text directory. Used as is\n", tgt));
                    }
                } else if (tgt.startsWith(Main.xmlSubdirectory)) {
                    // Used only in buildHTMLLink's fallback, where group 1 is the part after the
                    // directory prefix.
                    Regex re = new Regex(tgt, Main.xmlSubdirectory + "(.*)");

                    if (re.find()) {
                        tgt = buildHTMLLink(tgt, re);
                    } else {
                        displayError(String.format("ref target '%s' has unknown xml directory. Used as is\n", tgt));
                    }
                } else if (tgt.startsWith("http:")) {
                    tgt = String.format("%s", tgt);
                } else if (tgt.charAt(0) != '#') {
                    // Reported only once per file name for the whole run, but every such target
                    // still gets its '#'.
                    if (missingPoundSign.get(theFileName) == null) {
                        missingPoundSign.put(theFileName, Boolean.TRUE);
                        displayError(String.format("At least one ref target '%s' is missing #. One added.", tgt));
                    }
                    tgt = "#" + tgt;
                }
            }

            // An xml:lang on the ref replaces the inherited language for the link text.
            Node lang = node.getAttributes().getNamedItem("xml:lang");

            if (lang != null) {
                parentlang = lang.getNodeValue();
            }

            // The content is rendered at the ref's own level, not one deeper, and uses the context
            // the caller passed in.
            String linktext = getMarkedText(node, parentlang, level, context);

            // Targets starting with '#' become a call to the page's localReference function. URLs
            // that contain "javascript:", which come from buildHTMLLink's fallback, are shown red
            // in a window named broken. All other URLs open in the window named text.
            if (tgt.charAt(0) == '#') {
                sb.append(String.format("<a href='javascript:localReference(\"%s\")'>%s</a>", tgt, linktext));
            } else {
                if (!tgt.contains("javascript:")) {
                    sb.append(String.format("<a target='text' href='%s'>%s</a>", tgt, linktext));
                } else {
                    sb.append(String.format("<a target='broken' style='color:red' href='%s'>%s</a>", tgt, linktext));
                }
            }
        } else {
            // The ref's markup is shown escaped, white on red, so the problem is visible in the
            // output page.
            displayError("Missing or empty target attribute of ref element. Search for <ref ...");

            writeXML(node, sb, "red", "white");
        }
    }

    /**
     * With "xml/cat.xml#a", reHTML gives Main.htmlServer + "?html=cat#a", and without the anchor
     * it gives "?html=cat". If reHTML does not match, the displayHTML fallback uses the part re
     * captured after the directory with every "xml" replaced by "html", or, when re is null, the
     * raw target.
     */
    private String buildHTMLLink(String tgt, Regex re) {
        reHTML.reset(tgt);

        if (reHTML.find()) {
            if (reHTML.getGroup(2) != null) {
                tgt = String.format("%s?html=%s%s", Main.htmlServer, reHTML.getGroup(1), reHTML.getGroup(2));
            } else {
                tgt = String.format("%s?html=%s", Main.htmlServer, reHTML.getGroup(1));
            }
        } else if (re != null) {
            tgt = String.format("javascript:displayHTML(\"%s\")", re.getGroup(1).replaceAll("xml", "html"));
        } else {
            tgt = String.format("javascript:displayHTML(\"%s\")", tgt);
        }

        return tgt;
    }

    /**
     * Scans the children, stopping once both a title and a p child have been found. The result is
     * false only when both are present, so a node with just one of them, or neither, counts as
     * quotable.
     */
    private boolean isQuotable(Node node) {
        NodeList list = node.getChildNodes();
        int len = list.getLength();
        boolean hasTitle = false;
        boolean hasParagraph = false;

        for (int i = 0; i < len && !(hasTitle && hasParagraph); i++) {
            Node _node = list.item(i);
            String nodeName = _node.getNodeName();

            if (nodeName.equals("title")) {
                hasTitle = true;
            } else if (nodeName.equals("p")) {
                hasParagraph = true;
            }
        }

        return !hasTitle || !hasParagraph;
    }

    /**
     * Determine whether a node exists
     * 
     * @param node
     * @param name
     */
    boolean nodeExists(Node node, String name) throws Exception {
        // Beyond finding a match, the first match must also have at least one child node, so an
        // empty element such as <colophon/> counts as absent.
        NodeList _list = XML.getRelativeNodeList(node, name);

        return _list != null && _list.getLength() > 0 && _list.item(0).getChildNodes().getLength() > 0;
    }

    /**
     * Get current language associated the node. If missing, use actual value of
     * parentLang
     * 
     * @param node
     * @param lang the parent language
     * @return
     */
    String getLanguage(Node node, String lang) {
        NamedNodeMap atts = node.getAttributes();

        if (atts != null && atts.getNamedItem("xml:lang") != null) {
            return atts.getNamedItem("xml:lang").getNodeValue();
        } else {
            return lang;
        }
    }

    /**
     * Returns one builder per output row. The first row starts with the element name capitalized
     * and a space, such as "Binding ", and each condition child starts a new row with "Condition
     * ". Callers split each row at its first space into label and value.
     */
    ArrayList<StringBuilder> get_seal_or_bindingDesc(Node node, String type, String parentlang, int level,
            String context) {
        ArrayList<StringBuilder> lines = new ArrayList<>();
        StringBuilder workingElement = new StringBuilder();
        String lang = getLanguage(node, parentlang);
        String nodeName = node.getNodeName();

        workingElement.append(String.format("%c%s ", Character.toUpperCase(nodeName.charAt(0)), nodeName.substring(1)));
        lines.add(workingElement);

        NodeList list = node.getChildNodes();
        int len = list.getLength();

        for (int i = 0; i < len; i++) {
            Node _node = list.item(i);

            // Plain text children are appended without transcoding, unlike p and other element
            // children, which go through getMarkedText.
            if (_node.getNodeType() == Node.TEXT_NODE) {
                workingElement.append(_node.getTextContent());
            } else {
                String _lang = getLanguage(_node, lang);
                nodeName = _node.getNodeName();
                String subContext = String.format("%s.%s", context, nodeName);

                if (nodeName.equals("p")) {
                    workingElement.append(getMarkedText(_node, _lang, level + 1, subContext));
                } else if (nodeName.equals("condition")) {
                    // After a condition, workingElement points to the new row, so any content
                    // after the condition is added to the Condition row instead of the first row.
                    workingElement = new StringBuilder("Condition   ");

                    lines.add(workingElement);

                    String condition = getMarkedText(_node, _lang, level + 1, subContext);

                    if (condition.trim().length() > 0) {
                        // emitBreak looks at lastAppend, which at this point ends with the
                        // condition text just rendered, so the break usually goes in before the
                        // text unless that text ended in '.' or ','.
                        emitBreak(workingElement);
                        workingElement.append(String.format("%s", condition));
                    }
                } else {
                    workingElement.append(getMarkedText(_node, _lang, level + 1, subContext));
                }
            }
        }

        return lines;
    }

    /**
     * Like get_seal_or_bindingDesc, but it builds rows for foliation or collation. The first row
     * starts with the capitalized element name, and formula and signatures children each start a
     * new row. Text children are trimmed and surrounded by blanks. Links to locus and ref children
     * are added in place, and other elements are written as " name text ".
     */
    ArrayList<StringBuilder> get_foliation(Node node, String lang, int level, String context) {
        ArrayList<StringBuilder> lines = new ArrayList<>();
        StringBuilder workingElement = new StringBuilder();
        String _lang = getLanguage(node, lang);
        NodeList list = node.getChildNodes();
        int len = list.getLength();
        String id = getAttributeValue(node, "xml:id");
        String nodeName = node.getNodeName();

        workingElement.append(String.format("%c%s ", Character.toUpperCase(nodeName.charAt(0)), nodeName.substring(1)));
        lines.add(workingElement);

        if (id == null) {
            id = "";
        }

        for (int i = 0; i < len; i++) {
            Node _node = list.item(i);
            String subContext = String.format("%s.%s", context, _node.getNodeName());

            // The check is on the lang parameter, but the text is transcoded with _lang, which
            // also reflects the element's own xml:lang.
            if (_node.getNodeType() == Node.TEXT_NODE) {
                String text = _node.getTextContent().trim();

                if (text.length() > 0) {
                    if (lang != null) {
                        text = Main.transcode(text, _lang);
                    }

                    workingElement.append(" ");
                    workingElement.append(text);
                    workingElement.append(" ");
                }
            } else if (_node.getNodeName().equals("formula")) {
                workingElement = new StringBuilder("Formula ");

                lines.add(workingElement);

                String formula = getMarkedText(_node, _lang, level + 1, subContext);

                if (formula.trim().length() > 0) {
                    // If the element has xml:id "fol1", the formula "1-10" gives the row "Formula
                    // (fol1) 1-10 ".
                    workingElement.append(String.format("%s%s ", id.length() == 0 ? "" : String.format("(%s) ", id),
                            formula));
                }
            } else if (_node.getNodeName().equals("signatures")) {
                workingElement = new StringBuilder("Signatures ");

                lines.add(workingElement);

                String mt = getMarkedText(_node, _lang, level + 1, subContext).trim();

                if (mt.length() > 0) {
                    workingElement.append(String.format("%s ", mt));
                }
            } else if (_node.getNodeName().equals("locus")) {
                workingElement.append(get_locus(_node, "eng").buildLink());
            } else if (_node.getNodeName().equals("ref")) {
                StringBuilder sb = new StringBuilder();

                try {
                    processRef(_node, sb, lang, level + 1, subContext);

                    workingElement.append(sb.toString());
                } catch (Exception ex) {
                    // If processRef throws, the ref is written as plain " ref text " and the row
                    // is kept.
                    workingElement.append(String.format(" %s %s ", _node.getNodeName(),
                            getMarkedText(_node, _lang, level + 1, subContext)));
                }
            } else {
                workingElement.append(String.format(" %s %s ", _node.getNodeName(),
                        getMarkedText(_node, _lang, level + 1, subContext)));
            }
        }

        return lines;
    }

    /**
     * Copies the locus attributes into a LocusInfo and reads its text with get_xtext. from and to
     * are normalized with TextFormatter.normalizeID, and facs is normalized and split by setfacs.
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
            // The first character of the scheme is dropped, so scheme "#modern" gives "(modern
            // foliation scheme) " followed by the locus text.
            li.locus = String.format("(%s foliation scheme) %s", li.scheme.substring(1), li.locus);
        }

        return li;
    }

    /**
     * Renders a bibliographic reference. A corresp attribute turns each text piece into a link,
     * biblScope children with from or to become image or text links, and other children are
     * rendered with getMarkedText. Without corresp, the trimmed result is wrapped in parentheses,
     * for example "(Author 1990)".
     */
    String get_bibl(Node node, String parentlang, int level, String context) {
        StringBuilder sb = new StringBuilder();
        String corresp = null;

        try {
            // The caller's language is ignored: rendering starts from "eng" unless the bibl
            // element has its own xml:lang.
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
            int len = list.getLength();

            for (int i = 0; i < len; i++) {
                Node _node = list.item(i);

                if (_node.getNodeType() == Node.TEXT_NODE) {
                    String text = _node.getTextContent();

                    if (text.length() > 0) {
                        if (parentlang != null) {
                            text = Main.transcode(text, parentlang);
                        }

                        // Each non-empty text child becomes its own link to the same corresp
                        // target, built with no fallback regex, so a corresp that is not in xml/
                        // form becomes a displayHTML call on the raw value.
                        if (corresp != null) {
                            String tgt = buildHTMLLink(corresp, null);

                            append(sb, String.format("<a target='html' href='%s'>%s</a>", tgt, text));
                        } else {
                            append(sb, text);
                        }
                    }
                } else if (_node.getNodeName().equals("biblScope")) {
                    String from = getAttributeValue(_node, "from");

                    if (from == null) {
                        from = getAttributeValue(_node, "to");
                    }

                    String value = _node.getTextContent().trim();

                    if (from != null) {
                        // For references that start with "editions", the last four characters are
                        // replaced with ".jpg". For example, "editions/p1.png" becomes
                        // "name=editions/p1.jpg" on Main.manuscriptServer.
                        if (from.startsWith("editions")) {
                            from = from.substring(0, from.length() - 4);

                            append(sb, String.format("<a target='image' href='%s?name=%s.jpg'>%s</a>",
                                    Main.manuscriptServer, from, value));
                        } else {
                            reText.reset(from);

                            if (reText.find()) {
                                String tgt = buildTextLink(reText.getGroup(1), reText.getGroup(2));

                                append(sb, String.format(" <a target='text' href='%s'>%s</a> ", tgt, value));
                            } else {
                                // If neither text pattern matches, the value is still shown, as a
                                // red link in a window named broken, so that the reference is not
                                // lost.
                                reTextNoType.reset(from);

                                if (reTextNoType.find()) {
                                    String tgt = buildTextLink(reTextNoType.getGroup(1), reTextNoType.getGroup(2));

                                    append(sb, String.format(" <a target='text' href='%s'>%s</a> ", tgt, value));
                                } else {
                                    append(sb, String.format(
                                            " <a target='broken' style='color:red' href='javascript:displayText(\"%s\")'>%s</a> ",
                                            from, value));
                                }
                            }
                        }
                    } else {
                        append(sb, value);
                    }
                } else {
                    String subContext = String.format("%s.%s", context, _node.getNodeName());
                    String _lang = getLanguage(_node, parentlang);

                    append(sb, getMarkedText(_node, _lang, level + 1, subContext));
                }
            }
        } catch (Exception ex) {
            displayError(String.format("Error in get_bibl: %s", ex.getMessage()));
        }

        String s = sb.toString().trim();

        // Only the no-corresp form is wrapped, and an empty result stays empty.
        if ((corresp == null) && s.length() > 0) {
            s = String.format("(%s)", s);
        }

        return s;
    }

    /**
     * For height 30, width 20 and unit cm, the result is "30 x 20 cm (h x w)". A missing unit is
     * shown as "?", and a missing height or width child becomes an empty string in its place.
     */
    String get_dimensions(Node node, String lang) throws Exception {
        String _lang = getLanguage(node, lang);
        String unit = getAttributeValue(node, "unit");

        if (unit == null) {
            unit = "?";
        }

        Node _node = XML.getRelativeNode(node, "height");
        String height = get_xtext(_node, _lang);

        _node = XML.getRelativeNode(node, "width");
        String width = get_xtext(_node, _lang);

        return String.format("%s x %s %s (h x w)", height, width, unit);
    }

    /**
     * Returns "" when the path lookup fails, after reporting the error.
     */
    String get_xtext(XML xml, String path, String parentlang) {
        String value = "";

        try {
            Node node = xml.getNode(path);

            value = get_xtext(node, parentlang);
        } catch (Exception ex) {
            displayError(String.format("Error in get_xtext: %s", ex.getMessage()));
        }

        return value;
    }

    /**
     * Joins the node's text children, transcoded in the node's language. Any child element is
     * written as escaped XML, and the whole result is then reported as unexpected. A null node
     * gives "".
     */
    String get_xtext(Node node, String lang) {
        boolean unknown = false;
        StringBuilder sb = new StringBuilder();
        try {
            if (node != null) {
                lang = getLanguage(node, lang);

                NodeList list = node.getChildNodes();
                int len = list.getLength();

                for (int i = 0; i < len; i++) {
                    node = list.item(i);

                    if (node.getNodeType() == Node.TEXT_NODE) {
                        String text = node.getNodeValue();

                        if (lang != null) {
                            text = Main.transcode(text, lang);
                        }

                        sb.append(text);
                    } else {
                        unknown = true;
                        writeXML(node, sb);
                    }
                }
            }
        } catch (Exception ex) {
            displayError(String.format("Error in get_xtext: %s", ex.getMessage()));
        }

        if (unknown) {
            displayError(String.format("In get_xtext, unexpected element: %s", sb.toString()));
        }

        return sb.toString();
    }

    /**
     * Writes a Second folio row and a Signatures row for each witDetail found. A missing secFol or
     * signatures child renders as "", and writeRow then skips that row. level controls
     * indentation, and levelx is the level passed to getMarkedText.
     */
    void witnessDetail(StringBuilder sb, Node node, String label, int level, int levelx, String context)
            throws Exception {

        NodeList _list = XML.getRelativeNodeList(node, "witDetail");

        if (_list == null) {
            return;
        }

        int _len = _list.getLength();

        for (int j = 0; j < _len; j++) {
            Node _node = _list.item(j);
            Node secFol = XML.getRelativeNode(_node, "secFol");
            String val;

            // Each child's language comes only from its own xml:lang, never from an ancestor.
            val = getMarkedText(secFol, secFol == null ? null : getLanguage(secFol, null), levelx, context + ".secFol");
            writeRow(sb, "Second&#160;folio", val, level);

            Node signatures = XML.getRelativeNode(_node, "signatures");

            val = getMarkedText(signatures, signatures == null ? null : getLanguage(signatures, null), levelx, context + ".signatures");
            writeRow(sb, "Signatures", val, level);
        }
    }

    /**
     * Writes labelled rows for content sections such as rubric or incipit. With a path, each
     * matching child of node gets a row, and with a null path node itself does. style is replaced
     * by ParseLayout's override for the path or node name and restored before returning, and the
     * ParseLayout override flag is then cleared.
     */
    void contentSection(StringBuilder sb, Node node, String context, String path, String label, int level)
            throws Exception {
        Style oldStyle = style;
        String key = path;

        if (key == null) {
            key = node.getNodeName();
        }

        // The override is chosen before any rendering, so it applies to every matched node in this
        // call.
        style = ParseLayout.overrideStyle(key, style);

        // For context "X.msItemStruct" and a rubric child, the row is rendered with context
        // "X.msItemStruct.rubric".
        if (path != null) {
            NodeList _list = XML.getRelativeNodeList(node, path);

            if (_list != null) {
                int _len = _list.getLength();

                for (int j = 0; j < _len; j++) {
                    Node _node = _list.item(j);

                    if (path.equals("rubric")) {
                        Node type = _node.getAttributes().getNamedItem("type");

                        // A typed rubric labels itself, e.g. "initial" → "Initial&#160;rubric".
                        // The label then carries over to later rubrics in the same loop that have
                        // no type.
                        if (type != null) {
                            label = String.format("%s&#160;rubric", capitalizeFirstLetter(type.getNodeValue()));
                        }
                    }

                    _contentSection(sb, _node, label, level, String.format("%s.%s", context, _node.getNodeName()));
                }
            }
        } else {
            _contentSection(sb, node, label, level, String.format("%s.%s", context, node.getNodeName()));
        }

        // The flag is set to false, not back to its earlier value, so each call ends with anchors
        // for xml:id enabled again.
        ParseLayout.styleOverridden = false;
        style = oldStyle;
    }

    /**
     * Renders the node with no inherited language at level 0. If References.hasInplaceAttribute
     * names an attribute for this element, every whitespace-separated value is looked up in
     * References.xmlidContent under theFileName + value, and the content found is added to the
     * same row.
     */
    void _contentSection(StringBuilder sb, Node _node, String label, int level, String context) throws Exception {
        String val;
        val = getMarkedText(_node, null, 0, context);

        String name = _node.getNodeName();
        String refatt = References.hasInplaceAttribute.get(name);

        if (refatt != null) {
            Node tn = _node.getAttributes().getNamedItem(refatt);

            if (tn != null) {
                String value = tn.getNodeValue();
                // For example, an attribute value "#a #b" leads to lookups of theFileName + "#a"
                // and theFileName + "#b". A value that is not found is reported and skipped.
                String[] attvalues = value.split("\\s+");

                if (attvalues.length > 1) {
                    checkDebugging(++debugging);
                }

                for (String attvalue : attvalues) {
                    // append to val the contents of the xml:id
                    XMLChunk chunk = References.xmlidContent.get(String.format("%s%s", theFileName, attvalue));

                    if (chunk == null) {
                        displayError(String.format("%s is not accessible", attvalue));
                    } else {
                        // The chunk's XML is parsed again and rendered from its document root, in
                        // the chunk's language and under the chunk's own path. getMarkedText
                        // treats that root as a fragment.
                        StringReader sr = new StringReader(chunk.xml);
                        XML xml = new XML(sr);
                        Node refnode = xml.getNode("/");

                        val += getMarkedText(refnode, chunk.language, 0, chunk.path);
                    }
                }
            }
        }

        // One row holds the node's text and all the referenced content after it. writeRow drops
        // the row when a non-empty label has a blank value.
        writeRow(sb, label, val, level);
    }

    public void appendBuffer(String s) {
        currentBuffer.append(s);
    }

    /**
     * Drains currentBuffer only when a language is on the stack. For example, with stack ["x"] and
     * buffer "abc", the method returns Main.transcode("abc", "x") and empties the buffer.
     */
    public String getCharacters() {
        int top = languageStack.size() - 1;

        if (top >= 0) {
            String language = languageStack.get(languageStack.size() - 1);
            String s = currentBuffer.toString();

            currentBuffer.setLength(0);

            return Main.transcode(s, language);
        } else {
            return "";
        }
    }

    /**
     * Builds the Manuscript Identifiers table from msIdentifier: collection, item number,
     * repository, institution, a combined location, and one Catalog and Item pair for each catalog
     * altIdentifier. Nothing is written when msIdentifier is absent or no row has content.
     */
    class Handler_msIdentifierStruct implements ElementHandler {

        @Override
        public void process(String path) {
            String val = null;
            StringBuilder sb = new StringBuilder();

            try {
                Node identifierNode = pi.getXML("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");

                if (identifierNode == null) {
                    return;
                }

                Node _node = XML.getRelativeNode(identifierNode, "collection");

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

                // "?" marks a missing part of the location. The Location row is written unless all
                // three parts are missing, so a missing region appears as "A, ?, C".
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

                if (!(settlement.equals("?") && region.equals("?") && country.equals("?"))) {
                    val = String.format("%s, %s, %s", settlement, region, country);

                    writeRow(sb, "Location", val);
                }

                // Catalog rows come after the main identifiers, and each catalog altIdentifier
                // adds its own Catalog row and Item row.
                NodeList list = XML.getRelativeNodeList(identifierNode, "altIdentifier[@type='catalog']");

                if (list != null) {
                    int len = list.getLength();

                    for (int i = 0; i < len; i++) {
                        _node = list.item(i);

                        Node nodeCatalog = XML.getRelativeNode(_node, "collection");

                        if (nodeCatalog != null) {
                            val = get_xtext(nodeCatalog, null);
                            writeRow(sb, "Catalog", val);
                        }

                        Node nodeIdno = XML.getRelativeNode(_node, "idno");

                        if (nodeIdno != null) {
                            val = get_xtext(nodeIdno, null);
                            writeRow(sb, "Item", val);
                        }
                    }
                }

                // The heading and table are added only when at least one row was written, since
                // writeRow skips labelled rows with blank values.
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
     * Builds the Contents section. Each top-level msItemStruct or msItem is numbered in document
     * order starting from 1, and nested items get dotted numbers such as "2.1". msItemStruct rows
     * appear in a fixed order, while msItem rows follow the order of the document.
     */
    class Handler_msContents implements ElementHandler {

        @Override
        public void process(String path) {
            // A single counter is shared by both element kinds, so a mixed sequence is numbered 1,
            // 2, 3 in document order.
            int workNumber = 1;

            StringBuilder sb = new StringBuilder();

            try {
                final String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents";
                Node contentNode = pi.getXML(context);
                NodeList list = contentNode.getChildNodes();
                int len = list.getLength();

                for (int i = 0; i < len; ++i) {
                    Node node = list.item(i);

                    if (node.getNodeName().equals("msItemStruct")) {
                        processItemStruct(node, sb, 0, "", workNumber++, context + ".msItemStruct");
                    } else if (node.getNodeName().equals("msItem")) {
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

        /**
         * Returns null when the node has no attribute map or no type attribute.
         */
        String getType(Node node) {
            NamedNodeMap attributes = node.getAttributes();

            if (attributes != null) {
                Node typeAttribute = attributes.getNamedItem("type");

                if (typeAttribute != null) {
                    return typeAttribute.getNodeValue();
                }
            }

            return null;
        }

        /**
         * Writes a work table with a fixed row order: Locus, Author, Title, Part, rubric, incipit,
         * explicit, final rubric, colophon, note, filiation, witness details, then Language. After
         * the table is closed, nested msItemStruct children are rendered one level deeper with a
         * dotted prefix.
         */
        private void processItemStruct(Node node, StringBuilder sb, int levelno, String prefix, int workNumber,
                String context) {
            try {
                if (node != null) {
                    // For example, if work 1.1 at level 1 closed the last table and work 2 at
                    // level 0 starts now, 1 > 0, so a break goes before the new table.
                    if (levelNoLastEndTable > levelno) {
                        sb.append("<br/>");
                    }

                    sb.append("<table>\n");

                    // Only defective="false", in any letter case, counts as complete. A missing
                    // attribute or any other value shows "(incomplete)".
                    String val = getAttributeValue(node, "defective");
                    boolean complete = false;

                    if (val != null) {
                        complete = val.toLowerCase().equals("false");
                    }

                    String status;

                    if (complete) {
                        status = " (complete)";
                    } else {
                        status = " (incomplete)";
                    }

                    // For prefix "2." and number 1 at level 1, the heading reads "Work&#160;2.1
                    // (incomplete)" after three &#160; entities. The built string is used again as
                    // a format string.
                    sb.append(String.format(String.format("<h4>%sWork&#160;%s%s</h4>\n", getHTMLIndentation(levelno),
                            String.format("%s%d", prefix, workNumber), status)));

                    // find locus (if any)
                    Node _node = XML.getRelativeNode(node, "locus");

                    if (_node != null) {
                        LocusInfo li = get_locus(_node, "en");
                        String link = li.buildLink();

                        writeRow(sb, "Locus", link, levelno);
                    }

                    // find author (if any)
                    _node = XML.getRelativeNode(node, "author");

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, context + ".author");

                        // If the author element renders blank, the text of its persName child is
                        // used instead, read with get_xtext.
                        if (val.trim().length() == 0) {
                            // try persName
                            _node = XML.getRelativeNode(node, "author/persName");

                            if (_node != null) {
                                val = get_xtext(_node, null);
                            }
                        }

                        writeRow(sb, "Author", val, levelno);
                    }

                    // find main title (if any)
                    _node = XML.getRelativeNode(node, "title[@type='main']");

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, context + ".title");
                        writeRow(sb, "Title", val, levelno);
                    }

                    // find part (if any)
                    NodeList list = XML.getRelativeNodeList(node, "title[@type='part']");

                    if (list != null) {
                        int len = list.getLength();

                        for (int i = 0; i < len; i++) {
                            _node = list.item(i);
                            val = getMarkedText(_node, null, 0, context + ".title");
                            writeRow(sb, "Part", val, levelno);
                        }
                    }

                    // display rubric
                    contentSection(sb, node, context, "rubric", "Rubric", levelno);

                    // display incipit
                    contentSection(sb, node, context, "incipit", "Incipit", levelno);

                    // display explicit
                    contentSection(sb, node, context, "explicit", "Explicit", levelno);

                    // display final rubric
                    contentSection(sb, node, context, "finalRubric", "Final&#160;rubric", levelno);

                    // display colophon
                    if (nodeExists(node, "colophon")) {
                        // Colophon is the only section checked with nodeExists first, so an empty
                        // colophon element writes no row.
                        contentSection(sb, node, context, "colophon", "Colophon", levelno);
                    }

                    // display note
                    contentSection(sb, node, context, "note", "Note", levelno);

                    // display filiation (if any)
                    contentSection(sb, node, context, "filiation", "Filiation", levelno);

                    witnessDetail(sb, node, "Second folio", levelno, 0, context);

                    // find textLang (if any)
                    _node = XML.getRelativeNode(node, "textLang");

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, context + ".textLang");
                        writeRow(sb, "Language", val, levelno);
                    }

                    sb.append("</table>\n");
                    // Recorded before the nested works are rendered, so the first nested table at
                    // a deeper level gets no leading break.
                    levelNoLastEndTable = levelno;

                    // get embedded structures (if any)
                    list = XML.getRelativeNodeList(node, "msItemStruct");

                    int len = list.getLength();

                    for (int i = 0; i < len; i++) {
                        _node = list.item(i);

                        // Nested works are numbered from 1 within their parent. For parent "2"
                        // this gives 2.1, 2.2 and so on.
                        processItemStruct(_node, sb, levelno + 1, String.format("%s%d.", prefix, workNumber), i + 1,
                                context + ".msItemStruct");
                    }
                }
            } catch (Exception ex) {
                displayError(String.format("Handler_msContents failed with: %s", ex.getMessage()));
            }
        }

        /**
         * Writes a work table whose rows follow the order of the children. When a nested
         * msItemStruct or msItem appears, the open table is closed and the nested work is
         * rendered, and any later ordinary child opens a new table for this work.
         */
        private void processItem(Node node, StringBuilder sb, int levelno, String prefix, int workNumber,
                String context) {
            try {
                if (node != null) {
                    // For <msItem><title type='main'/><msItem/><note/></msItem>, the output is a
                    // table with the title, the nested work, then a second table with the note.
                    boolean sectionEnded = false; // has the current table been closed?
                    int subWorkNumber = 1;

                    if (levelNoLastEndTable > levelno) {
                        sb.append("<br/>");
                    }

                    sb.append("<table>\n");

                    String val = getAttributeValue(node, "defective");
                    boolean complete = false;

                    if (val != null) {
                        complete = val.toLowerCase().equals("false");
                    }

                    String status;

                    if (complete) {
                        status = " (complete)";
                    } else {
                        status = " (incomplete)";
                    }

                    sb.append(String.format(String.format("<h4>%sWork&#160;%s%s</h4>\n", getHTMLIndentation(levelno),
                            String.format("%s%d", prefix, workNumber), status)));

                    NodeList list = node.getChildNodes();
                    int len = list.getLength();

                    for (int i = 0; i < len; ++i) {
                        Node _node = list.item(i);
                        String nodeName = _node.getNodeName();

                        if (nodeName.equals("#text")) {
                            continue;
                        } else {
                            String subContext = String.format("%s.%s", context, nodeName);

                            // Nested items do not reopen the table, so consecutive nested works
                            // follow one another without an empty table between them.
                            if (sectionEnded) {
                                if (!(nodeName.equals("msItemStruct") || nodeName.equals("msItem"))) {
                                    if (levelNoLastEndTable > levelno) {
                                        sb.append("<br/>");
                                    }

                                    sb.append("<table>\n");
                                    sectionEnded = false;
                                }
                            }

                            // Each recognized child name gets its own branch below, and any other
                            // name writes nothing.
                            if (nodeName.equals("locus")) {
                                LocusInfo li = get_locus(_node, "en");
                                String link = li.buildLink();

                                writeRow(sb, "Locus", link, levelno);
                            } else if (nodeName.equals("author")) {
                                val = getMarkedText(_node, null, 0, subContext);

                                if (val.trim().length() == 0) {
                                    _node = XML.getRelativeNode(_node, "persName");

                                    if (_node != null) {
                                        val = get_xtext(_node, null);
                                    }
                                }

                                writeRow(sb, "Author", val, levelno);
                            } else if (nodeName.equals("title")) {
                                String type = getType(_node);
                                String label = null;

                                if ("main".equals(type)) {
                                    label = "Title";
                                } else if ("part".equals(type)) {
                                    label = "Part";
                                }

                                // Titles with a type other than main or part, or with no type,
                                // write no row.
                                if (label != null) {
                                    val = getMarkedText(_node, null, 0, subContext);
                                    writeRow(sb, label, val, levelno);
                                }
                            } else if (nodeName.equals("rubric")) {
                                String type = getType(_node);
                                String label = null;

                                // A typed rubric gets its own label, for example type "initial"
                                // gives "Initial&#160;rubric", and an untyped one is labelled
                                // "Rubric".
                                if (type != null) {
                                    label = String.format("%s&#160;rubric", capitalizeFirstLetter(type));
                                } else {
                                    label = "Rubric";
                                }

                                // With a null path, contentSection renders the child itself under
                                // context + "." + the child's name.
                                contentSection(sb, _node, context, null, label, levelno);
                            } else if (nodeName.equals("incipit")) {
                                contentSection(sb, _node, context, null, "Incipit", levelno);
                            } else if (nodeName.equals("explicit")) {
                                contentSection(sb, _node, context, null, "Explicit", levelno);
                            } else if (nodeName.equals("finalRubric")) {
                                contentSection(sb, _node, context, null, "Final&#160;rubric", levelno);
                            } else if (nodeName.equals("colophon")) {
                                contentSection(sb, _node, context, null, "Colophon", levelno);
                            } else if (nodeName.equals("note")) {
                                contentSection(sb, _node, context, null, "Note", levelno);
                            } else if (nodeName.equals("filiation")) {
                                contentSection(sb, _node, context, null, "Filiation", levelno);
                            } else if (nodeName.equals("textLang")) {
                                val = getMarkedText(_node, null, 0, subContext);
                                writeRow(sb, "Language", val, levelno);
                            } else if (nodeName.equals("witDetail") && _node == XML.getRelativeNode(node, "witDetail")) {
                                // witnessDetail writes the rows of every witDetail, so only the first calls it.
                                witnessDetail(sb, node, "Second folio", levelno, 0, subContext);
                            } else if (nodeName.equals("msItemStruct")) {
                                // The table is closed only once before a run of nested works, and
                                // levelNoLastEndTable records that it was closed at this level.
                                if (!sectionEnded) {
                                    sb.append("</table>\n");
                                    levelNoLastEndTable = levelno;
                                    sectionEnded = true;
                                }

                                processItemStruct(_node, sb, levelno + 1, String.format("%s%d.", prefix, workNumber),
                                        subWorkNumber, subContext);
                                ++subWorkNumber;
                            } else if (nodeName.equals("msItem")) {
                                if (!sectionEnded) {
                                    sb.append("</table>\n");
                                    levelNoLastEndTable = levelno;
                                    sectionEnded = true;
                                }

                                processItem(_node, sb, levelno + 1, String.format("%s%d.", prefix, workNumber),
                                        subWorkNumber, subContext);

                                ++subWorkNumber;
                            }
                        }
                    }

                    // Closes the last table unless a nested work already closed it and no ordinary
                    // child reopened it.
                    if (!sectionEnded) {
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
     * "initial" gives "Initial". An empty string throws, because there is no first character.
     */
    private String capitalizeFirstLetter(String s) {
        return String.format("%c%s", Character.toUpperCase(s.charAt(0)), s.substring(1));
    }

    /**
     * Builds the Physical description table. All rows depend on objectDesc being present: form,
     * material, watermark, extent, dimensions, foliation, collation, condition, bindings, seals,
     * accompanying material and layout. Without objectDesc nothing is written, even if bindingDesc
     * or sealDesc exist.
     */
    class Handler_physDesc implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                StringBuilder sb = new StringBuilder();
                final String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc";
                Node objectDescNode = pi.getXML(context);

                if (objectDescNode != null) {
                    String val = getAttributeValue(objectDescNode, "form");

                    // The form value's first letter is capitalized, so "codex" gives "Codex".
                    // Values shorter than two characters write no row.
                    if (val != null && val.length() > 1) {
                        writeRow(sb, "Form",
                                String.format("%c%s", Character.toUpperCase(val.charAt(0)), val.substring(1)));
                    }

                    // Relative paths use slashes, so the context given to getMarkedText looks like
                    // "…objectDesc.supportDesc/support/material".
                    String subContext = String.format("supportDesc/support/material");
                    Node _node = XML.getRelativeNode(objectDescNode, subContext);

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
                        writeRow(sb, "Material", val);
                    }

                    subContext = String.format("supportDesc/support/watermark");
                    _node = XML.getRelativeNode(objectDescNode, subContext);

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));
                        writeRow(sb, "Watermark", val);
                    }

                    subContext = String.format("supportDesc/extent/measure");
                    _node = XML.getRelativeNode(objectDescNode, subContext);

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, String.format("%s.%s", context, subContext));

                        // An empty extent writes no row. writeRow would also skip a value that is
                        // only whitespace.
                        if (val.length() > 0) {
                            writeRow(sb, "Extent", val);
                        }
                    }

                    _node = XML.getRelativeNode(objectDescNode, "supportDesc/extent/dimensions");

                    if (_node != null) {
                        val = get_dimensions(_node, null);
                        writeRow(sb, "Dimension", val);
                    }

                    subContext = String.format("supportDesc/foliation");
                    NodeList list = XML.getRelativeNodeList(objectDescNode, subContext);

                    if (list != null) {
                        int len = list.getLength();

                        for (int i = 0; i < len; i++) {
                            _node = list.item(i);

                            // Every line from get_foliation starts with a word and a space, so the
                            // split always gives two fields. "Foliation " splits into
                            // ["Foliation", ""].
                            ArrayList<StringBuilder> lines = get_foliation(_node, null, 0, subContext);
                            boolean first = true;
                            String label = null;

                            for (StringBuilder line : lines) {
                                // "Foliation " splits into ["Foliation", ""]. writeRow then drops
                                // the blank value. Every line after the first gets a label
                                // indented by three &nbsp;.
                                String[] fields = line.toString().split(" ", 2);

                                if (first) {
                                    label = fields[0];
                                    first = false;
                                } else {
                                    label = String.format("&nbsp;&nbsp;&nbsp;%s", fields[0]);
                                }

                                // A blank value drops the row, so a foliation with only a formula
                                // shows just the indented Formula row.
                                writeRow(sb, label, fields[1]);
                            }
                        }
                    }

                    subContext = String.format("supportDesc/collation");
                    _node = XML.getRelativeNode(objectDescNode, subContext);

                    if (_node != null) {
                        ArrayList<StringBuilder> lines = get_foliation(_node, null, 0, subContext);

                        for (StringBuilder line : lines) {
                            // Collation rows keep the plain element name as the label, with no
                            // indentation on continuation rows.
                            String[] fields = line.toString().split(" ", 2);

                            writeRow(sb, fields[0], fields[1]);
                        }
                    }

                    subContext = String.format("supportDesc/condition");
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
                            int len = list.getLength();

                            for (int i = 0; i < len; i++) {
                                _node = list.item(i);

                                // Each binding element becomes its own group of rows, first
                                // labelled with its capitalized name.
                                formatSealOrBindingDesc(sb, _node, "Binding", null, 0,
                                        String.format("%s.%s", subContext, _node.getNodeName()));
                            }
                        }
                    }

                    subContext = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.sealDesc";
                    Node sealDescNode = pi.getXML(subContext);

                    if (sealDescNode != null) {
                        list = XML.getRelativeNodeList(sealDescNode, "seal");

                        if (list != null) {
                            int len = list.getLength();

                            for (int i = 0; i < len; i++) {
                                _node = list.item(i);

                                formatSealOrBindingDesc(sb, _node, "Seal", null, 0,
                                        String.format("%s.%s", subContext, _node.getNodeName()));
                            }
                        }
                    }

                    subContext = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.accMat";
                    Node accMatNode = pi.getXML(subContext);

                    if (accMatNode != null) {
                        // Accompanying material is rendered in the language of its own xml:lang,
                        // if it has one.
                        val = getMarkedText(accMatNode, getLanguage(accMatNode, null), 0, subContext);
                        writeRow(sb, "Accompanying material", val);
                    }

                    subContext = "layoutDesc/layout";
                    list = XML.getRelativeNodeList(objectDescNode, subContext);

                    if (list != null) {
                        int len = list.getLength();

                        for (int i = 0; i < len; i++) {
                            _node = list.item(i);
                            // Each layout element gets its own Layout row.
                            val = getMarkedText(_node, null, 0,
                                    String.format("%s.%s.%s", context, subContext, _node.getNodeName()));
                            writeRow(sb, "Layout", val);
                        }
                    }
                }

                // The heading and table are added only when at least one row has content.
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
         * Splits each line from get_seal_or_bindingDesc at its first space. The first label is the
         * capitalized element name, such as "Seal", and later labels are indented by three &nbsp;.
         * Blank values produce no row.
         */
        private void formatSealOrBindingDesc(StringBuilder sb, Node node, String type, String parentlang, int level,
                String context) {
            ArrayList<StringBuilder> lines = get_seal_or_bindingDesc(node, "Binding", null, 0, context);
            boolean first = true;
            String label = null;

            for (StringBuilder line : lines) {
                String[] fields = line.toString().split(" ", 2);

                if (first) {
                    label = fields[0];
                    first = false;
                } else {
                    label = String.format("&nbsp;&nbsp;&nbsp;%s", fields[0]);
                }

                writeRow(sb, label, fields[1]);
            }
        }
    }

    /**
     * Builds the Hands table from handDesc: a Summary row, one numbered row per handNote ("Hand
     * 1", "Hand 2", …), then the additions. Additions are only rendered when handDesc is present.
     */
    class Handler_handDesc implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                String val = null;
                StringBuilder sb = new StringBuilder();

                String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc";
                Node node = pi.getXML(context);

                if (node != null) {
                    Node _node = XML.getRelativeNode(node, "summary");

                    if (_node != null) {
                        val = getMarkedText(_node, null, 0, context + ".summary");
                        writeRow(sb, "Summary", val);
                    }

                    NodeList list = XML.getRelativeNodeList(node, "handNote");

                    if (list != null) {
                        int len = list.getLength();

                        for (int i = 0; i < len; i++) {
                            _node = list.item(i);
                            String _lang = getLanguage(_node, null);
                            val = getMarkedText(_node, _lang, 0,
                                    String.format("%s.handNote.%s", context, _node.getNodeName()));
                            // Rows are numbered by position among the handNote matches, starting
                            // at 1.
                            writeRow(sb, String.format("Hand %d", i + 1), val);
                        }
                    }

                    // The context variable is reused for the additions path, which has its own
                    // handler key in setKeys.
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
     * Builds the Decoration table from the three typed decoNote entries, always in the order
     * Color, Border, Illustration, whatever their order in the document. Each note is rendered in
     * its own xml:lang.
     */
    class Handler_decoDesc implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                String val = null;
                StringBuilder sb = new StringBuilder();

                String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='color']";
                Node node = pi.getXML(context);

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
     * Builds the History table from origin, provenance and acquisition, in that fixed order. A
     * missing part writes no row.
     */
    class Handler_history implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                String val = null;
                StringBuilder sb = new StringBuilder();

                String context = "TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin";
                Node node = pi.getXML(context);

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
     * Builds the Subject headings table: one SubjectLC row per item in the LCSH keyword list, then
     * at most one SubjectSL row from the first catRef.
     */
    class Handler_profileDesc implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                Node _node = null;
                String val = null;
                StringBuilder sb = new StringBuilder();

                String context = "TEI.teiHeader.profileDesc";
                Node node = pi.getXML(context);

                if (node != null) {
                    String subContext = "textClass/keywords[@scheme='#LCSH']/list/item";
                    NodeList list = XML.getRelativeNodeList(node, subContext);

                    if (list != null) {
                        val = null;
                        _node = null;

                        int len = list.getLength();

                        for (int i = 0; i < len; i++) {
                            _node = list.item(i);
                            val = getMarkedText(_node, getLanguage(_node, null), 0,
                                    String.format("%s.%s.%s", context, subContext, _node.getNodeName()));
                            writeRow(sb, "SubjectLC", val);
                        }
                    }

                    _node = XML.getRelativeNode(node, "textClass/catRef");

                    if (_node != null) {
                        String target = getAttributeValue(_node, "target");

                        if (target != null) {
                            // For target "#x1", group 1 is "x1", which is then looked up in
                            // classifications. An unknown id, or a target without '#', ends up as
                            // "".
                            Regex re = new Regex(target, "#(.*)$");

                            if (re.find()) {
                                target = re.getGroup(1);

                                target = classifications.get(target);
                            } else {
                                target = null;
                            }
                        }

                        if (target == null) {
                            target = "";
                        }

                        String scheme = getAttributeValue(_node, "scheme");

                        if (scheme != null) {
                            scheme = String.format("(%s)", scheme);
                        } else {
                            scheme = "";
                        }

                        // The row is written when either part is present. For a target that maps
                        // to "Grammar" with scheme "#s", the value is "Grammar (#s)".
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
     * Builds the Facsimile section: an anchor for the facsimile's xml:id, a heading, and a
     * numbered scrolling table with one row per surface. When any surface has two or more zones,
     * each row also gets a cell of zone image links.
     */
    class Handler_facsimile implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                if (checkDebugging(debugging)) {
                }

                StringBuilder sbZone = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                Node node = pi.getXML("TEI.facsimile");
                // Read before the null check, but getAttributeValue returns null for a null node,
                // so a missing facsimile produces no anchor.
                String xmlid = ParseTEI.this.getAttributeValue(node, "xml:id");

                if (xmlid != null) {
                    sb.append(String.format("<a name='%s'/>", xmlid));
                }

                if (node != null) {
                    String id = "";

                    if (node.getAttributes().getNamedItem("xml:id") != null) {
                        id = node.getAttributes().getNamedItem("xml:id").getNodeValue();
                        // "images2" becomes "&nbsp;(work 2)" in the heading.
                        id = String.format("&nbsp;(%s)", id.replace("images", "work "));
                    }

                    // The counter goes up for each facsimile, so several facsimiles in one output
                    // get the distinct ids tableScroller1, tableScroller2, and so on.
                    sb.append(String.format("<div id='tableScroller%d'>\n", currentFacsimile));
                    sb.append(String.format("<table id='facsTable%d' border='0'>", currentFacsimile));
                    ++currentFacsimile;
                    sb.append("<tr><th>Whole image</th>");

                    NodeList list = XML.getRelativeNodeList(node, "surface");
                    // In one-column mode, zones are not shown at all and only whole-surface
                    // graphics are linked.
                    int columns = countColumnsNeeded(list);

                    if (columns == 2) {
                        sb.append("<th>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>");
                        sb.append("<th>Individual pages</th>");
                    }

                    sb.append("</tr>\n");

                    int len = list.getLength();

                    for (int i = 0; i < len; i++) {
                        // The zone buffer is cleared for each surface so that zone links do not
                        // carry over to the next row.
                        sbZone.setLength(0);

                        Node surface = list.item(i);

                        sb.append("<tr>\n");

                        NodeList surfaceChildren = surface.getChildNodes();
                        int numSurfaceChildren = surfaceChildren.getLength();
                        int numZones = 0;

                        for (int j = 0; j < numSurfaceChildren; ++j) {
                            Node surfaceChild = surfaceChildren.item(j);
                            String childName = surfaceChild.getNodeName();

                            if (childName.equals("graphic")) {
                                sb.append("<td>");
                                buildLink(surfaceChild, sb);
                                sb.append("</td>");
                            } else if (columns == 2 && childName.equals("zone")) {
                                // The spacer cell and the opening zone cell are added before the
                                // first zone only, and later zones add their links to the same
                                // cell.
                                if (numZones == 0) {
                                    sbZone.append("<td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>");
                                }
                                ++numZones;

                                buildLink(XML.getRelativeNode(surfaceChild, "graphic"), sbZone);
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

                    // By this point sb always holds the div and table markup, so the heading is
                    // added whenever a facsimile element exists.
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
     * Determine how many columns are needed for an HTML table
     * 
     * @return
     */
    private int countColumnsNeeded(NodeList list) {
        // Returns 2 as soon as any surface has two or more zone children, and 1 otherwise. A
        // surface with a single zone does not switch the table to two columns.
        int len = list.getLength();

        for (int i = 0; i < len; i++) {
            Node surface = list.item(i);
            NodeList surfaceChildren = surface.getChildNodes();
            int numSurfaceChildren = surfaceChildren.getLength();
            int numZones = 0;

            for (int j = 0; j < numSurfaceChildren; ++j) {
                Node surfaceChild = surfaceChildren.item(j);
                String childName = surfaceChild.getNodeName();

                if (childName.equals("zone")) {
                    ++numZones;
                }
            }

            if (numZones > 1) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * A graphic without xml:id, or a null node, adds nothing. The text of a desc child, if any,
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
     * The id is trimmed before the lookup. A known id gets a black cropped-image link from
     * _buildLink, and an unknown one gets a red link that calls displayImage with the id.
     */
    private String buildLinkURL(String id, String desc) {
        id = id.trim();

        String url = zoneMap.get(id);

        if (url != null) {
            return _buildLink(id, desc, "black");
        } else {
            return String.format("<a style='color:red' href=\"javascript:displayImage('%s')\">%s</a>", id, desc);
        }
    }

    /**
     * Renders the text element twice: first by text structure, visible, then by manuscript layout,
     * hidden. A button is placed before them to switch between the two. The button is added even
     * when both renderings are empty.
     */
    class Handler_transcription implements ElementHandler {

        @Override
        public void process(String path) {
            transcription.append(
                    "<br/><button id='btnToggle' onclick='toggleTranscription()'>Show manuscript layout</button><br/>");

            _process(Style.TEXT_STRUCTURE, "text structure");
            _process(Style.MANUSCRIPT_LAYOUT, "manuscript layout");
        }

        /**
         * Sets style so that getMarkedText and ParseLayout render in the given style, and always
         * sets it back to HEADER afterwards, even after an error, because that line runs after the
         * catch.
         */
        private void _process(Style s, String desc) {
            style = s;

            try {
                StringBuilder sb = new StringBuilder();
                StringBuilder sb1 = new StringBuilder();
                String context = "TEI.text";
                Node node = pi.getXML(context);

                if (node != null) {
                    // The default language applies unless the text element has its own xml:lang.
                    String lang = "sa-Latn-x-KH";

                    if (node.hasAttributes()) {
                        Node attlang = node.getAttributes().getNamedItem("xml:lang");

                        if (attlang != null) {
                            lang = attlang.getNodeValue();
                        }
                    }

                    append(sb, getMarkedText(node, lang, 0, context));

                    if (sb.toString().trim().length() > 0) {
                        // Only the manuscript-layout div starts hidden, and the toggle button is
                        // meant to reveal it.
                        if (s == Style.MANUSCRIPT_LAYOUT) {
                            append(sb1, String.format("<div id='%s' style='display:none'>\n", s.toString()));

                            transcription.append(sb1.toString());
                        } else {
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

            style = Style.HEADER;
        }
    }

    /**
     * Adds a Record history heading and one Revised row taken from the date of the last change
     * element only. The row is appended straight after the heading, with no table around it.
     */
    class Handler_recordHist implements ElementHandler {

        @Override
        public void process(String path) {
            try {
                Node node = pi.getXML(
                        "TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist");

                if (node != null) {
                    NodeList list = XML.getRelativeNodeList(node, "change");

                    if (list != null) {
                        int len = list.getLength();

                        if (len > 0) {
                            Node _node = list.item(len - 1);

                            _node = XML.getRelativeNode(_node, "date");

                            if (_node != null) {
                                changes.append("<h3>Record history</h3>");
                                // The value starts with a blank, but writeRow checks the trimmed
                                // value, so an empty date still writes no row.
                                writeRow(changes, "Revised", String.format(" %s", _node.getTextContent()));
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
     * Make a link to a text
     * 
     * @param text
     * @param anchor
     * @return
     */
    private String buildTextLink(String text, String anchor) {
        // The text name loses everything from its last dot on, so "abc.txt" with anchor "p3" gives
        // "../LoadText?text=abc&anchor=p3#p3". An empty anchor gives just "../LoadText?text=abc".
        int idx = text.lastIndexOf(".");

        if (idx != -1) {
            text = text.substring(0, idx);
        }

        if (anchor.length() == 0) {
            return String.format("../LoadText?text=%s", text);
        } else {
            return String.format("../LoadText?text=%s&anchor=%s#%s", text, anchor, anchor);
        }
    }

    /**
     * Links a facsimile id to a cropped image. The file name and the image name both lose their
     * extensions first. An id missing from zoneMap gives placeholder text "[[facs=...,
     * locus=...]]" instead of a link.
     */
    private String _buildLink(String facs, String locus, String color) {
        String url = zoneMap.get(facs);

        if (url == null) {
            return String.format("[[facs=%s, locus=%s]]", facs, locus);
        } else {
            // If zoneMap maps "f12" to "img/f12.jpg" and theFileName is "ms1.xml", the href
            // becomes Main.manuscriptServer + "?type=cropped&file=ms1&image=img/f12".
            reNoExtension.reset(url);

            if (reNoExtension.find()) {
                url = reNoExtension.getGroup(1);
            }

            reNoExtension.reset(theFileName);

            String fn = theFileName;

            if (reNoExtension.find()) {
                fn = reNoExtension.getGroup(1);
            }

            return String.format("<a style='color:%s' target='image' href='%s?type=cropped&file=%s&image=%s'>%s</a>",
                    color, Main.manuscriptServer, fn, url, locus);
        }
    }

    /**
     * Holds the attributes and text of one locus element, filled in by get_locus. buildLink
     * chooses the first available source of a link: target, then facs, then from.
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
         * A null facs leaves both fields null. Otherwise every '#' is removed after normalization
         * and the rest is split on whitespace, so "#f1 #f2" gives two ids.
         */
        void setfacs(String facs) {
            if (facs != null) {
                facs = TextFormatter.normalizeID(facs);
                this.facs = facs.replace("#", "");
                this.facList = this.facs.split("\\s+");
            }
        }

        /**
         * With target, the link goes there with the locus text. With one facs id, there is one
         * image link, and with two ids there are two image links joined by an en dash, each
         * labelled by formatFolioID. With three or more ids, the plain id text is returned without
         * links. With only from, a red displayImage link is made, and with nothing at all the
         * result is "?".
         */
        public String buildLink() {
            if (target != null) {
                return String.format("<a href='%s'>%s</a>", target, locus);
            } else if (facs != null) {
                if (facList.length == 1) {
                    return _buildLink(facs, locus, "black");
                } else if (facList.length == 2) {
                    // For ids "f12" and "f14", the output reads "f. 12–f. 14", each part linking
                    // to its own image.
                    String link1 = _buildLink(facList[0], formatFolioID(facList[0]), "black");
                    String link2 = _buildLink(facList[1], formatFolioID(facList[1]), "black");

                    return String.format("%s&ndash;%s", link1, link2);
                } else {
                    // Three or more ids are returned as plain text with no links.
                    return facs;
                }
            } else if (from != null) {
                // "f" is added before the from value, so from "3r" calls displayImage('f3r').
                return String.format("<a style='color:red' href=\"javascript:displayImage('f%s')\">%s</a>", from,
                        locus);
            } else {
                return "?";
            }
        }
    }

    /**
     * Ids longer than two characters whose second character is not '.' have their first character
     * replaced by "f. ", so "f12" becomes "f. 12". Ids like "f.12" and short ids like "f1" are
     * returned unchanged.
     */
    public String formatFolioID(String id) {
        if (id.length() > 2 && id.charAt(1) != '.') {
            return "f. " + id.substring(1);
        }
        return id;
    }
}
