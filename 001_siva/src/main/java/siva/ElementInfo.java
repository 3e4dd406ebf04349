/*
 * Text buffer for one registered path, filled by PathInfo while parsing.
 */
package siva;

public class ElementInfo {
  StringBuilder buffer = new StringBuilder();
  }
