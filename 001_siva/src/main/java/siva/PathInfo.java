/*
 * Follows a stream of element starts, text and ends, keeping a dotted path of the open elements
 * and collecting text for paths registered beforehand. put, key, container and handler register
 * paths; pushElement, append and popElement must then be called in document order, and
 * getTrimmedValue reads and empties a path's buffer. Container paths gather the full markup of
 * their subtree instead of plain text. Path, tag and attribute statistics live in static tables,
 * so counts accumulate across every instance in the process.
 */
package siva;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sanskritlibrary.FSM;
import org.sanskritlibrary.ResourceInputStream;
import org.sanskritlibrary.TextFormatter;
import org.sanskritlibrary.webservice.TransformMap;
import org.sanskritlibrary.webservice.WebServices;
import org.xml.sax.Attributes;

public class PathInfo {
  private static Hashtable<String,Integer> allpaths = new Hashtable<String,Integer>();
  private static Hashtable<String,AttributeValues> attvalues = new Hashtable<String,AttributeValues>();
  private static Hashtable<String,Integer> tagnames = new Hashtable<String,Integer>();
  /**
   * Shared static table handed to every TransformMap built in transcode.
   */
  static Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();
  ResourceInputStream ris;
  boolean ofInterest = false;
  /**
   * Dotted element names only, e.g. TEI.text.body.div; key attributes are looked up against this
   * form.
   */
  StringBuilder currentKey = new StringBuilder();
  /**
   * Same as currentKey but with [att='value'] selectors for key attributes; registered paths must
   * be spelled in this form.
   */
  StringBuilder currentPath = new StringBuilder();
  /**
   * Buffer receiving text and copied markup; null when the current element is neither of interest
   * nor inside a container.
   */
  StringBuilder currentBuffer = null;
  String containerPath = null;
  Hashtable<String,ElementInfo> paths = new Hashtable<String,ElementInfo>();
  Hashtable<String,String> keys = new Hashtable<String,String>();
  Hashtable<String,Boolean> containers = new Hashtable<String,Boolean>();
  Hashtable<String,ElementHandler> handlers = new Hashtable<String,ElementHandler>();
  ElementHandler defaultHandler;
  int debug = 0;
  
  public void setResourceInputStream(ResourceInputStream ris) {
    this.ris = ris;
    }
  public void put(String path) {
    paths.put(path, new ElementInfo());
    }

  public void key(String path, String att) {
    keys.put(path, att);
    }
  
  public void container(String path) {
    if (paths.get(path) == null)
      paths.put(path, new ElementInfo());
    containers.put(path, true);
    }
    
  public void handler(String path, ElementHandler eh) {
    if (paths.get(path) == null)
      paths.put(path, new ElementInfo());
    handlers.put(path, eh);
    }
  
  public void setDefaultHandler(ElementHandler eh) {
    defaultHandler = eh;
    }
  
  
  public void pushElement(String qName, Attributes atts) {
    String delim="";
    if (currentKey.length() > 0)
      delim = ".";
    // Example: with key("TEI.text.body.div","n"), a div with n="3" gives key TEI.text.body.div and
    // path TEI.text.body.div[n='3']; without n it gives [n='*'].
    currentKey.append(String.format("%s%s",delim,qName));
    if (currentKey.toString().equals("TEI.text.body.div"))
      debug = debug++ - 1;
    String key = "";
    String attkey = keys.get(currentKey.toString());
    if (attkey != null) {
      String value = atts.getValue(attkey);
      if (value != null)
        key = String.format("[%s='%s']",attkey,value);
      else
        key = String.format("[%s='*']",attkey);
        }
    else
      key = "";
    currentPath.append(String.format("%s%s%s",delim,qName,key));
    // Inside a container every descendant is copied as markup into the container's buffer and
    // never collects text on its own path.
    if (containerPath != null) {
      copyTag(qName,atts);
      ofInterest = false;
      }
    else if (containers.get(currentPath.toString()) != null) {
      containerPath = currentPath.toString();
      currentBuffer = paths.get(currentPath.toString()).buffer;
      copyTag(qName,atts);
      }
    else {
      ofInterest = isOfInterest();
      if (ofInterest) {
        if (containerPath != null) {
          System.out.println(String.format("Warning:  In container %s for item of interest %s\n",containerPath,currentPath));
          ofInterest = false;
          }
        else {
          String cp = currentPath.toString();
          String lang = atts.getValue("xml:lang");
          if (lang != null) {
            String langentry = String.format("%s!xml:lang", cp);
            // Only the first xml:lang seen for a path is kept, and it is never removed, so later
            // elements at that path reuse it.
            if (paths.get(langentry) == null) {
              ElementInfo ei = new ElementInfo();
              ei.buffer.append(lang);
              paths.put(langentry,ei);
              }
            }   
          currentBuffer = paths.get(cp).buffer;
          }
        }
      // Runs for every element outside a container, so a registered attribute path like X:type
      // fills even when X itself is not registered.
      pushAttributes(atts);
      }
    }
    
