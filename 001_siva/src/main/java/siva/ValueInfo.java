/*
 * One attribute value's occurrence count and the file where it first appeared.
 */
package siva;

public class ValueInfo {
  String value;
  int count;
  String firstReference;
  public ValueInfo(String value, String firstReference) {
    this.value = value;
    this.firstReference = firstReference;
    }
  }
