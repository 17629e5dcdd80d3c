/*
 * Stand-in of the Renterio platform API: a blob whose content is a local file.
 */
package org.renterio.ecm.core.api.impl.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.renterio.ecm.core.api.Blob;

public class FileBlob implements Blob, Serializable {

    private static final long serialVersionUID = 1L;

    protected final File file;

    protected final String mimeType;

    protected final String encoding;

    protected final String filename;

    protected final String digest;

    public FileBlob(File file, String mimeType, String encoding, String filename, String digest) {
        this.file = file;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.filename = filename;
        this.digest = digest;
    }

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getDigest() {
        return digest;
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
