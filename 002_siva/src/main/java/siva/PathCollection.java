package siva;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The dotted element paths found in the catalog entries of a directory. Each path keeps the
 * location of its first occurrence and a count of all occurrences.
 */
public class PathCollection extends DefaultHandler
{
  Hashtable<String,LocationInfo> info = new Hashtable<String,LocationInfo>();
  ArrayList<String> stack = new ArrayList<String>();
  Locator locator;
  String fileName;

  public PathCollection(String dir) throws Exception
  {
    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
    File[] files = new File(dir).listFiles();
    if (files == null) return;
    Arrays.sort(files);  // so the first occurrence does not depend on the listing order
    for (File f : files)
    {
      if (!Main.isCatalogEntry(f.getName())) continue;
      fileName = f.getPath();
      stack.clear();
      parser.parse(f, this);
    }
  }

  public Hashtable<String,LocationInfo> getInfo()
  {
    return info;
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    stack.add(qName);
    String path = String.join(".", stack);
    LocationInfo li = info.get(path);
    if (li == null)
    {
      info.put(path, new LocationInfo(fileName, locator.getLineNumber(), locator.getColumnNumber()));
    }
    else
    {
      li.count++;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    stack.remove(stack.size() - 1);
  }
}
