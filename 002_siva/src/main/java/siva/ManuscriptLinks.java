/*
 * Builds an HTML page of a romanized text in which each annotated span links to a small generated
 * page that marks the span on a cropped manuscript image. createLinks first parses every XML file
 * in the m directory and keeps its crop rectangles in h by file name. It then parses the
 * annotation XML files in name order, each of which gives character spans with pixel boxes. The
 * same SAX handler serves both passes: startElement fills ranges from crop elements and blocks
 * from annotation elements, so createLinks must store or clear those fields between files. For
 * each span, writeHTML writes the overlay page and the span's text is wrapped in a link to it.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.TextFormatter;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ManuscriptLinks extends DefaultHandler2
{
    /**
     * Page written by writeHTML for one span. The first two %d pairs place the start and end
     * markers, drawn above the page image through z-index 2. The %s_crop%d pair names the image by
     * the page number passed through TextFormatter.intToString and the crop number, and the last
     * pair sizes it.
     */
    private String template =
      "<html>\n" +
      "\t<head>\n" +
      "\t\t<style type='text/css'>\n" +
      "\t\t\timg.page {position:absolute; z-index:1;}\n" +
      "\t\t\timg.start {position:absolute; left:%dpx; top:%dpx; z-index:2; opacity:1.0;}\n" +
      "\t\t\timg.end {position:absolute; left:%dpx; top:%dpx; z-index:2; opacity:1.0;}\n" +
      "\t\t</style>\n" +
      "\t</head>\n" +
      "\t<body>\n" +
      "\t\t\t\t<img class='page' src='m/%s_crop%d.jpg'  width='%dpx' height='%dpx'/>\n" +
      "\t\t\t\t<img class='start' src='start.gif'/>\n" +
      "\t\t\t\t<img class='end' src='end.gif'/>\n" +
      "\t</body>\n" +
      "</html>\n";



    /**
     * Base directory for every input and output path; paths are built by plain concatenation, so
     * it must end with a slash.
     */
    String dir = "C:/Users/someone/Documents/Example/FridayLecture/";
    private Locator locator;
    /**
     * Annotation spans collected by startElement; parse only appends, so createLinks clears the
     * list after each annotation file.
     */
    private ArrayList<Block> blocks = new ArrayList<>();
    /**
     * Crop rectangles of the file being parsed: a crops element starts a new list and each crop
     * element appends to it, so a crop before any crops element throws a NullPointerException.
     * createLinks also reuses this field for the list it looks up in h.
     */
    private ArrayList<Range> ranges;
    /**
     * Crop lists keyed by the bare name of each XML file in the m directory; an annotation file
     * finds its crops through its own name, so both directories must use matching names.
     */
    private Hashtable<String, ArrayList<Range>> h = new Hashtable<>();




    /**
     * Writes the linked text page in one pass. For each annotation file, and for each of its spans
     * in start order, it copies the unlinked text up to the span and then wraps the span itself in
     * a link to its overlay page. Any exception, including a missing crop list, is only printed.
     * try-with-resources still closes the writer, so the page is left cut off where the failure
     * happened.
     */
    public void createLinks()
    {
        try (BufferedWriter bw = IOAssistance.openWriter(dir + "MBh12ShantiParvan.roman.html"))
        {
            bw.write("<html>\n");
            bw.write("<head>\n");
            bw.write("\t<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>\n");
            bw.write("\t<style type='text/css'>\n");
            bw.write("\t\ta {text-decoration:none; color:black}\n");
            bw.write("\t\ta:hover {background:yellow}\n");
            bw.write("\t</style>\n");
            bw.write("</head>\n");
            bw.write("<body>\n");
            bw.write("\t<pre>\n");

            String text = IOAssistance.readEntireFile(dir + "MBh12ShantiParvan.roman");
            // listFiles returns null when the path is not a directory, and the loop below would
            // then throw into the catch.
            File[] files = new File(dir + "m").listFiles();
            for (File file : files)
            {
                if (file.getName().endsWith(".xml"))
                {
                    parse(file);
                    // Hashtable.put rejects null, so a file here without a crops element throws
                    // and ends createLinks in its catch; resetting ranges keeps one file's list
                    // from being stored under the next file's name.
                    h.put(file.getName(), ranges);
                    ranges = null;
                }
            } // end of for (File file : files)



            files = new File(dir + "mscoll390_item490_annotations_roman").listFiles();
            // listFiles gives no fixed order (only Windows lists by name), so sort by name.
            java.util.Arrays.sort(files);

            // re takes a run of digits from the annotation file name as the page number, e.g.
            // "p0042.xml" gives 42; refn keeps the text after the last slash.
            Regex re = new Regex("", "(\\d+)");
            Regex refn = new Regex("", "([^/]+)$");
            // n is the index of the next character of text not yet written. It only moves forward
            // and carries across files, so the annotation files must cover the text in the order
            // of their names.
            int n = 0;
            for (File file : files)
            {
                if (file.getName().endsWith(".xml"))
                {
                    parse(file);
                    // Sorting by start lets the text cursor n only move forward; new Block()
                    // serves here only as the comparator.
                    Collections.sort(blocks, new Block());
                    for (Block block : blocks)
                    {
                        // process all the characters in the block
                        if (n != 0)
                        {
                            // catch up to the current position
                            for (; n < block.start; ++n)
                            {
                                bw.write(text.charAt(n));
                            }
                        }
                        else
                        {
                            // For the first span of the run n is still 0, so the cursor jumps to
                            // the span's start and the text before it is not written. Later, a
                            // span that starts before n writes nothing in the catch-up loop, and
                            // its link begins at n.
                            n = block.start;
                        } // end of else

                        // determine the page number for the hyperlink
                        int pageNumber = 0;
                        // Every span of one file gets the same page number from the file name, or
                        // 0 if the name holds no digits.
                        re.reset(file.getName());
                        if (re.find())
                        {
                            pageNumber = Integer.parseInt(re.getGroup(1));
                        }


                        // determine which crop to use
                        int cropNumber = 0;
                        // A file name with no entry in h gives null here and the next line throws,
                        // which ends the whole run. Spans at or below the bottom edge of the first
                        // crop need a second crop in the list.
                        ranges = h.get(file.getName());
                        Range range = null;
                        // The choice uses only the span's top edge. For example, with ranges[0].y2
                        // = 3000, a span at y1 = 2990 goes to crop 1 even if it runs past 3000.
                        if (block.y1 < ranges.get(0).y2)
                        {
                            range = ranges.get(0);
                            cropNumber = 1;
                        }
                        else
                        {
                            range = ranges.get(1);
                            cropNumber = 2;
                        } // end of else


                        // reduce the sizes to a quarter
                        int pageWidth  = (range.x2 - range.x1) / 4;
                        // The page image is shown at a quarter of the crop size, e.g. a crop 2000
                        // px wide gives 500 px; integer division drops any remainder.
                        int pageHeight = (range.y2 - range.y1) / 4;
                        // Marker positions are measured from the crop's corner and then scaled,
                        // e.g. crop x1 = 100 and span x1 = 500 give (500 - 100) / 4 + 4 = 104. The
                        // fixed +4, +8 and -8 shifts are added after scaling.
                        int leftBracketX  = (block.x1 - range.x1) / 4 + 4;
                        int leftBracketY  = (block.y1 - range.y1) / 4 + 8;
                        int rightBracketX = (block.x2 - range.x1) / 4 + 8;
                        int rightBracketY = (block.y2 - range.y1) / 4 - 8;

                        // writeHTML creates one overlay file for this span and returns its full
                        // path.
                        String htmlFileName = writeHTML(cropNumber, pageNumber, pageWidth, pageHeight,
                                                        leftBracketX, leftBracketY, rightBracketX, rightBracketY);

                        // reduce htmlFileName to the actual name without path
                        refn.reset(htmlFileName);
                        // Only the bare name goes into the href; it resolves because the linked
                        // page and the overlay files are both written to dir.
                        if (refn.find())
                        {
                            htmlFileName = refn.getGroup(1);
                        }

                        // target='m' opens the overlay in the window or frame named m. The
                        // characters from n through block.end inclusive become the link text,
                        // which leaves n at end + 1.
                        bw.write(String.format("<a target='m' href='%s'>", htmlFileName));
                        for (; n <= block.end; ++n)
                        {
                            bw.write(text.charAt(n));
                        }
                        bw.write("</a>");
                    } // end of for (Block block : blocks)

                    // parse appends to blocks, so the list is emptied before the next annotation
                    // file.
                    blocks.clear();
                } // end of if (file.getName().endsWith(".xml"))
            } // end of for (File file : files)

            // After the last span, text is copied only up to the first control character such as a
            // line break, which is written as a plain newline before the loop stops.
            for (; n < text.length(); ++n)
            {
                if (text.charAt(n) < ' ')
                {
                    bw.write("\n");
                    break;
                }
                bw.write(text.charAt(n));
            }
            bw.write("</pre>\n");
            bw.write("</body>\n");
            bw.write("</html>\n");
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }

    } // end of public void createLinks()





    /**
     * Runs a fresh SAX parser with this object as handler, so results land in blocks and ranges.
     * Every Throwable is caught and printed, so for a broken file the caller still gets whatever
     * startElement collected before the failure.
     */
    private void parse(File file)
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try
        {
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(file, this);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        } // end of catch

    } // end of private void parse(File file)

    /**
     * Builds the name from crop, page and left marker position, e.g. crop 1, page 42 and marker
     * (104, 58) give dir + "c1_" + the formatted page + "_104_58.html". Spans that share all four
     * values write to the same file.
     */
    private String createHTMLFileName(int cropNumber, int pageNumber, int leftBracketX, int leftBracketY)
    {
        return String.format("%sc%d_%s_%d_%d.html", dir, cropNumber, TextFormatter.intToString(pageNumber, 4), leftBracketX, leftBracketY);
    }


    /**
     * Fills template in its placeholder order, marker positions first and then the image name and
     * size, and returns the full path from createHTMLFileName.
     */
    private String writeHTML(int cropNumber, int pageNumber, int pageWidth, int pageHeight, int leftBracketX,
                             int leftBracketY, int rightBracketX, int rightBracketY)
    throws Exception
    {
        String filename = createHTMLFileName(cropNumber, pageNumber, leftBracketX, leftBracketY);
        BufferedWriter bw = IOAssistance.openWriter(filename);

        bw.write(String.format(template, leftBracketX, leftBracketY, rightBracketX, rightBracketY,
                               TextFormatter.intToString(pageNumber, 4), cropNumber, pageWidth, pageHeight));
        bw.close();

        return filename;
    } // end of private String writeHTML

    /************************ implementation of the ErrorHandler interface ************************/
    @Override
    public void warning(SAXParseException exception)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void error(SAXParseException exception)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void fatalError(SAXParseException exception)
    throws SAXException
    {
        // Rethrowing sends a fatal parse error out of saxParser.parse to the catch in parse.
        throw exception;
    }



    // Implementation of the DefaultHandler methods
    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }



    @Override
    public void startDocument()
    throws SAXException
    {

    } // end of startDocument()



    @Override
    public void endDocument()
    throws SAXException
    {
    } // end of endDocument()


    @Override
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public void endPrefixMapping(String prefix)
    throws SAXException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
    {
        // Only annotation elements with both start and x1 become spans. The other four attributes
        // must then be present and numeric, or parseInt throws and parse stops reading that file.
        if (qName.equals("annotation"))
        {
            String start = atts.getValue("start");
            String x1    = atts.getValue("x1");
            if (start != null && x1 != null)
            {
                String end   = atts.getValue("end");
                String y1    = atts.getValue("y1");
                String x2    = atts.getValue("x2");
                String y2    = atts.getValue("y2");

                blocks.add(new Block(Integer.parseInt(start), Integer.parseInt(end), Integer.parseInt(x1),
                                     Integer.parseInt(y1), Integer.parseInt(x2), Integer.parseInt(y2)));
            } // if (start != null && x1 != null)
        }
        else if (qName.equals("crops"))
        {
            ranges = new ArrayList<>();
        }
        else if (qName.equals("crop"))
        {
            int x1 = Integer.parseInt(atts.getValue("x1"));
            int y1 = Integer.parseInt(atts.getValue("y1"));
            int x2 = Integer.parseInt(atts.getValue("x2"));
            int y2 = Integer.parseInt(atts.getValue("y2"));

            ranges.add(new Range(x1, y1, x2, y2));
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
    }



    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
    }




    /**
     * A span of the text from start to end, both character offsets with end inclusive, with its
     * box x1,y1 to x2,y2 in full-size page pixels; it also serves as its own Comparator, ordering
     * by start.
     */
    class Block implements Comparator<Block>
    {
        public int start;
        public int end;
        public int x1;
        public int y1;
        public int x2;
        public int y2;

        public Block()
        {
        }

        public Block(int start, int end, int x1, int y1, int x2, int y2)
        {
            this.start = start;
            this.end   = end;
            this.x1    = x1;
            this.y1    = y1;
            this.x2    = x2;
            this.y2    = y2;
        }

        @Override
        public int compare(Block o1, Block o2)
        {
            return o1.start - o2.start;
        }
    }



    /**
     * One crop rectangle of a page in the same pixel units as Block boxes; its corner x1,y1 is the
     * origin subtracted when placing markers.
     */
    class Range
    {
        public int x1;
        public int y1;
        public int x2;
        public int y2;

        public Range(int x1, int y1, int x2, int y2)
        {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
