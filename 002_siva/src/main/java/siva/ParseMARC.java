/*
 * Works as a SAX handler. startElement sets field when it meets the leader, controlfield 001 or
 * 008, subfield a of 035 or 079, or subfield g of 773. characters hands the text to the MarcRecord
 * setter for that field. endElement clears field at every closing tag, and at the end of a record
 * files the record by its 773 text.
 */
package siva;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.ResourceInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the records of a MARCXML file, with or without the marc: prefix, into MarcRecords. A
 * record is stored in marcRecords under the TEI file that itemNumberToFile gives for its 773 $g
 * item number. The parse happens in the constructor.
 */
public class ParseMARC extends DefaultHandler
{
  /**
   * Keys are compared with the 773 $g text exactly as the parser delivers it.
   */
  Hashtable<String,String> itemNumberToFile;
  /**
   * Filled in place for the caller; a later record whose item gives the same file replaces the
   * earlier one.
   */
  Hashtable<String,MarcRecord> marcRecords;
  String teiDir;
  /**
   * Null outside a record, so elements before the first record or between records are skipped.
   */
  MarcRecord record;
  String tag;      // tag of the current controlfield or datafield
  /**
   * Cleared at every end tag, so whitespace between fields never reaches a setter.
   */
  String field;    // the field the text goes to: leader, 001, 008, 035, 079, 773, or null

  public ParseMARC(String marcFile, Hashtable<String,String> itemNumberToFile, String teiDir,
                   ResourceInputStream ris, Hashtable<String,MarcRecord> marcRecords) throws Exception
  {
    this.itemNumberToFile = itemNumberToFile;
    this.teiDir = teiDir;
    this.marcRecords = marcRecords;
    SAXParserFactory.newInstance().newSAXParser().parse(new File(marcFile), this);
  }

  private static String name(String qName)
  {
    // "marc:record" gives "record"; with no colon, indexOf returns -1 and substring(0) keeps the
    // whole name.
    return qName.substring(qName.indexOf(':') + 1);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    String name = name(qName);
    if (name.equals("record"))
    {
      record = new MarcRecord();
      record.clear();
    }
    else if (record == null)
    {
      return;
    }
    else if (name.equals("leader"))
    {
      field = "leader";
    }
    else if (name.equals("controlfield") || name.equals("datafield"))
    {
      tag = atts.getValue("tag");
      // A datafield only records its tag here; which of its subfields carries text is decided at
      // the subfield.
      if (name.equals("controlfield") && ("001".equals(tag) || "008".equals(tag))) field = tag;
    }
    else if (name.equals("subfield"))
    {
      String code = atts.getValue("code");
      if (("035".equals(tag) || "079".equals(tag)) && "a".equals(code)) field = tag;
      if ("773".equals(tag) && "g".equals(code)) field = tag;
    }
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    if (field == null) return;
    // SAX may split one text into several calls, and each piece goes to the setter in turn.
    String s = new String(ch, start, length);
    switch (field)
    {
      case "leader": record.setLeader(s); break;
      case "001": record.setControl001(s); break;
      case "008": record.setControl008(s); break;
      case "035": record.setDatafield035(s); break;
      case "079": record.setDatafield079(s); break;
      case "773": record.setDatafield773(s); break;
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    String name = name(qName);
    field = null;
    if (name.equals("controlfield") || name.equals("datafield"))
    {
      tag = null;
    }
    else if (name.equals("record") && record != null)
    {
      String item = record.getDatafield773();
      String file = itemNumberToFile.get(item);
      if (file != null)
      {
        marcRecords.put(file, record);
      }
      else
      {
        System.out.format("No TEI file in %s for MARC item %s\n", teiDir, item);
      }
      // Reset so that elements after the record, until the next record starts, are ignored.
      record = null;
    }
  }
}
