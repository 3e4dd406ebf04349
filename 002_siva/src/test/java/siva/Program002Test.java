package siva;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Program 002's jobs, each run as a user starts it from a copy of run/. */
class Program002Test extends CatalogJobs {
  @Test
  void everyRunChecksTheFoldersAndWritesTheReferencePages() throws Exception {
    assertTrue(run.main("x=1").startsWith("Usage:"));
    assertTrue(run.read("HTML/listbiblfile.html").contains("<a name='poleman1938'></a>\n&nbsp;&nbsp;&lt;bibl&nbsp;xml:id='poleman1938'&gt;"));
    assertTrue(run.read("HTML/listpersonfile.html").contains("<a name='vyasa'></a>"));
    Files.delete(run.dir.resolve("images/cropped/.gitkeep"));
    Files.delete(run.dir.resolve("images/cropped"));
    String out = run.main("f=test0007");
    assertTrue(out.contains("images/cropped/ does not exist\nPlease fix errors and run again"), out);
  }

  @Test
  void reportsAPageItCannotWrite() throws Exception {
    Files.createDirectories(run.dir.resolve("HTML/test0007.html"));
    String out = run.main("f=test0007");
    assertFalse(out.contains("Exception"), out);
    assertTrue(run.read("sivaErrorReport.txt").contains("test0007.xml (0, "));
  }
}
