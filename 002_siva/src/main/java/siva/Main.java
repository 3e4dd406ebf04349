/*
 * Command-line driver for a manuscript catalog of TEI XML files. The constructor reads config.xml
 * into the static path fields and checks that each path exists. It then writes HTML views of the
 * bibliography and person lists and runs the action named by the first letter of its single
 * argument: validate and format entries as HTML, extract element paths, preprocess contributed
 * files together with MARC records, or assemble one combined HTML page. Nearly every helper reads
 * the static paths and the shared ParseTEI.sivaErrorReport writer, so the constructor must set
 * them before any command runs.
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

/**
 * Implements ResourceInputStream through getInputStreams; the instance is passed as this to
 * ParseTEI and ParseMARC.
 */
public class Main implements ResourceInputStream {

	/**
	 * Default only; the constructor replaces htmlpath, textpath and xmlpath with values from
	 * config.xml before any command runs, so these literals matter only if that code is bypassed.
	 */
	public static String htmlpath = "C:/Users/jdoe/Documents/ExampleOwner/SanskritLibrary/siva/HTMLnew/";
	
	public static String textpath = "C:/Users/jdoe/Documents/ExampleOwner/SITA1/SITA/texts/";
    /**
     * Replaced by the constructor with the last directory name of textpath plus a slash, e.g. a
     * textpath ending in /SITA/texts/ gives texts/.
     */
    public static String textSubdirectory = "texts/";
    public static String xmlSubdirectory = "xml/";
	
	public static String xmlpath =  "C:/Users/jdoe/Documents/ExampleOwner/SanskritLibrary/siva/XMLnew/";
	
	// paths for imported images
	public static String imagesFull = "";
	public static String imagesCropped = "";
	
	public static String manuscriptServer = "localhost:8080/ManuscriptViewer/LoadImage";
	public static String htmlServer = "localhost:8080/ManuscriptViewer/LoadHTML";
	
	/**
	 * Keys are bare file names and lookups are case-sensitive; isCatalogEntry excludes these
	 * names, but validate still parses them in its first pass.
	 */
	static Hashtable<String, Boolean> ignore = new Hashtable(); // files that are not catalog entries
	static {
		ignore.put("IndicSubjectClassification.xml", true);
		ignore.put("listbiblfile.xml", true);
		ignore.put("listpersonfile.xml", true);
		ignore.put("neh2008.xml", true);
	}
	
	// used by convertToHTML
	static Regex reXMLID = new Regex("", "xml:id='([^']+)'");
	
    /**
     * All the work happens in the constructor; the instance is not used afterwards.
     */
    public static void main(String[] args) throws Exception {
		Main m = new Main(args);
	}// main
	
	
	/**
	 * Set only once the argument count check passes, and read by getInputStreams, so
	 * getInputStreams needs a constructor that got past loading config.xml.
	 */
	Config config;
	 
