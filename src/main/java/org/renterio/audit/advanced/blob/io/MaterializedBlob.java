/*
 * Gives code that needs a java.io.File access to any blob. File-backed blobs pass through
 * untouched, while others are copied once to a temporary file wrapped in a FileBlob. The owner
 * must close the instance after the last use of file() or blob(), because close deletes the copy.
 * A passed-through file is never deleted, because copy is then null.
 */
package org.renterio.audit.advanced.blob.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.impl.blob.FileBlob;
import org.renterio.runtime.api.Framework;

/**
 * A blob seen as a {@link File}: the blob itself when it has one, or else a temporary copy of its content, deleted on
 * {@link #close()}.
 */
public class MaterializedBlob implements AutoCloseable {

    private static final Logger log = LogManager.getLogger(MaterializedBlob.class);

    protected final Blob blob;

    /** Temporary copy, or {@code null} when the blob already has a file. */
    protected final File copy;

    protected MaterializedBlob(Blob blob, File copy) {
        this.blob = blob;
        this.copy = copy;
    }

    public static MaterializedBlob of(Blob source) {
        // A null source is wrapped as is, and file() then returns null.
        if (source == null || source.getFile() != null) {
            return new MaterializedBlob(source, null);
        }
        File copy = null;
        try {
            copy = Framework.createTempFile("blobaudit-", ".bin");
            try (InputStream is = source.getStream()) {
                // REPLACE_EXISTING lets the copy overwrite a temporary file that already exists at
                // that path.
                Files.copy(is, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // blob on the copy, keeping the metadata of the source
            var blob = new FileBlob(copy, source.getMimeType(), source.getEncoding(), source.getFilename(),
                    source.getDigest());
            return new MaterializedBlob(blob, copy);
        } catch (IOException e) {
            // copy is still null if the temporary file itself could not be created; delete accepts
            // that.
            delete(copy);
            throw new RenterioException("Cannot copy blob " + source.getFilename() + " to a local file", e);
        } catch (RuntimeException e) {
            // an unchecked failure must not leave the copy behind either
            delete(copy);
            throw e;
        }
    }

    public Blob blob() {
        return blob;
    }

    public File file() {
        return blob == null ? null : blob.getFile();
    }

    @Override
    public void close() {
        delete(copy);
    }

    /**
     * Null-tolerant and repeatable through deleteIfExists, so close may be called more than once.
     */
    protected static void delete(File file) {
        try {
            if (file != null) {
                Files.deleteIfExists(file.toPath());
            }
        } catch (IOException e) {
            // a cleanup failure is only logged
            log.warn("Cannot delete the temporary copy {}", file, e);
        }
    }

}
