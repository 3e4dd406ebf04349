/*
 * Pairs a path or tag name with its count; as comparator, orders case-insensitively by name for
 * statistics output.
 */
package siva;

import java.util.Comparator;

public class TagCount implements Comparator<TagCount> {
  public String path;
  public int count;
  public TagCount() {
    }
  public TagCount(String path, int count) {
    this.path = path;
    this.count = count;
    }
  public int compare(TagCount o1, TagCount o2) {
    return o1.path.compareToIgnoreCase(o2.path);
    }
  }
