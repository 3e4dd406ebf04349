// Replacement of org.sanskritlibrary.FSM, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One transcoding table: lines "from TAB to", '#' starting a comment line. transform replaces the
 * longest entry that matches at each place and copies other characters as they are.
 */
public class FSM {
  private final HashMap<String, String> table = new HashMap<>();
  private int longest = 1;

  public FSM(InputStream in) throws Exception {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        String[] cols = line.split("\t");
        if (cols.length == 2 && !line.startsWith("#")) {
          table.put(cols[0], cols[1]);
          longest = Math.max(longest, cols[0].length());
        }
      }
    }
  }

  public String transform(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); ) {
      int n = Math.min(longest, s.length() - i);
      while (n > 0 && !table.containsKey(s.substring(i, i + n)))
        n--;
      if (n == 0) {
        sb.append(s.charAt(i++));
      } else {
        sb.append(table.get(s.substring(i, i + n)));
        i += n;
      }
    }
    return sb.toString();
  }

  /**
   * The tables that take source to target, in order: "/source_target.txt" from slp1, otherwise
   * "/source_slp1.txt" then "/slp1_target.txt". Each name follows the prefix.
   */
  public static String[] createFileNames(String prefix, String sourceEncoding, String targetEncoding) {
    String last = String.format("%s/slp1_%s.txt", prefix, targetEncoding);
    if (sourceEncoding.equals("slp1"))
      return new String[] {last};
    return new String[] {String.format("%s/%s_slp1.txt", prefix, sourceEncoding), last};
  }
}