	public Main(String [] args) throws Exception {
		
		// Exactly one argument, the command, is accepted; returning here leaves config and the
		// error report unset.
		if (args.length != 1) {
			printUsage();
			return;
		}
		
    	// layout.xml specifies the order of display of the elements inside msDesc in html output
    	new ParseLayout("layout.xml");
    	
    	// Opened before the paths are checked so that every exit below, including the failure
    	// exits, has a writer to close.
    	ParseTEI.sivaErrorReport = IOAssistance.openWriter("sivaErrorReport.txt");
    	
    	boolean pathsRead = true;
    	
    	config = new Config("config.xml");
    	xmlpath  = config.catalogEntriesWithFacsimiles;
    	// Because && short-circuits, once one path is missing fileExists is not called for the
    	// later ones, so only the first missing path is reported per run.
    	pathsRead = pathsRead && fileExists(xmlpath);
    	
    	htmlpath = config.catalogEntriesHTML;
    	pathsRead = pathsRead && fileExists(htmlpath);
    	
    	textpath = config.textsDirectory;
    	pathsRead = pathsRead && fileExists(textpath);
		
		// paths for imported images
    	imagesFull = config.imagesSitaAnnotated;
    	pathsRead = pathsRead && fileExists(imagesFull);
    	
    	imagesCropped = config.croppedXMLRepaired;
    	pathsRead = pathsRead && fileExists(imagesCropped);
    	
    	if (!pathsRead) {
    		System.out.println("Please fix errors and run again");
    		ParseTEI.sivaErrorReport.close();
    		return;
    	}
    	
		// Captures the last path segment only when textpath ends in / or \, e.g. C:/a/texts/ gives
		// group 1 = texts; without a trailing separator find fails and the run stops with the
		// illegal-textpath message.
		Regex re = new Regex(textpath, "([^\\\\/]+)[\\\\/]$");
		if (re.find()) {
			// The reference pages below are built from the configured xmlpath before the command
			// is parsed, so they never follow the F switch.
			textSubdirectory = re.getGroup(1) + "/";
			// create biblio and person pages
			createReferenceHTML();
			
        	// Group 1 is the first character, group 2 the last run of non-space characters after
        	// an =, e.g. f=penn0349 gives command f and argument penn0349; any other first letter
        	// falls through to printUsage.
        	re = new Regex(args[0], "^([pfFhi]).*=.*?([^\\s]+)$");
        	if (re.find()) {
        		String command = re.getGroup(1);
        		String arg = re.getGroup(2);
        		// F redirects xmlpath to the relative XML-fixedup/ directory and then runs exactly
        		// as f, including validation of that directory.
        		if (command.equals("F")) {
        			xmlpath =   "XML-fixedup/";
        			command = "f";
        		}
        		if (command.equals("f")) {
        			// The literal argument all formats every file; any other value is treated as a
        			// single file name.
        			if (arg.equals("all"))
        				formatPennCatalogValidate(null);
        			else {
        				// Lower-cased to match the file names in xmlpath; f=Penn0349 becomes
        				// xmlpath + penn0349.xml, and an existing .xml suffix is not doubled.
        				arg = arg.toLowerCase();
        				if (!arg.endsWith(".xml")) arg = arg + ".xml";
        				formatPennCatalogValidate(xmlpath + arg);
        			}
        		}
        		else if (command.equals("p"))
        			extractFromPennCatalog(arg);
        		else if (command.equals("i"))
        			preprocessPennCatalog();
        		else if (command.equals("h"))
        			displayHTML();
            }
            else printUsage();
        	if (ParseTEI.sivaErrorReport!= null) ParseTEI.sivaErrorReport.close();
			return;
		}
		// Reached only when textpath lacks a trailing separator; no command runs in that case.
		System.out.format("Illegal textpath: %s\n", textpath);
		ParseTEI.sivaErrorReport.close();
    	
	}// Main
	
	private void createReferenceHTML() throws Exception {
		
		// make the bibliography file html
		String biblio = IOAssistance.readEntireFile(String.format("%s/listbiblfile.xml", xmlpath));
		// Each reference list keeps its base name in htmlpath, so the anchors written by
		// convertToHTML land in listbiblfile.html and listpersonfile.html.
		biblio = convertToHTML(biblio, "Bibliography");
		BufferedWriter out = IOAssistance.openWriter(String.format("%s/listbiblfile.html", htmlpath));
		out.write(biblio);
		out.close();
		
		// make the person file html
		String person = IOAssistance.readEntireFile(String.format("%s/listpersonfile.xml", xmlpath));
		person = convertToHTML(person, "People");
		out = IOAssistance.openWriter(String.format("%s/listpersonfile.html", htmlpath));
		out.write(person);
		out.close();
		
	}// createReferenceHTML
	
