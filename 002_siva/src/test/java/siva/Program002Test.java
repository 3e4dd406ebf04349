package siva;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Program 002's jobs, each run as a user starts it from a copy of run/. */
class Program002Test {
  @TempDir
  Path tmp;
  ProgramRun run;

  @BeforeEach
  void copyRunFolder() throws Exception {
    run = new ProgramRun(tmp);
    run.write("XML/test0007.xml", ProgramRun.ENTRY);
  }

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
  void validatesAndFormatsOneEntryOrAll() throws Exception {
    run.main("f=Test0007");
    assertTrue(run.read("validationReport.txt").contains("*****0 errors found.*****"));
    String html = run.read("HTML/test0007.html");
    assertTrue(html.contains("<td>k&#7771;&#7779;&#7751;a</td>"), html);
    assertTrue(html.contains("r&#257;ma"), html);
    assertFalse(run.exists("HTML/penn0001.html"));
    run.main("f=all");
    assertTrue(run.exists("HTML/penn0001.html"));
  }

  @Test
  void formatsFromTheFixedUpFolder() throws Exception {
    run.write("XML-fixedup/test0008.xml", ProgramRun.ENTRY);
    run.main("F=test0008");
    assertTrue(run.read("HTML/test0008.html").contains("Manuscript Identifiers"));
  }

  @Test
  void extractsThePathWithTheTextAndEndTagsOfItsDescendants() throws Exception {
    run.main("p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");
    String xml = run.read("extract.xml");
    assertTrue(xml.contains("<msIdentifier><settlement>Philadelphia</settlement><idno>Item 7</idno><!-- checked -->\n</msIdentifier>\n"), xml);
    assertTrue(xml.contains("**** All Paths"), xml);
  }

  /** The temporary folder's path holds digits, so this also shows item numbers come from names. */
  @Test
  void insertsTheMarcRecordsIntoTheRenamedEntries() throws Exception {
    run.main("i=go");
    assertTrue(run.exists("XML-renamed/penn0001.xml"));
    String xml = run.read("XML-fixedup/penn0001.xml");
    assertTrue(xml.contains("<altIdentifier type='marc:oclc'>"), xml);
    assertTrue(run.read("empty.txt").contains("catRef"));
  }

  @Test
  void buildsTheKitchenSinkFromThePages() throws Exception {
    run.write("HTML/penn0009.html", "<html><body><h3>Manuscript Identifiers</h3><table>"
        + "<tr><td valign='top'>Repository:</td><td>Library</td></tr></table></body></html>");
    run.main("h=go");
    assertTrue(run.read("kitchenSink.html").contains("<b>penn0009</b></td></td><td>Library</tr>"));
  }
}
