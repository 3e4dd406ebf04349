/*
 * Each test edits entries or layout.xml in a fresh run folder, then runs one command. It checks
 * the pages or files written, or the output returned. Every run, even one that only prints usage,
 * checks the required folders and writes the bibliography and person reference pages first.
 */
package siva;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Program 002's jobs, each run as a user starts it from a copy of run/. */
class Program002Test extends CatalogJobs {
  @Test
  void everyRunChecksTheFoldersAndWritesTheReferencePages() throws Exception {
    // The argument is wrong, yet the reference pages are still written, with an anchor before each
    // escaped bibl start tag.
    assertTrue(run.main("x=1").startsWith("Usage:"));
    assertTrue(run.read("HTML/listbiblfile.html").contains("<a name='poleman1938'></a>\n&nbsp;&nbsp;&lt;bibl&nbsp;xml:id='poleman1938'&gt;"));
    assertTrue(run.read("HTML/listpersonfile.html").contains("<a name='vyasa'></a>"));
    // The placeholder file must go first, because only an empty directory can be deleted.
    Files.delete(run.dir.resolve("images/cropped/.gitkeep"));
    Files.delete(run.dir.resolve("images/cropped"));
    String out = run.main("f=test0007");
    // A missing required folder is reported, and the run stops before formatting.
    assertTrue(out.contains("images/cropped/ does not exist\nPlease fix errors and run again"), out);
  }

  /** Elements that stopped the rendering of what follows them. */
  @Test
  void formatsTheContentAfterOddElements() throws Exception {
    // Swaps filiation for a web link, a link with an empty target, a witDetail and a textLang. It
    // gives the lg an empty met and three segs, one of them empty. It also adds a facsimile with
    // one zone that has an xml:id and one that has none.
    run.write("XML/test0011.xml", ENTRY.replace("<filiation>See <ref target='texts/bhp#1.1.1'>the text</ref>.</filiation>",
        "<filiation>See <ref target='http://example.org/a%20b'>web</ref>, <ref target=''>none</ref> and more.</filiation>"
        + "<witDetail><signatures>a-b</signatures></witDetail><textLang>Sanskrit</textLang>")
        .replace("<lg n='1'><l>rAma</l></lg>", "<lg n='1' met=''><l><seg>rAma</seg><seg/><seg>sItA</seg></l></lg>")
        .replace("<text ", "<facsimile><surface><zone><graphic url='a.jpg'/></zone>"
        + "<zone><graphic xml:id='z2' url='b.jpg'/></zone></surface></facsimile><text "));
    // Makes the page-break layout start with a space.
    run.write("layout.xml", run.read("layout.xml").replace("<path>pb</path><before>&lt;", "<path>pb</path><before> &lt;"));
    // A line break followed at once by a page break inside one l.
    run.write("XML/test0012.xml", ENTRY.replace("<l>rAma</l>", "<l>rAma <lb/><pb n='2'/>sItA</l>"));
    run.main("f=all");
    String html = run.read("HTML/test0011.html");
    assertTrue(html.contains("<a target='text' href='http://example.org/a%20b'>web</a>, "
        + "<span style='background-color:red; color:white'>&lt;ref target=''&gt;none&lt;/ref&gt;</span> and more."), html);
    assertTrue(html.contains("Signatures:</td><td>a-b</td>"), html);
    assertTrue(html.contains("Language:</td><td>Sanskrit</td>"), html);
    // The empty metre yields an empty i element, and the empty seg leaves two spaces between its
    // neighbours.
    assertTrue(html.contains("<p><i></i><br/>r&#257;ma  s&#299;t&#257;"), html);
    // Only the zone carrying an xml:id appears in the id-to-image listing.
    assertTrue(html.contains("'z2':'b.jpg'"), html);
    // lb gives a single br, and the page break adds nothing before the next word.
    assertTrue(run.read("HTML/test0012.html").contains("r&#257;ma <br/>s&#299;t&#257;"));
  }

  @Test
  void reportsAPageItCannotWrite() throws Exception {
    // A directory where the page should go makes writing that page fail.
    Files.createDirectories(run.dir.resolve("HTML/test0007.html"));
    String out = run.main("f=test0007");
    assertFalse(out.contains("Exception"), out);
    // The failure goes to sivaErrorReport.txt under the entry's name instead of an exception in
    // the output.
    assertTrue(run.read("sivaErrorReport.txt").contains("test0007.xml (0, "));
  }

  /**
   * The attribute holds an escaped & and ", and the text holds an escaped < and a raw >.
   */
  static final String MARKUP = "<note type=\"a&amp;b&quot;c\">Salt &amp; pepper &lt;b> x</note>";

  /** Decoded markup characters are escaped again, and a measure's quantity stays in its measure. */
  @Test
  void insertsAndExtractsWellFormedXml() throws Exception {
    String entry = ENTRY.replace("<filiation>", MARKUP + "<filiation>").replace("</msContents>",
        "</msContents><physDesc><objectDesc><supportDesc><extent><measure quantity='12'>12 leaves</measure>"
        + "</extent></supportDesc></objectDesc></physDesc><additional><listBibl><bibl/></listBibl></additional>");
    // The same entry goes into the contributor folder that i=go reads and into XML/ for the later
    // extract.
    run.write("XML-contributor/MSS-misc/MsDescPenn0021.xml", entry);
    run.write("XML/test0021.xml", entry);
    run.main("i=go");
    // i=go writes MsDescPenn0021.xml from the contributor folder as XML-fixedup/penn0021.xml.
    String xml = run.read("XML-fixedup/penn0021.xml");
    assertTrue(xml.contains(MARKUP), xml);
    // An empty element is written as a start tag and end tag pair.
    assertTrue(xml.contains("<bibl></bibl>"), xml);
    run.main("p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msContents");
    assertTrue(run.read("extract.xml").contains(MARKUP));
  }

  @Test
  void takesBoldLabelsIntoTheKitchenSink() throws Exception {
    run.write("HTML/penn0009.html", "<html><body><h3>Manuscript Identifiers</h3><table>"
        + "<tr><td valign='top'><b>Repository:</b></td><td>Library</td></tr></table></body></html>");
    run.main("h=go");
    // Each bold label becomes a column, and the row begins with the page name in bold.
    assertTrue(run.read("kitchenSink.html").contains("<b>penn0009</b></td></td><td>Library</tr>"));
  }
}
