/*
 * Stand-in of the Renterio platform API: an operation refused on a document.
 */
package org.renterio.ecm.core.api;

public class DocumentSecurityException extends RenterioException {

    private static final long serialVersionUID = 1L;

    public DocumentSecurityException(String message) {
        super(message);
    }
}