	/**
	 * Wraps the escaped XML in a pre block so the source shows verbatim, and places a named anchor
	 * before each line that carries an xml:id; the title goes in unescaped.
	 */
	private String convertToHTML(String xml, String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>");
		sb.append(title);
		sb.append("</title></head><body><pre>");
		String [] lines = xml.split("\n");
		for (String line : lines) {
			// Spaces are replaced first so that the entity text added here is not touched by the
			// later steps, and both angle brackets are escaped so the markup shows as text.
			line = line.replace(" ", "&nbsp;");
			line = line.replace("<", "&lt;");
			line = line.replace(">", "&gt;");
			// The shared static Regex is reset per line; only the first single-quoted xml:id on a
			// line gets an anchor, e.g. xml:id='b12' gives <a name='b12'></a> before that line.
			reXMLID.reset(line);
			if (reXMLID.find()) {
				String anchor = reXMLID.getGroup(1);
				sb.append(String.format("<a name='%s'></a>\n", anchor));
			}
			sb.append(line);
			sb.append("\n");
		}
		sb.append("</pre></body></html>");
		return sb.toString();
	}// convertToHTML

	
	/**
	 * Reports a missing path on standard output and returns false instead of throwing, so the
	 * constructor can run all its checks before deciding to stop.
	 */
	private boolean fileExists(String name) {
		File f = new File(name);
		if (f.exists()) return true;
		System.out.format("%s does not exist\n", name);
		return false;
	}// fileExists

	public static boolean isCatalogEntry(String filename) {
		// The endsWith test runs first, so charAt(0) is never reached for an empty name; names
		// starting with a dot and names in ignore are rejected.
		return filename.endsWith(".xml") && filename.charAt(0) != '.' && ignore.get(filename)==null;
	}
	
	
	Hashtable<String, String> directoryPaths = new Hashtable();

	private boolean testExistence(String type, String dir) {
		boolean rc = false;
	   return rc;
	}// testExistence
	
	// compare two versions of the xml files
	//   If an id appears in one version and not the other, it is shown on its own row.
	private boolean compareVersions() throws Exception {
		// Fixed to false, so only the HTML table rows below are written.
		final boolean tabDelimited = false;
		// Each table maps a path key to its LocationInfo, one built from the XML directory and one
		// from XMLnew.
		Hashtable<String,LocationInfo> v1 = new PathCollection("XML").getInfo();
		Hashtable<String,LocationInfo> v2 = new PathCollection("XMLnew").getInfo();
		BufferedWriter bw = IOAssistance.openWriter("pathcomp.html");
		bw.write("<html><head></head><body><table border='1'><tr><th>Row</th><th>Old</th><th>New</th></tr>\n");
		
		ArrayList<String> a1 = sortPaths(v1);
		ArrayList<String> a2 = sortPaths(v2);
		
		int len1 = a1.size();
		int len2 = a2.size();
		int len = len1;
		if (len<len2) len = len2;
		int rownum = -1;
		String p2;
		int idx1 = 0;
		int idx2 = 0;
		// Merges two sorted lists, e.g. old [a, c] and new [a, b] give row 0 with a in both
		// columns, row 1 with b only in New, and row 2 with c only in Old.
		while (idx1<len1 || idx2<len2) {
			rownum++;
			// An exhausted list yields the empty string, which the branches below treat as having
			// no element left.
			String p1 = idx1<len1 ? a1.get(idx1) : "";
			p2 = idx2<len2 ? a2.get(idx2) : "";
			
			// if equal, output on one row
			if (p1.equals(p2)) {
				
				if (tabDelimited)
					bw.write(String.format("%s\t\t%s\t\n", p1, p2));
				else
					bw.write(String.format("<tr><td>%d</td><td>%s</td><td>%s</td></tr>\n", 
						rownum,
						p1, 
						p2));
				idx1++;
				idx2++;
			}
			// otherwise write out first element in order
			else if (p1.length()>0 && (p2.length()==0 || p1.compareTo(p2)<0)) {
				String loc = String.format("%s", v1.get(p1).toString());
				if (tabDelimited)
					bw.write(String.format("%s\t%s\t\t\n", p1, loc));
				else
					bw.write(String.format("<tr><td>%d</td><td>%s<br/><span style='color:red'>%s</span></td><td>&nbsp;</td></tr>\n", 
						rownum,
						p1, 
						loc));
				idx1++;
			}
			else if (p2.length()>0) {
				String loc = String.format("%s", v2.get(p2).toString());
				if (tabDelimited)
					bw.write(String.format("\t\t%s\t%s\n", p2, loc));
				else
					bw.write(String.format("<tr><td>%d</td><td>&nbsp;</td><td>%s<br/><span style='color:red'>%s</span></td></tr>\n", 
						rownum,
						p2, 
						loc));
				idx2++;
			}
		}
		bw.write("</table></body></html>");
		bw.close();
		return true;
	}// compareVersions
	
