/*
 * Holds a format's optional test text and its unparsed template text.
 */
package siva;

public class FormatInfoRaw {
  String test;
  String buffer;

  FormatInfoRaw() { }
  FormatInfoRaw(String test, String buffer) { 
    this.test = test;
    this.buffer = buffer; 
  }
}
