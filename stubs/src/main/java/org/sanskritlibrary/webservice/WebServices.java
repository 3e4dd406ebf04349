// Replacement of org.sanskritlibrary.webservice.WebServices, written from the siva code's calls.
package org.sanskritlibrary.webservice;

import org.sanskritlibrary.Regex;

public class WebServices {
  /**
   * Transcodes text with the map. Character references (&amp;name; &amp;#N;) are copied as they
   * are. "{x}" stands for x capitalised: the braces go, and in a Latin target the first letter of
   * x's transcoding is upper-cased.
   */
  public static String transformString(String text, TransformMap tm) throws Exception {
    StringBuilder sb = new StringBuilder();
    Regex re = new Regex(text, "(&#?\\w+;)|\\{([^}]*)\\}|([^&{]+|[&{])");
    while (re.find()) {
      if (re.getGroup(1) != null) {
        sb.append(re.getGroup(1));
      } else if (re.getGroup(2) != null) {
        String s = tm.transform(re.getGroup(2));
        sb.append(tm.script != null || s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1));
      } else {
        sb.append(tm.transform(re.getGroup(3)));
      }
    }
    return sb.toString();
  }
}
