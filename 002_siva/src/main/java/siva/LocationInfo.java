/*
 * Records a file, line and column with a count starting at one; toString shows only the base name,
 * as a.xml:12.5.
 */
package siva;

import java.io.File;

public class LocationInfo {

  String filename;
  int row;
  int col;
  int count;

  public LocationInfo(String filename,int row, int col) {
    this.filename = filename;
    this.row = row;
    this.col = col;
    count = 1;
  }

  @Override
  public String toString() {
    return String.format("%s:%d.%d",new File(filename).getName(),row,col);
  }
}
