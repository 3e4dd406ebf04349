/*
 * Callback that PathInfo.popElement invokes with the closing element's path.
 */
package siva;

public interface ElementHandler {
  public void process(String path);
  }
