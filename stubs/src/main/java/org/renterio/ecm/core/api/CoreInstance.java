/*
 * Stand-in of the Renterio platform API: opens sessions on in-memory repositories. A repository is
 * made on its first opening, which runs every installed RepositoryInitializationHandler.
 */
package org.renterio.ecm.core.api;

import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.core.api.impl.DocumentModelImpl;
import org.renterio.ecm.core.repository.RepositoryInitializationHandler;

public class CoreInstance {

    protected static final Map<String, Map<String, DocumentModelImpl>> REPOSITORIES = new HashMap<>();

    private CoreInstance() {
    }

    public static synchronized CoreSession openCoreSession(String repositoryName) {
        Map<String, DocumentModelImpl> documents = REPOSITORIES.get(repositoryName);
        if (documents != null) {
            return new CoreSession(repositoryName, documents);
        }
        documents = new HashMap<>();
        REPOSITORIES.put(repositoryName, documents);
        CoreSession session = new CoreSession(repositoryName, documents);
        for (RepositoryInitializationHandler handler : RepositoryInitializationHandler.installed()) {
            handler.doInitializeRepository(session);
        }
        return session;
    }

    /** Drops every repository, as a new start of the host does. */
    public static synchronized void reset() {
        REPOSITORIES.clear();
    }
}
