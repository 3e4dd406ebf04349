/*
 * Splits a raw format template into literal text, value and macro items, then renders the first
 * template whose optional test passes against a DOM node. The constructor scans raw.buffer with
 * formatRE and keeps the text between matches as literal items. format tries each template in list
 * order, appending literals, macro output and the text of attributes or child nodes. A missing
 * value or an unmapped entry abandons that template and moves to the next. append looks up tables
 * in ParseLayout.maps and transcodes mapped text through Main.transcode.
 */
package siva;

import java.util.ArrayList;
import java.util.Hashtable;

import org.sanskritlibrary.Regex;
import org.sanskritlibrary.XML;
import org.w3c.dom.Node;

public class FormatInfo
{
    /**
     * Reads the map name from a value tag's attribute text; for example, " map='m1'" yields group
     * 1 "m1".
     */
    private static Regex formatMap = new Regex("","\\s*map\\s*=\\s*['\"]([^'\"]+)");
    /**
     * Group 1 holds a value tag's attribute text, group 2 its inner text and group 3 a macro id.
     * Both patterns are static, so every instance shares their matcher state, and reset must come
     * before each scan.
     */
    private static Regex formatRE = new Regex("","(?:<value(.*?)>(.*?)</value>)|(?:<macro id='(.*?)'/>)");
    TestValueInfo test;
    ArrayList<FormatItem> items = new ArrayList<>();

    FormatInfo(FormatInfoRaw raw)
    {
        formatRE.reset(raw.buffer);
        // n marks the end of the last consumed match, so the gap between n and the next match
        // offset becomes a literal item.
        int n = 0;
        while (formatRE.find()) {
            int offset = formatRE.getOffset(0);
            if (offset > n) {
                items.add(new FormatItem(false,raw.buffer.substring(n,offset)));
            }
            String match = formatRE.getGroup(0);
            if (match.startsWith("<value")) {
                formatMap.reset(formatRE.getGroup(1));
                String map = null;
                if (formatMap.find()) {
                    map = formatMap.getGroup(1);
                    if (map.length() == 0) {
                        map = null;
                    }
                }
                String value = formatRE.getGroup(2);
                items.add(new FormatItem(true,value,map));
            } else if (match.startsWith("<macro")) {
                String id = formatRE.getGroup(3);
                items.add(new FormatItem(id));
            }
            // For example, a match at offset 5 with length 20 sets n to 25.
            n = offset + match.length();
        }
        // Keeps any literal text that follows the last tag.
        if (n < raw.buffer.length()) {
            items.add(new FormatItem(false,raw.buffer.substring(n)));
        }
        if (raw.test != null) {
            this.test = new TestValueInfo(raw.test);
        }
    }

    static String format(PathInfo pathInfo, Style style, ArrayList<FormatInfo> formatInfos, Node node, String context)
    {
        StringBuilder sb = new StringBuilder();
        int len = formatInfos.size();
        if (len > 0) {
            for (int i=0; i<len; i++) {
                // matchFound starts true, so a template that holds only literals and macros always
                // succeeds.
                boolean matchFound = true;
                // Clears the buffer so that partial output from a rejected template is dropped.
                sb.setLength(0);
                FormatInfo formatInfo = formatInfos.get(i);
                // A null test means the template applies without a condition.
                if (formatInfo.test == null || formatInfo.test.evaluate(node)) {
                    for (FormatItem item : formatInfo.items) {
                        if (item.isMacro) {
                            MacroInfo macroInfo = ParseLayout.getMacro(style,item.id);
                            sb.append(macroInfo.execute(pathInfo,style,node,context));
                        }
                        else if (!item.evaluate) {
                            sb.append(item.value);
                        }
                        else {
                            // Attribute items read the named attribute of node; other items
                            // resolve item.value as a path relative to node.
                            if (item.isAttribute) {
                                Node att = node.getAttributes().getNamedItem(item.value);
                                if (att == null) {
                                    matchFound = false;
                                } else {
                                    matchFound = append(pathInfo,sb,att.getNodeValue(),item);
                                }
                            } else {
                                try {
                                    Node child = XML.getRelativeNode(node,item.value);
                                    if (child == null) {
                                        matchFound = false;
                                    } else {
                                        matchFound = append(pathInfo,sb,child.getTextContent(),item);
                                    }
                                } catch (Exception ex) {
                                    sb.append("?");
                                    System.out.println(ex.getMessage());
                                }
                            }
                        }
                        if (!matchFound) {
                            break;
                        }
                    }
                    if (matchFound) {
                        return sb.toString();
                    }
                }
            }
            // Reached when no template matched.
            return "";
        }
        return "";
    }

    private static boolean append(PathInfo pathInfo, StringBuilder sb, String text, FormatItem item)
    {
        boolean matchFound = true;
        MapInfo mapInfo = null;
        // With no map, the text is appended unchanged and always counts as a match.
        if (item.map != null) {
            Hashtable<String,MapInfo> mapInfos = ParseLayout.maps.get(item.map);
            mapInfo = mapInfos.get(text);
            if (mapInfo != null) {
                matchFound = true;

                // For SLP1 with capitalization, the first character is wrapped in braces before
                // transcoding; for example, "rAma" becomes "{r}Ama".
                if (mapInfo.capitalizeFirstLetter && mapInfo.sourceEncoding.equals("SLP1")) {
                    text = String.format("{%c}%s",text.charAt(0),text.substring(1));
                }

                text = Main.transcode(text,mapInfo.sourceEncoding);
            } else {
                // Unmapped text falls back to the "?" entry, whose identityMapForMissing decides
                // whether the raw text is kept or the template fails; with capitalization, "veda"
                // becomes "Veda".
                mapInfo = mapInfos.get("?");
                matchFound = mapInfo.identityMapForMissing;
                if (matchFound && mapInfo.capitalizeFirstLetter && text.length() > 0) {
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
