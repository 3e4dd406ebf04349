package siva;

import java.util.ArrayList;

import org.sanskritlibrary.Regex;
import org.w3c.dom.Node;

public class MarkupInfo
{
    /**
     * Shared counter that gives each instance a distinct debugging id, starting at 1.
     */
    public static int objectCount = 1;
    public Path path;                      // conditions to be met in order to process this text.
    public Regex re;                       // regular expression created from rule's argument
    public ArrayList<FormatInfo> format;   // instructions for formatting the text
    public ArrayList<FormatInfo> before;   // string to be displayed before the element
    public ArrayList<FormatInfo> after;    // string to be displayed after the element
    public String style;                   // name of the Style of this text
    public Style _style;
    public int lineNumber;                 // line number of the rule
    public int debugging;                  // an object id for debugging purposes


    public MarkupInfo(String path, ArrayList<FormatInfo> format, ArrayList<FormatInfo> before,
                      ArrayList<FormatInfo> after, Style style, int lineNumber)
    {
        this.path    = new Path(path);
        this.format  = format;
        this.before  = before;
        this.after   = after;
        _style = style;
        if (style != null)
        {
            this.style   = style.name();
        }
        else
        {
            // With a null style, the name recorded is Style.ANY's, but _style stays null.
            this.style = Style.ANY.name();
        }
        this.lineNumber = lineNumber;
        this.debugging = objectCount++;
    }


    /**
     * Rules with the same path key and style name produce the same key.
     */
    public String getKey()
    {
        return String.format("%s/%s", path.getKey(), style);
    } // end of public String getKey()


    /**
     * Formats the lists passed in, not this instance's own format, before or after.
     */
    public String format(PathInfo pi, Style style, Node node, ArrayList<FormatInfo> fis, String context)
    {
        return FormatInfo.format(pi, style, fis, node, context);
    } // end of public String format()
}
