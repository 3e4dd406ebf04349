// Replacement of org.sanskritlibrary.TextFormatter, written from the siva code's calls.
package org.sanskritlibrary;

public class TextFormatter {
  /** Each character above U+007F becomes a decimal character reference; ASCII stays. */
  public static String charToEntity(String s) {
    StringBuilder sb = new StringBuilder();
    s.codePoints().forEach(c -> {
      if (c > 0x7f)
        sb.append("&#").append(c).append(';');
      else
        sb.appendCodePoint(c);
    });
    return sb.toString();
  }

  /** The number in decimal, zero-padded to width. */
  public static String intToString(int value, int width) {
    return String.format("%0" + width + "d", value);
  }

  /** The id trimmed, with each run of white space made one space. */
  public static String normalizeID(String id) {
    return id.trim().replaceAll("\\s+", " ");
  }
}
