/*
 * Stand-in of the Renterio platform API: work run on a repository when it is first opened.
 */
package org.renterio.ecm.core.repository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.renterio.ecm.core.api.CoreSession;

public abstract class RepositoryInitializationHandler {

    protected static final List<RepositoryInitializationHandler> INSTALLED = new CopyOnWriteArrayList<>();

    public abstract void doInitializeRepository(CoreSession session);

    /** Adds this handler to those a new repository runs. */
    public void install() {
        INSTALLED.add(this);
    }

    public static List<RepositoryInitializationHandler> installed() {
        return INSTALLED;
    }

    /** Forgets every handler, as a new start of the host does. */
    public static void reset() {
        INSTALLED.clear();
    }
}
