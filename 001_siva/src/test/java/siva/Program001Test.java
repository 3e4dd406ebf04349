/*
 * Each test gets a fresh run folder inside the JUnit temporary directory, with ENTRY written as
 * XML/test0007.xml. It then calls run.main with one command (f= formats entries, p= extracts a
 * path) and checks the files written under HTML/ or extract.xml, or the text that run.main
 * returns. The insert action has no command, so one test starts a second JVM. That JVM runs this
 * class's own main with the same class path, using the run folder as its working directory.
 */
package siva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Program 001's jobs, each run as a user starts it from a copy of run/. */
class Program001Test {
  /**
   * The entry exercises the formatter's cases: settlement and idno feed the "Item:" row,
   * defective='true' adds "(incomplete)", the title is tagged SLP1, the decoNote holds a nested
   * term, and the body has an untagged p, an ab with dandas and an English p.
   */
  static final String ENTRY = "<TEI><teiHeader><fileDesc><sourceDesc><msDesc>"
      + "<msIdentifier><settlement>Philadelphia</settlement><idno>Item 7</idno></msIdentifier>"
      + "<msContents><msItemStruct defective='true'><title type='main' xml:lang='sa-Latn-x-SLP1'>kfzRa</title></msItemStruct></msContents>"
      + "<physDesc><decoDesc><decoNote type='color'>Red ink <term>rubrics</term> used</decoNote></decoDesc></physDesc>"
      + "</msDesc></sourceDesc></fileDesc></teiHeader>"
      + "<text><body><p>rAma</p><ab>a | b |</ab><p xml:lang='en'>rAma</p></body></text></TEI>";

  /**
   * JUnit makes a new empty directory for each test, so no test sees files another test wrote.
   */
  @TempDir
  Path tmp;
  ProgramRun run;

  @BeforeEach
  void copyRunFolder() throws Exception {
    // Rebuilt before every test, so deletions and rewrites of run-folder files stay within one
    // test.
    run = new ProgramRun(tmp);
    run.write("XML/test0007.xml", ENTRY);
  }

  @Test
  void formatsOneEntryAndCopiesItToC() throws Exception {
    // The argument is written with a capital T, yet the page is read from test0007.html, so the
    // entry name is matched regardless of case.
    run.main("f=Test0007");
    String html = run.read("HTML/test0007.html");
    assertTrue(html.contains("<td valign='top'>Item:</td><td>Item 7</td>"), html);
    assertTrue(html.contains("Work 1</b> (incomplete)"), html);
    // Formatting a single entry also writes the same page to HTML/c.html; formatsEveryEntry checks
    // that f=* does not.
    assertEquals(html, run.read("HTML/c.html"));
    assertTrue(run.main("f=nothere").contains("System cannot find file: "));
  }

  @Test
  void formatsEveryEntry() throws Exception {
    run.main("f=*");
    assertTrue(run.exists("HTML/test0007.html"));
    // penn0001 is an entry the run folder already holds, so f=* covers files beyond the one
    // written in copyRunFolder.
    assertTrue(run.exists("HTML/penn0001.html"));
    assertFalse(run.exists("HTML/c.html"));
  }

  @Test
  void extractsThePathAndCountsAllPaths() throws Exception {
    run.main("p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");
    String xml = run.read("extract.xml");
    // extract.xml gives each matching file a file element, a blank line, then the element's markup
    // as it stands in the entry.
    assertTrue(xml.contains("<file name='test0007.xml'/>\n\n<msIdentifier><settlement>Philadelphia</settlement><idno>Item 7</idno></msIdentifier>\n"), xml);
    // The summary lists every path with its count across all entries; idno counts 2, so an entry
    // other than ENTRY also has one.
    assertTrue(xml.contains("TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier.idno (2)"), xml);
  }

