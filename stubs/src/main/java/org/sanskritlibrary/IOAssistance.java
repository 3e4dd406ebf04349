// Replacement of org.sanskritlibrary.IOAssistance, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class IOAssistance {
  /** A UTF-8 writer that creates or truncates the file. */
  public static BufferedWriter openWriter(String fileName) throws Exception {
    return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
  }

  /** The whole UTF-8 file as it is, line ends included. Throws when the file cannot be read. */
  public static String readEntireFile(String fileName, String... extra) throws Exception {
    try (FileInputStream in = new FileInputStream(fileName)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
