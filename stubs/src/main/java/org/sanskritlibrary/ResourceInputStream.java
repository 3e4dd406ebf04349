// Replacement of org.sanskritlibrary.ResourceInputStream, written from the siva code's calls.
package org.sanskritlibrary;

import java.io.InputStream;

/** Opens the transcoding tables that FSM.createFileNames names, one stream (or null) per name. */
public interface ResourceInputStream {
  InputStream[] getInputStreams(String sourceEncoding, String targetEncoding);
}
