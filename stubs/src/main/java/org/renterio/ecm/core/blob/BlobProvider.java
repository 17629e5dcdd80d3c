/*
 * Stand-in of the Renterio platform API: a store of blob contents by key.
 */
package org.renterio.ecm.core.blob;

import java.io.IOException;

import org.renterio.ecm.core.api.Blob;

public interface BlobProvider {

    /** @throws IOException when no content is stored under the key */
    Blob readBlob(BlobInfo info) throws IOException;

    /** Stores the blob's content and returns its key. */
    String writeBlob(Blob blob) throws IOException;
}