  public void recordStatistics(String qName, String path, Attributes atts, String fileName) {
    // Example: recording the same path three times leaves 3 in allpaths; an attribute value first
    // seen in a.xml keeps a.xml as firstReference even when later files repeat it.
    Integer cnt = allpaths.get(path);
    if (cnt == null)
      cnt = new Integer(0);
    allpaths.put(path, new Integer(cnt.intValue()+1));
    cnt = tagnames.get(qName);
    if (cnt == null)
      cnt = new Integer(0);
    tagnames.put(qName, new Integer(cnt.intValue()+1));
    int len = atts.getLength();
    for (int i = 0; i < len; i++) {
      String attname = atts.getQName(i);
      AttributeValues av = attvalues.get(attname); 
      if (av == null) {
        av = new AttributeValues(attname);
        attvalues.put(attname, av);
        }
      av.count++;
      String value = atts.getValue(i);
      ValueInfo vi = av.values.get(value);
      if (vi == null) {
        vi = new ValueInfo(value, fileName);
        av.values.put(value,vi);
        }
      vi.count++;
      }
    }
    
  /**
   * Paths and tag names are sorted case-insensitively; each attribute's values follow hashtable
   * order, with & and < escaped.
   */
  public void writeStatistics(BufferedWriter bw) throws Exception {
    writeAllPaths(bw);
    writeTagNames(bw);
    writeAttributeValues(bw);
    }
    
  private void writeAllPaths(BufferedWriter bw) throws Exception {
    bw.write("\n\n**** All Paths\n");
    Enumeration<String> en = allpaths.keys();
    ArrayList<TagCount> a = new ArrayList<TagCount>();
    while (en.hasMoreElements()) {
      String path = en.nextElement();
      Integer cnt = allpaths.get(path);
      a.add(new TagCount(path,cnt.intValue()));
      }
    Collections.sort(a, new TagCount());
    for (TagCount tc : a) {
      bw.write(String.format("%s (%d)\n",tc.path,tc.count));
      }
    }
    
  private void writeTagNames(BufferedWriter bw) throws Exception {
    bw.write("\n\n**** All Tag Names\n");
    Enumeration<String> en = tagnames.keys();
    ArrayList<TagCount> a = new ArrayList<TagCount>();
    while (en.hasMoreElements()) {
      String path = en.nextElement();
      Integer cnt = tagnames.get(path);
      a.add(new TagCount(path,cnt.intValue()));
      }
    Collections.sort(a, new TagCount());
    for (TagCount tc : a) {
      bw.write(String.format("%s (%d)\n",tc.path,tc.count));
      }
    }
    
  private void writeAttributeValues(BufferedWriter bw) throws Exception {
    bw.write("\n\n**** All Attribute Names/Values\n");
    Enumeration<String> en = attvalues.keys();
    ArrayList<AttributeValues> a = new ArrayList<AttributeValues>();
    while (en.hasMoreElements()) {
      String key = en.nextElement();
      AttributeValues av = attvalues.get(key);
      a.add(av);
      }
    Collections.sort(a, new AttributeValues());
    for (AttributeValues av : a) {
      bw.write(String.format("%s (%d)\n",av.name,av.count));
      en = av.values.keys();
      while (en.hasMoreElements()) {
        ValueInfo vi = av.values.get(en.nextElement());
        bw.write(String.format("\t%s (%d) @%s\n",vi.value.replace("&", "&amp;").replace("<", "&lt;"),vi.count,vi.firstReference));
        }
      bw.write("\n");
      }
    }
    
  private void copyTag(String qName,Attributes atts) {
    currentBuffer.append(String.format("<%s",qName));
    int len = atts.getLength();
    for (int i = 0; i < len; i++) {
      // ParseDocument.parse escapes every & itself, so only < and the quote are escaped here.
      currentBuffer.append(String.format(" %s='%s'",atts.getQName(i),atts.getValue(i).replace("<", "&lt;").replace("'", "&#39;")));
      }
    currentBuffer.append(">");
    }
    
