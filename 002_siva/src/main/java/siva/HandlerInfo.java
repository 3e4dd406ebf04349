/*
 * Bundles an ElementHandler with a path string and a content string.
 */
package siva;

public class HandlerInfo {
  ElementHandler eh;
  String path;
  String content;
  public HandlerInfo(ElementHandler eh, String path, String content) {
    this.eh = eh;
    this.path = path;
    this.content = content;
  }
}
