/*
 * Tracks where a SAX parse is in a TEI document and copies the XML under registered paths into
 * per-path buffers. pushElement and popElement keep two dotted paths in step: currentKey holds
 * plain element names, and currentPath adds an [attribute='value'] selector for each element whose
 * key path was given to key(). When currentPath matches a path registered by put or container and
 * no copy is running, that element becomes the container. Its start tag, escaped text and every
 * nested tag then go into its buffer until it closes. A handler registered for a path runs when
 * that element ends, after which the buffer is emptied. The static tables gather statistics shared
 * by all instances.
 */
package siva;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sanskritlibrary.FSM;
import org.sanskritlibrary.ResourceInputStream;
import org.sanskritlibrary.TextFormatter;
import org.sanskritlibrary.XML;
import org.sanskritlibrary.webservice.TransformMap;
import org.sanskritlibrary.webservice.WebServices;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class PathInfo
{
	//The following fields deal only with statistics

	private static Hashtable<String, Integer		> allpaths = new Hashtable<String, Integer				>();
	private static Hashtable<String, AttributeValues> attvalues = new Hashtable<String, AttributeValues		>();
	private static Hashtable<String, Boolean		> infile = new Hashtable<String, Boolean					>();
	private static Hashtable<String, Boolean		> emptyElements = new Hashtable<String, Boolean			>();
	static		   Hashtable<String, TagPaths		> tagnames = new Hashtable<String, TagPaths				>();

	boolean			ofInterest		= false;
	/**
	 * Element names joined by dots with no selectors; keys are looked up by this.
	 */
	StringBuilder	currentKey		= new StringBuilder				    ();
	/**
	 * Like currentKey but with selectors, e.g. "TEI.text.div[n='3']" when "TEI.text.div" is keyed
	 * on n; paths and handlers are looked up by this.
	 */
	StringBuilder	currentPath		= new StringBuilder					();
	/**
	 * Buffer of the running container; null when no copy is in progress.
	 */
	StringBuilder	currentBuffer	= null;
	/**
	 * Path of the element whose copy is running; while it is set, nested registered paths do not
	 * start copies of their own.
	 */
	String		containerPath	= null;

	/**
	 * Besides element paths, holds "path:attribute" entries filled by pushAttributes and
	 * "path!xml:lang" entries read by getTrimmedAttributeValue.
	 */
	Hashtable<String, ElementInfo>   paths = new Hashtable<String, ElementInfo>();
	/**
	 * Maps a currentKey to the attribute whose value forms that element's selector.
	 */
	Hashtable<String, String>		 keys = new Hashtable<String, String>   ();
	Hashtable<String, Boolean>		 containers = new Hashtable<String, Boolean>();
	/**
	 * Maps a currentPath to the handler called when that element ends.
	 */
	Hashtable<String, ElementHandler> handlers = new Hashtable<String, ElementHandler>();

	int debug = 0;

	ResourceInputStream ris;
	Hashtable<String, FSM[]> fsmh = new Hashtable<>();

	public void setResourceInputStream(ResourceInputStream ris){this.ris = ris;}
	public void setFSMH(Hashtable<String, FSM[]> fsmh){this.fsmh = fsmh;}

	public void put     (String path){
		if (path.equals("TEI.facsimile")) path = "TEI.facsimile";
		paths.put(path, new ElementInfo());
	}

	public void key     (String path, String att){keys.put		(path, att);}
	/**
	 * An existing entry is kept, so a path already registered by put keeps its buffer.
	 */
	public void container(String path)
	{
		if (paths   .get     (path) == null)
		{
			paths.put     (path, new ElementInfo());
		}
		containers.put(path, true);
	}

	public void   handler   (String path, ElementHandler eh){handlers.put	(path, eh);}

	//The following accessors capture XML as it is recorded in the parse
	//of the file.

	public void pushElement (String qName, Attributes atts)
	{
		String delim = ""; if (currentKey.length() > 0) delim = ".";
		currentKey.append(String.format("%s%s", delim, qName));

		String key = "";
		// With "TEI.text.div" keyed on n, <div n="3"> gives "div[n='3']", and a div without n
		// gives "div[n='*']".
		String attkey = keys.get(currentKey.toString());
		if (attkey != null)
		{
			String value = atts.getValue(attkey);
			if (value != null)
			{
				key = String.format("[%s='%s']", attkey, value);
			} else
			{
				key = String.format("[%s='*']", attkey);
			}
		} else
		{
			key = "";
		}
		currentPath.append (String.format("%s%s%s", delim, qName, key));

		// Inside a container, a registered path only draws a warning; its tag goes into the
		// container's buffer, not its own.
		if (containerPath != null)
		{
			if (paths.get(currentPath.toString()) != null)
			{
				System.out.format("The path %s is inside a designated container (%s)\n",
								   currentPath, containerPath);
			}
			copyTag(qName, atts);
		} else
		if (isOfInterest())
		{
			ofInterest			 = true;
			containerPath		 = currentPath.toString();
			currentBuffer   	 = paths   .get(currentPath.toString()).buffer;
			pushAttributes		 (atts);
			copyTag				 (qName, atts);
		}
	}

	/**
	 * Text outside a container is dropped.
	 */
	public void append   (String s){if (containerPath != null) currentBuffer.append(fixup(s));}

	private String fixup (String s)
	{
		// & is replaced first so that the & of the entities made by the next two steps is left
		// alone.
		if (s.contains("&")) s = s.replaceAll("&", "&amp;");
		if (s.contains("<")) s = s.replaceAll("<", "&lt;");
		if (s.contains(">")) s = s.replaceAll(">", "&gt;");

		return s;
	}

   public void popElement  (String qName)
   {
		if (currentKey.toString().equals("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc"))
		{
			debug = debug++ - 1;
		}

		// The end tag is copied before the container check below, so a container's buffer ends
		// with its own end tag.
		if (containerPath != null) copyEndTag (qName);
		String key = currentPath.toString();

		// The handler sees the finished buffer, and emptying it afterwards lets the next element
		// at the same path start from nothing.
		ElementHandler eh = handlers.get(currentPath.toString());
		if (eh != null)
		{
			eh.process 			(key);
			if (paths.get(key) != null)
			{
				StringBuilder buffer = paths.get(key).buffer;
				buffer.setLength(0);
			}
		}

		if (containerPath != null && containerPath.equals(currentPath.toString()))
		{
			containerPath = null;
		}

		int n = currentKey.lastIndexOf(".");
		if (n != -1)
		{
			currentKey.setLength(n);
		} else
		{
			currentKey.setLength(0);
		}

		// A selector value may hold dots, so a keyed segment is cut before its ".qName[".
		n = currentPath.toString().endsWith("']") ? currentPath.lastIndexOf("." + qName + "[") : currentPath.lastIndexOf(".");
		if (n != -1)
		{
			currentPath.setLength(n);
		} else
		{
			currentPath.setLength(0);
		}

		// After the pop, a registered parent's buffer becomes currentBuffer; otherwise the buffer
		// is dropped only when no copy is running, so copying inside a container carries on.
		ofInterest  = isOfInterest();
		if (ofInterest) currentBuffer = paths.get
							(currentPath.toString()).buffer; else
		if (containerPath == null) currentBuffer = null;
   }

//The following accessors provide the currrently recorded
	//key as XML parsing proceeds.

	//getLastTag returns the last element in the parsed XML on the
	//assumption that it is the one being processed.

	public String   getLastTag     ()
	{ int idx = currentKey.lastIndexOf(".");
	  // At the root, where currentKey has no dot, the whole key is returned.
	  if (idx == -1) return currentKey.toString(); else
					 return currentKey.substring(idx+1);
    }

	//The following accessors provide information about the XML document
	//that has been parsed.


	public void		  rememberFile          (String fileName){infile        .put(fileName, true);}
	public void       rememberEmptyElement  (String element){emptyElements.put(element, true);}

	//The following accessors support non-parse related statistical analysis.

	public void recordStatistics (String qName, String path, Attributes atts, String fileName)
	{
		// Counts are kept per path, per tag name along with its distinct paths, and per attribute
		// name with a count for each value. Each value also keeps the file where it was first
		// seen, because ValueInfo is created only once.
		Integer cnt = allpaths.get(path);
		if (cnt == null) cnt = new Integer(0);
		allpaths.put(path, new Integer(cnt.intValue() + 1));
		TagPaths tp = tagnames.get(qName);
		if (tp == null)
		{
			tp = new TagPaths(qName);
			tagnames.put(qName, tp);
		}
		tp.count++;
		if (!tp.paths.contains(path)) tp.paths.add(path);
		int len = atts.getLength();
		for (int i = 0; i < len; i++)
		{
			String attname = atts.getQName(i);
			AttributeValues av = attvalues.get(attname);
			if (av == null)
			{
			   av = new AttributeValues(attname);
			   attvalues.put(attname, av);
			}
			av.count++;
			String value = atts.getValue(i);
			ValueInfo vi = av.values.get(value);
			if (vi == null)
			{
				vi = new ValueInfo(value, fileName);
				av.values.put(value, vi);
			}
			vi.count++;
		}
	}

	/**
	 * Prints files, paths, tag names and attribute values in that order, each under a "****"
	 * heading.
	 */
	public static void writeStatistics (BufferedWriter bw) throws Exception
	{
		writeFileNames       (bw);
		writeAllPaths        (bw);
		writeTagNames        (bw);
		writeAttributeValues (bw);
	}

	public static void writeEmptyElements (BufferedWriter bw) throws Exception
	{
		Enumeration<String> en = emptyElements.keys();
		ArrayList<String> a   = new ArrayList<String>();
		while (en.hasMoreElements()) a.add(en.nextElement());
		Collections.sort(a);
		bw.write("\n\n**** In Files\n");
		for (String key: a) bw.write(String.format("%s\n", key));
	}

	private static void writeFileNames (BufferedWriter bw) throws Exception
	{
		Enumeration<String> en = infile.keys();
		ArrayList<String> a   = new ArrayList<String>();
		while (en.hasMoreElements()) a.add(en.nextElement());
		Collections.sort(a);
		bw.write("\n\n**** In Files\n");
		for (String key: a) bw.write(String.format("%s\n", key));
	}

	private static void writeAllPaths (BufferedWriter bw) throws Exception
	{
		bw.write("\n\n**** All Paths\n");

		Enumeration<String> en = allpaths.keys();
		ArrayList<TagCount> a = new ArrayList<TagCount>();
		while (en.hasMoreElements())
		{
			String  path= en.nextElement();
			Integer cnt = allpaths.get(path);
			a.add(new TagCount(path, cnt.intValue()));
		}
		Collections.sort(a, new TagCount());
		for (TagCount tc: a)
		{
			bw.write(String.format("%s (%d)\n", tc.path, tc.count));
		}
	}

	private static void writeTagNames (BufferedWriter bw) throws Exception
	{
		bw.write("\n\n**** All Tag Names\n");
		Enumeration<String> en = tagnames.keys();
		ArrayList<TagPaths> a  = new ArrayList<TagPaths>();
		while (en.hasMoreElements())
		{
			String tagname = en.nextElement();
			a.add(tagnames.get(tagname));
		}
		Collections.sort(a, new TagPaths());
		for (TagPaths tp: a)
		{
			bw.write(String.format("%s (%d)\n", tp.tagName, tp.count));
			Collections.sort(tp.paths);
			for (String path: tp.paths)
			{
				bw.write(String.format("\t%s\n", path));
			}
		}
	}

	private static void writeAttributeValues (BufferedWriter bw) throws Exception
	{
		bw.write("\n\n**** All Attribute Names/Values\n");
		Enumeration<String> en = attvalues.keys();
		ArrayList<AttributeValues> a = new ArrayList<AttributeValues>();
		while (en.hasMoreElements())
		{
			String key = en.nextElement();
			AttributeValues av = attvalues.get(key);
			a.add(av);
		}
		Collections.sort(a, new AttributeValues());
		for (AttributeValues av: a)
		{
			bw.write(String.format("%s (%d)\n", av.name, av.count));
			int i = 0;
			// Values are printed in the table's enumeration order, unsorted, each with its count
			// and first file.
			en = av.values.keys();
			while (en.hasMoreElements())
			{
				ValueInfo vi = av.values.get(en.nextElement());
				bw.write(String.format("\t%s (%d) @%s\n",
							vi.value, vi.count, vi.firstReference));
			}
			bw.write("\n");
		}
	}

	/**
	 * Attribute values are escaped with fixup, and their single quotes become &apos; because
	 * values are written inside single quotes.
	 */
	private void copyTag (String qName, Attributes atts)
	{
		currentBuffer.append(String.format("<%s", qName));
		int len = atts.getLength();
		for (int i = 0; i < len; i++)
		{
			currentBuffer.append(String.format(" %s='%s'", atts.getQName(i),
												fixup(atts.getValue(i)).replace("'", "&apos;")));
		}
		currentBuffer.append(">");
	}

	private void copyEndTag (String qName)
	{
		currentBuffer.append(String.format("</%s>", qName));
	}

	private boolean isOfInterest ()
	{
		return paths.get(currentPath.toString()) != null;
	}

	/**
	 * For an element at "TEI.text" with xml:lang, the entry looked up is "TEI.text:xml:lang". A
	 * registered entry gets the raw value appended, and currentPath is cut back before the next
	 * attribute.
	 */
	private void pushAttributes (Attributes atts)
	{
			int len 	   = atts.getLength();
			int pathlen    = currentPath.length();
			for (int i = 0; i < len; i++)
			{
				currentPath.append
					(String.format(":%s", atts.getQName(i)));
				ElementInfo ei = paths.get(currentPath.toString());
				if (ei != null)
				{
					ei.buffer.append(atts.getValue(i));
				}
				currentPath.setLength(pathlen);
		    }
	}

   /**
    * Reads a path's buffer and then empties it, so a second call returns an empty string. An
    * unregistered path yields the text "<path> not defined" rather than null. When "path!xml:lang"
    * is registered, its buffer content is the language passed to transcode.
    */
   public String getTrimmedAttributeValue (String path)
   {
	  ElementInfo ei = paths.get(path);
	  if (ei == null) return(String.format("%s not defined", path));
	  String value = ei.buffer.toString();
	  ElementInfo temp = paths.get(path + "!xml:lang");
	  if (temp != null)
	  {
		String lang = temp.buffer.toString();
		value = transcode(value, lang);
	  }

	  ei.buffer.setLength(0);
	  return (value);
   }

   /**
    * Languages ending in SLP1 or KH are converted from slp1 or hk to ParseTEI.target, then to
    * entities, using this instance's ris and fsmh. Any other language is returned unchanged, and
    * so is the value when the conversion fails, after the error is printed. Nothing is trimmed.
    */
   public String transcode (String value, String lang)
   {
	  try
	  {
		String map = null;
		if (lang.endsWith("SLP1"))
		{
		  map = String.format("*:slp1->%s", ParseTEI.target);
		}
		else if (lang.endsWith("KH"))
		{
		  map = String.format("*:hk->%s", ParseTEI.target);
		}
		if (map != null)
		{
		  TransformMap tm = new TransformMap(map, ris, fsmh);
		  value = WebServices.transformString(value, tm);
		  value = TextFormatter.charToEntity(value);
		}
	  }
	  catch (Exception ex)
	  {
		System.out.format("TransformMap failed with %s\n", ex.getMessage());
	  }
	  return value;
   }

   /**
    * Parses the buffer as XML and returns the first child of the node that getNode("/") gives.
    * Returns null when the path is unregistered or its buffer is blank; the buffer is not emptied.
    */
   public Node getXML (String path) throws Exception
   {
      Node    node = null;
      ElementInfo ei = paths.get(path);
      if (ei != null && ei.buffer.toString().trim().length() > 0)
      {
         StringReader sr = new StringReader(ei.buffer.toString());
         XML xml = new XML(sr);
         node = xml.getNode("/").getFirstChild();
      }
      return node;
   }

   /**
    * Returns false, after printing the message, only when XMLDebug throws on the buffer text; an
    * unregistered or blank path counts as true.
    */
   public boolean getXMLDebug (String path) throws Exception
   {
      boolean rc	 = true;
      ElementInfo ei = paths.get(path);
      if (ei != null && ei.buffer.toString().trim().length() > 0)
      {
		 try
		 {
			new XMLDebug(ei.buffer.toString());
         } catch (Exception ex)
		 {
			 System.out.println(ex.getMessage());
			 return false;
		 }
      }
      return rc;
   }

   public void clear (String path)
   {
      ElementInfo ei = paths.get(path);
	  if (ei != null) ei.buffer.setLength(0);
   }
	
	/**
	 * Prints "null" for an unregistered path and "none" for an empty buffer.
	 */
	public void dump (String path)
	{
		System.out.print(path); System.out.print(": ");
		ElementInfo ei = paths.get(path);
		if (ei == null) System.out.println("null"); else
		if (ei.buffer.length() == 0) System.out.println("none"); else
									 System.out.println(ei.buffer);
									
	}

}
