/*
 * Parses one format template into literal, value and macro items, and renders lists of such
 * formats against a DOM node. The constructor splits the raw text with formatRE and turns the
 * optional test into a TestValueInfo. format tries each format in order and returns the first
 * whose test passes and whose items all resolve, or an empty string if none does.
 */
package siva;

import java.util.ArrayList;
import java.util.Hashtable;

import org.sanskritlibrary.Regex;
import org.sanskritlibrary.XML;
import org.w3c.dom.Node;

public class FormatInfo {

  FormatInfo(FormatInfoRaw fir) {
    formatRE.reset(fir.buffer);
    int n = 0;
    while (formatRE.find()) {
      int offset = formatRE.getOffset(0);
      if (offset > n) {
        items.add(new FormatItem(false,fir.buffer.substring(n,offset)));
      }
      String match = formatRE.getGroup(0);
      if (match.startsWith("<value")) {
        formatMap.reset(formatRE.getGroup(1));
        String map = null;
        if (formatMap.find()) {
          map = formatMap.getGroup(1);
          if (map.length() == 0) { map = null; }
        }
        String value = formatRE.getGroup(2);
        items.add(new FormatItem(true,value,map));
      } else if (match.startsWith("<macro")) {
        String id = formatRE.getGroup(3);
        items.add(new FormatItem(id));
      }
      // n marks the end of the last match, so text between matches and after the last match
      // becomes literal items.
      n = offset + match.length();
    }
    if (n < fir.buffer.length()) {
      items.add(new FormatItem(false,fir.buffer.substring(n)));
    }
    if (fir.test != null) {
      test = new TestValueInfo(fir.test);
    }
  }

  private static Regex formatMap = new Regex("","\\s*map\\s*=\\s*['\"]([^'\"]+)");
  private static Regex formatRE = new Regex("","(?:<value(.*?)>(.*?)</value>)|(?:<macro id='(.*?)'/>)");

  TestValueInfo test;
  ArrayList<FormatItem> items = new ArrayList<FormatItem>();

  static String format(PathInfo pi, Style style, ArrayList<FormatInfo> fis, Node node, String context) {
    StringBuilder sb = new StringBuilder();
    int len = fis.size();
    if (len > 0) {
      for (int i = 0;i < len;++i) {
        boolean matchFound = true;
        // Each alternative starts from an empty builder, so a failed one leaves no partial text.
        sb.setLength(0);
        FormatInfo fi = fis.get(i);
        // make sure TestValueInfo succeeds
        if (fi.test == null || fi.test.evaluate(node)) {
          // all items in this formatInfo entry must succeed
          for (FormatItem item : fi.items) {
            if (item.isMacro) {
              MacroInfo mi = ParseLayout.getMacro(style,item.id);
              sb.append(mi.execute(pi,style,node,context));
            } else if (!item.evaluate) {
              sb.append(item.value);
            }
            else if (item.isAttribute) {
              Node att = node.getAttributes().getNamedItem(item.value);
              // A missing attribute or child fails this alternative and moves on to the next.
              if (att == null) { matchFound = false; }
              else {
                matchFound = append(pi,sb,att.getNodeValue(),item);
              }
            } else { // <value>
              try {
                Node child = XML.getRelativeNode(node,item.value,new String[] { });
                if (child == null) { matchFound = false; }
                else {
                  matchFound = append(pi,sb,child.getTextContent(),item);
                }
              }catch(Exception ex) {
                // A lookup error only appends ? and continues; matchFound keeps its earlier value.
                sb.append("?");
                System.out.println(ex.getMessage());
              }
            }
            if (!matchFound) { break; }
          }
          if (matchFound) { return sb.toString(); }
        }
      }
    }
    return "";
  }


  /**
   * Without a map the text is appended as is. With a map, a matching entry transcodes the text;
   * otherwise the map's ? entry, which every map in use must have, decides whether the raw text is
   * kept.
   */
  private static boolean append(PathInfo pi,StringBuilder sb, String text, FormatItem item) { 
    boolean matchFound = true;
    MapInfo mi = null;
    if (item.map != null) {
      if (item.map.equals("verseType")) {
        item.map = "verseType";
      }
      Hashtable<String,MapInfo> mis = ParseLayout.maps.get(item.map);
      mi = mis.get(text);
      if (mi != null) {
        matchFound = true;
        if (mi.capitalizeFirstLetter && mi.sourceEncoding.equals("SLP1")) {
          // For SLP1 with capitalizeFirstLetter, the first letter is braced before transcoding, so
          // abc becomes {a}bc.
          text = String.format("{%c}%s",text.charAt(0),text.substring(1));
        }
        text = pi.transcode(text,mi.sourceEncoding);
      } else { 
        mi = mis.get("?");
        matchFound = mi.identityMapForMissing;
        if (matchFound && mi.capitalizeFirstLetter && text.length() > 0) {
          // Empty text has no first letter and stays empty.
          text = String.format("%c%s",Character.toUpperCase(text.charAt(0)),text.substring(1));
        }
      }
    }
    if (matchFound) {
      sb.append(text);
    }
    return matchFound;
  }

}
