/*
 * Checks cross-references in a set of XML files, one SAX pass at a time, with each instance fixed
 * to pass 1, 2 or 3 by its constructor. Pass 1 records every xml:id and every '#' reference in the
 * static tables and checks locus and facs values. Pass 2 looks up each reference value against
 * those tables, text files, files under Main.xmlpath or live URLs. It also copies the markup of
 * elements that are referenced in place into xmlidContent. Pass 2 reads what pass 1 stored, so
 * pass 1 must have run over the files first. Pass 3 does nothing, and every problem goes through
 * writeError.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sanskritlibrary.ElementInfo;
import org.sanskritlibrary.ElementStack;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.SAXParser;
import org.sanskritlibrary.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class References
implements SAXParserHandler
{
/**
 * Status codes stored in referenceAttributes; INPLACE marks references whose target element's
 * content is copied in pass 2.
 */
public static int LINK = 1;
public static int INPLACE = 2;
/**
 * Keys are "element.attribute"; only attributes listed here may carry '#' references, and listed
 * ones are the only ones checked in pass 2.
 */
public static Hashtable<String,Integer> referenceAttributes = new Hashtable();
/**
 * Element name to attribute name for each INPLACE entry, derived in the static block.
 */
public static Hashtable<String,String> hasInplaceAttribute;
static boolean wellFormednessError = false;
/**
 * While false, http references are accepted without a network request.
 */
static boolean checkURL = false;
/**
 * inplace and externalReferences hold keys of the form "shortname#id"; notWellFormed holds the
 * base file names that failed to parse, and parse skips those files.
 */
public static Hashtable<String,Boolean> 
    inplace=new Hashtable(),
    externalReferences=new Hashtable(),
    notWellFormed=new Hashtable();
/**
 * Keys "shortname#id" for each '#' token found in a listed attribute during pass 1.
 */
static Hashtable<String,Boolean> internalReferences=new Hashtable();
public static Hashtable<String,XMLChunk> xmlidContent = new Hashtable();
/**
 * Cache from text name to the whole file's content, or "?" when the read failed.
 */
public static Hashtable<String,String> texts = new Hashtable();
static BufferedWriter errorFile;
private ElementStack stack = new ElementStack();
private static Regex re,refacs,retext,rehttp;
/**
 * Counts errors across all instances and passes.
 */
public static int numErrors=0;
/**
 * Per-file flag so that a single blank separator line comes before a file's first error.
 */
private boolean lineSkipDone=false;
private String filename,shortname;
private int currentLevel;
/**
 * In pass 1 holds locus text and is cleared at each locus end; in pass 2 it points at the last
 * copy buffer written.
 */
private StringBuilder buffer = new StringBuilder();
private Locator locator;
private int passNumber;
private boolean collectFormula=false;
private StringBuilder formulaBuffer=new StringBuilder();
SAXParser saxParser;
/**
 * Open copy buffers, outermost first, so the last entry is the innermost referenced element.
 */
private ArrayList<CopyBuffer> copyBufferList = new ArrayList();
/**
 * Set form of iskonData; these exact values are accepted as reference values without further
 * checks.
 */