  @Test
  void escapesDecodedValuesInExtractAndInsert() throws Exception {
    run.write("XML/test0008.xml", "<TEI><teiHeader><idno type='a&amp;b&lt;c&quot;d'>7 &amp; 8 &lt;9</idno></teiHeader></TEI>");
    // The extract writes attributes in double quotes, so the decoded quote goes back out as &quot;
    // while & and < are re-escaped.
    String idno = "<idno type=\"a&amp;b&lt;c&quot;d\">7 &amp; 8 &lt;9</idno>";
    run.main("p=TEI.teiHeader");
    String xml = run.read("extract.xml");
    assertTrue(xml.contains(idno), xml);
    // The attribute-value listing escapes & and < but leaves the quote raw, then gives the count
    // and the file.
    assertTrue(xml.contains("\ta&amp;b&lt;c\"d (1) @test0008.xml"), xml);
    // INSERT, which no command starts, run from the run folder as its caller would.
    new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "siva.Program001Test", "XML/test0008.xml")
        .directory(run.dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    // Insert writes its result under HTML/ with the entry's own .xml name, and it must re-escape
    // the same way the extract does.
    assertTrue(run.read("HTML/test0008.xml").contains(idno));
  }

  public static void main(String[] args) throws Exception {
    // args[0] is the entry path relative to the working directory the child process was given.
    new ParseTEI(args[0], ParseTEI.ACTION_INSERT, null);
  }

  @Test
  void keepsTheTextAfterALessThanInAContainer() throws Exception {
    // The escaped angle brackets decode to a literal < and > inside the text of a p.
    run.write("XML/test0008.xml", "<TEI><teiHeader><fileDesc><sourceDesc><msDesc><history>"
        + "<provenance><p>Owned by A &lt;illegible&gt; then B</p></provenance></history></msDesc></sourceDesc></fileDesc></teiHeader></TEI>");
    run.main("f=test0008");
    // On output the < is escaped again but the > stays raw, and the words after it survive.
    assertTrue(run.read("HTML/test0008.html").contains("<td><p>Owned by A &lt;illegible> then B</p></td>"));
  }

  @Test
  void printsUsageForAnyOtherArgument() throws Exception {
    // Both no argument and an unknown key print the usage text.
    assertTrue(run.main().startsWith("Usage:"));
    assertTrue(run.main("x=1").startsWith("Usage:"));
  }

  @Test
  void keepsTheTextInsideADecoNote() throws Exception {
    run.main("f=test0007");
    // The decoNote text and its nested term are joined with no spaces between the pieces.
    assertTrue(run.read("HTML/test0007.html").contains("<td valign='top'>Color:</td><td>Red inkrubricsused</td>"));
  }

  @Test
  void writesHarvardKyotoAndSlp1InDevanagari() throws Exception {
    run.main("f=test0007");
    String html = run.read("HTML/test0007.html");
    // kfzRa (SLP1) is कृष्ण; rAma (Harvard-Kyoto, the default for the text) is राम.
    assertTrue(html.contains("<td>&#2325;&#2371;&#2359;&#2381;&#2339;</td>"), html);
    assertTrue(html.contains("<p>&#2352;&#2366;&#2350;</p>"), html);
    // The p tagged xml:lang='en' is left in Latin letters, while the untagged p beside it is
    // transcoded.
    assertTrue(html.contains("<p>rAma</p>"), html);
  }

  @Test
  void breaksLinesAfterEachDandaInAb() throws Exception {
    run.main("f=test0007");
    // Inside ab, each danda is followed by a line break.
    assertTrue(run.read("HTML/test0007.html").contains("| <br/>"));
  }

  @Test
  void keepsTheTextWhenATableIsMissing() throws Exception {
    // Without the SLP1 table, formatting still finishes; it prints the failure and writes the
    // title untranscoded.
    java.nio.file.Files.delete(run.dir.resolve("slp1_deva.txt"));
    assertTrue(run.main("f=test0007").contains("TransformMap failed with Missing transcoding table /slp1_deva.txt"));
    assertTrue(run.read("HTML/test0007.html").contains("<td>kfzRa</td>"));
  }
}
