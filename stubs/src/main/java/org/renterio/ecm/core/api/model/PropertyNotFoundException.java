/*
 * Stand-in of the Renterio platform API: a property path that cannot be walked on a document.
 */
package org.renterio.ecm.core.api.model;

import org.renterio.ecm.core.api.RenterioException;

public class PropertyNotFoundException extends RenterioException {

    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String message) {
        super(message);
    }
}