static Hashtable<String,Boolean> iskon = new Hashtable();
static String[] iskonData = {
	    "editions/purana/bhp/iskon/Sb03_0001.tif",
		"editions/purana/bhp/iskon/Sb05_002.tif",
		"editions/purana/bhp/iskon/Sb05_577.tif",
		"editions/purana/bhp/iskon/Sb06_001.tif",
		"editions/purana/bhp/iskon/Sb01_001.tif",
		"editions/purana/bhp/iskon/Sb01_257.tif",
		"editions/purana/bhp/iskon/Sb01_809.tif",
		"editions/purana/bhp/iskon/Sb02_001.tif",
		"editions/purana/bhp/iskon/Sb02_507.tif",
		"editions/purana/bhp/iskon/Sb03_1240.tif",
		"editions/purana/bhp/iskon/Sb04_001.tif",
		"editions/purana/bhp/iskon/Sb04_805.tif",
		"editions/purana/bhp/iskon/Sb06_605.tif",
		"editions/purana/bhp/iskon/Sb07_001.tif",
		"editions/purana/bhp/iskon/Sb07_584.tif",
		"editions/purana/bhp/iskon/Sb08_002.tif",
		"editions/purana/bhp/iskon/Sb08_025.tif",
		"editions/purana/bhp/iskon/Sb08_140.tif",
		"editions/purana/bhp/iskon/Sb08_560.tif",    
		"editions/purana/bhp/iskon/Sb09_001.tif",
		"editions/purana/bhp/iskon/Sb09_536.tif",
		"editions/purana/bhp/iskon/Sb10-1_0001.tif",
		"editions/purana/bhp/iskon/Sb10-2_0094.tif",
		"editions/purana/bhp/iskon/Sb10-2_0125.tif",
		"editions/purana/bhp/iskon/Sb10-2_0133.tif",
		"editions/purana/bhp/iskon/Sb10-2_0165.tif",
		"editions/purana/bhp/iskon/Sb10-3_0868.tif",
		"editions/purana/bhp/iskon/Sb10-4_989.tif",
		"editions/purana/bhp/iskon/Sb10-5_0001.tif",
		"editions/purana/bhp/iskon/Sb10-6_0583.tif",
		"editions/purana/bhp/iskon/Sb10-6_0587.tif",
		"editions/purana/bhp/iskon/Sb10-6_0608.tif",
		"editions/purana/bhp/iskon/Sb10-6_0614.tif",
		"editions/purana/bhp/iskon/Sb10-6_0818.tif",
		"editions/purana/bhp/iskon/Sb10-6_0823.tif",
		"editions/purana/bhp/iskon/Sb10-6_0841.tif",
		"editions/purana/bhp/iskon/Sb10-6_0924.tif",
		"editions/purana/bhp/iskon/Sb10-6_0932.tif",
		"editions/purana/bhp/iskon/Sb10-6_1447.tif",
		"editions/purana/bhp/iskon/Sb10-6_1680.tif", 
		"editions/purana/bhp/iskon/Sb11_0002.tif",
		"editions/purana/bhp/iskon/Sb11_0800.tif",
		"editions/purana/bhp/iskon/Sb11_0806.tif",
		"editions/purana/bhp/iskon/Sb11_0814.tif",
		"editions/purana/bhp/iskon/Sb11_0890.tif",
		"editions/purana/bhp/iskon/Sb11_0895.tif",
		"editions/purana/bhp/iskon/Sb11_1350.tif",
		"editions/purana/bhp/iskon/Sb11_1354.tif",
		"editions/purana/bhp/iskon/Sb12_001.tif",
		"editions/purana/bhp/iskon/Sb12_002.tif",
		"editions/purana/bhp/iskon/Sb12_047.tif",
		"editions/purana/bhp/iskon/Sb12_075.tif",
		"editions/purana/bhp/iskon/Sb12_343.tif",
        };
/**
 * Fills the attribute table, then splits each INPLACE key at the dot, so "rubric.corresp" gives
 * rubric → corresp.
 */
static
{
    referenceAttributes.put("bibl.corresp", LINK);
    referenceAttributes.put("biblScope.corresp", LINK);
    referenceAttributes.put("biblScope.from", LINK);
    referenceAttributes.put("biblScope.to", LINK);
    referenceAttributes.put("foreign.corresp", LINK);
    referenceAttributes.put("quote.corresp", LINK);
    referenceAttributes.put("note.corresp", LINK);
    referenceAttributes.put("altIdentifier.corresp", LINK);
    referenceAttributes.put("surrogates.corresp", LINK);
    referenceAttributes.put("ref.target", LINK);
    referenceAttributes.put("catRef.target", LINK);
    referenceAttributes.put("link.target", LINK);
    referenceAttributes.put("locus.target", LINK);
    referenceAttributes.put("rubric.corresp", INPLACE);
    referenceAttributes.put("incipit.corresp", INPLACE);
    referenceAttributes.put("explicit.corresp", INPLACE);
    referenceAttributes.put("finalRubric.corresp", INPLACE);
    referenceAttributes.put("colophon.corresp", INPLACE);
    referenceAttributes.put("locus.facs", LINK);
    referenceAttributes.put("pb.facs", LINK);
    referenceAttributes.put("title.ref", LINK);
    referenceAttributes.put("author.ref", LINK);
    referenceAttributes.put("persName.ref", LINK);
    referenceAttributes.put("locus.scheme", LINK);
    referenceAttributes.put("keywords.scheme", LINK);
    referenceAttributes.put("p.synch", LINK);
    referenceAttributes.put("seg.synch", LINK);
    referenceAttributes.put("trailer.synch", LINK);
    referenceAttributes.put("lg.corresp", LINK);
    referenceAttributes.put("gap.corresp", LINK);
    referenceAttributes.put("ab.corresp", LINK);
    referenceAttributes.put("note.sameAs", LINK);
    referenceAttributes.put("speaker.corresp", LINK);
    hasInplaceAttribute = new Hashtable();
    for (Enumeration<String> en=referenceAttributes.keys(); en.hasMoreElements();)
    {
        String key = en.nextElement();
        Integer status = referenceAttributes.get(key);
        if (status != null && status == INPLACE)
        {
            String[] fields = key.split("\\.");
            hasInplaceAttribute.put(fields[0],fields[1]);
        }
    }
    // refacs accepts tokens such as "#f12r" or "#fII:5av"; retext splits "texts/name#verse" into
    // name and verse.
    re=new Regex("","#([^\\s]+)");
    refacs = new Regex("","^#f(?:[IVXLCDM]+[a-z]?:)?(?:\\d{1,3}|[ivxlcdm]+)[a-z]?[rv]$");
    retext = new Regex("", "^texts/([^#]+)#(.*)");
    rehttp = new Regex("", "^https?://(.*)");
    for (String s : iskonData)
    	iskon.put(s,true);
}
/**
 * Must be called before any error is written; if writing fails, writeError prints to standard
 * output instead.
 */
