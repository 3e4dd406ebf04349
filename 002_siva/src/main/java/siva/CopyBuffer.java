/*
 * Pairs a key and a path with a fresh, empty text buffer.
 */
package siva;

public class CopyBuffer {
  public String key;
  public String path;
  public StringBuilder buffer;

  public CopyBuffer(String key, String path) {
    this.key = key;
    this.path = path;
    this.buffer = new StringBuilder();
  }

}
