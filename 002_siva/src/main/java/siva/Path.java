package siva;

import org.sanskritlibrary.Regex;

/**
 * A layout rule path. "re:<java regex>" is a regular expression found anywhere in the context;
 * "a.b.name[@att='v']" is a dotted path whose node must carry att='v'; anything else is a plain
 * dotted path. A null spec gives an empty path that never matches.
 */
public class Path
{
  public Regex re;              // null unless the spec starts with "re:"
  public String attributeName;  // null unless the spec ends with [@att='v']
  public String attributeValue;
  String spec;                  // the trimmed spec, used as the key
  String path;                  // the dotted path without predicate, or the pattern

  static Regex rePredicate = new Regex("", "^(.*)\\[@?([^=\\]\\s]+)\\s*=\\s*['\"]([^'\"]*)['\"]\\]$");

  public Path(String spec)
  {
    this.spec = spec == null ? "" : spec.trim();
    path = this.spec;
    if (path.startsWith("re:"))
    {
      path = path.substring(3);
      re = new Regex("", path);
      return;
    }
    rePredicate.reset(path);
    if (rePredicate.find())
    {
      path = rePredicate.getGroup(1);
      attributeName = rePredicate.getGroup(2);
      attributeValue = rePredicate.getGroup(3);
    }
  }

  /**
   * The trimmed spec, so rules that differ only in regex or predicate have different keys.
   */
  public String getKey()
  {
    return spec;
  }

  /**
   * True when the dotted context matches: a regex is searched for anywhere; a path whose first
   * segment is the context's first segment must equal the context; any other path must end it at
   * a segment boundary. The attribute condition is not checked here.
   */
  public boolean compare(String context)
  {
    if (re != null)
    {
      re.reset(context);
      return re.find();
    }
    if (path.length() == 0 || context == null) return false;
    if (firstSegment(path).equals(firstSegment(context))) return context.equals(path);
    return context.equals(path) || context.endsWith("." + path);
  }

  private static String firstSegment(String s)
  {
    int n = s.indexOf('.');
    return n == -1 ? s : s.substring(0, n);
  }

  /**
   * The dotted path without predicate, or the pattern of a regex; never null.
   */
  @Override
  public String toString()
  {
    return path;
  }
}