  private void copyEndTag(String qName) {
    currentBuffer.append(String.format("</%s>",qName));
    }
    
  
  private boolean isOfInterest() {
    return paths.get(currentPath.toString()) != null;
    }

  private void pushAttributes(Attributes atts) {
    int len = atts.getLength();
    // The path is extended with :attname per attribute and cut back to pathlen, so currentPath is
    // unchanged afterwards.
    int pathlen = currentPath.length();
    for (int i = 0; i < len; i++) {
      currentPath.append(String.format(":%s",atts.getQName(i)));
      ElementInfo ei = paths.get(currentPath.toString());
      if (ei != null) {
        ei.buffer.append(atts.getValue(i));
        }
      currentPath.setLength(pathlen);
      }
    }

  public void popElement(String qName) {
    if (currentKey.toString().equals("TEI.teiHeader.fileDesc.sourceDesc.msDesc.history.origin.p"))
      debug = debug++ - 1;
    // Checked before containerPath is cleared, so the container's own end tag is copied as well.
    if (containerPath != null)
      copyEndTag(qName);
    // A handler registered for the exact path takes precedence; the default handler runs only for
    // paths of interest, so it must be set whenever put registers a path without its own handler.
    ElementHandler eh = handlers.get(currentPath.toString());
    if (eh != null)
      eh.process(currentPath.toString());
    else if (ofInterest)
      defaultHandler.process(currentPath.toString());
    if (containerPath != null && containerPath.equals(currentPath.toString()))
      containerPath = null;
    // Drops the last dotted segment from both builders, returning to the parent's key and path.
    int n = currentKey.lastIndexOf(".");
    if (n != -1)
      currentKey.setLength(n);
    else
      currentKey.setLength(0);
    n = currentPath.lastIndexOf(".");
    if (n != -1)
      currentPath.setLength(n);
    else
      currentPath.setLength(0);
    // Recomputed for the parent, so text after the closing child goes back into the parent's
    // buffer.
    ofInterest = isOfInterest();
    if (ofInterest)
      currentBuffer = paths.get(currentPath.toString()).buffer;
    else if (containerPath == null)
      currentBuffer = null;
    }
    
  /**
   * Undefined paths return a message string rather than null. Reading clears the buffer, so a
   * second call yields an empty string until more text arrives.
   */
  public String getTrimmedValue(String path) {
    ElementInfo ei = paths.get(path);
    if (ei == null) 
      return String.format("%s not defined", path);
    String value = ei.buffer.toString();
    ElementInfo temp = paths.get(path + "!xml:lang");
    if (temp != null) {
      String lang = temp.buffer.toString();
      value = transcode(value, lang);
      }
    ei.buffer.setLength(0);
    return value.trim();
    }
    
    public String transcode(String value, String lang) {
      try {
        String map = null;
        // A language ending in SLP1 maps slp1 text and one ending in KH maps hk text to
        // ParseTEI.target; any other language leaves the value unchanged apart from trimming.
        if (lang.endsWith("SLP1"))
          map = String.format("*:slp1->%s",ParseTEI.target);
        else if (lang.endsWith("KH"))
          map = String.format("*:hk->%s",ParseTEI.target);
        if (map != null) {
          TransformMap tm = new TransformMap(map, ris, fsmh);
          value = WebServices.transformString(value, tm);
          value = TextFormatter.charToEntity(value);
          }
        }
      catch (Exception ex) {
        // On failure the message is printed and the value is returned as it stood when the
        // exception was raised.
        System.out.format("TransformMap failed with %s\n",ex.getMessage());
        }
      return value.trim();
      }
  public void clear(String path) {
    ElementInfo ei = paths.get(path);
    if (ei != null)
      ei.buffer.setLength(0);
    }
    
  /**
   * Text is dropped unless inside a container or an element of interest. A container's buffer is
   * parsed again as markup, so a < in its text is escaped.
   */
  public void append(String s) {
    if (containerPath != null || ofInterest)
      currentBuffer.append(containerPath != null ? s.replace("<", "&lt;") : s);
    }
  
  /**
   * Prints "null" for an unregistered path and "none" for an empty buffer.
   */
  public void dump(String path) {
    System.out.print(path);
    System.out.print(": ");
    ElementInfo ei = paths.get(path);
    if (ei == null)
      System.out.println("null");
    else if (ei.buffer.length() == 0)
      System.out.println("none");
    else
      System.out.println(ei.buffer);
    }
  }
