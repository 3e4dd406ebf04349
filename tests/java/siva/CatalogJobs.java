package siva;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that programs 002 and 003 share, each run from a copy of run/ with ENTRY in XML/. */
abstract class CatalogJobs {
  /** A small catalog entry: SLP1 title, a texts/ link, a comment, KH verse. */
  static final String ENTRY = "<TEI><teiHeader><fileDesc><sourceDesc><msDesc>"
      + "<msIdentifier><settlement>Philadelphia</settlement><idno>Item 7</idno><!-- checked --></msIdentifier>"
      + "<msContents><msItemStruct><title type='main' xml:lang='sa-Latn-x-SLP1'>kfzRa</title>"
      + "<filiation>See <ref target='texts/bhp#1.1.1'>the text</ref>.</filiation></msItemStruct></msContents>"
      + "</msDesc></sourceDesc></fileDesc></teiHeader>"
      + "<text xml:lang='sa-Latn-x-KH'><body><div><lg n='1'><l>rAma</l></lg><trailer>iti</trailer></div></body></text></TEI>";

  @TempDir
  Path tmp;
  ProgramRun run;

  @BeforeEach
  void copyRunFolder() throws Exception {
    run = new ProgramRun(tmp);
    run.write("XML/test0007.xml", ENTRY);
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
    // The layout's name map capitalises: vyAsa is Vyāsa.
    assertTrue(run.read("HTML/penn0001.html").contains("Vy&#257;sa"));
  }

  @Test
  void formatsFromTheFixedUpFolder() throws Exception {
    run.write("XML-fixedup/test0008.xml", ENTRY);
    run.main("F=test0008");
    assertTrue(run.read("HTML/test0008.html").contains("Manuscript Identifiers"));
  }

  /** The text, end tags and comments of the path's descendants are kept. */
  @Test
  void extractsThePath() throws Exception {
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
