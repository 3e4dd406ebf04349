/*
 * One piece of a parsed format: literal text, a value path or attribute name with an optional map,
 * or a macro id. A leading @ marks an attribute and is stripped.
 */
package siva;

public class FormatItem {
  boolean evaluate;
  boolean isAttribute; // attributes use "@attname"
  boolean isMacro;
  String id;
  String value;
  String map;

  FormatItem(boolean evaluate, String value, String map) { this(evaluate,value); this.map = map; }
 
  FormatItem(boolean evaluate, String value) {
    this.evaluate = evaluate;
    isAttribute = (value.charAt(0) == '@');
    if (isAttribute) {
      value = value.substring(1);
    }
    this.value = value;
  }

  FormatItem(String id) {
    this.id = id;
    isMacro = true;
  }
}
