/*
 * Stand-in of the Renterio platform API: a file's content and metadata.
 */
package org.renterio.ecm.core.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Blob {

    InputStream getStream() throws IOException;

    /** The file holding the content, or {@code null} when the content is not in a local file. */
    File getFile();

    String getMimeType();

    String getEncoding();

    String getFilename();

    String getDigest();

    long getLength();
}
