/*
 * Stand-in of the Renterio platform API: the blob providers by id.
 */
package org.renterio.ecm.core.blob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlobManager {

    protected final Map<String, BlobProvider> providers = new ConcurrentHashMap<>();

    /** @return the provider, or {@code null} when none has that id */
    public BlobProvider getBlobProvider(String id) {
        return id == null ? null : providers.get(id);
    }

    public void registerBlobProvider(String id, BlobProvider provider) {
        providers.put(id, provider);
    }
}
