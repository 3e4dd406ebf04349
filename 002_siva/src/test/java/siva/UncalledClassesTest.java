/*
 * Builds inputs in the temporary directory and drives each class directly through its constructor,
 * parse or createLinks, then checks what it collected or wrote. write and read use UTF-8, refs
 * builds the id set CollectReferenceTargets looks for, and links points a ManuscriptLinks at a
 * folder. The CompareVersions test shares two static places with other code, the output writer and
 * References.xmlidContent, and restores the registry when done.
 */
package siva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public classes of 002 that no Main command reaches, called as a caller would. */
class UncalledClassesTest {

  @TempDir Path tmp;

  /**
   * Creates missing parent folders first and returns the file's path so callers can pass it on.
   */
  static Path write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Each id maps to true; a repeated id collapses to one entry.
   */
  static Hashtable<String,Boolean> refs(String... ids) {
    Hashtable<String,Boolean> h = new Hashtable<>();
    for (String id : ids) { h.put(id, true); }
    return h;
  }

  static ManuscriptLinks links(Path dir) {
    ManuscriptLinks ml = new ManuscriptLinks();
    // dir is a plain string that ends in a slash.
    ml.dir = dir + "/";
    return ml;
  }

  /**
   * Two crops stacked top to bottom, each 2000 by 1000 source pixels: the first spans y 100 to
   * 1100, the second 1100 to 2100.
   */
  static final String CROPS = "<page><crops><crop x1='400' y1='100' x2='2400' y2='1100'/>"
      + "<crop x1='400' y1='1100' x2='2400' y2='2100'/></crops></page>";

  @Test
  void collectReferenceTargetsCapturesReferencedElements() throws Exception {
    Path f = write(tmp.resolve("t.xml"),
        "<TEI><p xml:id='a' n='1'>one</p><p xml:id='b'>two</p><p xml:id='c'>three</p></TEI>");
    // b is not asked for, so it is not captured even though it carries an id.
    CollectReferenceTargets crt = new CollectReferenceTargets(refs("a", "c"));
    crt.parse(f.toString());
    Hashtable<String,String> t = crt.getTargets();
    assertEquals(2, t.size());
    // The captured markup uses single-quoted attributes and keeps their order.
    assertEquals("<p xml:id='a' n='1'>one</p>", t.get("a"));
    assertEquals("<p xml:id='c'>three</p>", t.get("c"));
  }

  @Test
  void collectCommentsRecordsEachChangeOfFolio() throws Exception {
    // The page attribute's last path part, ms390, becomes the prefix of every comment.
    Path f = write(tmp.resolve("ms.ann.xml"), "<annotations page='http://host/pages/ms390'>\n"
        + "<annotation>F. 12R first</annotation>\n<annotation>f. 12r same folio</annotation>\n"
        + "<annotation>no folio</annotation>\n<annotation>f.13v next</annotation>\n</annotations>");
    CollectComments cc = new CollectComments();
    cc.parse(f.toString());
    // Only a change of folio is recorded. Annotation 1 gives f. 12r in lower case, annotation 2
    // repeats it, annotation 3 has no folio, and annotation 4 gives f.13v with its spacing kept.
    // The position is written in four digits.
    assertEquals(Arrays.asList("ms390/ms/0001::f. 12r", "ms390/ms/0004::f.13v"), cc.getComments());
  }

  @Test
  void manuscriptLinksWritesLinkedTextAndCropPages() throws Exception {
    write(tmp.resolve("MBh12ShantiParvan.roman"), "0123456789abcdefghij\nsecond line\n");
    write(tmp.resolve("m/p0012.xml"), CROPS);
    // The annotations are listed out of offset order; the page still places them by start offset.
    write(tmp.resolve("mscoll390_item490_annotations_roman/p0012.xml"), "<annotations>"
        + "<annotation start='12' end='14' x1='1200' y1='1300' x2='1600' y2='1400'/>"
        + "<annotation start='2' end='5' x1='1200' y1='500' x2='1600' y2='600'/></annotations>");
    links(tmp).createLinks();
    // A link spans start to end inclusive: offsets 2 to 5 give "2345". Its name carries the crop
    // holding y1 and the scaled position: (1200-400)/4+4=204 and (500-100)/4+8=108; the second
    // link sits in crop 2, so (1300-1100)/4+8=58.
    assertTrue(read(tmp.resolve("MBh12ShantiParvan.roman.html")).contains(
        "<pre>\n<a target='m' href='c1_0012_204_108.html'>2345</a>6789ab"
        + "<a target='m' href='c2_0012_204_58.html'>cde</a>fghij\n</pre>"));
    String page = read(tmp.resolve("c1_0012_204_108.html"));
    assertTrue(page.contains("img.start {position:absolute; left:204px; top:108px;"), page);
    assertTrue(page.contains("img.end {position:absolute; left:308px; top:117px;"), page);
    // A crop of 2000 by 1000 source pixels is shown at 500 by 250, the same quarter scale used for
    // the positions.
    assertTrue(page.contains("src='m/0012_crop1.jpg'  width='500px' height='250px'"), page);
    assertTrue(read(tmp.resolve("c2_0012_204_58.html")).contains("src='m/0012_crop2.jpg'"));
  }

