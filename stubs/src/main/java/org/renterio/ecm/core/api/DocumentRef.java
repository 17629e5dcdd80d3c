/*
 * Stand-in of the Renterio platform API: a reference to a document of a repository.
 */
package org.renterio.ecm.core.api;

public interface DocumentRef {

    /** The referenced path. */
    String reference();
}
