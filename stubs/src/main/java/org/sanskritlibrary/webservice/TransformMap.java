// Replacement of org.sanskritlibrary.webservice.TransformMap, written from the siva code's calls.
package org.sanskritlibrary.webservice;

import java.io.InputStream;
import java.util.Hashtable;

import org.sanskritlibrary.FSM;
import org.sanskritlibrary.Regex;
import org.sanskritlibrary.ResourceInputStream;

import com.ibm.icu.text.Transliterator;

/**
 * A map "scope:source->target". Its tables come through ris and are kept in fsmh under
 * "source->target". The tables for deva end in ISO 15919 Latin, which ICU's Latin-Devanagari
 * transliterator turns into Devanagari.
 */
public class TransformMap {
  /** Built once: a TransformMap is made for every text fragment. */
  private static Transliterator deva;
  final FSM[] fsms;
  final Transliterator script;

  public TransformMap(String map, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception {
    Regex re = new Regex(map, "^[^:]*:(\\w+)->(\\w+)$");
    if (!re.find())
      throw new Exception("Unknown map " + map);
    String source = re.getGroup(1), target = re.getGroup(2);
    String key = source + "->" + target;
    if (target.equals("deva") && deva == null)
      deva = Transliterator.getInstance("Latin-Devanagari");
    script = target.equals("deva") ? deva : null;
    if (fsmh.get(key) == null) {
      String[] names = FSM.createFileNames("", source, target);
      InputStream[] iss = ris == null ? new InputStream[names.length] : ris.getInputStreams(source, target);
      FSM[] tables = new FSM[names.length];
      for (int i = 0; i < names.length; i++) {
        if (iss[i] == null)
          throw new Exception("Missing transcoding table " + names[i]);
        tables[i] = new FSM(iss[i]);
      }
      fsmh.put(key, tables);
    }
    fsms = fsmh.get(key);
  }

  String transform(String s) {
    for (FSM fsm : fsms)
      s = fsm.transform(s);
    if (script == null)
      return s;
    // Letters alone go to ICU, so that digits and punctuation stay as they are.
    StringBuilder sb = new StringBuilder();
    Regex letters = new Regex(s, "[\\p{L}\\p{M}]+|[^\\p{L}\\p{M}]+");
    while (letters.find()) {
      String run = letters.getGroup(0);
      sb.append(Character.isLetter(run.charAt(0)) ? script.transliterate(run) : run);
    }
    return sb.toString();
  }
}