  @Test
  void compareVersionsWritesOneCellPerFile() throws Exception {
    Path f = write(tmp.resolve("v1.xml"), "<TEI><text><body><pb n='1'/>"
        + "<lg><l>one &amp; two</l></lg><rubric corresp='#r1'>rub</rubric></body></text></TEI>");
    StringWriter out = new StringWriter();
    BufferedWriter bw = new BufferedWriter(out);
    // The writer is static, so both instances below write into the same StringWriter in call
    // order.
    CompareVersions.setFile(bw);
    // The registry is static and keyed "file#id"; it is emptied in finally so other tests do not
    // see the entry.
    References.xmlidContent.put("v1.xml#r1", new XMLChunk("<seg>target</seg>", "sa", "x"));
    try {
      CompareVersions byName = new CompareVersions();
      byName.setElementName("rubric");
      byName.parse(f.toString());
      CompareVersions byPath = new CompareVersions();
      byPath.setElementPath("TEI.text.body.lg");
      byPath.parse(f.toString());
    } finally {
      References.xmlidContent.remove("v1.xml#r1");
    }
    bw.flush();
    // The rubric cell shows its own markup, then between the plus and dash rules the markup its
    // corresp points to. The lg cell has no pb, and its already escaped & is not escaped a second
    // time.
    assertEquals("<td valign='top'><pre>&lt;rubric corresp='#r1'&gt;rub&lt;/rubric&gt;\n"
        + "+++++++++++++++++++++++\n&lt;seg&gt;target&lt;/seg&gt;\n-----------------------\n</pre></td>\n"
        + "<td valign='top'><pre>&lt;lg&gt;&lt;l&gt;one &amp; two&lt;/l&gt;&lt;/lg&gt;\n</pre></td>\n",
        out.toString());
  }

  /** Faults mended in place. */
  @Nested
  class Mended {

    @Test
    void referenceTargetKeepsTheMarkupOfItsChildren() throws Exception {
      Path f = write(tmp.resolve("t.xml"),
          "<TEI><div xml:id='a'>Hello <hi rend='b'>big</hi> <seg xml:id='x'>y</seg></div></TEI>");
      CollectReferenceTargets crt = new CollectReferenceTargets(refs("a"));
      crt.parse(f.toString());
      assertEquals("<div xml:id='a'>Hello <hi rend='b'>big</hi> <seg xml:id='x'>y</seg></div>",
          crt.getTargets().get("a"));
    }

    @Test
    void referenceTargetsOfAFileAfterANestedIdAreFound() throws Exception {
      // In n.xml, the element with id a holds one with id b; the file parsed after it must still
      // give up its target.
      Path nested = write(tmp.resolve("n.xml"), "<TEI><div xml:id='a'><p xml:id='b'>in</p></div></TEI>");
      Path good = write(tmp.resolve("g.xml"), "<TEI><div xml:id='c'>good</div></TEI>");
      CollectReferenceTargets crt = new CollectReferenceTargets(refs("a", "b", "c"));
      crt.parse(nested.toString());
      crt.parse(good.toString());
      assertEquals("<div xml:id='c'>good</div>", crt.getTargets().get("c"));
      // Only c is captured; a and b, the nested pair, give nothing.
      assertEquals(1, crt.getTargets().size());
    }

    @Test
    void collectCommentsReadsTheFolioInInlineMarkup() throws Exception {
      // The folio sits inside hi or after lb, and the third annotation repeats the second folio,
      // so it adds nothing.
      Path f = write(tmp.resolve("ms.ann.xml"), "<annotations page='ms390'>"
          + "<annotation><hi>F. 12R</hi> first</annotation><annotation><lb/>f. 14r</annotation>"
          + "<annotation>f. 14r <hi>y</hi></annotation></annotations>");
      CollectComments cc = new CollectComments();
      cc.parse(f.toString());
      assertEquals(Arrays.asList("ms390/ms/0001::f. 12r", "ms390/ms/0002::f. 14r"), cc.getComments());
    }

    @Test
    void manuscriptLinksTakesAnnotationFilesInNameOrder() throws Exception {
      write(tmp.resolve("MBh12ShantiParvan.roman"), "0123456789abcdefghij\n");
      StringBuilder expected = new StringBuilder();
      // Six files, p0010 to p0015, each with one annotation at offsets 3i+1 to 3i+2. Each is
      // placed at its crop's origin, which gives the names _4_8.
      for (int i = 0; i < 6; i++) {
        String name = "p001" + i + ".xml";
        write(tmp.resolve("m/" + name), CROPS);
        write(tmp.resolve("mscoll390_item490_annotations_roman/" + name), "<annotations><annotation start='"
            + (3 * i + 1) + "' end='" + (3 * i + 2) + "' x1='400' y1='100' x2='400' y2='100'/></annotations>");
        expected.append(String.format("<a target='m' href='c1_001%d_4_8.html'>%s</a>%s",
            i, "0123456789abcdefghij".substring(3 * i + 1, 3 * i + 3), "0123456789abcdefghij".charAt(3 * i + 3)));
      }
      links(tmp).createLinks();
      // The links must appear in file-name order, each followed by the single character that lies
      // between it and the next.
      assertTrue(read(tmp.resolve("MBh12ShantiParvan.roman.html")).contains("<pre>\n" + expected + "j\n</pre>"));
    }
  }
}
