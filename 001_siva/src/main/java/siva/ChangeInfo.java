/*
 * Holds who made a change, when, and the accompanying comment.
 */
package siva;

public class ChangeInfo {
  String person;
  String date;
  String comment;
  public ChangeInfo(String person, String date, String comment) {
    this.person = person;
    this.date = date;
    this.comment = comment;
    }
  }
