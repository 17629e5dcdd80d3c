/*
 * Runs at repository initialization to ensure the root container for content diffs exists,
 * delegating entirely to BlobDiffStore.
 */
package org.renterio.audit.advanced.blob;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.repository.RepositoryInitializationHandler;

public class BlobDiffRepositoryInit extends RepositoryInitializationHandler {

    @Override
    public void doInitializeRepository(CoreSession session) {
        BlobDiffStore.ensureRootContainer(session);
    }
}