static void setFile(BufferedWriter errorFile)
{
    References.errorFile = errorFile;    
}

/**
 * Each instance owns a parser that reports its events back to this object.
 */
public References(int passNumber)
{
    this.passNumber = passNumber;
    saxParser = new SAXParser(this);    
}
/**
 * Counts the error, writes the file's separator line once, then the message on its own line.
 */
private void writeError(String error)
{
    numErrors++;
    skipLine();
    try 
    {
        errorFile.write(error);
        errorFile.write("\n");
    }    
    catch (Exception ex)
    {
        System.out.println(error);
    }
}
/**
 * Resets the per-file separator flag; files already known to be not well formed are skipped, and
 * parse failures are printed rather than thrown.
 */
public void parse(String filename)
throws Exception
{
    lineSkipDone = false;
    this.filename = filename;
    this.shortname = new File(filename).getName();
    if (notWellFormed.get(shortname) != null)
        return;
    try
    {
        saxParser.parse(filename);
    }
    catch (Exception ex)
    {
        System.out.println(ex.getMessage());
    }
}
public void warning(SAXParseException exception)
throws SAXException
{
    throw new UnsupportedOperationException("Not supported yet.");
}

public void error(SAXParseException exception)
throws SAXException
{
    throw new UnsupportedOperationException("Not supported yet.");
}

/**
 * Logs the position and message, records the file as not well formed so later passes skip it, then
 * throws to stop parsing.
 */
public void fatalError(SAXParseException exception)
throws SAXException
{
    String msg = String.format("%s:%d.%d %s\n",shortname,locator.getLineNumber(),locator.getColumnNumber(),exception.getMessage());
    writeError(msg);
    wellFormednessError = true;
    notWellFormed.put(shortname,true);
    throw new SAXException("Boom!");
}

public void setDocumentLocator(Locator locator)
{
    this.locator = locator;
}

public void startDocument()
throws SAXException
{
}
/**
 * Writes a blank line only the first time it is called for the current file.
 */
private void skipLine()
{
    if (!lineSkipDone)
    {
        try
        {
            errorFile.write("\n");
        }
        catch (Exception ex)
        {
            System.out.println();
        }
    }
    lineSkipDone=true;    
}
/**
 * Dispatches on passNumber; any other value does nothing.
 */
public void endDocument()
throws SAXException
{
    if (passNumber == 1)
        endDocumentPass1();
    else if (passNumber == 2)
        endDocumentPass2();
    else if (passNumber == 3)
        endDocumentPass3();
}
private void endDocumentPass1()
{
}
private void endDocumentPass2()
{
}
private void endDocumentPass3()
{
}
public void startPrefixMapping(String prefix, String uri)
throws SAXException
{
}

public void endPrefixMapping(String prefix)
throws SAXException
{
}

/**
 * Dispatches on passNumber; any other value does nothing.
 */
public void startElement(String uri, String localName, String qName, Attributes atts)
throws SAXException
{
    if (passNumber == 1)
        startElementPass1(uri, localName, qName, atts);
    else if (passNumber == 2)
        startElementPass2(uri, localName, qName, atts);
    else if (passNumber == 3)
        startElementPass3(uri, localName, qName, atts);
}
/**
 * Pushes the element first so the stack reflects it, then sorts each attribute into one of three
 * cases: id, '#' reference, or listed plain value.
 */
