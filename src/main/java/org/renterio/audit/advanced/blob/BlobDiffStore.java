/*
 * Keeps the repository's container of diff documents.
 */
package org.renterio.audit.advanced.blob;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.PathRef;

public class BlobDiffStore {

    private BlobDiffStore() {
    }

    /**
     * Creates the container of diff documents under the root, unless it exists.
     */
    public static void ensureRootContainer(CoreSession session) {
        if (session.exists(new PathRef(BlobDiffLocationListener.CONTAINER_PATH))) {
            return;
        }
        session.createDocument(
                session.createDocumentModel("/", BlobDiffLocationListener.CONTAINER_PATH.substring(1), "Folder"));
        session.save();
    }
}
