/*
 * Captures a blob as plain data (provider id, storage key, filename, mime type, digest and length)
 * so it can be serialized and turned back into a blob later. of records the provider and key only
 * for managed blobs. resolve rebuilds a BlobInfo and asks the named provider to read it, returning
 * null instead of throwing when anything is missing or fails.
 */
package org.renterio.audit.advanced.blob;

import java.io.IOException;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.blob.BlobInfo;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.BlobProvider;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.runtime.api.Framework;

/**
 * A blob reference that resolves to the same bytes later, because it points to content in a {@link BlobProvider}.
 */
public record FrozenBlob(String providerId, String key, String filename, String mimeType, String digest, long length)
        implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LogManager.getLogger(FrozenBlob.class);

    public static FrozenBlob of(Blob blob) {
        // A blob that is not managed gets a null provider and key, which makes resolve return null
        // and the Side reader treat that side as absent.
        String providerId = blob instanceof ManagedBlob managed ? managed.getProviderId() : null;
        String key = blob instanceof ManagedBlob managed ? managed.getKey() : null;
        return new FrozenBlob(providerId, key, blob.getFilename(), blob.getMimeType(), blob.getDigest(),
                blob.getLength());
    }

    /**
     * @return the designated blob, or {@code null} when it cannot be resolved (no key, unknown provider or read
     *         failure)
     */
    public Blob resolve() {
        if (key == null) {
            return null;
        }
        try {
            BlobProvider provider = Framework.getService(BlobManager.class).getBlobProvider(providerId);
            if (provider == null) {
                log.warn("No blob provider {} to resolve {}", providerId, filename);
                return null;
            }
            BlobInfo info = new BlobInfo();
            info.key = key;
            info.filename = filename;
            info.mimeType = mimeType;
            info.digest = digest;
            // A negative length means unknown and is passed to the provider as no length.
            info.length = length < 0 ? null : length;
            return provider.readBlob(info);
        } catch (IOException | RuntimeException e) {
            log.warn("Cannot resolve {} from provider {}", filename, providerId, e);
            return null;
        }
    }
}