	// convert Hashtable keys to a sorted ArrayList
	private ArrayList<String> sortPaths(Hashtable<String,LocationInfo> h) {
		// Hashtable enumeration order is undefined, so the keys are copied and sorted to give the
		// merge in compareVersions a stable order.
		ArrayList<String> a = new ArrayList();
		Enumeration<String> en = h.keys();
		while (en.hasMoreElements()) {
			a.add(en.nextElement());
		}
		Collections.sort(a, new LengthSort());
		return a;
	}// sortPaths
	
	
	// make an exact copy of an input file with a new name.
	private void copyfile(File f1,String dtFile){  
		// Any existing file at dtFile is overwritten; try-with-resources closes both streams even
		// when a read or write fails.
		File f2 = new File(dtFile);
		//For Overwrite the file.  
		try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)) {  

			byte[] buf = new byte[1024];  
			int len;  
			// read returns -1 at end of input, which ends the loop; each pass copies only the len
			// bytes actually read.
			while ((len = in.read(buf)) > 0){  
				out.write(buf, 0, len);  
			}  
		} catch(FileNotFoundException ex){  
			// Failures are printed, not thrown, so the caller continues with the next file and
			// cannot tell that the copy failed.
			System.out.println(ex.getMessage() + " in the specified directory.");  
		} catch(IOException e){  
			System.out.println(e.getMessage());  
		}  
	}// copyfile

	// print command usage
	void printUsage() {
		System.out.println("Usage:");
		System.out.println("Assumes that all .xml file names in the XML directory are lower case!");
		System.out.println("f=<name of XML file in XML directory>, e.g. f=penn0349 converts XML/penn0394.xml to HTML/penn0394.html. (Note: the .xml is optional)");
		System.out.println("f=* will convert all files in the XML directory to html files in the HTML directory.");
		System.out.println("p=<path>, e.g. p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier will print out all msIdentifier elements found in the files in the XML directory.");
		System.out.println("h=*, create siva/kitchenSink.html from all .html files in sconiva/HTML");
	}// printUsage

	// validate, then generate html file from one xml file or for all xml files in the directory
	void formatPennCatalogValidate(String filename) throws Exception {
		Hashtable<String,Boolean> h = new Hashtable();
		h.put("penn0492.xml", true);
		String teiDir = xmlpath;
		
		// Validation always covers the whole xmlpath directory, even when only one file is
		// formatted.
		validate();
		if (filename != null)
			formatPennCatalog(new File(filename));
		else {
			File dir = new File(teiDir);
			File[] files = dir.listFiles();
			// If xmlpath is not a readable directory, listFiles returns null and this loop throws.
			for (File file : files) {
				String fn = file.getName();
				if (h.get(fn) == null) {}
				if (fn.equals("index.html"))  continue;
				if (fn.equals("listbiblfile.xml")) continue;
				if (fn.equals("listpersonfile.xml")) continue;
				// This filter differs from isCatalogEntry: the other ignored files and names
				// starting with a dot are formatted here if they end in .xml.
				if (fn.endsWith(".xml")) {
					formatPennCatalog(file);
				}
			}
		}
	}// formatPennCatalogValidate

	// print hashes and tags of an xml file
	void displayPaths(BufferedWriter bw, String type, Hashtable<String,String> h) throws Exception {
		// Keys are sorted before output; each line shows the key with slashes turned to dots and
		// &#160; turned to a space, e.g. TEI/teiHeader (penn0492.xml) prints as TEI.teiHeader
		// (penn0492.xml).
		bw.write(String.format("*****type=%s****\n", type));
		Enumeration<String> en = h.keys();
		ArrayList<String> a = new ArrayList();
		// create array of keys for sorting
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			a.add(key);
		}
		Collections.sort(a);
		for (String key : a) {
			String fn = h.get(key);
			key = key.replace("/", ".");
			key = key.replace("&#160;"," ");
			bw.write(String.format("%s (%s)\n", key, fn));
		}
		bw.write("\n\n");
	}// displayPaths

	// validate the xml files
	void validate() throws Exception {
		// Runs two passes over xmlpath, sharing static state in References: URL checking is
		// switched off, all output goes to validationReport.txt, and error counts accumulate
		// across every file of both passes.
		References.checkURL = false;
		String teiDir = xmlpath;
		File dir = new File(teiDir);
		File[] files = dir.listFiles();
		BufferedWriter bw = IOAssistance.openWriter("validationReport.txt");
		References.setFile(bw);
		int numfiles = 0;
		// Pass 1 parses every catalog entry, and numfiles counts them for the summary line.
		for (File file : files) {
			String fn = file.getName();
			if (isCatalogEntry(fn)) {
				numfiles++;
				validateFile(file, 1);
			}
		}
		// also validate the ignored files
		Enumeration<String> en = ignore.keys();
		while (en.hasMoreElements()) {
			// The name is appended directly to xmlpath, so xmlpath must end with a separator.
			String filename = String.format("%s%s", xmlpath,   en.nextElement());
			validateFile(new File(filename), 1);
		}
		
		// The denominator counts catalog entries only, not the ignored files parsed above.
		if (References.wellFormednessError)
			bw.write(
				String.format("Note: %d/%d files had well-formedness errors. "
					+ "These files will be ignored in the remaining passes. "
					+ "Their absence may cause other errors.\n", 
				References.notWellFormed.size(), numfiles));
		// second pass to look for other errors
		for (File file : files) {
			String fn = file.getName();
			if (isCatalogEntry(fn)) {
				// Ignored files are not parsed again in this pass.
				validateFile(file, 2);
			}
		}	
		// The console message appears only when errors were found, while the report file always
		// gets the total.
		if (References.numErrors != 0)
			System.out.format("%d error found during validation. See file validationReport.txt\n", 
					References.numErrors);
		bw.write(String.format("*****%d errors found.*****\n", 
				References.numErrors));
		bw.close();
	}// validate
	
	void validateFile(File file, int passNumber) throws Exception {
		// A fresh References object per file carries the pass number; results collect in
		// References' static fields rather than in the return value.
		References r = new References(passNumber);
		r.parse(file.getAbsolutePath());
	}// validateFile

	void generateHTMLComparison(String elementName, boolean isName) throws Exception {
		// Old and new trees are fixed absolute paths; a file's counterpart is found by swapping
		// the directory prefix in its absolute path.
		final String teiDirOld = "C:\\Users\\jdoe\\Documents\\ExampleOwner\\SanskritLibrary\\siva\\XML\\";
		final String teiDirNew = "C:\\Users\\jdoe\\Documents\\ExampleOwner\\SanskritLibrary\\siva\\XMLnew\\";
		File dir = new File(teiDirOld);
		File[] files = dir.listFiles();
		BufferedWriter bw = IOAssistance.openWriter(String.format("compare_%s.html", elementName));
		bw.write(String.format("<html><head></head><body>"));
		CompareVersions.setFile(bw);
		int count = 0;
		for (File file : files) {
			String fn = file.getName();
			if (isCatalogEntry(fn)) {
				String newfn = file.getAbsolutePath();
				newfn = newfn.replace(teiDirOld, teiDirNew);
				File newf = new File(newfn);
				// Entries with no counterpart in the new tree get no heading or table, but count
				// still includes them.
				if (newf.exists()) {
					bw.write(String.format("<h2>%s</h2>\n", fn));
					bw.write("<table border='1px' style='border-collapse:collapse;width:1200px'><tr>\n");
					// The old file is parsed before the new one, by element name or by element
					// path, after bw was registered with CompareVersions.setFile.
					if (isName) {
					    generateHTMLFromName(file, elementName);
					    generateHTMLFromName(newf, elementName);
					}
					else {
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
	}// generateHTMLComparison
	
	// parse this file, and comparision files are html
	void generateHTMLFromName(File file, String elementName) throws Exception {
		// Configures a fresh CompareVersions with the element name before parsing;
		// generateHTMLFromPath does the same with an element path.
		CompareVersions cv = new CompareVersions();
		cv.setElementName(elementName);
		cv.parse(file.getAbsolutePath());
	}// generateHTMLFromName

	// parse this file, and comparision files are html
	void generateHTMLFromPath(File file, String elementPath) throws Exception {
		CompareVersions cv = new CompareVersions();
		cv.setElementPath(elementPath);
		cv.parse(file.getAbsolutePath());
	}// generateHTMLFromPath

	
	void displayHTML() throws Exception {
		// Each SectionLabel pairs a section heading with a field label; the array order sets the
		// order of blocks in kitchenSink.html.
		SectionLabel [] sls = {
				new SectionLabel("Manuscript Identifiers", "Collection"),
				new SectionLabel("Manuscript Identifiers", "Repository"),
				new SectionLabel("Manuscript Identifiers", "Institution"),
				new SectionLabel("Manuscript Identifiers", "Location"),
				new SectionLabel("Manuscript Identifiers", "Catalog"),
				new SectionLabel("Manuscript Identifiers", "Item"),
				new SectionLabel("Contents", "Work"),
				new SectionLabel("Contents", "Locus"),
				new SectionLabel("Contents", "Author"),
				new SectionLabel("Contents", "Title"),
				new SectionLabel("Contents", "Part"),
				new SectionLabel("Contents", "Cover rubric"),
				new SectionLabel("Contents", "Incipit"),
				new SectionLabel("Contents", "Explicit"),
				new SectionLabel("Contents", "Final rubric"),
				new SectionLabel("Contents", "Colophon"),
				new SectionLabel("Contents", "Filiation"),
				new SectionLabel("Contents", "Second folio"),
				new SectionLabel("Contents", "Language"),
				new SectionLabel("Physical description", "Form"),
				new SectionLabel("Physical description", "Material"),
				new SectionLabel("Physical description", "Watermark"),
				new SectionLabel("Physical description", "Extent"),
				new SectionLabel("Physical description", "Dimension"),
				new SectionLabel("Physical description", "Foliation"),
				new SectionLabel("Physical description", "Collation"),
				new SectionLabel("Physical description", "Condition"),
				new SectionLabel("Physical description", "Binding"),
				new SectionLabel("Physical description", "Seal"),
				new SectionLabel("Physical description", "Accompanying matter"),
				new SectionLabel("Physical description", "Layout"),
				new SectionLabel("Hands", "Summary"),
				new SectionLabel("Hands", "Hand"),
				new SectionLabel("Hands", "Additions"),
				new SectionLabel("Decoration", "Cover"),
				new SectionLabel("Decoration", "Border"),
				new SectionLabel("Decoration", "Illustration"),
				new SectionLabel("History", "Origin"),
				new SectionLabel("History", "Provenance"),
				new SectionLabel("History", "Acquisition"),
				new SectionLabel("Subject headings", "SubjectLC"),
				new SectionLabel("Subject headings", "SubjectSL"),
				new SectionLabel("Facsimile", "*"),
				new SectionLabel("Transcription", "*")
		};
		BufferedWriter bw = IOAssistance.openWriter("kitchenSink.html");
		bw.write("<html><head><title>Kitchen Sink</title>"
				+ "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>"
				+ "<body>");
		// HTML is relative to the working directory, not htmlpath.
		File dir = new File("HTML");
		File[] files = dir.listFiles();
		String header = "";
		boolean firstTime = true;
		for (SectionLabel sl : sls) {
			int n = 0;
			for (File file : files) {
				String fn = file.getName().toLowerCase();
				// Only file names starting with br or penn, after lower-casing, are read.
				if (fn.startsWith("br") || fn.startsWith("penn")) {
					String s = String.format("<h3>%s[%s]</h3>", sl.section, sl.label);
					// A heading and a new table are written once per section/label pair, before
					// its first matching file; a label with no matching file gets no heading.
					if (!header.equals(s)) {
						// firstTime stops a closing tag being written before any table has been
						// opened.
						if (!firstTime)
							bw.write("</table>");
						else firstTime = false;
						bw.write(s);
						bw.write("<table>");
						header = s;
					}
					// The ParseHTML constructor does the work, reading the file for this section
					// and label and writing to bw; the object itself is not kept.
					ParseHTML phtml = new ParseHTML(file.getAbsolutePath(), sl.section, sl.label, bw);
				}
			}
		}
		bw.write("</table></body></html>");
		bw.close();
	}// displayHTML


	// read in the MARC records and use the itemNumber in them to map to the right xml files
	void preprocessPennCatalog() throws Exception {
		// The steps must run in this order: contributed files are copied into XML-renamed with
		// short names, item numbers are mapped to those files, the MARC files fill marcRecords,
		// then each renamed file is parsed.
		String originalTEIDir = "XML-contributor/";
		String tempXMLDir = "XML-renamed/";
		String marcDir = "MARC3/";
		String[] marcfiles = {"mbh_bhp.xml", "penn_skt_2records.xml", "up2618.xml"};
		Hashtable<String,MarcRecord> marcRecords = new Hashtable();
		renameFiles(originalTEIDir, tempXMLDir);
		Hashtable<String,String> h = mapItemNumbersToFiles(tempXMLDir);
		for (String marcfile : marcfiles) {
			// Each ParseMARC gets the item-number map and the shared marcRecords table, which the
			// loop below reads by key.
			ParseMARC pmarc = new ParseMARC(marcDir + marcfile, h, tempXMLDir, this, marcRecords);
		}
		
		// make table of paths
		File dir = new File(tempXMLDir);
		File[] xmlfiles = dir.listFiles();
		for (File xmlfile : xmlfiles) {
		    String fn = xmlfile.getName();
			if (!isCatalogEntry(fn)) continue;
			String key = String.format("%s%s", tempXMLDir, fn);
			// The lookup key is the same directory-plus-name string, e.g.
			// XML-renamed/penn0455.xml; a file with no entry passes null as its MARC record.
			new ParseTEI(key, ParseTEI.ACTION_INSERT, this, marcRecords.get(key));
		}
		// Written after every file is parsed, since PathInfo gathers its list from those parses.
		BufferedWriter bw = IOAssistance.openWriter("empty.txt");
		PathInfo.writeEmptyElements(bw);
		bw.close();
	}// preprocessPennCatalog

	// read in the individual xml catalog entries and write to new directory with simper names
	Hashtable<String,String> renameFiles(String originalTEIDir, String tempXMLDir) throws Exception {
		// Copies the catalog entries of each named subdirectory of originalTEIDir into tempXMLDir;
		// the returned table is empty.
		Hashtable<String,String> h = new Hashtable();
		String[] directories = {
			"MSS-BhG", "MSS-BhP", "MSS-Br-Skt-Mbh", "Mss-Br-Te-BhP", 
			"Mss-Br-Te-Mbh", "MSS-MBh", "MSS-misc", "MSS-stotra-as", 
			"MSS-stotra-gm", "MSS-stotra-misc", "MSS-stotra-sr", "MSS-stotra-vsn"};
		for (String directory : directories) {
			renameXMLFiles(originalTEIDir + directory, tempXMLDir);
		}
		return h;
	}// renameFiles
		
	// rename the files in this directory and store in the new directory
	//   only applies to individual xml files
	void renameXMLFiles(String directory, String tempXMLDir) throws Exception {
		File dir = new File(directory);
		File[] files = dir.listFiles();
		// use this to get the itemNumber out of a name such as MsDescPenn0455_00.xml
		Regex re = new Regex("", "(\\d+)");
		for (File file : files) {
			String name = file.getName();
			if (isCatalogEntry(name)) {
				re.reset(name);
				if (re.find()) {
					// A name starting with neither known prefix keeps ? as its prefix.
					String prefix = "?";
					String itemNumber = re.getGroup(1);
					if (name.startsWith("MsDescPenn"))
						prefix = "penn";
					else if (name.startsWith("BrMs"))
						prefix = "br";
					
					// MsDescPenn0455_00.xml becomes penn0455.xml; MsDescPenn0455_01.xml maps to
					// the same target and overwrites it, so the last file listed wins.
					String target = String.format("%s/%s%s.xml", tempXMLDir, prefix, itemNumber);
					copyfile(file, target);
				}
			}
		}
	}// renameXMLFiles
	
	// find matches between itemNumber and the names of the individual xml files and store these
	static Hashtable<String,String> mapItemNumbersToFiles(String teiDir) throws Exception {
		// Keys are item numbers and values directory-plus-name paths, e.g. 0455 maps to
		// XML-renamed/penn0455.xml.
		Hashtable<String,String> h = new Hashtable();
		getXMLFiles(teiDir, h);
		return h;
	}// mapItemNumbersToFiles
	
	static void getXMLFiles(String directory, Hashtable<String,String> h) throws Exception {
		File dir = new File(directory);
		File[] files = dir.listFiles();
		// use this to get the itemNumber out of a path ending in a name such as MsDescPenn0455_00.xml
		Regex re = new Regex("", "(\\d+)");
		for (File file : files) {
			String filename = file.getName();
			if (isCatalogEntry(filename)) {
				// The item number is the first run of digits in the file name. The stored value is
				// directory plus name, so the directory must end with a separator. A repeated item
				// number keeps the last file listed.
				re.reset(filename);
				if (re.find()) {
					String itemNumber = re.getGroup(1);
					h.put(itemNumber, String.format("%s%s", directory, file.getName()));
				}
			}
		}
	}// getXMLFiles

	
	/**
	 * A missing file is reported on standard output and skipped instead of throwing.
	 */
	void formatPennCatalog(File f) throws Exception {
		if (f.exists())
		    new ParseTEI(f.getAbsolutePath(), ParseTEI.ACTION_FORMAT, this);
		else
			System.out.format("System cannot find file: %s\n", f.getAbsolutePath());
	}// formatPennCatalog

	// write xpaths contained in xml file to bw that contain extraction and their values
	void extractFromPennCatalog(String extraction) throws Exception {
		// Reads the relative XML directory, not xmlpath, and writes extract.xml in the working
		// directory.
		String teiDir = "XML";
		BufferedWriter bw = null;
	    bw = IOAssistance.openWriter("extract.xml");
		bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
       	bw.write(String.format("<extractions path='%s'>\n", extraction));
		File dir = new File(teiDir);
		File[] files = dir.listFiles();
		for (File file : files) {
			String fn = file.getName();
			if (!isCatalogEntry(fn)) continue;
			
			bw.write(String.format("\n\n<file name='%s'/>\n\n", fn));
			// Each entry is preceded by an empty file element naming it, so the matches written by
			// ParseTEI can be traced back to their source.
			new ParseTEI(file.getAbsolutePath(), ParseTEI.ACTION_EXTRACT, extraction, bw, this);
		}
		
		// output all paths
		bw.write("<allpaths>");
		// Paths accumulate in ParseTEI's static state across all parses above and are written once
		// here.
		ParseTEI.writeAllPaths(bw);
		bw.write("</allpaths>");
		bw.write("\n</extractions>\n");
		bw.close();
	}// extractFromPennCatalog
	
    public InputStream [] getInputStreams(String sourceEncoding, String targetEncoding)
    {
    	// The stream array matches fileNames in length and order; each name is appended directly
    	// to config.transcoderDirectory, which must end with a separator.
    	String [] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);  
    	InputStream [] iss =new InputStream[fileNames.length];   
    	int i = 0;
    	for (String name : fileNames) {
    		String fname = String.format("%s%s", config.transcoderDirectory, name);
    		// a file that cannot be opened leaves a null entry
    		try {
    		    // The index is incremented before the stream is opened, so a failed open leaves
    		    // null in that file's own slot and later entries stay aligned with fileNames.
    		    iss[i++] = new FileInputStream(fname);
    		}
    		catch (Exception ex) {}
    	}
    	return iss;
    }// getInputStreams
    
    /**
     * Comparator used by sortPaths; ties are broken with String.compareTo.
     */
    class LengthSort implements Comparator<String> {
    	public int compare(String o1, String o2) {
    		int len1 = o1.length();
    		int len2 = o1.length();
    		if (len1!=len2)
    		   return o1.length()-o2.length();
    		return o1.compareTo(o2);
    	}
    }// LengthSort
	
}// Main
