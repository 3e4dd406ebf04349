/*
 * Gathers the paths seen for one tag name, along with a count; as a Comparator it orders entries
 * by tag name.
 */
package siva;

import java.util.ArrayList;
import java.util.Comparator;

public class TagPaths
implements Comparator<TagPaths>
{
    String tagName;
    int count;
    ArrayList<String> paths=new ArrayList();
    public TagPaths(){}
    public TagPaths(String tagName)
    {
        this.tagName=tagName;
    }

    /**
     * The comparison ignores case, so "Div" and "div" compare as equal.
     */
    public int compare(TagPaths o1, TagPaths o2)
    {
        return o1.tagName.compareToIgnoreCase(o2.tagName);
    }
}
