// Replacement of org.sanskritlibrary.Regex, written from the siva code's calls.
package org.sanskritlibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A java.util.regex matcher on a text. The text comes first, the pattern second; find() searches
 * for the next match, as Matcher.find does.
 */
public class Regex {
  private final String pattern;
  private final Matcher matcher;

  public Regex(String text, String pattern) {
    this.pattern = pattern;
    matcher = Pattern.compile(pattern).matcher(text == null ? "" : text);
  }

  public boolean find() {
    return matcher.find();
  }

  /** The text of group n of the last match, or null when the group took no part in it. */
  public String getGroup(int n) {
    return matcher.group(n);
  }

  /** Where group n of the last match starts in the text. */
  public int getOffset(int n) {
    return matcher.start(n);
  }

  /** Searches a new text from its start. */
  public void reset(String text) {
    matcher.reset(text == null ? "" : text);
  }

  public String getPattern() {
    return pattern;
  }
}
