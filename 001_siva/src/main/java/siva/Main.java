/*
 * Command-line entry that reads one argument of the form f=<name>, f=* or p=<path> and drives TEI
 * parsing over the XML directory. The f command hands each chosen file to ParseTEI for formatting,
 * and for a single file copies HTML/<name>.html over HTML/c.html. The p command streams every
 * file's extractions for the given path into extract.xml, followed by the collected path list.
 * Each ParseTEI also receives this object as its ResourceInputStream, which opens the files FSM
 * names for an encoding pair.
 */
package siva;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sanskritlibrary.FSM;
import org.sanskritlibrary.IOAssistance;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.ResourceInputStream;

public class Main implements ResourceInputStream {
  public static void main (String[] args) throws Exception {
    new Main(args);
    }
  
  public Main(String[] args) throws Exception {
    if (args.length != 1) {
      printUsage();
      return;
      }
    // Group 1 takes the command letter and group 2 the last run of non-space characters after '=';
    // for "f=penn0349" they are "f" and "penn0349". Input not starting with p or f prints usage.
    Regex re = new Regex(args[0],"^([pf]).*=.*?([^\\s]+)$");
    if (re.find()) {
      String command = re.getGroup(1);
      String arg = re.getGroup(2);
      if (command.equals("f")) {
        if (arg.equals("*")) {
          formatPennCatalog();          
          }
        else {
          // Lower-casing and adding .xml make "PENN0349" and "penn0349.xml" both open
          // XML/penn0349.xml.
          arg = arg.toLowerCase();
          if (!arg.endsWith(".xml")) {
            arg += ".xml";
            }
          File f = new File("XML/" + arg);
          formatPennCatalog(f);
          // Swapping the extension turns penn0349.xml into HTML/penn0349.html, which is then
          // copied to HTML/c.html.
          arg = arg.replace(".xml", ".html");
          copyfile(new File("HTML/" + arg),"HTML/c.html");
          }
        }
      else if (command.equals("p")) {
        extractFromPennCatalog(arg);
        }
      }
    else
      printUsage();
    }     

   /**
    * Copies f1 byte for byte over dtFile in 1024-byte chunks; a missing or unreadable file only
    * prints a message, so callers never see an exception.
    */
   private void copyfile(File f1, String dtFile) {
		File f2 = new File(dtFile);
		try (InputStream in = new FileInputStream(f1);
			// For Overwrite the file.
			OutputStream out = new FileOutputStream(f2)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} 
		catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
				}
		catch (IOException e) {
			System.out.println(e.getMessage());
				}
		}
    

  void printUsage() {
    System.out.println("Usage:");
    System.out.println("Assumes that all .xml file names in the XML directory are lower case!");
    System.out.println("f=<name of XML file in XML directory>, e.g. f=penn0349 converts XML/penn0394.xml to HTML/penn0394.html. (Note: the .xml is optional)");
    System.out.println("f=* will convert all files in the XML directory to html files in the HTML directory.");
    System.out.println("p=<path>, e.g. p=TEI.teiHeader.fileDesc.sourceDesc.msDesc.msIdentifier will print out all msIdentifier elements found in the files in the XML directory.");
    }

  void formatPennCatalog() throws Exception {
    String teiDir = "./XML";
    File dir = new File(teiDir);
    File[] files = dir.listFiles();
    for (File file : files) {
      String fn = file.getName();
      // Skips index.html and anything without an .xml suffix; the suffix check is case-sensitive.
      if (!fn.equals("index.html") && fn.endsWith(".xml")) {
        formatPennCatalog(file);
        }
      }
    }

void formatPennCatalog(File f) throws Exception {
  if (f.exists())
    new ParseTEI(f.getAbsolutePath(), ParseTEI.ACTION_FORMAT, this);
  else
    System.out.format("System cannot find file: %s\n", f.getAbsolutePath());
  }

void extractFromPennCatalog(String extraction) throws Exception {
  String teiDir = "XML";
  BufferedWriter bw = null;
  // One writer is shared by every file, so all extractions land in a single extract.xml inside one
  // <extractions> root.
  bw = IOAssistance.openWriter("extract.xml");
  bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  bw.write(String.format("<extractions path='%s'>\n",extraction));
  File dir = new File(teiDir);
  File[] files = dir.listFiles();
  for (File file : files) {
    String fn = file.getName();
    if (!fn.equals("index.html") && fn.endsWith(".xml")) {
      bw.write(String.format("\n\n<file name='%s'/>\n\n",fn));
      new ParseTEI(file.getAbsolutePath(), ParseTEI.ACTION_EXTRACT, extraction, bw, this);
      }
    }
  // Called once after the loop, so the path list follows every file section.
  bw.write("<allpaths>");
  ParseTEI.writeAllPaths(bw);
  bw.write("</allpaths>");
  bw.write("\n</extractions>\n");
  bw.close();
  }     
  
  @Override
  public InputStream[] getInputStreams(String sourceEncoding, String targetEncoding) {
    String[] fileNames = FSM.createFileNames("", sourceEncoding, targetEncoding);
    InputStream[] iss = new InputStream[fileNames.length];
    int i = 0;
    for (String name : fileNames) {
      String fname = String.format(".%s", name);
      try {
        // The index is incremented before the open is attempted, so a file that cannot be opened
        // leaves a null at its position in the returned array.
        iss[i++] = new FileInputStream(fname);
        }
      catch (Exception ex) {
        }
      }
    return iss;
    }
  }
