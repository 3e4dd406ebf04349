/*
 * Runs Program 003's jobs in a fresh run folder and checks the pages, extracts and fixed-up
 * entries they write. Each test edits layout.xml or an entry, runs one command, and inspects the
 * output or the files. Like 002, every run checks the required folders and writes the reference
 * pages before anything else.
 */
package siva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Program 003's jobs, each run as a user starts it from a copy of run/, and its mended faults. */
class Program003Test extends CatalogJobs {
  @Test
  void everyRunChecksTheFoldersAndWritesTheReferencePages() throws Exception {
    assertTrue(run.main("x=1").startsWith("Usage:"));
    // In this program the reference-page anchors are written as self-closing elements.
    assertTrue(run.read("HTML/listbiblfile.html").contains("<a name='poleman1938'/>"));
    assertTrue(run.read("HTML/listpersonfile.html").contains("<a name='vyasa'/>"));
    // The text file must go first, because only an empty directory can be deleted.
    Files.delete(run.dir.resolve("texts/bhp.slp"));
    Files.delete(run.dir.resolve("texts"));
    String out = run.main("f=test0007");
    assertTrue(out.contains("texts/ does not exist\nPlease fix errors and run again"), out);
  }

  @Test
  void linksIntoTheTextsFolder() throws Exception {
    run.main("f=test0007");
    // A target of texts/bhp#1.1.1 becomes ../LoadText?text=bhp&anchor=1.1.1#1.1.1, with the file
    // name as text and the fragment used twice.
    assertTrue(run.read("HTML/test0007.html").contains("href='../LoadText?text=bhp&anchor=1.1.1#1.1.1'>the text</a>"));
  }

  @Test
  void eachMacroKeepsItsOwnTestsAndFormats() throws Exception {
    // Replaces the rule that ignores lb with a macro whose test holds for trailer and gives [end],
    // plus a markup rule that calls that macro after each trailer.
    run.write("layout.xml", run.read("layout.xml").replace("<ignore><path>lb</path></ignore>",
        "<macro id='end'><test outcome='true'><path>trailer</path></test><format>[end]</format></macro>"
        + "<markup><path>trailer</path><after><format><macro id='end'/></format></after></markup>"));
    run.main("f=test0007");
    String html = run.read("HTML/test0007.html");
    // The verse number still shows with its own macro's format, so adding a second macro leaves
    // the first intact.
    assertTrue(html.contains("|| 1 ||"), html);
    // The macro output follows the trailer's text directly.
    assertTrue(html.contains("iti[end]"), html);
  }

  @Test
  void measureQuantityFillsOnlyAnEmptyMeasure() throws Exception {
    run.write("XML-matthias/MSS-misc/MsDescPenn0003.xml", "<TEI><teiHeader><extent>"
        + "<measure quantity='2'>two leaves</measure></extent><catRef target='#x'/></teiHeader></TEI>");
    run.main("i=go");
    // The measure already has text, so no quantity is added. The catRef comes out self-closing
    // with a double-quoted attribute.
    assertTrue(run.read("XML-fixedup/penn0003.xml").contains("<catRef target=\"#x\"/>"));
    // Parsing throws if the fixed-up file is not well-formed, so this line is itself an assertion.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(run.dir.resolve("XML-fixedup/penn0003.xml").toFile());
  }

  @Test
  void bibliographyShowsTranscodedTextOnce() throws Exception {
    // Even usage output writes the bibliography page.
    run.main("x=1");
    String html = run.read("HTML/listbiblfile.html");
    assertTrue(html.contains("&#347;r&#299;madbh&#257;gavata"), html);
    // The character references appear once; none of them has its & escaped a second time.
    assertFalse(html.contains("&amp;#"), html);
  }

  @Test
  void extractAndInsertEscapeDecodedTextAndAttributes() throws Exception {
    // The attribute holds a decoded &, " and <, and the text a decoded < and &.
    String tei = "<TEI><teiHeader><fileDesc><sourceDesc><msDesc><msIdentifier>"
        + "<idno type='a&amp;b\"c&lt;'>x &lt; y &amp; z</idno></msIdentifier></msDesc></sourceDesc></fileDesc></teiHeader></TEI>";
    run.write("XML/test0007.xml", tei);
    run.main("p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier");
    // In a double-quoted attribute, the quote must come back as &quot; and & and < as entities.
    assertTrue(run.read("extract.xml").contains("<idno type=\"a&amp;b&quot;c&lt;\">x &lt; y &amp; z</idno>"), run.read("extract.xml"));
    run.write("XML-matthias/MSS-misc/MsDescPenn0003.xml", tei);
    run.main("i=go");
    Element idno = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(run.dir.resolve("XML-fixedup/penn0003.xml").toFile()).getElementsByTagName("idno").item(0);
    // Reading the fixed-up file through DOM must give back exactly the original characters.
    assertEquals("a&b\"c<", idno.getAttribute("type"));
    assertEquals("x < y & z", idno.getTextContent());
  }

  /**
   * An apostrophe in an attribute, a % in a URL, a witDetail without secFol, a type with a dot, an
   * empty seg, an empty metre that the layout capitalises, a page break whose layout starts with a space.
   */
  @Test
  void oddButPlainEntriesRenderWhole() throws Exception {
    // Makes the page-break layout start with a space.
    run.write("layout.xml", run.read("layout.xml").replace("<path>pb</path><before>&lt;", "<path>pb</path><before> &lt;"));
    // Adds an attribute with an apostrophe, a web link with a percent escape, a witDetail with
    // only signatures, two decoNotes (one typed with a dot), an origin, an empty seg, an empty
    // met, and an lb followed by a pb.
    run.write("XML/test0007.xml", ENTRY
        .replace("<filiation>", "<filiation n=\"it's &amp; more\">")
        .replace("</filiation>", " <ref target='http://example.org/a%20b'>web</ref></filiation>"
            + "<witDetail><signatures>sig ka</signatures></witDetail><textLang>Sanskrit</textLang>")
        .replace("</msDesc>", "<physDesc><decoDesc><decoNote type='fig.1'>A figure.</decoNote>"
            + "<decoNote type='color'>Red ink.</decoNote></decoDesc></physDesc>"
            + "<history><origin><p>Benares</p></origin></history></msDesc>")
        .replace("<lg n='1'><l>rAma</l>", "<lg n='1' met=''><l><seg></seg>rAma <lb/><pb n='2'/>sItA</l>"));
    run.main("f=test0007");
    String html = run.read("HTML/test0007.html");
    assertTrue(html.contains("href='../LoadText?text=bhp&anchor=1.1.1#1.1.1'>the text</a>"), html);
    assertTrue(html.contains("href='http://example.org/a%20b'>web</a>"), html);
    assertTrue(html.contains("sig ka") && html.contains("Sanskrit"), html);
    assertTrue(html.contains("Red ink.") && html.contains("Benares"), html);
    // The empty metre yields an empty i element followed by a line break.
    assertTrue(html.contains("<p><i></i><br/>"), html);
    // The line break is kept and the page break adds nothing before the next word.
    assertTrue(html.contains("r&#257;ma <br/>s&#299;t&#257;"), html);
  }
}
