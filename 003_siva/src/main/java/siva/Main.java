/*
 * Drives a TEI manuscript-catalog toolchain from one command-line argument. parse reads layout.xml
 * and config.xml, checks the configured XML, HTML and text directories, and rebuilds the
 * bibliography and person pages. It then dispatches on the argument's first letter: validate and
 * format TEI files (f, F), extract elements at a path (p), rename files and merge MARC records
 * into them (i), or build kitchenSink.html (h). The paths live in static fields that parse sets,
 * so parse must run first. The instance also serves as the ResourceInputStream that loads
 * transcoder files, which transcode reaches through ris.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sanskritlibrary.Config;
import org.sanskritlibrary.FSM;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.ResourceInputStream;
import org.sanskritlibrary.TextFormatter;
import org.sanskritlibrary.webservice.TransformMap;
import org.sanskritlibrary.webservice.WebServices;

public class Main implements ResourceInputStream
{
  /**
   * Passed to every TransformMap that transcode builds, so all transcodings share one table of FSM
   * arrays.
   */
  static Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();
  /**
   * Set to the running instance at the start of parse; transcode hands it to TransformMap, which
   * therefore receives null if transcode is called before parse.
   */
  static ResourceInputStream ris;
  public static String htmlpath = null;
  public static String textpath = null;
  /**
   * Built in parse from the last component of textpath plus a slash, e.g. "texts/" for a textpath
   * of "data/texts/".
   */
  public static String textSubdirectory = null;
  public static String xmlSubdirectory = "xml/";
  /**
   * Read from config in parse and joined directly to file names, as in xmlpath + "penn0349.xml",
   * so the configured value is expected to end with a separator; the F command replaces it with
   * XML-fixedup/.
   */
  public static String xmlpath = null;
  public static String manuscriptServer = "../LoadImage";
  public static String htmlServer = "../LoadHTML";
  /**
   * Names of XML files that isCatalogEntry rejects; validate still runs its first pass over each
   * of them.
   */
  static final Hashtable<String,Boolean> ignore = new Hashtable<String,Boolean>();
  /**
   * Captures the value of a single-quoted xml:id attribute; convertToHTML resets it on each line.
   */
  static Regex reXMLID = new Regex("", "xml:id='([^']+)'");
  /**
   * Loaded in parse and passed to the TEI parsers; getInputStreams reads its transcoder directory
   * from it, so both need parse to have run.
   */
  Config config;

  /**
   * Entry point; delegates to parse.
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    // Expects exactly one argument; parse prints the usage text otherwise.
    Main m = new Main();
    m.parse(args);
  }

  public static String transcode(String value, String lang)
  {
    try
    {
      String map = null;
      // Only a lang ending in "SLP1" or "KH" builds a map, converting from SLP1 or Harvard-Kyoto
      // into ParseTEI.target; for any other lang, value comes back unchanged.
      if(lang.endsWith("SLP1"))
      {
        map = String.format("*:slp1->%s", ParseTEI.target);
      }
      else if(lang.endsWith("KH"))
      {
        map = String.format("*:hk->%s", ParseTEI.target);
      }
      if(map != null)
      {
        // A new TransformMap is built on each call, but the fsmh table it receives is the same
        // static one every time.
        TransformMap tm = new TransformMap(map, ris, fsmh);
        value = WebServices.transformString(value, tm);
        value = TextFormatter.charToEntity(value);
      }
    }
    catch (Exception ex)
    {
      // The message is printed and value is returned as it stood at the failure, which is the
      // original text when building the map failed.
      System.out.format("TransformMap failed with %s\n", ex.getMessage());
    }
    return value;
  }

  public void parse(String[] args) throws Exception
  {
    try
    {
      // Stored first so that any transcoding triggered by the later steps finds this instance as
      // its stream source.
      ris = this;
      if (args.length != 1)
      {
        printUsage();
        return;
      }
      // Created for its effect only; the object is not kept.
      new ParseLayout("layout.xml");
      boolean pathsRead = true;
      config = new Config("config.xml");
      xmlpath = config.catalogEntriesWithFacsimiles;
      // Because && stops at the first false, a missing directory skips the later checks, so each
      // run reports at most one missing path.
      pathsRead = pathsRead && fileExists(xmlpath);
      htmlpath = config.catalogEntriesHTML;
      pathsRead = pathsRead && fileExists(htmlpath);
      textpath = config.textsDirectory;
      pathsRead = pathsRead && fileExists(textpath);
      if(!pathsRead)
      {
        System.out.println("Please fix errors and run again");
        return;
      }
      // Requires textpath to end in a slash or backslash; group 1 is the last path component, so
      // "data/texts/" gives "texts", while "data/texts" fails and stops the run.
      Regex re = new Regex(textpath, "([^\\\\/]+)[\\\\/]$");
      if(!re.find())
      {
        System.out.format("Illegal textpath: %s\n", textpath);
        return;
      }
      textSubdirectory = re.getGroup(1) + "/";
      // The first use of ParseTEI builds its reText from textSubdirectory, so it comes only now.
      ParseTEI.sivaErrorReport = IOAssistance.openWriter("sivaErrorReport.txt");
      // Runs before the argument is examined, so the bibliography and person pages are rebuilt on
      // every start that gets this far, always from the configured xmlpath, since the F switch
      // below comes later.
      createReferenceHTML();
      // Group 1 is the command letter and group 2 the last run of non-space characters;
      // "f=penn0349" gives command f and argument penn0349. An argument starting with another
      // letter, or lacking '=', gets the usage text.
      re = new Regex(args[0], "^([pfFhi]).*=.*?([^\\s]+)$");
      if (re.find())
      {
        String command = re.getGroup(1);
        String arg = re.getGroup(2);
        if(command.equals("F"))
        {
          // F reads from XML-fixedup/ instead of the configured directory and otherwise behaves
          // exactly like f.
          xmlpath = "XML-fixedup/";
          command = "f";
        }
        if (command.equals("f"))
        {
          if (arg.equals("all"))
          {
            // null asks formatPennCatalogValidate to format every XML file in the directory.
            formatPennCatalogValidate(null);
          }
          else
          {
            // Lower-cased and given .xml when missing, so "Penn0349" and "penn0349.xml" both name
            // xmlpath + "penn0349.xml".
            arg = arg.toLowerCase();
            if (!arg.endsWith(".xml"))
            {
              arg += ".xml";
            }
            formatPennCatalogValidate(xmlpath + arg);
          }
        }
        else if (command.equals("p"))
        {
          extractFromPennCatalog(arg);
        }
        else if (command.equals("i"))
        {
          preprocessPennCatalog();
        }
        else if(command.equals("h"))
        {
          displayHTML();
        }
      }
      else
      {
        printUsage();
      }
    }
    catch (Exception ex)
    {
      // Any exception ends the run with only its message printed; the finally block still closes
      // the error report.
      System.out.format("Failed with %s\n", ex.getMessage());
    }
    finally
    {
      // The report is null when parse returned before opening it.
      if(ParseTEI.sivaErrorReport != null) ParseTEI.sivaErrorReport.close();
    }
  }

  /**
   * Formats listbiblfile.xml with biblLayout.xml and listpersonfile.xml with personLayout.xml,
   * writing each result into the HTML directory under the same base name ending in .html.
   */
  private void createReferenceHTML() throws Exception
  {
    ParseBiblLayout pbf = new ParseBiblLayout("biblLayout.xml");
    FormatWithLayout fwl = new FormatWithLayout(String.format("%s/listbiblfile.xml", xmlpath), pbf);
    BufferedWriter out = IOAssistance.openWriter(String.format("%s/listbiblfile.html", htmlpath));
    out.write(fwl.getHTML());
    out.close();
    pbf = new ParseBiblLayout("personLayout.xml");
    fwl = new FormatWithLayout(String.format("%s/listpersonfile.xml", xmlpath), pbf);
    out = IOAssistance.openWriter(String.format("%s/listpersonfile.html", htmlpath));
    out.write(fwl.getHTML());
    out.close();
  }

  /**
   * Wraps the XML in a pre block with each line escaped, and writes a named anchor before each
   * line carrying an xml:id so that a link ending in #id lands on that line; only the first xml:id
   * on a line gets one.
   */
  private String convertToHTML(String xml, String title)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><head><title>");
    sb.append(title);
    sb.append("</title></head><body><pre>");
    String[] lines = xml.split("\n");
    for(String line : lines)
    {
      // Spaces become &nbsp; before the angle brackets are escaped. Neither replacement adds a
      // character that a later one rewrites.
      line = line.replace(" ", "&nbsp;");
      line = line.replace("<", "&lt;");
      line = line.replace(">", "&gt;");
      reXMLID.reset(line);
      if(reXMLID.find())
      {
        String anchor = reXMLID.getGroup(1);
        sb.append(String.format("<a name='%s'></a>\n", anchor));
      }
      sb.append(line);
      sb.append("\n");
    }
    sb.append("</pre></body></html>");
    return sb.toString();
  }
  
  /**
   * Prints the missing name so the user can see which configured directory to fix.
   */
  private boolean fileExists(String name)
  {
    File f = new File(name);
    if(f.exists()) return true;
    System.out.format("%s does not exist\n", name);
    return false;
  }
  
  static
  {
    ignore.put("IndicSubjectClassification.xml", true);
    ignore.put("listbiblfile.xml", true);
    ignore.put("listpersonfile.xml", true);
    ignore.put("neh2008.xml", true);
  }
  
  /**
   * True for .xml files that are not hidden and not in the ignore list.
   * @param filename
   * @return
   */
  public static boolean isCatalogEntry(String filename)
  {
    // An empty name fails the .xml test, so charAt(0) is never reached. The test is
    // case-sensitive: penn0349.xml passes, while PENN0349.XML, .penn0349.xml and every name in
    // ignore do not.
    return filename.endsWith(".xml") && filename.charAt(0) != '.' && ignore.get(filename) == null;
  }
  
  /**
   * Not implemented; always returns false.
   * @param type
   * @param dir
   * @return false
   */
  private boolean testExistence(String type, String dir)
  {
    boolean rc = false;
    return rc;
  }
  
  Hashtable<String,String> directoryPaths = new Hashtable<String,String>();
  
  /**
   * Writes pathcomp.html, a side-by-side table of the paths found
   * in the XML and XMLnew directories.
   * @return true
   * @throws Exception
   */
  private boolean compareVersions() throws Exception
  {
    // Fixed to false, so only the HTML row formats below are written.
    boolean tabDelimited = false;
    // Each map goes from a path found in that directory to its location, which is shown in red
    // when a path appears on one side only.
    Hashtable<String,LocationInfo> v1 = new PathCollection("XML").getInfo();
    Hashtable<String,LocationInfo> v2 = new PathCollection("XMLnew").getInfo();
    BufferedWriter bw = IOAssistance.openWriter("pathcomp.html");
    bw.write("<html><head></head><body><table border='1'><tr><th>Row</th><th>Old</th><th>New</th></tr>\n");
    ArrayList<String> a1 = sortPaths(v1);
    ArrayList<String> a2 = sortPaths(v2);
    int idx1, idx2;
    String p1, p2;
    int len1 = a1.size();
    int len2 = a2.size();
    int len = len1;
    if(len < len2)
    {
      len = len2;
    }
    // Starts at -1 so the first row written is numbered 0.
    int rownum = -1;
    // Walks both lists together like a merge: equal paths share a row and advance both indexes;
    // otherwise the path that compares lower, or the only one left, gets a row alone and only its
    // index advances. Every iteration advances at least one index, so the loop ends. Example: old
    // [a, c] and new [b, c] give rows a/-, -/b, c/c.
    for(idx1 = idx2 = 0; idx1 < len1 || idx2 < len2;)
    {
      rownum++;
      p1 = idx1 < len1 ? a1.get(idx1) : "";
      p2 = idx2 < len2 ? a2.get(idx2) : "";
      String loc;
      if(p1.equals(p2))
      { // Both are here
        if(tabDelimited)
        {
          bw.write(String.format("%s\t\t%s\t\n", p1, p2));
        }
        else
        {
          bw.write(String.format("<tr><td>%d</td><td>%s</td><td>%s</td></tr>\n", rownum, p1, p2));
        }
        idx1++;
        idx2++;
      }
      else if(p1.length() > 0 && (p2.length() == 0 || p1.compareTo(p2) < 0))
      { // p1 < p2 so it goes first
        loc = String.format("%s", v1.get(p1).toString());
        if(tabDelimited)
        {
          bw.write(String.format("%s\t%s\t\t\n", p1, loc));
        }
        else
        {
          bw.write(String.format("<tr><td>%d</td><td>%s<br/><span style='color:red'>%s</span></td><td>&nbsp;</td></tr>\n", rownum, p1, loc));
        }
        idx1++;
      }
      else if(p2.length() > 0)
      {
        loc = String.format("%s", v2.get(p2).toString());
        if(tabDelimited)
        {
          bw.write(String.format("\t\t%s\t%s\n", p2, loc));
        }
        else
        {
          bw.write(String.format("<tr><td>%d</td><td>&nbsp;</td><td>%s<br/><span style='color:red'>%s</span></td></tr>\n", rownum, p2, loc));
        }
        idx2++;
      }
    }
    bw.write("</tr></body></html>");
    bw.close();
    return true;
  }
  
  private ArrayList<String> sortPaths(Hashtable<String,LocationInfo> h)
  {
    ArrayList<String> a = new ArrayList<String>();
    Enumeration<String> en = h.keys();
    while(en.hasMoreElements())
    {
      a.add(en.nextElement());
    }
    Collections.sort(a, new LengthSort());
    return a;
  }
  
  class LengthSort implements Comparator<String>
  {
    public int compare(String o1, String o2)
    {
      int len1 = o1.length();
      int len2 = o1.length();
      if(len1 != len2)
      {
        return o1.length() - o2.length();
      }
      else
      {
        return o1.compareTo(o2);
      }
    }
  }
  
  /**
   * Copies f1 byte for byte to dtFile, creating or overwriting the target; try-with-resources
   * closes both streams. Failures are printed rather than thrown, so a caller looping over files
   * goes on to the next one.
   */
  private void copyfile(File f1, String dtFile)
  {
    File f2 = new File(dtFile);
    try (InputStream in  = new FileInputStream(f1);
         OutputStream out = new FileOutputStream(f2))
    {
      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of stream, which ends the loop.
      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
    }
    catch(FileNotFoundException ex)
    {
      System.out.println(ex.getMessage() + " in the specified directory.");
    }
    catch(IOException e)
    {
      System.out.println(e.getMessage());      
    }
  }

  void printUsage()
  {
    System.out.println("Usage:");
    System.out.println("Assumes that all .xml file names in the XML directory are lower case!");
    System.out.println("f=<name of XML file in XML directory>, e.g. f=penn0349 converts XML/penn0394.xml to HTML/penn0394.html. (Note: the .xml is optional)");
    System.out.println("f=* will convert all files in the XML directory to html files in the HTML directory.");
    System.out.println("p=<path>, e.g. p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier will print out all msIdentifier elements found in the files in the XML directory.");
    System.out.println("h=*, create siva/kitchenSink.html from all .html files in sconiva/HTML");
  }

  /**
   * Validates the catalog entries, then formats the given file,
   * or every XML file of the XML directory when filename is null.
   * @throws Exception 
   */
  void formatPennCatalogValidate(String filename) throws Exception
  {
    Hashtable<String,Boolean> h = new Hashtable<String,Boolean>();
    String teiDir = xmlpath;
    // Validation covers the whole directory before any formatting, even when only one file is to
    // be formatted.
    validate();
    if (filename != null)
    {
      formatPennCatalog(new File(filename));
    }
    else
    {
      File dir = new File(teiDir);
      File[] files = dir.listFiles();
      for (File file : files)
      {
        String fn = file.getName();
        if (h.get(fn) == null)
        {
        }
        // This skip list names only three files, so other names in ignore, such as neh2008.xml,
        // are still formatted here.
        if(fn.equals("index.html") || fn.equals("listbiblfile.xml") || fn.equals("listpersonfile.xml")) continue;
        // The suffix test is case-sensitive, so files ending in .XML are not formatted.
        if (fn.endsWith(".xml"))
        {
          formatPennCatalog(file);
        }
      }
    }
  }

  /**
   * Writes each key with its value, one per line, in sorted order.
   * @param bw
   * @param type
   * @param h
   * @throws Exception
   */
  void displayPaths(BufferedWriter bw, String type, Hashtable<String,String> h) throws Exception
  {

    bw.write(String.format("*****type=%s****\n", type));
    Enumeration<String> en = h.keys();
    ArrayList<String> a = new ArrayList<String>();
    while (en.hasMoreElements())
    {
      String key = en.nextElement();
      a.add(key);
    }
    // Sorting makes the output order independent of Hashtable order; each key then has slashes
    // turned into dots and &#160; into spaces, so key "TEI/teiHeader" with value penn1.xml prints
    // as "TEI.teiHeader (penn1.xml)".
    Collections.sort(a);
    for (String key : a)
    {
      String fn = h.get(key);
      key = key.replace("/", ".");
      key = key.replace("&#160;", " ");
      bw.write(String.format("%s (%s)\n", key, fn));
    }
    bw.write("\n\n");
  }

  /**
   * Validates the catalog entries in two passes: first for well-formedness;
   * second for the rest. Files with well-formedness errors are ignored on
   * the second pass. The report is written to validationReport.txt.
   */
  void validate() throws Exception
  {
    References.checkURL = false;
    String teiDir = xmlpath;
    File dir = new File(teiDir);
    File[] files = dir.listFiles();
    BufferedWriter bw = IOAssistance.openWriter("validationReport.txt");
    // References keeps its output file and error counters in static state, so every per-file
    // References below writes to this report and adds to the same totals.
    References.setFile(bw);
    int numfiles = 0;
    // Pass 1 over the catalog entries also counts them; numfiles is the denominator in the
    // well-formedness note below.
    for (File file : files)
    {
      String fn = file.getName();
      if (isCatalogEntry(fn))
      {
        numfiles++;
        validateFile(file, 1);
      }
    }
    // Files in ignore get pass 1 as well, though they are not counted in numfiles and get no pass
    // 2; Hashtable order leaves their order unspecified.
    Enumeration<String> en = ignore.keys();
    while(en.hasMoreElements())
    {
      String filename = String.format("%s%s", xmlpath, en.nextElement());
      validateFile(new File(filename), 1);
    }
    if(References.wellFormednessError)
    {
      bw.write(String.format("Note: %d/%d files had well-formedness errors. These files will be ignored in the remaining passes. Their absence may cause other errors.\n",
              References.notWellFormed.size(), numfiles));
    }
    // Pass 2 starts only after every file, ignored ones included, has had pass 1.
    for (File file : files)
    {
      String fn = file.getName();
      if (isCatalogEntry(fn))
      {
        validateFile(file, 2);
      }
    }
    if (References.numErrors != 0)
    {
      System.out.format("%d error found during validation. See file validationReport.txt\n", References.numErrors);
    }
    bw.write(String.format("*****%d errors found.*****\n", References.numErrors));
    bw.close();
  }

  void validateFile(File file, int passNumber) throws Exception
  {
    References r = new References(passNumber);
    r.parse(file.getAbsolutePath());
  }

  void generateHTMLComparison(String elementName, boolean isName) throws Exception
  {
    String teiDirOld = "C:\\Users\\someone\\Documents\\catalog\\siva\\XML\\";
    String teiDirNew = "C:\\Users\\someone\\Documents\\catalog\\siva\\XMLnew\\";
    File dir = new File(teiDirOld);
    File[] files = dir.listFiles();
    BufferedWriter bw = IOAssistance.openWriter(String.format("compare_%s.html", elementName));
    bw.write(String.format("<html><head></head><body>"));
    // CompareVersions writes into this writer, so setFile must come before any parse below.
    CompareVersions.setFile(bw);
    int count = 0;
    for (File file : files)
    {
      String fn = file.getName();
      if (isCatalogEntry(fn))
      {
        String newfn = file.getAbsolutePath();
        // The new file is found by swapping the old directory prefix for the new one in the
        // absolute path; an entry with no counterpart gets no table.
        newfn = newfn.replace(teiDirOld, teiDirNew);
        File newf = new File(newfn);
        if(newf.exists())
        {
          bw.write(String.format("<h2>%s</h2>\n", fn));
          bw.write("<table border='1px' style='border-collapse:collapse;width:1200px'><tr>\n");
          // The old file is parsed before the new one, so within each table row the old version's
          // output comes first.
          if(isName)
          {
            generateHTMLFromName(file, elementName);
            generateHTMLFromName(newf, elementName);
          }
          else
          {
            generateHTMLFromPath(file, elementName);
            generateHTMLFromPath(newf, elementName);
          }
          bw.write("</tr></table>\n");
        }
        count++;
      }
    }
    bw.write("</body></html>\n");
    bw.close();
  }

  void generateHTMLFromName(File file, String elementName) throws Exception
  {
    CompareVersions cv = new CompareVersions();
    cv.setElementName(elementName);
    cv.parse(file.getAbsolutePath());
  }
  
  void generateHTMLFromPath(File file, String elementPath) throws Exception
  {
    CompareVersions cv = new CompareVersions();
    cv.setElementPath(elementPath);
    cv.parse(file.getAbsolutePath());
  }

  /**
   * Creates kitchenSink.html, an index of the values of each section and label
   * found in the br and penn HTML files of the HTML directory.
   * @throws Exception
   */
  void displayHTML() throws Exception
  {
    // These are defined with label as the heading to be repeated and section as the overall heading
    // so each section is shown in a group with its label heading for each row. Note that if series
    // of heading groups are repeated, whether intentionally or not, a new table will also be output with
    // the same heading in each of the latter cases. This should be avoided in the list of pairs
    // defined in the following array.
    SectionLabel[] sls =
    {
      new SectionLabel("Manuscript Identifiers",  "Collection"),
      new SectionLabel("Manuscript Identifiers",  "Repository"),
      new SectionLabel("Manuscript Identifiers",  "Institution"),
      new SectionLabel("Manuscript Identifiers",  "Location"),
      new SectionLabel("Manuscript Identifiers",  "Catalog"),
      new SectionLabel("Manuscript Identifiers",  "Item"),
      new SectionLabel("Contents",  "Work"),
      new SectionLabel("Contents",  "Locus"),
      new SectionLabel("Contents",  "Author"),
      new SectionLabel("Contents",  "Title"),
      new SectionLabel("Contents",  "Part"),
      new SectionLabel("Contents",  "Cover rubric"),
      new SectionLabel("Contents",  "Incipit"),
      new SectionLabel("Contents",  "Explicit"),
      new SectionLabel("Contents",  "Final rubric"),
      new SectionLabel("Contents",  "Colophon"),
      new SectionLabel("Contents",  "Filiation"),
      new SectionLabel("Contents",  "Second folio"),
      new SectionLabel("Contents",  "Language"),
      new SectionLabel("Physical description",  "Form"),
      new SectionLabel("Physical description",  "Material"),
      new SectionLabel("Physical description",  "Watermark"),
      new SectionLabel("Physical description",  "Extent"),
      new SectionLabel("Physical description",  "Dimension"),
      new SectionLabel("Physical description",  "Foliation"),
      new SectionLabel("Physical description",  "Collation"),
      new SectionLabel("Physical description",  "Condition"),
      new SectionLabel("Physical description",  "Binding"),
      new SectionLabel("Physical description",  "Seal"),
      new SectionLabel("Physical description",  "Accompanying matter"),
      new SectionLabel("Physical description",  "Layout"),
      new SectionLabel("Hands",  "Summary"),
      new SectionLabel("Hands",  "Hand"),
      new SectionLabel("Hands",  "Additions"),
      new SectionLabel("Decoration",  "Cover"),
      new SectionLabel("Decoration",  "Border"),
      new SectionLabel("Decoration",  "Illustration"),
      new SectionLabel("History",  "Origin"),
      new SectionLabel("History",  "Provenance"),
      new SectionLabel("History",  "Acquisition"),
      new SectionLabel("Subject headings",  "SubjectLC"),
      new SectionLabel("Subject headings",  "SubjectSL"),
      new SectionLabel("Facsimile",  "*"),
      new SectionLabel("Transcription",  "*")
    };
    BufferedWriter bw = IOAssistance.openWriter("kitchenSink.html");
    bw.write("<html><head><title>Kitchen Sink</title><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><body>");
    File dir = new File("HTML");
    File[] files = dir.listFiles();
    String header = "";
    boolean firstTime = true;
    // The outer loop is over section/label pairs, so each br or penn file is parsed once per pair
    // and the page is grouped by pair rather than by file.
    for(SectionLabel sl : sls)
    {
      int n =  0;
      for (File file : files)
      {
        // Lower-cased only for the prefix test, so names starting with BrMs or Penn also match.
        String fn = file.getName().toLowerCase();
        if (fn.startsWith("br") || fn.startsWith("penn"))
        {
          String s = String.format("<h3>%s[%s]</h3>", sl.section, sl.label);
          // A heading and a new table start only when the pair differs from the previous one; a
          // pair with no matching files writes neither.
          if(!header.equals(s))
          { // Start a new series
            // firstTime keeps a closing tag from being written before the first table is opened.
            if(!firstTime)
            {
              bw.write("</table>");
            }
            else
            {
              firstTime = false;
            }
            bw.write(s);
            bw.write("<table>");
            header = s;
          }
          // ParseHTML writes its rows straight into bw, inside the table opened above.
          new ParseHTML(file.getAbsolutePath(), sl.section, sl.label, bw);
        }
      }
    }
    bw.write("</table></body></html>");
    bw.close();
  }

  /**
   * Copies the original TEI files into XML-renamed/ under names built from
   * their item numbers, reads the MARC records, inserts them into the renamed
   * TEI files and writes the empty elements to empty.txt.
   * @throws Exception
   */
  void preprocessPennCatalog() throws Exception
  {
    String originalTEIDir = "XML-matthias/";
    String tempXMLDir = "XML-renamed/";
    String marcDir = "MARC3/";
    String[] marcfiles =
    {
      "mbh_bhp.xml",
      "penn_skt_2records.xml",
      "up2618.xml",
    };
    Hashtable<String,MarcRecord> marcRecords = new Hashtable<String,MarcRecord>();
    // The steps must run in this order: copies must exist in XML-renamed/ before they are mapped
    // by item number, and every MARC file is read before any TEI file is updated from marcRecords.
    renameFiles(originalTEIDir, tempXMLDir);
    // Maps item numbers to paths such as XML-renamed/penn0349.xml; it goes to each ParseMARC
    // together with the shared marcRecords table.
    Hashtable<String,String> h = mapItemNumbersToFiles(tempXMLDir);
    for (String marcfile : marcfiles)
    {
      new ParseMARC(marcDir + marcfile, h, tempXMLDir, this, marcRecords);
    }
    File dir = new File(tempXMLDir);
    File[] xmlfiles = dir.listFiles();
    for (File xmlfile : xmlfiles)
    {
      String fn = xmlfile.getName();
      if (!isCatalogEntry(fn)) continue;
      // The key has the same directory-plus-name form as the paths in h; marcRecords.get returns
      // null for a file with no entry, and that null is passed on.
      String key = String.format("%s%s", tempXMLDir, fn);
      ParseTEIInsert pti = new ParseTEIInsert(key, this, marcRecords.get(key), config);
      pti.parseTEI();
    }
    BufferedWriter bw = IOAssistance.openWriter("empty.txt");
    // Written only after every file has been processed, so empty.txt covers all of them.
    PathInfo.writeEmptyElements(bw);
    bw.close();
  }

  Hashtable<String, String> renameFiles(String originalTEIDir, String tempXMLDir) throws Exception
  {
    Hashtable h = new Hashtable<String, String>();
    String[] directories =
    {
      "MSS-BhG",
      "MSS-BhP",
      "MSS-Br-Skt-Mbh",
      "Mss-Br-Te-BhP",
      "Mss-Br-Te-Mbh",
      "MSS-MBh",
      "MSS-misc",
      "MSS-stotra-as",
      "MSS-stotra-gm",
      "MSS-stotra-misc",
      "MSS-stotra-sr",
      "MSS-stotra-vsn"
    };
    for (String directory : directories)
    {
      // originalTEIDir is joined to each name directly, so it must end in a separator; all
      // subdirectories are copied flat into tempXMLDir, so equal target names from different
      // subdirectories overwrite each other.
      renameXMLFiles(originalTEIDir + directory, tempXMLDir);
    }
    return h;
  }

  void renameXMLFiles(String directory, String tempXMLDir) throws Exception
  {
    File dir = new File(directory);
    File[] files = dir.listFiles();
    Regex re = new Regex("", "(\\d+)");
    for(File file : files)
    {
      String name = file.getName();
      if(isCatalogEntry(name))
      {
        re.reset(name);
        // Files whose names hold no digits are not copied.
        if(re.find())
        {
          // The new name is the prefix plus the first digit run with leading zeros kept:
          // MsDescPenn0349.xml becomes penn0349.xml, BrMs12.xml becomes br12.xml, and any other
          // name gets "?" as its prefix.
          String prefix = "?";
          String itemNumber = re.getGroup(1);
          if(name.startsWith("MsDescPenn"))
          {
            prefix = "penn";
          }
          else if(name.startsWith("BrMs"))
          {
            prefix = "br";
          }
          String target = String.format("%s/%s%s.xml", tempXMLDir, prefix, itemNumber);
          copyfile(file, target);
        }

      }
    }
  }

  static Hashtable<String, String> mapItemNumbersToFiles(String teiDir) throws Exception
  {
    Hashtable h = new Hashtable<String, String>();
    getXMLFiles(teiDir, h);
    return h;
  }

  static void getXMLFiles(String directory, Hashtable<String, String> h) throws Exception
  {
    File dir = new File(directory);
    File[] files = dir.listFiles();
    Regex re = new Regex("", "(\\d+)");
    for(File file : files)
    {
      String filename = file.getName();
      if(isCatalogEntry(filename))
      {
        // The key is the first run of digits in the file name. A later file with the same number
        // replaces the earlier entry.
        re.reset(filename);
        if(re.find())
        {
          String itemNumber = re.getGroup(1);
          // The directory is joined to the name without a separator, so it must end in one, as
          // XML-renamed/ does.
          h.put(itemNumber, String.format("%s%s", directory, file.getName()));
        }
      }
    }
  }

  /**
   * Run HTML form for TEI file on f
   * @param f
   * @throws Exception
   */
  void formatPennCatalog(File f) throws Exception
  {
    // A missing file is reported rather than thrown, so a mistyped f= name ends with a message.
    if (f.exists())
    {
      // this is passed as the stream source for transcoding, along with config.
      ParseTEIFormat ptf = new ParseTEIFormat(f.getAbsolutePath(), this, config);
      ptf.parseTEI();
    }
    else
    {
      System.out.format("System cannot find file: %s\n", f.getAbsolutePath());
    }
  }

  /**
   * Writes the elements at the given path in every catalog entry
   * of the XML directory to extract.xml.
   * @param extraction
   * @throws Exception
   */
  void extractFromPennCatalog(String extraction) throws Exception
  {
    // Reads the fixed XML directory, not xmlpath.
    String teiDir = "XML";
    BufferedWriter bw = null;
    bw = IOAssistance.openWriter("extract.xml");
    bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    bw.write(String.format("<extractions path='%s'>\n", extraction));
    File dir = new File(teiDir);
    File[] files = dir.listFiles();

    for (File file : files)
    {
      String fn = file.getName();
      if (isCatalogEntry(fn))
      {
        // Each file's extractions follow an empty file element naming it.
        bw.write(String.format("\n\n<file name='%s'/>\n\n", fn));
        ParseTEIExtract pte = new ParseTEIExtract(file.getAbsolutePath(), extraction, bw, this, config);
        pte.parseTEI();
      }
    }
    bw.write("<allpaths>");
    // Runs once after every file has been parsed, so the list spans the whole directory.
    ParseTEI.writeAllPaths(bw);
    bw.write("</allpaths>");
    bw.write("\n</extractions>\n");
    bw.close();
  }

  /**
   * Opens the transcoder files for the given encodings from the transcoder directory.
   * @param sourceEncoding
   * @param targetEncoding
   * @return
   */
  public InputStream[] getInputStreams(String sourceEncoding, String targetEncoding)
  {
    // Names come from FSM with an empty prefix and are then joined to config.transcoderDirectory,
    // which must therefore end in a separator.
    String[] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);
    InputStream[] iss = new InputStream[fileNames.length];
    int i = 0;
    for(String name : fileNames)
    {
      String fname = String.format("%s%s", config.transcoderDirectory, name);
      try
      {
        // The index is incremented before the stream is opened, so a file that fails to open
        // leaves null in its slot and the array keeps one slot per name.
        iss[i++] = new FileInputStream(fname);
      }
      catch(Exception ex)
      {
        System.out.println(String.format("In getInputStreams: %s", ex.getMessage()));
      }
    }
    return iss;
  }
}
