/*
 * Converts one TEI manuscript XML file in one of three modes, and all the work runs inside the
 * constructor, which starts a SAX parse with this object as the handler. INSERT copies elements,
 * attributes, text, comments and processing instructions back out as XML under ./HTML. EXTRACT
 * records per-path statistics in the shared PathInfo and copies only the subtree under a dotted
 * extraction path to the caller's writer. FORMAT feeds every event into PathInfo, whose registered
 * handlers build HTML fragments in per-section buffers that endDocument writes in a fixed order.
 * Marked-up fields are rendered through ParseDocument with Rewrite_default, which tracks each
 * element's language so text can be transcoded.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.ResourceInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ParseTEI extends DefaultHandler2
{
  /**
   * Two-cell table row: the first cell holds the label followed by a colon, and the second holds
   * the value exactly as given.
   */
  public static final String rowTemplate = "<tr><td valign='top'>%s:</td><td>%s</td></tr>\n";
  /**
   * Mode codes for actionType. 1 copies the document out as XML, 2 renders it as an HTML page, and
   * 3 gathers statistics and copies out one subtree.
   */
  public static final int ACTION_INSERT = 1;
  public static final int ACTION_FORMAT = 2;
  public static final int ACTION_EXTRACT = 3;

  /**
   * Static, so pi and pd are replaced by each FORMAT or EXTRACT construction, and writeAllPaths
   * reads whichever PathInfo was built last.
   */
  private static PathInfo pi;
  private static ParseDocument pd;
  public static String target = "deva";
  /**
   * The constructor hands this stream to PathInfo so it can read its resources.
   */
  ResourceInputStream ris;
  /**
   * Number shown in each "Work n" heading; it starts at 1 and goes up once for each msItemStruct
   * handled.
   */
  int workNumber = 1;
  String currentDirectory;
  Locator locator;
  /**
   * Stack of element names from the root to the current element, used only in EXTRACT mode to
   * build the dotted path that is compared with extractionPath.
   */
  ArrayList<String> path=new ArrayList<>();
  int actionType;
  int debug = 0;
  /**
   * Element depth of a skipped bibl, or -1 while nothing is being skipped; isPrintable reports
   * false until the end tag at that same depth clears it.
   */
  int ignoreUntil = -1;
  BufferedWriter bw;
  /**
   * Output folder for INSERT and FORMAT; the input file's base name is added to it.
   */
  String dir = "./HTML/";
  /**
   * When true, each copied comment is followed by a newline.
   */
  boolean endCommentWithLineFeed = true;
  /**
   * Dotted element path, such as TEI.teiHeader, that picks out the subtree to copy in EXTRACT
   * mode; it is null in INSERT mode.
   */
  String extractionPath;

  /**
   * Per-section HTML buffers that the handlers fill during FORMAT; endDocument writes them in
   * declaration-independent, fixed order. The lists gather repeated child entries until the
   * handler for the enclosing element uses them.
   */
  StringBuilder works = new StringBuilder();
  StringBuilder manuscriptIdentifiers=new StringBuilder();
  StringBuilder physicalDescription=new StringBuilder();
  StringBuilder hands=new StringBuilder();
  ArrayList<String> handNotes=new ArrayList<>();
  StringBuilder decoration=new StringBuilder();
  StringBuilder history=new StringBuilder();
  StringBuilder subjectHeadings=new StringBuilder();
  ArrayList<String> subjectItems=new ArrayList<>();
  StringBuilder facsimile=new StringBuilder();
  ArrayList<String> facsimileItems=new ArrayList<>();
  StringBuilder transcription=new StringBuilder();
  ArrayList<ChangeInfo> changeItems = new ArrayList<>();
  StringBuilder changes=new StringBuilder();

  String theFileName;
  /**
   * One language tag is pushed for each start tag Rewrite_default sees and popped at the matching
   * end tag, so the top is always the language of the innermost open element.
   */
  ArrayList<String> languageStack = new ArrayList<>();
  /**
   * Text gathered between tags by appendBuffer; getCharacters transcodes it and empties it.
   */
  StringBuilder currentBuffer=new StringBuilder();
  /**
   * Set when a bibl opened an anchor, so its end tag knows to close it with </a>.
   */
  boolean biblLink=false;

  /**
   * Convenience form with no extraction path and no writer, suited to INSERT and FORMAT, which
   * open their own writers.
   */
  public ParseTEI(String fileName, int actionType, ResourceInputStream ris) throws Exception
  {
    this(fileName, actionType, null, null, ris);
  }
  /**
   * Parses the whole file before returning. Errors are printed rather than thrown, so callers
   * cannot tell a failed parse from a good one by the constructor alone.
   */
  public ParseTEI(String fileName, int actionType, String extractionPath, BufferedWriter bw, ResourceInputStream ris) throws Exception
  {
    this.ris = ris;

    File fn=new File(fileName);
    String name=fn.getName();
    // Only the base name is kept; it names the output file and is passed with each statistics
    // record.
    theFileName = name;
    this.actionType = actionType;
    this.extractionPath = extractionPath;
    this.bw = bw;

    // The path tables are needed only for FORMAT and EXTRACT. INSERT copies events straight
    // through and never uses pi or pd.
    if (actionType == ParseTEI.ACTION_FORMAT || actionType == ParseTEI.ACTION_EXTRACT)
    {
      pi=new PathInfo();
      pi.setResourceInputStream(ris);
      reserveEntries();

      // The handlers need all text
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions");
      // As container paths, these elements keep their full inner content, markup included, so pd
      // can render it later.
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.provenance");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.acquisition");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.bindingDesc");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.sealDesc");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='color']");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='border']");
      pi.container("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='illustration']");
      pi.container("TEI.text");

      // Registers the attribute that qualifies each of these paths. This matches the bracketed
      // forms used in the reserved entries and lookups, such as title[type='main'].
      pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier", "type");
      pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.title", "type");
      pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.rubric", "type");
      pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier.collection", "type");
      pi.key("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote", "type");
      pi.key("TEI.teiHeader.profileDesc.textClass.keywords", "scheme");

      // Process
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc", new Handler_physDesc());
      // Binds each path to the handler that builds its HTML section. Child handlers, such as
      // handNote, item, graphic and change, only gather entries into lists; the handler for the
      // enclosing element, such as additions, profileDesc, facsimile or recordHist, turns the list
      // into rows.
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier", new Handler_msIdentifierStruct());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct", new Handler_msItemStruct());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote", new Handler_handNote());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions", new Handler_handDesc());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc", new Handler_decoDesc());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history", new Handler_history());
      pi.handler("TEI.teiHeader.profileDesc.textClass.keywords[scheme='#LCSH'].list.item", new Handler_profileDescItem());
      pi.handler("TEI.teiHeader.profileDesc", new Handler_profileDesc());
      pi.handler("TEI.facsimile.graphic", new Handler_facsimileGraphic());
      pi.handler("TEI.facsimile", new Handler_facsimile());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change", new Handler_change());
      pi.handler("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist", new Handler_changes());
      pi.handler("TEI.text", new Handler_transcription());

      // Default for sections not handled
      pi.setDefaultHandler(new Handler_default());

      // pd renders stored markup fragments through Rewrite_default. It is shared by every handler,
      // so each parse is followed at once by getHTML.
      pd = new ParseDocument(pi);
      pd.setDefaultTagHandler(new Rewrite_default());
    }

    // The action will determine what type of output we produce as we read the document
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // The thing that reads the stream and produces events
      SAXParser saxParser = factory.newSAXParser();
      if (actionType == ParseTEI.ACTION_INSERT)
      {
        // The event consumer
        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);

        // The output keeps the input's file name, such as ./HTML/ms1.xml for ms1.xml. Only the
        // declaration is written here, and the elements follow from the event callbacks.
        this.bw = IOAssistance.openWriter(dir + name);
        this.bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      }
      else if (actionType==ParseTEI.ACTION_FORMAT)
      {
        // For example, ms1.xml becomes ./HTML/ms1.html. The page head is written now, and the body
        // sections and closing tags are written by endDocument.
        name = name.replace(".xml",".html");
        this.bw=IOAssistance.openWriter(dir+name);
        this.bw.write(String.format("<html><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><head><title>%s</title></head><body>\n", name));
      }
      else if (actionType == ParseTEI.ACTION_EXTRACT)
      {
        // EXTRACT writes to the writer the caller passed in and never closes it, so one writer can
        // gather extracts from many files.
        endCommentWithLineFeed = true;
        saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      }
      saxParser.parse(fn, this);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // endDocument is not reached after a failure, so the writer INSERT or FORMAT opened is closed here.
      if (actionType != ParseTEI.ACTION_EXTRACT && this.bw != null)
        this.bw.close();
    }
  }

  /**
   * Writes the path statistics that EXTRACT runs gathered into the static PathInfo.
   */
  public static void writeAllPaths(BufferedWriter bw) throws Exception
  {
    pi.writeStatistics(bw);
  }

  /**
   * Joins the open element names with dots, so TEI, teiHeader, fileDesc gives
   * "TEI.teiHeader.fileDesc"; an empty stack gives "".
   */
  private String getPath()
  {
    StringBuilder sb=new StringBuilder();
    String delim="";
    for (String name : path)
    {
      sb.append(String.format("%s%s", delim, name));
      delim=".";
    }
    return sb.toString();
  }

  private void pushPath(String qname)
  {
    path.add(qname);
  }

  /**
   * Removes and returns the innermost element name. Calls must match pushPath one for one, since
   * an empty stack would throw.
   */
  private String popPath()
  {
    int top=path.size()-1;
    String s=path.get(top);
    path.remove(top);
    return s;
  }

  /**
   * Warnings and recoverable errors end the parse with a runtime exception, which the
   * constructor's catch then prints.
   */
  @Override
  public void warning(SAXParseException exception) throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Rethrowing ends the parse at the first fatal error instead of letting the parser try to carry
   * on.
   */
  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    throw exception;
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    this.locator=locator;
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void endDocument() throws SAXException
  {
    // EXTRACT writes nothing here because its writer belongs to the caller.
    if (actionType==ParseTEI.ACTION_FORMAT || actionType==ParseTEI.ACTION_INSERT)
    {
      try
      {
        if (actionType == ParseTEI.ACTION_FORMAT)
        {
          // The sections come out in this fixed order whatever their order in the source, and a
          // section whose handler never ran is written as an empty string.
          bw.write(this.manuscriptIdentifiers.toString());
          bw.write(this.works.toString());
          bw.write(this.physicalDescription.toString());
          bw.write(this.hands.toString());
          bw.write(this.decoration.toString());
          bw.write(this.history.toString());
          bw.write(this.subjectHeadings.toString());
          bw.write(this.facsimile.toString());
          bw.write(this.transcription.toString());
          bw.write(this.changes.toString());

          bw.write("</body></html>");
        }
        bw.close();
      }
      catch (Exception ex)
      {
        // Only the message is kept when the I/O error is wrapped.
        throw new SAXException(ex.getMessage());
      }
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Each SAX event goes to the method for the current mode. Checked exceptions are wrapped in a
   * SAXException that keeps only the message, and that ends the parse.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    debug++;
    if (debug == 185)
      debug=185;

    try
    {
      if (actionType == ACTION_INSERT)
        startElementInsert(uri, localName, qName, atts);
      else if (actionType == ACTION_FORMAT)
        startElementFormat(uri, localName, qName, atts);
      else if (actionType == ACTION_EXTRACT)
        startElementExtract(uri, localName, qName, atts);
    }
    catch (Exception ex)
    {
      throw new SAXException(ex.getMessage());
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    try
    {
      if (actionType == ACTION_INSERT)
        endElementInsert(uri, localName, qName);
      else if (actionType == ACTION_FORMAT)
        endElementFormat(uri, localName, qName);
      else if (actionType == ACTION_EXTRACT)
        endElementExtract(uri, localName, qName);
    }
    catch (Exception ex)
    {
      throw new SAXException(ex.getMessage());
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    try
    {
      if (actionType == ACTION_INSERT)
        charactersInsert(ch, start, length);
      else if (actionType == ACTION_FORMAT)
        charactersFormat(ch, start, length);
      else if (actionType == ACTION_EXTRACT)
        charactersExtract(ch, start, length);
    }
    catch (Exception ex)
    {
      throw new SAXException(ex.getMessage());
    }
  }

  /*
  Inserting: make minimal changes to the input document
  */
  public void startElementInsert(String uri, String localName, String qName, Attributes atts) throws Exception
  {
    // Comments that come before the root element each get their own line. Once TEI opens, comments
    // are written inline so the document's own whitespace decides the layout.
    if (qName.equals("TEI"))
      endCommentWithLineFeed = false;

    bw.write("<");
    bw.write(qName);
    int numatts=atts.getLength();
    for (int i=0;i<numatts;++i)
    {
      String name=atts.getQName(i);
      // & is escaped first so the &lt; and &quot; added next are not escaped twice. For example,
      // a<"b"&c becomes a&lt;&quot;b&quot;&amp;c.
      String value=atts.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      bw.write(String.format(" %s=\"%s\"", name, value));
    }
    bw.write(">");
  }
  public void endElementInsert(String uri, String localName, String qName) throws Exception
  {
    // Every element is written as a start and end pair, so an empty element such as <pb/> comes
    // out as <pb></pb>.
    bw.write(String.format("</%s>",qName));
  }
  public void charactersInsert(char[] ch, int start, int length) throws Exception
  {
    // Escaping & before < keeps the added &lt; from becoming &amp;lt;; for example, "x<y & z" is
    // written as "x&lt;y &amp; z".
    String s=new String(ch,start,length);
    s=s.replace("&", "&amp;");
    s=s.replace("<", "&lt;");
    bw.write(s);
  }

  /*
  Formatting: uses the PathInfo to store information and format
  */
  public void startElementFormat(String uri, String localName, String qName, Attributes atts) throws Exception
  {
    if (qName.equals("origin"))
      qName = "origin";
    // PathInfo keeps its own element stack. Each push must be matched by popElement at the end tag
    // so that character data is filed under the right path.
    pi.pushElement(qName, atts);
  }
  public void endElementFormat(String uri, String localName, String qName) throws Exception
  {
    pi.popElement(qName);
  }
  public void charactersFormat(char[] ch, int start, int length) throws Exception
  {
    // A single text node can arrive in several characters calls, so text is appended rather than
    // set.
    pi.append(new String(ch,start,length));
  }

  /*
  Extracting: collect statistics and extract a part of the input
  */
  public void startElementExtract(String uri, String localName, String qName, Attributes atts) throws Exception
  {
    // The path is pushed before it is read, so thepath includes this element. Statistics are
    // recorded for every element, whether or not it lies inside the extracted subtree.
    pushPath(qName);
    String thepath=getPath();

    pi.recordStatistics(qName, thepath, atts, theFileName);

    // This is a prefix match, so the element at extractionPath and all its descendants are copied.
    if (thepath.startsWith(extractionPath))
    {
      bw.write("<");
      bw.write(qName);
      int numatts=atts.getLength();
      for (int i=0;i<numatts;++i)
      {
        String name=atts.getQName(i);
        String value=atts.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        bw.write(String.format(" %s=\"%s\"", name, value));
      }
      bw.write(">");
    }
  }

  public void endElementExtract(String uri, String localName, String qName) throws Exception
  {
    // The path is read before popPath, so it still names the closing element and pairs each end
    // tag with its start tag.
    if (getPath().startsWith(extractionPath))
    {
      bw.write(String.format("</%s>", qName));
    }
    // A newline follows only the close of the extraction root itself, so each extracted subtree
    // ends its own line.
    if (getPath().equals(extractionPath))
      bw.write("\n");
    popPath();
  }

  public void charactersExtract(char[] ch, int start, int length) throws Exception
  {
    if (getPath().startsWith(extractionPath))
      bw.write(new String(ch, start, length).replace("&", "&amp;").replace("<", "&lt;"));
  }

  /*
    only formatting ignores the comments so we can move stuff around.
  */
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException
  {
    try
    {
      // INSERT copies every comment. EXTRACT copies only comments that sit directly in the element
      // at extractionPath, not those deeper in the subtree.
      boolean displayComment=false;
      if (actionType==ParseTEI.ACTION_INSERT)
        displayComment=true;
      else if (actionType==ParseTEI.ACTION_EXTRACT && getPath().equals(extractionPath))
        displayComment = true;

      if (displayComment)
      {
        bw.write("<!--");
        bw.write(new String(ch, start, length));
        bw.write("-->");
        if (endCommentWithLineFeed)
          bw.write("\n");
      }
    }
    catch (Exception ex)
    {
      throw new SAXException(ex.getMessage());
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    // The parameter named target hides the static field of the same name inside this method.
    if (bw == null || actionType == ParseTEI.ACTION_FORMAT)
      return;
    // INSERT has a null extractionPath and so writes every instruction. EXTRACT writes only those
    // directly inside the extraction root.
    if (extractionPath != null && !getPath().equals(extractionPath))
      return;

    try
    {
      bw.write("<?");
      bw.write(target);
      bw.write(" ");
      bw.write(data);
      bw.write("?>\n");
    }
    catch (Exception ex)
    {
      throw new SAXException(ex.getMessage());
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  /**
   * Reserves each path, including the ":attribute" forms for attribute values, so the handlers
   * read below can look them up even when a document lacks that element.
   */
  private void reserveEntries()
  {
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.collection");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier[type='*'].collection[type='desc']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.idno");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.repository");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.institution");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.settlement");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.region");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.country");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier[type='catalog']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier[type='catalog'].idno");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct:defective");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.locus:to");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.locus");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.author");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.author.persName");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.title[type='main']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.title[type='part']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.rubric[type='cover']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.rubric[type='cover'].locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.rubric[type='*']");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit.locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit.locus:to");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit.locus");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit.bibl.biblScope");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit.locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit.locus:to");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit.locus");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit.bibl.biblScope");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.finalRubric");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.finalRubric.locus");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.finalRubric.locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.colophon");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.colophon.locus:from");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.filiation");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.witDetail.secFol");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.witDetail.secFol.locus");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.witDetail.secFol.bibl");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.witDetail.signatures");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.textLang");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc:form");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.support.material");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.support.watermark");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure:unit");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure:quantity");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.dimensions:scope");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.dimensions:type");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.dimensions:unit");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.dimensions.height");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.dimensions.height");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.foliation");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.foliation.formula");
    pi.put("TEI.facsimile.graphic:url");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.collation");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.collation.formula");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.condition");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.accMat");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.layoutDesc");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.layoutDesc.layout");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.layoutDesc.layout:columns");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.layoutDesc.layout:ruledLines");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.layoutDesc.layout:writtenLines");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.summary");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote:scribe");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.provenance");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.acquisition");
    pi.put("TEI.teiHeader.profileDesc.textClass.keywords[scheme='#LCSH'].list.item");
    pi.put("TEI.teiHeader.profileDesc.textClass.catRef:target");
    pi.put("TEI.teiHeader.profileDesc.textClass.catRef:scheme");
    pi.put("TEI.text");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change:when");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change:who");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change.date");
    pi.put("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change.persName");
   }

  /**
   * Appends the value with no row wrapper. It is used for pd output that already carries its own
   * row markup, such as the bindingDesc row that Rewrite_default emits.
   */
  public void writeRow(StringBuilder sb, String value)
  {
    sb.append(value);
  }

  public void writeRow(StringBuilder sb, String type, String value)
  {
    // The value is inserted as is, so any markup it contains is kept.
    sb.append(String.format(rowTemplate, type, value));
  }

  /**
   * Builds the identifiers table from values PathInfo has stored for the msIdentifier subtree.
   */
  class Handler_msIdentifierStruct implements ElementHandler
  {
    public void process(String path)
    {
      manuscriptIdentifiers.append("<p><b>Manuscript Identifiers</b></p>\n");
      manuscriptIdentifiers.append("<table>\n");

      String val;
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.collection");
      writeRow(manuscriptIdentifiers, "Collection", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.idno");
      writeRow(manuscriptIdentifiers, "Item", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.repository");
      writeRow(manuscriptIdentifiers, "Repository", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.institution");
      writeRow(manuscriptIdentifiers, "Institution", val);
      // Settlement, region and country are joined with commas, so Pune, Maharashtra, India gives
      // "Pune, Maharashtra, India"; any missing part leaves an empty slot between the commas.
      val = String.format("%s, %s, %s", pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.settlement"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.region"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.country"));
      writeRow(manuscriptIdentifiers, "Location", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier[type='catalog']");
      writeRow(manuscriptIdentifiers, "Catalog", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.altIdentifier[type='catalog'].idno");
      writeRow(manuscriptIdentifiers, "Item", val);

      manuscriptIdentifiers.append("</table>\n");
    }
  }

  class Handler_msItemStruct implements ElementHandler
  {
    public void process(String path)
    {
      // A work counts as complete only when the defective attribute, ignoring case, is "false".
      // "FALSE" gives complete, while "true" or an empty value gives incomplete.
      String val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct:defective");
      boolean complete=val.toLowerCase().equals("false");

      // workNumber goes up once per work, so a file with two msItemStruct elements gets the
      // headings Work 1 and Work 2.
      works.append(String.format("<p><b>Work %d</b> (%s)</p>", workNumber++, complete ? "complete" : "incomplete"));
      works.append("<table>\n");

      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.locus:from");
      writeRow(works, "Locus", val);
      // An author given only inside persName is used when the author element has no direct text of
      // its own.
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.author");
      if (val.length()==0)
        val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.author.persName");
      writeRow(works, "Author", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.title[type='main']");
      writeRow(works, "Title", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.title[type='part']");
      writeRow(works, "Part", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.rubric[type='cover']");
      writeRow(works, "Cover rubric", val);
      // The folio comes before the text only when a locus start exists. From "12r" with incipit
      // "om namah" the value is "f.<12r> om namah"; with no locus it is just the incipit.
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit.locus:from");
      if (val.length() > 0)
        val = String.format("f.<%s> ", val);
      val += pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.incipit");
      writeRow(works, "Incipit", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit.locus:from");
      if (val.length() > 0)
        val = String.format("f.<%s> ", val);
      val += pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.explicit");
      writeRow(works, "Explicit", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.finalRubric.locus:from");
      if (val.length() > 0)
        val = String.format("f.<%s> ", val);
      val += pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.finalRubric");
      writeRow(works, "Final rubric", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.colophon.locus:from");
      if (val.length() > 0)
        val = String.format("f.<%s> ", val);
      val += pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.colophon");
      writeRow(works, "Colophon", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.filiation");
      writeRow(works, "Filiation", val);
      // These two rows always carry fixed text and read nothing from the document.
      writeRow(works, "Second folio", "Don't understand");
      writeRow(works, "Signatures", "Don't understand");
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents.msItemStruct.textLang");
      writeRow(works, "Language", val);

      works.append("</table>\n");
    }
  }

  /**
   * Builds the physical description table. The binding and seal fragments are rendered by pd and
   * added raw, because the tag rules for bindingDesc produce their own row cells.
   */
  class Handler_physDesc implements ElementHandler
  {
    public void process(String path)
    {
      physicalDescription.append("<p><b>Physical description</b></p>\n");
      physicalDescription.append("<table>\n");

      String val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc:form");
      writeRow(physicalDescription, "Form", val);
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.support.material");
      writeRow(physicalDescription, "Material", val);
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.support.watermark");
      writeRow(physicalDescription, "Watermark", val);
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.extent.measure:quantity");
      writeRow(physicalDescription, "Extent", val);
      // The foliation text and its formula are joined on two lines with a <br/>; an empty part
      // leaves just the break.
      val = String.format("%s<br/>%s",
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.foliation"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.foliation.formula"));
      writeRow(physicalDescription, "Foliation", val);
      val = String.format("%s<br/>%s",
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.collation"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.collation.formula"));
      writeRow(physicalDescription, "Collation", val);
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.condition");
      writeRow(physicalDescription, "Condition", val);
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.bindingDesc");
      // pd keeps only its latest result, so each getHTML must follow its own parse before pd is
      // used again.
      pd.parse(val);
      writeRow(physicalDescription, pd.getHTML());
      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.sealDesc");
      pd.parse(val);
      writeRow(physicalDescription, pd.getHTML());
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.accMat");
      writeRow(physicalDescription, "Accompanying matter", val);

      physicalDescription.append("</table>\n");
    }
  }
  
  /**
   * Runs for each handNote, renders its markup, and queues it as a paragraph until the additions
   * handler writes the Hands table.
   */
  class Handler_handNote implements ElementHandler
  {
    public void process(String path)
    {
      String val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote");
      pd.parse(val);
      handNotes.add(String.format("<p>%s</p>", pd.getHTML()));
    }
  }
  
  /**
   * Registered at the additions path, so it runs after the handNotes have been queued. It numbers
   * them from 1 and then clears the list so the next hand description starts empty.
   */
  class Handler_handDesc implements ElementHandler
  {
    public void process(String path)
    {
      hands.append("<p><b>Hands</b></p>\n");
      hands.append("<table>\n");

      String val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.summary");
      writeRow(hands, "Summary", val);
      
      int n=1;
      for (String handNote : handNotes)
      {
        writeRow(hands, String.format("Hand %d",n++), handNote);
      }

      val = pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.additions");
      pd.parse(val);
      writeRow(hands, "Additions", pd.getHTML());
      
      hands.append("</table>");
      
      handNotes.clear();
    }
  }

  class Handler_decoDesc implements ElementHandler
  {
    public void process(String path)
    {
      decoration.append("<p><b>Decoration</b></p>\n");
      decoration.append("<table>\n");

      String val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='color']");
      // The stored fragment is wrapped in one root element so that content with several top-level
      // elements or bare text still forms a single XML document for pd.
      pd.parse("<root>" + val + "</root>");
      writeRow(decoration, "Color", pd.getHTML());
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='border']");
      pd.parse("<root>" + val + "</root>");
      writeRow(decoration, "Border", pd.getHTML());
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.decoDesc.decoNote[type='illustration']");
      pd.parse("<root>" + val + "</root>");
      writeRow(decoration, "Illustration", pd.getHTML());

      decoration.append("</table>");
    }
  }

  /**
   * Origin, provenance and acquisition are stored as containers, so each keeps its inner markup
   * for pd to render.
   */
  class Handler_history implements ElementHandler
  {
    public void process(String path)
    {
      history.append("<p><b>History</b></p>\n");
      history.append("<table>\n");

      String val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin");
      pd.parse(val);
      writeRow(history, "Origin", pd.getHTML());
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.provenance");
      pd.parse(val);
      writeRow(history, "Provenance", pd.getHTML());
      val=pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.acquisition");
      pd.parse(val);
      writeRow(history, "Acquisition", pd.getHTML());

      history.append("</table>");
    }
  }

  /**
   * Queues each LCSH keyword item for the profileDesc handler to list.
   */
  class Handler_profileDescItem implements ElementHandler
  {
    public void process(String path)
    {
      String val=pi.getTrimmedValue("TEI.teiHeader.profileDesc.textClass.keywords[scheme='#LCSH'].list.item");
      subjectItems.add(val);
    }
  }

  /**
   * Writes one SubjectLC row per queued keyword, then one row with the catRef target and its
   * scheme in parentheses, such as "x (y)".
   */
  class Handler_profileDesc implements ElementHandler
  {
    public void process(String path)
    {
      subjectHeadings.append("<p><b>Subject headings</b></p>\n");
      subjectHeadings.append("<table>\n");

      for (String item : subjectItems)
        writeRow(subjectHeadings, "SubjectLC", item);

      String val = String.format("%s (%s)", pi.getTrimmedValue("TEI.teiHeader.profileDesc.textClass.catRef:target"),
                                            pi.getTrimmedValue("TEI.teiHeader.profileDesc.textClass.catRef:scheme"));
      writeRow(subjectHeadings, "SubjectSL", val);
      subjectHeadings.append("</table>");
    }
  }

  /**
   * Queues the url of each facsimile graphic.
   */
  class Handler_facsimileGraphic implements ElementHandler
  {
    public void process(String path)
    {
      String val=pi.getTrimmedValue("TEI.facsimile.graphic:url");
      facsimileItems.add(val);
    }
  }

  class Handler_facsimile implements ElementHandler
  {
    public void process(String path)
    {
      // The heading and links are appended to subjectHeadings, so they are written where that
      // buffer falls in endDocument. Each url becomes a link whose text is the url itself.
      subjectHeadings.append("<p><b>Facsimile</b></p>\n");
      StringBuilder sb=new StringBuilder();
      for (String item : facsimileItems)
        sb.append(String.format("<a href='%s'>%s</a><br/>\n", item, item));
      subjectHeadings.append(sb.toString());
    }
  }

  /**
   * The whole TEI.text body, stored as a container with its markup, is rendered by pd under the
   * Rewrite_default tag rules.
   */
  class Handler_transcription implements ElementHandler
  {
    public void process(String path)
    {
      transcription.append("<b>Transcription</b>\n");
      String val=pi.getTrimmedValue("TEI.text");
      pd.parse(val);
      transcription.append(pd.getHTML());
    }
  }
  class Handler_change implements ElementHandler
  {
    public void process(String path)
    {
      // The arguments go in this order: person from persName, then the date element, then the
      // change element's own text.
      ChangeInfo ci = new ChangeInfo(pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change.persName"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change.date"),
              pi.getTrimmedValue("TEI.teiHeader.fileDesc.sourceDesc.msDesc.additional.adminInfo.recordHist.change"));
      changeItems.add(ci);
    }
  }
  /**
   * Renders the queued changes as a bordered three-column table, one row per change in document
   * order.
   */
  class Handler_changes implements ElementHandler
  {
    public void process(String path)
    {
      changes.append("<p><b>Changes</b></p>\n");
      changes.append("<table border='1' style='border-collapse:collapse'>\n");
      changes.append("<tr><th>Person</th><th>Date</th><th>Change</th></tr>\n");
      String template="<tr><td valign='top'>%s</td><td valign='top'>%s</td><td style='width:600px' valign='top'>%s</td></tr>\n";
      for (ChangeInfo ci : changeItems)
        changes.append(String.format(template, ci.person, ci.date, ci.comment));
      changes.append("</table>\n");
    }
  }

  class Handler_default implements ElementHandler
  {
    public void process(String path)
    {
      if (path!=null)
        return;

      String buffer = pi.getTrimmedValue(path);

      if (buffer != null)
        System.out.println(String.format("%s:---->%s", path, pi.getTrimmedValue(path)));
      else
        System.out.println(String.format("%s:---->null", path));
    }
  }

  /**
   * Tag rules for pd. Each start tag pushes a language and returns the HTML to emit, and each end
   * tag pops that language and returns the closing HTML. Both return "" for tags that have no
   * rule.
   */
  class Rewrite_default implements TagHandler
  {
    boolean breakOnSingleDanda=false;

    /**
     * Picks the element's language in this order: an explicit xml:lang first, then fixed defaults
     * for text and note, then the parent's language, and "en" when there is no parent. Inside
     * <text>, a <p> with no xml:lang inherits the default set by text.
     */
    public String getStartTag(ArrayList<String> context, Attributes atts)
    {
      int top;
      String lang=atts.getValue("xml:lang");
      if (lang != null)
      {
        languageStack.add(lang);
      }
      else
      {
        if (context.get(context.size()-1).equals("text"))
          languageStack.add("sa-Latn-x-KH");
        else if (context.get(context.size()-1).equals("note"))
          languageStack.add("en");
        else
        {
          top = languageStack.size()-1;
          if (top < 0)
            languageStack.add("en");
          else
            languageStack.add(languageStack.get(languageStack.size() - 1));
        }
      }

      // context is the element stack with the current element on top, so this rule reads only the
      // current element's name.
      top = context.size()-1;
      String tag=context.get(top);
      if (tag.equals("p"))
      {
        return "<p>";
      }
      else if (tag.equals("note"))
      {
        String resp=atts.getValue("resp");
        if (resp != null)
          return String.format("<br/>Note: (%s) ", resp);
        else
          return "<br/>Note: ";
      }
      else if (tag.equals("bindingDesc"))
      {
        return "<tr><td>Binding:</td><td> ";
      }
      else if (tag.equals("condition"))
      {
        return "<tr><td>Condition</td><td>";
      }
      else if (tag.equals("add"))
      {
        // Markers come in pairs that must match getEndTag: add and desc give "( )", corr gives
        // "&lt; &gt;", del and sic give "[ ]", unclear gives a dagger on each side, and quote
        // gives curly quotes. For example, <del>x</del> becomes "[x]".
        return "(";
      }
      else if (tag.equals("corr"))
      {
        return "&lt;";
      }
      else if (tag.equals("del"))
      {
        return "[";
      }
      else if (tag.equals("sic"))
      {
        return "[";
      }
      else if (tag.equals("unclear"))
      {
        return "&dagger;";
      }
      else if (tag.equals("quote"))
      {
        return "&ldquo;";
      }
      else if (tag.equals("desc"))
      {
        return "(";
      }
      else if (tag.equals("l"))
      {
        return "<br/>";
      }
      else if (tag.equals("ab"))
      {
        breakOnSingleDanda=true;
        return "<br/>";
      }
      else if (tag.equals("pb"))
      {
        // Only folio page breaks print anything. With n="3v" this gives two breaks, then "f. 3v:",
        // then a break; a missing n prints "?", and other pb types fall through to "".
        String type=atts.getValue("type");
        if (type != null && type.equals("folio"))
        {
          String n=atts.getValue("n");
          if (n==null)
            n="?";
          return String.format("<br/><br/>f. %s:<br/>", n);
        }
      }
      else if (tag.equals("div"))
      {
        // Known division types get fixed labels. Any other type is printed with its n attribute,
        // so type "adhyaya" with n "2" gives "adhyaya 2:" followed by a break.
        String type = atts.getValue("type");
        if (type != null)
        {
          if (type.equals("mUla"))
            return String.format("%s:<br/>", "m\u016b");
          else if (type.equals("commentary"))
            return "Commentary:<br/>";
          else if (type.equals("subcommentary"))
            return "Subcommentary:<br/>";

          String n=atts.getValue("n");
          return String.format("%s %s:<br/>", type, n);
        }
      }
      else if (tag.equals("bibl"))
      {
        // A bibl whose type is set and is not "verse" is hidden along with its contents until its
        // end tag. A verse or untyped bibl with a corresp attribute is wrapped in a link instead.
        String type=atts.getValue("type");
        if (type != null && !type.equals("verse"))
        {
          // Records this element's depth, so nested elements, which are deeper, cannot clear the
          // skip; only this bibl's own end tag can.
          ignoreUntil = context.size();
        }
        else
        {
          String corresp = atts.getValue("corresp");
          if (corresp != null)
          {
            biblLink = true;
            return "<a href='todo.html'>";
          }
        }
      }
      return "";
    }
    public String getFormat(ArrayList<String> context, Attributes atts)
    {
      return null;
    }

    /**
     * pd consults this to decide whether to emit output while a bibl is being skipped.
     */
    public boolean isPrintable()
    {
      return ignoreUntil == -1;
    }
    public String getEndTag(ArrayList<String> context)
    {int top;
      // The language is popped before the skip check, so the stack stays matched with getStartTag
      // even for end tags that print nothing.
      top = languageStack.size()-1;
      if (top >= 0)
        languageStack.remove(top);

      // An end tag at the recorded depth is the skipped bibl's own end, which turns printing back
      // on and emits nothing.
      if (ignoreUntil == context.size())
      {
        ignoreUntil = -1;
        return "";
      }

      top = context.size()-1;
      String tag=context.get(top);
      if (tag.equals("p"))
      {
        return "</p>";
      }
      else if (tag.equals("note"))
      {
        return "<br/>";
      }
      else if (tag.equals("bindingDesc"))
      {
        return "</td></tr>\n";
      }
      else if (tag.equals("condition"))
      {
        return "</td></tr>\n";
      }
      else if (tag.equals("add"))
      {
        return ")";
      }
      else if (tag.equals("corr"))
      {
        return "&gt;";
      }
      else if (tag.equals("del"))
      {
        return "]";
      }
      else if (tag.equals("sic"))
      {
        return "]";
      }
      else if (tag.equals("unclear"))
      {
        return "&dagger;";
      }
      else if (tag.equals("quote"))
      {
        return "&rdquo;";
      }
      else if (tag.equals("desc"))
      {
        return ")";
      }
      else if (tag.equals("ab"))
      {
        // Ends the verse-line breaking that fixup does, which the ab start tag turned on.
        breakOnSingleDanda=false;
      }
      else if (tag.equals("bibl"))
      {
        if (biblLink)
        {
          biblLink = false;
          return "</a>";
        }
      }
      return "";
    }
    public void appendBuffer(String s)
    {
      currentBuffer.append(s);
    }
    /**
     * Transcodes the buffered text into the language of the innermost element and empties the
     * buffer. When the stack is empty it returns "" and leaves the buffer as it is.
     */
    public String getCharacters()
    {
      String language, s;
      int top;
      top=languageStack.size()-1;
      if (top >= 0)
      {
        language=languageStack.get(languageStack.size() - 1);
        s=currentBuffer.toString();
        currentBuffer.setLength(0);
        return pi.transcode(s, language);
      }
      else
        return "";
    }
    /**
     * Inside an ab element, a line break is added after each "| " separator, so "a | b" becomes "a
     * | <br/>b".
     */
    public String fixup(String s)
    {
      if (breakOnSingleDanda)
      {
        s=s.replace("| ","| <br/>");
      }
      return s;
    }
  }
}