private void startElementPass1(String uri, String localName, String qName, Attributes atts)
throws SAXException
{
    stack.pushElement(qName,atts);
    int numatts=atts.getLength();
    for (int i=0;i < numatts;i++)
    {
        String name=atts.getQName(i);
        String value=atts.getValue(i);
        String key=String.format("%s.%s",qName,name);
        Integer status = referenceAttributes.get(key);
        // An id is registered as "shortname#id", which is the same form the '#' references use
        // below.
        if (name.equals("xml:id"))
        {
            String refkey = String.format("%s#%s",shortname,value);
            externalReferences.put(refkey,true);
        }
        else if (value.contains("#"))
        {
            if (status == null)
            {
                writeError(String.format("%s:%d.%d %s.%s has a reference (%s) but is not supposed to.",shortname,locator.getLineNumber(),locator.getColumnNumber(),qName,name,value));
            }
            else
            {
                // Only tokens starting with '#' count; in file "a.xml", the value "#x #y"
                // registers "a.xml#x" and "a.xml#y".
                String[] values = value.split(" ");
                for (String _value: values)
                {
                    if (!_value.startsWith("#"))
                        continue;
                    key=String.format("%s%s",shortname,_value);
                    internalReferences.put(key,true);
                    if (status != null && status == INPLACE)
                        inplace.put(key,true);
                }
            }
        }
        else if (status != null 
                && !value.startsWith("xml/")
                && !value.startsWith("http")
                && !value.equals("unknown")
         && (iskon.get(value)==null)
                )
            writeError(String.format("%s:%d.%d %s.%s='%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),qName,name,value));
    }
    // The current element is already on the stack, so the entry one below the top is its parent.
    if (qName.equals("formula") && stack.getElement(stack.topIndex()-1).qName.equals("foliation"))
        collectFormula=true;
}

/**
 * Opens a copy buffer for elements that are both referenced and marked in place, then checks every
 * token of each listed attribute by its prefix.
 */
private void startElementPass2(String uri, String localName, String qName, Attributes atts)
throws SAXException
{
    stack.pushElement(qName,atts);
    String value=atts.getValue("xml:id");
    String key;
    if (value != null)
    {
        key = String.format("%s#%s",shortname,value);
        if (inplace.get(key) != null && internalReferences.get(key) != null)
        {
            // this element is referenced in place, so its content
            // is collected until the element closes
            CopyBuffer cb = new CopyBuffer(key,stack.getPath());
            copyBufferList.add(cb);
        }
    }
    // append this start tag to every copy buffer that is still open
    if (copyBufferList.size() > 0)
    {
        // Every open buffer gets the start tag, so an outer buffer also holds the markup of nested
        // elements.
        for (CopyBuffer cb:copyBufferList)
        {
            buffer = cb.buffer;
            buffer.append(String.format("<%s",qName));
            int numatts = atts.getLength();
            for (int i=0;i< numatts;i++)
                buffer.append(String.format(" %s='%s'",atts.getQName(i), atts.getValue(i)));
            buffer.append(">");
        }
    }
    int numatts=atts.getLength();
    for (int i=0;i < numatts;i++)
    {
        String attname=atts.getQName(i);
        key=String.format("%s.%s",qName,attname);
        if (referenceAttributes.get(key) == null)
            continue;
        String[] fields = atts.getValue(i).split(" ");
        for (String field: fields)
        {
            if (field.startsWith("texts/"))
            {
                legalTextReference(field,true);
            }
            else if (field.startsWith("xml/"))
            {
                field = field.substring(4);
                if (externalReferences.get(field)==null)
                {
                    int idx = field.indexOf("#");
                    String wfkey = null;
                    if (idx != -1)
                    {
                        wfkey = field.substring(0,idx);
                    }
                    // With no '#', the value names a file, and it is checked for existence
                    // relative to Main.xmlpath.
                    if (idx == -1)
                    {
                        String xmlfilename = Main.xmlpath+field;
                        File f = new File(xmlfilename);
                        if (!f.exists())
                        {
                            String msg = String.format("%s:%d.%d file does not exist: %s='xml/%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),key,field);
                            writeError(msg);
                        }
                    }
                    else if (notWellFormed.get(wfkey) == null)
                    {
                        String msg = String.format("%s:%d.%d illegal xml reference: %s='xml/%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),key,field);
                        writeError(msg);
                    }
                }
            }
            else if (field.startsWith("http"))
            {
                // A HEAD request is made only when checkURL is set.
                if (checkURL && !exists(field))
                    writeError(String.format("%s:%d.%d value of %s.%s (%s) does not exist",shortname,locator.getLineNumber(),locator.getColumnNumber(),qName,attname,field));
            }
            else if (field.startsWith("#")) // this should be an internal reference
            {
                // facs tokens are not looked up among the ids here.
                if (attname.equals("facs"))
                    continue;
                // A bare '#id' must name an id in the same file.
                String refkey = String.format("%s#%s",shortname,field.substring(1));
                if (externalReferences.get(refkey) == null)
                {
                    String msg = String.format("%s:%d.%d illegal reference: %s='%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),key,field);
                    writeError(msg);
                }
            }
            else if (!legalTextReference(Main.textSubdirectory+field,false))
            {
                 String msg = null;
                String[] sp = field.split("#");
                // A cached "?" means this text was already tried and could not be read, so the
                // message names a text reference.
                if (sp.length > 0 && texts.get(sp[0]) != null && texts.get(sp[0]).equals("?"))
                    msg = String.format("%s:%d.%d illegal text reference - %s='%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),key,field);
                else
                    msg = String.format("%s:%d.%d illegal reference -> %s='%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),key,field);
                // "unknown" and the iskon paths pass without an error.
                if (!field.equals("unknown") && (iskon.get(field)==null))   // allow this option.
                	writeError(msg);
            }
        }
    }
}
/**
 * Returns true only when the value has the form texts/name#verse and the verse occurs in that
 * text; showError decides whether failures are written.
 */
private boolean legalTextReference(String field,boolean showError)
{
    retext.reset(field);
    if (retext.find())
    {
        if (!checkTextReference(retext.getGroup(1),retext.getGroup(2),showError))
        {
            if (showError)
            {
                String msg = String.format("%s:%d.%d %s not found in texts",shortname,locator.getLineNumber(),locator.getColumnNumber(),field);
                writeError(msg);
            }
            return false;
        }
        else
            return true;
    }
    if (showError)
    {
        writeError(String.format("%s:%d.%d %s does not match retext",shortname,locator.getLineNumber(),locator.getColumnNumber(),field)); 
    }
    return false;
}

private void startElementPass3(String uri, String localName, String qName, Attributes atts)
throws SAXException
{
}

/**
 * Loads the text on first use from Main.textpath, adding ".slp" unless the name already ends in
 * "slp". A failed read is cached as "?", so it is not tried again. The check is a substring search
 * over the whole file.
 */
private boolean checkTextReference(String textname,String verse,boolean showError)
{
    if (texts.get(textname)==null)
    {
        try
        {
            String fn = String.format("%s%s",Main.textpath,textname);
            if (!fn.endsWith("slp"))
                fn += ".slp";
            String slp = IOAssistance.readEntireFile(fn);
            texts.put(textname,slp);
        }
        catch (Exception ex)
        {
            texts.put(textname,"?");
            if (showError)
                writeError(String.format("%s not found",textname));
        }
    }
    return texts.get(textname).contains(verse);
}

/**
 * Sends a HEAD request with redirects turned off, which is a JVM-wide setting for
 * HttpURLConnection. Status 200, 300, 301, 302 or 303 counts as existing, and any exception counts
 * as missing.
 */
private boolean exists(String URLName)
{
    try {
      HttpURLConnection.setFollowRedirects(false);
      HttpURLConnection con =
         (HttpURLConnection) new URL(URLName).openConnection();
      con.setRequestMethod("HEAD");
      int responseCode = con.getResponseCode();
      boolean rc = responseCode == 200 || responseCode == 302 || responseCode == 301 || responseCode == 300 || responseCode == 303;
      if (!rc)
          rc=false;
      return (rc);
    }
    catch (Exception e) {
       return false;
    }
}
private void displayIllegalReference(String element,String attribute,String value)
{
    System.out.format("attribute %s of element %s references a non-existent key\n");
}

/**
 * Dispatches on passNumber; any other value does nothing.
 */
public void endElement(String uri, String localName, String qName)
throws SAXException
{
    if (passNumber == 1)
        endElementPass1(uri, localName, qName);
    else if (passNumber == 2)
        endElementPass2(uri, localName, qName);
    else if (passNumber == 3)
        endElementPass3(uri, localName, qName);
}
/**
 * Pops the element and checks locus: to without from is an error, and facs must be well formed and
 * agree with from and to.
 */
private void endElementPass1(String uri, String localName, String qName)
throws SAXException
{
    ElementInfo ei = stack.popElement();
    if (qName.equals("locus"))
    {
        String to=(String)ei.h.get("to");
        String from=(String)ei.h.get("from");
        String facs=(String)ei.h.get("facs");
        if (from == null && to != null)
        {
            writeError(String.format("%s:%d.%d locus element has to attribute but no from attribute"
                    ,shortname,locator.getLineNumber(),locator.getColumnNumber()));
        }
        else if (facs != null)
        {
            if (facsOK(facs))
            {
                if (from != null) // if to is not null and from == null, that will be caught elsewhere
                {
                    String s=null;
                    // from="3r" and to="5v" expect facs "#f3r #f5v"; when to is missing or equal
                    // to from, as in "3r", only "#f3r" is expected.
                    if (to != null && !to.equals(from))
                    {
                        s=String.format("#f%s #f%s",from,to);
                    }
                    else
                        s=String.format("#f%s",from);
                    if (!facs.equals(s))
                    {
                        String msg=String.format("%s:%d.%d locus from='%s' to='%s' but facs='%s'",shortname,locator.getLineNumber(),locator.getColumnNumber(),from,(to==null?"":String.format("'%s'",to)),facs);
                        writeError(msg);
                    }
                }
            }
            else
            {
                String msg = String.format("%s:%d.%d Illegal facs value: %s",shortname,locator.getLineNumber(),locator.getColumnNumber(),facs);
                writeError(msg);
            }
        }
        buffer.setLength(0);
    }
    else if (qName.equals("formula") && collectFormula)
    {
        formulaBuffer.setLength(0);
        collectFormula = false;
    }

}
/**
 * "#cover" and values starting with "#add" or "#acc" pass as a whole; otherwise every
 * space-separated token must match refacs.
 */
private boolean facsOK(String facs)
{
    boolean rc=true;
    if (facs.equals("#cover") || facs.startsWith("#add") || facs.startsWith("#acc"))
        return true;
    String[] fields=facs.split(" ");
    for (String field: fields)
    {
        refacs.reset(field);
        if (!refacs.find())
        {
            rc=false;
            break;
        }
    }
    return rc;
}
/**
 * The close tag goes to every open buffer, but only the innermost buffer can end here, and it ends
 * only when its path matches.
 */
private void endElementPass2(String uri, String localName, String qName)
throws SAXException
{
    if (copyBufferList.size() > 0)
    {
        for (CopyBuffer cb:copyBufferList)
        {
            cb.buffer.append(String.format("</%s>",qName));
        }
        // The pop comes last, so the path and language still belong to the closing element.
        String path = stack.getPath(); // note that this includes the current element.
        int last = copyBufferList.size()-1; // top of stack.
        CopyBuffer cb=copyBufferList.get(last);
        if (cb.path.equals(path))
        {
            xmlidContent.put(cb.key,new XMLChunk(fixupAmpersand(cb.buffer.toString()),stack.getLanguage(),path));
            copyBufferList.remove(last);
        }
    }
    stack.popElement();
}
/**
 * SAX delivers character data unescaped, so a literal ampersand is escaped again, as in "a & b" →
 * "a &amp; b".
 */
private String fixupAmpersand(String s)
{
    return s.replaceAll("&","&amp;");
}
private void endElementPass3(String uri, String localName, String qName)
throws SAXException
{
}

/**
 * Pass 1 keeps text whose innermost open element is locus, and formula text while collection is
 * on; pass 2 appends all text to every open copy buffer.
 */
public void characters(char[] ch, int start, int length)
throws SAXException
{
    switch (passNumber)
    {
        case 1:
            ElementInfo ei = stack.peekElement();
            if(ei.qName.equals("locus"))
                buffer.append(new String(ch,start,length));
            if (collectFormula)
            {
                formulaBuffer.append(new String(ch,start,length));
            }
            break;
        case 2:
            if (copyBufferList.size() > 0)
            {
                for (CopyBuffer cb:copyBufferList)
                {
                    cb.buffer.append(new String(ch,start,length));
                }
            }
            break;
        case 3:
            break;
            
    }        
    
}
/**
 * Copies the locator's position when built, because the Locator itself moves on as parsing
 * continues.
 */
class Location
{
    int row,col;
    public Location(Locator locator)
    {
        this.row=locator.getLineNumber();
        this.col=locator.getColumnNumber();
    }
    public int getLineNumber(){return row;}
    public int getColumnNumber(){return col;}
}
}
